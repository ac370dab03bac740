/*
 * Stand-in for the Kahlua Lua VM: the argument helpers that the project's Java functions call.
 */
package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

public class BaseLib {
	/** Argument n (from 1) as type; a number is taken as a string and a numeric string as a number. */
	public static Object getArg(LuaCallFrame callFrame, int n, String type, String function) {
		Object o = getOptArg(callFrame, n, type);
		if (o == null)
			throw new RuntimeException("bad argument #" + n + " to '" + function + "' (" + type + " expected)");
		return o;
	}

	/** As getArg, but null when the argument is absent or of another type; a null type takes any. */
	public static Object getOptArg(LuaCallFrame callFrame, int n, String type) {
		Object o = callFrame.get(n - 1);
		if (o == null || type == null)
			return o;
		if (type.equals("string")) {
			if (o instanceof Double)
				return numberToString((Double) o);
			return o instanceof String ? o : null;
		}
		if (type.equals("number")) {
			if (o instanceof String) {
				try {
					return Double.valueOf(((String) o).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return o instanceof Double ? o : null;
		}
		if (type.equals("boolean"))
			return o instanceof Boolean ? o : null;
		if (type.equals("table"))
			return o instanceof LuaTable ? o : null;
		return o;
	}

	public static void luaAssert(boolean b, String message) {
		if (!b)
			throw new RuntimeException(message);
	}

	public static String numberToString(Double d) {
		double v = d.doubleValue();
		if (v == Math.rint(v) && Math.abs(v) < 1e15)
			return Long.toString((long) v);
		return d.toString();
	}
}
