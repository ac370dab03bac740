package com.midario.client.ui;

public class UIInfor
{
	/**
	 * A compile-time constant that is always true.
	 */
	public static final boolean IfTimerTask = true;
}
