package com.midario.client.api.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes GB2312 text as the card stores it: the name is padded with 00 or FF bytes.
 */
public class HGB2312 {
	public String gb2utf8(byte[] gb) throws UnsupportedEncodingException {
		int len = 0;
		while (len < gb.length && gb[len] != 0 && gb[len] != (byte) 0xFF)
			len++;
		return new String(gb, 0, len, "GB2312");
	}
}
