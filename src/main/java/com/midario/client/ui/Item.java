/*
 * Item is the abstract base for script-driven UI elements. setDataObject reads a Lua table into
 * this object's fields: the named style first, then explicit keys, then Background and Border
 * objects, commands and event closures. It then queues view creation and initialisation through
 * ClientEngine.doUiThread, which calls back into doUiAction. The methods ending in UI build the
 * Android view's per-state background, padding, text colour and font from those fields. Android
 * listener callbacks forward click and focus to the stored Lua closures. setProperty and
 * readProperty let scripts change or read fields by name when the id matches.
 */
package com.midario.client.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.script.ScriptEngine;
import com.midario.client.util.LuaTableUtil;

import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

/**
 * Each item registers itself as the click, focus and touch listener of its own view (see
 * setItemListenerUI), so the callbacks below compare the incoming view with the view field.
 * Subclasses create that view in CreateViewUI.
 */
public abstract class Item implements View.OnClickListener,View.OnFocusChangeListener,View.OnKeyListener,View.OnTouchListener,UiAction{
	/**
	 * These states select which background and border getSpecBackground and getSpecBorder return,
	 * and which look each BackgroundView draws.
	 */
	public static final byte NORMAL_STATE=0;
	public static final byte FOCUS_STATE=1;
	public static final byte DISABLE_STATE=2;
	public static final byte CHECKED_STATE=3;
	/**
	 * FP (-1) marks a size or position field as unset; for example getItemW falls back to
	 * realitemWidth when itemWidth is FP.
	 */
	protected static final int FP=-1;
	protected static final int WC=-2;
	protected static final byte ONFOCUS_EVENT=0;
	protected static final byte ONBLUR_EVENT=1;
	protected static final byte ONCLICK_EVENT=2;
	protected static final byte ONINPUT_EVENT=3;
	protected static final byte ONVALUECHANGE_EVENT=4;
	protected static final byte ONSELECTEDCHANGE_EVENT=5;
	protected static final byte ONSHOW_EVENT=6;
	protected static final byte ONHIDE_EVENT=7;
	/**
	 * The order must match the *_EVENT constants, which are used as indices:
	 * EVENT_NAMES[ONCLICK_EVENT] is "onclick".
	 */
	public static final String[] EVENT_NAMES=new String[]{"onfocus","onblur","onclick",
		"oninput","onvaluechange","onselectedchange","onshow","onhide"};
	/**
	 * This stays null until a subclass's CreateViewUI assigns it. Most UI methods dereference it
	 * without a check, so they must run after creation.
	 */
	protected View view;
	protected String id=null;
	protected Object dataObj=null;
	protected Vector<Command> commands=new Vector<Command>();
	protected boolean focused=false;
	protected boolean canBeFocused=false;
	protected boolean enabled=true;
	protected boolean interactive=false;
	protected Background normalbackground=null;
	protected Background focusedbackground=null;
	protected Background disablebackground=null;
	protected Background checkbackground=null;
	protected Border normalborder=null;
	protected Border focusedborder=null;
	protected Border disableborder=null;
	protected Border checkborder=null;
	/**
	 * A colour of 0 means unset. setColorUI does nothing while color is 0, and a focusedColor of 0
	 * falls back to color.
	 */
	protected int color=0;
	protected int focusedColor=0;
	protected int pressedColor=0;
	protected int disableColor=0;
	protected Font font=new Font();
	protected int contentLayout=0;
	protected int layout=0;
	protected boolean visibility=true;
	protected int itemWidth=FP;
	protected int itemHeight=FP;
	protected int minWidth=FP;
	protected int minHeight=FP;
	protected int maxWidth=FP;
	protected int maxHeight=FP;
	protected int relativeX=FP;
	protected int relativeY=FP;
	protected String style=null;
	protected int rowSpace=0;
	protected String value=null;
	protected String key=null;
	protected Item parent=null;
	protected Context context=null;
	protected Screen screen=null;
	protected LayerBase layerbase=null;
	/**
	 * This is the computed size used by getItemW and getItemH whenever itemWidth or itemHeight is
	 * FP.
	 */
	protected int realitemWidth=0;
	protected int realitemHeight=0;
	/**
	 * This decides which border the content-size and padding calculations use.
	 */
	protected byte state=NORMAL_STATE;
	/**
	 * The map is keyed by the strings in EVENT_NAMES and filled by setDataObject. Dispatch methods
	 * look handlers up by the same literal names.
	 */
	protected Hashtable<String, LuaClosure> events= new Hashtable<String, LuaClosure>();
	/**
	 * This is inherited from the parent at construction, through Is_inTableLineSelect.
	 */
	protected boolean InTableSelectLine=false;
	/**
	 * While this is false, every Lua event dispatch method returns without calling its handler.
	 */
	protected boolean Is_RealVisible=true;
	/**
	 * SetInitStyle runs inside this constructor. A subclass override therefore runs before the
	 * subclass's own field initialisers, so it must not rely on them.
	 */
	public Item(Item parent,Context context,LayerBase  layerbase)
	{
		this.context=context;
		this.parent=parent;
		this.layerbase=layerbase;
		if(this.layerbase!=null){
			this.screen=this.layerbase.getScreen();
		}
		if(this.parent!=null){
			this.InTableSelectLine=this.parent.Is_inTableLineSelect();
		}
		SetInitStyle();
	}
	public View getAddView()
	{
		return view;
	}
	/**
	 * This needs a non-null layerbase whenever the view exists, because the id comes from
	 * layerbase.getCanUseId.
	 */
	protected void setUIViewId()
	{
		if(view!=null)
		{
			view.setId(layerbase.getCanUseId());
		}
	}
	protected void SetInitStyle()
	{
		
	}
	/**
	 * setFocusableInTouchMode(true) lets a touch give the view focus, which reaches onFocusChange
	 * and from there layerbase.SetFocuseItemUI. onKey is not registered here.
	 */
	protected void setItemListenerUI(View view)
	{
		view.setOnClickListener(this);
		view.setOnFocusChangeListener(this);
		view.setFocusableInTouchMode(true);
		view.setOnTouchListener(this);
	}
	/**
	 * Requests queued with ClientEngine.doUiThread(this, type, null) arrive here. The args
	 * parameter is ignored by every branch.
	 */
	public void doUiAction(int type, Object args) 
	{
		switch(type)
		{
		case SynUiThread.UISETBACKGROUND:
			SetBackgroundABorderUI();
			break;
		case SynUiThread.UISTATECHANGE:
			if(screen!=null){
				screen.ArrangeAndSetItemsUI();
			}
			break;
		case SynUiThread.UISETCOLOR:
			setColorUI();
			break;
		case SynUiThread.UISETENABLE:
			// Focusability follows enabled, so a disabled item cannot take focus.
			view.setEnabled(enabled);
			view.setFocusable(enabled);
			break;
		case SynUiThread.UISETFOCUS:
			view.requestFocus();
			break;
			/*
			 * 创建视图
			 */
		case SynUiThread.UICREATEVIEW:
			CreateViewUI();
			break;
		case SynUiThread.UIREPAINT:
			view.invalidate();
			break;
		case SynUiThread.UIINITITEM:
			initItemUI();
			break;
		default: break;
		}
		
	}
	/**
	 * An unknown state, or a state with no background of its own, falls back to normalbackground.
	 * For example, FOCUS_STATE with no focusedbackground returns normalbackground, which itself
	 * may be null.
	 */
	protected Background getSpecBackground(byte state)
	{
		Background rbg=null;
		switch(state)
		{
		case NORMAL_STATE:
			rbg=this.normalbackground;
			break;
		case FOCUS_STATE:
			rbg=this.focusedbackground;
			break;
		case DISABLE_STATE:
			rbg=this.disablebackground;
			break;
		case CHECKED_STATE:
			rbg=this.checkbackground;
			break;
		default :
			rbg=this.normalbackground;
			break;
		}
		if(rbg==null)
		{
			rbg=this.normalbackground;
		}
		return rbg;
	}
	/**
	 * This uses the same fallback as getSpecBackground. Callers must handle a null result when no
	 * normal border was given.
	 */
	protected Border getSpecBorder(byte state)
	{
		Border rbd=null;
		switch(state)
		{
		case NORMAL_STATE:
			rbd=this.normalborder;
			break;
		case FOCUS_STATE:
			rbd=this.focusedborder;
			break;
		case DISABLE_STATE:
			rbd=this.disableborder;
			break;
		case CHECKED_STATE:
			rbd=this.checkborder;
			break;
		default :
			rbd=this.normalborder;
			break;
		}
		if(rbd==null)
		{
			rbd=this.normalborder;
		}
		return rbd;
	}
	/**
	 * This returns the laid-out width of the view. When there is no view yet, it returns the
	 * configured width from getItemW.
	 */
	protected int getRealViewWUI()
	{
		int w=0;
		View tempv=this.getAddView();
		w=tempv!=null?tempv.getWidth():this.getItemW();
		return w;
	}
	protected int getRealViewHUI()
	{
		int h=0;
		View tempv=this.getAddView();
		h=tempv!=null?tempv.getHeight():this.getItemH();
		return h;
	}
	/*
	 * 检测item的宽度
	 */
	protected int getItemW()
	{
		// Example: with itemWidth -1 (FP) and realitemWidth 120 this returns 120; with itemWidth
		// 80 it returns 80.
		int w=0;
		w=this.itemWidth==FP?this.realitemWidth:this.itemWidth;
		return w;
	}
	/*
	 * 检测item的高度
	 */
	protected int getItemH()
	{
		int h=0;
		// This applies the same FP fallback as getItemW, using realitemHeight.
		h=this.itemHeight==FP?this.realitemHeight:this.itemHeight;
		return h;
	}
	/*
	 * 检测item的内容宽度
	 */
	protected int getContentW()
	{
		// Border thickness, margin and padding come off both sides. Example: width 100 with left
		// 2, leftMargin 3, leftPadding 5 and the same on the right gives 100-20=80. Nothing stops
		// the result going negative.
		int w=0;
		w=this.getItemW();
		Border border=this.getSpecBorder(state);
		if(border!=null)
		{
			w=w-border.left-border.leftMargin-border.leftPadding-
			border.right-border.rightMargin-border.rightPadding;
		}
		return w;
	}
	
