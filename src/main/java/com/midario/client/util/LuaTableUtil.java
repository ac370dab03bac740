package com.midario.client.util;

import android.content.Context;

import com.midario.client.ClientEngine;
import com.midario.client.ui.Command;
import com.midario.client.ui.Item;
import com.midario.client.ui.LayerBase;

import java.util.Vector;

import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

/**
 * Typed reads from Lua tables, and the factory that builds UI items from them. Every method takes
 * a null table and then finds nothing.
 */
public class LuaTableUtil {

	private static Object get(LuaTable t, Object key) {
		return t == null || key == null ? null : t.rawget(key);
	}

	/** Any number, cut to an int through long so that colours such as 0xffRRGGBB survive. */
	public static Integer getInteger(LuaTable t, String key) {
		Object o = get(t, key);
		return o instanceof Number ? Integer.valueOf((int) ((Number) o).longValue()) : null;
	}

	/** A string, or a number written as Lua writes it (3, not 3.0). */
	public static String getString(LuaTable t, String key, String def) {
		Object o = get(t, key);
		if (o instanceof String)
			return (String) o;
		if (o instanceof Double)
			return BaseLib.numberToString((Double) o);
		return def;
	}

	public static Boolean getBoolean(LuaTable t, String key) {
		Object o = get(t, key);
		return o instanceof Boolean ? (Boolean) o : null;
	}

	public static LuaTable getLuaTable(LuaTable t, Object key) {
		Object o = get(t, key);
		return o instanceof LuaTable ? (LuaTable) o : null;
	}

	public static LuaClosure getFunction(LuaTable t, String key) {
		Object o = get(t, key);
		return o instanceof LuaClosure ? (LuaClosure) o : null;
	}

	/** t[1] .. t[n], up to the first nil, in a new Vector. */
	public static Vector<Object> getArrayList(LuaTable t) {
		Vector<Object> v = new Vector<Object>();
		for (int i = 1; t != null; i++) {
			Object o = t.rawget(Double.valueOf(i));
			if (o == null)
				break;
			v.addElement(o);
		}
		return v;
	}

	/** A Command for each table in t[1] .. t[n]. */
	public static Vector<Command> getCommandArray(LuaTable t) {
		Vector<Command> commands = new Vector<Command>();
		for (Object o : getArrayList(t)) {
			if (o instanceof LuaTable) {
				Command cmd = new Command();
				cmd.setDataObj((LuaTable) o);
				commands.addElement(cmd);
			}
		}
		return commands;
	}

	/**
	 * The item that t describes: t.type names its class in com.midario.client.ui ("Container",
	 * "StringItem", ...). Null when the type is missing or unknown.
	 */
	public static Object getObject(LuaTable t, Item parent, LayerBase layer) {
		String type = getString(t, "type", null);
		if (type == null)
			return null;
		Item item;
		try {
			item = (Item) Class.forName(Item.class.getPackage().getName() + "." + type)
					.getConstructor(Item.class, Context.class, LayerBase.class)
					.newInstance(parent, ClientEngine.getClientEngine().getContext(), layer);
		} catch (Exception e) {
			return null;
		}
		item.setDataObject(t);
		return item;
	}

	/** The items that the tables in t[1] .. t[n] describe. */
	public static Vector<Item> getArray(LuaTable t, Item parent, LayerBase layer) {
		Vector<Item> items = new Vector<Item>();
		for (Object o : getArrayList(t)) {
			Object item = o instanceof LuaTable ? getObject((LuaTable) o, parent, layer) : null;
			if (item != null)
				items.addElement((Item) item);
		}
		return items;
	}

	/** t as a Lua table constructor; functions and other values that Lua cannot write are left out. */
	public static String luaTableToString(LuaTable t) {
		StringBuffer buf = new StringBuffer("{");
		for (Object k = t.next(null); k != null; k = t.next(k)) {
			String key = toLua(k);
			String value = toLua(t.rawget(k));
			if (key != null && value != null)
				buf.append('[').append(key).append("]=").append(value).append(',');
		}
		return buf.append('}').toString();
	}

	private static String toLua(Object o) {
		if (o instanceof String) {
			StringBuffer buf = new StringBuffer("\"");
			String s = (String) o;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					buf.append('\\').append(c);
				else if (c == '\n')
					buf.append("\\n");
				else if (c == '\r')
					buf.append("\\r");
				else if (c == 0)
					buf.append("\\0");
				else
					buf.append(c);
			}
			return buf.append('"').toString();
		}
		if (o instanceof Double)
			return BaseLib.numberToString((Double) o);
		if (o instanceof Boolean)
			return o.toString();
		if (o instanceof LuaTable)
			return luaTableToString((LuaTable) o);
		return null;
	}
}
