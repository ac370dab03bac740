/*
 * Backs a list item with an Android Spinner whose choices come from Lua tables of triples. Each
 * triple is read in the order text, value, key. State is held in selectItems, selectedIndex, label
 * and the inherited value and key. Lua writes through setDataObject or setProperty: these update
 * the fields first, then post work through ClientEngine.doUiThread, and that work comes back to
 * doUiAction to rebuild or reposition the spinner. User picks return through onItemSelected.
 * setSelectedItem(SelectItem) fires the Lua change callbacks only when the chosen item object
 * changes.
 */
package com.midario.client.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;

import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class SelectList extends Item implements AdapterView.OnItemSelectedListener
{
	protected SelectItem selectedItem;
	protected Vector<SelectItem> selectItems = new Vector<SelectItem>();
	protected int selectedIndex = -1;
	protected String label = "";

	public SelectList(Item parent, Context context, LayerBase layerbase)
	{
		super(parent,context, layerbase);
	}
	
	public void doUiAction(int type, Object args) {
		switch (type)
		{
		case SynUiThread.UIINITSELECTLIST:
			InitSelectListUI();
			break;
		case SynUiThread.UISETSELECTITEM:
			// Only Integer arguments are applied, and an index at or beyond the list size is
			// ignored.
			if (args!=null && args instanceof Integer)
			{
				int index = ((Integer)args).intValue();
				Spinner spin = (Spinner)view;
				if (index<selectItems.size())
				{
					spin.setSelection(index);
				}
			}
			break;
		default:
			super.doUiAction(type, args);
			
		}
	}
	
	protected void CreateViewUI()
	{
		Spinner spinner = new Spinner(context);
		spinner.setOnItemSelectedListener(this);	
		// The spinner reports its selections back to this object through onItemSelected.
		view=spinner;
	
		view.setFocusableInTouchMode(true);
		view.setOnFocusChangeListener(this);
		view.setFocusableInTouchMode(true);
		view.setOnTouchListener(this);
		
		
	}
	
	/**
	 * The three blocks run in order and each later one overrides the earlier. For items
	 * ("A","a","ka") and ("B","b","kb"), selectedValue "b" and selectedIndex 0, value ends as "a"
	 * with index 0. When "selectitems" is absent, the old list is kept.
	 */
	protected void InitSelectListData(LuaTable obj )
	{
		{
			LuaTable tmp = LuaTableUtil.getLuaTable(obj,"selectitems");
			if (tmp!=null)
			{		
				value  = null;
				key = null;
				selectedIndex = -1;
				selectItems.removeAllElements();
				Vector<?> arry = LuaTableUtil.getArrayList(tmp);
				for (int i = 0; i<arry.size();i++)
				{
					LuaTable sitem = (LuaTable) arry.elementAt(i);
					Vector<?> arry_ = LuaTableUtil.getArrayList(sitem);
					// Entries that are not exactly three elements long are skipped, and the first
					// well-formed entry becomes the default selection.
					if (arry_!=null && arry_.size()==3)
					{
						SelectItem tem = new SelectItem(arry_.elementAt(0).toString(),arry_.elementAt(1).toString(),arry_.elementAt(2).toString());
						selectItems.addElement(tem);
						if (value==null){
							value = tem.value;
							key = tem.key;
							selectedIndex = 0;
						}
					}
				}
			}
		}
		
		{
			// Only value changes here; key and selectedIndex still describe the default item.
			String value = LuaTableUtil.getString(obj,"selectedValue",null);
			if (value!=null)
			{
				this.value = value;
			}
		}
		//if selectedIndex identify ,set selectedValue.
		{
			Integer itemp = LuaTableUtil.getInteger(obj,"selectedIndex");
			if (itemp!=null)
			{
				this.selectedIndex = itemp.intValue();
				if (selectedIndex>=0 && selectItems.size()>selectedIndex)
				{
					SelectItem tem = selectItems.elementAt(selectedIndex);
					this.value = tem.value;
				}
			}
		}
	}
	
	public void setDataObject(LuaTable obj)
	{
		if (obj !=null) {
			// The list is parsed before super.setDataObject, and the UI rebuild is posted before
			// the selection request. This way the spinner has its adapter before setSelection runs
			// on the UI thread.
			InitSelectListData(obj);
			super.setDataObject(obj);
			ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIINITSELECTLIST,null);
			if (this.value!=null)
			{	
				setSelectedItem(this.value);
			}
			else
			{
				ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETSELECTITEM,new Integer(selectedIndex));
			}
		}
	}
	
	public Object readProperty(String id, String name)
	{
		Object o = null;
		if (id!=null && id.length()>0 && id.compareTo(this.id)==0) {
			if (name !=null && name.length()>0) {
				if (name.compareTo("selectedValue")==0)
				{
					if (this.value!=null)
						o = this.value;
					else if(this.selectedItem!=null)
						o = selectedItem.value;
				}
				else if(name.compareTo("selectedIndex")==0 )
				{
					// Lua numbers are doubles, so the index is boxed as a Double; an index of -1
					// yields null, which Lua sees as nil.
					if (selectedIndex>=0)						
						o = new Double(selectedIndex);
				}
				else if (name.compareTo("label")==0)
				{
					o = this.label;
				}
				else
					o = super.readProperty(id, name);
			}
		}
		return o;
	}
	
	public boolean setProperty(String id, String name, Object value)
	{
		boolean  ret = false;
		// Returns true for any non-empty name once the id matches, even when the value has the
		// wrong type and nothing changes.
		if (id !=null && id.length()>0 && this.id!=null && id.compareTo(this.id)==0) {
			if (name !=null && name.length()>0) {
				if (name.compareTo("selectedValue")==0)
				{
					if (value instanceof String)
					{
						setSelectedItem((String)value);	
					}
				}
				else if (name.compareTo("selectedLabel")==0)
				{
					if (value instanceof String && this.selectItems.size()>0)
					{
						String leb = (String)value;
						// The loop does not stop at a match, so with duplicate labels the last one
						// wins, and each match posts its own UI update.
						for(int i =0; i<this.selectItems.size();i++)
						{
							SelectItem tem = selectItems.elementAt(i);
							if (tem.text.compareTo(leb)==0)
							{
								this.value = tem.value;
								label = leb;
								selectedIndex = i;
								ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETSELECTITEM, new Integer(i));
							}
						}
					}
				}
				else if (name.compareTo("selectedIndex")==0)
				{
					if (value instanceof Double)
					{	
						// A Lua number is truncated, so 1.9 selects index 1; the item is then
						// chosen by its value string.
						int index = ((Double)value).intValue();
						if (index>=0 && index<this.selectItems.size())
						{
							SelectItem sitem = selectItems.elementAt(index);
							setSelectedItem(sitem.value);	
						}
					}
				}
				else if (name.compareTo("selecteddata")==0)
				{
					if (value!= null && value instanceof LuaTable)
					{
						InitSelectListData((LuaTable)value);
						// This repeats the setDataObject sequence, minus super.setDataObject.
						ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIINITSELECTLIST,null);
						if (selectItems.size()>0 && this.value!=null)
						{
							setSelectedItem(this.value);
						}
					}
					
				}
				else if (name.compareTo("selectitems")==0)
				{
					if (value != null && value instanceof LuaTable)
					{
						this.value = null;
						key = null;
						this.selectedIndex = -1;
						selectItems.removeAllElements();
						Vector<?> arry = LuaTableUtil.getArrayList((LuaTable)value);
						for (int i = 0; i< arry.size();i++)
						{
							LuaTable sitem = (LuaTable) arry.elementAt(i);
							Vector<?> arry_ = LuaTableUtil.getArrayList(sitem);
							if (arry_!=null && arry_.size()==3)
							{
								SelectItem tem = new SelectItem(arry_.elementAt(0).toString(),arry_.elementAt(1).toString(),arry_.elementAt(2).toString());
								selectItems.addElement(tem);
								// The default is taken only from position 0. If the first entry is
								// malformed, value stays null and selectedIndex stays -1, unlike
								// InitSelectListData, which uses the first well-formed entry.
								if (i==0)
								{
									selectedIndex = 0;
									this.value = tem.value;
									key = tem.key;
								}
							}
						}
						ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIINITSELECTLIST, null);
					}
				}
				else
				{
					super.setProperty(id, name, value);
				}
				ret = true;
			}
		}
		return ret;
	}
	
	protected void setSelectedItem(SelectItem selectedItem)
	{
		if (selectedItem!= null)
		{
			this.value = selectedItem.value;
			this.key = selectedItem.key;
			label = selectedItem.text;
		}	
		// Items are compared by reference. Passing null keeps value, key and label, yet still
		// fires both callbacks when an item was selected before.
		if (selectedItem != this.selectedItem) {
			this.selectedItem = selectedItem;
			onvaluechangeLua(this.value);
			onselectedchangeLua();
		}
	}
	
	/**
	 * Updates only value and selectedIndex and posts the spinner position. Lua callbacks fire
	 * later, if the spinner reports the selection through onItemSelected. With duplicate values
	 * the last match wins.
	 */
	protected void setSelectedItem(String value)
	{
		if (value !=null &&this.selectItems.size()>0)
		{
			for(int i =0; i<this.selectItems.size();i++)
			{
				SelectItem tem = selectItems.elementAt(i);
				if (tem.value.compareTo(value)==0)
				{
					this.value = value;
					selectedIndex = i;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETSELECTITEM,new Integer(i));
				}
			}
		}
	}
	
	protected void InitSelectListUI()
	{
		Spinner spin = (Spinner)view;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		int position =0;
		if (selectItems.size()>0)
		{
			for(int i = 0; i< selectItems.size();i++)
			{
				SelectItem si = selectItems.elementAt(i);
				adapter.add(si.text);
				// A match on value sets the start position, but any selectedIndex of 0 or above
				// then overrides it.
				if (value!=null && value.compareTo(si.value)==0)
					position = i;
			}

		}
		if (selectedIndex>=0)
			position = selectedIndex;
		// Apply the adapter to the spinner
		spin.setAdapter(adapter);
		// setSelection is skipped for an empty adapter.
		if (selectItems.size()>0)
			spin.setSelection(position);
	}
	
	protected void FirstShow()
	{
		if (selectItems.size()>0)
		{
			if (value!=null)
			{
				// Each item whose value matches is selected in turn, so the last match becomes
				// selectedItem.
				for(int i = 0; i<selectItems.size();i++)
				{
					SelectItem tem = selectItems.elementAt(i);
					if (tem.value.compareTo(value)==0)
					{
						setSelectedItem(tem);
					}
				}
			}
			else
			{
				if (selectedIndex>=0)
				{	
					SelectItem tem = selectItems.elementAt(selectedIndex);
					setSelectedItem(tem);
				}
				else {
					setSelectedItem(selectItems.elementAt(0));
				}
			}
		}
	}
	
	protected void SetBackgroundABorderUI()
	{
	}
	
	/**
	 * Once the screen has been shown (Is_Loaded is set at its first show), selection goes through
	 * setSelectedItem and may fire the Lua change callback. Before that only the fields are updated.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Positions outside the current list are ignored.
		if (position >=0 && position< selectItems.size())
		{
			SelectItem si = selectItems.elementAt(position);
			label = si.text;
			value = si.value;
			selectedIndex = position;
			if (screen.Is_Loaded)
			{	
				setSelectedItem(si);
			}
			else
			{	
				value = si.value;
			}
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}
	
	/**
	 * The constructor takes text, value, key in that order, matching elements 0, 1 and 2 of each
	 * Lua triple.
	 */
	protected class SelectItem
	{
		protected String text;
		protected String key;
		protected String value;
		public SelectItem(String text,String value,String key)
		{
			this.text = text;
			this.key = key;
			this.value = value;
		}
	}

}