	/*
	 * 检测item的内容高度
	 */
	protected int getContentH()
	{
		int h=0;
		// This uses the same subtraction as getContentW, with the top and bottom values.
		h=this.getItemH();
		Border border=this.getSpecBorder(state);
		if(border!=null)
		{
			h=h-border.top-border.topMargin-border.topPadding-
			border.bottom-border.bottomMargin-border.bottomPadding;
		}
		return h;
	}
	
	/*
	 * 获取除去左右边距的宽度
	 */
	protected int getCandPandBW()
	{
		// Only the margins are removed here. Example: width 100 with leftMargin 3 and rightMargin
		// 3 gives 94, because thickness and padding stay inside.
		int w=0;
		w=this.getItemW();
		Border border=this.getSpecBorder(state);
		if(border!=null)
		{
			w=w-border.rightMargin-border.leftMargin;
		}
		return w;
	}
	/*
	 * 获取除去上下边距的高度
	 */
	protected int getCandPandBH()
	{
		int h=0;
		h=this.getItemH();
		Border border=this.getSpecBorder(state);
		if(border!=null)
		{
			h=h-border.topMargin-border.bottomMargin;
		}
		return h;
	}
	/**
	 * This requires a created view. An Android View starts enabled, so only a disabled item needs
	 * the explicit setEnabled and setFocusable calls.
	 */
	protected void initItemUI()
	{
		SetBackgroundABorderUI();
		if(!enabled)
		{
			view.setEnabled(enabled);
			view.setFocusable(enabled);
		}
		setColorUI();
		setFontUI();
		setContentLayoutUI();
	}
	/*
	 * 设置颜色
	 */
	protected void setColorUI()
	{
		if(view!=null)
		{
			// Non-TextView views and items with color 0 keep their existing text colour.
			if(view instanceof TextView && this.color!=0)
			{
				int fcolor=this.focusedColor;
				if(fcolor==0)
					fcolor=this.color;
				// ColorStateList picks the first matching state set. The empty set matches
				// everything, so it must come after the focused set.
				ColorStateList colors = new ColorStateList(new int[][] {
						Item.getFocusedState(),
						Item.getEmptyState()},
						new int[] {fcolor, this.color});
				((TextView)view).setTextColor(colors);
			}
		}
	}
	/*
	 * 设置字体
	 */
	protected void setFontUI()
	{
		if(view!=null)
		{
			if(view instanceof TextView)
			{
				((TextView)view).setTextSize(Font.getRealSize(font.size));
				// Only one style applies. Bold and italic change the typeface, while
				// ProjectFontType keeps the typeface and adds a grey shadow (radius 5, offset
				// 1,2).
				if(font.type==Font.BoldFontType)
				{
					((TextView)view).setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
				}else if(font.type==Font.ItalicFontType)
				{
					((TextView)view).setTypeface(android.graphics.Typeface.SERIF);
				}else if(font.type==Font.ProjectFontType)
				{
					((TextView)view).setShadowLayer(5, 1, 2, Color.GRAY);
				}
			}
		}
	}
	/*
	 * 设置位置
	 */
	protected void setContentLayoutUI()
	{
		
	}
	/*
	 * 设置界面布局
	 */
	protected void ArrangeAndSetItemsUI()
	{
		
	}
	/*
	 * 创建需要的view
	 */
	protected abstract void CreateViewUI();
	
