package com.midario.client.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BackgroundView extends Drawable{
	private byte type = 0;
	protected Item item;
	public BackgroundView(Item item, byte type){
		this.item = item;
		// A type outside 0–3 keeps 0.
		if(type>=0 && type<=3)
			this.type = type;
	}
	
	@Override
	  public void draw(Canvas g) {
		   Background bg = item.getSpecBackground(type);
		   int w = item.getRealViewWUI(), h = item.getRealViewHUI();
		   Border border = item.getSpecBorder(type);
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
	
	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

}
