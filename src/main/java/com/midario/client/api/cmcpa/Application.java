package com.midario.client.api.cmcpa;

import com.midario.client.api.smartcard.SmartCardConnection;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;
import com.midario.client.log.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * <P>CUP-MOBILE card application accessed over a smart card connection.
 */
public final class Application {
	private final static int KID_ENCRYPT_MSG    = 0x13;
	private final static int KID_ENCRYPT_PIN    = 0x14;
	private final static int KID_MAC    		= 0x15;
	private final static int KID_GBI    		= 0x16;
	private final static int KID_DECRYPT_MSG    = 0x17;
	/**
	 * This is the largest chunk sent per DES exchange, used for both MAC generation and data
	 * encryption.
	 */
	private final static int MAC_BLOCK_SIZE 	= 128;

	private final static int CRYPT_KEY_INDEX	= 1;

	private SmartCardConnection smart_card_conn;

	private ApduCommand apdu_command;
	private ApduResponse apdu_resp;

	private String app_version; 
	private int bank_card_info_record_num;
	private int bank_card_file_entry;
	private int default_card;

	/**
	 * <P>Creates an application object.
	 * @param conn an established SmartCardConnection
	 */
	public Application(SmartCardConnection conn)
	{
		this.smart_card_conn = conn;
		init();
	}
	public void active()throws IOException , SmartCardConnectionFailedException{
	}

	/**
	 * <P>Selects the CUP-MOBILE application.
	 * @return status word of the SELECT response
	 * @throws  SmartCardConnectionFailedException
	 */
	public short selectCupMobile() throws SmartCardConnectionFailedException{
		byte[] cup="CUP-MOBILE".getBytes();
		// AID = RID prefix followed by the application name
		byte[] prefix = {(byte)0xA0,0,0,3,51};
		byte[] aid= new byte[cup.length+prefix.length];
		System.arraycopy(prefix,0,aid,0,prefix.length);
		System.arraycopy(cup,0,aid, prefix.length,cup.length);
		
		byte[] buffer;
		LogManager.debug("selectCupMobile", "start");
		try{
			buffer = apdu_command.select(4, aid);
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [SELECT] BUILD FAILED:" + e.getMessage());
		}
		byte[] resp = smart_card_conn.exchangeData(buffer);
		LogManager.debug("selectCupMobile", "start2"+resp);
		apdu_resp.fromByteArray(resp);
		LogManager.debug("selectCupMobile", "start3");
		// The response is parsed before the status is returned. Parsing only reads apdu_resp and
		// does not change the status.
		parseSelectCupMobileResp();
		LogManager.debug("selectCupMobile", "start4"+apdu_resp.getStatusCode());
		return apdu_resp.getStatusCode();
	}

	/**
	 * <P>Verifies the card PIN; the BCD PIN is padded with 0xFF to 8 bytes.
	 * @param pin the PIN
	 * @return status word of the VERIFY response
	 * @throws SmartCardConnectionFailedException
	 */
	public short verifyPin( String pin ) throws SmartCardConnectionFailedException{
		byte[]  pinbyte = Utility.str2bcd(pin, false);
		if (pinbyte.length < 8) {
			// For example, "1234" packs into 2 BCD bytes followed by six 0xFF bytes. A PIN over 16
			// digits is sent longer than 8 bytes.
			pinbyte = Utility.supplementByteArray(pinbyte,
					(byte)0xFF, 8);
		}
		byte[] buffer;
		try{
			buffer = apdu_command.verify(pinbyte);
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [VERIFY PIN] BUILD FAILED:" + e.getMessage());
		}
		byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		return apdu_resp.getStatusCode();
	}

	/**
	 * <P>Changes the card PIN.
	 * @param oldPin the current PIN
	 * @param newPin the new PIN
	 * @return status word of the CHANGE PIN response
	 * @throws SmartCardConnectionFailedException
	 */
	public short changePin(String oldPin,String newPin)throws SmartCardConnectionFailedException{
		byte[]  old_pin_bytes = Utility.str2bcd(oldPin, false);
		byte[]  new_pin_bytes = Utility.str2bcd(newPin, false);
		byte[] buffer;
		try{
			// Both PINs are sent as bare BCD, without the 0xFF padding that verifyPin adds.
			buffer = apdu_command.changePin(1, old_pin_bytes, new_pin_bytes);
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [CHANGE PIN] BUILD FAILED:" + e.getMessage());
		}
		byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		return apdu_resp.getStatusCode();

	}

