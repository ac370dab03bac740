/*
 * Holds one field's definition, filled from a Lua table by setField and read through getters by
 * ProtocolDef and ISO8583Package.
 */
package com.midario.client.api.net.iso8583;

import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaTable;

public class ProtocolField {

	private int bitmapIndex = -1;// 域在位图中的序号

	private String fieldName = null;// 域名

	private int length = 0;// 域的长度

	/**
	 * The number of two-character units in a variable-length prefix; 0 means the field is fixed
	 * length, taken from length.
	 */
	private int variable = 0;

	/**
	 * 0 marks text, which ISO8583Package encodes as UTF-8 through the Utility hex helpers; any
	 * other value is written and read as given.
	 */
	private int dataType = 0;
	
	private int padding = 0;
	
	private String paddingContent = "0";

	private boolean optional = false;

	public ProtocolField() {

	}

	/**
	 * A null table leaves every default. Numeric and boolean keys keep their defaults when absent,
	 * but name and paddingContent are set to null when absent, so the default "0" for
	 * paddingContent only survives if setField is never given a table.
	 */
	public void setField(LuaTable field) {
		if (field != null) {
			Integer index = LuaTableUtil.getInteger(field, "index");
			if (index != null)
				this.bitmapIndex = index.intValue();

			this.fieldName = LuaTableUtil
					.getString(field, "name", null);

			Integer len = LuaTableUtil.getInteger(field, "length");
			if (len != null)
				this.length = len.intValue();

			Integer var = LuaTableUtil
					.getInteger(field, "variable");
			if (var != null)
				this.variable = var.intValue();

			Integer dt = LuaTableUtil.getInteger(field, "dataType");
			if (dt != null)
				this.dataType = dt.intValue();
			
			Integer pd = LuaTableUtil.getInteger(field, "padding");
			if (pd != null)
				this.padding = pd.intValue();
			
			this.paddingContent = LuaTableUtil
					.getString(field, "paddingContent", null);

			Boolean b = LuaTableUtil.getBoolean(field, "optional");
			if (b != null)
				this.optional = b.booleanValue();
		}
	}

	/**
	 * public int getBitmapIndex()
	 * 方法说明：获取域在位图中的序号
	 * @return
	 */
	public int getBitmapIndex() {
		return bitmapIndex;
	}

	/**
	 * public String getFieldName()
	 * 方法说明：获取域的名称
	 * @return
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * public int getLength()
	 * 方法说明：获取域的长度
	 * @return
	 */
	public int getLength() {
		return length;
	}

	public int getVariable() {
		return variable;
	}

	public int getDataType() {
		return dataType;
	}

	public int getPadding() {
		return padding;
	}

	public String getPaddingContent() {
		return paddingContent;
	}

	public boolean isOptional() {
		return optional;
	}

}
