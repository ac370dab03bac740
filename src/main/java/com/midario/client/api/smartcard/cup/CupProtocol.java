/*
 * Talks to the card by writing request packets into files on its storage and reading response
 * packets back. There are two modes. When the MPAYSSD directory exists, packets rotate through
 * numbered MPAYxx.SYS files. When only MPAYSSD0.SYS exists, the native SimtJni library is used
 * instead. init, reached through open, must run first: it picks the mode, then sends Disconnect,
 * Connect, PPS and ATR. Each exchange wraps a command in a Request carrying the current two-byte
 * SSC. It sends the packet, waits, reads and parses a Response, and checks the SSC and status
 * before advancing the SSC. All calls share the request, response, SSC, file-pointer and errorMsg
 * fields, so one instance serves one conversation at a time.
 */
package com.midario.client.api.smartcard.cup;

import com.android.simtjni.SimtJni;
import com.midario.client.api.file.FileUtil;
import com.midario.client.api.smartcard.SmartCardConnection;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.api.util.Utility;
import com.midario.client.log.LogManager;

public final class CupProtocol extends SmartCardConnection implements Runnable{

	/**
	 * Runs once at class initialization, which Class.forName in SmartCardConnector triggers, so
	 * the native library is loaded before any instance exists.
	 */
	static
	{
		System.loadLibrary("simt-jni");
    }

	private String root=FileUtil.getCardRoot();
	private String dataFileDir="MPAYSSD/";
	private String aliveFile="alive.txt";
	private Request request;
	private Response response;
	/**
	 * Big-endian form of currentSsc. It is stamped into each request, and every response except
	 * Connect's must echo it.
	 */
	private byte[] ssc = new byte[2];
	/**
	 * addSSC wraps back to 1 above this value, and receive rejects a Connect response whose
	 * initial SSC exceeds it.
	 */
	private short maxSsc=4095;
	private short currentSsc;
	private short initSsc;
	private String currentFileName;
	private String writeFileName;
	/**
	 * fileNo is the next file index to read from. writeFileNo is -1 until the first send and 1
	 * afterwards. fileNum is the highest index in the rotation.
	 */
	private int fileNo=0;
	private int writeFileNo=-1;
	private int fileNum=255;
	private byte[] atr;
	private byte[] info;
	
	private byte[] responseBuff;
	private String errorMsg=null;
	/**
	 * Set by init. When both files exist, only bMulti stays true, and send and receive branch on
	 * bSingle.
	 */
	private boolean bMulti,bSingle;
	private Simt simt;	
	/**
	 * Set only by start and releaseCard; run loops while it is true.
	 */
	private boolean alive;
	
	private final int BLOCKSIZE=1024;

	public CupProtocol() throws SmartCardConnectionFailedException {
	}

	/**
	 * Any exception from init becomes false here, with the reason left in errorMsg.
	 */
	public boolean open(){
		boolean result=false;
		try {
			result = init();
		} catch (Exception e) {
		}
		return result;
	}
 	
	public void release(){
		
	}
	
	public void close(){
		releaseCard();
	}
	
	public short getRespResult(){
		return 0;
	}
	
	/**
	 * Opens, runs Info, and takes bytes 4 to 11 of the Info data as the 8-byte identifier. If Info
	 * fails or returns fewer than 12 bytes, the result is the hex of eight zero bytes. Returns
	 * null when open fails. The connection is closed on both the success and the exception path.
	 */
	public String readSDCardId() throws SmartCardConnectionFailedException {
		String cardIdText = null;
		try {
			if (!open()) {
				cardIdText = null;
			} else {
				byte[] cardId = new byte[8];
				if (cardInfo()) {
					if (info != null
							&& info.length >= 12) {
						System.arraycopy(info, 4, cardId, 0,
								cardId.length);
					}
				}
				close();
				//以HEX格式转换为可读字符串
				cardIdText = Utility.byte2hex(cardId);
			}
		} catch (Exception e) {
			close();
			throw new SmartCardConnectionFailedException(e.getMessage());
		}
		
		return cardIdText;
	}

