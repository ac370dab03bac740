/*
 * Exchanges data with a card by writing request packages into a send file under the card storage
 * root and reading each reply from the next numbered receive file there.
 * exchangeData(PutianRequestPkg, int) serializes the request, writes it, sleeps for a caller-given
 * delay, reads the next receive file and parses it into a PutianResponsePkg. The byte-array
 * exchangeData wraps a raw APDU in an APDU request, with a delay picked from its class and
 * instruction bytes. readSDCardId runs a reset, then an info request. The shared receive counter
 * means replies must be read in strict sequence, and the temporary file made by the constructor
 * lasts until release.
 */
package com.midario.client.api.smartcard.putian;

import com.midario.client.api.cmcpa.ApduCommand;
import com.midario.client.api.file.FileStream;
import com.midario.client.api.file.FileUtil;
import com.midario.client.api.smartcard.SmartCardConnection;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;

public final class PutianProtocol extends SmartCardConnection{

	private final static String CPIT_SEND_FILE_NAME ="cpit/CPIT.TXT";
	/**
	 * The %NO placeholder is replaced by two uppercase hex digits on each read, e.g.
	 * cpit/CPIT0A.TXT for the tenth reply.
	 */
	private final static String CPIT_RECEIVE_FILE_NAME = "cpit/CPIT%NO.TXT";
	private final static String TEMP_FILE_NAME ="TEMP.TXT";
	private final static String TEMP_FILE_NAME2 ="TEMP2.TXT";
	
	private final static int CACHE_SIZE = 1024;
	/**
	 * Size in bytes of the zero-filled temporary file created at setup and fully read before each
	 * receive.
	 */
	private final static int TEMP_FILE_SIZE = 16384;
	private String file_cpit_send_path;
	private String file_cpit_receive_path;
	/**
	 * Starts at 0, so the first reply is read from file number 01.
	 */
	private int file_rcv_count = 0;
	
	/**
	 * Holds the last request and response of exchangeData; both are null until the first exchange.
	 */
	private PutianRequestPkg putian_request;
	private PutianResponsePkg putian_response;
	
	public PutianProtocol() throws SmartCardConnectionFailedException{
		super();
		initFileSystem();
		this.putian_request = null;
		this.putian_response = null;
		
	}
	/**
	 * 初始化文件系统
	 * @throws SmartCardConnectionFailedException
	 */
	private void initFileSystem()throws SmartCardConnectionFailedException{
		try{
			// Both paths are fixed here, so a change of card root after construction is not picked
			// up.
			this.file_cpit_send_path = FileUtil.getCardRoot() + CPIT_SEND_FILE_NAME;
			this.file_cpit_receive_path = FileUtil.getCardRoot() + CPIT_RECEIVE_FILE_NAME;
			String temp = FileUtil.getCardRoot() + TEMP_FILE_NAME;
			byte[] buffer = new byte[TEMP_FILE_SIZE];
			// Any failure here makes the constructor throw SmartCardConnectionFailedException with
			// the cause's message.
			FileUtil.saveFile(buffer, temp);
		}catch(Exception ex){
			throw new SmartCardConnectionFailedException(ex.getMessage());
		}
	}
	/**
	 * 读取下一个 CPIT 接收端文件名
	 */
	private String nextRcvCpitFile(){
		this.file_rcv_count++;
		// Keeps the counter in 1..252: after 252 it goes back to 1, and a value below 1 is raised
		// to 1.
		if (this.file_rcv_count < 1){
			this.file_rcv_count = 1;
		}
		if (this.file_rcv_count > 252){
			this.file_rcv_count = 1;
		}
		String hex = Integer.toHexString(this.file_rcv_count);
		hex = "00" + hex;
		// Pads to two digits, e.g. count 10 gives "a", then "00a", then "0A"; count 252 gives
		// "FC".
		hex = hex.substring(hex.length() - 2);
		return Utility.replace(this.file_cpit_receive_path, "%NO", hex.toUpperCase());
	}
	/**
	 * 清空Cache 内容
	 * @param size 每次缓冲区大小
	 */
	private void clearCache(FileStream fs,int size){
		if (fs != null){
			byte[] cache = new byte[size];
			int total = 0;
			// Reads until read returns a negative length or throws, and the data read is
			// discarded.
			while(true){
				try{
					int len = fs.read(cache);
					if (len >= 0){
						total += len;
						cache = new byte[size];
					}else{
						break;
					}
				}catch(Exception ex){
					break;
				}
			}
		}
	}
	
