/*
 * Builds the 8-byte request header as four big-endian shorts: data length, flag, serial and
 * command. The default length of 8 describes a header with no payload.
 */
package com.midario.client.api.smartcard.putian;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PutianRequestHead {
	
	
	private short flag = 21420;
	private short data_length = 8;
	private short serial = 0;
	private short command = 0;
	
	public PutianRequestHead(){
		
	}
	
	public void setDataLength(short len){
		this.data_length = len;
	}
	
	public void setFlag(short f){
		this.flag = f;
	}
	
	public void setSerial(short s){
		this.serial = s;
	}
	
	public void setCommand(short cmd){
		this.command = cmd;
	}
	
	public byte[] toByteArray()throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
		DataOutputStream dos = new DataOutputStream(bos);
		// The byte order differs from the field order: length comes first, then flag, serial and
		// command.
		dos.writeShort(data_length);
		dos.writeShort(flag);
		dos.writeShort(serial);
		dos.writeShort(command);
		dos.flush();
		byte[] data = bos.toByteArray();
		dos.close();
		bos.close();
		return data;
	}
	
	
}
