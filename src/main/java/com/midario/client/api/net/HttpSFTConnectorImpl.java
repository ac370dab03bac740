/*
 * Sends one POST request described by a NetData object through Apache HttpClient, reads the
 * response body into that NetData, and records any failure as an error code and message on it.
 * execute calls connectDo. connectDo builds the URL with calculateUrl, adds headers with
 * TreatReqHeader, sends the request, and lets TreatRspHeader fill instance fields (compression
 * flag, data length, signature, key exchange) that the body-reading step then uses. If the first
 * attempt gets no response, execute flips the connect type and tries once more. The static
 * NET_type carries the type of the last connection that got a response into new instances.
 */
package com.midario.client.api.net;

import com.midario.client.ClientEngine;
import com.midario.client.api.file.MidaRioPath;
import com.midario.client.log.LogManager;

import de.enough.polish.util.ZipUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Holds per-request state in instance fields that TreatRspHeader writes and connectDo reads, so
 * each instance is tied to the single NetData passed to its constructor.
 */
public class HttpSFTConnectorImpl{

	//请求标题
	public final static String HEADER_NAME_Version = "X-HPVersion";
	//网络类型标示
	public final static byte CMNET_TYPE=1;
	public final static byte CMWAP_TYPE=2;
	/**
	 * Shared by all instances: connectDo writes it once a response arrives, and the constructor
	 * copies it into currentConnectType.
	 */
	public static byte NET_type=1;
	public final static String HEADER_NAME_CONTENTTYPE = "X-HPContentType";
	public final static String HEADER_NAME_SESSIONID = "X-HPSessionID";
	public final static String HEADER_NAME_DATALENGTH = "X-HPDataLength";
	public final static String HEADER_NAME_COMPRESSED= "X-HPCompressed";
	public final static String HEADER_NAME_CACHE = "X-HPCache";
	public final static String HEADER_NAME_TerminalUserId = "X-HPTerminalUserID";
	
	public final static String HEADER_NAME_SIGNATURE = "X-HPSignature";
	public final static String HEADER_NAME_KEYEXCHANGE = "X-HPKeyExchange";
	protected NetData netdata = null;
	/**
	 * The type the next attempt uses; execute switches it between the two constants before a
	 * retry.
	 */
	protected byte currentConnectType = NET_type;
    
	/**
	 * Set by TreatReqHeader when it sends a key exchange header; it makes TreatRspHeader hand the
	 * response's key exchange value to the secure manager.
	 */
	protected boolean isDoRSA = false;
	protected boolean isdataCompress= false;
	/**
	 * Stays -1 until the data length header is parsed; connectDo sizes its read buffer from it.
	 */
	protected int datalen = -1;
	
	/**
	 * Becomes true once client.execute returns any response, whatever its status; execute retries
	 * only while it is false.
	 */
	private boolean is_connect = false;
	
	private String signature=null;
	
	/** The proxy that a failed request is retried through; the system property "sft.proxy" sets it. */
	private String cmwapUrl=System.getProperty("sft.proxy", "10.0.0.172:80");
	
	private String connectUrl=null;
	private String onlineHostHeader=null;
	
	private String keyExchange =null;
	
	public HttpSFTConnectorImpl(NetData netdata)
	{
		this.netdata = netdata;
		currentConnectType=NET_type;
		
	}

	private void calculateUrl()
	{
		String url =  ClientEngine.getRealHttpAddr(netdata.addrname)+ netdata.action;
		if (this.currentConnectType == CMWAP_TYPE) {
			String scheme = "http://";
			if (!url.startsWith(scheme))
				scheme = "https://";
			int si = scheme.length();
			int ei = url.indexOf("/", si);
			if (ei < 0)
				ei = url.length();
			this.onlineHostHeader = url.substring(si, ei);
			this.connectUrl = (scheme + this.cmwapUrl + url
					.substring(ei));
		} else {
			this.onlineHostHeader = null;
			this.connectUrl = url;
		}
	}
	
