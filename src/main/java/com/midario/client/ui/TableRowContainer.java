/*
 * Lays out one row of a table: Items are parsed from the "items" entry and placed side by side in
 * a TableRow, each in its own column. At construction the row copies the parent Table's row-select
 * flag and row style. When row selection is on, a click on the row finds the first Button inside
 * it and clicks it. Property reads and writes go to the item whose id matches, or else into nested
 * items. Lifecycle calls go to every item before the superclass.
 */
package com.midario.client.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;

import com.midario.client.util.LuaTableUtil;

import java.util.Enumeration;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class TableRowContainer extends Item {
	protected Vector<Item> items = new Vector<Item>();
	/**
	 * Copied once in the constructor, so later changes to the parent's rowSelect do not reach
	 * existing rows.
	 */
	private boolean is_selectrow = false;
	
	public TableRowContainer(Item parent, Context context, LayerBase layerbase) {
		super(parent, context, layerbase);
		if (parent instanceof Table) {
			is_selectrow = ((Table)parent).rowSelect;
			if (((Table)parent).rowStyle != null) {
				style = ((Table)parent).rowStyle; 
			}
		}
	}
	
	/**
	 * Adding states from children lets the row show the pressed and focused states of its children
	 * when it is clickable.
	 */
	protected void CreateViewUI()
	{
		view = new TableRow(context);
		if (is_selectrow) {
			view.setClickable(true);
			view.setOnClickListener(this);
			((TableRow)view).setAddStatesFromChildren(true);
		}
	}

	/**
	 * Depth-first search in child order for the first Button. ViewGroups are searched, except
	 * Spinners, whose children are not entered. Returns null if no Button is found.
	 */
	private Button SearchButton(ViewGroup vg)
	{
		View child; 
		Button bt;
		for (int i = 0; i < vg.getChildCount(); i++) {
			child = vg.getChildAt(i);
			bt = null;
			if (child instanceof Button) {
				bt = (Button)child;
			}
			if (child instanceof ViewGroup && !(child instanceof Spinner)) {
				bt = SearchButton((ViewGroup)child);
			}
			if (bt != null) {
				return bt;	
			}
		}
		return null;
	}
	
	/**
	 * Focuses the found Button before clicking it; a row with no Button does nothing.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v instanceof TableRow) {
			Button bt = SearchButton((TableRow)v);
			if (bt != null) {
				bt.requestFocus(); 
				bt.performClick();
			}
		}
	}
	
	protected void ArrangeAndSetItemsUI()
	{
		((TableRow)view).removeAllViews();
		int left = 0, right = 0, top = 0, bottom = 0;
		Border cborder = getSpecBorder(state);
		if (cborder != null) {
			left = cborder.left+cborder.leftPadding+cborder.leftMargin;
			right = cborder.right+cborder.rightPadding+cborder.rightMargin;
			
			top = cborder.top+cborder.topPadding+cborder.topMargin;
			bottom = cborder.bottom+cborder.bottomPadding+cborder.bottomMargin;
		}
		
		realitemHeight = 0;
		realitemWidth = 0;	

		// wx counts the width already used by visible items and is used to size fill-width items.
		int wx = 0, ContentW = getContentW(), count = 0;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.elementAt(i);
			// An item with no view ends the layout here: later items are not added and left and
			// right are not added to the width.
			if (item.getAddView() == null) return;
			
			if (item.visibility) {
				// item fills the remaining row width
				if ((item.layout & 0x800) == 0x800) {
					// With ContentW 300 and 120 already used, such an item is set to 180.
					item.realitemWidth = (ContentW - wx);
				}
				// The size is calculated before arranging, and the view id is set before the size
				// is read into the layout params.
				item.calculateSizeUI();
				item.ArrangeAndSetItemsUI();
				item.setUIViewId();
						
				int itemw = item.getItemW();
				int itemh = item.getItemH();
				
				int itemleftmargin = 0, itemrightmargin = 0, itemtopmargin = 0, itembottommargin = 0;
				Border itemborder = item.getSpecBorder(item.state);
				if (itemborder != null) {
					itemtopmargin = itemborder.topMargin;
					itembottommargin = itemborder.bottomMargin;
					itemleftmargin = itemborder.leftMargin;
					itemrightmargin = itemborder.rightMargin;
				}
										
				// Margins are taken off the param size and set as margins, so each cell still
				// takes itemw by itemh in total.
				TableRow.LayoutParams param = new TableRow.LayoutParams(itemw-itemleftmargin-itemrightmargin, itemh-itemtopmargin-itembottommargin);
				// count only increases for visible items, so columns stay consecutive with no gaps
				// for hidden items.
				param.column = count;
				count++;
				
				param.gravity = Gravity.CENTER_VERTICAL;
				param.weight = 0.f;
				param.leftMargin = itemleftmargin;
				param.rightMargin = itemrightmargin;
				param.topMargin = itemtopmargin;
				param.bottomMargin = itembottommargin;
				
				((TableRow)view).addView(item.getAddView(), param);
				
				wx += itemw;
				realitemWidth += itemw;
				// Height is the tallest item plus top and bottom; width is the sum of the items
				// plus left and right.
				if (realitemHeight < itemh+top+bottom)
					realitemHeight = itemh+top+bottom;
			}
		}
		realitemWidth += left+right;
	}
	
	public void setDataObject(LuaTable obj)
	{
		LuaTable itemsObj = LuaTableUtil.getLuaTable(obj, "items");
		if (itemsObj != null)
			setItems(itemsObj);
		super.setDataObject(obj);
	}
	
	/**
	 * Items are cleared even when the array is null or empty, which leaves the row empty.
	 */
	private void setItems(LuaTable table)
	{	
		Vector<Item> v = LuaTableUtil.getArray(table, this, layerbase);
		items.clear();
		if(v != null && v.size() > 0){
			for(int i = 0;i < v.size(); i++) {
				items.add(v.elementAt(i));
			}
		}
	}
	
	/**
	 * An item with a matching id gets the call and its result is returned at once, even false.
	 * Otherwise only Container items are searched further.
	 */
	@Override
	public boolean setProperty(String id, String name, Object value) {
		boolean result = false;
		if (id != null && id.length() > 0 && name != null
				&& name.length() > 0) {
			if (items != null && items.size() > 0) {
				for (int i = 0; i < items.size(); i++) {
					Item item = items.elementAt(i);
					if (item.id != null
						&& item.id.compareTo(id) == 0) {
						return item.setProperty(id, name, value);
					} else {
						if (item instanceof Container) {
							if (item.setProperty(id, name, value))
								return true;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Unlike setProperty, this also searches nested Table items; the first non-null value is
	 * returned.
	 */
	public Object readProperty(String id, String name)
	{
		if (id != null && id.length() > 0) {
			if (name != null && name.length() > 0) {
				Enumeration<Item> emu = items.elements();
				while(emu.hasMoreElements()) {
					Item item = emu.nextElement();
					if (item.id != null && item.id.compareTo(id) == 0) {
						return item.readProperty(id, name);
					} else {
						if ((item instanceof Container) || (item instanceof Table)) {
							Object obj = item.readProperty(id, name);
							if (obj != null) {
								return obj;
							}
						}	
					}
				}
			}
		}
		return null;
	}
	
	protected void FirstShow()
	{
		for (int i = 0; i < items.size(); i++) {
			Item tem = items.elementAt(i);
			tem.FirstShow();
		}
		super.FirstShow();
	}
	
	protected void viewshowUI()
	{
		for (int i = 0; i < items.size(); i++) {
			Item tem = items.elementAt(i);
			tem.viewshowUI();
		}
		super.viewshowUI();
	}
	
	protected void viewhideUI()
	{
		for (int i = 0; i < items.size(); i++) {
			Item tem = items.elementAt(i);
			tem.viewhideUI();
		}
		super.viewhideUI();
	}
	
	protected boolean Is_inTableLineSelect()
	{
		return is_selectrow;
	}
	
	protected void SetRealVisible(boolean visible) 
	{
		if (items != null && items.size() > 0) 
		{
			for (int i = 0; i < items.size(); i++) {
				Item item = items.elementAt(i);
				item.SetRealVisible(visible);
			}
		}
		super.SetRealVisible(visible);
	}
	
	/**
	 * Returns false at the first invalid item without checking the rest; a row with no items is
	 * valid.
	 */
	protected boolean validator()
	{
		if (items != null){
			for (int i = 0; i < items.size(); i++) {
				Item item = items.elementAt(i);
				if (!item.validator())
					return false;
			}
		}
		return true;
	}
	
	protected void stopItem()
	{
		for (int i = 0; i < items.size(); i++) {
			Item it = items.elementAt(i);
			it.stopItem();
		}
		super.stopItem();
	}
	
	/**
	 * Items are released and then cleared, so later calls loop over no items.
	 */
	public void release()
	{
		for (int i = 0; i < items.size(); i++) {
			Item it = items.elementAt(i);
			it.release();
		}
		items.clear();
		super.release();
	}
}
