package com.midario.client.util;

import com.midario.client.api.util.Utility;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's hashes, DES, MACs and its session key with the app server.
 * <p>
 * Session key: the first app-server request carries a random seed (16 hex digits) encrypted with
 * the server's RSA key; the seed's 8 bytes are the session key from then on. The server answers
 * with the MD5 of the seed, which confirms it; any other answer drops the seed and the next request
 * sends a new one. DES and MAC without a key of their own use the session key, or the device's
 * local key while there is none.
 */
public class SecureManager {
	/** The device's own key (sec.localDes, the stored PIN). */
	private static final byte[] LOCAL_KEY = { 0x3A, (byte) 0xC5, 0x19, 0x6E, (byte) 0x82, 0x4D, (byte) 0xF0, 0x27 };

	private String seed = null;
	private boolean confirmed = false;

	/** Hex MD5 of the UTF-8 text. */
	public String Md5(String s) {
		try {
			return Utility.hexString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/** flag 1 encrypts text to hex, 0 decrypts hex to text; key null means the session key. */
	public String Des(String s, int flag, String key) {
		return des(s, flag, key == null ? sessionKey() : keyBytes(key));
	}

	/** DES with the device's local key. */
	public String Cupdes(String s, int flag) {
		return des(s, flag, LOCAL_KEY);
	}

	/**
	 * DES-CBC MAC (zero IV, zero padding) of the UTF-8 text, hex; key null means the session key.
	 */
	public String Mac(String s, String key) {
		try {
			byte[] data = Utility.supplementByteArray(s.getBytes("UTF-8"), (byte) 0, 8);
			if (data.length == 0)
				data = new byte[8];
			Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key == null ? sessionKey() : keyBytes(key), "DES"),
					new IvParameterSpec(new byte[8]));
			byte[] out = cipher.doFinal(data);
			return Utility.byte2hex(Arrays.copyOfRange(out, out.length - 8, out.length));
		} catch (Exception e) {
			return null;
		}
	}

	/** The signature of an app-server reply: its CRC32, 8 hex digits. */
	public String CalcCRC(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return Utility.formatNumber(Long.toHexString(crc.getValue()), 8).toUpperCase();
	}

	/** The seed to send while none is confirmed, else null. */
	public synchronized String Is_NeedCreateSeed() {
		if (confirmed)
			return null;
		if (seed == null)
			seed = Utility.hexString(Utility.randomKey());
		return seed;
	}

	public String rsaEnCrypt(byte[] data) {
		return Utility.rsaEnCrypt(data);
	}

	/** The server's answer to the seed it was sent: the seed's MD5 confirms it. */
	public synchronized void ReSetSecure(String answer) {
		if (seed != null && answer != null && answer.equalsIgnoreCase(Md5(seed)))
			confirmed = true;
		else {
			seed = null;
			confirmed = false;
		}
	}

	private synchronized byte[] sessionKey() {
		return seed != null ? Utility.hex2byte(seed) : LOCAL_KEY;
	}

	/** A key given as text: its first 8 UTF-8 bytes, zero-padded. */
	private static byte[] keyBytes(String key) {
		byte[] k = new byte[8];
		try {
			byte[] b = key.getBytes("UTF-8");
			System.arraycopy(b, 0, k, 0, Math.min(8, b.length));
		} catch (UnsupportedEncodingException e) {
		}
		return k;
	}

	private static String des(String s, int flag, byte[] key) {
		try {
			return Utility.desOTA(s, flag, key);
		} catch (Exception e) {
			return null;
		}
	}
}
