/*
 * Runs the cup library's card jobs from Lua scripts and checks what they leave in script globals.
 * The card's state, such as the PIN, the tries left and the bank card list, carries from one call
 * to the next within a test, so the order of calls in each script matters. Results are joined with
 * commas through table.concat, so one assertion checks every return code in call order.
 */
package com.midario.client.cup;

import static org.junit.Assert.assertEquals;

import com.midario.client.api.file.FileUtil;
import com.midario.client.api.util.Utility;
import com.midario.sft.AppTestCase;

import org.junit.Test;

/** The card jobs from a script, with the stand-in card (stubs/host Card). */
public class CupLibTest extends AppTestCase {
	private static final String CSN = "86100000000000012345";

	@Test
	public void sessionAndSerialNumbers() throws Exception {
		lua("s = cup.start(); cup.stop(); csn, card = cup.getCSN(), cup.getCSN(true)"
				+ " sn, hpid = cup.getSN(), cup.getHPID()");
		assertEquals("0", global("s"));
		assertEquals(CSN, global("csn"));
		assertEquals(CSN, global("card"));
		assertEquals(Utility.myHash(CSN), global("sn"));
		assertEquals(CSN, global("hpid"));
	}

	@Test
	public void pinVerifiedChangedAndLocked() throws Exception {
		lua("r = {cup.verifyPin('123456'), cup.changePin('2468', '123456'), cup.verifyPin('2468'),"
				// wrong: 30 + the tries left, 2, 1, 0; then even the right PIN finds the card locked
				+ " cup.verifyPin('123456'), cup.verifyPin('1111'), cup.verifyPin('0000'), cup.verifyPin('2468')}"
				+ " r = table.concat(r, ',')");
		assertEquals("0,0,0,32,31,30,6", global("r"));
	}

	@Test
	public void bankCards() throws Exception {
		// list gives each card as id, name, card number, a star on the default card and a
		// semicolon; in the expectation below the default card comes first.
		lua("function list() local s = '' for _, c in ipairs(cup.readBankCards()) do"
				+ " s = s .. c.id .. c.name .. c.cardNo .. (c.default and '*' or '') .. ';' end return s end"
				+ " r = {cup.getBankCardRoom(), cup.verifyPin('123456'), list(),"
				+ " cup.writeBankCard({cardNo = '6225880011223344', track2 = '166225880011223344', track3 = ''}),"
				+ " cup.getBankCardRoom(), list(), cup.setDefaultBankCard('2'), list(), cup.editBankCardName('2', '信用卡'),"
				+ " cup.editBankCardName('1', '信用卡'), cup.deleteBankCards('1'), list()}"
				+ " r = table.concat(r, ',')");
		// Renaming card 1 to the name card 2 already holds answers 5 while the other edits answer
		// 0; deleting card 1 leaves only card 2, renamed and default.
		assertEquals("2,0,1工资卡6222020200112233445*;,0,3,1工资卡6222020200112233445*;2银联卡6225880011223344;,"
				+ "0,2银联卡6225880011223344*;1工资卡6222020200112233445;,0,5,0,2信用卡6225880011223344*;", global("r"));
		// a new session reads them back from the card
		CupMobileActivity.ClearCupMobileActivity();
		lua("cup.verifyPin('123456') r = list()");
		assertEquals("2信用卡6225880011223344*;", global("r"));
	}

	@Test
	public void aBankCardWrittenBeforeAnyReadIsListedWithItsName() throws Exception {
		// 21 bytes in GB2312: the card keeps 20, so the last whole character goes
		lua("cup.verifyPin('123456') r = cup.writeBankCard({name = 'a' .. string.rep('银', 10),"
				+ " cardNo = '6225880011223344', track2 = '166225880011223344', track3 = ''})"
				+ " for _, c in ipairs(cup.readBankCards()) do r = r .. ',' .. c.id .. c.name end");
		// Worked bytes: 'a' plus ten two-byte characters is 1 + 20 = 21, and keeping 20 would
		// split the tenth character, so 19 bytes remain: 'a' and nine characters.
		assertEquals("0,1工资卡,2a" + "银".repeat(9), global("r"));
	}

	@Test
	public void rawCommandsAnswerTheIndexOfTheFirstFailure() throws Exception {
		// The first two hex digits give the number of commands, and each command is preceded by
		// its length in hex digits: 28 is 40 for the first command and 0A is 10 for the last.
		lua("local select = '28' .. '00A404000FA0000003334355502D4D4F42494C45'"
				+ " r = cup.execApdu('02' .. select .. '0A00B082000A') .. ','"
				+ " .. cup.execApdu('03' .. select .. '1A0020000008111111FFFFFFFFFF' .. '0A00B082000A')");
		assertEquals("0,2", global("r"));
	}

	@Test
	public void withNoCardTheJobsTakeTheirErrorPaths() throws Exception {
		// With the card directory deleted, start, verifyPin and execApdu answer 1, getBankCardRoom
		// answers -1, and the serial numbers come back empty.
		FileUtil.delete(FileUtil.getCardRoot() + "cpit");
		// no connection was made: the jobs that use it answer the card error
		lua("csn, hpid = cup.getCSN(), cup.getHPID() s = cup.start() cup.stop()"
				+ " r = table.concat({s, cup.verifyPin('123456'), cup.getBankCardRoom(), cup.getCSN(true),"
				+ " cup.execApdu('01' .. '0A00B082000A')}, ',')");
		assertEquals("", global("csn"));
		assertEquals("", global("hpid"));
		assertEquals("1,1,-1,,1", global("r"));
	}
}
