/*
 * Publishes the screen functions to Lua as the global table scrLib, where each entry is a
 * ScreenLib instance that holds only an index. When Lua calls an entry, call() switches on that
 * index to a handler. The handler checks and reads arguments from the call frame, forwards the
 * work to a Screen or to ClientEngine, and returns how many values it pushed. register() also
 * installs the same table as the metatable of Screen userdata, so a screen object pushed by create
 * can call these functions with colon syntax. The function array is static and built once, under a
 * lock, in initFunctions().
 */
package com.midario.client.ui;

import static se.krka.kahlua.stdlib.BaseLib.getArg;
import static se.krka.kahlua.stdlib.BaseLib.getOptArg;
import static se.krka.kahlua.stdlib.BaseLib.luaAssert;

import com.midario.client.ClientEngine;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class ScreenLib implements JavaFunction
{
	private static final int CREATE = 0;
	private static final int RELEASE = 1;
	private static final int READPROPERTY = 2;
	private static final int SETPROPERTY = 3;
	private static final int REPAINT = 4;
	private static final int STATECHANGE = 5;
	private static final int GETFOCUSEDITEM = 6;
	private static final int SHOWDIALOG = 7;
	private static final int REMOVEDIALOG = 8;
	private static final int POPMENU = 9;
	private static final int VALIDATOR = 10;
	private static final int NUMBER_OF_FUNCTIONS =12;

	private static ScreenLib[] functions;
	
	/**
	 * This is evaluated when the class is initialised, so ClientEngine must already be able to
	 * supply a context.
	 */
	public static final Class<?> SCREEN_CLASS = new Screen(ClientEngine.getClientEngine().getContext()).getClass();
	/**
	 * The order must match the index constants, because names[i] is bound to functions[i] and the
	 * handlers look up their own name by constant.
	 */
	private static String[] names = { "create",
		 "release",
		 "readProperty",
		 "setProperty",
		 "repaint",
		 "statechange",
		 "getFocusedItem",
		 "showDialog",
		 "removeDialog",
		 "popMenu",
		 "validator",
		 "repaintAll"};
	
	private int index;

	public ScreenLib(int index)
	{
		this.index = index;
	}
	
	
	/**
	 * Call this before any script uses scrLib or handles a Screen userdata.
	 */
	public static void register(LuaState state)
	{
		initFunctions();
		LuaTable screenlib = new LuaTableImpl();
		state.getEnvironment().rawset("scrLib", screenlib);
		for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++)
		{
			screenlib.rawset(names[i], functions[i]);
		}
		
		// With __index pointing at the table itself, a field lookup on a Screen userdata finds
		// these functions, so screen:readProperty(id, name) passes the screen as argument 1.
		screenlib.rawset("__index", screenlib);
		state.setUserdataMetatable(SCREEN_CLASS, screenlib);
	}

	private static synchronized void initFunctions()
	{
		if (functions == null)
		{
			functions = new ScreenLib[NUMBER_OF_FUNCTIONS];
			for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++)
			{
				functions[i] = new ScreenLib(i);
			}
		}
	}

	public String toString()
	{
		return "scrLib." + names[index];
	}

	/**
	 * Returns the count of values pushed onto the frame. Index 11 ("repaintAll") matches no case,
	 * so calling it returns 0 and pushes nothing.
	 */
	public int call(LuaCallFrame callFrame, int arguments)
	{
		int result = 0;
		switch (index)
		{
			case CREATE:
				result = scrCreateScreen(callFrame, arguments);
				break;
			case RELEASE:
				result = releaseScreen(callFrame,arguments);
				break;
			case READPROPERTY:
				result = readProperty(callFrame,arguments);
				break;
			case SETPROPERTY:
				result = setProperty(callFrame,arguments);
				break;
			case REPAINT:
				result = repaint(callFrame,arguments);
				break;
			case STATECHANGE:
				result = stateChange(callFrame,arguments);
				break;
			case GETFOCUSEDITEM:
				result = getFocusedItem(callFrame,arguments);
				break;
			case SHOWDIALOG:
				result = showDialog(callFrame,arguments);
				break;
			case REMOVEDIALOG:
				result = removeDialog(callFrame,arguments);
				break;
			case POPMENU:
				result = popMenu(callFrame,arguments);
				break;
			case VALIDATOR:
				result = validator(callFrame,arguments);
				break;
				
		}

		return result;
	}
	
	/**
	 * onload() runs before the screen is pushed, so the Lua caller receives a screen that is
	 * already loaded, as userdata.
	 */
	private int scrCreateScreen(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1,"Not enough parameter for showForm");
		LuaTable screenobj = (LuaTable) getArg(callFrame, 1,"table",names[CREATE]);
		Screen screen = ClientEngine.getClientEngine().createForm(screenobj);
		screen.onload();
		callFrame.push(screen);
		return 1;
	}

	/**
	 * The optional second argument is a Lua number truncated by intValue(), so 1.7 selects 1, and
	 * it defaults to 0. When no id is found nothing is pushed and Lua sees nil.
	 */
	private int getFocusedItem(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1,"Not enough parameter for FocusedItem");
		Screen screen = (Screen) getArg(callFrame, 1,"userdata",names[GETFOCUSEDITEM]);
		String compId = null;
		int index = 0;
		if (arguments>=2) {
			Double ii = (Double) getArg(callFrame, 2,"number",names[GETFOCUSEDITEM]);
			index = ii.intValue();
		}
		if (screen!=null) {
			compId = screen.getFocuseItem(index);
		}
		if (compId!=null) {
			callFrame.push(compId);
		  return 1;
		}
		return 0;
	}


	private int stateChange(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1,"Not enough parameter for stateChange");
		Screen screen = (Screen) getArg(callFrame, 1,"userdata",names[STATECHANGE]);
		String compId = null;
		// The component id is read only when a second argument is passed. Without it, compId stays
		// null.
		if (arguments>=2) {
			compId = (String) getOptArg(callFrame, 2,"string");
		}
		if (screen!=null) {
			screen.StateChange(compId);
		}
		return 0;
	}


	

	private int readProperty(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments >=3,"Not enough parameters for read property");
		Screen screen = (Screen) getArg(callFrame, 1,"userdata",names[READPROPERTY]);
		String compId = (String) getArg(callFrame, 2,"string",names[READPROPERTY]);
		String propName = (String)getArg(callFrame,3,"string",names[READPROPERTY]);
		// Exactly one value is always pushed; a null screen or a missing property reaches Lua as
		// nil.
		callFrame.push((screen!=null)?screen.readProperty(compId, propName):null);
		return 1;
	}

	private int setProperty(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments >=4,"Not enough parameters for read property");
		Screen screen = (Screen) getArg(callFrame, 1,"userdata",names[SETPROPERTY]);
		String compId = (String) getArg(callFrame, 2,"string",names[SETPROPERTY]);
		String propName = (String)getArg(callFrame,3,"string",names[SETPROPERTY]);
		// A null type name accepts a fourth argument of any Lua type, and it is passed through
		// unconverted.
		Object value = getArg(callFrame,4,null,names[SETPROPERTY]);
		if (screen!=null) {
			screen.setProperty(compId,propName,value);
		}
		return 0;
	}
	
	private int releaseScreen(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1, "Not enough parameter for getDataObject");
		Screen screen = (Screen)getArg(callFrame,1,"userdata",names[RELEASE]);
		// onunload() runs before release(), so the unload hook still sees the screen before it is
		// released.
		if (screen!=null) {
			screen.onunload();
			screen.release();
		}
		
		return 0;
	}
	
	private int popMenu(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1, "Not enough parameter for FocusedItem");
		Screen screen = (Screen) getArg(callFrame, 1,"userdata",names[VALIDATOR]);
		if (screen!=null) {
			// The screen serves only as a non-null guard; the UI-thread request carries neither
			// target nor arguments.
			ClientEngine.getClientEngine().doUiThread(null, SynUiThread.POPMENU, null);
		}
		return 0;
	}

	private int removeDialog(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1, "not enough parameters for showAlert");
		Screen screen = (Screen)getArg(callFrame,1,"userdata",names[REMOVEDIALOG]);
		// The dialog index defaults to 0; a number argument is truncated, so 2.9 removes index 2.
		int index = 0;
		if (arguments>=2) {
			Double ii = (Double)getArg(callFrame,2,"number",names[REMOVEDIALOG]);
			index = ii.intValue();
		}
		if (screen!=null)
		{
			screen.removeDialog(null,index);
		}
		return 0;
	}

	private int showDialog(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=2, "not enough parameters for showAlert");
		Screen screen = (Screen)getArg(callFrame,1,"userdata",names[SHOWDIALOG]);
		LuaTable itemObj = (LuaTable)getArg(callFrame,2,"table",names[SHOWDIALOG]);
		if (screen!=null)
		{
			// The Lua table becomes the dialog's data object, and the dialog is bound to the
			// screen that shows it.
			DialogItem dialog = new DialogItem(screen);
			dialog.SetDataObj(itemObj);
			screen.showDialog(dialog);
		}
		return 0;
	}

	private int repaint(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments >= 1, "not enough parameters for showAlert");
		Screen screen = (Screen) getArg(callFrame, 1, "userdata", names[REPAINT]);
		return 0;
	}
	
	private int validator(LuaCallFrame callFrame, int arguments) {
		luaAssert(arguments>=1, "Not enough parameter for FocusedItem");
		Screen screen = (Screen) getArg(callFrame, 1,"userdata",names[VALIDATOR]);
		if (screen!=null) {
			// The Java boolean from the screen is converted to a Lua boolean before it is pushed.
			callFrame.push(LuaState.toBoolean(screen.validator()));
		}
		return 1;
	}
}
