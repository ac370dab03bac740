/*
 * Checked exception for failed card communication. The no-argument form supplies a fixed message
 * asking whether the device is inserted or damaged.
 */
package com.midario.client.api.smartcard;

public class SmartCardConnectionFailedException extends Exception {

	public SmartCardConnectionFailedException(String msg) {
		super(msg);
	}

	public SmartCardConnectionFailedException() {
		super("魔盾通讯失败！请检查魔盾是否插入或是否已损坏。");
	}
}
