/*
 * Publishes a Lua global table named "sec" with four functions, md5, des, mac and localDes, each a
 * SecLib object told apart by its index. A Lua call lands in call, which switches on the index to
 * one wrapper method. Each wrapper checks the argument count and pulls typed arguments from the
 * call frame. It then forwards them to the secure manager from ClientEngine and pushes the one
 * string that comes back. initFunctions creates the objects once, and every register call reuses
 * them.
 */
package com.midario.client.util;

import com.midario.client.ClientEngine;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class SecLib implements JavaFunction {
	
	/*** Stack Identifiers for global functions* */
	
	private static final int MD5 = 0;
	private static final int DES = 1;
	private static final int MAC = 2;
	private static final int LOCALDES = 3;

	private static final int NUMBER_OF_FUNCTIONS = 4;
	
	private static SecLib[] functions;
	private int index;
	
	public SecLib(int index) {
		this.index = index;
	}
	
	/**
	 * The order must follow MD5, DES, MAC and LOCALDES, because register pairs names[i] with the
	 * object whose index is i.
	 */
	private static String[] names = {"md5", "des", "mac", "localDes"
									};
	
	public static void register(LuaState state) {
		initFunctions();
		LuaTable sec = new LuaTableImpl();
		state.getEnvironment().rawset("sec", sec);
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
			 sec.rawset(names[i], functions[i]);
		}
	}
	
	private static synchronized void initFunctions() {
		if (functions != null) {
			return;
		}
		functions = new SecLib[NUMBER_OF_FUNCTIONS];
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
			functions[i] = new SecLib(i);
		}
	}

	@Override
	public String toString() {
		return "sec." + names[index];
	}

	@Override
	public int call(LuaCallFrame callFrame, int nArguments) {
		int stackSize = 0;
		switch (index) {
		case MD5:
			stackSize = secMd5(callFrame, nArguments);
			break;
		case DES:
			stackSize = secDes(callFrame, nArguments);
			break;
		case MAC:
			stackSize = secMac(callFrame, nArguments);
			break;
		case LOCALDES:
			stackSize = secLocalDes(callFrame, nArguments);
			break;
		}
		return stackSize;
	}

	private int secLocalDes(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments >= 2, "Not enough parameters for get Global");
		String rawData = (String) BaseLib.getArg(callFrame, 1, "string", names[DES]);
		// Lua numbers arrive as Double, and intValue truncates them, so a flag of 1.7 reaches
		// Cupdes as 1.
		Double flag = (Double) BaseLib.getArg(callFrame, 2, "number", names[DES]);
		String rdata = ClientEngine.getSecureManager().Cupdes(rawData, flag.intValue());
		callFrame.push(rdata);
		return 1;
	}
	
	private int secMd5(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
		String rawData =(String) BaseLib.getArg(callFrame, 1, "string", names[MD5]);
		String rdata = ClientEngine.getSecureManager().Md5(rawData);

		callFrame.push(rdata);
		// Returning 1 tells the VM that the single pushed string is the result.
		return 1;
	}	
	
	private int secDes(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments >= 2, "Not enough parameters for get Global");
		String rawData = (String) BaseLib.getArg(callFrame, 1, "string", names[DES]);
		Double flag = (Double) BaseLib.getArg(callFrame, 2, "number", names[DES]);
		// The key stays null when the caller passes only data and flag, so Des gets null and makes
		// its own choice.
		String key = null;
		if (nArguments >= 3) {
			key = (String) BaseLib.getArg(callFrame, 3, "string", names[DES]);
		}
		// The flag is truncated the same way as in secLocalDes: a value of 0.9 is passed as 0.
		String rdata = ClientEngine.getSecureManager().Des(rawData, flag.intValue(), key);
		callFrame.push(rdata);
		return 1;
	}
	
	private int secMac(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
		String rawData = (String) BaseLib.getArg(callFrame, 1, "string", names[MAC]);
		// The key is optional. It is null when Lua passes only the data.
		String key = null;
		if (nArguments >= 2) {
			key = (String) BaseLib.getArg(callFrame, 2, "string", names[MAC]);
		}
		String rdata = ClientEngine.getSecureManager().Mac(rawData, key);
		callFrame.push(rdata);
		return 1;
	}
	
}
