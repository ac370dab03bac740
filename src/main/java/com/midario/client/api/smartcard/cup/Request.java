/*
 * Builds one outgoing frame: a 2-byte header, 2-byte request code, 2-byte length, optional data
 * and one LRC byte. Callers set the parts, then call toByteArray, which gives null and sets
 * getErrorMsg on failure.
 */
package com.midario.client.api.smartcard.cup;

public class Request {
	/** 报文定长报文以文本+LRC 方式传递 **/
	/** 通讯协议头 **/
	private byte[] ssc;
	/** 业务请求代码 **/
	private byte[] commandCode;
	/** 业务请求包长度 **/
	private byte[] commandLen;
	/** 业务请求包数据区 **/
	private byte[] command;
	/** LRC **/
	private byte lrc;

	private String errorMsg;

	public Request() {

	}

	public byte[] toByteArray() {
		try {
			int len = 7;
			if (command != null) {
				len += command.length;
			}

			// The result is always 512 bytes: the frame fills the first 7 plus command-length
			// bytes and zeros follow. A command over 505 bytes overruns the buffer, and the catch
			// returns null.
			byte[] buf = new byte[512];
			int offset = 0;
			int count = 2;
			for (int i = 0; i < count; i++) {
				buf[offset + i] = ssc[i];
			}
			offset += count;

			count = 2;
			for (int i = 0; i < count; i++) {
				buf[offset + i] = commandCode[i];
			}
			offset += count;

			count = 2;
			for (int i = 0; i < count; i++) {
				// commandLen is copied as given, not derived from command, so the caller must keep
				// them in step; each header needs at least 2 bytes.
				buf[offset + i] = commandLen[i];
			}
			offset += count;

			if (command != null) {
				count = command.length;
				for (int i = 0; i < count; i++) {
					buf[offset + i] = command[i];
				}
				offset += count;
			}

			int end = offset;
			// The LRC is the XOR of every earlier frame byte: header 02 00, code 00 01, length 00
			// 00 and no data give 03.
			lrc = buf[0];
			for (int i = 1; i < end; i++) {
				lrc ^= buf[i];
			}
			buf[offset] = lrc;
			offset++;
			return buf;
		} catch (Exception ex) {
			errorMsg = "toByteArray failed:" + ex.getMessage();
			return null;
		}
	}

	public byte[] getCommand() {
		return command;
	}

	public void setCommand(byte[] command) {
		this.command = command;
	}

	public byte[] getCommandCode() {
		return commandCode;
	}

	public void setCommandCode(byte[] commandCode) {
		this.commandCode = commandCode;
	}

	public byte[] getCommandLen() {
		return commandLen;
	}

	public void setCommandLen(byte[] commandLen) {
		this.commandLen = commandLen;
	}

	public byte[] getSsc() {
		return ssc;
	}

	public void setSsc(byte[] ssc) {
		this.ssc = ssc;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public byte getLrc() {
		return lrc;
	}
}
