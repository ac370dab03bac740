/*
 * Loads the field definitions for ISO8583Package by running a Lua script resource and indexing
 * each field by both name and bitmap index in one Hashtable. setProtocolDefPath must be called
 * before init, which appends .hps or .lua to the path depending on compiled.
 */
package com.midario.client.api.net.iso8583;

import com.midario.client.util.LuaTableUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

public class ProtocolDef {

	/**
	 * String keys map names and Integer keys map bitmap indexes. The key types differ, so a name
	 * and an index never replace each other's entry, but a duplicate name or index replaces the
	 * earlier field.
	 */
	private Hashtable<Object, ProtocolField> fields = new Hashtable<Object, ProtocolField>();

	private String protocolDefPath = null;
	
	/**
	 * When true, precompiled Lua bytecode is loaded from the .hps resource; when false, Lua source
	 * is compiled from .lua.
	 */
	private boolean compiled = true;
	/**
	 * public void setProtocolDefPath(String path)
	 * 方法说明：设置 协议定义文件的路径（不含扩展名）。
	 * @param path
	 */
	public void setProtocolDefPath(String path) {
		this.protocolDefPath = path;
	}

	/**
	 * public ProtocolField getField(int index);
	 * 方法说明：根据位图序号 index 获得域属性
	 * @param index
	 * @return
	 */
	public ProtocolField getField(int index) {
		return fields.get(new Integer(index));
	}

	/**
	 * public ProtocolField getField(String name)
	 * 方法说明：根据域名 获得域属性值
	 * @param name
	 * @return
	 */
	public ProtocolField getField(String name) {
		return fields.get(name);
	}
	
	/**
	 *  public void init()
	 *  方法说明：解析协议定义...
	 */
	public void init() {
		LuaState state = new LuaState();

		//读取协议定义 加载配置文件...
		InputStream stream = null;
		if(compiled)
			stream = getClass().getResourceAsStream(protocolDefPath + ".hps");
		else
			stream = getClass().getResourceAsStream(protocolDefPath + ".lua");
		
		LuaClosure lc = null;
		try {
			if(compiled)
				lc = LuaPrototype.loadByteCode(stream, state.getEnvironment());
			else
				lc = LuaCompiler.loadis(stream, "<stdin>", state.getEnvironment());
		} catch (IOException e) {

		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
		// load lua 
		state.call(lc, null, null, null);

		// Running the script must leave a global table named data whose array part holds one table
		// per field, with the keys read by ProtocolField.setField.
		LuaTable dataObj = LuaTableUtil.getLuaTable(state.getEnvironment(),
				"data");
		Vector v = LuaTableUtil.getArrayList(dataObj);
		if ((v != null) && (v.size() > 0)) {
			for (int i = 0; i < v.size(); i++) {
				LuaTable tmp = (LuaTable) v.elementAt(i);
				ProtocolField field = new ProtocolField();
				field.setField(tmp);
				fields.put(field.getFieldName(), field);
				// Example: a field with index 2 named n is stored under both n and Integer 2, so
				// getField(2) and getField(n) return the same object.
				fields.put(new Integer(field.getBitmapIndex()), field);
			}
		}
	}

}
