/*
 * Builds an XML purchase request from a PaaFile and the card's data, sends it over the network and
 * parses the reply. doRemotePurchase calls remotePurchaseXml, which reads card info and has the
 * card application encrypt the merchant, terminal, order, amount, currency and card-number fields.
 * It then writes the XML and, alongside it, collects an ordered list of MAC inputs. The request is
 * sent only when every card step returns RSP_STATUS_SUCCESS, and the reply bytes go to the
 * inherited trans_result through responseReceived, so reply values are read afterwards from
 * getTransResult. The same submit_time is passed to every card call and is the first MAC element.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RemotePurchase extends UPCardsTransaction {
	public RemotePurchase(Application cmcpaApp) {
		super(cmcpaApp);
	}

	/**
	 * Returns false when the request could not be built, the listener refuses, the network call
	 * throws or reports a nonzero error code, or the reply is rejected; otherwise it returns what
	 * trans_result reports. IOException and card exceptions from building the request, from the
	 * listener and from parsing are not caught here and reach the caller.
	 */
	public boolean doRemotePurchase(PaaFile paa_file, int serialNumber, String pin) throws IOException, SmartCardConnectionFailedException, ClientCheckMacFailedException {
		LogManager.debug("doRemotePurchase", "组织报文开始");
		// Filled by remotePurchaseXml and sent only when sresult signals success, because after a
		// failed step it may hold an incomplete document.
		StringBuffer xml = new StringBuffer();
		LogManager.debug("doPayment", " remotePurchaseXml start");
		short sresult = remotePurchaseXml(paa_file, serialNumber, pin, xml);
		LogManager.debug("doPayment", " remotePurchaseXml end");

		boolean result;
		if (ApduResponse.RSP_STATUS_SUCCESS != sresult) {
			LogManager.debug("doRemotePurchase", "组织报文失败");
			result = false;
		} else {
			boolean b=sresult==ApduResponse.RSP_STATUS_SUCCESS;
			LogManager.debug("doRemotePurchase", "组织报文"+(b==true?"成功":"失败"));

			LogManager.debug("doRemotePurchase", "银联交互开始");
			
			// The listener runs after the request is built but before any network traffic;
			// returning false aborts and leaves errMsg unchanged.
			if (listener != null && !listener.beforeTransaction()) {
				return false;
			}
			byte[] resp_buffer = null;
			try {

				// Any exception in this block, including one from getData, is logged and turned
				// into false with errMsg left at its prior value.
				NetData netdata = NetData.DoCupNet("", xml.toString());
				if (netdata == null || netdata.getErrCode() != 0) {
					// A null result gives false without touching errMsg; a nonzero code copies the
					// network's message so getErrMsg reports it.
					if (netdata != null)
						this.setErrMsg(netdata.getErrMsg());
					return false;
				}
				resp_buffer = netdata.getData();
			} catch (Exception e) {
				LogManager.debug("doRemotePurchase", "银联交互失败");
				return false;
			}
			LogManager.debug("doRemotePurchase", "银联交互成功");
			LogManager.debug("doRemotePurchase", "银联响应解析开始");

			// Parsing replaces the earlier contents of trans_result, so getCupResponseCode and
			// getTransSerialNumber then reflect this reply.
			result = responseReceived(resp_buffer);
			LogManager.debug("doRemotePurchase", "银联响应解析"+(result==true?"成功":"失败"));
			LogManager.debug("doRemotePurchase", "结束");
			
		}
		return result;
	}

	/**
	 * Clears xml and rebuilds it, returning the status of the last card call made, in order
	 * readBankCardInfo, encryptKeyData, generateMAC. A failed step stops the build: xml stays
	 * empty after the first, holds only the header after the second, and lacks the mac element and
	 * closing tag after the third.
	 */
	private short remotePurchaseXml(PaaFile paa_file, int serialNumber, String pin, StringBuffer xml) throws IOException, SmartCardConnectionFailedException {
		xml.delete(0, xml.length());

		// Ordered inputs later joined by macBlock; the order of the addElement calls fixes the
		// MAC, so moving one changes its value.
		Vector<String> macElements = new Vector<String>();

		String maintimestamp = paa_file.submit_time;
		macElements.addElement(maintimestamp);

		BankCardInfo bankCardInfo = new BankCardInfo();

		// Fills bankCardInfo, whose card number, track data and process key are used below.
		short result = cupmobileApp.readBankCardInfo(serialNumber, maintimestamp, bankCardInfo);
		if (ApduResponse.RSP_STATUS_SUCCESS == result) {
			xml.append("<?xml version=\"1.0\" encoding=\"" + "gb2312" + "\"?>");
			xml.append("<cupMobile application=\"UPCards\" version=\"1.00\"  xmlns=\"http://www.chinaunionpay.com/cupMobile\">");
			xml.append("<transaction type=\"" + paa_file.type + ".APReq\">");
			xml.append("<submitTime>" + maintimestamp + "</submitTime>");

			// Plain fields are written in a fixed order: merchant, terminal, order, amount,
			// currency, card number; the reads further down split the card's output back in this
			// same order.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			LogManager.debug("remotePurchaseXml", "info.merchant_id " + paa_file.merchant_id);
			byte[] merch_id_buffer = Utility.supplementByteArray(paa_file.merchant_id.getBytes(), (byte) 0x00, 8);
			baos.write(merch_id_buffer);

			LogManager.debug("remotePurchaseXml", "info.terminal_id " + paa_file.terminal_id);
			byte[] term_id_buffer = Utility.supplementByteArray(paa_file.terminal_id.getBytes(), (byte) 0x00, 8);
			baos.write(term_id_buffer);

			LogManager.debug("remotePurchaseXml", "info.order_id " + paa_file.order_id);
			byte[] order_id_buffer = Utility.supplementByteArray(paa_file.order_id.getBytes(), (byte) 0x00, 8);
			baos.write(order_id_buffer);

			LogManager.debug("remotePurchaseXml", "info.trans_amount " + paa_file.trans_amount);
			byte[] trans_amount_buffer = Utility.supplementByteArray(paa_file.trans_amount.getBytes(), (byte) 0x00, 8);
			baos.write(trans_amount_buffer);

			LogManager.debug("remotePurchaseXml", "info.trans_currency " + paa_file.trans_currency);
			byte[] trans_currency_buffer = Utility.supplementByteArray(paa_file.trans_currency.getBytes(), (byte) 0x00, 8);
			baos.write(trans_currency_buffer);

			LogManager.debug("remotePurchaseXml", "bci.getCardNo() length " + bankCardInfo.getCardNo().length());
			byte[] cardno_buffer = Utility.supplementByteArray(bankCardInfo.getCardNo().getBytes(), (byte) 0x00, 8);
			baos.write(cardno_buffer);

			LogManager.debug("remotePurchaseXml", "time " + maintimestamp);
			baos.flush();
			byte[] encrypt_buffer = baos.toByteArray();
			baos.close();

			StringBuffer strEcrData = new StringBuffer();

			LogManager.debug("remotePurchaseXml", "encryptKeyData1");
			// strEcrData receives the encrypted block as a hex string, which is decoded back to
			// bytes just below.
			result = cupmobileApp.encryptKeyData(encrypt_buffer, maintimestamp, strEcrData);

			LogManager.debug("remotePurchaseXml", "encryptKeyData2 " + result);
			if (ApduResponse.RSP_STATUS_SUCCESS == result) {
				LogManager.debug("remotePurchaseXml", "strEcrData1");
				byte[] ecrDataBuffer = Utility.hex2byte(strEcrData.toString());

				// Each read takes as many bytes as the matching plain buffer, so the encrypted
				// output is taken to keep each field's length and position; every piece is
				// re-encoded with Utility.hexString for both the XML and the MAC.
				ByteArrayInputStream bais = new ByteArrayInputStream(ecrDataBuffer);
				LogManager.debug("remotePurchaseXml", "strEcrData2");

				byte[] ecrMerchIdBuffer = new byte[merch_id_buffer.length];
				bais.read(ecrMerchIdBuffer);
				String strEcrMerchId = Utility.hexString(ecrMerchIdBuffer);

				byte[] ecrTrmIdBuffer = new byte[term_id_buffer.length];
				bais.read(ecrTrmIdBuffer);
				String strEcrTrmId = Utility.hexString(ecrTrmIdBuffer);

				byte[] ecrOrderIdBuffer = new byte[order_id_buffer.length];
				bais.read(ecrOrderIdBuffer);
				String strEcrOrderId = Utility.hexString(ecrOrderIdBuffer);

				byte[] ecrTransAmountBuffer = new byte[trans_amount_buffer.length];
				bais.read(ecrTransAmountBuffer);
				String strEcrTransAmount = Utility.hexString(ecrTransAmountBuffer);

				byte[] ecrTransCurrencyBuffer = new byte[trans_currency_buffer.length];
				bais.read(ecrTransCurrencyBuffer);
				String strEcrTransCurrency = Utility.hexString(ecrTransCurrencyBuffer);

				byte[] ecrAccountBuffer = new byte[cardno_buffer.length];
				bais.read(ecrAccountBuffer);
				String strEcrAccount = Utility.hexString(ecrAccountBuffer);

				bais.close();

				LogManager.debug("remotePurchaseXml", "macElements.addElement1");
				// The six encrypted fields follow submit_time in the MAC list, in the order they
				// were encrypted.
				macElements.addElement(strEcrMerchId);
				macElements.addElement(strEcrTrmId);
				macElements.addElement(strEcrOrderId);
				macElements.addElement(strEcrTransAmount);
				macElements.addElement(strEcrTransCurrency);
				macElements.addElement(strEcrAccount);
				LogManager.debug("remotePurchaseXml", "macElements.addElement2");
				// Merchant name and country are escaped and stay out of the MAC; the encrypted hex
				// values go in as they are.
				xml.append("<merchant id=\"" + strEcrMerchId + "\" name=\"" + escape(paa_file.merchant_name) + "\" country=\""
						+ escape(paa_file.merchant_country) + "\"/>");
				xml.append("<terminal id=\"" + strEcrTrmId + "\"/>");
				xml.append("<order id=\"" + strEcrOrderId + "\"/>");
				xml.append("<transAmount currency=\"" + strEcrTransCurrency + "\">" + strEcrTransAmount + "</transAmount>");
				xml.append("<accountNumber1>" + strEcrAccount + "</accountNumber1>");

				// The PIN is written to the request but not added to the MAC list.
				xml.append("<pin>" + pin + "</pin>");

				String track2_buffer = bankCardInfo.getTrack2();
				// Track data joins both the XML and the MAC only when non-empty, so a card without
				// track 3 gives a shorter MAC list.
				if (track2_buffer.length() > 0) {
					macElements.addElement(track2_buffer);
					xml.append("<track2Data>" + track2_buffer + "</track2Data>");
				}

				String track3_buffer = bankCardInfo.getTrack3();
				if (track3_buffer.length() > 0) {
					macElements.addElement(track3_buffer);
					xml.append("<track3Data>" + track3_buffer + "</track3Data>");
				}
				LogManager.debug("remotePurchaseXml", "xml1 length=" + xml.length());

				// The card serial number is always added to the MAC, after any track data.
				String strCSN = CupMobileActivity.getCupMobileActivity().getCSN();
				macElements.addElement(strCSN);
				xml.append("<cardSerialNumber>" + strCSN + "</cardSerialNumber>");
				LogManager.debug("remotePurchaseXml", "xml2 length=" + xml.length());

				// serviceInfo is optional and never part of the MAC.
				if (paa_file.serviceInfo.length() > 0) {
					xml.append("<serviceInfo>" + escape(paa_file.serviceInfo) + "</serviceInfo>");
				}
				xml.append("<dynamicKeyData>" + bankCardInfo.getProcessKey() + "</dynamicKeyData>");
				xml.append("<SpId>0001</SpId>");// SPID
				xml.append("</transaction>");

				// Written after the transaction element closes, so it sits directly under the
				// root.
				xml.append("<securityChipTp>01</securityChipTp>");
				LogManager.debug("remotePurchaseXml", "xml3 length=" + xml.length());

				// The merchantAuthentication element appears only when digest or signature is
				// non-empty; the digest enters the MAC, the signature only the XML.
				if (paa_file.digest.length() > 0 || paa_file.signature.length() > 0) {
					xml.append("<" + "merchantAuthentication" + ">");
					if (paa_file.digest.length() > 0) {
						macElements.addElement(paa_file.digest);
						xml.append("<" + "digest" + ">" + escape(paa_file.digest) + "</" + "digest" + ">");
					}

					if (paa_file.signature.length() > 0) {
						xml.append("<" + "signature" + ">" + escape(paa_file.signature) + "</" + "signature" + ">");
					}
					xml.append("</merchantAuthentication>");
				}

				// With track 2 present, no track 3 and no digest, the list holds nine elements:
				// submit time, six encrypted hex fields, track 2 and the card serial number.
				String macBlock = macBlock(macElements);
				StringBuffer mac_sb = new StringBuffer();

				LogManager.debug("remotePurchaseXml", "generateMAC1");
				// The MAC is computed under the same submit time, and the root closes only when it
				// succeeds.
				result = cupmobileApp.generateMAC(macBlock, maintimestamp, mac_sb);
				LogManager.debug("remotePurchaseXml", "generateMAC2 " + result);

				if (ApduResponse.RSP_STATUS_SUCCESS == result) {
					xml.append("<mac>" + mac_sb.toString() + "</mac>");
					xml.append("</cupMobile>");
				}
			}
		}
		return result;
	}

	/** The merchant's text as XML text or attribute value; the MAC takes the text itself. */
	private static String escape(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null argument becomes the text "null"
		// through String.valueOf.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	protected boolean responseReceived(byte[] resp_buffer) throws SmartCardConnectionFailedException, ClientCheckMacFailedException {
		// The value returned here becomes the result of doRemotePurchase.
		return trans_result.receive(resp_buffer);
	}
}
