/*
 * Provides a select list shown as one button; tapping it opens a full-screen dialog that sorts the
 * options into groups, each with its own key button, and lists the options of the chosen group.
 * InitSelectListData fills keyselectitems with an optional hot group built from "popItems" and
 * groups built from "keyList". InitSelectListUI then creates the key buttons and lays out the
 * dialog, so the data step has to run first. Choosing a row copies its value and text back into
 * the list and its button, then closes the dialog.
 */
package com.midario.client.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.api.util.Utility;
import com.midario.client.util.LuaTableUtil;
import com.midario.sft.R;

import java.util.Enumeration;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class FilterSelectList extends SelectList {
	/**
	 * Text of the hot group's key button.
	 */
	protected String moreItem = "热门";
	protected FilterDialog filterdialog = null;
	protected String titleName = "";
	/**
	 * Groups shown as key buttons. The list is cleared and rebuilt by each InitSelectListData,
	 * with the hot group first when it exists.
	 */
	protected Vector<KeySelectItem> keyselectitems = new Vector<KeySelectItem>();
	public FilterSelectList(Item parent, Context context, LayerBase layerbase) {
		super(parent, context, layerbase);
		interactive = true;
		// The dialog is built here and reads screen, so screen has to be set by the superclass
		// constructor.
		filterdialog = new FilterDialog(screen,this);
	}

	@Override
	protected void CreateViewUI() {
		// The whole list appears as one Button. A click on it reaches onClick below, which opens
		// the dialog. The dialog's views are created here because ArrangeItemsUI needs them.
		view = new Button(context);
		setItemListenerUI(view);
		((TextView)view).setGravity(Gravity.LEFT);
		filterdialog.CreateViewUI();
	}
	@Override
	public void doUiAction(int type, Object args) {
		switch(type) {
		case SynUiThread.UISETSELECTITEM:{
			// Only a non-negative Integer index is used. An index past the end makes elementAt
			// throw.
			if(args!=null && args instanceof Integer && (Integer)args>=0) {
				SelectItem sitem = this.selectItems.elementAt((Integer)args);
				this.value = sitem.value;
				((TextView)view).setText(sitem.text);
				this.label = sitem.text;
				// The selection is passed to setSelectedItem only once the screen has loaded.
				if(screen.Is_Loaded) {
					this.setSelectedItem(sitem);
				}
			}
		}break;
		default:
			super.doUiAction(type, args);
			break;
		}
	}
	@Override
	public void release() {
		super.release();
		
	}
	@Override
	protected void InitSelectListUI() {
		// Each group's button is created and measured here. ArrangeItemsUI reads keybutton, width
		// and height, so this loop must come first.
		if(keyselectitems.size()>0) {
			Enumeration<KeySelectItem> emu = keyselectitems.elements();
			while(emu.hasMoreElements()) {
				KeySelectItem keyitem = emu.nextElement();
				keyitem.CreateUI();
			}
		}
		
		filterdialog.ArrangeItemsUI();
		
	}
	@Override
	protected void InitSelectListData(LuaTable obj) {
		super.InitSelectListData(obj);
		// Clearing first keeps repeated calls from piling up groups.
		keyselectitems.removeAllElements();
		// Each popItems value picks the first option with an equal value, and values with no match
		// are skipped. For example, popItems {"a","c"} with option values a, b, c gives a hot
		// group of a and c.
		LuaTable tmp = LuaTableUtil.getLuaTable(obj, "popItems");
		if(tmp!=null) {
			KeySelectItem keyitem = new KeySelectItem("",this.moreItem,this);
			keyitem.SetHotKeylist();
			Enumeration<?> emu = LuaTableUtil.getArrayList(tmp).elements();
			while(emu.hasMoreElements()) {
				String valuetemp = (String)emu.nextElement();
				Enumeration<SelectList.SelectItem> itememu = selectItems.elements();
				while(itememu.hasMoreElements()) {
					SelectList.SelectItem sitem = itememu.nextElement();
					if(sitem.value.compareTo(valuetemp)==0) {
						keyitem.selectitems.add(sitem);
						break;
					}
				}
			}
			// An empty hot group is dropped. A non-empty one becomes the dialog's current group.
			if(keyitem.selectitems.size()>0) {
				filterdialog.selectKey = keyitem;
				keyselectitems.add(keyitem);
			}
		}
		Vector<KeySelectItem> tempkeylist = new Vector<KeySelectItem>();
		tmp = LuaTableUtil.getLuaTable(obj, "keyList");
		if(tmp!=null) {
			Enumeration<?> emu =  LuaTableUtil.getArrayList(tmp).elements();
			while(emu.hasMoreElements()) {
				// Each keyList entry is a pair with the display name first and the key second.
				// Entries without exactly two elements are ignored.
				Vector<?> keydata = LuaTableUtil.getArrayList((LuaTable)emu.nextElement());
				if(keydata.size()==2) {
					String key = (String)keydata.elementAt(1);
					String keyname = (String)keydata.elementAt(0);
					KeySelectItem keyitem = new KeySelectItem(key,keyname,this);
					tempkeylist.add(keyitem);
				}
			}
		}
		// group the select items under each key whose "|"-separated keys match
		if(selectItems!=null && selectItems.size()>0) {
			Enumeration<KeySelectItem> emu = tempkeylist.elements();
			while(emu.hasMoreElements()) {
				KeySelectItem keyitem = emu.nextElement();
				// Groups built from keyList are never marked hot, so this test passes for each of
				// them.
				if(!keyitem.is_hot) {
					// The key is split on "|", and each piece collects the options whose key
					// equals it. For example, "x|y" gathers the options keyed x, then those keyed
					// y. A group that gathers nothing is not added.
					String[] str = Utility.splitString(keyitem.key, "|");
					if(str!=null && str.length>0) {
						for(int i=0;i<str.length;i++) {
							Enumeration<SelectItem> emuitem = selectItems.elements();
							while(emuitem.hasMoreElements()) {
								SelectItem item = emuitem.nextElement();
								if(item.key.compareTo(str[i])==0) {
									keyitem.selectitems.add(item);
								}
							}
						}
					}
					if(keyitem.selectitems.size()>0) {
						keyselectitems.add(keyitem);
					}
				} 
			}
		}
	}
	@Override
	public void setDataObject(LuaTable obj) {
		if(obj == null) {
			return;
		}
		// "a|b" makes the prefix "b-", and a value with no "|" is used whole. The local variable
		// hides the field.
		String titleName = LuaTableUtil.getString(obj, "titleName", null);
		if(titleName!=null) {
			String[] str = Utility.splitString(titleName, "|");
			if(str!=null && str.length>=2) {
				this.titleName = str[1] + "-";
			}else {
				this.titleName = titleName ;
			}
		}
		super.setDataObject(obj);
	}
	@Override
	public boolean setProperty(String id, String name, Object value) {
		// Returns false unless the id matches and a name is given. Any other property for this id
		// returns true whatever the superclass does with it.
		if(id==null || id.length()<=0 || this.id==null || id.compareTo(this.id)!=0) {
			return false;
		}
		if(name == null || name.length()<=0) {
			return false;
		}
		
		// A new "filterList" rebuilds the groups, asks the UI thread to rebuild the views and then
		// selects the current value again.
		if(name.compareTo("filterList") == 0) {
			if((value!=null && value instanceof LuaTable)) {
				this.InitSelectListData((LuaTable)value);	
				ClientEngine.getClientEngine().doUiThread(this,SynUiThread.UIINITSELECTLIST,null);
				if(selectItems.size()>0 && this.value!=null) {
					this.setSelectedItem(this.value);
				}
			}
		}else {
			super.setProperty(id, name, value);
		}
		return true;
		
	}
	@Override
	public void onClick(View v) {
		if(v == view) {
			// Only clicks on the list's own button open the dialog.
			screen.showDialog(filterdialog);
		}
	}

	@Override
	protected void SetBackgroundABorderUI() {
		// Nothing is set without a normal background. StateListDrawable uses the first state set
		// that matches, so the states go in this order: checked, then focused and pressed, then
		// the empty set, which is added last and matches any state.
		if(normalbackground!=null) {
			StateListDrawable slistd = new StateListDrawable();
			if(checkbackground != null) {
				BackgroundView checkbgv = new BackgroundView(this,CHECKED_STATE);
				slistd.addState(new int[]{android.R.attr.state_checked}, checkbgv);
			}
			if(focusedbackground!=null || focusedborder!=null) {
				BackgroundView focusebgv = new BackgroundView(this,FOCUS_STATE);
				slistd.addState(Item.getFocusedState(), focusebgv);
				slistd.addState(Item.getPressState(), focusebgv);
			}
			// With a disabled background, enabled states draw the normal look and the remaining
			// states draw the disabled look. Without one, the normal look covers every state.
			if(disablebackground != null || disablebackground!=null) {
				BackgroundView normalbgv = new BackgroundView(this,NORMAL_STATE);
				slistd.addState(Item.getEnabledState(), normalbgv);
				
				BackgroundView disablebgv = new BackgroundView(this,DISABLE_STATE);
				slistd.addState(Item.getEmptyState(), disablebgv);
			} else {
				BackgroundView normalbgv = new BackgroundView(this,NORMAL_STATE);
				slistd.addState(Item.getEmptyState(), normalbgv);
			}
			
			view.setBackgroundDrawable(slistd);
			SetPaddingUI();
		}
	}

	@Override
	protected void SetPaddingUI() {
		// Padding on each side is the border width plus the border padding, and zero when there is
		// no border. For example, left 2 and leftPadding 5 give 7. Text is then centred, replacing
		// the left gravity set in CreateViewUI.
		Border border = getSpecBorder(state);
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		if(border!=null) {
			left = border.left + border.leftPadding;
			top = border.top + border.topPadding;
			right = border.right + border.rightPadding;
			bottom = border.bottom + border.bottomPadding;
		}
		view.setPadding(left, top, right, bottom);
		((TextView)view).setGravity(Gravity.CENTER);
	}
	
	/**
	 * A group: its name, the key it matches, its options and the button that shows them.
	 */
	protected class KeySelectItem implements View.OnClickListener{
		private FilterSelectList filterlist = null;
		protected Vector<SelectItem> selectitems = new Vector<SelectItem>();
		protected boolean is_hot = false;
		protected String key = null;
		protected String keyname = null;
		protected Button keybutton = null;
		protected int width = 0;
		protected int height = 0;
		protected KeySelectItem(String key,String keyname,FilterSelectList filterlist) {
			this.key = key;
			this.keyname = keyname;
			this.filterlist = filterlist;
		}
		protected void CreateUI() {
			keybutton = new Button(FilterSelectList.this.context);
			keybutton.setText(keyname);
			// Measuring with UNSPECIFIED gives the button's natural size. ArrangeItemsUI uses that
			// size for its grid cells.
			int www = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int hhh= View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			keybutton.measure(www, hhh);
			this.width = keybutton.getMeasuredWidth();
			this.height = keybutton.getMeasuredHeight();
			keybutton.setOnClickListener(this);
		}
		protected void SetHotKeylist() {
			is_hot = true;
		}
		@Override
		public void onClick(View view) {
			// Loads this group's options into the dialog list.
			filterlist.filterdialog.InitDataList(this);
		}
		
	}

	/**
	 * Full-screen dialog with a title, a grid of key buttons and a list of the current group's
	 * options.
	 */
	protected class FilterDialog extends DialogItem{
		private FilterSelectList filterlist = null;
		private RelativeLayout parent = null;
		private RelativeLayout keyContainer = null;
		private ListView datalistview = null;
		private TextView titleview = null;
		private KeySelectItem selectKey = null;
		public FilterDialog(Screen screen,FilterSelectList filterlist) {
			super(screen);
			this.filterlist = filterlist;
		}
		@Override
		protected void CreateViewUI() {
			this.dialogtype = 1;
			// Uses a full-screen theme with no title bar, and a cancel is handled by onCancel.
			normaldialog = new Dialog(FilterSelectList.this.context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			normaldialog.setOnCancelListener(this);
			parent = new RelativeLayout(FilterSelectList.this.context);
			keyContainer = new RelativeLayout(FilterSelectList.this.context);
			
			GradientDrawable mDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , new int[]{0xffe9ecf0,0xffffffff});
			parent.setBackgroundDrawable(mDrawable);
			GradientDrawable mDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM , new int[]{0xffdadfe6,0xffa4b3c4});
			keyContainer.setBackgroundDrawable(mDrawable1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			normaldialog.setContentView(parent,params);
			
			// A cache colour hint of 0 lets the gradient background show while the list scrolls.
			datalistview = new ListView(FilterSelectList.this.context,null,android.R.attr.listViewWhiteStyle);
			datalistview.setCacheColorHint(0);
			datalistview.setOnItemClickListener(this);
			
			titleview = filterlist.screen.CreateTitleViewUI(FilterSelectList.this.context);
			
		}
		protected void ArrangeItemsUI() {
			// Views and ids are reset so the layout can be rebuilt without duplicates.
			parent.removeAllViews();
			this.reSetCanUseId();
			int scw = ClientEngine.getClientEngine().getScreenWidth();
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,ClientEngine.getClientEngine().getTitleBarHeight());
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleview.setId(this.getCanUseId());
			titleview.setText(filterlist.titleName);
			parent.addView(titleview,param);
			View topv = titleview;
			int maxw = 0;
			if(filterlist.keyselectitems.size()>0) {
				keyContainer.removeAllViews();
				keyContainer.setId(this.getCanUseId());
				RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				param1.addRule(RelativeLayout.BELOW,titleview.getId());
				parent.addView(keyContainer,param1);
				topv = keyContainer;
				Enumeration<KeySelectItem> emu = filterlist.keyselectitems.elements();
				while(emu.hasMoreElements()) {
					KeySelectItem keitem = emu.nextElement();
					keitem.keybutton.setId(this.getCanUseId());
					if(keitem.width>maxw) {
						maxw = keitem.width;
					}
				}
				// As many columns as the widest button allows are used, and the spare width is
				// spread between them. For example, scw 480 and maxw 100 give num 4 and spacew
				// (480-400)/3 = 26. With num 1 or less, each button gets its own row.
				int num = scw/maxw;
				emu = filterlist.keyselectitems.elements();
				int spacew = 0;
				if(num >1) {
					spacew = (scw - maxw*num)/(num-1);
				}
				int count = 0;
				View leftb = null;
				View topb = null;
				while(emu.hasMoreElements()) {
					KeySelectItem keitem = emu.nextElement();
					keitem.keybutton.setId(this.getCanUseId());
					RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(maxw,keitem.height);
					if(topb!=null) {
						param2.addRule(RelativeLayout.BELOW,topb.getId());
					} else {
						param2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					
					if(leftb!=null) {
						param2.leftMargin = spacew;
						param2.addRule(RelativeLayout.RIGHT_OF,leftb.getId());
					} else {
						param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
					keyContainer.addView(keitem.keybutton,param2);
					count++;
					leftb = keitem.keybutton;
					// After num buttons, the next button starts a new row at the left edge, below
					// the last button of the row just filled.
					if(count>=num) {
						count=0;
						topb = keitem.keybutton;
						leftb = null;
					}
				}
			}
			datalistview.setId(this.getCanUseId());
			RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The list goes under the key grid, or under the title when there are no groups.
			param1.addRule(RelativeLayout.BELOW,topv.getId());
			parent.addView(datalistview,param1);
			
		}
		private void InitDataList(KeySelectItem keyselect) {
			// The title is the list prefix followed by the group name.
			titleview.setText(filterlist.titleName + keyselect.keyname);
			selectKey = keyselect;
			if(keyselect.selectitems!=null && keyselect.selectitems.size()>0) {
				String[] strs= new String[keyselect.selectitems.size()];
				for(int i=0;i<strs.length;i++) {
					SelectItem sitem = keyselect.selectitems.elementAt(i);
					strs[i] = sitem.text;
				}
				// Rows are built in the same order as selectitems, so onItemClick can use a row
				// position as an index into them.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(FilterSelectList.this.context,R.layout.listtext1,strs);
				datalistview.setAdapter(adapter);
			} else {
				datalistview.setAdapter(null);
			}
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(selectKey!=null) {
				// position indexes the current group's selectitems.
				SelectItem sitem = selectKey.selectitems.elementAt(position);
				filterlist.value = sitem.value;
				filterlist.label = sitem.text;
				((TextView)filterlist.view).setText(sitem.text);
				if(screen.Is_Loaded) {
					filterlist.setSelectedItem(sitem);
				}
			}
			// The dialog closes even when no group is selected.
			screen.removeDialog(this,0);	
		}
		@Override
		protected void ShowDialogUI() {
			// The first group, which is the hot group when one exists, is loaded each time the
			// dialog opens.
			if(filterlist.keyselectitems.size()>0) {
				InitDataList(filterlist.keyselectitems.elementAt(0));
			}
			normaldialog.show();
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			screen.removeDialog(this,0);
		}
		
	}
}
