package com.midario.client.api.net.iso8583;

/**
 * One field of an ISO8583 message to pack: its name in def8583, its value and its bitmap index.
 */
public class ISO8583Data {
	private String name;
	private Object data;
	private int bitmapIndex;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getBitmapIndex() {
		return bitmapIndex;
	}

	public void setBitmapIndex(int bitmapIndex) {
		this.bitmapIndex = bitmapIndex;
	}
}
