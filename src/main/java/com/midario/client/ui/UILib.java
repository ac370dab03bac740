/*
 * Exposes four Java functions to Kahlua Lua scripts as a global "ui" table: show, hide, showPwd
 * and updateWelcome. register builds one shared instance per function, each holding an index, and
 * binds it under its name. When Lua calls one, call switches on that index to a handler that reads
 * the Lua arguments through BaseLib. Each handler except hide hands its work to
 * ClientEngine.doUiThread with a SynUiThread action code. Every handler returns 0, so Lua receives
 * no return values.
 */
package com.midario.client.ui;

import com.midario.client.ClientEngine;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class UILib implements JavaFunction {
	private static final int SHOW=0;
	private static final int HIDE=1;
	private static final int SHOWPWD=2;
	private static final int UPDATEWELCOME=3;
	private static final int NUMBER_OF_FUNCTIONS=4;
	/**
	 * Order must match the index constants, since register and toString look names up by index;
	 * for example index 2 gives "showPwd", and toString prints "ui.showPwd".
	 */
	private static String[] names={"show","hide","showPwd","updateWelcome"};
	
    /**
     * Shared by every LuaState that registers; filled once by initFunctions.
     */
    private static UILib[] functions;
    //Index that is used to identify which function was called
	private int index;
	
	/**
	 * Creates a new function
	 * @param index The function identifier
	 */
	public UILib(int index) {
		this.index = index;
	}
	
	 /**
     * Call this method to register all of the utilities.
     * The function will create a new table, register all functions
     * in this new table and place the resulting table
     * in the environment with the key "ui"
     * @param state
     */
    public static void register(LuaState state) {
    	// Must run before the loop below, which reads functions[i].
    	UILib.initFunctions();
        LuaTable ui = new LuaTableImpl();

        state.getEnvironment().rawset("ui", ui); //Registers the "ui" table as a global variable
        for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
            ui.rawset(names[i], functions[i]);
        }
    }
    
    /**
     * Synchronized with the null check so the array is built only once even if two states register
     * at the same time; later calls reuse the same instances.
     */
    private static synchronized void initFunctions() {
		if (functions == null) {
			
			functions = new UILib[NUMBER_OF_FUNCTIONS];
			for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
				functions[i] = new UILib(i);
			}
		}
	}
    
    @Override
	public String toString()  {
		return "ui." + names[index];
	}
    
    @Override
	public int call(LuaCallFrame callFrame, int nArguments) {
		int result=0;
		// An index with no case falls through and returns 0 without doing anything.
		switch(index)
		{
		case SHOW:
			result=this.showForm(callFrame, nArguments);
			break;
		case HIDE:
			result=this.hideForm(callFrame, nArguments);
			break;
		case SHOWPWD:
			result=this.showPwd(callFrame, nArguments);
			break;
		case UPDATEWELCOME:
			result=this.updateWelcome(callFrame, nArguments);
			break;
		
		
		}
		return result;
	}
	
	private int showForm(LuaCallFrame callFrame, int nArguments)
	{
		BaseLib.luaAssert(nArguments>=1, "Not enough parameter for showForm");
		// Argument 1 is the first Lua argument and must be userdata holding a Screen.
		Screen screen=(Screen) BaseLib.getArg(callFrame, 1, "userdata", names[SHOW]);
		if(screen!=null)
		{
			screen.onshow();
			// The UI thread is asked to change screens only if onshow left is_onshow set.
			if(screen.is_onshow)
				ClientEngine.getClientEngine().doUiThread(null, SynUiThread.CHANGESCREEN, screen);
		}
		return 0;
	}
	
	private int hideForm(LuaCallFrame callFrame, int nArguments)
	{
		BaseLib.luaAssert(nArguments>=1, "Not enough parameter for showForm");
		Screen screen=(Screen) BaseLib.getArg(callFrame, 1, "userdata", names[SHOW]);
		if(screen!=null)
			screen.onhide();
		return 0;
	}
	
	private int showPwd(LuaCallFrame callFrame, int nArguments)
	{
		// The first three arguments are required: an info table, a maximum length and a Lua
		// callback.
		BaseLib.luaAssert(nArguments>=3, "Not enough parameter for showForm");
		LuaTable info=(LuaTable) BaseLib.getArg(callFrame, 1,"table", names[SHOWPWD]);
		Double maxlen=(Double) BaseLib.getArg(callFrame, 2,"number", names[SHOWPWD]);
		LuaClosure func=(LuaClosure) BaseLib.getArg(callFrame, 3,"function", names[SHOWPWD]);
		Object[] objs;
		// The two optional strings are read only when exactly five arguments are passed; with
		// four, the fourth is dropped and a three-element array is queued, so the receiver must
		// handle both lengths.
		if(nArguments==5)
		{
			String cupty=(String) BaseLib.getOptArg(callFrame, 4, "string");
			String subtime=(String) BaseLib.getOptArg(callFrame, 5, "string");
			objs=new Object[]{info,maxlen, func,cupty,subtime};
		}
		else
		{
			objs=new Object[]{info,maxlen, func};
		}
		ClientEngine.getClientEngine().doUiThread(null, SynUiThread.UISHOWPWD, objs);
		return 0;
	}
	
	private int updateWelcome(LuaCallFrame callFrame, int nArguments)
	{
		// A nil or missing argument queues nothing and raises no error.
		LuaTable table = (LuaTable) BaseLib.getOptArg(callFrame, 1, "table");
		if(table != null){
			ClientEngine.getClientEngine().doUiThread(null, SynUiThread.UIUPDATEWELCOME, table);
		}
		return 0;
	}
}
