/*
 * Callback contract for delivering a numbered UI action with its payload.
 */
package com.midario.client.ui;

public interface UiAction {
	public void doUiAction(int actionid, Object action);

}
