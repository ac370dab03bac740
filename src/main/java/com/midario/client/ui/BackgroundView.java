/*
 * Adapts an item's per-state Background and Border to an Android Drawable. Each draw fetches both
 * for the chosen state and paints them over a rect the size of the item's real view.
 */
package com.midario.client.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BackgroundView extends Drawable{
	private byte state = 0;
	protected Item item;
	public BackgroundView(Item item, byte state){
		this.item = item;
		// A state outside 0–3 keeps 0.
		if(state>=0 && state<=3)
			this.state = state;
	}
	
	@Override
	  public void draw(Canvas g) {
		   // The border paints after the background so it stays on top, and a null background or
		   // border is skipped.
		   Background bg = item.getSpecBackground(state);
		   int w = item.getRealViewWUI(), h = item.getRealViewHUI();
		   Border border = item.getSpecBorder(state);
		   Rect rect = new Rect(0, 0, w, h);
		   if(bg!=null){
			   bg.draw(g, item, rect);
		   }
		   if(border!=null){
			   border.draw(g, rect, item);
		   }
	  }
	
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	
	@Override
	public void setAlpha(int alpha) {
	}
	
	/**
	 * Reports opaque regardless of what is actually painted.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

}
