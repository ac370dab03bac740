package com.midario.client.api.cupmobile;

import com.midario.client.api.cmcpa.ApduResponse;
import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.cmcpa.BankCardInfo;
import com.midario.client.api.net.NetData;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 处理公共事业缴费的类。
 * <p>
 * 本类继承自UPCardsTransaction类，专门用来处理公共事业缴费
 * 的各个过程<br>
 */
public class PublicUtilFeePayment extends UPCardsTransaction {


	/**
	 * 构造函数。<br>
	 * 本类的功能只是生成公共事务缴费报文，所以构造函数要求传入带有可以生成完整报文
	 * 功能的Application对象
	 * 
	 * @param ua 用于生成完整报文的Application对象
	 */
	public PublicUtilFeePayment(Application ua) 
	{
		super(ua);
	}//end 方法: PublicUtilFeePayment

	/**
	 * 进行公用事业缴费功能。<br>
	 * 本方法首先生成要去请求的“公共事业缴费”报文，然后把报文发到
	 * 银联服务器上，接着对银联服务器返回的响应报文进行解析。<br>
	 *
	 * @param time		时间戳
	 * @param card_id	银行卡记录号
	 * @param pin		用户指定的pin密码
	 * @param type		账单类型
	 * @param number	账单号
	 * @param amount	交易金额

	 * @return		成功与否
	 * @throws ClientCheckMacFailedException
	 * @throws SmartCardConnectionFailedException
	 * @throws IOException
	 */
	public boolean doPublicUtilityFee(String time, int card_id, String pin, String type, String number, String amount)   throws IOException, SmartCardConnectionFailedException, ClientCheckMacFailedException
	{
		//记录各阶段的开始时间
		long stime = System.currentTimeMillis(), btime = stime;
		// printPerformance does nothing by default. stime is reset after each phase, while btime
		// keeps the total start.
		printPerformance(stime, "组织报文开始");
		
		//首先得到对该公共事业缴费报文
		StringBuffer sbXmlMsg = new StringBuffer();
		short ret = publicUtilFeeXml(time, card_id, pin, type, number, amount, sbXmlMsg);
		printPerformance(stime, "组织报文" + (ret == ApduResponse.RSP_STATUS_SUCCESS ? "成功" : "失败"));
		stime = System.currentTimeMillis();
		
		boolean bRet = false;
		//查看是否组织报文成功
		if (ApduResponse.RSP_STATUS_SUCCESS == ret) {
			printPerformance(stime, "银联交互开始");
			stime = System.currentTimeMillis();
			
			// The listener can veto before any network traffic. In that case responseReceived is
			// never called.
			if (listener != null && !listener.beforeTransaction()) 
				return false;
			
			byte[] output = null;
			//把报文发送到银联
			try {
				
				// Any exception or a non-zero error code is reported only as false.
				NetData dresponse = NetData.DoCupNet("", sbXmlMsg.toString());
				
				//查看银联返回码是否正确
				
				if(dresponse == null || dresponse.getErrCode() != 0) return false;
				
				//取出应答报文
				output = dresponse.getData();
				
			} catch (Exception e)
			{
				printPerformance(stime, "银联交互失败");
				return false;
			}//end catch
			
			// A veto here discards a response that was already received.
			if (listener != null && !listener.afterTransaction()) {
				printPerformance(stime, "银联交互失败");
				return false;
			}//end if
			printPerformance(stime, "银联交互成功");
			stime = System.currentTimeMillis();
			printPerformance(stime, "银联响应解析开始");
			
			//接收响应报文
			bRet = responseReceived(output);
			
			printPerformance(stime, "银联响应" + (bRet ? "成功" : "失败"));
			
			printPerformance(btime, "结束");
		} //end if
		// When building the message fails, the status word is lost and only false is returned.
		return bRet;
	}//end 方法: doPublicUtilityFee

