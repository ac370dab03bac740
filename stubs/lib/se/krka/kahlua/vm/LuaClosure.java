/*
 * Stand-in for the Kahlua Lua VM: an opaque handle on a Lua function (a LuaJ 2.0.3 function).
 */
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaFunction;

public class LuaClosure {
	final LuaFunction function;

	LuaClosure(LuaFunction function) {
		this.function = function;
	}

	public boolean equals(Object o) {
		return o instanceof LuaClosure && ((LuaClosure) o).function == function;
	}

	public int hashCode() {
		return System.identityHashCode(function);
	}

	public String toString() {
		return function.tojstring();
	}
}
