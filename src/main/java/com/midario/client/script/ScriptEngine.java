/*
 * Runs the client's Lua scripts. One long-lived LuaState holds the client libraries, a "global"
 * table, screen scripts and their functions. Each data payload runs in its own short-lived state.
 * loadScript turns bytecode or source bytes into a closure bound to a state's environment, and
 * execute runs closures, turning runtime errors into a UI alert and a null result.
 */
package com.midario.client.script;

import com.midario.client.BaseException;
import com.midario.client.ClientEngine;
import com.midario.client.Errors;
import com.midario.client.api.file.FileLib;
import com.midario.client.api.net.NetLib;
import com.midario.client.cup.CupLib;
import com.midario.client.log.LogManager;
import com.midario.client.ui.ScreenLib;
import com.midario.client.ui.SynUiThread;
import com.midario.client.ui.UILib;
import com.midario.client.util.DmLib;
import com.midario.client.util.LuaTableUtil;
import com.midario.client.util.PkgLib;
import com.midario.client.util.SecLib;
import com.midario.client.util.StreamEngine;
import com.midario.client.util.UtilLib;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class ScriptEngine {
  
	/**
	 * Stays null when initialize finds no stream engine, and release sets it back to null; every
	 * method that reads it needs a built state.
	 */
	private LuaState state = null;
	/**
	 * Serializes readData calls only; it does not guard the shared state.
	 */
	private Object dataStateLock = new Object();
  
	private LuaClosure backFunc;
	private LuaClosure showAlertFormFunc;

	public Object getGlobal(String key) {
		if (key == null)
			return null;
		return state.getEnvironment().rawget(key);
	}

	public LuaClosure getBackFunc() {
		return backFunc;
	}

	public LuaClosure getShowAlertFormFunc() {
		return showAlertFormFunc;
	}

	public ScriptEngine() {
		initialize();
	}
	
	/**
	 * Builds a fresh state on each call, replacing any earlier one; nothing is built when
	 * ClientEngine has no stream engine.
	 */
	public void initialize() {
		StreamEngine engine = ClientEngine.getStreamEngine();
		if (engine != null) {
			state = new LuaState();
			
			UILib.register(state);
			CupLib.register(state);
			ScreenLib.register(state);
			NetLib.register(state);
			FileLib.register(state);
			PkgLib.register(state);
	    SecLib.register(state);
	    UtilLib.register(state);
	    DmLib.register(state);
			
			LuaTable global = ClientEngine.getClientEngine().getGlobal();
			state.getEnvironment().rawset("global", global);
		}
	}

	/**
	 * Returns the payload's global "data" table; on any load or run failure it returns a table
	 * holding only errMessage instead, and the temporary state is released on both paths.
	 */
	public LuaTable readData(byte[] data, boolean compiled) {
		synchronized (dataStateLock) {
			LuaState dataState = new LuaState();
			LuaTable dataObj;
			try {
				LuaClosure lc = loadScript(data, compiled, dataState);
				dataState.call(lc, null, null, null);
				dataObj = LuaTableUtil.getLuaTable(dataState.getEnvironment(), "data");
			} catch (Exception e) {
				LogManager.error("Script", "Create screen error: " + e.getMessage());
				dataObj = new LuaTableImpl();
				dataObj.rawset("errMessage", "抱歉，处理返回数据失败，请尝试重新操作。（0002）");

			}
			dataState.release();
			return dataObj;
		}
	}
	
	/**
	 * Bytecode goes through the prototype loader, and source goes through the compiler under the
	 * chunk name "<stdin>"; either way the closure's globals live in the given state's
	 * environment.
	 */
	private LuaClosure loadScript(byte[] data, boolean compiled, LuaState state) throws IOException {
		LuaClosure lc;
		if (compiled) {
			lc = LuaPrototype.loadByteCode(new ByteArrayInputStream(data), state.getEnvironment());
		} else {
			lc = LuaCompiler.loadis(new ByteArrayInputStream(data), "<stdin>", state.getEnvironment());
		}
		return lc;
	}

	/**
	 * Null or empty input does nothing. Runtime errors inside the chunk are caught by execute and
	 * shown as an alert, so this catch mostly sees load or compile failures, which become a
	 * BaseException with ERR_CODE_UI_SCRIPT_ERROR.
	 */
	public void loadscript(byte[] formScript, boolean compiled) throws BaseException {
		if (formScript != null && formScript.length > 0) {
			try {
				LuaClosure lc = loadScript(formScript, compiled, state);
				execute(lc, null);
			} catch (Exception e) {
				LogManager.error("se", "Read Form error: " + e.getMessage());
				throw new BaseException("抱歉，您访问的界面暂时无法显示，请稍候再试。如需帮助，请拨打4000000000（1001）", Errors.ERR_CODE_UI_SCRIPT_ERROR);
			}
		}
	}
	
	/**
	 * On any exception the message goes to the UI thread as an alert and null is returned, so
	 * callers can't tell a failure from a null result.
	 */
	private Object executeLuaFunc(LuaState ls, LuaClosure func, Object[] args) {
		Object o;
		try {
			o = ls.call(func, args);
		} catch (Exception e) {
			ClientEngine.getClientEngine().doUiThread(null, SynUiThread.UISHOWALERT, "execute lua function error: " + func + ", " + e.getMessage() + ", " + e);
			o = null;
		}
		return o;
	}

	/**
	 * Each call runs on a new LuaState built from the shared one.
	 */
	public Object execute(LuaClosure func, Object[] args) {
		LuaState ts = new LuaState(state);
		return executeLuaFunc(ts, func, args);
	}
	
	public Object execute(String funcName, Object[] args) {
		LuaClosure func = getFunction(funcName);
		return func != null ? execute(func, args) : null;
	}
	
	public LuaClosure getFunction(String funcName) {
		return LuaTableUtil.getFunction(state.getEnvironment(), funcName);
	}
	
	public LuaTable getEnvironment() {
		return state.getEnvironment();
	}
	
	/**
	 * Only drops references and does not call release on the state; initialize must run again
	 * before other calls.
	 */
	public void release() {
		state = null;
		backFunc = null;
		showAlertFormFunc = null;
	}
}