	/**
	 * 获取相应命令延时等待时间
	 * @param apduCmd
	 * @return 毫秒 ( ms )
	 */
	private int getDelayTime(byte[] apduCmd){
		// 300 ms is the default for any class or instruction byte not matched below, including
		// class 0x84.
		int time = 300;
		if (apduCmd[0] == (byte)0x00)
		{
			switch(apduCmd[1]&0xFF){
			case ApduCommand.VERIFY: time = 150; break;
			case ApduCommand.SELECT: time = 150; break;			// 选择目录或文件
			case ApduCommand.READ_BINARY:																		// 读二进制数据 B0
			{
					// Only the low five bits of P1 are used; values 1 and 3 give 300 ms, 2 gives
					// 150 ms, and others keep 300 ms.
					int fid = apduCmd[2] & 0x1F;
					if (fid == 0x01||fid == 0x03)
					{
						time = 300;
					}
					else if (fid == 0x02)
					{
						time = 150;
					}
					break;
			}
			case ApduCommand.READ_RECORD: time = 300; break;		// 读记录
			case ApduCommand.UPDATE_BINARY:
			{
					int fid = apduCmd[2] & 0x1F;
					if (fid == 0x02)
					{
						time = 150;
					}
					else
					{
						time = 300;
					}
					break;
			}
			case ApduCommand.UPDATE_RECORD: time = 800; break;
			};
		}
		else if(apduCmd[0] == (byte)0x80)
		{
			switch(apduCmd[1]&0xFF){
			case ApduCommand.DES_INIT: time = 300; break;
			case ApduCommand.CHANGE_PIN: time = 150; break;
			case ApduCommand.RENAME: time = 300; break;
			case ApduCommand.BANK_CARD_INFO: time = 800; break;
			case ApduCommand.DES_CRYPT:
			{
					// P1 0 gives 500 ms, P1 1, 3, 5 or 7 gives 2000 ms, and any other P1 keeps 300
					// ms.
					if (apduCmd[2] == (byte)0x00)
					{
						time = 500;
					}
					else if (apduCmd[2] == (byte)0x05 ||  apduCmd[2] == (byte)0x07 || apduCmd[2] == (byte)0x01 || apduCmd[2] == (byte)0x03)
					{
						time = 2000;
					}
					break;
		    }
			case 0xF2: time = 300; break;
			};
		}
		else if (apduCmd[0] == (byte)0x84){
			
		}else{
			time = 300;
		}
		return time;
	}
	
	private void send(byte[] data) throws SmartCardConnectionFailedException{
			// Requests garbage collection before the send file is opened on each send.
			System.gc();
			try{
				FileStream fileCpitSend = new FileStream(this.file_cpit_send_path,1,3);
				fileCpitSend.write(data);
				fileCpitSend.close();
				return;
			}catch(Exception ex){
				throw new SmartCardConnectionFailedException(ex.getMessage());
			}
	}
	
	private byte[] receive() throws SmartCardConnectionFailedException{
			try{
				// 先读空临时文件，再读取下一个接收文件
				String temp = FileUtil.getCardRoot() + TEMP_FILE_NAME;
				// The temporary file is read to its end before the reply file is opened.
				FileStream fileTemp = new FileStream(temp,1);
				clearCache(fileTemp,CACHE_SIZE);
				fileTemp.close();
				// The counter advances even if the reply file then turns out to be empty or
				// missing, so the next call moves on to the following number.
				String rcvFile = this.nextRcvCpitFile();
				FileStream fileCpitReceive = new FileStream(rcvFile,0x01);
				int size =(int)fileCpitReceive.fileSize();
				// An empty or missing reply file is reported as
				// SmartCardConnectionFailedException, and the catch below rethrows it with the
				// same message.
				if (size > 0){
					byte[] data = new byte[size];
					fileCpitReceive.read(data);
					fileCpitReceive.close();
					return data;
				}else{
					throw new SmartCardConnectionFailedException("Receiving cpit file's size is zero, or doesnt exist. Receiving cpit file:" + rcvFile);
				}
			}catch(Exception ex){
				throw new SmartCardConnectionFailedException(ex.getMessage());
			}
	}
	
