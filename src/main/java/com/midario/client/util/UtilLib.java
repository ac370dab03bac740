/*
 * Installs a Lua table named util whose functions are UtilLib objects, each picking its action by
 * index: run a closure on a thread, browse, dial, send SMS, read a property, reset the web screen,
 * and start or stop a repeating timer. register builds the shared function objects once and sets
 * them in the state's environment, and call dispatches on index. The timer and its task are
 * static, so all instances share them, and createTimer stops any timer started before it.
 */
package com.midario.client.util;

import android.telephony.SmsManager;

import com.midario.client.ClientEngine;
import com.midario.client.script.ScriptEngine;
import com.midario.client.ui.SynUiThread;

import java.util.Timer;
import java.util.TimerTask;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class UtilLib implements JavaFunction {
    
	/**
	 * Each index is the position of its name in names and of its object in functions;
	 * NUMBER_OF_FUNCTIONS is their count.
	 */
	private static final int THREADEXEC = 0;
    private static final int BROWSE = 1;
    private static final int CALL = 2;
    private static final int SMS = 3;
    private static final int GETPROPERTY = 4;
    private static final int HPWAP	= 5;
    private static final int CREATETIMER	= 6;
    private static final int DESTROYTIMER	= 7;
    private static final int NUMBER_OF_FUNCTIONS = 8;

    /**
     * Built once by initFunctions and shared by every LuaState that register is called with.
     */
    private static UtilLib[] functions;
    
    private int index;
    
    private static Timer timer =null;
    private static LuaTimerTask timerTask = null;
    /**
     * Runs the closure on the Timer's background thread through the script engine; a run that
     * starts after destroyTimer has cleared func does nothing.
     */
    private class LuaTimerTask extends TimerTask{
    	private LuaClosure func = null;
    	private LuaTimerTask(LuaClosure func) {
			this.func = func;
		}
		@Override
		public void run() {
			if(func != null) {
				ScriptEngine se = ClientEngine.getScriptEngine();
				if(func != null && se != null) {
					se.execute(func, null);
				}				
			}
		}
    };
    
    private static String[] names = {
        "threadExec",
        "browse",
        "call",
        "sms",
        "getProperty",
        "HpWap",
        "createTimer",
        "destroyTimer"
    };

    public UtilLib(int i) {
        this.index = i;
    }
    
	public static void register(LuaState state) {
        initFunctions();
        LuaTable util = new LuaTableImpl();
        state.getEnvironment().rawset("util", util);
        for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
            util.rawset(names[i], functions[i]);
        }
    }
	/**
	 * Synchronized so that two states registering at once still build a single array.
	 */
	private static synchronized void initFunctions() {
        if (functions == null) {
        	functions = new UtilLib[NUMBER_OF_FUNCTIONS];
            for (int i = 0; i < NUMBER_OF_FUNCTIONS; i++) {
            	functions[i] = new UtilLib(i);
            }
        }
    }
    public String toString() {
        return "util." + names[index];
    }
	/**
	 * Returns how many values the action pushed onto the Lua stack, as the interpreter expects; an
	 * unknown index pushes nothing and returns 0.
	 */
	@Override
	public int call(LuaCallFrame callFrame, int nArguments) {

		int ret = 0;
		switch(index) {
		case THREADEXEC:
			ret = utilThreadexec(callFrame,nArguments);
			break;
		case BROWSE:
			ret = utilBrowse(callFrame,nArguments);
			break;
		case CALL:
			ret = utilCall(callFrame,nArguments);
			break;
		case SMS:
			ret = utilSms(callFrame,nArguments);
			break;
		case GETPROPERTY:
			ret = utilGetProperty(callFrame,nArguments);
			break;
		case HPWAP:
			ret = utilHpWap(callFrame,nArguments);
			break;
		case CREATETIMER:
			ret = createTimer(callFrame,nArguments);
			break;
		case DESTROYTIMER:
			ret = destroyTimer();
			break;
		}
		return ret;
	}
	
	/**
	 * Argument 1 is the period in milliseconds as a Lua number, cut by longValue, so 1500.7 gives
	 * 1500; it must be above zero for Timer.schedule. Argument 2 is the function to repeat.
	 */
	private int createTimer(LuaCallFrame callFrame,int nArguments){
		destroyTimer();
		BaseLib.luaAssert(nArguments >= 2, "Not enough parameter for saveData");
		Double flag = (Double)BaseLib.getArg(callFrame, 1, "number", names[CREATETIMER]);
		LuaClosure func = (LuaClosure)BaseLib.getArg(callFrame, 2, "function", names[CREATETIMER]);
		timerTask = new LuaTimerTask(func);
		timer = new Timer();
		// A delay of 0 makes the first run start at once, then one every period.
		timer.schedule(timerTask,0,flag.longValue());
		return 0;
	}
	/**
	 * With no timer running, this only leaves both static fields null.
	 */
	private int destroyTimer(){
		if(timerTask !=null){
			timerTask.cancel();
			timerTask.func = null;
		}
		timerTask = null;
		if(timer != null){
			timer.cancel();
		}
		timer = null;
		return 0;
	}
	private int utilHpWap(LuaCallFrame callFrame, int nArguments){
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameter for saveData");
		String type = (String) BaseLib.getArg(callFrame, 1, "string", names[HPWAP]);
		
		String url =null;
		LuaTable actions =null; 
		// The URL and the actions table are read only when the script passes them; otherwise they
		// stay null for CreateWebData.
		if(nArguments >= 2){
			url = (String) BaseLib.getOptArg(callFrame, 2, "string");
		}
		if(nArguments >= 3){
			actions = (LuaTable)BaseLib.getOptArg(callFrame, 3, "table");
		}
		WebInitData urlwd = WebInitData.CreateWebData(type,url,actions);
		ClientEngine.getClientEngine().doUiThread(null, SynUiThread.UIRESETWEBSCR, urlwd);

		return 0;
	}
	private int utilThreadexec(LuaCallFrame callFrame, int nArguments){
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameter for threadExec");
		LuaClosure func = (LuaClosure) BaseLib.getArg(callFrame, 1, "function", names[THREADEXEC]);

		Object args[] = null;
		// Arguments from the second on become args, so threadExec(f, 1, 'x') passes {1.0, "x"}; a
		// call with only f passes null.
		if(nArguments > 1){
			args = new Object[nArguments - 1];
			for(int i = 0 ;i < nArguments -1;i ++)
				args[i] = BaseLib.getOptArg(callFrame, i + 1 + 1, null);
		}
		
		ClientEngine.getClientEngine().threadExec(func, args);
		
		return 0;
	}
	private int utilBrowse(LuaCallFrame callFrame, int nArguments){
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameter for saveData");
		String url = (String) BaseLib.getArg(callFrame, 1, "string", names[BROWSE]);
		// The second argument is optional; when it is missing or not given, close stays true.
		boolean close = true;
		if(nArguments > 1)
		{
			Boolean tclose = (Boolean)BaseLib.getOptArg(callFrame, 1+1, "boolean");
			if(tclose != null){
				close = tclose.booleanValue();
			}
		}

		ClientEngine.getClientEngine().browse(url,close);
		return 0;
	}
	private int utilCall(LuaCallFrame callFrame, int nArguments){
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameter for saveData");
		String number = (String) BaseLib.getArg(callFrame, 1, "string", names[CALL]);

		ClientEngine.getClientEngine().callPhone(number);
		return 0;
	}

	/**
	 * The first argument is the text and each further one a phone number; one message goes to each
	 * number, with no sent or delivery intents.
	 */
	private int utilSms(LuaCallFrame callFrame, int nArguments){
		BaseLib.luaAssert(nArguments >= 2, "Not enough parameter for saveData");
		String arg = (String) BaseLib.getArg(callFrame, 1, "string", names[SMS]);
		String[] phones = null;
		if(nArguments > 1){
			phones = new String[nArguments - 1];
			for(int i = 0 ;i < nArguments -1;i ++)
				phones[i] = (String)BaseLib.getOptArg(callFrame, i +1 +1, "string");
			
		}
		for (int i = 0; phones != null && i < phones.length; i++)
			SmsManager.getDefault().sendTextMessage(phones[i], null, arg, null, null);
		
		return 0;
	}
	
	private int utilGetProperty(LuaCallFrame callFrame, int nArguments) {
		BaseLib.luaAssert(nArguments >= 1, "Not enough parameters for get Global");
		String global = (String) BaseLib.getArg(callFrame, 1, "string", names[GETPROPERTY]);
		int ret = 0;
		// Only the name COMPILED is answered, with true; any other name pushes nothing, so the
		// script gets nil.
		if(global.compareTo("COMPILED") == 0) {
			callFrame.push(LuaState.toBoolean(true));
			ret = 1;
		}
		return ret;
	}

}
