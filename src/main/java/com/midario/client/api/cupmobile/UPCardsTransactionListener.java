/*
 * Hooks around a transaction; a false from beforeTransaction makes RemotePurchase abort before
 * sending.
 */
package com.midario.client.api.cupmobile;

import com.midario.client.api.smartcard.SmartCardConnectionFailedException;

public interface UPCardsTransactionListener {
	public boolean beforeTransaction() throws SmartCardConnectionFailedException;

	public boolean afterTransaction() throws SmartCardConnectionFailedException;
}
