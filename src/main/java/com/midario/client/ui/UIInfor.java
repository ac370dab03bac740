/*
 * Holds one constant flag, IfTimerTask, set to true.
 */
package com.midario.client.ui;

public class UIInfor
{
	public static final boolean IfTimerTask = true;
}