	/**
	 * <P>Reads the card holder id info (64 bytes) as a hex string.
	 * @param cardHolderInfo receives the card holder info
	 * @return status word of the READ BINARY response
	 * @throws SmartCardConnectionFailedException 
	 */
	public short readCardHolderIdInfo(StringBuffer cardHolderInfo)throws SmartCardConnectionFailedException{
		byte[]  buffer;
		try{
			buffer = apdu_command.readBinary(1, 0, 64 );
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [READ CARD HOLDER ID INFO] BUILD FAILED:" + e.getMessage());
		}
		byte[] resp = smart_card_conn.exchangeData(buffer);	
		apdu_resp.fromByteArray(resp);
		if( apdu_resp.getStatusCode() == ApduResponse.RSP_STATUS_SUCCESS )
		{
			// The caller's buffer is appended to without clearing, so stale content stays if it is
			// reused.
			cardHolderInfo.append(Utility.hexString(apdu_resp.getRespBody()));
		}
		return apdu_resp.getStatusCode();
	}

	public short readCardSerialNo(StringBuffer csn)throws SmartCardConnectionFailedException {
		byte[] buffer;
		try{
			buffer = apdu_command.readBinary(2, 0, 10);
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [READ CARD SERIAL NO] BUILD FAILED:" + e.getMessage());
		}
		final byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		// The buffer is cleared first, so a failed read leaves it empty.
		csn.delete(0, csn.length());
		if( apdu_resp.getStatusCode() == ApduResponse.RSP_STATUS_SUCCESS){
			csn.append(Utility.hexString(apdu_resp.getRespBody()));		
		}
		return apdu_resp.getStatusCode();
	}

	public short readDefaultBankCardRecordNo()throws SmartCardConnectionFailedException{

		// It stays -1 unless the read returns 0x9000. The byte is signed, so stored values above
		// 127 come back negative.
		default_card = -1;
		byte[] buffer;
		try{
			buffer = apdu_command.readBinary( 3, 
					0, 1 );
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [READ DEFAULT BANK CARD RECORD NO] BUILD FAILED:" + e.getMessage());
		}
		final byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		if( apdu_resp.getStatusCode() == ApduResponse.RSP_STATUS_SUCCESS){
            default_card = apdu_resp.getRespBody()[0];
		}
		return apdu_resp.getStatusCode();
	}

	/**
	 *  <P>Updates the default bank card record number.
	 *  @param defaultNo the default bank card record number
	 *  @return status word of the UPDATE BINARY response
	 * @throws SmartCardConnectionFailedException 
	 */
	public short updateDefaultBankCardRecordNo(int defaultNo) throws SmartCardConnectionFailedException{
		byte[] buffer;
		try { 
			buffer = apdu_command.updateBinary(  3, 
					0, new byte[] { (byte)defaultNo } );
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [UPDATE DEFAUL BANK CARD RECORD NO] BUILD FAILED:" + e.getMessage());
		} 
		final byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		return apdu_resp.getStatusCode();
	}
	public short readBankCardFileEntry() throws SmartCardConnectionFailedException{
		// This is reset before the exchange, so a failed read leaves -1 and not the previous
		// bitmap.
		bank_card_file_entry = -1;
		byte[] buffer;
		try {
			buffer = apdu_command.getBankCardFileEntry(1,null);
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [READ BANK CARD FILE ENTRY] BUILD FAILED:" + e.getMessage());
		}	
		byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		short result = apdu_resp.getStatusCode();	
		if(ApduResponse.RSP_STATUS_SUCCESS ==result)
		{
			// first two response bytes form a 16-bit entry bitmap
			bank_card_file_entry = (((apdu_resp.getRespBody()[0] << 8)|(apdu_resp.getRespBody()[1] & 0xff)) & 0xffff) ;
		}
		return result;
	}

