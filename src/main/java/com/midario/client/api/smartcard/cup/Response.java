/*
 * Parses an incoming frame laid out like Request's: a 2-byte header, 2-byte status, 2-byte length,
 * that many data bytes and an LRC byte. parse gives false, with getErrorMsg set, on null input, a
 * buffer too short for the stated length, or a check byte that does not match.
 */
package com.midario.client.api.smartcard.cup;

public class Response {
	/** 通讯协议头 **/
	private byte[] ssc;
	/** 业务响应码 **/
	private byte[] commStatusCode;
	/** 响应数据包 **/
	private byte[] respData;
	/** 响应数据包长度 **/
	private byte[] respDataLen;
	/** LRC **/
	private byte lrc = 0; // 通讯校验码 LRC

	private String errorMsg;

	public Response() {

	}

	public boolean parse(byte[] data) {
		try {
			if (data == null) {
				errorMsg = "buffer is null";
				return false;
			}

			int offset = 0;
			int count = 2;
			ssc = new byte[count];
			for (int i = 0; i < ssc.length; i++) {
				ssc[i] = data[offset + i];
			}
			offset += ssc.length;

			count = 2;
			commStatusCode = new byte[count];
			for (int i = 0; i < commStatusCode.length; i++) {
				commStatusCode[i] = data[offset + i];
			}
			offset += commStatusCode.length;

			count = 2;
			respDataLen = new byte[count];
			for (int i = 0; i < respDataLen.length; i++) {
				respDataLen[i] = data[offset + i];
			}
			offset += respDataLen.length;

			// The length is big-endian and unsigned, so bytes 01 02 give 258. respData is assigned
			// only when the length is above zero.
			count = (respDataLen[0] & 0xFF) * 256 + (respDataLen[1] & 0xFF);
			if (count > 0) {
				respData = new byte[count];
				for (int i = 0; i < count; i++) {
					respData[i] = data[offset + i];
				}
				offset += count;
			}

			int end = offset;
			// The XOR covers every byte before the check byte, which must equal data[offset]; any
			// bytes after it are ignored.
			lrc = data[0];
			for (int i = 1; i < end; i++) {
				lrc ^= data[i];
			}

			if (lrc != data[offset]) {
				errorMsg = "lrc错误";
				return false;
			}
		} catch (Exception ex) {
			errorMsg = "parse failed:" + ex.getMessage();
			return false;
		}

		return true;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public byte[] getRespData() {
		return respData;
	}

	public byte[] getRespDataLen() {
		return respDataLen;
	}

	public byte[] getSsc() {
		return ssc;
	}

	public byte[] getCommStatusCode() {
		return commStatusCode;
	}

	public byte getLrc() {
		return lrc;
	}
}
