/*
 * Runs scripts through the app's script engine and reads back globals and data tables. readData
 * takes compiled bytes when its flag is true and source text when it is false, and it reports a
 * load or run failure in errMessage instead of throwing.
 */
package com.midario.client.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.midario.sft.AppTestCase;

import org.junit.Test;

import se.krka.kahlua.vm.LuaTable;

public class ScriptEngineTest extends AppTestCase {

	@Test
	public void scriptReachesTheRegisteredLibraries() throws Exception {
		lua("hash = sec.md5('abc'); compiled = util.getProperty('COMPILED')");
		// sec.md5 answers in uppercase hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", global("hash"));
		assertEquals(Boolean.TRUE, global("compiled"));
	}

	@Test
	public void readDataReturnsTheDataTableOfACompiledChunk() throws Exception {
		LuaTable data = scripts().readData(compile("data = {name = 'x', n = 3, list = {1, 2}}"), true);
		assertEquals("x", data.rawget("name"));
		// Lua numbers come back as Double, so 3 reads as 3.0.
		assertEquals(3.0, data.rawget("n"));
		assertNull(data.rawget("errMessage"));
		// a data script sees none of the libraries
		data = scripts().readData(compile("data = {sec = sec}"), true);
		assertNull(data.rawget("sec"));
	}

	@Test
	public void readDataOfABrokenChunkGivesTheErrorMessage() throws Exception {
		LuaTable data = scripts().readData("data = {".getBytes("UTF-8"), false);
		assertNotNull(data.rawget("errMessage"));
		data = scripts().readData(compile("error('boom')"), true);
		assertNotNull(data.rawget("errMessage"));
	}
}
