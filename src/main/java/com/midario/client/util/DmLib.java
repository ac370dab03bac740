/*
 * Exposes a Lua table named "dm" whose five functions store and fetch named values through the
 * ClientEngine singleton. The values can live in an in-memory global store
 * (saveGlobal/getGlobal/ClearGlobal), in RMS storage (saveRMSData/getRMSData) or in local data
 * (getLocalData). Each function is a DmLib instance that carries an index, and call() dispatches
 * on that index. The instances are built once and shared by every LuaState that register() is run
 * on.
 */
package com.midario.client.util;

import com.midario.client.ClientEngine;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class DmLib implements JavaFunction {
	
	/**
	 * These indices select the branch in call() and the entry in names, so each constant must
	 * equal the position of its Lua name in names.
	 */
	private static final int SAVE = 0;
	private static final int READ = 1;
	private static final int CLEAR = 2;
	private static final int PERSISTENT = 3;
	private static final int LOAD = 4;
	
	/**
	 * Built lazily by initFunctions and reused by every registered state.
	 */
	private static DmLib[] functions;
	private static final int NUMBER_OF_FUNCTIONS = 5;

	private static String[] names = {
			"save",
			"read",
			"clear",
			"persistent",
			"load",
	};
	
	/**
	 * Set once at construction; decides which of the five operations call() performs.
	 */
	private int index;
	public DmLib(int index) {
		this.index = index;
	}
	
	/**
	 * Replaces any existing global "dm" in the state's environment with a fresh table; rawset
	 * bypasses any metatable.
	 */
	public static void register(LuaState state) {
		initFunctions();
		LuaTable dm = new LuaTableImpl();
		state.getEnvironment().rawset("dm", dm);
		
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
			dm.rawset(names[i], functions[i]);
		}
	}
	
	/**
	 * The synchronized null check means concurrent first registrations still build the array only
	 * once.
	 */
	private static synchronized void initFunctions() {
		if (functions == null) {
			functions = new DmLib[NUMBER_OF_FUNCTIONS];
			for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
				functions[i] = new DmLib(i);
			}
		}
	}
	
	@Override
	public String toString() {
		// For example, index 1 yields "dm.read".
		return "dm." + names[index];
	}
	
	@Override
	public int call(LuaCallFrame callFrame, int nArguments) {
		// An index outside 0..4 matches no case, so nothing is pushed and 0 is returned.
		int result = 0;
		switch (index) {
		case SAVE:
			result = dmSave(callFrame, nArguments);
			break;
		case READ:
			result = dmRead(callFrame, nArguments);
			break;
		case CLEAR:
			result = dmClear(callFrame, nArguments);
			break;
		case PERSISTENT:
			result = dmPersistent(callFrame, nArguments);
		    break;
		case LOAD:
			result = dmLoad(callFrame, nArguments);
			break;
		}
		return result;
	}

	/**
	 * dm.save(name[, value]) writes to the in-memory store only; leaving out the second argument
	 * stores null. It returns no values to Lua.
	 */
	private int dmSave(LuaCallFrame callFrame, int nArguments) {
    	BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
    	String globalname = (String) BaseLib.getArg(callFrame, 1, "string", names[SAVE]);
    	Object globalData = BaseLib.getOptArg(callFrame, 2, null);
    	ClientEngine ce = ClientEngine.getClientEngine();
    	
    	ce.saveGlobal(globalname, globalData);
    	return 0;
	}
	
	/**
	 * dm.read(name[, loadRMS]) checks memory first. Only on a miss with a true second argument
	 * does it read RMS, and it copies a hit into memory so the next read skips RMS.
	 */
	private int dmRead(LuaCallFrame callFrame, int nArguments) {
    	BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
    	String globalname = (String) BaseLib.getArg(callFrame, 1, "string", names[READ]);
		ClientEngine ce = ClientEngine.getClientEngine();
    	Object record = ce.getGlobal(globalname);
    	if (record == null && nArguments >= 2) {
    		Boolean loadRMS = (Boolean) BaseLib.getOptArg(callFrame, 2, "boolean");
    		// A nil or false second argument leaves the RMS store untouched.
    		if (loadRMS != null && loadRMS) {
        		record = ce.getRMSData(globalname);
        		if (record != null) {
        			ce.saveGlobal(globalname, record);
        		}
    		}
    	}
    	
    	// The returned count tells Kahlua how many values were pushed; returning 0 makes the Lua
    	// call yield nil.
    	if (record != null) {
    		callFrame.push(record);
    		return 1;
    	}else {
    		return 0;
    	}
	}
	
	/**
	 * dm.persistent writes both memory and RMS, so dm.read(name, true) can still find the value
	 * after the memory store is cleared.
	 */
	private int dmPersistent(LuaCallFrame callFrame, int nArguments) {
    	BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
    	String globalname = (String) BaseLib.getArg(callFrame, 1, "string", names[PERSISTENT]);
    	Object globalData = BaseLib.getOptArg(callFrame, 2, null);
    	ClientEngine ce = ClientEngine.getClientEngine();
    	
    	ce.saveGlobal(globalname, globalData);
    	ce.saveRMSData(globalname, globalData);
    	return 0;
	}
	
	/**
	 * With no arguments the whole in-memory store is cleared; otherwise null is stored under each
	 * named key. Names are checked in order, so a non-string third argument raises an error after
	 * the first two keys are already cleared.
	 */
	private int dmClear(LuaCallFrame callFrame, int nArguments) {
		ClientEngine ce = ClientEngine.getClientEngine();
		if (nArguments <= 0) {
			ce.ClearGlobal();
		}else {
			for (int i = 0; i < nArguments; i++) {
		    	String globalname = (String) BaseLib.getArg(callFrame, i+1, "string", names[CLEAR]);
		    	ce.saveGlobal(globalname, null);
			}
		}
		return 0;
	}

	/**
	 * dm.load reads only getLocalData and neither consults nor fills the in-memory store.
	 */
	private int dmLoad(LuaCallFrame callFrame, int nArguments) {
    	BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
    	String globalname = (String) BaseLib.getArg(callFrame, 1, "string", names[LOAD]);
		ClientEngine ce = ClientEngine.getClientEngine();
    	Object record = ce.getLocalData(globalname);
    	
    	if (record != null) {
    		callFrame.push(record);
    		return 1;
    	}else {
    		return 0;
    	}
	}

}
