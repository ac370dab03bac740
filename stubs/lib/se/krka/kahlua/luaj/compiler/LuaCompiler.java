/*
 * Stand-in for the Kahlua Lua VM: compiles Lua 5.1 source with LuaJ 2.0.3's LuaC.
 */
package se.krka.kahlua.luaj.compiler;

import java.io.IOException;
import java.io.InputStream;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaTable;

public class LuaCompiler {
	public static LuaClosure loadis(InputStream in, String name, LuaTable env) throws IOException {
		return LuaPrototype.loadByteCode(in, env);
	}
}
