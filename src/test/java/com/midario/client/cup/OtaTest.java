/*
 * Sends OTA messages through cup.doOTA from Lua and checks the reply table it returns, how its
 * fields are encoded and what reaches the log. The log test registers an extra appender with
 * LogManager that copies the text of each message it receives into a buffer before the exchange
 * runs.
 */
package com.midario.client.cup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.midario.client.api.util.Utility;
import com.midario.client.log.Appender;
import com.midario.client.log.LogManager;
import com.midario.client.log.LoggingEvent;
import com.midario.sft.AppTestCase;

import org.junit.Test;

import se.krka.kahlua.vm.LuaTable;

public class OtaTest extends AppTestCase {

	@Test
	public void otaExchangeGivesBackTheReplyFields() throws Exception {
		lua("r = cup.doOTA{messageType = '0800', cardNo = '6222021234567890', processCode = '900000',"
				+ " traceNo = '000123', terminalId = 'T0000001', addData = '更新 app'}");
		LuaTable r = (LuaTable) global("r");
		assertNull(r.rawget("errCode"));
		assertEquals("00", r.rawget("responseCode"));
		// every field of the request comes back, whatever the table's order
		assertEquals("6222021234567890", r.rawget("cardNo"));
		assertEquals("900000", r.rawget("processCode"));
		assertEquals("000123", r.rawget("traceNo"));
		assertEquals("T0000001", r.rawget("terminalId"));
		assertEquals("更新 app", r.rawget("addData"));
		// refNo is not part of the request; the reply gives it as a 12-character text.
		assertEquals(12, ((String) r.rawget("refNo")).length());
	}

	@Test
	public void aListFieldCountsTheBytesOfEachText() throws Exception {
		// a table value is sent as a length byte and the UTF-8 bytes of each text
		lua("r = cup.doOTA{messageType = '0800', processCode = '900000', terminalId = 'T0000001', addData = {'更新', 'ab'}}");
		// Worked bytes: 06 counts the six UTF-8 bytes of the two characters that follow, and 02
		// counts the two bytes of 'ab', 6162.
		assertEquals("06E69BB4E696B0026162", ((LuaTable) global("r")).rawget("addData"));
	}

	@Test
	public void theCardNumberStaysOutOfTheLog() throws Exception {
		// Collects the text of each logged event so it can be searched after the exchange.
		StringBuffer log = new StringBuffer();
		LogManager.getLogManager().addAppender(new Appender() {
			public void doAppend(LoggingEvent event) { log.append(event.getMsg()).append('\n'); }
			public void close() {}
			public void setAppenderLogLevel(int level) {}
			public int getAppenderLogLevel() { return 0; }
		});
		lua("r = cup.doOTA{messageType = '0800', cardNo = '6222021234567890', processCode = '900000',"
				+ " traceNo = '000125', terminalId = 'T0000001'}");
		assertEquals("00", ((LuaTable) global("r")).rawget("responseCode"));
		// the packet holds the card number as the hex of its text
		assertFalse(log.toString(), log.toString().contains(Utility.hexString("6222021234567890".getBytes("UTF-8"))));
	}

	@Test
	public void aRefusedMessageGivesTheErrorTable() throws Exception {
		// Unlike the exchanges above, this request sends no cardNo or terminalId, and the result
		// holds the failure text in errCode.
		lua("r = cup.doOTA{messageType = '0800', processCode = '900000', traceNo = '000124'}");
		assertEquals("读取返回数据失败", ((LuaTable) global("r")).rawget("errCode"));
	}
}