	/**
	 * Errors never escape: they are kept in errorMsg, and null is returned.
	 */
	public byte[] exchangeData(byte[] cmdBuffer) {
		byte[] result=null;
		try {
			errorMsg=null;
			result=cardApdu(cmdBuffer);
		} catch (Exception e){
			errorMsg="exchangeData failed:"+e.getMessage();
		}
		return result;
	}
	

	/**
	 * 魔盾初始化，并完成魔盾连接
	 * @return true：成功
	 * @throws SmartCardConnectionFailedException 
	 */
	public boolean init() throws SmartCardConnectionFailedException{
		String urlMulti;
		try{
			urlMulti = root+"MPAYSSD";
			FileSystemObject fsoMulti = new FileSystemObject();
			// The return value of open is not checked, so fileExist alone decides the mode.
			fsoMulti.open(urlMulti);
			bMulti = fsoMulti.fileExist();
			fsoMulti.close();
			
			String urlSingle=root+"MPAYSSD0.SYS";
			FileSystemObject fsoSingle = new FileSystemObject();
			fsoSingle.open(urlSingle);
			bSingle = fsoSingle.fileExist();
			fsoSingle.close();
			if(bMulti){
				fileNum=255;
				bSingle=false; // send and receive take the multi-file path
			}
			else if(bSingle) {
					// With fileNum 0, the read rotation has a single slot.
					fileNum=0;
					simt =new Simt();
					if(simt.canDo==false) {
						errorMsg="simt.openFile failed";
						return false;
					}
			}
			else {
				errorMsg="unknown card";
				return false;
			}
			String date=Utility.getSystemTime(false).substring(4, 12);
			
			// The result is not checked, so init continues even when Disconnect fails. The steps
			// that follow must succeed in order: Connect, then PPS, then ATR.
			cardDisconnect();
			if(!cardConnect(false)) return false;
			if(!cardPPS()) return false;
			if(!cardATR()) return false;
			return true;
		}catch(Exception e){
			errorMsg="init failed:"+e.getMessage();
			throw new SmartCardConnectionFailedException(e.getMessage());
		}
	}

