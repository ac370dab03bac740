/*
 * Stand-in for the Kahlua Lua VM (not served by any registry): the table type the project's
 * code uses. LuaTableImpl implements it over a LuaJ 2.0.3 table.
 */
package se.krka.kahlua.vm;

public interface LuaTable {
	Object rawget(Object key);

	void rawset(Object key, Object value);

	/** 1-based array slot. */
	void rawset(int index, Object value);

	/** The key after key (null starts), null at the end. */
	Object next(Object key);
}