	private void start(){
	}
	private void stop(){
	}

	
	private void waiting(int delay){
		try{
			// An interrupted sleep ends early without any error.
			Thread.sleep(delay);
		}catch(Exception ex){
			
		}
	}
	@Override
	public boolean open(){
		this.start();
		return true;
	}
	@Override
	public void close(){
		this.stop();
	}
	
	public PutianResponsePkg exchangeData(PutianRequestPkg pkg,int delayTime)throws SmartCardConnectionFailedException{
		if (pkg == null){
			throw new SmartCardConnectionFailedException("请求数据为空");
		}
		try{
			// The request is stored before sending, so getReqPkg shows the last attempt even when
			// the exchange fails.
			this.putian_request = pkg;
			
			// A fixed 50 ms pause comes before every send, on top of the caller's delay after it.
			waiting(50);
			
			this.send(pkg.toByteArray());
			waiting(delayTime);
			byte[] buffer = this.receive();
			
			PutianResponsePkg resp = new PutianResponsePkg();
			// Parsing problems are logged rather than thrown, so callers must check getResult on
			// the returned package.
			resp.fromByteArray(buffer);
			this.putian_response = resp;
			return resp;
		}catch(Exception ex){
			throw new SmartCardConnectionFailedException("与魔盾交换数据时出错：" + ex.getMessage());
		}
	}
	
	@Override
	public byte[] exchangeData(byte[] data)throws SmartCardConnectionFailedException{
		try{
			// Every APDU request uses serial 1.
			PutianRequestPkg request = new PutianRequestPkg(1,PutianRequestPkg.CMD_SSC_APDU);
			request.setApduData(data);
			// If the reply could not be parsed, getApduResp returns null and the resulting
			// exception is rethrown as SmartCardConnectionFailedException.
			return this.exchangeData(request,this.getDelayTime(data)).getApduResp().getRespData();
		}catch(Exception e){
			throw new SmartCardConnectionFailedException(e.getMessage());
		}
	}

	@Override
	public String readSDCardId() throws SmartCardConnectionFailedException {
		PutianRequestPkg request = new PutianRequestPkg(1,PutianRequestPkg.CMD_SSC_RESET);
		// Both steps wait 300 ms, and a result other than RESULT_SUCCESS stops the sequence with
		// the error text and code.
		PutianResponsePkg response = this.exchangeData(request, 300);
		if (response.getResult() != PutianResponsePkg.RESULT_SUCCESS){
			throw new SmartCardConnectionFailedException("Read SDCard Failed: " + response.errorMsg() + "[" + response.getResult() + "]");
		}
		request = new PutianRequestPkg(1,PutianRequestPkg.CMD_SSC_INFO);
		response = this.exchangeData(request, 300);
		if (response.getResult() != PutianResponsePkg.RESULT_SUCCESS){
			throw new SmartCardConnectionFailedException("Read SDCard Failed: " + response.errorMsg() + "[" + response.getResult() + "]");
		}else{
			byte[] respBuffer = response.getRawData();
			byte[] cardIdBuffer = new byte[8];
			try{
				// Offset 12 skips the 8-byte header and 4 payload bytes; raw data shorter than 20
				// bytes, or null, fails here.
				System.arraycopy(respBuffer, 12, cardIdBuffer, 0, 8);
			}catch(Exception ex){
				throw new SmartCardConnectionFailedException("Read SDCard Failed: " + response.errorMsg()  + "[" + response.getResult() + "]");
			}
			String cardId = Utility.hexString(cardIdBuffer);
			// Left-pads with zeros and keeps the last 16 characters, so the id is always 16
			// characters long.
			cardId = "0000000000000000" + cardId;
			return cardId.substring(cardId.length() - 16);
		}
	}
	
	public PutianRequestPkg getReqPkg(){
		return this.putian_request;
	}
	
	public PutianResponsePkg getRespPkg(){
		return this.putian_response;
	}
	@Override
	public short getRespResult() {
		// Needs a completed exchange first, since the stored response is null until then.
		return this.putian_response.getResult();
	}

	public String getErrorMsg() {
		return this.putian_response.errorMsg();
	}

	@Override
	public void release() {
		// Removes the temporary file created in the constructor.
		String temp = FileUtil.getCardRoot() + TEMP_FILE_NAME;
		FileUtil.delete(temp);
	}
	
}
