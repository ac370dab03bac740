package com.midario.client.api.cmcpa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds the APDUs of the CUP-MOBILE card application: CLA INS P1 P2 [Lc data] [Le].
 * <p>
 * select 00 A4, verify 00 20, change PIN 80 5E, read binary 00 B0 and update binary 00 D6 (P1 =
 * 0x80 | SFI, P2 = offset), bank-card file entry 00 B2 (read record of SFI 1), bank-card info
 * 80 F8 (the record and its process key), update record 00 DC (P2 = SFI &lt;&lt; 3 | 4), rename
 * 80 D4, DES init 80 1A (P1 = key id, P2 = key index) and DES crypt 80 FA (P1 = mode).
 * The card stand-in (stubs/host) answers these constants.
 */
public final class ApduCommand {
	/** CLA of the ISO commands and of the card application's own ones. */
	public static final int CLA_ISO = 0x00, CLA_CUP = 0x80;
	/** INS of each command. */
	public static final int SELECT = 0xA4, VERIFY = 0x20, CHANGE_PIN = 0x5E, READ_BINARY = 0xB0,
			UPDATE_BINARY = 0xD6, READ_RECORD = 0xB2, BANK_CARD_INFO = 0xF8, UPDATE_RECORD = 0xDC,
			RENAME = 0xD4, DES_INIT = 0x1A, DES_CRYPT = 0xFA;

	public byte[] select(int p1, byte[] aid) throws IOException {
		return build(CLA_ISO, SELECT, p1, 0x00, aid, -1);
	}

	public byte[] verify(byte[] pin) throws IOException {
		return build(CLA_ISO, VERIFY, 0x00, 0x00, pin, -1);
	}

	/** The old and the new PIN, separated by FF. */
	public byte[] changePin(int p1, byte[] oldPin, byte[] newPin) throws IOException {
		byte[] data = new byte[oldPin.length + 1 + newPin.length];
		System.arraycopy(oldPin, 0, data, 0, oldPin.length);
		data[oldPin.length] = (byte) 0xFF;
		System.arraycopy(newPin, 0, data, oldPin.length + 1, newPin.length);
		return build(CLA_CUP, CHANGE_PIN, p1, 0x00, data, -1);
	}

	public byte[] readBinary(int sfi, int offset, int len) throws IOException {
		return build(CLA_ISO, READ_BINARY, 0x80 | sfi, offset, null, len);
	}

	public byte[] updateBinary(int sfi, int offset, byte[] data) throws IOException {
		return build(CLA_ISO, UPDATE_BINARY, 0x80 | sfi, offset, data, -1);
	}

	/** The 2-byte slot bitmap, record p1 of SFI 1. */
	public byte[] getBankCardFileEntry(int p1, byte[] data) throws IOException {
		return build(CLA_ISO, READ_RECORD, p1, 0x0C, data, 2);
	}

	public byte[] getBankCardInfo(int record, byte[] date) throws IOException {
		return build(CLA_CUP, BANK_CARD_INFO, record, 0x00, date, 0);
	}

	public byte[] updateRecord(int record, int sfi, byte[] data) throws IOException {
		return build(CLA_ISO, UPDATE_RECORD, record, (sfi << 3) | 4, data, -1);
	}

	public byte[] rename(int record, byte[] name) throws IOException {
		return build(CLA_CUP, RENAME, record, 0x00, name, -1);
	}

	public byte[] initForDEScrypt(int kid, int keyIndex, byte[] data) throws IOException {
		return build(CLA_CUP, DES_INIT, kid, keyIndex, data, -1);
	}

	public byte[] desCrypt(byte mode, byte[] data) throws IOException {
		return build(CLA_CUP, DES_CRYPT, mode, 0x00, data, -1);
	}

	/** le -1: none. Lc and Le take one byte, so data longer than 255 bytes is refused. */
	private static byte[] build(int cla, int ins, int p1, int p2, byte[] data, int le) throws IOException {
		if (data != null && data.length > 255)
			throw new IOException("data too long: " + data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cla);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		if (data != null) {
			out.write(data.length);
			out.write(data);
		}
		if (le >= 0)
			out.write(le);
		return out.toByteArray();
	}
}
