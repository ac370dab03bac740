package com.midario.client.api.net.iso8583;

import static org.junit.Assert.assertEquals;

import com.midario.sft.AppTestCase;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ISO8583PackageTest extends AppTestCase {

	@Test
	public void readSkipsASecondaryBitmap() throws Exception {
		// bit 1 (secondary bitmap present) and bit 3 (processCode), then an empty secondary bitmap
		String message = "0810" + "A000000000000000" + "0000000000000000" + "393030303030";
		ISO8583Package p = new ISO8583Package();
		p.read(new ByteArrayInputStream(message.getBytes("US-ASCII")));
		assertEquals("0810", p.getMessageType());
		assertEquals("900000", p.getData().rawget("processCode"));
	}
}
