/*
 * Gives card-payment features on a smart card to the rest of the client, through one shared
 * instance. Most operations follow the same pattern: start opens the connection, selects the
 * payment applet and may resend the cached PIN; then the operation sends its commands through the
 * Application object; then stop closes the connection in a finally block. The instance caches the
 * card serial number, the last accepted PIN and the bank-card list between calls. Results go back
 * as R_* codes or as Lua tables for scripts. Balance and purchase transactions run through helper
 * classes with this object as their listener. doOTA runs a two-step exchange with the network: a
 * session-key exchange, then an encrypted ISO8583 request.
 */
package com.midario.client.cup;

import com.midario.client.ClientEngine;
import com.midario.client.api.cmcpa.ApduResponse;
import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.cmcpa.BankCardInfo;
import com.midario.client.api.cupmobile.BalanceEnquiry;
import com.midario.client.api.cupmobile.CardInfoRetrieval;
import com.midario.client.api.cupmobile.ClientCheckMacFailedException;
import com.midario.client.api.cupmobile.PaaFile;
import com.midario.client.api.cupmobile.RemotePurchase;
import com.midario.client.api.cupmobile.UPCardsTransaction;
import com.midario.client.api.cupmobile.UPCardsTransactionListener;
import com.midario.client.api.cupmobile.UPCardsTransactionResult;
import com.midario.client.api.file.FileUtil;
import com.midario.client.api.net.NetData;
import com.midario.client.api.net.iso8583.ISO8583Package;
import com.midario.client.api.smartcard.SmartCardConnection;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.smartcard.SmartCardConnector;
import com.midario.client.api.smartcard.SmartCardIdentifier;
import com.midario.client.api.util.Utility;
import com.midario.client.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class CupMobileActivity implements UPCardsTransactionListener{
	/**
	 * Built by getCupMobileActivity on first use. ClearCupMobileActivity resets it, so the next
	 * call builds a new instance, which probes the card again.
	 */
	private static CupMobileActivity cupmobileActivity = null;
	private SmartCardConnection smartCardConn;
	private Application cupmobileApp;
	/**
	 * Created on the first execApdu call and then reused for every later command response.
	 */
	private ApduResponse apduResp;
	/**
	 * The card list that readBankCards serves. While it is empty, readBankCards goes back to the
	 * chip. The write, delete, rename and set-default operations keep it in step with the card.
	 */
	private Vector<BankCardInfo> cards = new Vector<BankCardInfo>();
	/**
	 * Filled by init only while it is still empty, so the first serial number read stays for the
	 * life of the instance.
	 */
	private String strCSN = "";
	/**
	 * Holds the last PIN the card accepted, either in verifyPin or in changePin. start(true)
	 * resends it only when it is non-empty.
	 */
	private String strPin = "";
	/**
	 * checkSDCard sets this to the serial number when it is empty; nothing else in this class
	 * writes it.
	 */
	private String sdCardId = "";
	/**
	 * doOTA resets this at its start, then replaces it with eight characters from the key-exchange
	 * response. packOTA puts it into every frame.
	 */
	private String sessionKeyID;
	
	/**
	 * Each transaction sets this to null first. It becomes the host's code after a transaction, or
	 * "" when a local exception ends the transaction.
	 */
	private String cupResponseCode = null;
	private String trans_serial_number = null;
	/**
	 * Set only by a successful doPayment. Otherwise it keeps the result of the previous successful
	 * payment.
	 */
	private UPCardsTransactionResult trans_result = null;

	/**
	 * Maps each host response code to its display text. The constructor fills it through
	 * initCupRespInfo, and getCupRespInfo reads it.
	 */
	private Hashtable<String, String>  hashCupRespInfo = new Hashtable<String, String>();
	
	
	public static final int R_OK = 0;
	public static final int R_SD_CARD_EXCEPTION = 1;
	public static final int R_SELECT_APP_FAIL = 2;
	public static final int R_CARD_FULL = 3;
	public static final int R_VERIFY_PIN_FAIL = 4;
	public static final int R_DUPLICATE_CARD_NAME = 5;
	public static final int R_SD_CARD_LOCKED = 6;	
	/**
	 * verifyPin builds these three codes as 30 plus the low nibble of the card's status word.
	 */
	public static final int R_VERIFY_PIN_FAIL_0 = 30;
	public static final int R_VERIFY_PIN_FAIL_1 = 31;
	public static final int R_VERIFY_PIN_FAIL_2 = 32;	

	/**
	 * Also drops the static card cache, so the next read fetches the cards from the chip. The
	 * smart card connection is not closed or released here.
	 */
	public static synchronized void ClearCupMobileActivity() {
		cupmobileActivity = null;
		CardInfoRetrieval.bank_cards = null;
	}	
	
	
	/**
	 * Synchronized, so concurrent first callers share one instance. The constructor talks to the
	 * card, so the first call can block on card I/O.
	 */
	public static synchronized CupMobileActivity getCupMobileActivity() {
		if (cupmobileActivity == null) {
			cupmobileActivity = new CupMobileActivity();
		}
		return cupmobileActivity;
	}

	/**
	 * The order matters. checkSDCard sets smartCardConn, cupmobileApp and strCSN, and the
	 * stored-PIN check below needs all three.
	 */
	public CupMobileActivity() {
		initCupRespInfo();
		checkSDCard();
		String  pins = (String)ClientEngine.getClientEngine().getGlobal("pin");
		if (pins != null) {
			try {
				// The stored value goes through the secure manager's Cupdes in mode 0, and its
				// first two characters are dropped before it is used as the PIN.
				String tmpPin = ClientEngine.getSecureManager().Cupdes(pins, 0).substring(2);
				// The stored PIN is cleared, both globally and in RMS, if the card's serial number
				// differs from the saved one or the card rejects the PIN. Any exception clears it
				// too. When verifyPin succeeds, the PIN becomes the cached strPin.
				if ((!strCSN.equals(ClientEngine.getClientEngine().getGlobal("CSN"))) || (verifyPin(tmpPin) != CupMobileActivity.R_OK))
				{
					ClientEngine.getClientEngine().saveGlobal("pin", null);
					ClientEngine.getClientEngine().saveRMSData("pin", null);
				}
			} catch (Exception e) {
				ClientEngine.getClientEngine().saveGlobal("pin", null);
				ClientEngine.getClientEngine().saveRMSData("pin", null);
			}
		}
	}

	

	
	// 如果不能选择应用结束
		public String getCSNFromCard() {
			int rc;
			StringBuffer csnBuffer = new StringBuffer();
			try {
				// Reads the serial number fresh and without a PIN; strCSN is left unchanged.
				// Returns "" if the applet cannot be selected, the read status is not success, or
				// the connection fails.
				rc = start(false);
				if (rc != R_OK)
					return "";

				if (ApduResponse.RSP_STATUS_SUCCESS == cupmobileApp.readCardSerialNo(csnBuffer)) {
					return csnBuffer.toString();
				}

			} catch (SmartCardConnectionFailedException e) {

			}finally {
			stop();
		}
			return "";	
		}

/////////////////////////////////////////////////////////////////////////
// init smart card connection
/////////////////////////////////////////////////////////////////////////	

	public int init(SmartCardConnection conn) throws SmartCardConnectionFailedException {		
		// Each call replaces the connection and builds a new Application for it. The serial number
		// is read only while strCSN is empty. A failed read turns R_OK into R_SD_CARD_EXCEPTION,
		// and the finally block closes the connection on every path.
		smartCardConn = conn;
		StringBuffer csnBuffer = new StringBuffer();

		LogManager.debug("init(SmartCardConnectio", "start1");
		cupmobileApp = new Application(smartCardConn);

		LogManager.debug("init(SmartCardConnectio", "start2");
		try {
			int rc = start(false);
			if ((rc == R_OK) && (this.strCSN.length() == 0)) {
				if (ApduResponse.RSP_STATUS_SUCCESS != cupmobileApp.readCardSerialNo(csnBuffer)) {
					rc = R_SD_CARD_EXCEPTION;
				} else {
					this.strCSN = csnBuffer.toString();
				}
				
				LogManager.debug("init(SmartCardConnectio", "csnBuffer" + csnBuffer.toString());
			}
			return rc;

		} catch (SmartCardConnectionFailedException e) {
			LogManager.debug("init(SmartCardConnectio", "" + e.toString());
			return R_SD_CARD_EXCEPTION;
		}finally{
		stop();
	}
		
	}
/////////////////////////////////////////////////////////////////////////
// verify pin and save pin
/////////////////////////////////////////////////////////////////////////
	public int verifyPin(String pin) {
		// Uses start(false) so that the cached PIN is not sent before the candidate PIN.
		int ret_code;
		try {

			ret_code = start(false);
			if (ret_code == R_OK) {
				short  swsw = cupmobileApp.verifyPin(pin);
				// For example, a PIN-failure status word whose low nibble is 2 gives 32, which is
				// R_VERIFY_PIN_FAIL_2. Any other non-success status, apart from the locked status,
				// gives the plain R_VERIFY_PIN_FAIL.
				if (swsw == ApduResponse.RSP_STATUS_PIN_FAILED_1 || swsw == ApduResponse.RSP_STATUS_PIN_FAILED_2 
						|| swsw == ApduResponse.RSP_STATUS_PIN_FAILED_01 || swsw == ApduResponse.RSP_STATUS_PIN_FAILED_02 || swsw == ApduResponse.RSP_STATUS_PIN_FAILED_00 
						|| swsw == ApduResponse.RSP_STATUS_PIN_FAILED_0)
					ret_code = R_VERIFY_PIN_FAIL_0 + (swsw & 0x000f); // 30 + the tries left
				else if (ApduResponse.RSP_STATUS_SD_CARD_LOCKED == swsw)
					ret_code =  R_SD_CARD_LOCKED;	
				else if (ApduResponse.RSP_STATUS_SUCCESS != swsw)
					ret_code =  R_VERIFY_PIN_FAIL;
			}

		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
		}finally {
			stop();
		}
		// The cache is updated only after the card accepts the PIN. From then on, start(true)
		// resends this PIN before each operation.
		if (ret_code == R_OK) {
			strPin = pin;
		}
		return ret_code;
	}
	
	/**
	 * Uses the cached PIN as the old PIN. If no PIN has been verified yet, an empty string is
	 * sent.
	 */
	public int changePin(String newPin) {
		return changePin(newPin, this.strPin);
	}

	/**
	 * Verifies the old PIN, then changes it, both within one open session. A rejected old PIN
	 * returns R_VERIFY_PIN_FAIL without the tries-left detail that verifyPin gives. A rejected
	 * change returns R_SD_CARD_EXCEPTION.
	 */
	public int changePin(String newPin, String oldPin) {
		
		long btime = System.currentTimeMillis();
		// printPerformance does nothing in this class, so these timing calls have no effect here.
		printPerformance(btime, "更改密码", "开始");

		int ret_code;
		try { // 初始化成功，查找应用并选择

			ret_code = start(false);

			if (ret_code == R_OK) {
				if (ApduResponse.RSP_STATUS_SUCCESS == cupmobileApp.verifyPin(oldPin)) { // 输入正确密码
					if (ApduResponse.RSP_STATUS_SUCCESS == cupmobileApp.changePin(
							oldPin, newPin)) {
						ret_code = R_OK;
						this.strPin = newPin;
					} else
						ret_code = R_SD_CARD_EXCEPTION;
				} else {
					ret_code = R_VERIFY_PIN_FAIL;
				}
			}
		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
		}finally {
			stop();
		}
		printPerformance(btime, "更改密码", (ret_code == R_OK ? "成功" : "失败"));
		return ret_code;
	}
	
	/**
	 * Reads from the chip only when the list is empty. The result code of that read is ignored, so
	 * a failed read gives an empty table.
	 */
	public LuaTable readBankCards() {
		if (cards.isEmpty()) {
			readLocalBankCards();
		}

		LuaTable cardsTable = new LuaTableImpl();

		for (int i = 0; i < cards.size(); i++) {
			BankCardInfo bci = cards.elementAt(i);
			LuaTable card = new LuaTableImpl();
			card.rawset("id", "" + bci.getId());
			card.rawset("cardNo", bci.getCardNo());
			card.rawset("name", bci.getName());
			if (bci.isDefault()) {
				card.rawset("default", Boolean.TRUE);
			}
			else {
				card.rawset("default", Boolean.FALSE);
			}					
			// Keys start at 1 so that scripts can treat the table as a Lua array; each card's id
			// is stored as a string.
			cardsTable.rawset(i + 1, card);
		}

		return cardsTable;
	}
	
	public int readLocalBankCards() {
		int ret_code = R_SD_CARD_EXCEPTION;
		try {

			// The code from start is returned as it is; for example, a rejected cached PIN gives
			// R_VERIFY_PIN_FAIL.
			if ((ret_code= start()) == R_OK) {

				CardInfoRetrieval retrieval = new CardInfoRetrieval(cupmobileApp);
				int apdu_resp = retrieval.retrieveLocalBankCards(getSystemTime(),cards);

				if (ApduResponse.RSP_STATUS_SUCCESS != apdu_resp) {
					ret_code = R_SD_CARD_EXCEPTION;
				}
			}

		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
			// Clears the list after a connection failure, so the next readBankCards tries the chip
			// again.
			cards.removeAllElements();

		}  finally{
			stop();
		}
		
		return ret_code;
	}
	
	// 已经没有0号银行卡，默认银行卡号用bank_cards[0]记录，未使用的数字为NULL
	public int setDefaultBankCard(int cardRecordId) {
		// Writes the new default record number to the chip first. Only on success does it update
		// the static cache and reload the local list. cardRecordId indexes bank_cards directly, so
		// it must be a valid record slot.
		int ret_code = R_OK;
		long btime = System.currentTimeMillis();
		printPerformance(btime, "设置默认银行卡", "开始");

		try { 
			ret_code = start();
			if (ret_code == R_OK ) {
				int apdu_resp =cupmobileApp.updateDefaultBankCardRecordNo(cardRecordId);
				if (ApduResponse.RSP_STATUS_SUCCESS != apdu_resp) {
					ret_code = R_SD_CARD_EXCEPTION;
				}
				else{
					if (CardInfoRetrieval.bank_cards != null) { // no cache yet: the read below takes the cards from the chip
						if (CardInfoRetrieval.bank_cards[0] != null)
							CardInfoRetrieval.bank_cards[0].setDefault(false);
						CardInfoRetrieval.bank_cards[cardRecordId].setDefault(true);
						// Slot 0 now refers to the same object as the chosen record; no copy is
						// made.
						CardInfoRetrieval.bank_cards[0] = CardInfoRetrieval.bank_cards[cardRecordId];
					}
					
					if (cards != null) {
						// Cleared and reloaded from the chip so that the default flags match what
						// the card now stores.
						cards.removeAllElements();

						CardInfoRetrieval retrieval = new CardInfoRetrieval(cupmobileApp);
						int vc=retrieval.retrieveLocalBankCards(getSystemTime(), cards);
						if (ApduResponse.RSP_STATUS_SUCCESS != vc) {
							ret_code = R_SD_CARD_EXCEPTION;
						}
					}
				}
			}	

		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
		}finally {
			stop();
		}
		printPerformance(btime, "设置默认银行卡", "设置默认银行卡名称"
				+ (ret_code == R_OK ? "成功" : "失败"));
		
		return ret_code;
	}
	
	
	// 删除默认银行卡后，默认银行卡号置为0
	public int deleteBankCards(int[] cardRecordIds) {
		// Deletes the records in the order given and stops at the first failure; records deleted
		// before it stay deleted. The list is reloaded whether the deletes all succeeded or not.
		// An empty array skips the loop and only reloads.
		int ret_code = R_OK;
		long time = System.currentTimeMillis();
		long btime = time;
		printPerformance(time, "删除银行卡", "开始");

		try { 
			ret_code = start();
			if (ret_code == R_OK ) {
				int length, i;
				length = cardRecordIds.length;
				cupmobileApp.readDefaultBankCardRecordNo(); // as the card holds it now
				// getDefaultBankCard returns the value that the read just above fetched, so the
				// read must come first.
				int default_no = cupmobileApp.getDefaultBankCard();
				for(i = 0; i < length; i++) {
					printPerformance(time, "删除银行卡", "删除银行卡"
							+ cardRecordIds[i] + "]开始");				
					time = System.currentTimeMillis();

					if (ApduResponse.RSP_STATUS_SUCCESS == cupmobileApp.deleteBankCard(cardRecordIds[i])) {
						if (CardInfoRetrieval.bank_cards != null) // no cache yet: the read below takes the cards from the chip
							CardInfoRetrieval.bank_cards[cardRecordIds[i]] = null;
						if (cardRecordIds[i] == default_no) {
							if (CardInfoRetrieval.bank_cards != null)
								CardInfoRetrieval.bank_cards[0] = null;
							// Deleting the default card resets the chip's default record number to
							// 0. The status of this update is not checked.
							cupmobileApp.updateDefaultBankCardRecordNo(0);
						}
						printPerformance(time, "删除银行卡", "删除银行卡["
								+ cardRecordIds[i] + "]成功");
						time = System.currentTimeMillis();

					} else {
						printPerformance(time, "删除银行卡", "删除银行卡["
								+ cardRecordIds[i] + "]失败");
						time = System.currentTimeMillis();
						ret_code = R_SD_CARD_EXCEPTION;
						break;
					}
				}
				if (cards != null) {
					cards.removeAllElements();

					CardInfoRetrieval retrieval = new CardInfoRetrieval(cupmobileApp);
					int vc=retrieval.retrieveLocalBankCards(getSystemTime(), cards);
					if (ApduResponse.RSP_STATUS_SUCCESS != vc) {
						ret_code = R_SD_CARD_EXCEPTION;
					}
				}
				
			}	

		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
		}finally {
		stop();
	}
		printPerformance(btime, "删除银行卡", "结束。");
		return ret_code;
	}

	public int editBankCardName(int cardRecordId, String name) {
		// Names are compared with equals against every card read from the chip, including the card
		// being renamed. So renaming a card to its current name returns R_DUPLICATE_CARD_NAME, and
		// nothing is written.
		int ret_code = R_OK;
		long btime = System.currentTimeMillis();
		printPerformance(btime, "修改银行卡名称", "开始");

		try { 
			ret_code = start();
			if (ret_code == R_OK ) {
				
				//check if exist same name
				CardInfoRetrieval retrieval = new CardInfoRetrieval(cupmobileApp);
				Vector<BankCardInfo> temp_cards = new Vector<BankCardInfo>();
				int apdu_resp =retrieval.retrieveLocalBankCards(getSystemTime(), temp_cards);
				String _name = null;
				if (ApduResponse.RSP_STATUS_SUCCESS == apdu_resp) {
					ret_code = R_OK;
					int cardNum = temp_cards.size();
					for (int i = 0; i < cardNum; i++) {
						_name = temp_cards.elementAt(i).getName();
						if (_name.equals(name)) {
							ret_code = R_DUPLICATE_CARD_NAME;
							break;
						}	
					}
				} else {
					ret_code = R_SD_CARD_EXCEPTION;	
				}
				
				if (ret_code == R_OK) {
					int appdu_resp = cupmobileApp.updateBankCardName(cardRecordId, name);

					if (ApduResponse.RSP_STATUS_SUCCESS == appdu_resp) {
						CardInfoRetrieval.bank_cards[cardRecordId].setName(name);
						// After the chip update succeeds, the local list is rebuilt from the chip
						// so the new name appears.
						if (cards != null) {
							cards.removeAllElements();
							int _apdu_resp = new CardInfoRetrieval(cupmobileApp).retrieveLocalBankCards(getSystemTime(),cards);
							if (ApduResponse.RSP_STATUS_SUCCESS != _apdu_resp) {
								ret_code = R_SD_CARD_EXCEPTION;
							}
						}

					} else {
						ret_code = R_SD_CARD_EXCEPTION;
					}
				}				
			}	
		}catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
		}finally{
			stop();
		}	
		printPerformance(btime, "修改银行卡名称", "修改银行卡名称"
				+ (ret_code == R_OK ? "成功" : "失败"));
		return ret_code;
	}
	
	/**
	 * Parses a hex string: it skips the first two characters, then reads repeated pairs of a
	 * two-hex-digit length L (0 to 255) and the next L hex characters as one command. For
	 * "0A04ABCD", the length is 4 and the command is the two bytes from "ABCD". The method returns
	 * the 1-based index of the first command that fails, or "0" if all succeed. It does not call
	 * start or stop.
	 */
	public String execApdu(String commands) {
		int offset = 2;
		int len;
		byte[] command = null;
		int count = 0;
		while (offset < commands.length()) {
			len = Utility.hex2byte(commands.substring(offset, offset + 2))[0] & 0xFF;
			offset += 2;
			command = Utility.hex2byte(commands.substring(offset, offset + len));
			offset += len;

			if (apduResp == null)
				apduResp = new ApduResponse();
			count++;
			// With no connection, the current command counts as the failing one.
			if (smartCardConn == null) // no card found
				return "" + count;
			try {
				byte[] resp = smartCardConn.exchangeData(command);
				apduResp.fromByteArray(resp);
			} catch (SmartCardConnectionFailedException ex) {
				return "" + count;
			}
			if (apduResp.getStatusCode() != ApduResponse.RSP_STATUS_SUCCESS) {
				return "" + count;
			}
		}
		return "0";
	}

	/**
	 * Returns the first free record number as CardInfoRetrieval reports it, or -1 if the applet
	 * cannot be selected or anything throws. No PIN is sent.
	 */
	public int getFirstAvailableCardRcNo() {
		
		int ret_code =  0;
		try {
			ret_code =  start(false);

			if (  ret_code== R_OK) {
				CardInfoRetrieval retrieval = new CardInfoRetrieval(cupmobileApp);
				ret_code =  retrieval.getFirstAvailableCardRcNo();
			} else {
				ret_code =  -1;
			}
		}catch ( Exception e){
			ret_code =  -1;
		} finally{
			stop();
		}
		return ret_code;
	}
	
	//write bank card info
	public String writeBankCard(LuaTable cardInfo) {   
		// Builds the record from the Lua table. An empty name becomes the default card name. Track
		// 2 is padded with 'F' to 40 characters and track 3 to 108; longer values are kept as they
		// are. The valid date is fixed. The write's return value is passed back as a string.
		int ret_code = R_SD_CARD_EXCEPTION;
		
		BankCardInfo bci = new BankCardInfo();
		bci.setCardNo((String) cardInfo.rawget("cardNo"));
		if (cardInfo.rawget("name") != null)
			bci.setName((String) cardInfo.rawget("name"));
		if (bci.getName().length() == 0) {
			bci.setName("银联卡");
		}
		bci.setDefault(false);
		
		StringBuffer track2 = new StringBuffer("");
		track2.append(((String)cardInfo.rawget("track2")).trim());

		int len = track2.length();
		int i;
		// For example, a 37-character track 2 gets three 'F's and ends up 40 characters long.
		for (i = 0; i < 40 - len; i++) {
			track2.append('F');
		}
		bci.setTrack2(track2.toString());
		
		StringBuffer track3 = new StringBuffer("");
		track3.append(((String)cardInfo.rawget("track3")).trim());

		len = track3.length();
		for (i = 0; i < 108 - len; i++) {
			track3.append('F');
		}
		bci.setTrack3(track3.toString());
		
		bci.setValidDate("1212");
		
		try {
			ret_code = start();
			if (ret_code == R_OK) {

				CardInfoRetrieval retrieval = new CardInfoRetrieval(cupmobileApp);
				// The free slot is read before the write, because once the write succeeds that
				// slot is no longer free; the new entry takes this id.
				int bank_card_no = retrieval.getFirstAvailableCardRcNo();

				ret_code = retrieval.writeBankCard(bci);
				if (ret_code == 0) {
					// The card is appended only when the list was already loaded. An unloaded list
					// stays empty, so readBankCards later fetches every card, including this one.
					if (!cards.isEmpty()) {
						bci.setId(bank_card_no);
						cards.addElement(bci);
					}
				}
			}
		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SD_CARD_EXCEPTION;
		} finally {
			stop();
		}
		return ret_code + "";
	}
	/**
	 * Runs two network round trips. First, a random session key is RSA-encrypted and sent. The
	 * reply must be at least 15 bytes long and carry "00" at bytes 13 and 14, and its bytes 1 to 8
	 * become the key ID. Second, the packed ISO8583 request is sent, DES-encrypted in mode 1 with
	 * that key. Any failure returns a table that holds only errCode.
	 */
	public LuaTable doOTA(LuaTable reqData){
		ISO8583Package reqPack = new ISO8583Package();
		byte[] sessionKey;
		byte[] respBuffer = null;
		LuaTable result;
		try{
			reqPack.setData(reqData);
			LogManager.debug("doOTA", "start "+reqPack.pack().length()); // the packet holds card data: its length only
			//0、开始Session
			sessionKeyID = "00000000";
			sessionKey = Utility.randomKey();
			
			String sBody = Utility.rsaEnCrypt(sessionKey);
			LogManager.debug("doOTA", "银联交换密钥开始 ");
			
			respBuffer = connectOTA(sBody);
			LogManager.debug("doOTA respBuffer=", "respBuffer.length="+respBuffer.length);
			
			if(respBuffer==null||respBuffer.length<15 || !new String(respBuffer, 13, 2).equals("00")){//ERROR
				result=new LuaTableImpl();
				result.rawset("errCode", "交换密钥失败");
				return result;
			}

			sessionKeyID = new String(respBuffer, 1, 8);
		}catch(Exception e){
			result=new LuaTableImpl();
			result.rawset("errCode", "交换密钥失败");
			return result;
		}
		LogManager.debug("doOTA","银联交换密钥成功");
			
		ISO8583Package respPack = new ISO8583Package();
		
		try{
			respBuffer = connectOTA(Utility.desOTA(reqPack.pack(),1,sessionKey));
			byte[] buf = new byte[4];
			System.arraycopy(respBuffer, 9, buf, 0, 4);
			// The four header bytes are rendered by hexString and parsed as a decimal number, so
			// they must contain only digits. Anything else throws and produces the read-error
			// table.
			int len = Integer.parseInt(Utility.hexString(buf));
			// The payload length must fit in the bytes after the 13-byte header, or the copy below
			// would run past the end of the buffer.
			if (len < 0 || len > respBuffer.length - 13) {
				throw new IOException("invalid OTA response length " + len);
			}
			buf = new byte[len];
			System.arraycopy(respBuffer, 13, buf, 0, len);
			// The payload is decrypted in mode 0 with the same session key and then parsed as an
			// ISO8583 response into the result table.
			respPack.read(new ByteArrayInputStream(Utility.desOTA(Utility.hexString(buf),0,sessionKey).getBytes()));
			result = respPack.getData();
		}catch(Exception e){
			result=new LuaTableImpl();
			result.rawset("errCode", "读取返回数据失败");
		}
		return result;
	}
	/**
	 * Returns null when the network call throws, returns null, or reports a non-zero error code.
	 * packOTA is called twice, once for the log and once for the request.
	 */
	private byte[] connectOTA(String sBody){
		byte[] respBuffer = null;
		NetData netdata;
		LogManager.debug("doOTA","银联交互开始 "+packOTA(sBody));
		try{
			netdata = NetData.DoCupNet("", packOTA(sBody), true);
			if(netdata!= null && netdata.getErrCode() == 0)
            	respBuffer = netdata.getData();
		}catch(Exception e){
			LogManager.debug("doOTA","银联交互失败"+e.toString());
		}
		return respBuffer;
		
	}
	/**
	 * Builds a frame: "02", the hex form of the key ID, the body length in bytes (sBody is hex, so
	 * its length is halved) formatted to eight characters, the body, the hex XOR sum of everything
	 * before it including the leading "02", and then "03".
	 */
	private String packOTA(String sBody){
		//打包
		StringBuffer s=new StringBuffer("02");
		s.append(Utility.hexString(sessionKeyID.getBytes()));
		s.append(Utility.formatNumber(""+sBody.length()/2, 8));
		s.append(sBody);
		s.append(Utility.hexString(Utility.xorSum(Utility.hex2byte(s.toString()))));
		s.append("03");
		return s.toString();
	}