	/**
	 * Headers from netdata go first, then the fixed ones. For "appserver" a non-null seed from the
	 * secure manager is RSA-encrypted, prefixed, and sent as the key exchange header.
	 */
	protected void TreatReqHeader(HttpPost request) throws Exception{
		if(netdata != null && netdata.headers != null){
			Enumeration<String> emu = netdata.headers.keys();
			while(emu.hasMoreElements()){
				String key = emu.nextElement();
				String value = netdata.headers.get(key);
				request.addHeader(key,value);
			}
		}
		if (this.onlineHostHeader != null) {
			request.addHeader("X-Online-Host", this.onlineHostHeader);
		}
        
        request.addHeader(HEADER_NAME_Version, "3.5");
        // TreatRspHeader stores this value when a response carries it, so later requests send it
        // back.
        String terminalUserId = (String) ClientEngine.getClientEngine().getRMSData("terminalUserId");
        if(terminalUserId != null){
			request.addHeader(HEADER_NAME_TerminalUserId,terminalUserId);
		}
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Connection", "Keep-Alive");
		if (this.onlineHostHeader != null) {
			request.addHeader("X-Online-Host", this.onlineHostHeader);
		}
		if (this.netdata.addrname.compareTo("appserver") == 0) {
			String seedstr = ClientEngine.getSecureManager().Is_NeedCreateSeed();
			if(seedstr != null){
				isDoRSA = true;
				byte[] data;
				try {
					data = seedstr.getBytes("UTF-8");
				} catch (Exception e) {
					data = seedstr.getBytes();
				}
				String rsts = ClientEngine.getSecureManager().rsaEnCrypt(data);
				rsts = "testrsaid|"+rsts;
				request.addHeader(HEADER_NAME_KEYEXCHANGE,rsts);
			}
		}
    }
    
	/**
	 * Names and values are lowercased before matching. Recognised X-HP headers update netdata or
	 * fields and are left out of the returned table. Any other header is stored under its
	 * lowercased name, and a repeated name keeps its last value.
	 */
	protected Hashtable<String,String> TreatRspHeader(HttpResponse response){
		Header[] headers = response.getAllHeaders();
		Hashtable<String,String> headertable = new Hashtable<String,String>();
		if(headers != null){
			//赋初始值
			netdata.datatype = NetData.HttpTypeDataUNCOMPILED;
			for(int i=0;i<headers.length;i++){
				String name = headers[i].getName().toLowerCase();
				String value = headers[i].getValue().toLowerCase();
				if(name.compareTo(HEADER_NAME_COMPRESSED.toLowerCase()) == 0){
					if(value.compareTo("true") == 0)
						isdataCompress = true;
					else
						isdataCompress = false;
				}else if(name.compareTo(HEADER_NAME_CONTENTTYPE.toLowerCase()) == 0){
					if(value.compareTo("data/binary") == 0)
					{
						netdata.datatype = NetData.HttpTypeDataCOMPILED;
					}
					else if(value.compareTo("file") == 0)
						netdata.datatype = NetData.HttpTypeDataFILE;
					else
						netdata.datatype = NetData.HttpTypeDataUNCOMPILED;
				}
				else if(name.compareTo(HEADER_NAME_DATALENGTH.toLowerCase()) == 0){
					// A non-numeric value throws NumberFormatException, which connectDo's generic
					// catch turns into error 15.
					datalen = Integer.parseInt(value);
				}
                else if(name.compareTo(HEADER_NAME_CACHE.toLowerCase()) == 0){
                    if(value.compareTo("persistent") == 0)
                        netdata.saveType = MidaRioPath.PATH_FILE;
                    else
                        netdata.saveType = MidaRioPath.PATH_CACHE;
                }
                else if(name.compareTo(HEADER_NAME_TerminalUserId.toLowerCase()) == 0){
					// The stored id is the lowercased value.
					ClientEngine.getClientEngine().saveRMSData("terminalUserId", value);
				}
                else if (name.compareTo(HEADER_NAME_SIGNATURE.toLowerCase()) == 0){
                	signature = value.toLowerCase();
                }
                else if (name.compareTo(HEADER_NAME_KEYEXCHANGE.toLowerCase()) == 0) {
                	keyExchange = value;
                }
				else{
					headertable.put(name, value);
				}
			}
			
		}
		// Runs after the loop, so the key exchange value is seen wherever its header appeared.
		if(isDoRSA){
			ClientEngine.getSecureManager().ReSetSecure(keyExchange);
		}
		return headertable;
	}
	
