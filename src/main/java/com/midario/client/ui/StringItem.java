/*
 * Shows a text label as an Android TextView: a button view when the item is interactive, a plain
 * string view otherwise. setDataObject reads label, line mode, focus animation and foreground from
 * a Lua table before the base Item reads the rest. setProperty changes label or foreground later
 * and queues UISETTEXT or UIREPAINT through ClientEngine.doUiThread, which leads back to
 * doUiAction. A '|' in the label becomes a line break whenever it reaches the view.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaTable;

public class StringItem extends Item {
	/**
	 * Set only by mode "newline"; it lets the view wrap and makes getRightLabel turn '|' into line
	 * breaks.
	 */
	protected boolean autoline = false;
	protected String label = "";
	protected Background foreground = null;
	private boolean is_fAnimate = false;
	
	public StringItem(Item parent, Context context,LayerBase layerbase) {
		super(parent,context,layerbase);
		// 65 is 0x41, which setContentLayoutUI maps to vertical centring (bit 0x40) plus left
		// alignment (bit 1).
		contentLayout = 65;
		font = new Font();
		setStyle("StringItem_normal");
	}
	@Override
	protected void SetInitStyle() {
		setStyle("StringItem_normal");
	}
	/**
	 * UISETTEXT re-applies the current label with '|' turned into line breaks, UISETCOLOR
	 * refreshes colours, and every other code goes to the base Item.
	 */
	public void doUiAction(int action,Object d) {
		switch(action) {
		case SynUiThread.UISETCOLOR:
			setColorUI();
			break;
		case SynUiThread.UISETTEXT:
			if(view!=null&&label!=null){
				String newl = label.replace('|', '\n');
				((TextView)view).setText(newl);
			}
			break;
		default:
			super.doUiAction(action,d);
			break;
		}
	}
	protected void CreateViewUI() {
		if(interactive){
			view = new HPButtonView(context,this);
			setItemListenerUI(view);
		}else {
			view = new HPStringView(context,this);
		}
		// Single-line mode is set only with no foreground and a style other than Button_normal;
		// autoline then allows wrapping.
		if(foreground==null&&(style==null||style.compareTo("Button_normal")!=0)) {
			if(autoline) {
				((TextView)view).setSingleLine(false);
			}else {
				((TextView)view).setSingleLine(true);
			}
				
			
		}
		if(label!=null){
			String newl = label.replace('|', '\n');
			((TextView)view).setText(newl);
		}
	}

	@Override
	protected void SetPaddingUI() {
		if(!interactive||InTableSelectLine||style==null||style.compareTo("Button_normal")!=0)
			super.SetPaddingUI();
	}

	@Override
	protected void initBgBdImgHis() {
		if(foreground!=null) {
			foreground.initImagehis(screen);
		}
		super.initBgBdImgHis();
	}

	@Override
	protected void SetBackgroundABorderUI() {
		// For interactive Button_normal items outside a table selection line, nothing is applied;
		// the view's own padding is copied into normalborder, which is created on demand.
		if(interactive&&!InTableSelectLine&&style!=null&&style.compareTo("Button_normal")==0){
			if( normalborder==null)
				normalborder = new Border();
			normalborder.leftPadding = view.getPaddingLeft();
			normalborder.rightPadding = view.getPaddingRight();
			normalborder.topPadding = view.getPaddingTop();
			normalborder.bottomPadding = view.getPaddingBottom();
		}else
			super.SetBackgroundABorderUI();
	}

	@Override
	public void paintItemBackground(Canvas g) {
		// font type 8 draws a line through the middle of the text
		if(font!=null&&font.type==Font.DeletelineFontType)	{
			// The strike line runs at half the view height from x 0 to the measured label width,
			// in the view's text size and current colour.
			Paint paint = new Paint();
			paint.setTextSize(((TextView)view).getTextSize());
			paint.setColor(((TextView)view).getCurrentTextColor());
			float length = paint.measureText(label);
			g.drawLine(0, view.getHeight()/2, length, view.getHeight()/2, paint);
		}
			
	}

	public String getRightLabel(String label) {
		if(label == null){
			return null;
		} else {
			// setDataObject reads autoline before calling this, so a "newline" mode in the same
			// table applies: "a|b" becomes "a\nb" only then.
			if(autoline) {
				return label.replace('|', '\n');
			} else 
				return label;
		}
	}
	protected void setContentLayoutUI() {
		int gravity = 0;
		// Vertical bits are tested in order 0x40, 0x20, 0x10 and horizontal bits 4, 1, 2; the
		// first match wins, and no match leaves gravity 0.
		if((contentLayout&0x40)==0x40)
			gravity|=Gravity.CENTER_VERTICAL;
		else if((contentLayout&0x20)==0x20)
			gravity|=Gravity.BOTTOM;
		else if((contentLayout&0x10)==0x10)
			gravity|=Gravity.TOP;
		
		if((contentLayout&4)==4)
			gravity|=Gravity.CENTER_HORIZONTAL;
		else if((contentLayout&1)==1)
			gravity|=Gravity.LEFT;
		else if((contentLayout&2)==2)
			gravity|=Gravity.RIGHT;
		
		if(view!=null)
			((TextView)view).setGravity(gravity);
	}
	@Override
	public void setDataObject(LuaTable obj) {
		String mode = LuaTableUtil.getString(obj, "mode", null);
		if(mode!=null&&mode.equals("newline"))
			autoline = true;
		Boolean isFa= LuaTableUtil.getBoolean(obj, "FocusAnimate");
		if(isFa != null){
			is_fAnimate = isFa;
		}
		
		String labelString = LuaTableUtil.getString(obj, "label", null);
		if(labelString!=null) {
			label = getRightLabel(labelString);
		}
		LuaTable strObj = LuaTableUtil.getLuaTable(obj, "foreground");
		if(strObj !=null) {
			foreground = new Background();
			foreground.SetBackgroundObj(strObj);
		}
		super.setDataObject(obj);
	}
	
	@Override
	public Object readProperty(String itemId, String propertyId) {
		// Answers only when itemId equals this item's id and both ids are non-empty, otherwise
		// null; only "label" is read here.
		if ((itemId != null) && (itemId.length() > 0) && (id != null)
				&& ((itemId.compareTo(id) == 0) && (propertyId != null))
				&& (propertyId.length() > 0)) {
			if (propertyId.compareTo("label") == 0) {
				return label;
			} else {
				return super.readProperty(itemId, propertyId);
			}
		}
		return null;
	}

	public boolean setProperty(String itemId, String propertyId,
			Object propertyValue) {
		if ((itemId != null) && (itemId.length() > 0) && (id != null)
				&& ((itemId.compareTo(id) == 0) && (propertyId != null))
				&& (propertyId.length() > 0)) {
			if (propertyId.compareTo("label") == 0) {
				// A null value keeps the old label, but the text refresh is still queued.
				if (propertyValue != null) {
					label = (String) propertyValue;
				}
				ClientEngine.getClientEngine().doUiThread(this,SynUiThread.UISETTEXT,null);
			} else if(propertyId.compareTo("foreground") == 0){
				// The new Background gets its images set up before it replaces foreground; a value
				// that is not a LuaTable is ignored, yet the call still returns true.
				if(propertyValue != null &&( propertyValue instanceof LuaTable)) {
					Background tempbg = new Background();
					tempbg.SetBackgroundObj((LuaTable)propertyValue);
					tempbg.initImagehis(screen);
					foreground = tempbg;
					ClientEngine.getClientEngine().doUiThread(this,SynUiThread.UIREPAINT,null);
				}
			} else
				super.setProperty(itemId, propertyId, propertyValue);
			return true;
		}
		return false;
	}

	protected void calculateSizeUI() {
		// Measures only when width or height is automatic (-1), adding the margins of the border
		// for the current state.
		if(itemHeight==-1||itemWidth==-1){
			int left = 0,right = 0,top = 0,bottom = 0;
			Border b = getSpecBorder(state);
			if(b!=null) {
				left = b.leftMargin;
				right = b.rightMargin;
				top = b.topMargin;
				bottom = b.bottomMargin;
			}
			if(itemWidth==-1&&(this.layout&0x800)!=0x800) {
				int www = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
				int hhh	= View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
				view.measure(www
						,hhh);
				realitemWidth = view.getMeasuredWidth()+left+right;
				realitemHeight = view.getMeasuredHeight()+top+bottom;
				//最大宽度不能超过item区域父区域剩余宽度
				if(realitemWidth>maxWidth) {
					www = View.MeasureSpec.makeMeasureSpec(maxWidth - left-right,View.MeasureSpec.EXACTLY);
					view.measure(www
							,hhh);
					realitemWidth = view.getMeasuredWidth()+left+right;
					realitemHeight = view.getMeasuredHeight()+top+bottom;
				}
			}
			// Height comes from a measure at the final item width minus margins, so wrapped lines
			// are counted.
			if(itemHeight==-1) {
				int exactw = getItemW()-left-right;
				int www = View.MeasureSpec.makeMeasureSpec(exactw,View.MeasureSpec.EXACTLY);
				int hhh	= View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
				view.measure(www
						,hhh);
				realitemHeight = view.getMeasuredHeight()+top+bottom;
			}
		}
	}

	@Override
	public void onFocusChange(View v,boolean hasFocus) {
		// With FocusAnimate set, gaining focus shrinks the view from 108% to normal size around
		// its centre over 200 ms.
		if(is_fAnimate && hasFocus){
			int w = getItemW();
			int h = getItemH();
			ScaleAnimation scani = new ScaleAnimation(1.08F,1F,1.08F,1F,
					w/2,h/2);
			scani.setDuration(200);
			view.startAnimation(scani);
		}
		super.onFocusChange(v, hasFocus);
	}
	
}
