/*
 * Holds named style definitions that items look up by name. The first getStyleItem call builds a
 * shared static table from the DEFAULT_STYLE Lua global, and later calls only read it. InitDataObj
 * turns each table entry of a style table into a StyleItem, copying only the keys that are
 * present. Each scalar it sets also gets its matching IS flag, so a zero or false value can be
 * told apart from one that was never given.
 */
package com.midario.client.ui;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;

import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class StyleItem {
	/**
	 * Null until the first getStyleItem call; after that it stays loaded, so DEFAULT_STYLE is read
	 * only once.
	 */
	private static Hashtable<String,StyleItem> styles=null;
	protected String idname = null;
	protected Background normalbackground;
	protected Background focusbackground;
	protected Background disablebackground;
	protected Border normalborder;
	protected Border focusborder;
	protected Border disableborder;
	protected Font font;
	protected int color;
	protected int focuscolor;
	protected int disablecolor;
	protected int itemWidth;
	protected int itemHeight;
	protected int minWidth;
	protected int minHeight;
	protected int maxWidth;
	protected int maxHeight;
	protected int relativeX;
	protected int relativeY;
	protected int rowSpace;
	protected int layout;
	protected int contentlayout;
	protected boolean canBeFocused;
	protected boolean interactive;
	protected boolean visibility;
	/**
	 * Each flag is true only when the matching field was read from the style table; the value
	 * fields otherwise keep their defaults of 0 or false.
	 */
	protected boolean IScolor,ISfocuscolor,ISdisablecolor,ISrowSpace,ISitemWidth,ISitemHeight,ISminWidth,ISminHeight,ISmaxWidth,ISmaxHeight,
	ISrelativeX,ISrelativeY,ISlayout,IScontentlayout,IScanBeFocused,ISinteractive,ISvisibility;
	public StyleItem() {
		normalbackground = null;
		focusbackground = null;
		disablebackground = null;
		normalborder = null;
		focusborder = null;
		disableborder = null;
		font = null;
		color = 0;
		focuscolor = 0;
		disablecolor =0;
		itemWidth = 0;
		itemHeight = 0;
		minWidth = 0;
		minHeight = 0;
		maxWidth = 0;
		maxHeight = 0;
		relativeX = 0;
		relativeY = 0;
		rowSpace = 0;
		layout = 0;
		contentlayout = 0;
		canBeFocused = false;
		interactive = false;
		visibility = false;
		IScolor=ISfocuscolor=ISdisablecolor=ISrowSpace=ISitemWidth=ISitemHeight=ISminWidth=ISminHeight=ISmaxWidth=ISmaxHeight=
		ISrelativeX=ISrelativeY=ISlayout=IScontentlayout=IScanBeFocused=ISinteractive=ISvisibility=false;
		
	}
	public static void InitDataObj(LuaTable styleTable) {
		if(styleTable!=null){
			// Entries that are not tables are skipped.
			Vector<?> array = LuaTableUtil.getArrayList(styleTable);
			if(array!=null){
				int len = array.size();
				for(int i=0;i<len;i++){
					Object o = array.elementAt(i);
					if(o instanceof LuaTable){
						// A fresh StyleItem is built per entry, so a later entry with the same
						// name replaces the earlier one in the table.
						StyleItem sitem = new StyleItem();
						LuaTable obj = (LuaTable)o;
						String n = LuaTableUtil.getString(obj, "name", null);
						if(n!=null)
							sitem.idname = n;
						Boolean b = LuaTableUtil.getBoolean(obj, "canBeFocused");
						if(b!=null){
							sitem.canBeFocused = b;
							sitem.IScanBeFocused = true;
						}
						b = LuaTableUtil.getBoolean(obj, "interactive");
						if(b!=null){
							sitem.interactive = b;
							sitem.ISinteractive = true;
						}
						// Backgrounds, font and borders have no IS flag; a null field means the
						// style leaves that part unset.
						LuaTable strObj =  LuaTableUtil.getLuaTable(obj, "background");
						if(strObj!=null){
							sitem.normalbackground = new Background();
							sitem.normalbackground.SetBackgroundObj(strObj);
						}
						strObj =  LuaTableUtil.getLuaTable(obj, "focusedBackground");
						if(strObj!=null){
							sitem.focusbackground = new Background();
							sitem.focusbackground.SetBackgroundObj(strObj);
						}
						strObj =  LuaTableUtil.getLuaTable(obj, "disableBackground");
						if(strObj!=null){
							sitem.disablebackground = new Background();
							sitem.disablebackground.SetBackgroundObj(strObj);
						}
						Integer num = LuaTableUtil.getInteger(obj, "color");
						if(num!=null){
							// Colours are made fully opaque by setting the alpha byte: 0x336699
							// becomes 0xff336699.
							sitem.color = num | 0xff000000;
							sitem.IScolor = true;
						}
						num = LuaTableUtil.getInteger(obj, "focusedColor");
						if(num!=null){
							sitem.focuscolor = num | 0xff000000;
							sitem.ISfocuscolor = true;
						}
						num = LuaTableUtil.getInteger(obj, "disableColor");
						if(num!=null){
							sitem.disablecolor = num | 0xff000000;
							sitem.ISdisablecolor = true;
						}
						strObj = LuaTableUtil.getLuaTable(obj, "font");
						if(strObj!=null){
							sitem.font = new Font();
							sitem.font.setDataObj(strObj);
						}
						num = LuaTableUtil.getInteger(obj, "contentLayout");
						if(num!=null){
							sitem.contentlayout = num;
							sitem.IScontentlayout = true;
						}
						num = LuaTableUtil.getInteger(obj, "layout");
						if(num!=null){
							sitem.layout = num;
							sitem.ISlayout = true;
						}
						num = LuaTableUtil.getInteger(obj, "visibility");
						if(num!=null){
							// A visibility of 1 means hidden; any other number means visible.
							if(num==1) {
								sitem.visibility = false;
							}else
								sitem.visibility = true;
							sitem.ISvisibility = true;
						}
						LuaTable border =  LuaTableUtil.getLuaTable(obj, "border");
						if(border!=null){
							// Borders come from Border.createBorder, while backgrounds are created
							// first and then filled by SetBackgroundObj.
							sitem.normalborder = Border.createBorder(border);
						}
						border =  LuaTableUtil.getLuaTable(obj, "focusedBorder");
						if(border!=null){
							sitem.focusborder = Border.createBorder(border);
						}
						border =  LuaTableUtil.getLuaTable(obj, "disableBorder");
						if(border!=null){
							sitem.disableborder = Border.createBorder(border);
						}
						
						// Sizes, limits, offsets and row spacing are copied as given, with no
						// range checks here.
						num = LuaTableUtil.getInteger(obj, "itemHeight");
						if(num!=null){
							sitem.itemHeight = num;
							sitem.ISitemHeight = true;
						}
						num = LuaTableUtil.getInteger(obj, "itemWidth");
						if(num!=null){
							sitem.itemWidth = num;
							sitem.ISitemWidth = true;
						}
						num = LuaTableUtil.getInteger(obj, "minWidth");
						if(num!=null){
							sitem.minWidth = num;
							sitem.ISminWidth = true;
						}
						num = LuaTableUtil.getInteger(obj, "minHeight");
						if(num!=null){
							sitem.minHeight = num;
							sitem.ISminHeight = true;
						}
						num = LuaTableUtil.getInteger(obj, "maxWidth");
						if(num!=null){
							sitem.maxWidth = num;
							sitem.ISmaxWidth = true;
						}
						num = LuaTableUtil.getInteger(obj, "maxHeight");
						if(num!=null){
							sitem.maxHeight = num;
							sitem.ISmaxHeight = true;
						}
						num = LuaTableUtil.getInteger(obj, "relativeX");
						if(num!=null){
							sitem.relativeX = num;
							sitem.ISrelativeX = true;
						}
						num = LuaTableUtil.getInteger(obj, "relativeY");
						if(num!=null){
							sitem.relativeY = num;
							sitem.ISrelativeY = true;
						}
						num = LuaTableUtil.getInteger(obj, "rowSpace");
						if(num!=null){
							sitem.rowSpace = num;
							sitem.ISrowSpace = true;
						}
						// Hashtable rejects null keys; unnamed styles cannot be looked up anyway
						if(sitem.idname!=null)
							styles.put(sitem.idname, sitem);
						
					}
				}
			}
		}
	}
	public static StyleItem getStyleItem(String name) {
		// A null name returns null without loading the table.
		if(name == null)
			return null;
		if(styles==null)
		{
			styles = new Hashtable<String,StyleItem>();
			// If DEFAULT_STYLE is missing, the table stays empty and every lookup returns null.
			LuaTable obj = (LuaTable)ClientEngine.getScriptEngine().getEnvironment().rawget("DEFAULT_STYLE");
			if(obj!=null){
				InitDataObj(obj);
			}
		}
		// Lookup is exact and case-sensitive, since Hashtable.get compares keys with equals.
		return styles.get(name);
	}
}
