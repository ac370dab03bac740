/*
 * Stand-in for the payment SD card (no device here). The card side of the plain-file transport
 * that PutianProtocol talks to (requests in cpit/CPIT.TXT, replies in cpit/CPITnn.TXT) and, behind
 * it, the CUP-MOBILE application, its state kept in memory, answering the APDUs that ApduCommand
 * builds. StandIns.start() puts a fresh card into each app's files folder (the first root
 * FileUtil.getCardRoot looks at). Its keys are test keys, shared with the Gateway stand-in.
 */
package com.midario.stubs;

import static com.midario.client.api.cmcpa.ApduCommand.*;
import static com.midario.client.api.cmcpa.ApduResponse.*;

import com.midario.client.api.cmcpa.BankCardInfo;
import com.midario.client.api.smartcard.SmartCardIdentifier;
import com.midario.client.api.smartcard.putian.PutianRequestPkg;
import com.midario.client.api.util.Utility;
import com.midario.client.cup.CupMobileActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Card {
	static final String PIN = "123456";
	/** The bank card in record 1 (the default one); the Gateway keeps its account. */
	static final String ACCOUNT = "6222020200112233445";
	static final int KID_MSG = 0x13, KID_MAC = 0x15, KID_GBI = 0x16, KID_DECRYPT = 0x17;
	private static final byte[] AID = Utility.hex2byte("A0000003334355502D4D4F42494C45"); // + "CUP-MOBILE"
	private static final int RECORDS = 10, TRIES = 3;
	/** The time a seen TEMP.TXT is marked with: a new PutianProtocol rewrites it. */
	private static final long SEEN = 1000;
	private static volatile Card inserted;
	private static Thread reader;

	private final File dir, request, temp;
	private int replyNo;
	private byte[] pin = Utility.hex2byte(PIN);
	private int tries = TRIES;
	private boolean verified;
	/** SFI 1 holder info, 2 card serial number, 3 default record. */
	private final byte[][] files = { null, Arrays.copyOf(Utility.getBytesGB("张三 110101199001011234"), 64),
			Utility.hex2byte("86100000000000012345"), { 1 } };
	private final byte[][] records = new byte[RECORDS + 1][];
	private byte[] session, chain;
	private int kid;

	/** A fresh card into the files folder root; the reader thread serves the last one put in. */
	static synchronized void insert(File root) throws Exception {
		inserted = new Card(root);
		// a device's app process starts with no card session and no card root found: forget the
		// last test app's
		CupMobileActivity.ClearCupMobileActivity();
		Field cached = SmartCardIdentifier.class.getDeclaredField("cardRoot");
		cached.setAccessible(true);
		cached.set(null, null);
		if (reader == null) {
			reader = new Thread(Card::serve, "card");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private Card(File root) throws IOException {
		dir = new File(root, "cpit");
		dir.mkdirs();
		request = new File(dir, "CPIT.TXT");
		temp = new File(root, "TEMP.TXT");
		Files.write(new File(dir, "cpit.txt").toPath(), AID);
		new FileOutputStream(request).close();
		BankCardInfo bci = new BankCardInfo();
		bci.setName("工资卡");
		bci.setCardNo(ACCOUNT);
		bci.setTrack2("37" + ACCOUNT + "D25122010000000000F");
		bci.setValidDate("2512");
		records[1] = bci.toByteArray();
	}

	private static void serve() {
		while (true) {
			try {
				Card card = inserted;
				if (card != null)
					card.poll();
				Thread.sleep(5);
			} catch (Exception e) {
				// no card folder (removed) or a request still being written: look again
			}
		}
	}

	/** A complete request (u16 length, flag 53AC, serial, command, APDU) gets the next reply file. */
	private void poll() throws IOException {
		byte[] req = Files.readAllBytes(request.toPath());
		ByteBuffer in = ByteBuffer.wrap(req);
		if (req.length < 8 || in.getShort(2) != 0x53AC || in.getShort(0) < 8 || in.getShort(0) > req.length)
			return;
		new FileOutputStream(request).close();
		if (temp.lastModified() != SEEN) {
			replyNo = 0; // a new PutianProtocol: replies count from 01 again
			temp.setLastModified(SEEN);
		}
		replyNo = replyNo % 252 + 1;
		boolean apdu = in.getShort(6) == PutianRequestPkg.CMD_SSC_APDU;
		byte[] resp = new byte[0];
		try {
			if (apdu)
				resp = exchange(Arrays.copyOfRange(req, 8, in.getShort(0)));
		} catch (RuntimeException e) { // too short, or shorter than its Lc
			resp = sw(RSP_STATUS_LC_LENGTH_ERROR);
		}
		ByteBuffer out = ByteBuffer.allocate(8 + resp.length);
		out.putShort((short) (8 + resp.length)).putShort((short) 0xAC53).putShort(in.getShort(4))
				.putShort((short) (apdu ? 0 : 1)).put(resp);
		Files.write(new File(dir, String.format("CPIT%02X.TXT", replyNo)).toPath(), out.array());
	}

	/** The response (data and status word) to one APDU: CLA INS P1 P2 [Lc data] [Le]. */
	byte[] exchange(byte[] a) {
		int ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF, le = -1;
		byte[] data = new byte[0];
		if (a.length == 5)
			le = a[4] & 0xFF;
		else if (a.length > 5) {
			data = Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF));
			le = a.length > 5 + data.length ? a[5 + data.length] & 0xFF : -1;
		}
		if (!verified && (ins == UPDATE_BINARY || ins == BANK_CARD_INFO || ins == UPDATE_RECORD || ins == RENAME))
			return sw(RSP_STATUS_NOT_SATISFIED_WITH_SECURITY_CONDITION);
		byte[] record = p1 <= RECORDS ? records[p1] : null;
		switch (ins) {
		case SELECT:
			if (!Arrays.equals(data, AID))
				return sw(RSP_STATUS_FILE_NOT_FOUND);
			verified = false;
			session = null;
			// version 1.0, RECORDS bank-card records
			return sw(RSP_STATUS_SUCCESS, 0x70, 6, 0x51, 1, 0x10, 0x52, 1, RECORDS);
		case VERIFY:
		case CHANGE_PIN:
			if (tries == 0)
				return sw(RSP_STATUS_SD_CARD_LOCKED);
			int ff = 0; // VERIFY: the PIN padded with FF; CHANGE_PIN: the old PIN, FF, the new one
			while (ff < data.length && data[ff] != (byte) 0xFF)
				ff++;
			if (ins == CHANGE_PIN && ff == data.length)
				return sw(RSP_STATUS_LC_LENGTH_ERROR);
			byte[] given = Arrays.copyOf(data, ins == VERIFY ? data.length : ff);
			while (given.length > 0 && given[given.length - 1] == (byte) 0xFF)
				given = Arrays.copyOf(given, given.length - 1);
			verified = Arrays.equals(given, pin);
			if (!verified)
				return sw((short) (RSP_STATUS_PIN_FAILED_00 + --tries));
			tries = TRIES;
			if (ins == CHANGE_PIN)
				pin = Arrays.copyOfRange(data, ff + 1, data.length);
			return sw(RSP_STATUS_SUCCESS);
		case READ_BINARY:
		case UPDATE_BINARY:
			byte[] file = (p1 & 0x1F) < files.length ? files[p1 & 0x1F] : null;
			if (file == null || ins == UPDATE_BINARY && (p1 & 0x1F) == 2)
				return sw(file == null ? RSP_STATUS_FILE_NOT_FOUND : RSP_STATUS_NOT_SATISFIED_WITH_SECURITY_CONDITION);
			int n = ins == UPDATE_BINARY ? data.length : le == 0 ? file.length - p2 : le;
			if (p2 + n > file.length)
				return sw(RSP_STATUS_BAD_PARAM);
			if (ins == UPDATE_BINARY)
				System.arraycopy(data, 0, file, p2, n);
			return sw(RSP_STATUS_SUCCESS, Arrays.copyOfRange(file, p2, ins == UPDATE_BINARY ? p2 : p2 + n));
		case READ_RECORD: // the slot bitmap: record i is bit 16 - i, clear when the record is there
			int bits = 0xFFFF;
			for (int i = 1; i <= RECORDS; i++)
				if (records[i] != null)
					bits &= ~(1 << (16 - i));
			return sw(RSP_STATUS_SUCCESS, bits >> 8, bits);
		case BANK_CARD_INFO: // the record and its process key, made from the date sent
			if (record == null)
				return sw(RSP_STATUS_RECORD_NOT_FOUND);
			return data.length != 8 ? sw(RSP_STATUS_LC_LENGTH_ERROR)
					: sw(RSP_STATUS_SUCCESS, record, des(key(KID_GBI), data, Cipher.ENCRYPT_MODE));
		case UPDATE_RECORD: // a record of FF bytes is erased
			if (p1 < 1 || p1 > RECORDS || data.length != 108)
				return sw(p1 < 1 || p1 > RECORDS ? RSP_STATUS_RECORD_NOT_FOUND : RSP_STATUS_LC_LENGTH_ERROR);
			records[p1] = data;
			for (byte b : data)
				if (b != (byte) 0xFF)
					return sw(RSP_STATUS_SUCCESS);
			records[p1] = null;
			return sw(RSP_STATUS_SUCCESS);
		case RENAME:
			if (record == null || data.length > 20)
				return sw(record == null ? RSP_STATUS_RECORD_NOT_FOUND : RSP_STATUS_LC_LENGTH_ERROR);
			System.arraycopy(data, 0, record, 0, data.length);
			return sw(RSP_STATUS_SUCCESS);
		case DES_INIT: // a session key from the key kid and the data (submit time and 80)
			if (p1 < KID_MSG || p1 > KID_DECRYPT || data.length != 8)
				return sw(data.length != 8 ? RSP_STATUS_LC_LENGTH_ERROR : RSP_STATUS_KEY_NOT_FOUND);
			kid = p1;
			session = sessionKey(kid, data);
			chain = new byte[8];
			return sw(RSP_STATUS_SUCCESS);
		case DES_CRYPT:
			if (session == null || data.length == 0 || data.length % 8 != 0)
				return sw(session == null ? RSP_STATUS_NOT_SATISFIED_WITH_USE_CONDITION : RSP_STATUS_LC_LENGTH_ERROR);
			if (kid != KID_MAC)
				return sw(RSP_STATUS_SUCCESS, des(session, data, kid == KID_DECRYPT ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE));
			// MAC, P1: 4 the first block, 2 more blocks follow
			chain = mac(session, (p1 & 4) != 0 ? new byte[8] : chain, data);
			return (p1 & 2) != 0 ? sw(RSP_STATUS_SUCCESS) : sw(RSP_STATUS_SUCCESS, chain);
		default:
			return sw(RSP_STATUS_CLA_ERROR);
		}
	}

	/** Data (byte arrays and single bytes) followed by the status word. */
	private static byte[] sw(short sw, Object... data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object d : data)
			if (d instanceof byte[])
				out.write((byte[]) d, 0, ((byte[]) d).length);
			else
				out.write((Integer) d);
		out.write(sw >> 8);
		out.write(sw);
		return out.toByteArray();
	}

	/** The test master key kid. */
	static byte[] key(int kid) {
		byte[] key = "CUPTEST0".getBytes();
		key[7] = (byte) kid;
		return key;
	}

	/** The session key of master key kid for this init data: the master key over it. */
	static byte[] sessionKey(int kid, byte[] init) {
		return des(key(kid), init, Cipher.ENCRYPT_MODE);
	}

	/** DES, ECB, no padding. */
	static byte[] des(byte[] key, byte[] data, int mode) {
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(mode, new SecretKeySpec(key, "DES"));
			return des.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The DES CBC-MAC of data, chained on from chain. */
	static byte[] mac(byte[] key, byte[] chain, byte[] data) {
		for (int i = 0; i < data.length; i += 8) {
			byte[] block = Arrays.copyOfRange(data, i, i + 8);
			for (int j = 0; j < 8; j++)
				block[j] ^= chain[j];
			chain = des(key, block, Cipher.ENCRYPT_MODE);
		}
		return chain;
	}
}
