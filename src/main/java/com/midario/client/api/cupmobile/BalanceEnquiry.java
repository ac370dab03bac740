/*
 * Builds a balance enquiry message for the chosen bank card, sends it, and reads the balance from
 * the parsed reply. doBalanceEnquiry calls balanceEnquiryXml, checks for 0x9000, asks the listener
 * before sending, sends the XML and passes the reply bytes to trans_result. getAccountBalance
 * reads the balance element from that same trans_result, so it is called after doBalanceEnquiry.
 */
package com.midario.client.api.cupmobile;

import com.midario.client.api.cmcpa.ApduResponse;
import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.cmcpa.BankCardInfo;
import com.midario.client.api.net.NetData;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;
import com.midario.client.cup.CupMobileActivity;
import com.midario.client.log.LogManager;

import java.util.Vector;

/**
 * 余额查询。
 */
public class BalanceEnquiry extends UPCardsTransaction {

	public BalanceEnquiry(Application app) {
		super(app);
	}
	
	/**
	 * 获得账户余额
	 * 
	 * @param format
	 *            是否格式化金额
	 * @return 返回账户余额，若无则返回长度为0的字符串
	 */
	public String getAccountBalance(boolean format) {
		// Returns "" when the element is missing or empty; with format true, a non-empty value is
		// passed through Utility.formatAmount.
		String account_balance = trans_result.getElementValue(ACCOUNTBALANCE);
		if (account_balance != null && account_balance.length() > 0) {
			if (format) {
				account_balance = Utility.formatAmount(account_balance);
			}
		} else {
			account_balance = "";
		}
		return account_balance;
	}
	
	/**
	 * 余额查询
	 * 
	 * @param time
	 *            交易时间字符串，为空时使用系统时间
	 * @param recordId
	 *            银联卡索引
	 * @param pin
	 *            密码
	 * @return 是否成功
	 * @throws SmartCardConnectionFailedException
	 * @throws ClientCheckMacFailedException
	 */
	public boolean doBalanceEnquiry(String time, int recordId, String pin)
			throws SmartCardConnectionFailedException,
			ClientCheckMacFailedException {
		boolean ret = false;
		// btime keeps the start time for the final total, while stime is reset before each later
		// stage.
		long stime = System.currentTimeMillis();
		long btime =stime;
		printPerformance(stime,"组织报文开始");
		StringBuffer xml = new StringBuffer();
		LogManager.debug("doBalanceEnquiry", "balanceEnquiryXml");
		short result = balanceEnquiryXml(time, recordId, pin, xml);
		boolean b=false;
		// -28672 即状态字0x9000，表示操作成功
		if (result == ApduResponse.RSP_STATUS_SUCCESS) {
			b=true;
		}
		LogManager.debug("doBalanceEnquiry", "balanceEnquiryXml="+b);
		
		LogManager.debug("doBalanceEnquiry", "组织报文"+(b?"成功":"失败"));
		
		stime=System.currentTimeMillis();
		// Returns false for a failed card step, a listener veto, a network error code or an
		// exception. On an error code the reply's message is kept through setErrMsg for the
		// caller. There is no afterTransaction hook here; the reply goes straight to
		// responseReceived.
		if (ApduResponse.RSP_STATUS_SUCCESS != result) {
			printPerformance(stime,"组织报文失败");
			ret = false;
		} else {
			
			stime=System.currentTimeMillis();
			// beforeTransaction runs only after the message is fully built; returning false means
			// nothing is sent.
			if (listener != null && !listener.beforeTransaction()) {
				ret = false;
			} else {
				NetData netdata = null;
				byte[] respBuffer;
				LogManager.debug("doBalanceEnquiry", "银联交互开始");
				try {
					netdata = NetData.DoCupNet("", xml.toString());
					if (netdata == null || netdata.getErrCode() != 0) {
						if (netdata != null) {
							setErrMsg(netdata.getErrMsg());
						}
						return false;
					}
					respBuffer = netdata.getData();
				} catch (Exception ex) {
					LogManager.debug("doBalanceEnquiry", "银联交互失败"+ex.toString());
					return false;
				}
				
				printPerformance(stime,"银联交互成功。");
				stime=System.currentTimeMillis();				
				LogManager.debug("doBalanceEnquiry", "银联交互成功");

				printPerformance(stime,"银联响应解析开始");
				ret = responseReceived(respBuffer);
				printPerformance(stime,"银联响应解析"+(ret?"成功":"失败"));
				printPerformance(btime,"结束。");				
			}
		}
		return ret;
	}
	
