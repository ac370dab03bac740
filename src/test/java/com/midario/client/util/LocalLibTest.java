/*
 * Exercises the Lua libraries dm, sec, util and pkg that the app gives its scripts. Each test runs
 * Lua source in the live script engine of the app AppTestCase starts, then reads the script's
 * globals back. It also checks what the calls left behind: the activity's preferences, started
 * intents, the SMS shadow or the screen shown. Work that finishes later on another thread or the
 * main looper is waited for with await, which runs the main looper until its condition holds.
 */
package com.midario.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;

import com.midario.client.api.file.FileUtil;
import com.midario.client.api.util.Utility;
import com.midario.client.ui.Screen;
import com.midario.sft.AppTestCase;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import se.krka.kahlua.vm.LuaTable;

public class LocalLibTest extends AppTestCase {

	@Test
	public void dmKeepsDataInMemoryInPreferencesAndLoadsDataScripts() throws Exception {
		// Writes a compiled chunk that sets data to {n = 7} at the real path FileUtil gives for
		// d.hps, so the script's dm.load('file:/d.hps') below can return that table and loaded
		// becomes 7.
		FileUtil.saveFile(compile("data = {n = 7}"), FileUtil.getRealUrl("d.hps", (byte) 2));
		// dm.clear with no name drops memory only: the persistent p then reads nil from memory,
		// and only dm.read('p', true) gets it back from preferences, so p stays false if the
		// in-memory read was not nil.
		lua("dm.save('m', {1, 2}); m = dm.read('m')[2]; dm.clear('m'); gone = dm.read('m') == nil;"
				+ "dm.persistent('p', {s = 'a\"b', t = {true, 3.5}}); dm.clear();"
				+ "p = dm.read('p') == nil and dm.read('p', true); loaded = dm.load('file:/d.hps').n");
		// Lua numbers come back to Java as Doubles, hence 2.0 rather than 2.
		assertEquals(2.0, global("m"));
		assertEquals(true, global("gone"));
		LuaTable p = (LuaTable) global("p");
		// The embedded double quote checks that the stored form escapes quotes and reads them back
		// unchanged.
		assertEquals("a\"b", p.rawget("s"));
		assertEquals(3.5, ((LuaTable) p.rawget("t")).rawget(2.0));
		// The persistent table is kept in the activity's preferences under its own name, as text
		// beginning with t{.
		assertTrue(activity.preferences.getString("p", "").startsWith("t{"));
		assertEquals(7.0, global("loaded"));
	}

	@Test
	public void secEncryptsAndDecryptsBackAndMacs() throws Exception {
		// Each value is encrypted with mode 1 and decrypted with mode 0: with key k1, with no key,
		// and through localDes; the first text mixes non-ASCII and ASCII, so multibyte characters
		// must survive the round trip.
		lua("d = sec.des(sec.des('明文 text', 1, 'k1'), 0, 'k1'); sd = sec.des(sec.des('y', 1), 0);"
				+ "ld = sec.localDes(sec.localDes('x', 1), 0); mac = sec.mac('abc', 'k1')");
		assertEquals("明文 text", global("d"));
		assertEquals("y", global("sd"));
		assertEquals("x", global("ld"));
		// one block: DES of the zero-padded text under the zero-padded key
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf("k1".getBytes(), 8), "DES"));
		assertEquals(Utility.byte2hex(des.doFinal(Arrays.copyOf("abc".getBytes(), 8))), global("mac"));
	}

	@Test
	public void utilRunsInBackgroundAndOnATimer() throws Exception {
		// threadExec hands the extra arguments 1 and 2 to the function, so bg becomes 3; the timer
		// function adds one to ticks on each firing.
		lua("util.threadExec(function(a, b) bg = a + b end, 1, 2);"
				+ "ticks = 0; util.createTimer(20, function() ticks = ticks + 1 end)");
		await("the thread and three ticks", () -> global("bg") != null && (Double) global("ticks") >= 3);
		assertEquals(3.0, global("bg"));
		// The first sleep lets a tick already under way land; ticks must then stay the same over
		// the second, longer sleep.
		lua("util.destroyTimer()");
		Thread.sleep(50);
		Object t = global("ticks");
		Thread.sleep(100);
		assertEquals(t, global("ticks"));
	}

	@Test
	public void utilBrowsesCallsAndSendsSms() throws Exception {
		// Passing false keeps the app open; the last step of this test shows that omitting it
		// closes the app.
		lua("util.browse('http://127.0.0.1/x', false)");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://127.0.0.1/x", browse.getDataString());
		// sms is given two numbers, and the last message sent must go to 1002, the final one.
		lua("util.call('10086'); util.sms('hi', '1001', '1002')");
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1002", sms.getDestinationAddress());
		assertEquals("hi", sms.getText());
		// browsing closes the app unless told not to
		lua("util.browse('http://127.0.0.1/y')");
		await("the app closing", () -> activity.isFinishing());
	}

	@Test
	public void pkgExecuteRunsTheEntryScriptAgain() throws Exception {
		// Kept to tell the new screen by identity, as the rerun entry script shows a screen with
		// the same welcome label.
		Screen first = engine.getShowScreen();
		luaOnWorker("pkg.execute('programLua/entryconfig.hps')");
		await("the first screen again", () -> engine.getShowScreen() != first);
		assertEquals("欢迎使用手机支付", engine.getShowScreen().readProperty("welcome", "label"));
	}

	@Test
	public void librariesRejectMissingArgumentsAndPaths() throws Exception {
		Screen first = engine.getShowScreen();
		// pcall catches each error, so r[i] is false when calling that function with no arguments
		// raises one; the missing paths follow.
		lua("r = {}; for i, f in ipairs({dm.save, dm.read, sec.md5, sec.des, util.threadExec, util.sms, pkg.execute, file.copy}) do"
				+ " r[i] = pcall(f) end;"
				+ "nodata = dm.load('file:/none.hps'); pkg.execute('programLua/none.hps'); done = true");
		LuaTable r = (LuaTable) global("r");
		// Lua table keys are numbers, so the index is looked up as a Double; the message names
		// which call returned true.
		for (int i = 1; i <= 8; i++)
			assertEquals("call " + i, false, r.rawget((double) i));
		assertNull(global("nodata"));
		// a path that does not exist runs nothing and shows no error screen
		await("the script", () -> global("done") != null);
		// The same Screen object still shown means the missing script replaced nothing.
		assertSame(first, engine.getShowScreen());
	}
}
