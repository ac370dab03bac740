/*
 * Builds a table view from a Lua table description and keeps one TableRowContainer per row.
 * setDataObject reads the selection mode, selected row and row style first, then creates the rows,
 * because each row copies the mode and style from this table when it is constructed.
 * ArrangeAndSetItemsUI clears the TableLayout and adds the visible rows again, summing their sizes
 * into realitemWidth and realitemHeight. Lifecycle and visibility calls go to every row before the
 * superclass. Property reads and writes for this table's own id are handled here, and any other id
 * is passed to the rows in order.
 */
package com.midario.client.ui;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.midario.client.util.LuaTableUtil;

import java.util.Enumeration;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class Table extends Item {
	public static final byte NORMAL_SELECT_TYPE = 0;
	public static final byte ROW_SELECT_TYPE = 1;
	
	protected int rowCount = 0;
	/**
	 * Set to true only when "selectMode" is "row"; each row reads it in its constructor, so it
	 * must be set before the rows are built.
	 */
	protected boolean rowSelect = false;
	protected int selectedRow = 0;
	/**
	 * Becomes the style of rows created after it is set; rows built earlier keep their own style.
	 */
	protected String rowStyle = null;
	/**
	 * SetRowData and ArrangeAndSetItemsUI lock on this vector; the lifecycle loops read it without
	 * locking.
	 */
	protected Vector<TableRowContainer> rows = new Vector<TableRowContainer>();

	public Table(Item parent, Context context, LayerBase layerbase) {
		super(parent, context, layerbase);
	}
	
	/**
	 * Shrinking all columns lets a row wider than the table fit by narrowing its columns.
	 */
	protected void CreateViewUI()
	{
		view = new TableLayout(context);
		((TableLayout)view).setShrinkAllColumns(true);
	}
	
	protected void stopItem()
	{
		for (int i = 0; i < rows.size(); i++) {
			TableRowContainer tcontainer = rows.elementAt(i);
			tcontainer.stopItem();
		}
		super.stopItem();
	}
	
	/**
	 * Each row is released before the list is cleared, so later lifecycle calls loop over no rows.
	 */
	public void release()
	{
		for (int i = 0; i < rows.size(); i++) {
			TableRowContainer tcontainer = rows.elementAt(i);
			tcontainer.release();
		}
		rows.clear();
		super.release();
	}
	
	/**
	 * Replaces every row with one new container per array element. Each element is cast to
	 * LuaTable, so any other element type throws ClassCastException. The new rows are only added
	 * to the view by the next ArrangeAndSetItemsUI.
	 */
	private void SetRowData(LuaTable obj)
	{
		synchronized (rows) {
			rows.removeAllElements();
			Vector<?> rowdatas = LuaTableUtil.getArrayList(obj);
			if (rowdatas != null && rowdatas.size() > 0) {
				Enumeration<?> emu = rowdatas.elements();
				while (emu.hasMoreElements()) {
					LuaTable temtable = (LuaTable) emu.nextElement();
					TableRowContainer rowcontainer = new TableRowContainer(this, context, layerbase);
					rowcontainer.setDataObject(temtable);
					rows.add(rowcontainer);
				}
			}
		}
	}
	
	/**
	 * A null obj is ignored entirely. A later call without "selectMode" does not set rowSelect
	 * back to false.
	 */
	public void setDataObject(LuaTable obj)
	{
		if (obj != null) {
			String temps = LuaTableUtil.getString(obj, "selectMode", null);
			if (temps != null && temps.compareTo("row") == 0)	{
				rowSelect = true;	
			}
			
			Integer tempi = LuaTableUtil.getInteger(obj, "selectedRow");
			if (tempi != null)	{
				selectedRow = tempi; 	
			}
			
			temps = LuaTableUtil.getString(obj, "rowStyle", null);
			if (temps != null)	{
				rowStyle = temps; 	
			}
			
			LuaTable itemsObj = LuaTableUtil.getLuaTable(obj, "rows");
			if (itemsObj != null)
				SetRowData(itemsObj);
			
			super.setDataObject(obj);
		}
	}

	/**
	 * A "rows" property whose value is not a LuaTable still returns true without changing the
	 * rows.
	 */
	public boolean setProperty(String id, String name, Object value) {
		boolean result = false;
		if (id != null && id.length() > 0 && name != null
				&& name.length() > 0) {
			if (this.id != null
					&& this.id.compareTo(id) == 0) {
				if (name.compareTo("rows") == 0) {
					if (value != null && value instanceof LuaTable) {
						SetRowData((LuaTable)value);
					}
					result = true;
				} else if (name.compareTo("selectedRow") == 0) {
					result = true;
				} else {
					result = super.setProperty(id, name, value);
				}
			} else {
				// For another id, stops at the first row that reports the property as handled.
				Enumeration<TableRowContainer> emu = rows.elements();
				while (emu.hasMoreElements()) {
					TableRowContainer rowitem = emu.nextElement();
					if (rowitem.setProperty(id, name, value)) {
						result = true;
						break;
					}
				}	
			}
		}
		return result;
	}
	
	public Object readProperty(String id, String name)
	{
		Object obj = null;
		if (id != null && id.length() > 0) {
			if (name != null && name.length() > 0) {
				if (this.id != null
						&& this.id.compareTo(id) == 0) {
					// Returns the row count as a Double, so 3 rows give 3.0.
					if (name.compareTo("tablesize") == 0) {
						obj = new Double(rows.size());
					} else {
						obj = super.readProperty(id, name);
					}
				} else {
					// The first row that returns a non-null value wins; the result is null if no
					// row does.
					Enumeration<TableRowContainer> emu = rows.elements();
					while (emu.hasMoreElements()) {
						TableRowContainer rowitem = emu.nextElement();
						if ((obj = rowitem.readProperty(id, name)) != null) {
							return obj;
						}
					}	
					obj = null;
				}
			}
		}
		return obj;
	}
	
	protected void SetPaddingUI()
	{
		super.SetPaddingUI();
	}
	
	protected void ArrangeAndSetItemsUI()
	{
		synchronized (rows) {
			int left = 0, right = 0, top = 0, bottom = 0;
			
			// Each side adds border, padding and margin, so border 1, padding 4 and margin 2 give
			// an inset of 7.
			Border cborder = getSpecBorder(state);
			if (cborder != null) {
				left = cborder.left+cborder.leftPadding+cborder.leftMargin;
				right = cborder.right+cborder.rightPadding+cborder.rightMargin;
				
				top = cborder.top+cborder.topPadding+cborder.topMargin;
				bottom = cborder.bottom+cborder.bottomPadding+cborder.bottomMargin;
			}

			((TableLayout)view).removeAllViews();
			realitemHeight = 0;
			realitemWidth = 0;			
			if (rows != null && rows.size() > 0) {
				Enumeration<TableRowContainer> emu = rows.elements();
				while (emu.hasMoreElements()) {
					TableRowContainer rowtemp = emu.nextElement();
					TableRow tablerow = (TableRow)rowtemp.getAddView();
					// A row with no view ends the layout here: later rows are not added and top
					// and bottom are not added to the height.
					if (tablerow == null) return;
					// Every row gets a fresh id, hidden rows included.
					tablerow.setId(layerbase.getCanUseId());
					
					if (rowtemp.visibility) {
						int itemleftmargin = 0, itemrightmargin = 0, itemtopmargin = 0, itembottommargin = 0;
						Border itemborder = rowtemp.getSpecBorder(rowtemp.state);
						if (itemborder != null) {
							itemtopmargin = itemborder.topMargin;
							itembottommargin = itemborder.bottomMargin;
							itemleftmargin = itemborder.leftMargin;
							itemrightmargin = itemborder.rightMargin;
						}
						
						// Rows fill the table width and wrap their content height; only the row's
						// border margins are applied.
						TableLayout.LayoutParams param = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
						param.topMargin = itemtopmargin;
						param.bottomMargin = itembottommargin;
						param.leftMargin = itemleftmargin;
						param.rightMargin = itemrightmargin;
						// The row is arranged before it is measured so that getItemW and getItemH
						// reflect its new content.
						rowtemp.ArrangeAndSetItemsUI();
						((TableLayout)view).addView(tablerow, param);
						
						// Width is the widest row plus the insets and height is the sum of the
						// rows: rows 100 and 120 wide with insets of 7 give 134.
						if (realitemWidth < rowtemp.getItemW()+left+right) {
							realitemWidth = rowtemp.getItemW()+left+right;	
						}
						realitemHeight += rowtemp.getItemH();
					}
				}
			}
			realitemHeight += top+bottom;
		}
	}
	
	protected void FirstShow()
	{
		for (int i = 0; i < rows.size(); i++) {
			TableRowContainer tem = rows.elementAt(i);
			tem.FirstShow();
		}
		super.FirstShow();
	}
	
	protected void viewshowUI()
	{
		for (int i = 0; i < rows.size(); i++) {
			TableRowContainer tem = rows.elementAt(i);
			tem.viewshowUI();
		}
		super.viewshowUI();
	}
	
	protected void viewhideUI()
	{
		for (int i = 0; i < rows.size(); i++) {
			TableRowContainer tem = rows.elementAt(i);
			tem.viewhideUI();
		}
		super.viewhideUI();
	}
	
	protected void SetRealVisible(boolean visible) 
	{
		if (rows != null && rows.size() > 0) 
		{
			for (int i = 0; i < rows.size(); i++) {
				TableRowContainer item = rows.elementAt(i);
				item.SetRealVisible(visible);
			}
		}
		super.SetRealVisible(visible);
	}
	
	/**
	 * Returns false at the first failing row without checking the rest. An empty table is valid,
	 * and the superclass is not consulted.
	 */
	protected boolean validator()
	{
		if (rows != null){
			for (int i = 0; i < rows.size(); i++) {
				TableRowContainer item = rows.elementAt(i);
				if (!item.validator())
					return false;
			}
		}
		return true;
	}
}
