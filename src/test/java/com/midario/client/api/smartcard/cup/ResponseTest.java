package com.midario.client.api.smartcard.cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseTest {

	@Test
	public void aDataLengthOver127IsRead() {
		// ssc, status, length 00 C8, 200 data bytes (zeros), LRC (the XOR of all before it)
		byte[] frame = new byte[6 + 200 + 1];
		frame[5] = frame[206] = (byte) 200;
		Response response = new Response();
		assertTrue(response.getErrorMsg(), response.parse(frame));
		assertEquals(200, response.getRespData().length);
	}

	@Test
	public void aDataLengthOver255IsRead() {
		// length 01 2C: 300 data bytes
		byte[] frame = new byte[6 + 300 + 1];
		frame[4] = 0x01;
		frame[5] = 0x2C;
		frame[306] = 0x01 ^ 0x2C;
		Response response = new Response();
		assertTrue(response.getErrorMsg(), response.parse(frame));
		assertEquals(300, response.getRespData().length);
	}
}
