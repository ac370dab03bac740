/*
 * Checks how card-slot lookup and the bank-card write behave on a card whose every command fails:
 * no free slot is found and the write ends in its result code 3.
 */
package com.midario.client.api.cupmobile;

import static org.junit.Assert.assertEquals;

import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.cmcpa.BankCardInfo;
import com.midario.client.api.smartcard.SmartCardConnection;

import org.junit.Test;

public class CardInfoRetrievalTest {

	@Test
	public void aFailedSlotReadFindsNoFreeSlotAndWritesNothing() throws Exception {
		// a card without the bank-card file: every command answers 6A82
		CardInfoRetrieval retrieval = new CardInfoRetrieval(new Application(new SmartCardConnection() {
			public boolean open() { return true; }
			public void release() {}
			public void close() {}
			public String readSDCardId() { return ""; }
			// Each APDU gets only a two-byte status and no data, so no slot bitmap can be read.
			public byte[] exchangeData(byte[] apdu) { return new byte[] { 0x6A, (byte) 0x82 }; }
		}));
		assertEquals(-1, retrieval.getFirstAvailableCardRcNo());
		assertEquals(3, retrieval.writeBankCard(new BankCardInfo()));
	}
}
