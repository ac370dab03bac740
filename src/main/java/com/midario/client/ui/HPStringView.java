/*
 * Provides a TextView that paints its StringItem's foreground after the normal text, sized from
 * the item's width and height minus the border margins.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.TextView;

public class HPStringView extends TextView{
	protected StringItem mainitem = null;
	public HPStringView(Context context,StringItem stritem) {
		super(context);
		this.mainitem = stritem;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mainitem.foreground != null) {
			int w = mainitem.getItemW();
			int h = mainitem.getItemH();
			Border border = mainitem.getSpecBorder(mainitem.state);
			if(border!= null) {
				// With no border for the current state, the full item size is used.
				w = w - border.leftMargin - border.rightMargin;
				h = h - border.topMargin - border.bottomMargin;
			}
			Rect rect = new Rect(0,0,w,h);
			mainitem.foreground.draw(canvas,mainitem,rect);
		}
	}
	
}
