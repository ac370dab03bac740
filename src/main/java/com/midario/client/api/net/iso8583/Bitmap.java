package com.midario.client.api.net.iso8583;

import com.midario.client.api.util.Utility;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Bitmap {
	
	private byte[] bitmap = null;
	
	public Bitmap(){
		
	}
	
	/**
	 * public void read(InputStream is)
	 * 方法说明：读初始化位图列表...
	 * @param is
	 * @throws IOException
	 */
	public void read(InputStream is) throws IOException{
		byte[] tmpBitmap = new byte[32];
		new DataInputStream(is).readFully(tmpBitmap, 0, 16);
		bitmap = Utility.hex2byte(new String(tmpBitmap, 0, 16));
		if (isSet(1)) {  // 扩展位图，如果bit为1则有位图扩展域
			new DataInputStream(is).readFully(tmpBitmap, 16, 16);
		} else {
			for (int i = 0; i < 8; i++) {
				tmpBitmap[16 + i * 2] = '0';
				tmpBitmap[17 + i * 2] = '0';
			}
		}
		bitmap = Utility.hex2byte(new String(tmpBitmap));
	}
	
	/**
	 * public boolean isSet(int index)
	 * 方法说明：对应index 是否有效
	 * @param index
	 * @return
	 */
	public boolean isSet(int index) {
	    int x = (index - 1) / 8;
	    byte curByte = bitmap[x];
	    int y = (index - 1) % 8;
	    int z = (curByte >> (7 - y)) & 0x01;
	    return z == 1;
	}
	
	/**
	 * public void write(OutputStream os)
	 * 方法说明：封包 写位图 ...
	 * @param os
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException {
		if (bitmap == null) throw new IOException("bitmap is not set!");
		if (isSet(1)) os.write(bitmap);
		else os.write(bitmap, 0, 8);
	}

	/**
	 * public void setBitmap(int index)
	 * 方法说明：设置位图
	 * @param index
	 */
	public void setBitmap(int index) {
		if (bitmap == null) bitmap = new byte[16];
		int x = (index - 1) / 8;
		int y = (index - 1) % 8;
		bitmap[x] |= (0x01 << (7 - y));
		if (index > 64) bitmap[0] |= 0x80;// 扩展域: 置第 1 位, 带扩展位图
	}
	
	/**
	 * public int length()
	 * 方法说明：获得位图的长度
	 * @return
	 */
	public int length() {
		if (bitmap == null) {
			return 0;
		} else {
			return (isSet(1)? 128 : 64);
		}
	}

	public String getBitmap() {
		String strValue = null;
		if (!isSet(1)) {
			byte[] tmpBitmap = new byte[8];
			for (int i = 0; i < tmpBitmap.length; i++) {
				tmpBitmap[i] = bitmap[i];
			}
			strValue = Utility.byte2hex(tmpBitmap);
		} else {
			strValue = Utility.byte2hex(bitmap);
		}
		return strValue;
	}

}
