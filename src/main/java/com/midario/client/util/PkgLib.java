/*
 * Exposes a Lua global table named "pkg" whose single function, execute, takes a string and hands
 * it to the client engine's LoadScript. register builds the shared function objects once and binds
 * each one under its name. A Lua call then arrives at call, which picks the handler by the
 * object's index.
 */
package com.midario.client.util;

import com.midario.client.ClientEngine;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class PkgLib implements JavaFunction {
	
	/*** Stack Identifiers for global functions* */
	
	private static final int EXECUTE = 0;

	private static final int NUMBER_OF_FUNCTIONS = 1;
	
	/**
	 * This array is shared by every LuaState. It is built lazily under the class lock, so repeated
	 * register calls bind the same objects.
	 */
	private static PkgLib[] functions;
	private int index;
	
	public PkgLib(int index) {
		this.index = index;
	}
	
	/**
	 * The position of each name must match its index constant, because register binds names[i] to
	 * functions[i], whose index is i.
	 */
	private static String[] names = {"execute"
									};
	
	public static void register(LuaState state) {
		initFunctions();
		LuaTable pkg = new LuaTableImpl();
		state.getEnvironment().rawset("pkg", pkg);
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
			 pkg.rawset(names[i], functions[i]);
		}
	}
	
	private static synchronized void initFunctions() {
		if (functions != null) {
			return;
		}
		functions = new PkgLib[NUMBER_OF_FUNCTIONS];
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
			functions[i] = new PkgLib(i);
		}
	}

	@Override
	public String toString() {
		return "pkg." + names[index];
	}
	
	@Override
	public int call(LuaCallFrame callFrame, int nArguments) {
		int stackSize = 0;
		// An index with no case leaves stackSize at 0, so the call returns nothing.
		switch (index) {
		case EXECUTE:
			stackSize = pkgExecute(callFrame, nArguments);
			break;
		}
		return stackSize;
	}

	private int pkgExecute(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
		String url = (String) BaseLib.getArg(callFrame, 1, "string", names[EXECUTE]);
		ClientEngine.getClientEngine().LoadScript(url);
		// Zero tells the VM that no result values were pushed.
		return 0;
	}
}
