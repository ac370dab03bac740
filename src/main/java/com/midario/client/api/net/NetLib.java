/*
 * Publishes a Lua global table "net" with the functions cancel, load and download. Each entry is a
 * NetLib whose index makes call dispatch to the matching method. load and download build a NetData
 * from the Lua arguments and push the table returned by StartNet. cancelPool holds at most one
 * NetData, the latest request with id "1"; net.cancel cancels it, and NetData.Connect empties the
 * pool when its wait ends.
 */
package com.midario.client.api.net;

import java.util.Vector;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class NetLib implements JavaFunction {

	
	/**
	 * These indices must match the order of names, since register pairs functions[i] with
	 * names[i].
	 */
	private static final int CANCEL = 0;
	private static final int LOAD = 1;
	private static final int DOWNLOAD = 2;
	private static final int NUMBER_OF_FUNCTIONS = 3;
	
	private static NetLib[] functions;
	private int index;
	
	private static Vector<NetData> cancelPool = new Vector<NetData>();// 可撤销的连接
	
	private static String[] names = {
		"cancel",
		"load",
		"download",
	};
	
	public NetLib(int index) {
		this.index = index;
	}
	
	public static void register(LuaState state) {
		initFunctions();
		LuaTable net = new LuaTableImpl();
		state.getEnvironment().rawset("net", net);
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
			net.rawset(names[i], functions[i]);
		}
	}

	/**
	 * Synchronized with a null check, so repeated register calls share one set of function
	 * objects.
	 */
	private static synchronized void initFunctions() {
		if (functions == null) {
			functions = new NetLib[NUMBER_OF_FUNCTIONS];
			for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
				functions[i] = new NetLib(i);
			}		
		}
	}
	
	public String toString(){
		return "net." + names[index];
	}
	
	public int call(LuaCallFrame callFrame, int arguments){
		// An unknown index returns no Lua values.
		switch (index) {
		case CANCEL:
			return netCancel(callFrame, arguments);
		case LOAD:
			return netLoad(callFrame, arguments);
		case DOWNLOAD:
			return netDownload(callFrame, arguments);
		}
		return 0;
	}
	
	/**
	 * Ignores its arguments and does nothing when no cancellable request is held.
	 */
	private int netCancel(LuaCallFrame callFrame, int arguments){
		NetData data = getCancelConnect();
		if(data != null) {
			data.Cancel();
		}
		return 0;
	}
	
	private int netLoad(LuaCallFrame callFrame, int arguments){
		// Expected arguments: id, address name, action, params table, headers table, and an
		// optional callback.
		BaseLib.luaAssert(arguments>=5, "Not enough parameters for get Global");
		String netid = (String) BaseLib.getArg(callFrame, 1, "string", names[LOAD]);
		String addrname = (String) BaseLib.getArg(callFrame, 2, "string", names[LOAD]);
		String action = (String) BaseLib.getArg(callFrame, 3, "string", names[LOAD]);
		LuaTable params = (LuaTable) BaseLib.getArg(callFrame, 4, "table", names[LOAD]);
		LuaTable headers = (LuaTable) BaseLib.getArg(callFrame, 5, "table", names[LOAD]);
		LuaClosure func = null;
		if(arguments >= 6) {
			func = (LuaClosure) BaseLib.getOptArg(callFrame, 6, "function");
		}
		
		NetData netdata = new NetData(netid, addrname, action, params, headers, func);
		
		// Registering before StartNet lets net.cancel reach a request with id "1" while it runs.
		if(netid != null && netid.compareTo("1") == 0) {
			PushCancelConnect(netid, netdata);
		}
		
		callFrame.push(netdata.StartNet());
		return 1;

	}
	
	private int netDownload(LuaCallFrame callFrame, int arguments){
		// Expected arguments: id, address name, params table, headers table, an optional local
		// save path and an optional callback; error messages use the load name.
		BaseLib.luaAssert(arguments>=4, "Not enough parameters for get Global");
		
		String netid = (String) BaseLib.getArg(callFrame, 1, "string", names[LOAD]);
		String addrname = (String) BaseLib.getArg(callFrame, 2, "string", names[LOAD]);
		LuaTable params = (LuaTable) BaseLib.getArg(callFrame, 3, "table", names[LOAD]);
		LuaTable headers = (LuaTable) BaseLib.getArg(callFrame, 4, "table", names[LOAD]);
		String localurl = null;
		if(arguments >= 5) {
			localurl = (String) BaseLib.getOptArg(callFrame, 5, "string");
		}
		LuaClosure func = null;
		if(arguments >= 6) {
			func = (LuaClosure) BaseLib.getOptArg(callFrame, 6, "function");
		}
		
		NetData netdata = new NetData(netid, addrname, params, headers, localurl, func);
		
		if(netid != null && netid.compareTo("1") == 0) {
			PushCancelConnect(netid, netdata);
		}
		
		callFrame.push(netdata.StartNet());
		return 1;

	}
	
	/**
	 * Returns the single held request, or null when the pool is empty.
	 */
	public static NetData getCancelConnect() {
		NetData rdata = null;
		synchronized(cancelPool) {
			if(cancelPool.size() > 0) {
				rdata = cancelPool.elementAt(0);
			}
			return rdata;
		}
	}
	
	public static void PushCancelConnect(String id, NetData netdata) {
		synchronized(cancelPool) {
			// Clearing first keeps only the newest cancellable request.
			cancelPool.removeAllElements();
			cancelPool.add(netdata);
		}
	}
	
	public static void RemoveCancelConnect(String id) {
		synchronized(cancelPool) {
			// Empties the whole pool, whatever id is passed.
			cancelPool.removeAllElements();
		}
	}
}
