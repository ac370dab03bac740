/*
 * Base for card transactions: holds the card application, a UPCardsTransactionResult that collects
 * values from the server reply, an optional listener and the last error message. Subclasses build
 * and send a request, then pass the reply bytes to responseReceived. The getters read reply values
 * through trans_result, so they return empty strings before a reply is parsed or when an element
 * is absent. The string constants are dotted element paths, with ':' before an attribute name,
 * matching the keys UPCardsTransactionResult stores after lowercasing.
 */
package com.midario.client.api.cupmobile;

import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;

import java.util.Vector;

public abstract class UPCardsTransaction {
	protected Application cupmobileApp;
	/**
	 * One result object per transaction, reused across calls; each receive clears it.
	 */
	protected UPCardsTransactionResult trans_result;

	public UPCardsTransaction(Application cmcpaApp) {
		this.cupmobileApp = cmcpaApp;
		this.trans_result = new UPCardsTransactionResult(cmcpaApp);
		this.listener = null;
	}

	public UPCardsTransactionResult getTransResult() {
		return this.trans_result;
	}

	public String getCupResponseCode() {
		// An element missing from the reply gives "" rather than null.
		String s = trans_result.getElementValue(RESPONSECODE);
		return s == null ? "" : s;
	}

	public String getTransSerialNumber() {
		String s = trans_result.getElementValue(TRANSSERIALNUMBER);
		return s == null ? "" : s;
	}

	/**
	 * Null means no pre-send check; RemotePurchase consults it before the network call.
	 */
	protected UPCardsTransactionListener listener = null;

	public void setListener(UPCardsTransactionListener listener) {
		this.listener = listener;
	}

	/**
	 * Joins the elements with one space between neighbours, then passes the string to
	 * Utility.CompressRepeatChar with the space character. For ["T1","AB","C"] the joined string
	 * is "T1 AB C"; an empty element, as in ["A","","B"], yields "A  B" before that call. A null
	 * list returns "" without the call.
	 */
	protected String macBlock(Vector<String> elements) {
		String mac_block = "";

		if (elements != null) {
			int size = elements.size();
			for (int i = 0; i < size; i++) {
				String e = elements.elementAt(i);

				mac_block += e;
				if (i < (size - 1)) {
					mac_block += " ";
				}
			}
			mac_block = Utility.CompressRepeatChar(mac_block, ' ');
		}
		return mac_block;
	}

	// XML Element
	public static final String CUPMOBILE_APP = "cupMobile:application";

	public static final String CUPMOBILE_VERSION = "cupMobile:version";

	/**
	 * Key format: element names from the root joined by '.', then ':' and the attribute name, here
	 * the type attribute of transaction.
	 */
	public static final String TRANSACTION_TYPE = "cupMobile.transaction:type";

	public static final String MERCHANT_ID = "cupMobile.transaction.merchant:id";

	public static final String MERCHANT_NAME = "cupMobile.transaction.merchant:name";

	public static final String MERCHANT_COUNTRY = "cupMobile.transaction.merchant:country";

	public static final String TERMINAL_ID = "cupMobile.transaction.terminal:id";

	public static final String ORDER_ID = "cupMobile.transaction.order:id";

	public static final String TRANSAMOUNT = "cupMobile.transaction.transAmount";

	public static final String TRANSAMOUNT_CURRENCY = "cupMobile.transaction.transAmount:currency";

	public static final String BILLAMOUNT = "cupMobile.transaction.billAmount";

	public static final String BILLAMOUNT_CURRENCY = "cupMobile.transaction.billAmount:currency";

	public static final String BILLAMOUNT_CONVERTRATE = "cupMobile.transaction.billAmount:convertRate";

	public static final String ACCOUNTNUMBER1 = "cupMobile.transaction.accountNumber1";

	public static final String ACCOUNTNUMBER2 = "cupMobile.transaction.accountNumber2";

	public static final String PIN = "cupMobile.transaction.pin";

	public static final String CARDHOLDERINFO = "cupMobile.transaction.cardholderIdInfo";

	public static final String EXPIREDATE = "cupMobile.transaction.expireDate";

	public static final String TRACK2DATA = "cupMobile.transaction.track2Data";

	public static final String TRACK3DATA = "cupMobile.transaction.track3Data";

	public static final String CARDSERIALNUMBER = "cupMobile.transaction.cardSerialNumber";

	public static final String SUBMITTIME = "cupMobile.transaction.submitTime";

	public static final String DYNAMICKEYDATA = "cupMobile.transaction.dynamicKeyData";

	public static final String ORIGSUBMITTIME = "cupMobile.transaction.origSubmitTime";
	
	public static final String SERVICEINFO = "cupMobile.transaction.serviceInfo";
	
	public static final String UPCASHDATA = "cupMobile.transaction.upCashData";

	public static final String DIGEST = "cupMobile.merchantAuthentication.digest";

	public static final String SIGNATURE = "cupMobile.merchantAuthentication.signature";

	public static final String MAC = "cupMobile.mac";

	public static final String SENDERSIGNATURE = "cupMobile.senderSignature";

	/**
	 * Read by checkResponse, which accepts only the value "00".
	 */
	public static final String RESPONSECODE = "cupMobile.transaction.responseCode";

	public static final String SETTLEDATE = "cupMobile.transaction.settleDate";

	public static final String TRANSSERIALNUMBER = "cupMobile.transaction.transSerialNumber";

	public static final String CMSPRESERVED = "cupMobile.transaction.cmspReserved";
	
	public static final String ACCOUNTBALANCE = "cupMobile.transaction.accountBalance";

	public static final String ACCOUNTBALANCE_CURRENCY = "cupMobile.transaction.accountBalance:currency";

	public static final String NMIID = "cupMobile.transaction.nmiId";
	
	public static final int ERR_NONE             = 0;
	public static final int ERR_CLIENT_MAC_FAILED = 1;
	public static final int ERR_SD_CARD_FAILED = 2;
    /**
     * Default message, kept until setErrMsg replaces it, for example when the network layer
     * reports an error code.
     */
    private String errMsg = "通信故障。";
	
    public void setErrMsg(String errmsg){
    	this.errMsg = errmsg;
    }
    public String getErrMsg(){
    	return errMsg;
    }
	/**
	 * Receives the raw reply and returns whether it was accepted; RemotePurchase returns this as
	 * its own result.
	 */
	protected abstract boolean responseReceived(byte[] resp_buffer)
			throws SmartCardConnectionFailedException, ClientCheckMacFailedException;
}
