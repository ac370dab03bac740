/*
 * Builds a web-action record from script values: a mode byte chosen from a type string, a URL, and
 * a table mapping names to Lua closures read from a Lua table.
 */
package com.midario.client.util;

import java.util.Hashtable;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class WebInitData
{
	//网页打开方式
	public final static byte OpenWeb = 0;	//打开域
	public final static byte CloseWeb = 1;	//关闭域，并退出网页
	public final static byte ClearWeb = 2;	//清除网页缓存
	
	public byte WebActionType = CloseWeb;
	public String url;
	
	public Hashtable<String,LuaClosure> actionlist;
	
	public static WebInitData CreateWebData(String type,String url,LuaTable actions){
		WebInitData wd = new WebInitData();
		// A type string that matches none of the three words leaves the default CloseWeb mode, and
		// a null type throws.
		if(type.compareTo("open") == 0){
			wd.WebActionType = WebInitData.OpenWeb;
		}
		else if(type.compareTo("close") == 0){
			wd.WebActionType = WebInitData.CloseWeb;
		}
		else if(type.compareTo("clear") == 0){
			wd.WebActionType = WebInitData.ClearWeb;
		}
		wd.url = url;
		if(actions != null){
			wd.actionlist = new Hashtable<String,LuaClosure>();
		}
		else
			return wd;	
		
		Object key =null;
		while (null != (key = actions.next(key))) {
			// Only numeric, array-style keys are read. Entries whose name is null are skipped, and
			// a repeated trimmed name replaces the earlier closure.
			if(!(key instanceof Double))	continue;
			LuaTable itemObj = LuaTableUtil.getLuaTable(actions,key);
			String name = LuaTableUtil.getString(itemObj, "name", null);
			if(name !=null){ name = name.trim();}
			if(name !=null){
				LuaClosure func = LuaTableUtil.getFunction(itemObj, "func");
				wd.actionlist.put(name, func);
			}
		}
		
		return wd;
	}
}
