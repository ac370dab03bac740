/*
 * Builds and sends an account transaction message. accountTransXml reads the chosen bank card from
 * the smart card and encrypts merchant, terminal, order, currency, amount and card number together
 * as one block. It then encrypts the PIN, adds the tracks, card serial number and service info,
 * and finishes with a MAC over the collected elements. doAccountTransaction sends that XML only
 * when the builder returns 0x9000, lets the listener stop the flow before sending and before
 * parsing, and hands the reply to trans_result.
 */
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
 * 转账交易类。
 */
public class AccountTransfer extends UPCardsTransaction {

	public AccountTransfer(Application app) {
		super(app);
	}
	
	/**
	 * 账户交易
	 * 
	 * @param time
	 *            交易时间字符串，为空时使用系统时间
	 * @param recordId
	 *            银联卡索引
	 * @param pin
	 *            PIN
	 * @param account2
	 *            第二账户
	 * @param amount
	 *            交易金额
	 * @param tran
	 *            服务信息类型
	 * @return 是否成功
	 * @throws IOException
	 * @throws SmartCardConnectionFailedException
	 * @throws ClientCheckMacFailedException
	 */
	public boolean doAccountTransaction(String time, int recordId, String pin,
			String account2, String amount, boolean tran) throws IOException,
			com.midario.client.api.smartcard.SmartCardConnectionFailedException,
			com.midario.client.api.cupmobile.ClientCheckMacFailedException {
		// Returns false for a failed card step, a listener veto, a network error code or a network
		// exception; only the responseReceived path can return true.
		boolean ret = false;
		StringBuffer xml = new StringBuffer();
		short result = accountTransXml(time, recordId, pin, account2, amount, xml, tran);
		// -28672 即状态字0x9000，表示操作成功
		if (ApduResponse.RSP_STATUS_SUCCESS != result) {
			ret = false;
		} else {
			// beforeTransaction runs after the message is built and before any network call, so
			// returning false from it sends nothing.
			if (listener != null && !listener.beforeTransaction()) {
				ret = false;
			} else {
				NetData netdata = null;
				byte[] resp_buffer;
				try {
					// On a network error or exception this returns false at once, without calling
					// afterTransaction.
					netdata = NetData.DoCupNet("", xml.toString());
					if (netdata == null || netdata.getErrCode() != 0) {
						return false;
					}
					resp_buffer = netdata.getData();
				} catch (Exception ex) {
					return false;
				}
	
				// afterTransaction runs after the reply arrives and before it is parsed; returning
				// false discards the reply.
				if (listener != null && !listener.afterTransaction()) {
					ret = false;
				} else {
					ret = responseReceived(resp_buffer);
				}
			}
		}
		return ret;
	}
	
	@Override
	protected boolean responseReceived(byte[] data) throws SmartCardConnectionFailedException,
			ClientCheckMacFailedException {
		// Checking and parsing the reply is left to trans_result; its exceptions pass up to the
		// caller.
		return trans_result.receive(data);
	}
	