	/**
	 * <P>Reads the bank card info of the given record.
	 * @param id bank card record number
	 * @param submitTime submit time
	 * @param bci receives the bank card info
	 * @return status word of the response
	 * @throws SmartCardConnectionFailedException
	 */
	public short readBankCardInfo( int id, String submitTime,BankCardInfo bci )throws SmartCardConnectionFailedException{
		// This is built the same way as in initDesCrypt, time digits followed by 0x80.
		byte[] date = Utility.str2bcd(submitTime+"80", false);
		byte[] buffer;
		try {
			LogManager.debug("readBankCardInfo", "readBankCardInfo1 " + Runtime.getRuntime().freeMemory());
			buffer = apdu_command.getBankCardInfo(id, date);

		} catch (IOException e) {
			LogManager.debug("readBankCardInfo", "readBankCardInfo2"+e.toString());
			throw new SmartCardConnectionFailedException("APDU COMMAND [READ BANK CARD INFO] BUILD FAILED:" + e.getMessage());
		}	
		LogManager.debug("readBankCardInfo", "readBankCardInfo3");
		byte[] resp = smart_card_conn.exchangeData(buffer);
		LogManager.debug("readBankCardInfo", "readBankCardInfo4");
		apdu_resp.fromByteArray(resp);
		LogManager.debug("readBankCardInfo", "readBankCardInfo5 "+apdu_resp.getStatusCode());
		if( apdu_resp.getStatusCode() == ApduResponse.RSP_STATUS_SUCCESS){
			byte[] info_buffer = apdu_resp.getRespBody();
			bci.fromByteArray(info_buffer);
			bci.setId(id);
			// the process key is stored at offset 108, 8 bytes long
			byte[] processKey = new byte[8];
	        // The body must hold at least 116 bytes, since the 8-byte process key is copied from
	        // offset 108. A shorter body throws ArrayIndexOutOfBoundsException after bci has
	        // already been filled.
	        System.arraycopy(info_buffer, 108, processKey, 0, 8);
	        bci.setProcessKey(Utility.hexString(processKey));
		}
		return apdu_resp.getStatusCode();
	}

	public short updateBankCardName(int id, String name) throws SmartCardConnectionFailedException{
		try {
			byte[] name_data = new byte[20];
			byte[] _raw = new byte[0];
			// shorten the name until its GB2312 form (as the card holds names) fits into 20 bytes
			for(int i=0; i<name.length(); i++){
				_raw = name.substring(0, name.length() - i).getBytes("GB2312");
				if(_raw.length <= 20)
					break;
			}
			int len = _raw.length;
			System.arraycopy(_raw, 0, name_data, 0, len);
			
			byte[] buffer = apdu_command.rename(id, name_data);

			byte[] resp = smart_card_conn.exchangeData(buffer);
			apdu_resp.fromByteArray(resp);

			return apdu_resp.getStatusCode();

		} catch (UnsupportedEncodingException e) {
			throw new SmartCardConnectionFailedException(e.getMessage());
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [UPDATE BANK CARD NAME] BUILD FAILED:" + e.getMessage());
		}

	}

	/**
	 * <P>Deletes a bank card record by writing an empty record.
	 * @param id bank card record number
	 * @return status word of the update response
	 * @throws SmartCardConnectionFailedException
	 */
	public short deleteBankCard(int id) throws SmartCardConnectionFailedException{
		BankCardInfo bci = new BankCardInfo();
		bci.clearName(true);
		return updateBankCardInfo(id, bci);
	}


	/**
	 * <P>Updates the bank card info of the given record.
	 * @param id bank card record number
	 * @param bci bank card info
	 * @return status word of the UPDATE RECORD response
	 * @throws SmartCardConnectionFailedException
	 */
	public short updateBankCardInfo(int id,BankCardInfo bci) throws SmartCardConnectionFailedException{
		byte[] bci_data = bci.toByteArray();
		byte[] buffer;
		try {
			buffer = apdu_command.updateRecord(id, 4, bci_data);
			LogManager.debug("updateBankCardInfo","buffer length= "+buffer.length);
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [UPDATE BANK CARD INFO] BUILD FAILED:" + e.getMessage());
		}	
		byte[] resp= smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		return apdu_resp.getStatusCode();
	}

