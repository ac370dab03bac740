/*
 * Sends a gateway request as an HTTP POST to the address resolved from NetData's addrname followed
 * by its action, with 60-second connect and read timeouts. The outcome goes straight into
 * NetData's errCode, errMsg, data and isFinished fields. OTA mode sends binary OTA headers and a
 * body made by Utility.hex2byte from the parameter string; normal mode sends a GB2312 text body.
 * The response body is read in 1000-byte chunks into memory.
 */
package com.midario.client.api.net;

import com.midario.client.ClientEngine;
import com.midario.client.api.util.Utility;
import com.midario.client.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class UPConnectorImpl {

	private int cacheBufferSize = 1000;
	/**
	 * Overwritten by the NetData value in the constructor.
	 */
	private boolean isOTA = true;
	private NetData netdata = null;


	public UPConnectorImpl(NetData netdata) {
		this.netdata = netdata;
		this.isOTA = netdata.isOTA;
	}

	@SuppressWarnings("deprecation")
	protected void execute() throws IOException {
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		
		try {
			// 设定超时时间
			BasicHttpParams httpParameters = new BasicHttpParams();  
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);  
	        HttpConnectionParams.setSoTimeout(httpParameters, 60000);  
			HttpClient client = new DefaultHttpClient(httpParameters);

			String url = ClientEngine.getRealHttpAddr(netdata.addrname) + netdata.action;

			HttpPost request = new HttpPost(url);
			LogManager.info("UP", "url="+url);


			// 加入超级网关需要的头log
			if (isOTA) {
				// OTA版
				request.setHeader("User-Agent", "MIDP/MIDP-1.0");
				request.setHeader("Accept", "text/ota");
				request.setHeader("Content-Type",
						"binary/octet-stream");
			} else {
				// 正常版本
				request.setHeader("Content-Type",
						"text/xml;charset=GB2312");
			}
			request.setHeader("Connection", "Keep-Alive");

			// 计算传递参数
			byte[] data = null;
			// For gateway requests this is NetData's paramstr, unchanged.
			String params = netdata.getParams();		// 要发送的post数据，之后送入request.setEntity()中
			if (params != null) {
				if (isOTA) {
					data = Utility.hex2byte(params);
				} else {
					data = Utility.getBytesGB(params);
				}
			}
			// A null or empty body sends the POST without an entity.
			if(data != null && data.length > 0) {
				request.setEntity(new ByteArrayEntity(data));
			}
			


			HttpResponse response = client.execute(request);

			// 获取到返回码，判断返回信息
			int responseCode = response.getStatusLine().getStatusCode();
			LogManager.debug("UP", "responseCode="+responseCode);



			// Only 200 and 206 count as success. errCode is set to 0 before reading, so a failed
			// read replaces it with 15 in the catch.
			if (responseCode == HttpStatus.SC_OK
					|| responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
				
				netdata.errCode = 0;
				dis = new DataInputStream(response.getEntity().getContent());
				baos = new ByteArrayOutputStream();
				
				byte[] cache = new byte[cacheBufferSize];// 临时缓冲区
				int len = -1;
				int curSize = 0;// 当前已经下载的大小

				while (true) {				// 写入直到无数据
					try {
						
						len = dis.read(cache);
						
						LogManager.debug("UP", "len="+len);
						
						if (len < 0) {
							break;
						} else {
							// A chunk of exactly CR LF (bytes 13 and 10) ends reading even if the
							// stream has more data; that chunk is not stored.
							if(len == 2 && cache[0] == 13 && cache[1] == 10) {			// 第一次猜断一条正常流是否结束
								break;
							}
						}

						baos.write(cache, 0, len);// 写入内存流
						curSize += len;
						// A fresh buffer each round leaves the bytes already written to baos
						// untouched.
						cache = new byte[cacheBufferSize];
					} catch(IOException e) {
						throw e;
					}
				}

				byte[] responseData = baos.toByteArray();
				if(responseData != null) {
					netdata.data = responseData;
				}

			} else {
				// Any other status puts the HTTP code in errCode; the finally block still closes
				// the streams.
				netdata.errCode = responseCode;
				netdata.errMsg = "系统繁忙，无法获取数据，请稍候再试。如需帮助，请拨打4001234567（0003）";
				// 返回码异常时不标记完成
				return;
			}
		} catch (final Exception e) {
			// Every exception, timeouts included, ends up as errCode 15, and isFinished is still
			// set below.
			netdata.errCode = 15;
			netdata.errMsg = "抱歉，返回数据异常。请重启程序，再次尝试。如需帮助，请拨打4001234567。（0011）";
		} finally {
			try {
				if(baos != null) {
					baos.close();
				}
			} catch (Exception e) {}
			
			try {
				if(dis != null) {
					dis.close();
				}
			} catch (Exception e) {}
			
		}
		// Reached after a success or an exception, but not after the early return for a bad
		// status.
		netdata.isFinished = true;
		
	}
	
}