/////////////////////////////////////////////////////////////////////////
// cup transaction 
/////////////////////////////////////////////////////////////////////////	

	public LuaTable doBalance(int cardRecordNo, String pin, String sysTime) {
		LuaTable result=new LuaTableImpl();
		trans_serial_number =null;
		cupResponseCode = null;
		String errMsg = "";

        try {
            
            if (start() == R_OK) {
        		LogManager.debug("doBalance","new BalanceEnquiry");
    	
             	BalanceEnquiry be = new BalanceEnquiry(cupmobileApp);
            	be.setListener(this);
             	LogManager.debug("doBalance","doBalanceEnquiry");
            	boolean success = be.doBalanceEnquiry(sysTime, cardRecordNo, pin);
            	LogManager.debug("doBalance","doBalanceEnquiry ret ="+success);
            	cupResponseCode = be.getCupResponseCode();

            	LogManager.debug("doBalance","doBalanceEnquiry cupResponseCode ="+cupResponseCode);
            	
        		result.rawset("responseCode", cupResponseCode);
        		result.rawset("info", getCupRespInfo());
        		errMsg = getCupRespInfo();
    			// getCupRespInfo returns "" only when no response code exists. Only then does the
    			// enquiry's own message become errMsg.
    			if(errMsg.length()<=0)
    				errMsg=be.getErrMsg();

                if (success) { 
        			result.rawset("balance", be.getAccountBalance(true));
        			trans_serial_number = be.getTransSerialNumber();
        			result.rawset("tsn", trans_serial_number);
    			}
            } 
            
        } catch (ClientCheckMacFailedException ex) {
			cupResponseCode = "";
			errMsg = "手机端MAC校验失败";
        } catch (SmartCardConnectionFailedException ex) {
			cupResponseCode = "";
			errMsg = "访问智能支付卡失败";
        } finally{
        	stop();
        }
        // Only "00" counts as success. If start fails, the code stays null and errMsg stays "",
        // and both are set that way.
        if(!"00".equals(cupResponseCode)){
        	result.rawset("responseCode", cupResponseCode);
    		result.rawset("errMsg", errMsg);
        }
        return result;
	}
	
	/**
	 * Copies the payment fields from the Lua table into a PaaFile. The submit time prefers
	 * pSubTime, the merchant ID prefers cMerId, and the country prefers cMerCountry, then
	 * pMerCountry, then "156". It then runs RemotePurchase with the cached PIN. Smart card,
	 * network and other exceptions each produce their own errMsg with an empty code.
	 */
	public LuaTable doPayment(LuaTable paaTable, int cardRecordNo, String pin) {
		
		LogManager.debug("doPayment","start");
		LuaTable result=new LuaTableImpl();
		
		String errMsg = "";
		PaaFile paa = new PaaFile();
		paa.type = (String)paaTable.rawget("type");
		
		paa.submit_time = (String)paaTable.rawget("pSubTime");
		if (paa.submit_time == null || paa.submit_time.trim().length()==0)
			paa.submit_time = (String)paaTable.rawget("cSubTime");
		LogManager.debug("doPayment","start1");
		
		paa.merchant_id	= (String)paaTable.rawget("cMerId");	
		if (paa.merchant_id == null || paa.merchant_id.trim().length()==0)
			paa.merchant_id = (String)paaTable.rawget("pMerId");
		LogManager.debug("doPayment","start2");
		paa.merchant_name = (String)paaTable.rawget("cMerName");
		LogManager.debug("doPayment","start3"+paa.merchant_name);
		paa.merchant_country	= (String)paaTable.rawget("cMerCountry");
		if (paa.merchant_country == null || paa.merchant_country.trim().length()==0){
			paa.merchant_country = (String)paaTable.rawget("pMerCountry");
			}
		if (paa.merchant_country == null || paa.merchant_country.trim().length()==0){
			paa.merchant_country = "156";
			}
		
		LogManager.debug("doPayment","start4");
		
		paa.terminal_id			= (String)paaTable.rawget("terminalId");
		LogManager.debug("doPayment","start5");
		paa.order_id			= (String)paaTable.rawget("pOrderId");
		// Left-pads with zeros and keeps the last 8 characters: "12345" becomes "00012345", and
		// longer IDs keep only their last 8 characters.
		paa.order_id			= "000000000"+paa.order_id;
		paa.order_id = paa.order_id.substring(paa.order_id.length()-8);
		LogManager.debug("doPayment","start6 "+paa.order_id);
		paa.order_content		= (String)paaTable.rawget("orderContent");
		LogManager.debug("doPayment","start8");
		paa.trans_currency		= (String)paaTable.rawget("transCurrency");
		LogManager.debug("doPayment","start9");
		// A Double is converted to cents with rounding: 12.34 gives 1233.99... plus 0.5, which
		// truncates to 1234 and becomes "000000001234". A string has one "." removed without
		// rescaling, so it must already carry two decimals.
		Object amnt =  paaTable.rawget("transAmount");
		if(amnt instanceof Double)
			paa.trans_amount		= "0000000000000"+((int)((Double)amnt*100.0+0.5));
		else
			paa.trans_amount		= "0000000000000"+amnt;
		
		if(paa.trans_amount.indexOf(".")>0)
			paa.trans_amount = paa.trans_amount.substring(0,paa.trans_amount.indexOf("."))+paa.trans_amount.substring(paa.trans_amount.indexOf(".")+1);
		if(paa.trans_amount.indexOf("￥")>=0)
			paa.trans_amount = paa.trans_amount.substring(0,paa.trans_amount.indexOf("￥"))+paa.trans_amount.substring(paa.trans_amount.indexOf("￥")+1);
		// The 13 leading zeros guarantee at least 12 characters, so this always leaves a 12-digit
		// field.
		paa.trans_amount = paa.trans_amount.substring(paa.trans_amount.length()-12);
		LogManager.debug("doPayment","start10 "+paa.trans_amount);
		paa.digest				= (String)paaTable.rawget("digest");
		if (paa.digest == null)
			paa.digest = "";
		LogManager.debug("doPayment","start11");
		paa.signature			= (String)paaTable.rawget("signature");
		if (paa.signature == null)
			paa.signature = "";
		LogManager.debug("doPayment","start12");
		Object tempObj = paaTable.rawget("oParams");
		if(tempObj != null && tempObj instanceof LuaTable){
			LogManager.debug("doPayment","start13");
			LuaTable oParams = (LuaTable)tempObj;
			LogManager.debug("doPayment","start14");
			paa.serviceInfo	= (String)oParams.rawget("serviceInfo");
		}
		if (paa.serviceInfo == null)
			paa.serviceInfo = "";
		
		cupResponseCode = null;
		trans_serial_number = null;
		LogManager.debug("doPayment","start() == R_OK");
		try{
			if (start() == R_OK) {
				LogManager.debug("doPayment"," new RemotePurchase");
				RemotePurchase rp = new RemotePurchase(cupmobileApp);
				rp.setListener(this);
				LogManager.debug("doPayment"," rp.doRemotePurchase start");
				boolean success = rp.doRemotePurchase(paa, cardRecordNo, pin);
				LogManager.debug("doPayment"," rp.doRemotePurchase end");
				cupResponseCode = rp.getCupResponseCode();
				result.rawset("responseCode", cupResponseCode);
        		result.rawset("info", getCupRespInfo());
        		errMsg = getCupRespInfo();
        		if(errMsg.length()<=0)
        			errMsg=rp.getErrMsg();
				if (success) {
					trans_result = rp.getTransResult();		
					// Returns the amount in the form that formatAmount gives the 12-digit field,
					// not the raw table value.
					result.rawset("transAmount", Utility.formatAmount(paa.trans_amount));
					result.rawset("settleDate", trans_result.getElementValue(UPCardsTransaction.SETTLEDATE));
					trans_serial_number = rp.getTransSerialNumber();
					result.rawset("tsn", trans_serial_number);
				} else if (cupResponseCode!=null&&cupResponseCode.equals("00")) {
				}				
			}			
		} catch (SmartCardConnectionFailedException ex) {
			cupResponseCode="";
			errMsg="访问智能支付卡失败";
		} catch (IOException ex1) {
			cupResponseCode="";
			errMsg="抱歉，连接网络不成功，建议您检查手机网络和Java连接设置后重新再试。(0001)";
		}
		catch ( Exception ex1){
			cupResponseCode="";
			errMsg="系统应用时错误。（9002）";
		}finally{
			stop();
		}
		if(!"00".equals(cupResponseCode)){
        	result.rawset("responseCode", cupResponseCode);
    		result.rawset("errMsg", errMsg);
        }
		return result;
	}
	
	public String getTransSerialNumber(){
		return trans_serial_number;
	}
	
	
	public String getCupRespCode(){
		return cupResponseCode;
	}
	/**
	 * Returns "" when there is no code. An unknown code falls back to the generic
	 * communication-failure text. For example, "51" gives "应答码 51 账号余额不足！".
	 */
	public  String getCupRespInfo(){
		 String cupRespInfo ="";
		if(cupResponseCode==null || cupResponseCode.length()<=0)
			return "";
		cupRespInfo = hashCupRespInfo.get(cupResponseCode);
		if(cupRespInfo==null||cupRespInfo.length()<=0){
			 cupRespInfo = "通信故障。";
		}
		cupRespInfo = "应答码 "+cupResponseCode+" "+cupRespInfo;
		return cupRespInfo;
	}
	public UPCardsTransactionResult getTransResult(){
		return trans_result;
	}
	public String getCSN() {
		// Probes the card again only while no serial number has been read; that probe may rebuild
		// the connection.
		if (strCSN.length() == 0)
			checkSDCard();
		return strCSN;
	}
	public String getHPID() {

		return sdCardId;
	}
	public String getPIN() {
		return strPin;
	}
	@Override
	public boolean afterTransaction() throws SmartCardConnectionFailedException {
		return start() == R_OK;
	}
	@Override
	public boolean beforeTransaction() throws SmartCardConnectionFailedException {		
		return true;
	}
	
    //初始化 银联返回 应答码信息
	private void initCupRespInfo(){
		
		// Several codes share the same text. Lookup is by exact string, so "615" is a separate
		// three-character key.
		hashCupRespInfo.put("00", "银联返回正确响应！");
		hashCupRespInfo.put("30", "系统通信故障！");
		hashCupRespInfo.put("A0", "系统故障！");
		hashCupRespInfo.put("96", "系统故障！");
		hashCupRespInfo.put("91", "系统故障！");
		hashCupRespInfo.put("98", "系统故障！");
		hashCupRespInfo.put("99", "系统故障！");
		hashCupRespInfo.put("E1", "系统故障！");
		hashCupRespInfo.put("E3", "系统故障！");
		hashCupRespInfo.put("E6", "系统故障！");
		hashCupRespInfo.put("E7", "系统故障！");
		hashCupRespInfo.put("E8", "系统故障！");
		hashCupRespInfo.put("EB", "系统故障！");
		hashCupRespInfo.put("EC", "系统故障！");
		hashCupRespInfo.put("ED", "系统故障！");
		hashCupRespInfo.put("EF", "系统故障！");
		hashCupRespInfo.put("E5", "系统故障！");
		hashCupRespInfo.put("M1", "系统故障！");
		hashCupRespInfo.put("M2", "系统故障！");
		hashCupRespInfo.put("M3", "系统故障！");
		hashCupRespInfo.put("M4", "系统故障！");
		
		hashCupRespInfo.put("14", "转出方卡号无效！");
		hashCupRespInfo.put("42", "转出方卡号无效！");
		hashCupRespInfo.put("15", "无此账户！");
		hashCupRespInfo.put("43", "被窃卡！");
		hashCupRespInfo.put("51", "账号余额不足！");
		hashCupRespInfo.put("54", "卡过期！");
		hashCupRespInfo.put("55", "密码错误，请重新输入！");
		hashCupRespInfo.put("03", "无效商户！");
		hashCupRespInfo.put("38", "密码输入次数超出！");
		hashCupRespInfo.put("75", "密码输入次数超出！");
		hashCupRespInfo.put("61", "超出金额限制！");
		hashCupRespInfo.put("62", "受限制的卡！");
		hashCupRespInfo.put("A6", "账单已缴费！");
		hashCupRespInfo.put("A8", "账单过期！");
		hashCupRespInfo.put("A9", "缴费金额不符！");
		
		hashCupRespInfo.put("E0", "条码错误！");
		hashCupRespInfo.put("EJ", "条形码错误，请检查输入是否正确，账单是否过期，如有疑问，请拨打客服热线400-555-0100！");
		hashCupRespInfo.put("615", "超出转出方金额限制！");
		hashCupRespInfo.put("CG", "转入方无效！");
		hashCupRespInfo.put("T2", "转出方无效！");		
		hashCupRespInfo.put("Y2", "交易金额太大! ");

	}

	// 打开智能卡连接并读取CSN，最多重试5次
	private boolean checkSDCard() {
		// Returns false when there is no card root and the phone is not an NFC phone, or when no
		// connection can be created. Otherwise init is tried up to five times until it returns
		// R_OK. Both callers ignore the result and read strCSN instead.
		boolean dataReady = false;
		int tryCount = 5;
		
		try {
			LogManager.debug("checkSDCard()", "checkSDCard()1");
			
			String strCardRoot = FileUtil.getCardRoot();

			if ((strCardRoot == null || strCardRoot.equals("")) && !SmartCardIdentifier.IsNfcMobile()) {
				
				return false;
			} else {
				
				SmartCardConnection scc = SmartCardConnector.create();
				
				if(scc == null) {
					return false;
				}
				
				// For example, if the first two attempts fail and the third succeeds, the loop
				// ends with tryCount at 2.
				while (!dataReady && tryCount > 0) {
					int rc=init(scc);
					if(rc == R_OK){
						dataReady = true;
					}else{
						dataReady = false;
					}
					tryCount--;
				}
				LogManager.debug("checkSDCard()", "checkSDCard()5 CSN="+strCSN);
				if(sdCardId == null||sdCardId.length()<=0)
					sdCardId = strCSN;					
			}
		} catch (Exception e) {
			LogManager.debug("checkSDCard()", "checkSDCard()" + e.toString());
			dataReady = false;
		}
		
		LogManager.debug("checkSDCard()", "checkSDCard()6" + dataReady);
		return dataReady;
	}
	
	/**
	 * The default form: it also resends the cached PIN when one exists.
	 */
	private int start() {
		return this.start(true);
	}
	/**
	 * Returns R_SD_CARD_EXCEPTION after release or when there is no card. A connection failure
	 * while opening or selecting returns R_SELECT_APP_FAIL. This method does not close the
	 * connection on failure, so callers call stop in finally. With verifyPin true and no cached
	 * PIN, no PIN is sent and the result is R_OK.
	 */
	public int start(boolean verifyPin) {
		int ret_code = R_OK;
		if (smartCardConn == null || cupmobileApp == null) // no card found, or released
			return R_SD_CARD_EXCEPTION;
		try {
			smartCardConn.open();
			
			if (cupmobileApp.selectCupMobile() != ApduResponse.RSP_STATUS_SUCCESS ) {
				ret_code = R_SELECT_APP_FAIL;
			}
			else {
				if(verifyPin == false){
					ret_code = R_OK;
				}else{
					LogManager.debug("start", "start4");
					if (strPin.length() > 0
							&& ApduResponse.RSP_STATUS_SUCCESS != cupmobileApp.verifyPin(strPin)) {
						ret_code = R_VERIFY_PIN_FAIL;
					}	
				}
			}
		} catch (SmartCardConnectionFailedException e1) {
			ret_code = R_SELECT_APP_FAIL;
		}

		return ret_code;
	}
	public void stop(){
		if (this.smartCardConn != null)
			this.smartCardConn.close();
	}
	/**
	 * After this call start always fails, because cupmobileApp is null, while stop still closes
	 * the kept connection.
	 */
	public void release(){
		if(smartCardConn != null){
			smartCardConn.release();
		}
		cupmobileApp = null;
	}
	protected void printPerformance(long btime, String operate, String info) {
	}
	
	/**
	 * Always returns an empty string, which every card read in this class passes as its time
	 * argument.
	 */
	private String getSystemTime() {
		return "";

	}

	/**
	 * Needs the applet selected and the cached PIN verified. It returns the encrypted PIN from the
	 * buffer, or null if start fails, the card status is not success, or anything throws.
	 */
	public String EncryptPin(String pin,String subtime) {
		int result=-1;
		StringBuffer encPin = new StringBuffer();
		String rpin =null;
		try {
			if (start() == R_OK) {
				result = cupmobileApp.encryptPin(pin, subtime,encPin);
				if (ApduResponse.RSP_STATUS_SUCCESS == result){
				rpin=encPin.toString();
				}
			}
		} catch (Exception ex) {			
		}finally{
			this.stop();
		}
		return rpin;
   }
}