	/**
	 * <P>Initializes a DES crypt session.
	 * @param kid  KID_ENCRYPT_MSG, KID_ENCRYPT_PIN, KID_MAC, KID_GBI or KID_DECRYPT_MSG
	 * @param submitTime submit time
	 * @return status word of the response
	 * @throws SmartCardConnectionFailedException 
	 */
	public short initDesCrypt(int kid,String submitTime) throws SmartCardConnectionFailedException{
		byte[] buffer;
		try {
			buffer = apdu_command.initForDEScrypt(kid, CRYPT_KEY_INDEX, 
					Utility.hex2byte(submitTime+"80"));
		} catch (IOException e) {
			throw new SmartCardConnectionFailedException("APDU COMMAND [INIT DES CRYPT] BUILD FAILED:" + e.getMessage());
		}
		byte[] resp = smart_card_conn.exchangeData(buffer);
		apdu_resp.fromByteArray(resp);
		return apdu_resp.getStatusCode();
		
	}

	public short encryptKeyData(byte[] rawData,String submitTime,StringBuffer ecrData) throws SmartCardConnectionFailedException{
		short result = initDesCrypt(KID_ENCRYPT_MSG, submitTime);
		if ( ApduResponse.RSP_STATUS_SUCCESS == apdu_resp.getStatusCode() ){
			result = desCryptData(rawData, ecrData);
		}
		return result;
	}

	public short encryptKeyData(String rawData,String submitTime,StringBuffer ecrData) throws SmartCardConnectionFailedException{
		// rawData is encoded with the platform default charset and zero-padded to 8 bytes before
		// encryption.
		byte[] data = Utility.supplementByteArray(rawData.getBytes(), (byte)0x00, 8);
		return encryptKeyData(data,submitTime,ecrData) ;
	}
	
	public short decryptKeyData(String rawData,String submitTime,StringBuffer dcrData) throws SmartCardConnectionFailedException{
		// The output is cleared first, so it is empty whenever the status is not 0x9000.
		dcrData.delete(0, dcrData.length());
		short result = initDesCrypt(KID_DECRYPT_MSG, submitTime);		
		if (result == ApduResponse.RSP_STATUS_SUCCESS)
		{
			byte[] data = Utility.supplementByteArray(Utility.hex2byte(rawData), (byte)0x00, 8);
			result = desCryptData(data, dcrData);
		}
		return result;
	}
	/**
	 * Encrypts the PIN on the card.
	 * @param pin the PIN
	 * @param submitTime submit time
	 * @param encPin receives the encrypted PIN block as hex
	 * @return status word of the response
	 * @throws SmartCardConnectionFailedException
	 */
	public short encryptPin(String pin,String submitTime,StringBuffer encPin) throws SmartCardConnectionFailedException 
	{
		// The output is cleared first. The 8-byte PIN block goes as a single mode-0 block.
		encPin.delete(0, encPin.length());
		short result = initDesCrypt(KID_ENCRYPT_PIN, submitTime);
		if ( ApduResponse.RSP_STATUS_SUCCESS == apdu_resp.getStatusCode() ){
			final byte[] pin_block = initEncryptPin(pin);
			byte[] buffer;
			try{
				buffer = apdu_command.desCrypt( (byte)0x00, pin_block );
			}catch (IOException e) {
				throw new SmartCardConnectionFailedException("APDU COMMAND [ENCRYPT PIN] BUILD FAILED:" + e.getMessage());
			}
			final byte[] resp = smart_card_conn.exchangeData(buffer);				
			apdu_resp.fromByteArray(resp);
			result= apdu_resp.getStatusCode();
			if( ApduResponse.RSP_STATUS_SUCCESS == result ){
				encPin.append( Utility.hexString( apdu_resp.getRespBody() ) );
			}
		}
		return result;
	}

