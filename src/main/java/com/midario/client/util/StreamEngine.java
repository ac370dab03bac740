/*
 * Reads and writes byte arrays according to a storage kind: packaged assets, three file-backed
 * locations, and an in-memory pool. getData and saveData switch on a MidaRioPath constant. For the
 * file kinds, the url is first mapped to a real path with FileUtil.getRealUrl and then passed to
 * FileUtil. Package reads go through the Android AssetManager of the engine's context. Memory
 * entries live in a static table shared by all instances. saveData has no case for the package
 * kind, so such a call does nothing.
 */
package com.midario.client.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.midario.client.BaseException;
import com.midario.client.ClientEngine;
import com.midario.client.api.file.FileUtil;
import com.midario.client.api.file.MidaRioPath;
import com.midario.client.log.LogManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class StreamEngine {

	/**
	 * The table is static, so every StreamEngine object sees the same entries. Hashtable methods
	 * are synchronized.
	 */
	private static Hashtable<String, byte[]> memoryPool = new Hashtable<String, byte[]>();
	
	/*****
	 * 从PC中读取
	 * 
	 * @param url
	 * @return
	 */
	private byte[] getFromPC(String url) {
		return FileUtil.readFile(url);	
	}

	/*****
	 * 存储到PC中
	 * 
	 * @param src
	 * @param url
	 */
	private void saveToPC(byte[] src, String url) {
		FileUtil.saveFile(src, url);
	}

	/****
	 * 从Package中读取
	 * 
	 * @param url
	 * @return byte[]
	 */
	public static byte[] getFromPackage(String url, Context context) {
		byte[] rtn = null;
		AssetManager assetm = context.getAssets();
		if (assetm != null) {
			InputStream is = null;
			try {
				// Asset names are relative to the assets root, so a leading slash is dropped:
				// "/a/b.lua" opens "a/b.lua".
				int start = url.startsWith("/") ? 1 : 0;
				is = assetm.open(url.substring(start));
				if (is != null) {
					LogManager.warn("文件读取", url + "  从Package中读取成功");
					rtn = getByteFromStream(is);
				}
			} catch (Exception e) {
				
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// A missing asset, a failed read or a null AssetManager all give null. Callers cannot tell
		// these cases apart.
		return rtn;
	}

	/****
	 * 从Package中读取
	 * 
	 * @param url
	 * @return byte[]
	 * @throws BaseException
	 */
	private byte[] getFromPackage(String url) throws BaseException {
		byte[] rtn = null;
		Context pageContext = ClientEngine.getClientEngine().getContext();
		// Without a context the method returns null instead of throwing.
		if (pageContext != null) {
			rtn = getFromPackage(url, pageContext);
		}
		return rtn;
	}

	/****
	 * 从各种存储介质中读取数据
	 * 
	 * @param url
	 * @param savetype
	 * @return
	 */
	public byte[] getData(String url, byte savetype) {
		byte[] rtn = null;
		// A savetype that matches no case returns null.
		switch (savetype) {
		case MidaRioPath.PATH_RES:
			try {
				rtn = getFromPackage(url);
			} catch (Exception e) {

			}
			break;
		case MidaRioPath.PATH_FILE:
			url = FileUtil.getRealUrl(url, MidaRioPath.PATH_FILE);
			rtn = getFromPC(url);
			break;
		case MidaRioPath.PATH_TEMP:
			url = FileUtil.getRealUrl(url, MidaRioPath.PATH_TEMP);
			rtn = getFromPC(url);
			break;
		case MidaRioPath.PATH_CACHE:
			url = FileUtil.getRealUrl(url, MidaRioPath.PATH_CACHE);
			rtn = getFromPC(url);
			break;
		case MidaRioPath.PATH_MEMORY:
			rtn = memoryPool.get(url);
			break;
		}
		return rtn;
	}

	/****
	 * 向各个存储介质保存数据
	 * 
	 * @param src
	 * @param url
	 * @param savetype
	 */
	public void saveData(byte[] src, String url, byte savetype) {
		switch (savetype) {
		case MidaRioPath.PATH_FILE:
			url = FileUtil.getRealUrl(url, MidaRioPath.PATH_FILE);
			saveToPC(src, url);
			break;
		case MidaRioPath.PATH_TEMP:
			url = FileUtil.getRealUrl(url, MidaRioPath.PATH_TEMP);
			saveToPC(src, url);
			break;
		case MidaRioPath.PATH_CACHE:
			url = FileUtil.getRealUrl(url, MidaRioPath.PATH_CACHE);
			saveToPC(src, url);
			break;
		case MidaRioPath.PATH_MEMORY:
			// Clearing first means the pool holds at most one entry. After saving "a" and then
			// "b", getData("a", PATH_MEMORY) returns null.
			memoryPool.clear();
			memoryPool.put(url, src);
			break;
		}
	}
	
	/****
	 * 从流中获取Byte[]
	 * 
	 * @param is
	 * @return
	 */
	private static byte[] getByteFromStream(InputStream is) {
		byte[] tem = null;
		try {
			// The array is sized from what available() reports at this moment. A stream that
			// reports 0 gives null rather than an empty array.
			int s = is.available();
			if (s > 0) {
				tem = new byte[s];
				new DataInputStream(is).readFully(tem, 0, s);
			}
		} catch (IOException e) {
			LogManager.error("se", "getByteFromStream exception: "
					+ e.getMessage() + ", " + e);
			tem = null;
		}
		return tem;
	}
}
