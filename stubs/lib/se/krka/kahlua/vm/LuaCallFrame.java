/*
 * Stand-in for the Kahlua Lua VM: the arguments of one call of a JavaFunction and the results it
 * pushes.
 */
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class LuaCallFrame {
	private final Varargs args;
	private final List<LuaValue> pushed = new ArrayList<LuaValue>();

	LuaCallFrame(Varargs args) {
		this.args = args;
	}

	/** Argument i, counting from 0; null when absent or nil. */
	public Object get(int i) {
		return LuaTableImpl.toJava(args.arg(i + 1));
	}

	public void push(Object value) {
		pushed.add(LuaTableImpl.toLua(value));
	}

	Varargs results(int n) {
		int from = Math.max(0, pushed.size() - n);
		return LuaValue.varargsOf(pushed.subList(from, pushed.size()).toArray(new LuaValue[0]));
	}
}