	/**
	 * <P>Generates a MAC.
	 * @param macBlock data to be MACed
	 * @return status word of the last response
	 * @throws SmartCardConnectionFailedException 
	 */
	public short generateMAC( String macBlock,String submitTime,StringBuffer mac ) throws SmartCardConnectionFailedException {
		// The output is cleared first, so a failed exchange leaves it empty.
		mac.delete(0, mac.length());
		short result = initDesCrypt(KID_MAC, submitTime);
		if (ApduResponse.RSP_STATUS_SUCCESS == result){	
			final byte[] mac_bytes = macBlock.getBytes();			
			// 8 leading zero bytes, the data, 0x80 terminator, zero-padded to 8 bytes
			byte[] _mac = new byte[8 + mac_bytes.length + 1];
			System.arraycopy(mac_bytes, 0, _mac, 8, mac_bytes.length);
			_mac[_mac.length - 1] = (byte)0x80;
			_mac = Utility.supplementByteArray(_mac, (byte)0x00, 8);

			int des_mode;
			byte[] _block;
			byte[] buffer;
			int size= _mac.length;	
			int start =0;
			int count=0;
			// The first block uses mode 5 when it is the only block and mode 7 (5 + 2) when more
			// follow. Later blocks use mode 3 while more than 128 bytes remain and mode 1 for the
			// last one. For example, a 300-byte buffer goes as 128 (mode 7), 128 (mode 3) and 44
			// (mode 1).
			des_mode = 5;
			if( _mac.length > MAC_BLOCK_SIZE){
				des_mode +=2;
				size=MAC_BLOCK_SIZE;
			}
			while(true) {
				_block = new byte[size];
				System.arraycopy(_mac, start, _block, 0, _block.length);
				try {
					buffer = apdu_command.desCrypt( (byte)des_mode, _block);
				} catch (IOException e) {
					throw new SmartCardConnectionFailedException("APDU COMMAND [GENERATE MAC] BUILD FAILED:" + e.getMessage());
				}		
				byte[] resp = smart_card_conn.exchangeData(buffer);
				apdu_resp.fromByteArray(resp);
				result= apdu_resp.getStatusCode();			
				if (ApduResponse.RSP_STATUS_SUCCESS != result)
				{
					break;
				}
				else
				{
					start +=_block.length;
					size = _mac.length - start;
					if (size <= 0) // the last block has been sent
					{
						// Only the response to the final block is kept as the MAC. Earlier
						// responses are checked for 0x9000 and then dropped.
						mac.append(Utility.hexString(apdu_resp.getRespBody()));
						return result;
					}
					if( size > MAC_BLOCK_SIZE) 
					{
						des_mode = 3;					
						size=MAC_BLOCK_SIZE;
						count +=1;
					}
					else
					{
						des_mode  = 1;
						count +=1;
					}
					continue;
				}
			}
		}
		return result;
	}

	/**
	 * <P>Returns the application version, e.g. "0.9".
	 * @return the application version
	 */
	public String getVersion(){
		return app_version;
	}

	/**
	 * <P>Returns the number of bank card info records.
	 * @return the record count, -1 if not read yet
	 */
	public int getBankCardInfoRecordNum(){
		return bank_card_info_record_num;
	}

	/**
	 * <P>Returns the bank card file entry bitmap.
	 * @return the file entry, -1 if not read yet
	 */
	public int getBankCardFileEntry(){
		return bank_card_file_entry;
	}

	/**
	 * <p>Checks whether the given bank card exists.
	 * @param id record number 1, 2, 3,...
	 * @return true if the bank card with this id exists
	 */
	public boolean isBankCardExist(int id){
		// Record id n maps to bit 16 - n of the bitmap, so id 1 tests bit 15 and id 16 tests bit
		// 0. A cleared bit means the record exists. The bitmap is only current after
		// readBankCardFileEntry.
		return Utility.getBit(bank_card_file_entry, 16 - id) == 0;
	}

	/**
	 * <p>Returns the default bank card record number.
	 * @return the default bank card record number
	 */
	public int getDefaultBankCard(){
		return default_card;
	}

	/**
	 * All methods share this single command and response pair. The status read after any call is
	 * from its last exchange, so calls must not interleave.
	 */
	private void init(){
		apdu_command = new ApduCommand();

		apdu_resp = new ApduResponse();

		// The version stays empty until selectCupMobile parses a response.
		app_version = "";
		bank_card_info_record_num = -1;
	}