	/**
	 * Builds a request from the shared ssc and runs it. The length is big-endian: a 300-byte
	 * command gives {0x01, 0x2C}. A null or empty command leaves the length {0, 0} and no command
	 * data.
	 */
	private boolean exchange(byte[] commandCode,byte[] command){
		boolean result;
		try {
			request=new Request();
			request.setSsc(ssc);
			request.setCommandCode(commandCode);
			byte[] commandLen = new byte[CardParams.LEN_COMMANDLEN];
			if(command!=null&&command.length>0){
				commandLen[0]=(byte) (command.length/256);
				commandLen[1]=(byte) (command.length%256);
				request.setCommand(command);
			}
			request.setCommandLen(commandLen);
			/**
			 * 构造请求数据包
			 */
			byte[] buffer=request.toByteArray();
			if(buffer==null){
				errorMsg=request.getErrorMsg();
				return false;
			}
			
			/**
			 * 执行请求处理
			 */
			result = execute(buffer);
			
		} catch (Exception e) {
			errorMsg="exchange failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
	/**
	 * RDR命令0102H Connect：连接智能卡RDR，连接会重置SSC。
	 *	Opt	0x00: Exclusive Mode（独占模式）
	 *		0x80: Share Mode (共享模式)
	 */
	private boolean cardConnect(boolean shareMode){
		try {
			// Starts from a zero SSC. The card's Connect response then supplies the real starting
			// value, which receive loads.
			ssc = new byte[2];
			currentSsc=0;
			initSsc=0;
			errorMsg="";
			byte[] command = new byte[1];
			if(shareMode)
				command[0]=(byte) 0x80;
			else
				command[0]=0x00;
			
			return exchange(CardParams.CMD_CONNECT,command);
		} catch (Exception e) {
			errorMsg="cardConnect failed:"+e.getMessage();
			return false;
		}
	}

	/**
	 * RDR命令0101H Disconnect：断开RDR连接。
	 */
	private boolean cardDisconnect(){
		boolean result;
		try {
			// Only the counters are reset; the ssc array keeps its last value, so this request
			// carries the previous SSC.
			currentSsc=0;
			initSsc=0;
			result = exchange(CardParams.CMD_DISCONNECT,null);
		} catch (Exception e) {
			errorMsg="cardDisconnect failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
	/**
	 * RDR命令0001H Info：获取RDR信息。
	 */
	
	private boolean cardInfo(){
		boolean result;
		try {
			if(!exchange(CardParams.CMD_INFO,null)) 
				result=false;
			else {
				// Reads the response that the successful exchange just stored in the shared field.
				info = response.getRespData();
				result=true;
			}
		} catch (Exception e) {
			errorMsg="cardInfo failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
	/**
	 * 智能卡命令0103H ATR复位
	 */
	private boolean cardATR(){
		boolean result;
		try {
			if(exchange(CardParams.CMD_ATR,null)) 
				atr = response.getRespData();
			else
				return false;
			result=true;
		} catch (Exception e) {
			errorMsg="cardATR failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
	/**
	 * 智能卡命令0105H PPS
	 */
	private boolean cardPPS(){
		boolean result;
		try {
			byte[] apdu = new byte[] {(byte) 0x94};
			result = exchange(CardParams.CMD_PPS,apdu);
		} catch (Exception e) {
			errorMsg="cardATR failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
	
	/**
	 * ISO 7816 GET RESPONSE template. Its last byte, Le, is overwritten by cardApdu before each
	 * use.
	 */
	private byte[] cmdGetResponse = new byte[] {0x00,(byte) 0xC0,0x00,0x00,0x00};
 	/**
	 * 智能卡命令0104H APDU
	 */
	private byte[] cardApdu(byte[] apdu){
		try {
			if(apdu==null||apdu.length<0){
				errorMsg="invalid apdu length";
				return null;
			}
			if(!exchange(CardParams.CMD_APDU,apdu)) return null;
			// A reply consisting only of status 61xx means more data is waiting. For example,
			// {0x61, 0x1A} sends 00 C0 00 00 1A, and the result of that call is returned instead.
			if ((response.getRespData()[0] == 0x61) && (response.getRespData().length == 2)) { //61xx
				cmdGetResponse[4] = response.getRespData()[1];
				return cardApdu(cmdGetResponse); //get response
			}
			return response.getRespData();
		} catch (Exception e) {
			errorMsg="cardApdu failed:"+e.getMessage();
			return null;
		}
    }

	/**
	 * 更新ssc，如果currentSsc大于最大值，则从1重新开始。
	 */
	private boolean addSSC(){
		boolean result;
		try {
			
			// Example: currentSsc 4095 becomes 4096, which exceeds maxSsc, so it wraps to 1 and
			// ssc becomes {0x00, 0x01}. A value of 300 gives {0x01, 0x2C}.
			currentSsc++;
			if(currentSsc>maxSsc) currentSsc=1;
			ssc[0] = (byte) (currentSsc / 256);
			ssc[1] = (byte) (currentSsc % 256);
			result=true;
		} catch (Exception e) {
			errorMsg="addSSC failed:"+e.getMessage();
			result=false;
		}
		return result;

	}
	
	/**
	 * 关闭魔盾连接
	 * @return true:成功
	 */
	public boolean releaseCard(){
		boolean result;
		try {
			// Stops the keep-alive loop first, then sends Disconnect. Returns false if that
			// exchange fails.
			alive = false;
			if(!cardDisconnect()) return false;
			if(bSingle) {
			}
			result = true;
		} catch (Exception e) {
			errorMsg="release failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
	
	/**
	 * 执行魔盾操作
	 * @param cmdBuffer:命令数据
	 * @param commandCode:命令码字节数组
	 * 			CMD_INFO  [0,1]
	 *          CMD_APDU  [1,4]
	 *          CMD_ATR   [1,3]
	 * @return 卡片返回的数据
	 */
	public byte[] exchangeData(byte[] cmdBuffer,byte[] commandCode) {
		byte[] result=null;
		try {
			errorMsg=null;
			// Only the APDU, Info and ATR codes are handled; any other code returns null.
			if(Utility.compare(commandCode,CardParams.CMD_APDU)) 
				result=cardApdu(cmdBuffer);
			else if(Utility.compare(commandCode,CardParams.CMD_INFO)) {
				if( cardInfo())
					result=info;				
			}
			else if(Utility.compare(commandCode,CardParams.CMD_ATR)){
				if( cardATR())
					result=atr;				
			}
		} catch (Exception e){
			errorMsg="exchangeData failed:"+e.getMessage();
		}
		return result;
	}
	
	private boolean execute(byte[] cmdBuffer){
		boolean result=false;
		// The packet needs at least 8 bytes for the 80F8 check. A shorter non-empty buffer throws,
		// and the exception is recorded in errorMsg.
		System.gc();
		try {
			if(cmdBuffer!=null&&cmdBuffer.length>0){
				long readDelay=50l;//delay to read;

				//命令数据为80F8时延时200ms
				if(cmdBuffer[6]==(byte)0x80&&cmdBuffer[7]==(byte)0xF8)
					 readDelay = 200L;
				if(!send(cmdBuffer)) return false;
				waiting(readDelay);
				// Retry budget for this receive: with 10, a BUSY, TIMEOUT or ILLEGALCMD status
				// allows at most 10 reads in total.
				tryCount=10;
				if(!receive()) return false;
				// The SSC advances only after a receive succeeds; receive itself advances it on
				// some failures.
				result = addSSC();
			}
			else
				errorMsg="execute failed:cmdBuffer is null";
		} catch (Exception e) {
			errorMsg="execute failed:"+e.getMessage();
			result=false;
		}
		
		return result;
	}
	
	private boolean send(byte[] data)
	{
		boolean result;
		try {
			// Single-file mode goes through the native write. Multi-file mode writes to the fixed
			// write file, which must already exist because send never creates it.
			if (this.bSingle) {
				this.dataFileDir = "";
				this.writeFileName = "MPAYSSD0.SYS";
				if (this.simt.fileWrite(data, data.length))
					result = true;
				else {
					errorMsg = "send failed:simt.fileWrite failed";
					result = false;
				}
			}
			else {
				this.writeFileName = this.retrieveWriteFile();
				if (this.writeFileName == null) {
					result = false;
				}else {
					String fullPath = this.root + this.dataFileDir + this.writeFileName;
					FileSystemObject fileWriter = new FileSystemObject();
	
					if (!fileWriter.open(fullPath)) {
						this.errorMsg = fileWriter.getErrorInfo();
						result = false;
					}
					else {
						if (!fileWriter.fileExist()) {
							this.errorMsg = "send failed:file " + fullPath + " doesn't exist";
							fileWriter.close();
							
							result = false;
						}
						else {
							fileWriter.write(data);
							fileWriter.close();
							
							result = true;
						}
					}
				}
			}
			
		}catch (Exception e) {
			errorMsg = "send failed:" + e.getMessage();
			result = false;
		}
		
		return result;
	}
	
	private int tryCount=0;
	private boolean receive()
	{
		boolean result;
		try {
			this.responseBuff = null;
			
			if (this.bSingle) {
				this.dataFileDir = "";
				this.currentFileName = "MPAYSSD0.SYS";
				this.responseBuff = this.simt.fileRead();
			}
			else {
				
				// Reads the next file in the rotation, skipping the write file, so each retry
				// reads a different file.
				this.currentFileName = retrieveFreeFile();
				if (this.currentFileName == null){
					return false;
				}
				
				String readFileName = this.root + this.dataFileDir + this.currentFileName;
		
				FileSystemObject fileReader = new FileSystemObject();
				if (!fileReader.open(readFileName)) {
					this.errorMsg = fileReader.getErrorInfo();
					return false;
				}
				if (!fileReader.fileExist()) {
					this.errorMsg = "receive failed:file " + readFileName + " doesn't exist";
					fileReader.close();
					return false;
				}
		
				int size = fileReader.fileSize();
				if (size <= 0)
				{
					this.errorMsg = fileReader.getErrorInfo();
					fileReader.close();
					return false;
				}
		
				// At most 512 bytes are read, however large the file is.
				int readCount = 512;
				if (size > readCount) {
					size = readCount;
				}
				this.responseBuff = new byte[size];
		
				fileReader.read(this.responseBuff, 0, size);
				fileReader.close();
			}
				
			if ((this.responseBuff == null) || (this.responseBuff.length <= 0))
			{
				this.errorMsg = "receive failed:responseBuff is null";
				// The SSC advances even though this exchange fails.
				addSSC();//add ssc
				
				result = false;
			}
			else {
				this.response = new Response();
		
				if (!this.response.parse(this.responseBuff)) {
					this.errorMsg = this.response.getErrorMsg();
					result = false;
						
				}
				else {
					// A Connect response carries the card's SSC in its first two data bytes. Data
					// {0x00, 0x05} sets currentSsc to 5 and initSsc to 6, and execute's addSSC
					// then stamps 6 into the next request. The SSC echo check is skipped for
					// Connect.
					if (Utility.compare(this.request.getCommandCode(), CardParams.CMD_CONNECT)&&this.response.getRespData()!=null) {
						initSsc = (short) ((this.response.getRespData()[0] & 0xFF)
								* 256 + (this.response.getRespData()[1] & 0xFF) + 1);
						currentSsc = (short) ((this.response.getRespData()[0] & 0xFF)
								* 256 + (this.response.getRespData()[1] & 0xFF));
						// A card value of 0, or of 4095 and above, puts initSsc outside 2 to 4095
						// and fails the connect. 65535 plus 1 truncates to 0 as a short.
						if ((initSsc <= 1) || (initSsc > maxSsc)) {
							this.errorMsg = "卡片返回的初始ssc错误";
							result = false;
					
							return result;
				
						}
					}
					else if (!Utility.compare(this.ssc, this.response.getSsc())) {
						this.errorMsg = ("execute failed:卡片返回SSC错误" + Utility.byte2hex(this.response.getSsc()));
						result = false;
				
						return result;
			
					}
					else {
						this.ssc = this.response.getSsc();
					}
		
					byte[] statusCode = this.response.getCommStatusCode();

					if (!Utility.compare(statusCode, CardParams.COMMSTATUSCODE_OK)) {
						if (Utility.compare(statusCode, CardParams.COMMSTATUSCODE_BUSY)
							|| Utility.compare(statusCode, CardParams.COMMSTATUSCODE_TIMEOUT)
							|| Utility.compare(statusCode, CardParams.COMMSTATUSCODE_ILLEGALCMD)) {
							 
							// The counter is decremented before the test, so the tenth consecutive
							// retryable status fails the exchange.
							this.tryCount -= 1;
							if (this.tryCount > 0) {
								waiting(100L);
								return receive();
				
							}
							else {
								addSSC();//add ssc
				
								this.errorMsg = ("receive failed:通讯状态码错误" + Utility.byte2hex(statusCode));
								result = false;
				
								return result;
			
							}
						}
						// Any other non-OK status fails at once, after advancing the SSC.
						addSSC();//add ssc			
						this.errorMsg = ("receive failed:通讯状态码错误" + Utility.byte2hex(statusCode));
						result = false;
					}
					else {
						result = true;
					}
				}
			}
		}catch (Exception e) {
			this.errorMsg = ("receive failed:" + e.getMessage());
			result = false;
		}
		
		return result;
	}
	
	private void waiting(long delayTime){
		try {
			// An interrupted sleep is ignored, and the call simply returns early.
			Thread.sleep(delayTime);
		} catch (Exception e) {
		}
	}

	private void start(){
		alive=true;
		Thread t=new Thread(this);
		// Priority 10 is Thread.MAX_PRIORITY.
		t.setPriority(10);
		t.start();
	}
	
	public void run(){
		try {
			// A busy loop with no pause: it rewrites the alive file until a write fails or
			// releaseCard clears alive.
			while(keepAlive()&&alive){
			}
		}catch (Exception e) {
		}
	}
	
	private boolean keepAlive(){
		boolean result;
		try {
			String fullPath = root+aliveFile;
			FileSystemObject fso = new FileSystemObject();
			if(!fso.open(fullPath)){
				errorMsg=fso.getErrorInfo();
				return false;
			}
			// A 256-byte block whose first two bytes are the current SSC; the rest is zero. The
			// file is created if it does not exist.
			byte[] data = new byte[256];
			data[0]=ssc[0];
			data[1]=ssc[1];
			if(!fso.fileExist()){
				if(!fso.create(true, false)){
					errorMsg=fso.getErrorInfo();
					fso.close();
					return false;
				}
			}
			fso.write(data);
			fso.close();
			result= true;
		} catch (Exception e) {
			errorMsg="keepAlive failed:"+e.getMessage();
			result=false;
		}
		return result;
	}
		
	private String retrieveFreeFile()
	{
		String name;
	
		try {
			// Returns the name for fileNo and advances fileNo, wrapping to 0 after fileNum. The
			// write file is skipped by recursing. Example: with fileNum 255, writeFileNo 1 and
			// fileNo 1, slot 1 is skipped, MPAY02.SYS is returned, and fileNo becomes 3.
			if ((this.fileNo < 0) || (this.fileNo > this.fileNum)) {
				this.fileNo = 0;
			}
	
			int currentFileNo = this.fileNo;
			this.fileNo += 1;
			if ((this.fileNo < 0) || (this.fileNo > this.fileNum)) {
				this.fileNo = 0;
			}

			if (currentFileNo == this.writeFileNo)
				name = retrieveFreeFile();
			else {
				name = formatFileName(currentFileNo);
			}
		}catch (Exception e) {
			this.errorMsg = ("retrieveFreeFile failed:" + e.getMessage());

			name = null;
		}

		return name;
	}
	
	private String retrieveWriteFile(){
		String name;

	    try {
	    	// The first call fixes the write file at index 1 and moves the read pointer to 2.
	    	// Every later request reuses MPAY01.SYS.
	    	if (this.writeFileNo == -1) {
	    		this.writeFileNo = 1;
	    		this.fileNo = (this.writeFileNo + 1);

	    		if ((this.fileNo < 0) || (this.fileNo > this.fileNum))
	    			this.fileNo = 0;
	    	}
	    	
	    	name = formatFileName(this.writeFileNo);
	    }
	    catch (Exception e)
	    {
	    	this.errorMsg = ("retrieveWriteFile failed:" + e.getMessage());

	    	name = null;
	    }

	    return name;
	}

	private String formatFileName(int fileNo)
	{
		String name;

		try {
			// Uses the low 8 bits as two uppercase hex digits. For example, 10 becomes "a", then
			// "0a", then MPAY0A.SYS.
			String temp = Integer.toHexString(fileNo & 0xFF);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			
			name = ("MPAY" + temp + ".SYS").toUpperCase();
		}catch (Exception e) {
			this.errorMsg = ("formatFileName failed:" + e.getMessage());
			name = null;
		}

		return name;
	}
	
	public String getErrorMsg(){
		return errorMsg;
	}
	public String getCurrentFileName(){
		return currentFileName;
	}
	public byte[] getAtr(){
		return atr;
	}
	public byte[] getInfo(){
		return info;
	}
	public byte[] getSsc(){
		return ssc;
	}
	
	private class Simt {
		/**
		 * True only when SimtJni.checkUserInfo returns nonzero. While it is false, fileWrite
		 * returns false and fileRead returns null.
		 */
		private boolean canDo=false;
		
		private final byte[] userinfo = "SIMT_USER_INFO".getBytes();
		/**
		 * Ends with a NUL character and is passed as raw bytes to the native calls.
		 */
		private String rootsimt = FileUtil.getCardRoot()+'\0';

		private Simt(){
			if (0 == SimtJni.checkUserInfo(userinfo, userinfo.length) ) {
				LogManager.debug("TEST","no");
				canDo = false;
			} else {
				LogManager.debug("TEST","yes");
				canDo = true;
			}
		}
		
		private boolean fileWrite(byte[] data,int datalen){
			if (!canDo) return false; 
			else return SimtJni.write(rootsimt.getBytes(), data, datalen) != -1;
		}
		
		private byte[] fileRead(){
		      // Reads at most 300 bytes into this buffer. Returns null when the native read yields
		      // zero or fewer bytes.
		      byte[] buffer= new byte[300];
		      
			byte[] rdata = null;
			if (!canDo) return rdata; 
			else { 
				int rnum = SimtJni.read(rootsimt.getBytes(),buffer, buffer.length);
				if (rnum > 0) {
					rdata = new byte[rnum];
					for (int i = 0; i < rnum; i++)
						rdata[i] = buffer[i];
				}
			}
			return rdata;

		}

	}
}
