/*
 * Holds a font style and a size code read from a Lua table, and turns size codes into text sizes.
 * The style codes 1, 2, 4, 8 and 16 are separate bits, so they can be combined.
 */
package com.midario.client.ui;

import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaTable;

public class Font {
	public static final byte NormalFontType = 0;
	public static final byte BoldFontType = 1 ;
	public static final byte ItalicFontType = 2;
	public static final byte UnderlineFontType = 4;
	public static final byte DeletelineFontType = 8;
	public static final byte ProjectFontType = 16;
	
	public static final byte BigFontSize = 64;
	public static final byte MiddleBigFontSize = 16;
	public static final byte MiddleFontSize = 0 ;
	public static final byte MiddleSmallFontSize = 8 ;
	public static final byte SmallFontSize = 32 ;
	protected byte type = 0;
	protected byte size = 0 ;
	protected void setDataObj(LuaTable obj) {
		Integer i = LuaTableUtil.getInteger(obj, "style");
		if(i!=null) {
			// The cast to byte keeps only the low 8 bits of the value.
			type = (byte)(int)i;
		}
		i = LuaTableUtil.getInteger(obj, "size");
		if(i!=null) {
			size = (byte)(int)i;
		}
	}
	
	/**
	 * Only the big, middle and small codes have their own size. For example, code 16
	 * (MiddleBigFontSize) gives 15.
	 */
	public static float getRealSize(byte sizeCode) {
		float size = 15;
		switch(sizeCode) {
		case BigFontSize:
			size = 18;
			break;
		case MiddleFontSize:
			size = 15;
			break;
		case SmallFontSize:
			size = 12;
			break;
		default://未定义以普通字体计算
			break;
		}
		return size;
	}
}
