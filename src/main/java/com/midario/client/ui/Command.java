/*
 * Holds a command's id, label, value and Lua onclick closure, all read from a table. OnClick
 * queues the closure to run off the UI thread with the id as its only argument. doAction instead
 * runs it through the script engine with the caller's arguments.
 */
package com.midario.client.ui;

import com.midario.client.ClientEngine;
import com.midario.client.script.ScriptEngine;
import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class Command implements UiAction{
	protected String label = "";
	protected String idname = "";
	protected String value = "";
	private LuaClosure onclick = null;
	
	public String getLabel(){
		return label;
	}
	
	/**
	 * Keys absent from the table leave the earlier values in place.
	 */
	public void setDataObj(LuaTable obj){
		String stemp = LuaTableUtil.getString(obj, "id",null);
		if(stemp != null){
			idname = stemp;
		}
		stemp = LuaTableUtil.getString(obj, "label",null);
		if(stemp != null){
			label = stemp;
		}
		stemp = LuaTableUtil.getString(obj, "value",null);
		if(stemp != null){
			value = stemp;
		}
		
		LuaClosure onclick = LuaTableUtil.getFunction(obj, "onclick");
		if(onclick != null){
			this.onclick = onclick;
		}
	}
	
	/**
	 * Does nothing when there is no onclick closure or no script engine.
	 */
	public void doAction(int actioncommand,Object[] arg){
		ScriptEngine se = ClientEngine.getScriptEngine();
		if(onclick != null && se != null)
			se.execute(onclick, arg);
	}
	
	public void doUiAction(int uicommand, Object arg){}
	
	public void OnClick(){
		if(onclick != null){
			ClientEngine.getClientEngine().
			doAntiUiThread(onclick,new Object[]{this.idname});
		}
	}
	
	public String getidname(){
		return idname;
	}
}