	/**
	 * Each non-null background and border of all four states gets initImagehis with this item's
	 * screen. setDataObject calls this after parsing and before the view is created.
	 */
	protected void initBgBdImgHis()
	{
		if(normalbackground!=null)
			normalbackground.initImagehis(this.screen);
		if(focusedbackground!=null)
			focusedbackground.initImagehis(this.screen);
		if(checkbackground!=null)
			checkbackground.initImagehis(this.screen);
		if(disablebackground!=null)
			disablebackground.initImagehis(this.screen);
		if(normalborder!=null)
			normalborder.initImagehis(this.screen);
		if(focusedborder!=null)
			focusedborder.initImagehis(this.screen);
		if(disableborder!=null)
			disableborder.initImagehis(this.screen);
		if(checkborder!=null)
			checkborder.initImagehis(this.screen);
	}
	protected void SetBackgroundABorderUI()
	{
		// StateListDrawable uses the first entry whose states match. Entries are therefore added
		// from most specific (checked, then focused or pressed) down to the catch-all empty state,
		// which must come last or it would hide the others.
		StateListDrawable slistd=new StateListDrawable();
		if(this.checkbackground!=null)
		{
			BackgroundView checkbgv=new BackgroundView(this,CHECKED_STATE);
			slistd.addState(new int[]{android.R.attr.state_checked}, checkbgv);
		}
		if(this.focusedbackground!=null||this.focusedborder!=null)
		{
			// One focused-look drawable serves both focus and press, so touching shows the same
			// look as focus.
			BackgroundView focusebgv=new BackgroundView(this,FOCUS_STATE);
			slistd.addState(Item.getFocusedState(), focusebgv);
			slistd.addState(Item.getPressState(), focusebgv);
		}
		if(this.disablebackground!=null||this.disableborder!=null)
		{
			// enabled views show the normal look, all others the disabled one
			BackgroundView normalbgv=new BackgroundView(this,NORMAL_STATE);
			// Enabled views match this entry; disabled ones fall through to the empty-state entry
			// below.
			slistd.addState(Item.getEnabledState(), normalbgv);
			
			BackgroundView disablebgv=new BackgroundView(this,DISABLE_STATE);
			slistd.addState(Item.getEmptyState(), disablebgv); 
		}else{
			BackgroundView normalbgv=new BackgroundView(this,NORMAL_STATE);
			slistd.addState(Item.getEmptyState(), normalbgv); 
		}
		view.setBackgroundDrawable(slistd);
		// Padding is reapplied after the background changes, so content still sits inside the
		// border.
		SetPaddingUI();
	}
	protected void SetPaddingUI()
	{
		int left=0;
		int right=0;
		int top=0;
		int bottom=0;
		// Padding is border thickness plus border padding, without margins. Example: left 2 and
		// leftPadding 5 give a left padding of 7. With no border, all four sides are 0.
		Border b=this.getSpecBorder(state);
		if(b!=null)
		{
			left=b.left+b.leftPadding;
			top=b.top+b.topPadding;
			right=b.right+b.rightPadding;
			bottom=b.bottom+b.bottomPadding;
		}
		this.view.setPadding(left, top, right, bottom);
	}
	/**
	 * Only values the style marks as set (IS flags or non-null objects) overwrite fields; others
	 * keep their current values. The checked background and border are never taken from a style,
	 * only from the data table or setProperty.
	 */
	protected void setStyle(String style)
	{
		if(style!=null)
		{			
			StyleItem sitem=StyleItem.getStyleItem(style);
			if(sitem!=null)
			{
				if(sitem.IScanBeFocused)
					this.canBeFocused=sitem.canBeFocused;
				if(sitem.ISinteractive)
					this.interactive=sitem.interactive;
				if(sitem.normalbackground!=null)
					this.normalbackground=sitem.normalbackground;
				if(sitem.focusbackground!=null)
					this.focusedbackground=sitem.focusbackground;
				if(sitem.disablebackground!=null)
					this.disablebackground=sitem.disablebackground;
				if(sitem.IScolor)
					this.color=sitem.color;
				if(sitem.ISfocuscolor)
					this.focusedColor=sitem.focuscolor;
				if(sitem.ISdisablecolor)
					this.disableColor=sitem.disablecolor;
				if(sitem.font!=null)
					this.font=sitem.font;
				if(sitem.IScontentlayout)
					this.contentLayout=sitem.contentlayout;
				if(sitem.ISlayout)
					this.layout=sitem.layout;
				if(sitem.ISvisibility)
					this.visibility=sitem.visibility;
				if(sitem.normalborder!=null)
					this.normalborder=sitem.normalborder;
				if(sitem.focusborder!=null)
					this.focusedborder=sitem.focusborder;
				if(sitem.disableborder!=null)
					this.disableborder=sitem.disableborder;
				if(sitem.ISitemHeight)
					this.itemHeight=sitem.itemHeight;
				if(sitem.ISitemWidth)
					this.itemWidth=sitem.itemWidth;
				if(sitem.ISminWidth)
					this.minWidth=sitem.minWidth;
				if(sitem.ISminHeight)
					this.minHeight=sitem.minHeight;
				if(sitem.ISmaxWidth)
					this.maxWidth=sitem.maxWidth;
				if(sitem.ISmaxHeight)
					this.maxHeight=sitem.maxHeight;
				if(sitem.ISrelativeX)
					this.relativeX=sitem.relativeX;
				if(sitem.ISrelativeY)
					this.relativeY=sitem.relativeY;
				if(sitem.ISrowSpace)
					this.rowSpace=sitem.rowSpace;
			}
		}
	}
	
