/*
 * Stand-in for the Kahlua Lua VM: loads a compiled Lua 5.1 chunk with LuaJ 2.0.3.
 */
package se.krka.kahlua.vm;

import java.io.IOException;
import java.io.InputStream;

import org.luaj.vm2.LoadState;

public class LuaPrototype {
	public static LuaClosure loadByteCode(InputStream in, LuaTable env) throws IOException {
		LuaState.init();
		return new LuaClosure(LoadState.load(in, "chunk", LuaTableImpl.toLua(env)));
	}
}
