/*
 * Stand-in for the Kahlua Lua VM over LuaJ 2.0.3 (Lua 5.1). A state is a globals table holding
 * the standard library; a child state shares its parent's globals. LuaJ keeps one call stack for
 * all threads, so Lua runs under one lock, which a Java function lets go while it runs (Kahlua
 * let threads run Lua side by side; a Java function may wait on the network or another thread).
 */
package se.krka.kahlua.vm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	private static final ReentrantLock LOCK = new ReentrantLock();
	private static final Map<Class<?>, LuaValue> METATABLES = new ConcurrentHashMap<Class<?>, LuaValue>();
	private static org.luaj.vm2.LuaTable standard;

	private final LuaTableImpl environment;

	public LuaState() {
		org.luaj.vm2.LuaTable globals = new org.luaj.vm2.LuaTable();
		org.luaj.vm2.LuaTable std = init();
		for (Varargs e = std.next(LuaValue.NIL); !e.arg1().isnil(); e = std.next(e.arg1()))
			globals.rawset(e.arg1(), e.arg(2));
		globals.rawset("_G", globals);
		environment = (LuaTableImpl) LuaTableImpl.toJava(globals);
	}

	public LuaState(LuaState parent) {
		environment = parent.environment;
	}

	static synchronized org.luaj.vm2.LuaTable init() {
		if (standard == null) {
			standard = JsePlatform.standardGlobals();
			LuaC.install();
		}
		return standard;
	}

	public LuaTable getEnvironment() {
		return environment;
	}

	public Object call(Object function, Object arg1, Object arg2, Object arg3) {
		return call(function, new Object[] { arg1, arg2, arg3 });
	}

	/** Calls a Lua or Java function and returns its first result; a Lua error is thrown. */
	public Object call(Object function, Object[] args) {
		LuaValue[] values = new LuaValue[args == null ? 0 : args.length];
		for (int i = 0; i < values.length; i++)
			values[i] = LuaTableImpl.toLua(args[i]);
		LOCK.lock();
		try {
			return LuaTableImpl.toJava(LuaTableImpl.toLua(function).invoke(values).arg1());
		} finally {
			LOCK.unlock();
		}
	}

	public void release() {
	}

	/** Lets go of the Lua lock however often this thread holds it; gives the count to take back. */
	static int unlockAll() {
		int holds = LOCK.getHoldCount();
		for (int i = 0; i < holds; i++)
			LOCK.unlock();
		return holds;
	}

	static void relock(int holds) {
		for (int i = 0; i < holds; i++)
			LOCK.lock();
	}

	/** Java objects of this class reach Lua as userdata with this metatable. */
	public void setUserdataMetatable(Class<?> type, LuaTable metatable) {
		METATABLES.put(type, LuaTableImpl.toLua(metatable));
	}

	static LuaValue userdataMetatable(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			LuaValue m = METATABLES.get(c);
			if (m != null)
				return m;
		}
		return null;
	}

	public static Double toDouble(double d) {
		return Double.valueOf(d);
	}

	public static Boolean toBoolean(boolean b) {
		return Boolean.valueOf(b);
	}

	/** Lua's truth: everything but nil and false. */
	public static boolean boolEval(Object o) {
		return o != null && o != Boolean.FALSE && !Boolean.FALSE.equals(o);
	}

	public static double fromDouble(Object o) {
		return ((Number) o).doubleValue();
	}
}