	/**
	 * 公共事业缴费请求响应。<br>
	 * 这个方法在公共事业缴费交易返回的时候被调用，
	 * 本方法将调用交易结果对象的receive方法，
	 * 对从银联服务器传过来的响应信息进行解析
	 * 
	 * @param data		响应报文的字节数组
	 * @return		对响应报文进行解析是否正常
	 * @throws SmartCardConnectionFailedException
	 * @throws ClientCheckMacFailedException
	 * 
	 */
	@Override
	protected boolean responseReceived(byte[] data) throws SmartCardConnectionFailedException, ClientCheckMacFailedException
	{
		//调用交易结果对象的解析方法，对响应报文进行解析

		boolean ret = trans_result.receive(data);
		
		return ret;
	} //end 方法: responseReceived
	
	/**
	 * 公共事业缴费交易报文的组织方法。
	 * <p>
	 * 本节描述了组织公共事业缴费交易请求，进行公用事业缴费的功能<br>
	 * 本方法首先获取智能卡的卡号，把卡号，加密之后的用户输入金额，pin码，时间戳等信息，<br>
	 * 加载到对应的标签中去，然后进行MAC生成。形成的Xml报文会保存到传入的sb中的对应位置上<br>
	 *
	 * @param time	时间戳
	 * @param card_id 银行卡记录号
	 * @param pin 用户指定的银行卡pin密码
	 * @param type 账单类型
	 * @param number		账单号
	 * @param amount 交易金额
	 * @param sb	用来保存生成的报文的StringBuffer
	 * @return		返回0x9000说明报文组装正确
	 * @throws IOException
	 * @throws SmartCardConnectionFailedException
	 */
	protected short publicUtilFeeXml(String time, int card_id, String pin, String type, String number, String amount, StringBuffer sb)  
				throws IOException, SmartCardConnectionFailedException
	{
		//存储参与MAC计算的数据域的列表
		Vector<String> macList = new Vector<String>();
		
		//存放缴费时间
		if(time == null || time.trim().length() <= 0)
		{
			// This single time value is used for the card read, encryption, PIN, and MAC.
			time = Utility.getSystemTime(false);
		}//end if
		// The MAC covers fields in the order they're added to macList: time, then encrypted
		// amount, currency, account, track 2, track 3, and serial. Reordering changes the MAC.
		macList.addElement(time);
		
		//根据银行卡序号和时间戳从智能卡中获取BankCardInfo对象
		BankCardInfo bci = new BankCardInfo();
		//building transaction data using given bank cards
		//根据时间戳和银行卡记录号获得对应的BCI对象，方便操作和读取
		short ret = cupmobileApp.readBankCardInfo(card_id, time, bci);
		// On failure sb is left untouched.
		if(ApduResponse.RSP_STATUS_SUCCESS != ret)return ret;
		
		//组织报文的报文共用部分
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("<cupMobile application=\"UPCards\" version=\"1.00\"  xmlns=\"http://www.chinaunionpay.com/cupMobile\">");
		sb.append("<transaction type=\"Purchase.APReq\">");
		sb.append("<submitTime>" + time + "</submitTime>");
		
		//组织报文的交易数据域部分
		String currency = "156";
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		//把货币代码加入到加密流中
		byte[] currencyData = Utility.supplementByteArray(currency.getBytes(), (byte)0x00 ,8);
		// Currency, amount and account are concatenated in that order. After encryption they're
		// split back by each block's own length, so order and sizes must match on both sides.
		baos.write(currencyData);
		
		//把金额加入到加密流中
		byte[] amountData = Utility.supplementByteArray(amount.getBytes(), (byte)0x00, 8);
		baos.write(amountData);
		
		//把BankCardInfo中的卡号加入到加密流中
		byte[] accountData = Utility.supplementByteArray(bci.getCardNo().getBytes(), (byte)0x00, 8);
		baos.write(accountData);
		
		//得到待加密的交易数据
		baos.flush();
		
		byte[] encryptData = baos.toByteArray();
		
		baos.close();
		
		StringBuffer sb_encData = new StringBuffer();
		//调用智能卡加密工具，进行加密操作
		ret = cupmobileApp.encryptKeyData(encryptData, time, sb_encData);
		
		//查看加密返回结果是否成功
		if(ApduResponse.RSP_STATUS_SUCCESS == ret)
		{
			// The cipher output is read back in the same order and block sizes as it was written.
			byte[] buffer = Utility.hex2byte(sb_encData.toString());
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			
			//从加密的结果中得到货币代码数据
			byte[] encrCurrencyBuffer = new byte[currencyData.length];
			bais.read(encrCurrencyBuffer);
			String encrCurrency = Utility.hexString(encrCurrencyBuffer);
			
			//从加密的结果中获得金额数据
			byte[] encrAmountBuffer = new byte[amountData.length];
			bais.read(encrAmountBuffer);
			String encrAmount = Utility.hexString(encrAmountBuffer);
			
			//从加密的结果中获得卡号数据
			byte[] encrAccountBuffer = new byte[accountData.length];
			bais.read(encrAccountBuffer);
			String encrAccount = Utility.hexString(encrAccountBuffer);
			
			bais.close();
			
			sb.append("<transAmount currency=\"" + encrCurrency + "\">" + encrAmount + "</transAmount>");
			sb.append("<accountNumber1>" + encrAccount + "</accountNumber1>");
			
			macList.addElement(encrAmount);
			macList.addElement(encrCurrency);
			macList.addElement(encrAccount);
			
			//加密pin码
			StringBuffer encPin = new StringBuffer();
			
			ret = cupmobileApp.encryptPin(pin, time, encPin);
			//判断pin码加密是否成功，如果成功，把加密后的pin码加入到标签中
			if(ret == ApduResponse.RSP_STATUS_SUCCESS)
			{
				sb.append("<pin>" + encPin.toString() + "</pin>");
			}else{
				// A failed step returns with sb holding a partial message. Callers must check the
				// status before using sb.
				return ret;
			}//end else
			
			String track2 = bci.getTrack2();
			// Track data is optional and isn't encrypted. When present it goes into both the MAC
			// and the XML.
			if(track2.length() > 0)
			{
				macList.addElement(track2);
				sb.append("<track2Data>" + track2 + "</track2Data>");
			}//end if
			
			String track3 = bci.getTrack3();
			if(track3.length() > 0)
			{
				macList.addElement(track3);
				sb.append("<track3Data>" + track3 + "</track3Data>");
			}//end if
			
			//从SC中读取卡面序列号
			StringBuffer cardSequenceNo = new StringBuffer();
			ret = cupmobileApp.readCardSerialNo(cardSequenceNo);
			
			//判断读取是否成功，如果成功，将读得的序列号放入报文中
			if(ret == ApduResponse.RSP_STATUS_SUCCESS)
			{
				macList.addElement(cardSequenceNo.toString());
				sb.append("<cardSerialNumber>" + cardSequenceNo.toString() + "</cardSerialNumber>");
			}else{
				return ret;
			}//end else
			
			//服务信息由PP、账单类型和账单号组成，转义XML特殊字符
			String serviceInfo = "PP" + type + number;
			// & is replaced first so the ampersands of the new entities aren't escaped again. For
			// example, "a<b" becomes "a&lt;b". serviceInfo isn't part of the MAC.
			serviceInfo = serviceInfo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append("<serviceInfo>" + serviceInfo + "</serviceInfo>");
			
			//把银联动态密钥数据加入到标签中
			sb.append("<dynamicKeyData>" + bci.getProcessKey() + "</dynamicKeyData>");
			
			sb.append("<SpId>0001</SpId>");
			
			sb.append("</transaction>");//交易标签结束
			// securityChipTp sits outside the transaction element and isn't covered by the MAC.
			sb.append("<securityChipTp>01</securityChipTp>");
			//生成MAC码
			String macBlock = macBlock(macList);
			StringBuffer mac = new StringBuffer();
			//调用智能卡的生成MAC
			ret = cupmobileApp.generateMAC(macBlock, time, mac);
			
			// If MAC generation fails, the closing tags are never appended and the failing status
			// is returned.
			if(ApduResponse.RSP_STATUS_SUCCESS == ret)
			{
				//把生成的MAC码放入mac域
				sb.append("<mac>" + mac.toString() + "</mac>");
				sb.append("</cupMobile>");
			} //end if
		} //end if
		
		return ret;
	}//end 方法: publicUtilFeeXml


	/**
	 * 输出各阶段进度的钩子方法，默认不做任何事
	 * @param btime 开始的时间点
	 * @param phase 目前进行到的阶段
	 */
	protected void printPerformance(long btime, String phase)
	{
		
	}//end 方法: printPerformance
}//end 类: PublicUtilFeePayment