	/**
	 * 余额查询报文
	 * 
	 * @param time
	 *            交易时间字符串，为空时使用系统时间
	 * @param recordId
	 *            银联卡索引
	 * @param pin
	 *            银联卡密码
	 * @return 结果的代码，当结果为-28672(0x9000)时表示操作成功
	 * @throws SmartCardConnectionFailedException
	 */
	private short balanceEnquiryXml(String time, int recordId, String pin,
			StringBuffer xml) throws SmartCardConnectionFailedException {
		// The buffer is emptied first, so a reused StringBuffer never carries an earlier message.
		xml.delete(0, xml.length());
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml1");		
		// transaction time
		if (time == null || time.trim().length() <= 0) {
			time = Utility.getSystemTime(false);
		}
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml2"+time);
		// bank card info
		BankCardInfo bci = new BankCardInfo();
		// A failed card read returns before any XML is appended, so xml stays empty.
		short result = cupmobileApp.readBankCardInfo(recordId, time, bci);
		if (ApduResponse.RSP_STATUS_SUCCESS != result) {
			return result;
		}
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml3");		
		// The MAC covers, in order: the time, the encrypted account number, track 2 and track 3
		// when present, and the card serial number. The PIN and cardholder id info are sent but
		// not covered.
		Vector<String> macElements = new Vector<String>();
		xml.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		xml.append("<cupMobile application=\"UPCards\" version=\"1.00\"  xmlns=\"http://www.chinaunionpay.com/cupMobile\">");
		xml.append("<transaction type=\"BalanceEnquiry.APReq\">");

		macElements.addElement(time);
		xml.append("<submitTime>" + time + "</submitTime>");

		StringBuffer encAccount = new StringBuffer();
		String account = bci.getCardNo();
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml4");
		// Here only the card number is encrypted, as a string, through the String form of
		// encryptKeyData rather than packed into a byte block with other fields.
		result = cupmobileApp.encryptKeyData(account, time, encAccount);
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml5");
		if (result == ApduResponse.RSP_STATUS_SUCCESS) {
			macElements.addElement(encAccount.toString());
			xml.append("<accountNumber1>" + encAccount.toString()
					+ "</accountNumber1>");					
		}else{			
			return result;
		}
		//pin
		StringBuffer encPin = new StringBuffer();
		result = cupmobileApp.encryptPin(pin, time, encPin);
		if (result == ApduResponse.RSP_STATUS_SUCCESS) {
			xml.append("<pin>" + encPin.toString() + "</pin>");
		}else{
			return result;
		}
		// track2
		String track2 = bci.getTrack2();
		if (track2.length() > 0) {
			macElements.addElement(track2);
			xml.append("<track2Data>" + track2 + "</track2Data>");
		}
		// track3
		String track3 = bci.getTrack3();
		if (track3.length() > 0) {
			macElements.addElement(track3);
			xml.append("<track3Data>" + track3 + "</track3Data>");
		}

		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml8");
		StringBuffer cardHolderInfo = new StringBuffer();
		// A failed cardholder id read aborts the message like every other card step.
		result = cupmobileApp.readCardHolderIdInfo(cardHolderInfo);
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml9");
		if (result == ApduResponse.RSP_STATUS_SUCCESS) {
			xml.append("<cardholderIdInfo>" + cardHolderInfo.toString()
					+ "</cardholderIdInfo>");
		}else{
			return result;
		}		
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml10");
		// The serial number comes from CupMobileActivity.getCupMobileActivity() rather than from a
		// card read, and is both sent and added to the MAC elements.
		String strCSN = CupMobileActivity.getCupMobileActivity().getCSN();
		macElements.addElement(strCSN);		
		xml.append("<cardSerialNumber>"+strCSN+"</cardSerialNumber>");			
		
		String key = bci.getProcessKey();
		xml.append("<dynamicKeyData>" + key + "</dynamicKeyData>");
		xml.append("<SpId>0001</SpId>");

		xml.append("</transaction>");

		xml.append("<securityChipTp>01</securityChipTp>");// 芯片类型

		// The MAC is computed last. The mac element and closing tag are added only on success;
		// otherwise the error code is returned with xml unclosed, and doBalanceEnquiry does not
		// send it.
		String macBlock = macBlock(macElements);
		StringBuffer mac = new StringBuffer();
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml12");
		result = cupmobileApp.generateMAC(macBlock, time, mac);
		LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml13");
		if (ApduResponse.RSP_STATUS_SUCCESS == result) {
			xml.append("<mac>" + mac.toString() + "</mac>");
			xml.append("</cupMobile>");
			LogManager.debug("balanceEnquiryXml", "balanceEnquiryXml14");
		}
		
		return result;
	}
	
	@Override
	protected boolean responseReceived(byte[] resp)
			throws SmartCardConnectionFailedException,
			ClientCheckMacFailedException {
		return trans_result.receive(resp);
	}
	
	/**
	 * The body is empty, so the timing calls in doBalanceEnquiry have no effect unless a subclass
	 * overrides this method.
	 */
	protected void printPerformance(long btime,String info){
	}

}