	/**
	 * A null table changes nothing. The style is applied before the explicit keys, so any key
	 * present in the table overrides the style's value.
	 */
	public void setDataObject(LuaTable obj)
	{
		if(obj!=null)
		{
			Object dataobject=obj.rawget("dataObj");
			
			if(dataobject!=null)
				this.dataObj=dataobject;
			String idTag=LuaTableUtil.getString(obj, "id",null);
			if(idTag!=null)
			{
				this.id=idTag;
			}
			String style=LuaTableUtil.getString(obj, "style",null);
			if(style!=null)
			{
				this.style=style;
			}
			// This applies the stored style even when the table has no style key, so an earlier
			// style is re-applied.
			setStyle(this.style);
			Boolean booltemp=LuaTableUtil.getBoolean(obj, "enabled");
			if(booltemp!=null)
			{
				this.enabled=booltemp;
			}
			// focused, canBeFocused and interactive are only ever set to true here. A false in the
			// table leaves the style's or previous value in place.
			booltemp=LuaTableUtil.getBoolean(obj, "focused");
			if(booltemp!=null&&booltemp)
			{
				this.focused=booltemp;
			}
			booltemp=LuaTableUtil.getBoolean(obj, "canBeFocused");
			if(booltemp!=null&&booltemp)
			{
				this.canBeFocused=booltemp;
			}
			booltemp=LuaTableUtil.getBoolean(obj, "interactive");
			if(booltemp!=null&&booltemp)
			{
				this.interactive=booltemp;
			}
			LuaTable bgtable=LuaTableUtil.getLuaTable(obj, "background");
			if(bgtable!=null)
			{
				normalbackground=new Background();
				this.normalbackground.SetBackgroundObj(bgtable);
			}
			bgtable=LuaTableUtil.getLuaTable(obj, "focusedBackground");
			if(bgtable!=null)
			{
				focusedbackground=new Background();
				this.focusedbackground.SetBackgroundObj(bgtable);
			}
			bgtable=LuaTableUtil.getLuaTable(obj, "disableBackground");
			if(bgtable!=null)
			{
				disablebackground=new Background();
				this.disablebackground.SetBackgroundObj(bgtable);
			}
			bgtable=LuaTableUtil.getLuaTable(obj, "checkedBackground");
			if(bgtable!=null)
			{
				checkbackground=new Background();
				this.checkbackground.SetBackgroundObj(bgtable);
			}
			LuaTable bordertable=LuaTableUtil.getLuaTable(obj, "border");
			if(bordertable!=null)
			{
				this.normalborder=Border.createBorder(bordertable);
			}
			bordertable=LuaTableUtil.getLuaTable(obj, "focusedBorder");
			if(bordertable!=null)
			{
				this.focusedborder=Border.createBorder(bordertable);
			}
			bordertable=LuaTableUtil.getLuaTable(obj, "disableBorder");
			if(bordertable!=null)
			{
				this.disableborder=Border.createBorder(bordertable);
			}
			bordertable=LuaTableUtil.getLuaTable(obj, "checkedBorder");
			if(bordertable!=null)
			{
				this.checkborder=Border.createBorder(bordertable);
			}
			Integer itemp=LuaTableUtil.getInteger(obj, "color");
			if(itemp!=null)
			{
				int clrcolor=itemp.intValue();
				// OR-ing in 0xff000000 forces full opacity, so 0x00ff00 becomes 0xff00ff00. Any
				// colour given here is therefore non-zero, and setColorUI will apply it.
				color=0xff000000|clrcolor;
			}
			itemp=LuaTableUtil.getInteger(obj, "focusedColor");
			if(itemp!=null)
			{
				int clrcolor=itemp.intValue();
				focusedColor=0xff000000|clrcolor;
			}
			itemp=LuaTableUtil.getInteger(obj, "disableColor");
			if(itemp!=null)
			{
				int clrcolor=itemp.intValue();
				disableColor=0xff000000|clrcolor;
			}
			LuaTable fontt=LuaTableUtil.getLuaTable(obj, "font");
			if(fontt!=null)
			{
				this.font=new Font();
				this.font.setDataObj(fontt);
			}
			itemp=LuaTableUtil.getInteger(obj, "contentLayout");
			if(itemp!=null)
			{
				this.contentLayout=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "layout");
			if(itemp!=null)
			{
				this.layout=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "visibility");
			if(itemp!=null)
			{
				// Here 1 hides the item and any other number shows it.
				if(itemp.intValue()==1)
					visibility=false;
				else visibility=true;
				this.SetRealVisible(visibility);
			}
			itemp=LuaTableUtil.getInteger(obj, "itemWidth");
			if(itemp!=null)
			{
				this.itemWidth=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "itemHeight");
			if(itemp!=null)
			{
				this.itemHeight=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "minWidth");
			if(itemp!=null)
			{
				this.minWidth=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "minHeight");
			if(itemp!=null)
			{
				this.minHeight=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "maxWidth");
			if(itemp!=null)
			{
				this.maxWidth=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "maxHeight");
			if(itemp!=null)
			{
				this.maxHeight=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "relativeX");
			if(itemp!=null)
			{
				this.relativeX=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "relativeY");
			if(itemp!=null)
			{
				this.relativeY=itemp.intValue();
			}
			itemp=LuaTableUtil.getInteger(obj, "rowSpace");
			if(itemp!=null)
			{
				this.rowSpace=itemp.intValue();
			}
			String vs= LuaTableUtil.getString(obj, "value", null);
			if(vs!=null)
			{
				this.value=vs;
			}
			String ks= LuaTableUtil.getString(obj, "key", null);
			if(ks!=null)
			{
				this.key=ks;
			}
			LuaTable commandsObj= LuaTableUtil.getLuaTable(obj, "commands");
			if(commandsObj!=null)
			{
				// Commands are appended to the existing vector, not replacing it, so a second call
				// adds duplicates.
				Vector vc=LuaTableUtil.getCommandArray(commandsObj);
				if(vc!=null && vc.size()>0)
				{
					for(int i=0;i<vc.size();i++)
					{
						Command cmd=(Command)vc.elementAt(i);
						commands.addElement(cmd);
					}
				}
			}
			// Every name in EVENT_NAMES is looked up, and only keys holding functions are stored.
			for(int i=0;i<Item.EVENT_NAMES.length;i++){
				LuaClosure func= LuaTableUtil.getFunction(obj, Item.EVENT_NAMES[i]);
				if(func!=null){
					this.events.put(Item.EVENT_NAMES[i], func);
				}
			}
			initBgBdImgHis();
			// The two requests are queued in this order because initItemUI dereferences the view
			// that CreateViewUI creates.
			ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UICREATEVIEW, null);
			ClientEngine.getClientEngine().doUiThread(this,SynUiThread.UIINITITEM,null);
		}
	}
	public void paintItemBackground(Canvas g)
	{
		
	}
	/**
	 * The handler receives the item id as its only argument and is passed to
	 * ClientEngine.doAntiUiThread instead of being run here.
	 */
	protected void onfocusLua()
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onfocus");
			if(func!=null){
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id});
			}
		}
	}
	protected void onblurLua()
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onblur");
			if(func!=null){
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id});
			}
		}
	}
	protected void onclickLua()
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onclick");
			if(func!=null){
				// The engine's interactive flag is cleared before the click handler is queued.
				ClientEngine.getClientEngine().setInteractive(false);
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id});
			}
		}
	}
	/**
	 * Unlike the other dispatchers, this runs the handler directly through ScriptEngine.execute
	 * with (id, s) and returns its result. It returns null when hidden, when there is no handler
	 * or when there is no script engine.
	 */
	protected Object oninputLua(String s)
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("oninput");
			if(func!=null){
				ScriptEngine se=ClientEngine.getScriptEngine();
				if(se!=null)
					return se.execute(func,new Object[]{id,s});
			}
		}
		return null;		
	}
	/**
	 * The new value is passed as a second argument after the id.
	 */
	protected void onvaluechangeLua(String value)
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onvaluechange");
			if(func!=null){
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id,value});
			}
		}
	}
	protected void onselectedchangeLua()
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onselectedchange");
			if(func!=null){
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id});
			}
		}
	}
	protected void onshow()
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onshow");
			if(func!=null){
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id});
			}
		}
	}
	protected void onhide()
	{
		if(Is_RealVisible){
			LuaClosure func=this.events.get("onhide");
			if(func!=null){
				ClientEngine.getClientEngine().doAntiUiThread(func,new Object[]{id});
			}
		}
	}

	/**
	 * Showing and hiding only fire the onshow and onhide handlers here. Subclasses override these
	 * to change the view itself.
	 */
	protected void viewshowUI()
	{
		onshow();
	}
	protected void viewhideUI()
	{
		onhide();
	}
	protected void calculateSizeUI()
	{
		
	}
	protected void FirstShow()
	{
		
	}
	/**
	 * This walks up to the root item and returns true there. A false result can come only from an
	 * override somewhere in the chain.
	 */
	protected boolean ParentVisible()
	{
		if(parent!=null){
			return parent.ParentVisible();
		}else{
			return true;
		}
	}
	
	/**
	 * Matching uses reference identity with this item's own view.
	 */
	public Item MatchView(View view)
	{
		if(view==this.view){
			return this;
		}
		return null;
	}
	public void GetImage()
	{
		this.repaint();
	}
	public void repaint()
	{
		ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
	}
	protected boolean stateChange(String id)
	{
		// A null or empty id never matches, even when this item's id is also empty.
		if(id!=null&&id.length()>0){
			return (this.id!=null&&(this.id.compareTo(id)==0));
		}
		return false;
	}
	/**
	 * This returns true whenever the id matches and the name is non-empty, even if the name is
	 * unknown or the value has the wrong type and nothing changes. Lua numbers arrive as Double,
	 * and intValue truncates, so 12.7 becomes 12.
	 */
	public boolean setProperty(String id, String name, Object value)
	{
		boolean rResult=false;
		if(name==null||name.length()<=0)return rResult;
		if(this.id!=null&&id!=null&&this.id.compareTo(id)==0){
			rResult=true;
			if(name.compareTo("dataObj")==0){
				dataObj=value;
			}else if(name.compareTo("value")==0){
				this.value=(String)value;
			}else if(name.compareTo("key")==0){
				this.key=(String)value;
			}else if(name.compareTo("itemWidth")==0){
				if(value!=null&&(value instanceof Double)){
					this.itemWidth=((Double)value).intValue();
				}
			}else if(name.compareTo("itemHeight")==0){
				if(value!=null&&(value instanceof Double)){
					this.itemHeight=((Double)value).intValue();
				}
			}else if(name.compareTo("minWidth")==0){
				if(value!=null&&(value instanceof Double)){
					this.minWidth=((Double)value).intValue();
				}
			}else if(name.compareTo("minHeight")==0){
				if(value!=null&&(value instanceof Double)){
					this.minHeight=((Double)value).intValue();
				}
			}else if(name.compareTo("maxWidth")==0){
				if(value!=null&&(value instanceof Double)){
					this.maxWidth=((Double)value).intValue();
				}
			}else if(name.compareTo("maxHeight")==0){
				if(value!=null&&(value instanceof Double)){
					this.maxHeight=((Double)value).intValue();
				}
			}else if(name.compareTo("relativeX")==0){
				if(value!=null&&(value instanceof Double)){
					this.relativeX=((Double)value).intValue();
				}
			}else if(name.compareTo("relativeY")==0){
				if(value!=null&&(value instanceof Double)){
					this.relativeY=((Double)value).intValue();
				}
			}else if(name.compareTo("border")==0){
				if(value!=null&&(value instanceof LuaTable)){
					// The new border gets its images from the current screen before replacing the
					// old one. Only a repaint is queued afterwards.
					Border tempborder=Border.createBorder((LuaTable)value);
					tempborder.initImagehis(screen);
					this.normalborder=tempborder;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("focusedBorder")==0){
				if(value!=null&&(value instanceof LuaTable)){
					Border tempborder=Border.createBorder((LuaTable)value);
					tempborder.initImagehis(screen);
					this.focusedborder=tempborder;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("disableBorder")==0){
				if(value!=null&&(value instanceof LuaTable)){
					Border tempborder=Border.createBorder((LuaTable)value);
					tempborder.initImagehis(screen);
					this.disableborder=tempborder;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("background")==0){
				if(value!=null&&(value instanceof LuaTable)){
					Background tempbg=new Background();
					tempbg.SetBackgroundObj((LuaTable)value);
					tempbg.initImagehis(screen);
					this.normalbackground=tempbg;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("focusedBackground")==0){
				if(value!=null&&(value instanceof LuaTable)){
					Background tempbg=new Background();
					tempbg.SetBackgroundObj((LuaTable)value);
					tempbg.initImagehis(screen);
					this.focusedbackground=tempbg;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("disableBackground")==0){
				if(value!=null&&(value instanceof LuaTable)){
					Background tempbg=new Background();
					tempbg.SetBackgroundObj((LuaTable)value);
					tempbg.initImagehis(screen);
					this.disablebackground=tempbg;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("checkedBackground")==0){
				if(value!=null&&(value instanceof LuaTable)){
					Background tempbg=new Background();
					tempbg.SetBackgroundObj((LuaTable)value);
					tempbg.initImagehis(screen);
					this.checkbackground=tempbg;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}else if(name.compareTo("color")==0){
				if(value!=null&&(value instanceof Double)){
					// Conversion goes through long because a Lua colour like 0xff000000
					// (4278190080) exceeds int range. Double.intValue would clamp it to
					// Integer.MAX_VALUE, while the long cast wraps it to the intended negative
					// ARGB int. No alpha is forced here, unlike setDataObject.
					this.color=(int)((Double)value).longValue();
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETCOLOR, null);
				}
			}else if(name.compareTo("focusedColor")==0){
				if(value!=null&&(value instanceof Double)){
					this.focusedColor=(int)((Double)value).longValue();
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETCOLOR, null);
				}
			}else if(name.compareTo("disableColor")==0){
				if(value!=null&&(value instanceof Double)){
					// The disabled colour is stored without a UI request.
					this.disableColor=(int)((Double)value).longValue();
				}
			}else if(name.compareTo("enabled")==0){
				if(value!=null&&(value instanceof Boolean)){
					this.enabled=((Boolean)value).booleanValue();
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETENABLE, null);
				}
			}else if(name.compareTo("visibility")==0){
				if(value!=null&&(value instanceof Double)){
					// In setProperty only 0 means visible; any other number hides the item.
					this.visibility=((((Double)value).intValue())==0);
					this.SetRealVisible(visibility);
				}
			}else if(name.compareTo("focused")==0){
				if(value!=null&&(value instanceof Boolean)){
					 this.focused=((Boolean)value).booleanValue();
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETFOCUS, null);
				}
			}else if(name.compareTo("commands")==0){
				// This appends to the existing commands, the same way setDataObject does.
				if(value!=null&&(value instanceof LuaTable)){
					Vector vc=LuaTableUtil.getCommandArray((LuaTable)value);
					if(vc!=null && vc.size()>0)
					{
						for(int i=0;i<vc.size();i++)
						{
							Command cmd=(Command)vc.elementAt(i);
							commands.addElement(cmd);
						}
					}
				}
			}
		}
		return rResult;
	}
	/**
	 * Numbers and booleans are converted through LuaState for the script side. Visibility is
	 * reported as 0 for visible and 1 for hidden. An unknown name or a non-matching id returns
	 * null.
	 */
	public Object readProperty(String id, String name)
	{
		if(name==null)return null;
		if(id!=null&&this.id!=null&&id.compareTo(this.id)==0){
			if(name.compareTo("dataObj")==0){
				return dataObj;
			}else if(name.compareTo("value")==0){
				return value;
			}else if(name.compareTo("key")==0){
				return key;
			}else if(name.compareTo("itemWidth")==0){
				return LuaState.toDouble(itemWidth);
			}else if(name.compareTo("itemHeight")==0){
				return LuaState.toDouble(itemHeight);
			}else if(name.compareTo("minWidth")==0){
				return LuaState.toDouble(minWidth);
			}else if(name.compareTo("minHeight")==0){
				return LuaState.toDouble(minHeight);
			}else if(name.compareTo("maxWidth")==0){
				return LuaState.toDouble(maxWidth);
			}else if(name.compareTo("maxHeight")==0){
				return LuaState.toDouble(maxHeight);
			}else if(name.compareTo("relativeX")==0){
				return LuaState.toDouble(relativeX);
			}else if(name.compareTo("relativeY")==0){
				return LuaState.toDouble(relativeY);
			}else if(name.compareTo("border")==0){
				// Borders and backgrounds return their getDataObject result, or null when that
				// state has none.
				return normalborder!=null?normalborder.getDataObject():null;
			}else if(name.compareTo("focusedBorder")==0){
				return focusedborder!=null?focusedborder.getDataObject():null;
			}else if(name.compareTo("background")==0){
				return normalbackground!=null?normalbackground.getDataObject():null;
			}else if(name.compareTo("focusedBackground")==0){
				return focusedbackground!=null?focusedbackground.getDataObject():null;
			}else if(name.compareTo("checkedBackground")==0){
				return checkbackground!=null?checkbackground.getDataObject():null;
			}else if(name.compareTo("color")==0){
				return LuaState.toDouble(color);
			}else if(name.compareTo("focusedColor")==0){
				return LuaState.toDouble(focusedColor);
			}else if(name.compareTo("disableColor")==0){
				return LuaState.toDouble(disableColor);
			}else if(name.compareTo("enabled")==0){
				return LuaState.toBoolean(enabled);
			}else if(name.compareTo("visibility")==0){
				return LuaState.toDouble((visibility==true)?0:1);
			}else if(name.compareTo("interactive")==0){
				return LuaState.toBoolean(interactive);
			}else if(name.compareTo("canBeFocused")==0){
				return LuaState.toBoolean(canBeFocused);
			}else if(name.compareTo("focused")==0){
				return LuaState.toBoolean(focused);
			}else{
				return null;
			}
		}
		return null;
	}
	public void onClick(View v) 
	{
		if(v==view)
		{
			onclickLua();
		}
	}
	/**
	 * The focused flag is updated before the matching onfocus or onblur handler is dispatched.
	 */
	protected void realChangeFocused(boolean focused)
	{
		this.focused=focused;
		if(this.focused)
		{
			onfocusLua();
		}else{
			onblurLua();
		}
	}
	/**
	 * Only gaining focus is reported to the layer, which receives this item. Losing focus is not
	 * handled here.
	 */
	public void onFocusChange(View v, boolean hasFocus)
	{
		if(v==view)
		{
			if(hasFocus)
			{
				this.layerbase.SetFocuseItemUI(this);
			}
		}
	}
	/**
	 * Returning true tells Android the key event was consumed.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		if(v==view)
		{
			
		}
		return true;
	}
	/**
	 * Returning false leaves the event to the view's own handling, so onClick still fires. On
	 * ACTION_UP, focus is requested when the view is focusable or not yet focused.
	 */
	public boolean onTouch(View v, MotionEvent event) 
	{
		if(v==view)
		{
			if(event.getAction()== MotionEvent.ACTION_UP)
			{
				if(view.isFocusable()||view.isFocused()==false)
					view.requestFocus();
			}
		}
		return false;
	}
	public Object getDataObj(String name)
	{
		return null;
	}
	/**
	 * The focused, empty and enabled state sets come from HPButtonView; only the pressed set is
	 * built here.
	 */
	public static final int[] getFocusedState()
	{
		return HPButtonView.getFocusedState();
	}
	public static final int[] getPressState()
	{
		return new int[]{android.R.attr.state_pressed};
	}
	public static final int[] getEmptyState()
	{
		return HPButtonView.getEmptyState();
	}
	public static final int[] getEnabledState()
	{
		return HPButtonView.getEnabledState();
	}
	/*
	 * 检测是否合法
	 * */
	protected boolean validator()
	{
		return true;
	}
	public void setEnabled(boolean isenabled)
	{
		// A UI request is queued only when the value actually changes.
		if(isenabled!=this.enabled)
		{
			this.enabled=isenabled;
			ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETENABLE, null);
		}
	}
	protected void stopItem()
	{
	
	}
	protected void release()
	{
		
	}
	/**
	 * This adds getLeft and getTop up the parent chain, subtracting scroll only for ScrollView
	 * ancestors, and stops at the first non-View parent. Example: view top 200 in a content layout
	 * at top 0 inside a ScrollView at top 50 scrolled 120 gives 200+0+50-120=130.
	 */
	public int[] getAbsoluteXY()
	{
		int[] temp=new int[2];
		int vx=0;
		int vy=0;
		View pv=view;
		while(pv!=null)
		{
			int scrollx=0;
			int scrolly=0;
			if(pv instanceof ScrollView)
			{
				scrollx=pv.getScrollX();
				scrolly=pv.getScrollY();
			}
			vx=vx+pv.getLeft()-scrollx;
			vy=vy+pv.getTop()-scrolly;
			ViewParent p=pv.getParent();
			if(p!=null&&p instanceof View)
				pv=(View)p;
			else pv=null;
		}
		temp[0]=vx;
		temp[1]=vy;
		return temp;
	}
	/**
	 * Only the flag that gates Lua events is set; the view itself is not changed here.
	 */
	protected void SetRealVisible(boolean visible)
	{
		this.Is_RealVisible=visible;
	}
	protected boolean Is_inTableLineSelect()
	{
		return this.InTableSelectLine;
	}
}
