/*
 * Carries one network request from its caller through a connector and back as a Lua result table.
 * The constructors fix the request kind (plain load, file download, image load or gateway POST),
 * and StartNet, StartCup, StartImageNet and run all lead to Connect, which uses UPConnectorImpl
 * for gateway requests and HttpSFTConnectorImpl for the rest. The connectors write errCode,
 * errMsg, data, datatype, responseheaders and isFinished straight into this object. NetOverDo then
 * saves downloaded file payloads and, when a Lua callback was given, passes it the table built by
 * getResultData. A request whose id is "1" is the cancellable one: it runs on its own thread while
 * Connect polls isFinished.
 */
package com.midario.client.api.net;

import com.midario.client.ClientEngine;
import com.midario.client.api.file.FileUtil;
import com.midario.client.api.file.MidaRioPath;
import com.midario.client.log.LogManager;
import com.midario.client.script.ScriptEngine;
import com.midario.client.util.StreamEngine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class NetData implements Runnable {

	/**
	 * Request kind; it picks the connector, whether parameters come from the params map or the raw
	 * paramstr, and which post-processing NetOverDo does.
	 */
	private static final byte NETLOAD_TYPE = 0;
	private static final byte NETDOWNLOAD_TYPE = 1;
	private static final byte NETIMAGELOAD_TYPE = 2;
	private static final byte NETCUP_TYPE = 3;
	private byte nettype = NETLOAD_TYPE;
	
	/**
	 * Values the connectors store in datatype; getResultData parses COMPILED/UNCOMPILED bodies
	 * into a "data" table and reports FILE results as a "file" path.
	 */
	public static final byte HttpTypeNONE = 0;	// 无
	public static final byte HttpTypeREQUEST = 1;
	public static final byte HttpTypeDataCOMPILED = 2;
	public static final byte HttpTypeDataUNCOMPILED = 3;
	public static final byte HttpTypeDataFILE = 4;
	
	protected boolean isOTA = false;
	
	private static Vector<NetData> netpool = new Vector<NetData>();		// NetData库
	
	
	private Hashtable<String, String> params = null;		// 行为
	private String paramstr = null;		// 行为, 超级网关的字符串形式
	protected Hashtable<String, String> headers = null;				// http header
	protected Hashtable<String, String> responseheaders = null;		// http header
	protected String id = null;						// 请求标识
	protected String addrname = null;				// 地址名称
	protected String action = null;					// 访问地址
	protected byte saveType = MidaRioPath.PATH_CACHE;			// 存储类型
	protected String savePath = null;				// 存储地址
	protected LuaClosure func = null;				// 回调函数
	/**
	 * Volatile because a connector thread or Cancel sets it while Connect's wait loop polls it
	 * from another thread.
	 */
	protected volatile boolean isFinished = false;			// 是否完成
	/**
	 * Stays -1 until a connector stores a result; NetOverDo treats only 0 as success.
	 */
	protected int errCode = -1;						// 错误代码
	protected String errMsg = null;					// 错误信息
	protected byte[] data = null;
	protected volatile boolean isCancel = false;
	/**
	 * Set only for non-gateway requests; SftConnect reads it from its own thread.
	 */
	protected HttpSFTConnectorImpl connect = null;
	protected byte datatype = HttpTypeNONE;			// 返回数据类型
	
	
	
	
	/**
	 * Download requests start with the PATH_FILE store type, and TreatFileSave replaces it when
	 * savePath names a location. Image requests keep the PATH_CACHE store type.
	 */
	private NetData(byte nettype, String id, String addrname, String action, Hashtable<String, String> params,
			Hashtable<String, String> headers, String savePath, LuaClosure func) {
		
		this.nettype = nettype;
		if(nettype == NETDOWNLOAD_TYPE) {
			saveType = MidaRioPath.PATH_FILE;
			
		} else if(nettype == NETIMAGELOAD_TYPE) {
			saveType = MidaRioPath.PATH_CACHE;
		}
		
		this.id = id;
		this.addrname = addrname;
		this.action = action;
		this.params = params;
		this.headers = headers;
		this.func = func;
		this.savePath = savePath;
	}
	
	/**
	 * 超级网关使用
	 * @param action
	 * @param param
	 * @param is_OTA		// true为ota模式，false为 正常模式
	 */
	private NetData(String action, String param, boolean is_OTA) {
		this.isOTA = is_OTA;
		this.nettype = NETCUP_TYPE;
		this.action = action;
		// The address name decides which server address ClientEngine.getRealHttpAddr resolves for
		// the gateway POST.
		if(this.isOTA) {
			this.addrname = "cupota";
		} else {
			this.addrname = "cupserver";
		}
		this.id = null;
		this.paramstr = param;
		this.headers = null;		// http header
		this.func = null;		// 回调函数
		this.savePath = null;
	}
	
	public int getErrCode() {
		return this.errCode;
	}
	
	public String getErrMsg() {
		return this.errMsg;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * 超级网关访问方式
	 * @param action
	 * @param param
	 */
	public static NetData DoCupNet(String action, String param) {
		return DoCupNet(action, param, false);
	}
	
	/**
	 * 超级网关访问方式
	 * @param action
	 * @param param
	 * @param is_OTA
	 * @return
	 */
	public static NetData DoCupNet(String action, String param, boolean is_OTA) {
		
		// Runs the request on the caller's thread, so the returned object already holds errCode,
		// errMsg and data.
		NetData netdata = new NetData(action, param, is_OTA);
		netdata.StartCup();
		return netdata;
	}
	
	public NetData(
			String id, 
			String addrname, 
			String action,
			LuaTable params, 
			LuaTable headers, 
			LuaClosure func) {
		
		this(NETLOAD_TYPE, id, addrname, action, ConvertTable(params), ConvertTable(headers), null, func);
		
	}

	public NetData(
			String id, 
			String addrname,
			LuaTable params,
			LuaTable headers,
			String savePath,
			LuaClosure func) {
		
		// Download requests always use the action "getFile.do"; savePath may stay null.
		this(NETDOWNLOAD_TYPE, id, addrname, "getFile.do", ConvertTable(params), ConvertTable(headers), savePath, func);
		
	}

	public NetData(Hashtable<String, String> params) {
		// The params map must hold "url", "width" and "height", since NetOverDo builds the cache
		// file name from them; headers start empty.
		this(NETIMAGELOAD_TYPE, null, "appserver", "getImage.do", params, new Hashtable<String, String>(), null, null);
	}

	
	/**
	 * Walks the table with next() until it returns null and keeps only string keys. A Double value
	 * is truncated to an int string, e.g. 3.7 becomes "3"; any other value goes through toString.
	 */
	private static Hashtable<String,String> ConvertTable(LuaTable table) {
		
		Object key = null;
		Hashtable<String,String> rtable = new Hashtable<String,String>();
		while((key = table.next(key)) != null) {
			
			if(key instanceof String) {
				Object tblObj = table.rawget(key);
				if(tblObj instanceof Double) {
					rtable.put((String)key,"" + ((Double)tblObj).intValue());
				} else {
					rtable.put((String)key,tblObj.toString());
				}
				
			}
			
		}
		
		return rtable;
	}
	
	public void run() {
		Connect();
		
	}
	
	/**
	 * Blocks until the gateway call ends and returns the body bytes, or null when nothing was
	 * stored.
	 */
	public byte[] StartCup() {
		
		Connect();
		
		return data;
		
	}
	
	public byte[] StartImageNet() {
		
		Connect();
		
		return data;
		
	}
	
	/**
	 * Gateway and image requests return null here. Without a callback the request runs on this
	 * thread and the full result is returned. With a callback it runs on a new thread, and the
	 * returned table holds only connId, addrName and action; the callback later gets the full
	 * table from NetOverDo.
	 */
	public LuaTable StartNet() {
		
		LuaTable resultData = null;
		
		if(nettype == NETCUP_TYPE || nettype == NETIMAGELOAD_TYPE) {
			
		} else {
			boolean isover = false;
			if(func == null) {
				Connect();									// 同步
				isover = true;
			} else {
				Thread thread = new Thread(this);
				thread.start();								// 异步
			}
			
			
			
			resultData = getResultData(isover);
		}
		
		return resultData;
	}
	
	private void Connect()
	{
		// The gateway path never calls NetOverDo, so it neither saves files nor runs callbacks.
		if(nettype == NETCUP_TYPE) {
			
			UPConnectorImpl connect = new UPConnectorImpl(this);
			try {
				connect.execute();
			} catch (IOException e) {
			} 
			
		} else {
			connect = new HttpSFTConnectorImpl(this);
			// For id "1" the connector runs on a separate thread and this thread checks isFinished
			// every 500 ms. Cancel can then end the wait before the connector returns, and the
			// cancel pool is cleared afterwards.
			if(id != null && id.compareTo("1") == 0) {
				Thread thread = new Thread(new SftConnect(this));
				thread.start();
				// 同步
				while(!isFinished) {
					try{
						Thread.sleep(500);
					}catch(InterruptedException e){
						LogManager.warn("ac", "wait sync error: " + e.getMessage() + ", " + e);
					}
				}
				NetLib.RemoveCancelConnect(id);
				
			} else {
				// Any other id runs the connector directly on the current thread.
				connect.execute();
			}
			
			NetOverDo();
		}
	}
	
	private LuaTable getResponseHeader() {
		
		LuaTable resultdata = new LuaTableImpl();
		
		
		if(responseheaders != null) {
			Enumeration<String> emu = responseheaders.keys();
			while(emu.hasMoreElements()) {
				String key = emu.nextElement();
				String value = responseheaders.get(key);
				resultdata.rawset(key,value);
			}
		}
		
		return resultdata;
	}
	
	/**
	 * Percent-encodes one character at a time, only for the characters listed; all others,
	 * non-ASCII included, pass through unchanged. For example "a b&c" becomes "a%20b%26c", and
	 * null gives "".
	 */
	private String FormatParams(String ps) {
		String rdata = "";
		if(ps != null) {
			for(int i=0;i<ps.length();i++) {
				String test = ps.substring(i,i+1);
				if(test.compareTo(" ") == 0) {
					rdata += "%20";
				} else if(test.compareTo("%") == 0) {
					rdata += "%25";
				} else if(test.compareTo("&") == 0) {
					rdata += "%26";
				} else if(test.compareTo("+") == 0) {
					rdata += "%2b";
				} else if(test.compareTo("\'") == 0) {
					rdata += "%27";
				} else if(test.compareTo("/") == 0) {
					rdata += "%2F";
				} else if(test.compareTo(".") == 0) {
					rdata += "%2E";
				} else if(test.compareTo("<") == 0) {
					rdata += "%3c";
				} else if(test.compareTo(">") == 0) {
					rdata += "%3e";
				} else if(test.compareTo("#") == 0) {
					rdata += "%23";
				} else if(test.compareTo("{") == 0) {
					rdata += "%7b";
				} else if(test.compareTo("\\") == 0) {
					rdata += "%5c";
				} else if(test.compareTo("^") == 0) {
					rdata += "%5e";
				} else if(test.compareTo("~") == 0) {
					rdata += "%7e";
				} else if(test.compareTo("[") == 0) {
					rdata += "%5b";
				} else {
					rdata += test;
				}
			}
		}
		return rdata;
	}
	
	/**
	 * Gateway requests send paramstr unchanged. Other requests join key=value pairs with "&",
	 * encoding values but not keys, in Hashtable enumeration order, so {a="1", b="x y"} may give
	 * "a=1&b=x%20y" or "b=x%20y&a=1". An empty map yields null.
	 */
	protected String getParams() {
		String reqs = null;
		
		if(nettype == NETCUP_TYPE) {
			reqs = paramstr;
		} else {
			boolean is_first = true;
			Enumeration<String> emu = params.keys();
			while(emu.hasMoreElements()) {
				String key = emu.nextElement();
				if(is_first) {
					reqs = key + "=" + FormatParams(params.get(key));
					
				} else {
					reqs += "&" + key + "=" + FormatParams(params.get(key));
				}
				is_first = false;
			}
		}
		
		return reqs;
	}
	
	/**
	 * Runs the already-built connector on its own thread so Connect can poll for completion or
	 * cancellation.
	 */
	private class SftConnect implements Runnable {
		private NetData netdata;
		
		public SftConnect(NetData netdata) {
			this.netdata = netdata;
		}

		public void run() {
			netdata.connect.execute();
		}
		
	}
	
	/**
	 * Backslashes are treated as separators, and the result is true only when a whole segment is
	 * "..". So "img\..\x" is true and "a..b" is false.
	 */
	private static boolean hasParentSegment(String name) {
		String[] parts = name.replace('\\', '/').split("/");
		for(int i = 0; i < parts.length; i++) {
			if(parts[i].equals("..")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The download payload is a sequence of records: a 2-byte big-endian name length, the UTF-8
	 * name, a 4-byte big-endian data length, then the data. Each record is saved under saveType,
	 * and count follows the bytes consumed so the loop stops at the end of the buffer.
	 */
	private void TreatFileSave(byte[] datatemp) {
		
		int count = 0;
		String files = null;		// 文件名称
		StreamEngine se = ClientEngine.getStreamEngine();
		byte[] data = null;			// 数据
		
		if(nettype == NETDOWNLOAD_TYPE) {
			
			boolean is_firstdo = true;
			
			DataInputStream rawdata = new DataInputStream(new ByteArrayInputStream(datatemp));
			while(count < datatemp.length) {
				try {
					int len = rawdata.readShort();
					count += 2;
					byte[] filename = new byte[len];
					rawdata.readFully(filename, 0, len);
					count += len;
					files = new String(filename,"UTF-8");
					// A name with a ".." segment aborts parsing before that record is saved.
					if(hasParentSegment(files)) {
						throw new IOException("invalid file name: " + files);
					}
					
					len = rawdata.readInt();
					count += 4;
					data = new byte[len];
					rawdata.readFully(data, 0, len);
					count += len;
					
					// Only the first record consults savePath. Its store type applies to every
					// later record, and a non-empty path replaces the first record's name only.
					if(is_firstdo) {
						// 确定文件存储类型
						if(savePath != null) {
							MidaRioPath rpath = FileUtil.TreatPath(savePath);
							saveType = rpath.type;
							if(rpath.path != null && rpath.path.compareTo("") != 0) {
								files = rpath.path;
							}
						}
					}
					
					
					// 去掉开头的"/"
					if(files.length() > 2) {
						// Only names of three or more characters lose a leading "/", so "/a.png"
						// becomes "a.png" while "/a" is kept.
						if(files.substring(0,1).compareTo("/") == 0) {
							files = files.substring(1);
						}
					}
					
					is_firstdo = false;
					
					se.saveData(data, files, saveType);
					
				} catch (Exception e) {					// 数据转换报错
					// Any read or save failure sets errCode 5 and clears data and files, so the
					// memory copy below is skipped. Records saved before the failure stay saved.
					errCode = 5;
					data = null;
					files = null;
					break;
				}
			}
		}
		
		if(data != null && files != null) {
			se.saveData(data, files, MidaRioPath.PATH_MEMORY);
			savePath = "memory:///" + files;
		}
	}
	
	/**
	 * Has an effect only while the request is running. Setting isFinished releases Connect's wait
	 * loop, and isCancel makes NetOverDo skip saving and getResultData report errCode 2.
	 */
	protected void Cancel() {
		if(!isFinished) {
			isCancel = true;
			isFinished = true;
		}
	}
	
	
	private void NetOverDo() {
		StreamEngine se = ClientEngine.getStreamEngine();
		
		// Saving happens only for a finished, uncancelled, successful FILE response with a body.
		if(!isCancel && errCode == 0 && datatype == HttpTypeDataFILE && data != null) {
			if(nettype == NETDOWNLOAD_TYPE) {
				TreatFileSave(data);
			} else if(nettype == NETIMAGELOAD_TYPE) {
				String url = params.get("url");
				String width = params.get("width");
				String height = params.get("height");
				
				// Image bytes are cached under url_width_height, e.g. url "a.png", width "100" and
				// height "80" give "a.png_100_80".
				se.saveData(data, url + "_" + width +"_" + height, saveType);
			}
		}
		
		// Only load and download requests with a callback reach Lua here, on whichever thread ran
		// Connect.
		if(func != null && (nettype == NETLOAD_TYPE || nettype == NETDOWNLOAD_TYPE)) {
			
			LuaTable rtable = getResultData(true);
			ScriptEngine engine = ClientEngine.getScriptEngine();
			engine.execute(func, new Object[]{rtable});

		}
	}
	
	/**
	 * With isOver false the table holds only the request identifiers; the error, header and body
	 * fields are added only after completion.
	 */
	private LuaTable getResultData(boolean isOver) {
		LuaTable resultdata = new LuaTableImpl();
		
		if(id != null) {
			resultdata.rawset("connId", id);
		}
		if(addrname != null) {
			resultdata.rawset("addrName", addrname);
		}
		if(action != null) {
			resultdata.rawset("action", action);
		}
		
		if(isOver) {
			if(this.isCancel) {			// 被撤销了
				resultdata.rawset("errCode", new Double(2));		
				resultdata.rawset("errMsg", "");
			} else {
				resultdata.rawset("errCode", new Double(errCode));
				if(errMsg != null) {
					resultdata.rawset("errMsg", errMsg);
				}
				if(this.responseheaders != null) {
					resultdata.rawset("resHeaders", this.getResponseHeader());
				}
				if((datatype == HttpTypeDataCOMPILED || datatype == HttpTypeDataUNCOMPILED) && this.data != null) {
					boolean compiled = false;
					if(datatype == HttpTypeDataCOMPILED) {
						compiled = true;
					}
					ScriptEngine scriptEngine = ClientEngine.getScriptEngine();
					if(scriptEngine != null){
						// When no script engine exists the "data" key is left out.
						LuaTable data = scriptEngine.readData(this.data, compiled);
						resultdata.rawset("data", data);
					}
					
				} else if(datatype == HttpTypeDataFILE && this.savePath != null) {
					resultdata.rawset("file", this.savePath);
				}
			}
			
			
		}
		
		return resultdata;
	}
}