	/**
	 * 账户交易报文
	 * 
	 * @param time
	 *            交易时间字符串，为空时使用系统时间
	 * @param recordId
	 *            银联卡索引
	 * @param pin
	 *            密码
	 * @param account2
	 *            第二账户
	 * @param amount
	 *            金额
	 * @param xml
	 *            xml
	 * @param tran
	 *            服务信息类型
	 * @return 结果的代码，当结果为-28672(0x9000)时表示操作成功
	 * @throws IOException
	 * @throws SmartCardConnectionFailedException
	 */
	protected short accountTransXml(String time, int recordId,
			String pin, String account2, String amount, StringBuffer xml, boolean tran)
			throws IOException, SmartCardConnectionFailedException {
		
		// Values covered by the MAC, in the order they are added: the time, the six encrypted
		// fields with amount before currency, track 2 and track 3 when present, then the card
		// serial number. The PIN, service info and process key are not in this list.
		Vector<String> macElements = new Vector<String>();
		
		// transaction time
		if (time == null || time.trim().length() <= 0) {
			time = Utility.getSystemTime(false);
		}
		macElements.addElement(time);
		
		// bank card info
		BankCardInfo bci = new BankCardInfo();
		// xml is appended to, not cleared, so callers pass an empty buffer; a failed card read
		// returns before anything is appended.
		short result = cupmobileApp.readBankCardInfo(recordId, time, bci);
		if (ApduResponse.RSP_STATUS_SUCCESS != result) {
			return result;
		}
		
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		xml.append("<cupMobile application=\"UPCards\" version=\"1.00\"  xmlns=\"http://www.chinaunionpay.com/cupMobile\">");
		xml.append("<transaction type=\"Purchase.APReq\">");
		xml.append("<submitTime>" + time + "</submitTime>");
		
		String currency = "156";
		// Plain block for encryptKeyData: six fields, each passed through supplementByteArray with
		// 0x00 and a width of 8, written back to back.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// merch id
		byte[] merch_id_buffer = Utility.supplementByteArray("886584060129985"
				.getBytes(), (byte) 0x00, 8);
		baos.write(merch_id_buffer);

		// terminal id
		byte[] term_id_buffer = Utility.supplementByteArray("87109985"
				.getBytes(), (byte) 0x00, 8);
		baos.write(term_id_buffer);

		// order id
		byte[] order_id_buffer = Utility.supplementByteArray(
				"51102642".getBytes(), (byte) 0x00, 8);
		baos.write(order_id_buffer);

		// currencey
		byte[] currency_buffer = Utility.supplementByteArray(
				currency.getBytes(), (byte) 0x00, 8);
		baos.write(currency_buffer);

		// amount
		byte[] amount_buffer = Utility.supplementByteArray(amount.getBytes(),
				(byte) 0x00, 8);
		baos.write(amount_buffer);

		// account number
		byte[] cardno_buffer = Utility.supplementByteArray(bci.getCardNo()
				.getBytes(), (byte) 0x00, 8);
		baos.write(cardno_buffer);

		baos.flush();
		byte[] encrypt_buffer = baos.toByteArray();
		baos.close();

		StringBuffer strEcrData = new StringBuffer();
		// The encrypted result comes back as hex. It is decoded and cut into pieces of the same
		// lengths and order as the plain fields, so this relies on encryptKeyData returning as
		// many bytes as it was given.
		result = cupmobileApp.encryptKeyData(encrypt_buffer, time, strEcrData);

		if (ApduResponse.RSP_STATUS_SUCCESS == result) {
			encrypt_buffer = Utility.hex2byte(strEcrData.toString());
			ByteArrayInputStream bais = new ByteArrayInputStream(encrypt_buffer);

			// merch id
			byte[] ecrMerchIdBuffer = new byte[merch_id_buffer.length];
			bais.read(ecrMerchIdBuffer);
			String strEcrMerchId = Utility.hexString(ecrMerchIdBuffer);

			// term id
			byte[] ecrTrmIdBuffer = new byte[term_id_buffer.length];
			bais.read(ecrTrmIdBuffer);
			String strEcrTrmId = Utility.hexString(ecrTrmIdBuffer);

			// order id
			byte[] ecrOrderIdBuffer = new byte[order_id_buffer.length];
			bais.read(ecrOrderIdBuffer);
			String strEcrOrderId = Utility.hexString(ecrOrderIdBuffer);

			// currency
			byte[] ecrCurrencyBuffer = new byte[currency_buffer.length];
			bais.read(ecrCurrencyBuffer);
			String strEcrCurrency = Utility.hexString(ecrCurrencyBuffer);

			// amount
			byte[] ecrAmountBuffer = new byte[amount_buffer.length];
			bais.read(ecrAmountBuffer);
			String strEcrAmount = Utility.hexString(ecrAmountBuffer);

			// account number
			byte[] ecrAccountBuffer = new byte[cardno_buffer.length];
			bais.read(ecrAccountBuffer);
			String strEcrAccount = Utility.hexString(ecrAccountBuffer);
			bais.close();

			// The merchant name and country attributes are fixed text; each id attribute holds the
			// hex of its encrypted piece.
			xml.append("<merchant id=\"" + strEcrMerchId + "\" name=\"PublicPaymentMerchant\" country=\"156\"/>");
			xml.append("<terminal id=\"" + strEcrTrmId + "\"/>");
			xml.append("<order id=\"" + strEcrOrderId + "\"/>");
			xml.append("<transAmount currency=\"" + strEcrCurrency + "\">" + strEcrAmount + "</transAmount>");
			xml.append("<accountNumber1>" + strEcrAccount + "</accountNumber1>");

			macElements.addElement(strEcrMerchId);
			macElements.addElement(strEcrTrmId);
			macElements.addElement(strEcrOrderId);
			macElements.addElement(strEcrAmount);
			macElements.addElement(strEcrCurrency);
			macElements.addElement(strEcrAccount);
			
			// pin
			StringBuffer encPin = new StringBuffer();
			// A PIN or serial-number failure returns at once and leaves xml partly built;
			// doAccountTransaction then sends nothing.
			result = cupmobileApp.encryptPin(pin, time, encPin);
			if (result == ApduResponse.RSP_STATUS_SUCCESS) {
				xml.append("<pin>" + encPin.toString() + "</pin>");
			}else{
				return result;
			}
			
			// track2
			String track2 = bci.getTrack2();
			// A track is empty when its parser found no valid length; an empty track is left out
			// of both the XML and the MAC.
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
			
			// serial no
			StringBuffer csn = new StringBuffer();
			result = cupmobileApp.readCardSerialNo(csn);
			if (result == ApduResponse.RSP_STATUS_SUCCESS) {
				macElements.addElement(csn.toString());
				xml.append("<cardSerialNumber>" + csn.toString() + "</cardSerialNumber>");
			}else{
				return result;
			}
			
			// account2 is padded with spaces or cut to exactly 20 characters; e.g. "12345" becomes
			// "12345" plus 15 spaces. With tran true the result is "PA08", those 20 characters and
			// "000#" (28 characters); otherwise it is "PAZZ", the 20 characters and "#" (25
			// characters). A null account2 becomes the text "null" plus 16 spaces.
			String serviceInfo;
			if (tran) {
				serviceInfo = "PA08"
						+ (account2 + "                    ")
								.substring(0, 20) + "000#";
			} else {
				serviceInfo = "PAZZ"
						+ (account2 + "                    ")
								.substring(0, 20) + "#";
			}
			
			xml.append("<serviceInfo>" + serviceInfo + "</serviceInfo>");
			
			xml.append("<dynamicKeyData>" + bci.getProcessKey() + "</dynamicKeyData>");
			xml.append("<SpId>0001</SpId>");
		} else {
			return result;
		}
		
		xml.append("</transaction>");
		
		// This element sits after the closing transaction tag and is not part of the MAC.
		xml.append("<securityChipTp>01</securityChipTp>");// 芯片类型
		
		// The MAC is computed only once the transaction body is complete. On success the mac
		// element and closing tag are appended; otherwise the error code is returned with xml left
		// unclosed.
		String macBlock = macBlock(macElements);
		StringBuffer mac = new StringBuffer();
		result = cupmobileApp.generateMAC(macBlock, time, mac);
		if (ApduResponse.RSP_STATUS_SUCCESS == result) {
			xml.append("<mac>" + mac.toString() + "</mac>");
			xml.append("</cupMobile>");
		}
		return result;
	}

}
