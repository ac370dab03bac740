/*
 * Coordinates a named group of ChoiceItems. Each item adds itself to choiceitems when its data
 * names this group, and it calls ChoiceItemChangeUI whenever its checked state changes. In radio
 * mode the group unchecks the other items. In the default multi mode it enforces maxSize,
 * unchecking extra items and disabling the rest once the limit is reached. After each change, and
 * after setSelected, the Lua onselectedchange function runs off the UI thread with the group name
 * as its argument.
 */
package com.midario.client.ui;

import android.widget.CompoundButton;

import com.midario.client.ClientEngine;
import com.midario.client.api.util.Utility;
import com.midario.client.util.LuaTableUtil;

import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

public class ChoiceGroupManager{
	/**
	 * Group modes; MultiSelection is the default, and only the type string "radio" switches the
	 * group to SingleSelection.
	 */
	public static final byte SingleSelection = 1;
	public static final byte MultiSelection = SingleSelection<<1; 
	
	protected Vector<ChoiceItem> choiceitems = new Vector<ChoiceItem>();
	protected String groupName = "";
	/**
	 * -1 means no limit, and setMultiSelection then does nothing.
	 */
	private int maxSize = -1;//默认最大为链表中数量
	private LuaClosure onselectedchange = null;
	private byte type = MultiSelection;
	public ChoiceGroupManager(Screen screen){
	
	}
	
	public void doUiAction(int uicommand,Object arg){
	}
	
	protected void ChoiceItemChangeUI(ChoiceItem citem){
		switch(type){
		case SingleSelection:
			setSingleSelectionUI(citem);
			break;
		case MultiSelection:
			setMultiSelection();
			break;
		}
		onSelectChanged();
	}
	
	
	public void setDataObject(LuaTable obj){
		if(obj != null){
			
			String idTag = LuaTableUtil.getString(obj, "groupName",null);
			if(idTag != null){
				this.groupName = idTag;
			}
			
			Integer maxs = LuaTableUtil.getInteger(obj, "maxSize");
			if(maxs != null){
				maxSize = maxs;
			}
			
			// Any type string other than "radio" leaves the mode unchanged.
			String ctype = LuaTableUtil.getString(obj, "type",null);
			if(ctype != null){
				if(ctype.equals("radio")){
					type = SingleSelection;
				}
			}
			LuaClosure func = LuaTableUtil.getFunction(obj, "onselectedchange");
			if(func != null){
				onselectedchange = func;
			}
		}
	}
	
