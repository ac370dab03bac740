package com.midario.client.api.net.iso8583;

import static org.junit.Assert.assertEquals;

import com.midario.sft.AppTestCase;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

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

	@Test
	public void readTakesAMessageThatComesInPieces() throws Exception {
		// a network stream gives at most a few bytes per read
		String message = "0810" + "2000000000000000" + "393030303030";
		ISO8583Package p = new ISO8583Package();
		p.read(new FilterInputStream(new ByteArrayInputStream(message.getBytes("US-ASCII"))) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 5));
			}
		});
		assertEquals("900000", p.getData().rawget("processCode"));
	}

	@Test
	public void aFieldAbove64IsPackedWithTheSecondaryBitmap() throws Exception {
		// as pack sets the bitmap of its fields
		Bitmap bitmap = new Bitmap();
		bitmap.setBitmap(3);
		bitmap.setBitmap(70);
		assertEquals("A0000000000000000400000000000000", bitmap.getBitmap());
	}
}
