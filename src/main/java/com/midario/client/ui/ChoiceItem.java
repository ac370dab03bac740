/*
 * An interactive Item backed by a CompoundButton whose look depends on choiceType: a plain styled
 * button, a CheckBox, or a radio-styled button. Its Lua data supplies the label, value, initial
 * state and an optional group, which the item joins through its screen. A user toggle arrives in
 * onCheckedChanged, which updates checked, lets the group adjust the sibling items and then
 * reports "1" or "0" to Lua. Changes made from code go through setCheck, which posts UISETCHECK so
 * that doUiAction sets the view.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

public class ChoiceItem extends Item implements CompoundButton.OnCheckedChangeListener{
	public static final int CHOICEITEM_TYPE_SIMPLE = 0;
	public static final int CHOICEITEM_TYPE_RECT = 1;
	public static final int CHOICEITEM_TYPE_CIRCLE = 2;
	
	private ChoiceGroupManager choicegroup; 
	/**
	 * Defaults to the CheckBox look; the Lua key "choiseType" changes it.
	 */
	private int choiceType = CHOICEITEM_TYPE_RECT;
	/**
	 * Mirrors the view's state; onCheckedChanged acts only when the view's state differs from this
	 * field.
	 */
	protected boolean checked = false;
	protected String label = "";
	protected String value = "";
	protected boolean is_intrigerGroup = true;
	public ChoiceItem(Item parent,Context context,LayerBase layerbase) {
		super(parent,context,layerbase);
		interactive = true;
		color = Color.BLACK;
	}
	
	/**
	 * A concrete CompoundButton, so the plain and radio looks can come from a platform style
	 * attribute.
	 */
	private class CheckButton extends CompoundButton{

		public CheckButton(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		
		}
		
	}
	
	@Override
	public void doUiAction(int uicommand,Object arg){
		switch(uicommand){
		case SynUiThread.UISETCHECK:
			if(arg != null && arg instanceof Boolean){
				((CompoundButton)view).setChecked(((Boolean)arg).booleanValue());
			}
			break;
		default:
			super.doUiAction(uicommand, arg);
			break;
		}	
	}
	
	/**
	 * The initial state is applied before the listener is attached, so building the view never
	 * triggers group or Lua callbacks.
	 */
	protected void CreateViewUI(){
		if(choiceType == CHOICEITEM_TYPE_SIMPLE){
			view = new CheckButton(context,null,android.R.attr.buttonStyle);
			view.setPadding(0, 0, 0, 0);
			contentLayout = 68;
		}else if(choiceType == CHOICEITEM_TYPE_RECT){
			view = new CheckBox(context);
		}else if(choiceType == CHOICEITEM_TYPE_CIRCLE){
			view = new CheckButton(context,null,android.R.attr.radioButtonStyle);
		}	
		setItemListenerUI(view);
		if(checked == true)
			((CompoundButton)view).setChecked(checked);
		((CompoundButton)view).setOnCheckedChangeListener(this);
		if(label != null)
			((CompoundButton)view).setText(label);
	}
	
	/**
	 * The CheckBox and radio looks always get black text; only the plain button goes through
	 * Item's color handling.
	 */
	protected void setColorUI(){
		if(choiceType == CHOICEITEM_TYPE_RECT 
				|| choiceType == CHOICEITEM_TYPE_CIRCLE){
			((CompoundButton)view).setTextColor(Color.BLACK);
		}else{
			super.setColorUI();
		}
	}
	
	/**
	 * Only the plain button gets Item's background and border; the other looks keep the platform's
	 * own drawing.
	 */
	protected void SetBackgroundABorderUI(){
		if(choiceType == CHOICEITEM_TYPE_SIMPLE)
		  super.SetBackgroundABorderUI();
	}

	public void setDataObject(LuaTable obj){
		if(obj != null){
			
			String stemp = LuaTableUtil.getString(obj, "label",null);
			if(stemp != null){
				label = stemp;
			}
			
			stemp = LuaTableUtil.getString(obj, "value",null);
			if(stemp != null){
				value = stemp;
			}
			
			Boolean c = LuaTableUtil.getBoolean(obj, "checked");
			if(c != null){
				checked = c.booleanValue();
			}
			
			Integer tmp = LuaTableUtil.getInteger(obj, "choiseType");
			if(tmp != null){
				choiceType = tmp.intValue();
			}
			
			// Joining a group needs screen to be set and a group already registered there under
			// that name; otherwise the item stays ungrouped.
			stemp = LuaTableUtil.getString(obj, "groupName",null);
			if(stemp != null){
				choicegroup = screen.getChoiceGroup(stemp);
				if(choicegroup != null){
					choicegroup.choiceitems.add(this);
				}
			}
			// This item's own keys are read first, then the keys shared with Item.
			super.setDataObject(obj);
		}
	}
	
	/**
	 * Returns null unless both ids are non-empty and equal and a name is given. "checked" becomes
	 * a Lua boolean; any other name goes to Item.
	 */
	public Object readProperty(String id,String name){
		if(id == null || id.length()<=0 || this.id == null || 
				id.compareTo(this.id) != 0 || name == null || name.length() <=0){
			return null;
		}
		
		if(name.compareTo("checked") == 0){
			return LuaState.toBoolean(checked);
		}else{
			return super.readProperty(id,name);
		}
	}
	
	public boolean setProperty(String id,String name,Object value){
		boolean findit = false;
		if(name == null || value == null || id == null){
			return false;
		}
		
		// The view change is posted without updating checked first, so the listener sees a
		// difference, and the group and the Lua handler react as they would to a tap.
		if(name.compareTo("checked") == 0 && this.id != null && id.compareTo(this.id) == 0){
			setCheck(LuaState.boolEval(value));
			findit = true;
		}else{
			findit = super.setProperty(id, name, value);
		}
		
		return findit;
	}
	
	/**
	 * Posts UISETCHECK through doUiThread; doUiAction then applies it to the view.
	 */
	public void setCheck(boolean check){
		ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETCHECK, new Boolean(check));
	}
	
	public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked){
		// Equal states mean the code that made the change already set checked, so nothing is
		// reported.
		if(checked != isChecked){
			checked = isChecked;
			if(choicegroup != null){
				choicegroup.ChoiceItemChangeUI(this);
			}
			onvaluechangeLua(checked == true?"1":"0");
		}
	}

	@Override
	protected void calculateSizeUI() {	
		// When both sizes are fixed there is nothing to measure.
		if(itemHeight != -1 && itemWidth != -1){
			return;
		}
		
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		
		Border border = getSpecBorder(state);
		if(border != null){
			left = border.leftMargin;
			right = border.rightMargin;
			top = border.topMargin;
			bottom = border.bottomMargin;
		}
		
		// Width is measured only when it is not fixed and the 0x800 layout bit is clear. Margins
		// are added to the measured size. If the result exceeds maxWidth, the view is measured
		// again at exactly maxWidth minus the margins: a 300-pixel measure with margins of 10 and
		// 10 and a maxWidth of 200 is redone at 180, usually giving a taller result.
		if((this.itemWidth == -1) && ((layout & 0x800) != 0x800) ){
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			view.measure(w,h);
			this.realitemWidth = view.getMeasuredWidth()+left+right;
			this.realitemHeight = view.getMeasuredHeight()+top+bottom;
			
			if(this.realitemWidth > this.maxWidth){
				w = View.MeasureSpec.makeMeasureSpec(this.maxWidth - left - right, View.MeasureSpec.EXACTLY);
				view.measure(w,h);
				this.realitemWidth = view.getMeasuredWidth()+left+right;
				this.realitemHeight = view.getMeasuredHeight()+top+bottom;
			}

		}

		// Height is recomputed by measuring at the width that getItemW reports, minus the margins,
		// so wrapped text sets the final height.
		if(this.itemHeight == -1){
			int exactw = this.getItemW()- left - right;
			int w = View.MeasureSpec.makeMeasureSpec(exactw, View.MeasureSpec.EXACTLY);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(w,h);
			this.realitemHeight = view.getMeasuredHeight()+top+bottom;
		}
	}
}