	private void setSingleSelectionUI(ChoiceItem citem){
		for(int i = 0; i < choiceitems.size(); i++){
			ChoiceItem ct = choiceitems.elementAt(i);
			if(ct != citem){
				if(ct.checked == true){
					// Setting ct.checked before changing the view means that item's listener sees
					// no change, so it neither calls back into the group nor fires its own Lua
					// handler.
					ct.checked = false;
					((CompoundButton)ct.view).setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Checked items are counted in list order, and those past maxSize are unchecked, so the first
	 * maxSize checked items stay checked. With maxSize=2, items A, B and C checked and D
	 * unchecked, C gets unchecked and the count reaches 3, so C and D are disabled. When the count
	 * stays below the limit, every unchecked item is enabled again.
	 */
	private void setMultiSelection(){
		if(maxSize != -1){
			int checkedn = 0;
			int i = 0;
			Vector<ChoiceItem> nonchecked = new Vector<ChoiceItem>();
			for(i = 0; i < choiceitems.size(); i++){
				ChoiceItem ct = choiceitems.elementAt(i);
				if(ct.checked == true){
					checkedn++;
					if(checkedn > maxSize){
						ct.checked = false;
						ct.setCheck(false);
						nonchecked.add(ct);
					}
				}else{
					nonchecked.add(ct);
				}
			}
			if(checkedn >= maxSize){
				for(i = 0; i < nonchecked.size(); i++){
					ChoiceItem ct = nonchecked.elementAt(i);
					ct.checked = false;
					ct.setEnabled(false);
				}
			}else{
				for(i = 0; i < nonchecked.size(); i++){
					ChoiceItem ct= nonchecked.elementAt(i);
					ct.setEnabled(true);
				}
			 }	
				nonchecked.clear();
		  	
		}
	}
	
	private void onSelectChanged(){
		if(onselectedchange != null){
			ClientEngine.getClientEngine().doAntiUiThread(onselectedchange, new Object[]{groupName});
		}
	}
	
	/**
	 * Each item is checked exactly when its label (for type "label") or its value (for any other
	 * type) equals one of the space-separated tokens. For example, "a c" checks the items valued a
	 * and c and unchecks all the rest. In multi mode the limit is then reapplied, and the Lua
	 * handler runs once at the end.
	 */
	public void setSelected(String v,String type){
		String itemsV[] = Utility.splitString(v, " ");
		for(int i = 0; i < choiceitems.size(); i++){
			ChoiceItem tem = choiceitems.elementAt(i);
			boolean aset = false;
				for(int j = 0; itemsV != null && j < itemsV.length; j++){
					if(type.equals("label")){
						if(itemsV[j].compareTo(tem.label) == 0){
							aset = true;
							break;
						}
					}else if(itemsV[j].compareTo(tem.value) == 0){
						aset = true;
						break;
					}
				}
			tem.checked = aset;
			tem.setCheck(aset);
		}
		if(this.type == MultiSelection){
			setMultiSelection();
		}
		onSelectChanged();	
	}
	
	/**
	 * Joins the labels or values of items that are both checked and visible, separated by single
	 * spaces; returns an empty string when no item qualifies.
	 */
	public String getSelected(String type){
		String v = "";
		for(int i = 0; i < choiceitems.size(); i++){
			ChoiceItem tem = choiceitems.elementAt(i);
			if(tem.checked == true && tem.visibility == true){
				if(v.compareTo("") != 0){
					v = v.concat(" ");
				}
				if(type.equals("label")){
					v = v.concat(tem.label);
				}else{
					v = v.concat(tem.value);
				}
			}
		}
		return v;
	}
	
	/**
	 * Answers only for this group's name and the two selection properties; any other id or name
	 * returns null.
	 */
	public Object readProperty(String id,String name){
		if(id.compareTo(this.groupName) == 0 &&
				name.compareTo("selectedValues") == 0){
			return getSelected("value");
		}else if(id.compareTo(this.groupName) == 0 &&
				name.compareTo("selectedLabels") == 0){
			return getSelected("label");
		}
		return null;
	}
	
	public void setProperty(String id,String name,Object value){
		if(id.compareTo(this.groupName) == 0 &&
				name.compareTo("selectedValues") == 0){
			setSelected((String)value,"value");
		}else if(id.compareTo(this.groupName) == 0 &&
				name.compareTo("selectedLabels") == 0){
			setSelected((String)value,"label");
		}else if(id.compareTo(this.groupName) == 0 &&
				name.compareTo("maxSize") == 0){
			// The Lua number is converted with LuaState.fromDouble and then cast to int.
			setMaxsize((int)LuaState.fromDouble(value));
		}
	}

	/*修改最大可选数量并重新调整选中状态*/
	public void setMaxsize(int maxsize){
		// Only a different limit triggers any work; in radio mode the new value is stored but not
		// applied.
		if(maxsize != this.maxSize){
			this.maxSize = maxsize;
			if(type == MultiSelection){
				setMultiSelection();
				// no limit: enable again the unchecked items that the old limit disabled
				for(int i = 0; maxsize == -1 && i < choiceitems.size(); i++){
					if(choiceitems.elementAt(i).checked == false)
						choiceitems.elementAt(i).setEnabled(true);
				}
			}
		}
	}

}
