package com.midario.client.api.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 实现一些常用的工具类
 */
public final class Utility {
	/**
	 * Bit 0 is the least significant. getBit(0x05, 2) = 1.
	 */
	public static final int getBit(int src, int pos) {
		int bitval = 0x0001 << pos;
		return ((src & bitval) >> pos) & 0x01;
	}

	/**
	 * 将输入的byte类型数据转换成对应的16进制的表示形式;
	 * 
	 * @param ab byte 需要转译的数据
	 * @return String 格式化好的字符串
	 */
	public static final String hexString(byte ab) {
		final char[] digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// The byte is sign-extended before the shift, so the mask keeps only the wanted nibble.
		// (byte) 0xA5 gives "A5".
		char[] cs = { digit[(ab >>> 4) & 0x0F], digit[ab & 0x0F] };
		return new String(cs);
	}

	/**
	 * 将输入的byte数组转换成对应的16进制的表示形式;
	 * 
	 * @param ab byte[] 需要转译的数据
	 * @return String 格式化好的字符串
	 */

	public static final String hexString(byte[] ab) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ab.length; i++) {
			buf.append(hexString(ab[i]));
		}

		return buf.toString();
	}

	/**
	 * Reads len * 2 ASCII hex characters starting at offset, high nibble first. "1F" gives 0x1F.
	 */
	public static byte[] hex2byte(byte[] b, int offset, int len) {
		byte[] d = new byte[len];
		for (int i = 0; i < len * 2; i++) {
			int shift = i % 2 == 1 ? 0 : 4;
			d[i >> 1] |= Character.digit((char) b[offset + i], 16) << shift;
		}
		return d;
	}

	/**
	 * Returns null instead of throwing on odd length or any other failure.
	 */
	public static byte[] hex2byte(String s) {
		byte[] bytes = null;
		try {
			if (s.length() % 2 != 0) {
				throw new RuntimeException("Uneven number(" + s.length() + ") of hex digits passed to hex2byte.");
			}
			bytes = hex2byte(s.getBytes(), 0, s.length() >> 1);
		} catch (Exception e) {

		}
		return bytes;
	}

	/**
	 * ORs into output, so the target bytes must start at zero. An odd length with bLeftAlign true
	 * skips the first nibble: "123" gives 01 23, while false gives 12 30.
	 */
	public static byte[] str2bcd(String asc, boolean bLeftAlign, byte[] output, int offset) {
		int len = asc.length();
		int mod = len % 2;

		if (mod != 0 && bLeftAlign == true) {
			mod = 1;
		} else {
			mod = 0;
		}

		for (int p = mod; p < len + mod; p++) {
			char c = asc.charAt(p - mod);
			output[offset + (p >> 1)] |= (c - 48) << (((p & 0x01) == 1) ? 0 : 4);
		}

		return output;
	}

	/**
	 * 将字符串转换转换成bcd码。
	 * 
	 * @param asc        String 要转换的字符串，其中全部是数字
	 * @param bLeftAlign boolean 长度为奇数时是否左补位，true左补0（右对齐），false右补0（左对齐）
	 * @return byte[] 返回的bcd码
	 */
	public static byte[] str2bcd(String asc, boolean bLeftAlign) {
		int len = asc.length();
		byte[] bbt = new byte[(len + 1) >> 1];
		return str2bcd(asc, bLeftAlign, bbt, 0);
	}

	/**
	 * 转换字符串到bcd码
	 * 
	 * @param numStr  要转换的数字字符串（可能是左补零或右补零）
	 * @param bPad    是否左补位
	 * @param padChar 补位符
	 * @return 转换出来的bcd码
	 */

	public static byte[] str2bcd(String numStr, boolean bPad, byte padChar) {
		// Puts padChar's low nibble in the spare nibble. "123" with pad 0x0F gives 12 3F, or F1 23
		// when bPad is true.
		int len = numStr.length();
		byte[] baAsc = str2bcd(numStr, bPad);

		if ((len & 0x01) == 1) {
			if (!bPad)
				baAsc[baAsc.length - 1] |= (padChar & 0x0f);
			else
				baAsc[0] |= (padChar << 4) & 0xf0;
		}

		return baAsc;
	}

	// ////////////////////字符串处理////////////////

	/**
	 * 字符串替换
	 * 
	 * @param strSource 被替换的字符串
	 * @param regix     要替换的内容
	 * @param strRep    替换为
	 * @return 替换后的字符串，如果输入错误，返回null
	 */

	public static String replace(String strSource, String regix, String strRep) {
		// A null strSource or regix is caught and returns null.
		String strReturn = strSource;
		String strTmp = strSource;
		int nPos = 0;

		if (regix == strRep)
			return strReturn;

		try {
			nPos = strTmp.indexOf(regix);
			strReturn = "";
			while (nPos >= 0) {
				strReturn += strTmp.substring(0, nPos) + strRep;
				nPos = nPos + regix.length();
				if (nPos >= strSource.length()) {
					strTmp = "";
					break;
				}
				strTmp = strTmp.substring(nPos);
				nPos = strTmp.indexOf(regix);
			}
			strReturn += strTmp;
		} catch (Exception e) {
			strReturn = null;
		}

		return strReturn;
	}

	/**
	 * 字符串中相同字符合并
	 * 
	 * @param strOri 原始字符串
	 * @param ch     要合并的内容
	 * @return 处理结果
	 */

	public static String CompressRepeatChar(String strOri, char ch) {
		// Trims the input, then collapses each run of ch to one. "a,,,b" with ',' gives "a,b".
		String strTmp = strOri.trim();

		StringBuffer sb = new StringBuffer();
		char[] ori_char = strTmp.toCharArray();

		boolean bIsFirst = true;

		for (int i = 0; i < ori_char.length; i++) {
			if (!bIsFirst && ori_char[i] == ch)
				continue;

			if (ori_char[i] != ch)
				bIsFirst = true;
			else
				bIsFirst = false;

			sb.append(ori_char[i]);
		}

		return sb.toString();
	}
	
	/**
	 * Format is yyyyMMddHHmmss. Milliseconds go through formatDate, so only their last two digits
	 * remain: 123 ms gives "23".
	 */
	public static String getTimeString(Date date, boolean bHasMSEL) {
		String strRet = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int year = cal.get(Calendar.YEAR);
		strRet += year;

		int month = cal.get(Calendar.MONTH) + 1;
		strRet += formatDate(month);

		int day = cal.get(Calendar.DAY_OF_MONTH);
		strRet += formatDate(day);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		strRet += formatDate(hour);

		int minute = cal.get(Calendar.MINUTE);
		strRet += formatDate(minute);

		int second = cal.get(Calendar.SECOND);
		strRet += formatDate(second);

		if (bHasMSEL) {
			int msel = cal.get(Calendar.MILLISECOND);
			strRet += formatDate(msel);
		}

		return strRet;
	}

	public static String getFormatTime(Date date, boolean bHasMSEL) {
		String strRet = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int year = cal.get(Calendar.YEAR);
		strRet += year;

		int month = cal.get(Calendar.MONTH) + 1;
		strRet += "-" + formatDate(month);

		int day = cal.get(Calendar.DAY_OF_MONTH);
		strRet += "-" + formatDate(day);

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		strRet += " " + formatDate(hour);

		int minute = cal.get(Calendar.MINUTE);
		strRet += ":" + formatDate(minute);

		int second = cal.get(Calendar.SECOND);
		strRet += ":" + formatDate(second);

		if (bHasMSEL) {
			int msel = cal.get(Calendar.MILLISECOND);
			strRet += "." + formatDate(msel);
		}

		return strRet;
	}

	/**
	 * 获取系统时间字符串
	 * 
	 * @param bHasMSEL 是否需要毫秒
	 * @return 系统时间字符串
	 */
	public static String getSystemTime(boolean bHasMSEL) {
		Calendar cal = Calendar.getInstance();
		return getTimeString(cal.getTime(), bHasMSEL);

	}

	public static String getFormatSystemTime(boolean bHasMSEL) {
		Calendar cal = Calendar.getInstance();
		return getFormatTime(cal.getTime(), bHasMSEL);
	}

	/**
	 * 将 baInput 填充到 multi 的倍数长度，多余部分填补b
	 */
	public static final byte[] supplementByteArray(byte[] baInput, byte b, int multi) {
		// Rounds the length up to the next multiple of multi, which must not be 0. Length 5 with
		// multi 8 gives 8, and length 8 stays 8.
		byte out[];
		int nLen = baInput.length;
		int nMulti = multi;

		nLen = baInput.length % nMulti;

		nLen = (nMulti - nLen) % nMulti + baInput.length;
		out = new byte[nLen];

		System.arraycopy(baInput, 0, out, 0, baInput.length);

		for (int i = baInput.length; i < out.length; i++)
			out[i] = b;

		return out;
	}

	/**
	 * 将 baInput 的指定位置到指定长度的区域填充制定字符
	 * 
	 * @param ba     字符数组
	 * @param b      需要填充的字符
	 * @param offset 填充的启始位置
	 * @param len    需要填充的长度
	 */
	public static final void fillBytesArray(byte[] ba, byte b, int offset, int len) {
		// offset and len are clamped to the array, so out-of-range values never throw. Offset 10
		// and len 5 on a 12-byte array fill 2 bytes.
		if (ba == null)
			return;

		int i = offset;

		if (i < 0)
			i = 0;
		if (i >= ba.length)
			i = ba.length;

		int n = len;

		if (n < 0)
			n = 0;
		if (n >= (ba.length - i))
			n = ba.length - i;

		for (int j = 0; j < n; j++)
			ba[i + j] = b;
	}

	/**
	 * 将 baInput 全部填充
	 * 
	 * @param ba 字符数组
	 * @param b  需要填充的字符
	 */
	public static final void fillBytesArray(byte[] ba, byte b) {
		Utility.fillBytesArray(ba, b, 0, ba.length);

		return;
	}

	/**
	 * 格式化日期中的日期部分
	 * 
	 * @param dt 被格式化的整数
	 * @return 两位表示的日期
	 */
	private static String formatDate(int dt) {
		// Keeps the last two digits: 5 gives "05" and 2024 gives "24".
		String strRet = "00" + dt;
		strRet = strRet.substring(strRet.length() - 2);

		return strRet;
	}

	/**
	 * 按照预定标记对字符串进行分割
	 * 
	 * @param src   原字符串
	 * @param regix 分隔符
	 * @return 分割出来的字符数组
	 */

	public static String[] split(String src, String regix) {
		Vector array = new Vector();
		int lower = 0;
		int nCursor = src.indexOf(regix);

		while ((nCursor < src.length()) && (nCursor != -1)) {
			String temp = src.substring(lower, nCursor);

			array.addElement(temp);
			lower = nCursor + regix.length();
			nCursor = src.indexOf(regix, nCursor + regix.length());
		}

		array.addElement(src.substring(lower));
		String str[] = new String[array.size()];

		for (int count = 0; count < array.size(); count++) {
			str[count] = (String) array.elementAt(count);
		}

		return str;
	}

	// 十六进制转换

	/**
	 * byte 数组转成 16 进制字符串
	 */
	public static String byte2hex(byte[] baInput) {
		// Each byte becomes two uppercase hex digits. {0x0A, (byte) 0xFF} gives "0AFF".
		int nByteLen = baInput.length;

		String hs = "";
		String stmp = "";

		for (int n = 0; n < nByteLen; n++) {
			stmp = Integer.toHexString(baInput[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}

		return hs.toUpperCase();
	}

	/**
	 * byte数组的前 len 个字节转成16进制字符串
	 */
	public static String byte2hex(byte[] baInput, int len) {
		int nByteLen = baInput.length;
		String hs = "";
		String stmp = "";

		if (len > nByteLen)
			len = nByteLen;

		for (int n = 0; n < len; n++) {
			stmp = Integer.toHexString(baInput[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}

		return hs.toUpperCase();
	}

	/**
	 * 使用空格格式化 16 进制字符串
	 */
	public static String formatToVisualHex(String strInput) {
		// Inserts a space every two characters: "0AFF10" gives "0A FF 10".
		int srclen = strInput.length();
		StringBuffer hexstring = new StringBuffer("");

		// 1 byte = 2 character, 0x fe = fe
		for (int n = 0; n < srclen; n++) {
			if (n > 0 && n < srclen - 1 && n % 2 == 0)
				hexstring.append(" ");
			if (n == srclen - 1)
				hexstring.append(strInput.substring(n));
			else
				hexstring.append(strInput.substring(n, n + 1));
		}

		return hexstring.toString();
	}

	/**
	 * byte 数组转成格式化的 16 进制字符串
	 */
	public static String byte2VisualHex(byte[] baInput) {
		return formatToVisualHex(byte2hex(baInput).trim());
	}

	/**
	 * 16 进制字符的 byte 数组转成 byte 数组
	 * 
	 * @param b 16 进制字符
	 */
	public static byte[] hex2byte(byte[] b) {
		// Unlike hex2byte(String), this throws: IllegalArgumentException for odd length,
		// NumberFormatException for a non-hex pair.
		if ((b.length % 2) != 0)
			throw new IllegalArgumentException("invalid input");

		byte[] b2 = new byte[b.length / 2];

		for (int n = 0; n < b.length; n += 2) {
			String item = new String(b, n, 2);
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}

		return b2;
	}

	/**
	 * 判断输入字符是否是数字
	 */
	public static boolean isDigit(String strInput) {
		// An empty or all-space string returns true, and null returns false.
		boolean bIsDigit = false;

		try {
			String strTmp = strInput.trim();
			for (int n = 0; n < strTmp.length(); n++) {
				if (!Character.isDigit(strTmp.charAt(n)))
					return false;
			}
			return true;
		} catch (Exception e) {
		}

		return bIsDigit;
	}

	/**
	 * 补齐 hexString 到 16 倍数长度
	 */
	public static String hexpad(String hextext, String padchar) {
		StringBuffer hexstring = new StringBuffer(hextext);

		// the bound is re-evaluated as the buffer grows
		for (int i = 0; i < hexstring.length() % 16; i++)
			hexstring.append(padchar);

		return hexstring.toString();
	}

	public static boolean supportFC() {
		// This property is set only where the Java ME FileConnection optional package (JSR 75) is
		// present.
		String versionStr = System.getProperty("microedition.io.file.FileConnection.version");

		return versionStr != null;
	}

	/**
	 * Null arrays throw NullPointerException.
	 */
	public static boolean compare(byte[] arrADF, byte[] ADFs) {
		if (arrADF.length == ADFs.length) {
			for (int i = 0; i < arrADF.length; i++) {
				if (arrADF[i] != ADFs[i]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/** The servers' RSA public key (X.509, Base64); the servers alone hold its private half. */
	private static final String SERVER_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDe3rVQKUw0rX2hb4UA5uyLF5NXHCU3hVHaIh8nQ7uXY8utkvpuXTmKaOJbWCzJJyPCOL2qnx+hKrVw1NeVPbPSOzuqG5VvlaQLPvoLT4s8PxPr2JFZhubxUh17zRHLmPgM3/GQulUM8t7D9/frj/vli1Yvzhz5WR4AI2wVFbKocwIDAQAB";

	/**
	 * Splits at each separator and keeps empty pieces: "a||b" with "|" gives "a", "", "b". Null
	 * gives null.
	 */
	public static String[] splitString(String src, String separator) {
		if (src == null)
			return null;
		Vector<String> parts = new Vector<String>();
		int from = 0;
		for (int at; (at = src.indexOf(separator, from)) >= 0; from = at + separator.length())
			parts.addElement(src.substring(from, at));
		parts.addElement(src.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Pads num with leading zeros to len characters: ("12", 8) gives "00000012". */
	public static String formatNumber(String num, int len) {
		StringBuffer buf = new StringBuffer();
		for (int i = num.length(); i < len; i++)
			buf.append('0');
		return buf.append(num).toString();
	}

	/** An amount in fen as the gateway sends it, "000000012345", shown in yuan: "123.45". */
	public static String formatAmount(String amount) {
		try {
			long fen = Long.parseLong(amount.trim());
			return (fen / 100) + "." + formatNumber("" + (fen % 100), 2);
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	/**
	 * DES (ECB, PKCS5 padding) with an 8-byte key. Mode 1 encrypts the UTF-8 text and gives hex;
	 * mode 0 decrypts hex and gives the text.
	 */
	public static String desOTA(String data, int mode, byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		try {
			if (mode == 1)
				return hexString(cipher.doFinal(data.getBytes("UTF-8")));
			return new String(cipher.doFinal(hex2byte(data)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new GeneralSecurityException(e);
		}
	}

	/** A new random 8-byte session key. */
	public static byte[] randomKey() {
		byte[] key = new byte[8];
		new SecureRandom().nextBytes(key);
		return key;
	}

	/** Encrypts with the servers' public key (RSA, PKCS#1 v1.5); hex. */
	public static String rsaEnCrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.DEFAULT))));
			return hexString(cipher.doFinal(data));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/** XOR of all bytes, the check byte of an OTA frame. */
	public static byte xorSum(byte[] data) {
		byte sum = 0;
		for (int i = 0; i < data.length; i++)
			sum ^= data[i];
		return sum;
	}

	/** The serial number derived from a card serial number: the first 8 bytes of its MD5, hex. */
	public static String myHash(String csn) {
		try {
			byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(csn.getBytes("UTF-8"));
			return byte2hex(md5, 8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The GB2312 bytes of s. */
	public static byte[] getBytesGB(String s) {
		try {
			return s.getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

}