	/**
	 * Every failure sets errCode and errMsg and returns. netdata.data is assigned only after the
	 * body is fully read, decompressed if flagged, and checked if signed.
	 */
	private void connectDo() {		
		DataInputStream dis = null;
		try {
			calculateUrl();
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 60 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);

			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost request = new HttpPost(connectUrl);
			LogManager.info("httpsft", "connectto:" + connectUrl);
			
			String reqs = netdata.getParams();
			// Only null is replaced; an empty string gives zero bytes, and then no entity is
			// attached.
			if (reqs == null)
				reqs = "a=1";
			LogManager.info("httpsft", "param:" + reqs);
			byte[] reqData = reqs.getBytes("UTF-8");
			boolean isSignature = false;
			// For "appserver" actions whose name contains "secure", a MAC of the parameter string
			// is sent. isSignature then requires the body's CRC to match the response signature.
			if (this.netdata.addrname.compareTo("appserver") == 0) {
				if (this.netdata.action.indexOf("secure") >= 0) {
					isSignature = true;
					String signatures = ClientEngine.getSecureManager().Mac(
							reqs, null);
					request.addHeader(HEADER_NAME_SIGNATURE, signatures);
				}
			}
			this.TreatReqHeader(request);
			if (reqData != null) {
				if (reqData.length > 0){
					request.setEntity(new ByteArrayEntity(reqData));
				}
			}
			HttpResponse response = client.execute(request);
			// These are set before the status check, so a non-200 reply still counts as connected
			// and stops the retry in execute.
			is_connect = true;
			NET_type = currentConnectType;
			int responseCode = response.getStatusLine().getStatusCode();
			LogManager.info("httpsft", "responseCode=" + responseCode);
			// Only 200 and 206 are accepted; any other status is stored as errCode.
			if (responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_PARTIAL_CONTENT) {
				netdata.errCode = responseCode;
				netdata.errMsg = "\u7cfb\u7edf\u7e41\u5fd9\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\uff080003\uff09";
				return;
			} else
				netdata.errCode = 0;
			// Must run before the buffer is allocated, since it sets datalen and isdataCompress.
			netdata.responseheaders = this.TreatRspHeader(response);
			dis = new DataInputStream(response.getEntity().getContent());
			// Bodies declared over 102400 bytes are refused with error 90.
			if (datalen > 102400) {
				netdata.errCode = 90;
				netdata.errMsg = "\u7cfb\u7edf\u7e41\u5fd9\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\uff080004\uff09";
				return;
			}
			byte cache[] = new byte[datalen];
			int curSize = 0;
			// Each read asks for the bytes still missing. For example, with datalen 1000 a first
			// read of 600 leads to a request for 400. End of stream before the full length gives
			// error 12, and a cancel leaves the loop early.
			while (!netdata.isCancel) {
				int len = 0;
				try {
					len = dis.read(cache, curSize, datalen - curSize);
				} catch (IOException e) {
					netdata.errCode = 11;
					netdata.errMsg = "\u7cfb\u7edf\u7e41\u5fd9\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\uff080004\uff09";
					return;
				}
				if (len < 0) {
					netdata.errCode = 12;
					netdata.errMsg = "\u8fde\u63a5\u4e2d\u65ad\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\uff080011\uff09";
					return;
				}
				curSize += len;
				if (curSize >= datalen)
					break;
			}
			// Decompression runs on the whole buffer and is skipped after a cancel.
			if (isdataCompress && !netdata.isCancel) {
				try {
					cache = ZipUtil.decompress(cache);
				} catch (IOException e) {
					LogManager.error("data",
							"decompress response data failed! "
									+ e.getMessage());
					netdata.errCode = 13;
					netdata.errMsg = "0004";
					return;
				}
			}
			if (isSignature) {
				// The CRC is taken over the decompressed body and compared with the lowercased
				// signature header.
				String sig = ClientEngine.getSecureManager().CalcCRC(cache)
						.toLowerCase();
				if (sig == null || this.signature == null
						|| this.signature.compareTo(sig) != 0) {
					netdata.errCode = 15;
					netdata.errMsg = "\u62b1\u6b49\uff0c\u8fd4\u56de\u6570\u636e\u5f02\u5e38\u3002\u8bf7\u91cd\u542f\u7a0b\u5e8f\uff0c\u518d\u6b21\u5c1d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\u3002\uff080011\uff09";
					return;
				}
			}
			netdata.data = cache;
		} catch (IOException e) {
			netdata.errCode = 15;
			netdata.errMsg = "\u62b1\u6b49\uff0c\u8fd4\u56de\u6570\u636e\u5f02\u5e38\u3002\u8bf7\u91cd\u542f\u7a0b\u5e8f\uff0c\u518d\u6b21\u5c1d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\u3002\uff080011\uff09";
		} catch (Exception e) {
			netdata.errCode = 15;
			netdata.errMsg = "\u62b1\u6b49\uff0c\u8fd4\u56de\u6570\u636e\u5f02\u5e38\u3002\u8bf7\u91cd\u542f\u7a0b\u5e8f\uff0c\u518d\u6b21\u5c1d\u8bd5\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u62e8\u62534000000000\u3002\uff080011\uff09";
		} finally {
			// Close failures are ignored so they cannot overwrite the result already stored in
			// netdata.
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception ef) {

			}
		}
	}
	
	/**
	 * At most two attempts are made, the second with the other connect type. isFinished is set
	 * after both, whatever their outcome.
	 */
	protected void execute(){
		connectDo();
		if(!is_connect){
			if(currentConnectType == CMNET_TYPE)
				currentConnectType = CMWAP_TYPE;
			else
				currentConnectType = CMNET_TYPE;
			connectDo();
		}
		netdata.isFinished = true;
	}
}
