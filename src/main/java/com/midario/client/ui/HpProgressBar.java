/*
 * Provides an item shown as an indeterminate progress bar, inflated from a horizontal or a
 * circular layout. setDataObject reads "progresstype" before handing on to the superclass.
 * CreateViewUI reads progressType, so the type only applies if it is set before the view is
 * created.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import com.midario.client.util.LuaTableUtil;
import com.midario.sft.R;

import se.krka.kahlua.vm.LuaTable;

public class HpProgressBar extends Item {
	public static final byte Horizontal = 0;
	public static final byte Circle = 1;
	private byte progressType = Horizontal;
	public HpProgressBar(Item parent, Context context, LayerBase layerbase) {
		super(parent, context, layerbase);
	}
	
	@Override
	protected void CreateViewUI() {
		LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflate != null) {
			if(progressType == Horizontal) {
				view = (ProgressBar)inflate.inflate(R.layout.hpprogressbar, null);
			} else {
				view = (ProgressBar)inflate.inflate(R.layout.cprogressbar, null);
			}
		} 
		// Falls back to a plain ProgressBar when no inflater is available.
		if(view == null) {
			view = new ProgressBar(context);
		} 
		((ProgressBar)view).setIndeterminate(true);
	}
	@Override
	protected void SetBackgroundABorderUI() {
	}
	
	@Override
	public void setDataObject(LuaTable obj) {
		Integer stype = LuaTableUtil.getInteger(obj, "progresstype");
		if(stype != null) {
			progressType = (byte)(int)stype;
		}
		super.setDataObject(obj);
	}
	
	@Override
	protected void viewshowUI() {
		((ProgressBar)view).setIndeterminate(false);
		((ProgressBar)view).setIndeterminate(true);
		super.viewshowUI();
	}


	/**
	 * Drawable that fills its canvas with opaque green, which matches getOpacity returning OPAQUE.
	 */
	public class progressBarDrawable extends Drawable{

		@Override
		public void draw(Canvas g) {
			g.drawColor(0xff00ff00);
		}

		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
		
	}
}
