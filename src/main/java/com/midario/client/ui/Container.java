/*
 * Holds an ordered list of child items built from a Lua table and lays them out in rows inside a
 * RelativeLayout. Each child is wrapped to a new row when it no longer fits in the width or when
 * its layout flags ask for a break. When a fixed height is smaller than the content, a ScrollView
 * wrapper is used instead. setDataObject fills the children, and ArrangeAndSetItemsUI then runs
 * the layout pass followed by background and padding. The is_scroll flag set during that pass
 * decides which view getAddView hands to the parent and which view carries the background and
 * padding. Property reads and writes, state changes and lifecycle calls are routed down to the
 * children by id.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;

import java.util.Enumeration;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class Container extends Item {

	/**
	 * Children in display order; setItems and the layout pass lock on this vector, while the other
	 * loops below iterate it without locking.
	 */
	protected Vector<Item> items = new Vector<Item>();
	
	/**
	 * Set by ArrangeRelativeLayoutUI; it picks the view returned by getAddView and the view that
	 * receives background and padding.
	 */
	private boolean is_scroll = false;
	private ScrollView subview;
	
	public Container(Item parent, Context context,LayerBase layerbase)
	{
		super(parent,context,layerbase);
	}
	
	@Override
	protected void CreateViewUI()
	{
		{	
			// The RelativeLayout holds the children; the ScrollView is created once but gets the
			// RelativeLayout as its child only when the content has to scroll.
			view = new RelativeLayout(context);
			subview = new ScrollView(context);
			subview.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
			subview.setVerticalFadingEdgeEnabled(true);
			// When set, both views merge their children's drawable states into their own, so a
			// child's pressed or focused state also drives this container's state background.
			if(InTableSelectLine)
			{
				((RelativeLayout)view).setAddStatesFromChildren(true);
				subview.setAddStatesFromChildren(true);
			}
		}
	}
	
	public void setDataObject(LuaTable obj)
	{
		// rowSpace keeps its previous value when the table has no "rowSpace" entry, and the
		// children are replaced only when an "items" table is present.
		Integer r = LuaTableUtil.getInteger(obj, "rowSpace");
		if(r != null)
		{
			rowSpace = r.intValue();				
		}
		LuaTable itemsObj = LuaTableUtil.getLuaTable(obj, "items");
		if(itemsObj != null)
		{
			setItems(itemsObj);
		}
		super.setDataObject(obj);
	}
	
	/**
	 * Builds the new children with this container as their parent, then replaces the old ones; a
	 * null or empty result leaves the container with no children. The inner lock on the same
	 * vector is reentrant, so it cannot deadlock.
	 */
	private void setItems(LuaTable table)
	{
		synchronized (items) {
			Vector<Item> v = LuaTableUtil.getArray(table,this,layerbase);
			synchronized (items) {
				items.clear();
				if (v != null && v.size() > 0) {
					for (int i = 0; i < v.size(); i++) {
						items.add(v.elementAt(i));
					}
				}
			}
		}
	}
	/**
	 * StateListDrawable uses the first state set that matches in the order added, so checked wins
	 * over focused or pressed, and the normal background added last only applies when neither
	 * matches.
	 */
	protected void SetBackgroundABorderUI()
	{
		{
			StateListDrawable slistd = new StateListDrawable();
			if (checkbackground != null) {
				BackgroundView checkbgv = new BackgroundView(this,
						CHECKED_STATE);
				slistd.addState(new int[] { android.R.attr.state_checked }, checkbgv);
			}

			if (focusedbackground != null || focusedborder != null) {
				BackgroundView focusebgv = new BackgroundView(this,
						FOCUS_STATE);
				slistd.addState(Item.getFocusedState(), focusebgv);
				slistd.addState(Item.getPressState(), focusebgv);
			}

			{
				BackgroundView normalbgv = new BackgroundView(this,
						NORMAL_STATE);
				slistd.addState(Item.getEmptyState(), normalbgv);
			}
			// The background goes on whichever view getAddView returns, so the visible outer view
			// always carries it.
			if(is_scroll)
			{
				view.setBackgroundDrawable(null);
				subview.setBackgroundDrawable(slistd);
			}
			else
			{
				view.setBackgroundDrawable(slistd);
				subview.setBackgroundDrawable(null);
			}
			SetPaddingUI();
		}
	}
	
	@Override
	protected void SetPaddingUI()
	{
		// Each side's inset is the border width plus padding for the current state, e.g. left 2
		// and leftPadding 5 gives 7; every side is 0 when there is no border.
		Border border = getSpecBorder(state);
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		if(border != null)
		{
			left = border.left + border.leftPadding;			
			top = border.top + border.topPadding;
			
			right = border.right + border.rightPadding;			
			bottom = border.bottom + border.bottomPadding;
		}
		if(is_scroll)
		{
			view.setPadding(0, 0, 0, 0);
			subview.setPadding(left, top, right, bottom);	
		}
		else
		{
			view.setPadding(left, top, right, bottom);
			subview.setPadding(0, 0, 0, 0);
		}
	}
	
	/**
	 * Flow layout: wx is the width used in the current row, itemLeft is the item the next one
	 * chains to the right of, and itemTop is the tallest item of the previous row that the next
	 * row hangs below. MaxHitem and maxitemH track the tallest item in the current row, and
	 * scrollH sums the finished row heights, each plus rowSpace.
	 */
	protected void ArrangeRelativeLayoutUI(RelativeLayout container)
	{	
		synchronized(items)
		{
			is_scroll = false;
			container.removeAllViews();
			
			int wx = 0;
			int ContentW = getContentW();
			Item itemLeft = null;
			Item itemTop = null;
			
			Item MaxHitem = null;
			int maxitemH = 0;
			int scrollH = 0;
			boolean haslineitem = false;
			for (int i = 0; i < items.size(); i++) 
			{
				Item item = items.elementAt(i);
				// A child without a view stops the whole pass: children already added stay, but
				// realitemHeight and is_scroll are not updated.
				if (item.getAddView() == null) 
					return;
				
				// Hidden children take no space and are not added to the layout.
				if(!item.visibility)
					continue;
				
				if(haslineitem)
				{
					// start a new line before this item
					if((item.layout & 0x100) == 0x100)
					{
						haslineitem = false;
						wx = 0;
						itemLeft = null;
						// The finished row's tallest item becomes the anchor for the next row, and
						// that row's height plus rowSpace is added to the running total.
						itemTop = MaxHitem;
						MaxHitem = null;
						scrollH = scrollH + maxitemH + rowSpace;
						maxitemH =0;
					}
				}
				// item fills the rest of the line
				if((item.layout & 0x800) == 0x800)
				{
					int temw = ContentW - wx;
					// If less than 2 px is left and the row already holds something, the item
					// moves to a new row and gets the full width, e.g. ContentW 320 and wx 319
					// leave 1, so it wraps and takes 320.
					if(temw < 2 && haslineitem)
					{
						haslineitem = false;
						wx = 0;
						itemLeft = null;
						itemTop = MaxHitem;
						MaxHitem = null;
						scrollH = scrollH + maxitemH + rowSpace;
						maxitemH =0;
					}			
					if(temw < 2)
					{
						temw = ContentW;
					}
					item.realitemWidth = temw;
				}
				// Sized after realitemWidth is set, so a fill-rest width feeds into the item's own
				// size.
				item.calculateSizeUI();
				int itemw = item.getItemW();
				int itemh = item.getItemH();				
				int temw = ContentW - wx - itemw;
				
				
				// Wraps when the item overflows the row, e.g. 320 - 200 - 150 = -30; an item wider
				// than the content on an empty row stays there.
				if(temw < 0&& haslineitem)
				{
					haslineitem = false;
					wx = 0;
					itemLeft = null;
					itemTop = MaxHitem;
					MaxHitem = null;
					scrollH = scrollH + maxitemH + rowSpace;
					maxitemH =0;
				}
				int itemleftmargin = 0;
				int itemrightmargin = 0;
				int itemtopmargin = 0;
				int itembottommargin = 0; 
				Border itemborder = item.getSpecBorder(item.state);
				if(itemborder != null)
				{
					itemtopmargin = itemborder.topMargin;
					itembottommargin = itemborder.bottomMargin;
					itemleftmargin = itemborder.leftMargin;
					itemrightmargin = itemborder.rightMargin;
				}
				// The child arranges its own content first, which may change its size, so the
				// width and height are read again afterwards; its id is assigned before later
				// siblings refer to it in RIGHT_OF or BELOW rules.
				item.ArrangeAndSetItemsUI();
				item.setUIViewId();
				itemw = item.getItemW();
				itemh = item.getItemH();

				// The view size excludes the item's margins, which go into the LayoutParams
				// margins below, so margins plus view add up to getItemW by getItemH.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(itemw - itemleftmargin- itemrightmargin, itemh - itemtopmargin - itembottommargin);
				param.leftMargin = 0;
				param.rightMargin = 0;
				param.topMargin = 0;
				param.bottomMargin = 0;
				// A non-negative relativeX places the item at that offset from the left edge;
				// otherwise it chains right of the previous flowed item or starts at the left.
				if(item.relativeX >= 0)
				{		
					param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);			
					param.leftMargin = item.relativeX;
				}
				else if(itemLeft != null)
				{
					param.addRule(RelativeLayout.RIGHT_OF,itemLeft.getAddView().getId());
				}
				else
				{
					param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				
				// Vertically the same: a fixed offset from the top, or below the previous row's
				// tallest item with rowSpace as the gap.
				if(item.relativeY >= 0)
				{		
					param.addRule(RelativeLayout.ALIGN_PARENT_TOP);			
					param.topMargin = item.relativeY;
				}
				else if(itemTop != null)
				{
					param.addRule(RelativeLayout.BELOW,itemTop.getAddView().getId());
					param.topMargin = rowSpace;
				}
				else
				{
					param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				param.topMargin += itemtopmargin;
				param.bottomMargin += itembottommargin;
				param.leftMargin += itemleftmargin;
				param.rightMargin += itemrightmargin;
				container.addView(item.getAddView(), param);
				
				// Only items with relativeY of -1 take part in row flow; an item with a fixed
				// relativeX still uses row width but is not used as the left anchor.
				if(item.relativeY == -1)
				{
					haslineitem = true;
					if(itemh > maxitemH)
					{
						MaxHitem = item;
						maxitemH = itemh;
					}
					wx+= itemw;
					if(item.relativeX == -1)
					{
						itemLeft = item;
					}
				}
				// start a new line after this item
				if((item.layout & 0x200) == 0x200 && haslineitem)
				{
					haslineitem = false;
					wx = 0;
					itemLeft = null;
					itemTop = MaxHitem;
					MaxHitem = null;
					scrollH = scrollH + maxitemH + rowSpace;
					maxitemH =0;
				}
			}
			
			// Adds the last row, also followed by rowSpace; for example rows of 40 and 30 with
			// rowSpace 5 give 40+5+30+5 = 80.
			scrollH = scrollH + maxitemH + rowSpace;
			int addh = 0;
			Border border = getSpecBorder(state);
			if(border != null)
			{
				addh = border.top + border.topMargin + border.topPadding +
					   border.bottom + border.bottomMargin +border.bottomPadding; 
			}

			// Total height adds the top and bottom border widths, margins and paddings of the
			// container's current state to the rows' height.
			realitemHeight = addh + scrollH;
			
			// An itemHeight of -1 never scrolls; a fixed itemHeight below the content height
			// switches to the scroll wrapper, and any other case keeps the false set at the start.
			if(itemHeight == -1)
			{
				is_scroll = false;
			}
			else if(itemHeight < realitemHeight)
			{
				is_scroll = true;
			}
			// The height is clamped to a minimum of 1.
			if(realitemHeight <= 0)
			{
				realitemHeight = 1;
			}
		}
	}
	
	/**
	 * Both views get fresh ids, because either one may be returned by getAddView and then
	 * referenced in a sibling's layout rules.
	 */
	protected void setUIViewId()
	{
		if(view != null)
		{
				view.setId(layerbase.getCanUseId());
		}
		if(subview != null)
		{
			subview.setId(layerbase.getCanUseId());
		}
	}
	
	/**
	 * Only meaningful after ArrangeAndSetItemsUI, since is_scroll is decided there.
	 */
	public View getAddView()
	{
		if(is_scroll)
		{
			return subview;
		}
		return view;
	}
	
	protected void ArrangeAndSetItemsUI() 
	{
		// The RelativeLayout is detached from the ScrollView first, since an Android view may have
		// only one parent; this lets it be re-added or handed out directly.
		subview.removeAllViews();
		ArrangeRelativeLayoutUI((RelativeLayout)view);
		if(is_scroll)
		{
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
					(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.LEFT|Gravity.TOP);
			
			// Full width and content height inside the scroll view, scrolled back to the top on
			// every rearrange.
			subview.addView(view, params);
			subview.scrollTo(0, 0);
		}
		// Runs after the layout pass, because is_scroll decides where the background and padding
		// go.
		SetBackgroundABorderUI();
	}
	
	

	/**
	 * An empty id or name returns false. A match on this container's own id replaces the children
	 * for "items" and otherwise defers to Item. A child whose id matches directly ends the search
	 * with its result, even if that is false. Nested Container or Table children are searched in
	 * turn until one succeeds.
	 */
	@Override
	public boolean setProperty(String id,String name,Object value)
	{
		boolean result = false;
		if(id != null && id.length() > 0)
		{
			if(name != null && name.length() > 0)
			{
				do {
					if (this.id != null && this.id.compareTo(id) == 0) {
						if (name.compareTo("items") == 0) {
							setItems((LuaTable) value);
						} else {
							super.setProperty(id, name, value);
						}
						result = true;
						break;
					}

					if (items != null && items.size() > 0) {
						for (int i = 0; i < items.size(); i++) {
							Item item = items.elementAt(i);
							if (item.id != null && item.id.compareTo(id) == 0) {
								result = item.setProperty(id, name, value);
								break;
							} else {
								if (item instanceof Container
										|| item instanceof Table) {
									result = item.setProperty(id, name, value);
									if (result) {
										break;
									}
								}
							}
						}
					}
				} while (false);
			}
		}
		return result;
	}
	
	/**
	 * A match on the own id answers "itemsSize" with the child count as a Double and defers other
	 * names to Item. A child with a matching id returns its value at once, even null, while nested
	 * containers and tables are searched until a non-null value is found.
	 */
	public Object readProperty(String id,String name)
	{
		Object result = null;
		do 
		{
			if(id == null || id.length() <= 0)
				break;
			
			if(name == null || name.length() <= 0)
				break;
			
			if(this.id != null && this.id.compareTo(id) == 0)
			{
				if(name.compareTo("itemsSize") == 0)
				{
					result = new Double(items.size());
				}
				else
				{
					result = super.readProperty(id,name);
				}
				break;
			}		
			Enumeration<Item> emu = items.elements();
			while (emu.hasMoreElements()) 
			{
				Item item = emu.nextElement();	
				if(item.id != null && item.id.compareTo(id) == 0)
				{
					return item.readProperty(id,name);
				}
				else if(item instanceof Container || item instanceof Table)
				{
					result = item.readProperty(id,name);		
					if(result != null)
					{
						break;
					}
				}
			} 
		}
		while(false);
		return result;
	}
	/**
	 * The matching container posts a UISTATECHANGE to the UI thread; otherwise the search goes
	 * depth-first and stops at the first child that reports true.
	 */
	@Override
	protected boolean stateChange(String id)
	{
		boolean result = false;
		do { 
			if (id == null || id.length() <= 0)
				break;

			if (this.id != null && this.id.compareTo(id) == 0) {
				ClientEngine.getClientEngine().doUiThread(
						this, SynUiThread.UISTATECHANGE, null);
				result = true;
				break;
			}
			
			if (items != null && items.size() > 0) 
			{
				for (int i = 0; i < items.size(); i++) 
				{
					Item item = items.elementAt(i);
					result = item.stateChange(id);
					if (result) {
						break;
					}
				}
			}
		} while (false);		
		return result;
	}
	
	/**
	 * Children are shown before the container itself; viewhideUI below uses the same order.
	 */
	protected void viewshowUI()
	{
		for(int i = 0; i < items.size();i++)
		{
			Item tem = items.elementAt(i);
			tem.viewshowUI();
		}
		super.viewshowUI();
	}
	
	protected void viewhideUI()
	{
		for(int i = 0; i < items.size();i++)
		{
			Item tem = items.elementAt(i);
			tem.viewhideUI();
		}
		super.viewhideUI();
	}
	
	protected void onshow(String itemid)
	{
		
	}
	
	protected void onhide(String itemid)
	{
		
	}

	protected void stopItem() 
	{
		for(int i = 0; i < items.size();i++)
		{
			Item it = items.elementAt(i);
			it.stopItem();		
		}		
		super.stopItem();
	}
	
	/**
	 * Releases every child, empties the list and then releases the container itself.
	 */
	public void release() 
	{
		for(int i = 0; i < items.size();i++)
		{
			Item it = items.elementAt(i);
			it.release();		
		}
		items.clear();	
		super.release();
	}
	
	protected void FirstShow()
	{
		for(int i = 0; i < items.size();i++)
		{
			Item tem = items.elementAt(i);
			tem.FirstShow();
		}
		super.FirstShow();
	}
	
	protected void SetRealVisible(boolean visible)
	{
		if(items != null && items.size() > 0) 
		{
			for (int i = 0; i < items.size(); i++) 
			{
				Item item = items.elementAt(i);
				item.SetRealVisible(visible);
			}				
		}	
		super.SetRealVisible(visible);
	}
	
	/**
	 * Returns false at the first child that fails validation; an empty container is valid.
	 */
	protected boolean validator() 
	{
		if(items != null)
		{
			for(int i = 0; i < items.size();i++)
			{
				Item item = items.elementAt(i);
				if(!item.validator())
				{
					return false;
				}
			}
		}
		return true;
	}
}