	// PIN block: length byte followed by BCD digits padded with 0xF, rest 0xFF
	private byte[] initEncryptPin(String pin)
	{
		final byte supplement_value = (byte)0xFF;
		byte[] result = { supplement_value,supplement_value,supplement_value,supplement_value ,
				supplement_value,supplement_value,supplement_value,supplement_value };

		// Byte 0 is the digit count, and the BCD digits must fit the remaining 7 bytes, so at most
		// 14 digits. For example, "12345" gives 05 12 34 5F FF FF FF FF.
		result[0] = (byte)pin.length();
		final byte[] raw = Utility.str2bcd(pin, false, (byte)0x0F );
		System.arraycopy( raw, 0, result, 1, raw.length );

		return result;
	}
	private short desCryptData(byte[] rawData, StringBuffer desData)
			throws SmartCardConnectionFailedException {
		desData.delete(0, desData.length());
		int des_mode = 0;
		int size = rawData.length;
		int start = 0;
		int count = 0;
		// Every block but the last is sent in mode 2 and the last in mode 0. Input of 128 bytes or
		// less goes as one mode-0 block.
		if( rawData.length >MAC_BLOCK_SIZE ){
			des_mode = 2;
			size = MAC_BLOCK_SIZE;
		}
		while(true){
			final byte[] _block = new byte[size];
			System.arraycopy( rawData, start, _block, 0, _block.length );
			count += 1;
			byte[] buffer;
			try {
				buffer = apdu_command.desCrypt((byte)des_mode, _block);
			} catch (IOException e) {
				throw new SmartCardConnectionFailedException("APDU COMMAND [DES CRYPT DATA] BUILD FAILED:" + e.getMessage());
			}		

			byte[] resp = smart_card_conn.exchangeData(buffer);
			apdu_resp.fromByteArray(resp);
			short result= apdu_resp.getStatusCode();			
			if (ApduResponse.RSP_STATUS_SUCCESS != result) {
				return result;
			} else {
				String tmpHex = Utility.hexString(apdu_resp.getRespBody());
				// Only the trailing rawData.length * 2 hex characters of a response are kept. For
				// 8 input bytes, a longer response is cut to its last 16 characters.
				if (tmpHex.length() > rawData.length * 2) {
					tmpHex = tmpHex.substring(tmpHex.length()
							- rawData.length * 2);
				}

				// Block results are appended in order, so the output holds one piece per 128-byte
				// block.
				desData.append(tmpHex);
				start += _block.length;
				size = rawData.length - start;
				if (size <= 0) // the last block has been sent
				{
					break;
				}			
				if (size > MAC_BLOCK_SIZE) {
					des_mode = 2;
					size = MAC_BLOCK_SIZE;
				} else {
					des_mode = 0;
				}
				continue;
			}
		}
		return ApduResponse.RSP_STATUS_SUCCESS;
	}
	private String parseVersion( byte ver )
	{
		final int v_h = ( ver >> 4 ) & 0x0F;
		final int v_l = ver & 0x0F;
		// The high nibble is the major version and the low nibble the minor. For example, 0x12
		// gives "1.2".
		return v_h + "." + v_l;
	}

	// response: 0x70 template containing tag 0x51 (version) and tag 0x52 (record count)
	private void parseSelectCupMobileResp()
	{
		// These defaults are set before parsing, so a non-0x9000 status or a 0x70 mismatch leaves
		// "0.0" and 0. This also replaces the -1 set by init.
		app_version = "0.0";
		bank_card_info_record_num = 0;

		if (apdu_resp.getStatusCode() == ApduResponse.RSP_STATUS_SUCCESS){
			try{
				final ByteArrayInputStream bais = new ByteArrayInputStream( apdu_resp.getRespBody() );
				if( bais.read() != 0x70 ){
					bais.close();
					return;
				}
				// Length bytes are skipped unread. The parser assumes one-byte lengths and tag
				// 0x51 before 0x52.
				bais.read();

				final int app_ver_tlv_tag = bais.read();
				if( app_ver_tlv_tag == 0x51 ){
					bais.read();
					app_version = parseVersion( (byte)bais.read() );
				}

				// If tag 0x51 was absent, its byte is already consumed, so this reads the
				// following byte. A truncated body makes read() return -1, which can become the
				// record count.
				final int bc_info_tlv_tag = bais.read();
				if( bc_info_tlv_tag == 0x52 ){
					bais.read();
					bank_card_info_record_num = bais.read();
				}
				bais.close();
			}
			catch( Exception ex ){
				LogManager.error( "App", "parseSelectCupMobileResp() error: " + ex.getMessage() + ", " + ex );
			}
		}
	}

}
