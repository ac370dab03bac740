/*
 * Abstract base for a card connection: open, release and close it, read the card's identifier, and
 * exchange raw command bytes with it. getRespResult returns 0 unless a subclass overrides it.
 */
package com.midario.client.api.smartcard;

/**
 * 智能卡连接设备基类，定义卡片和手机交互过程中需要的函数。
 */
public abstract class SmartCardConnection {
	public abstract boolean open();
	
	public abstract void release();
	
	public abstract void close();

	public short getRespResult(){
		return 0;
	}
	
	public abstract String readSDCardId() throws SmartCardConnectionFailedException;

	public abstract byte[] exchangeData(byte[] cmdBuffer) throws SmartCardConnectionFailedException;
}
