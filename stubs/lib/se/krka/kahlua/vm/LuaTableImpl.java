/*
 * Stand-in for the Kahlua Lua VM: a Java view of one LuaJ 2.0.3 table. The same Lua table always
 * maps to the same LuaTableImpl, and both sides see each other's writes. Numbers reach Java as
 * Double, nil as null; this class also converts values between Java and LuaJ for the stand-in.
 */
package se.krka.kahlua.vm;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Holds no entries itself: each read and write goes to the wrapped LuaJ table, and of() hands back
 * the view already made for a table while that view is still alive. A Java function called from
 * Lua lets go of the Lua lock while it runs, and a RuntimeException it throws reaches Lua as a
 * LuaError naming the function and the message.
 */
public class LuaTableImpl implements LuaTable {
	private static final Map<org.luaj.vm2.LuaTable, WeakReference<LuaTableImpl>> VIEWS = new WeakHashMap<org.luaj.vm2.LuaTable, WeakReference<LuaTableImpl>>();

	final org.luaj.vm2.LuaTable table;

	public LuaTableImpl() {
		this(new org.luaj.vm2.LuaTable());
	}

	private LuaTableImpl(org.luaj.vm2.LuaTable table) {
		this.table = table;
		VIEWS.put(table, new WeakReference<LuaTableImpl>(this));
	}

	static LuaTableImpl of(org.luaj.vm2.LuaTable table) {
		synchronized (VIEWS) {
			WeakReference<LuaTableImpl> ref = VIEWS.get(table);
			LuaTableImpl view = ref != null ? ref.get() : null;
			return view != null ? view : new LuaTableImpl(table);
		}
	}

	public Object rawget(Object key) {
		return key == null ? null : toJava(table.rawget(toLua(key)));
	}

	public void rawset(Object key, Object value) {
		table.rawset(toLua(key), toLua(value));
	}

	public void rawset(int index, Object value) {
		table.rawset(index, toLua(value));
	}

	public Object next(Object key) {
		return toJava(table.next(toLua(key)).arg1());
	}

	public String toString() {
		return table.tojstring();
	}

	static LuaValue toLua(Object o) {
		if (o == null)
			return LuaValue.NIL;
		if (o instanceof LuaValue)
			return (LuaValue) o;
		if (o instanceof String)
			return LuaValue.valueOf((String) o);
		if (o instanceof Number)
			return LuaValue.valueOf(((Number) o).doubleValue());
		if (o instanceof Boolean)
			return LuaValue.valueOf(((Boolean) o).booleanValue());
		if (o instanceof LuaTableImpl)
			return ((LuaTableImpl) o).table;
		if (o instanceof LuaClosure)
			return ((LuaClosure) o).function;
		if (o instanceof JavaFunction)
			return new JavaFunctionValue((JavaFunction) o);
		return new LuaUserdata(o, LuaState.userdataMetatable(o.getClass()));
	}

	static Object toJava(LuaValue v) {
		switch (v.type()) {
		case LuaValue.TNIL:
			return null;
		case LuaValue.TNUMBER:
			return Double.valueOf(v.todouble());
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TBOOLEAN:
			return Boolean.valueOf(v.toboolean());
		case LuaValue.TTABLE:
			return of((org.luaj.vm2.LuaTable) v);
		case LuaValue.TFUNCTION:
			if (v instanceof JavaFunctionValue)
				return ((JavaFunctionValue) v).function;
			return new LuaClosure((LuaFunction) v);
		default:
			return v.touserdata();
		}
	}

	/** A Java library function as Lua sees it; its errors reach Lua as Lua errors (pcall). */
	static final class JavaFunctionValue extends VarArgFunction {
		final JavaFunction function;

		JavaFunctionValue(JavaFunction function) {
			this.function = function;
		}

		public Varargs invoke(Varargs args) {
			LuaCallFrame frame = new LuaCallFrame(args);
			int holds = LuaState.unlockAll();
			try {
				int n = function.call(frame, args.narg());
				return frame.results(n);
			} catch (LuaError e) {
				throw e;
			} catch (RuntimeException e) {
				throw new LuaError(function + ": " + e.getMessage());
			} finally {
				LuaState.relock(holds);
			}
		}

		public String tojstring() {
			return function.toString();
		}
	}
}
