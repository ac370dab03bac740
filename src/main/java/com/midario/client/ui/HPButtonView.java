/*
 * Provides a Button that, after its normal drawing, paints its StringItem's foreground over the
 * view. The foreground is drawn in the item's real size minus the border margins.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;

public class HPButtonView extends Button{
	protected StringItem mainitem = null;
	public HPButtonView(Context context,StringItem stitem) {
		super(context);
		this.mainitem = stitem;
	}

	/**
	 * Static access to the platform's state sets for drawable state lists.
	 */
	public static final int[] getFocusedState() {
		return View.FOCUSED_STATE_SET;
	}
	
	public static final int[] getEmptyState() {
		return View.EMPTY_STATE_SET;
	}
	public static final int[] getEnabledState()
	{
		return View.ENABLED_STATE_SET;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mainitem.foreground != null) {
			int w = mainitem.getRealViewWUI();
			int h = mainitem.getRealViewHUI();
			Border border = mainitem.getSpecBorder(mainitem.state);
			if(border!= null) {
				// For example, a real width of 200 with left and right margins of 5 gives a
				// 190-wide rectangle.
				w = w - border.leftMargin - border.rightMargin;
				h = h - border.topMargin - border.bottomMargin;
			}
			Rect rect = new Rect(0,0,w,h);
			mainitem.foreground.draw(canvas,mainitem,rect);
		}
	}
	
}
