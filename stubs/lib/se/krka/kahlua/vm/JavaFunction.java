/*
 * Stand-in for the Kahlua Lua VM: a function written in Java that Lua calls. It reads its
 * arguments through BaseLib.getArg / getOptArg, pushes its results on the frame and returns how
 * many it pushed.
 */
package se.krka.kahlua.vm;

public interface JavaFunction {
	int call(LuaCallFrame callFrame, int nArguments);
}
