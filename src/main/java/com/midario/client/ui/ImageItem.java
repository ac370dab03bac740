/*
 * Shows one of a list of images as the item's background, and falls back to a per-index text when
 * an image name is blank or only the placeholder image loads. setDataObject fills the image and
 * text lists, the one-based start index, the rotation period and the stretch flag from a Lua
 * table. viewshowUI rewinds to the start index and, in either camera mode with more than one
 * image, starts a Timer whose ChangeImageTask advances the index and asks the UI thread to repaint
 * or reset the text. viewhideUI stops that timer, and ImageDrawable draws whatever image the
 * current index resolves to at draw time.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.midario.client.ClientEngine;
import com.midario.client.util.ImageEngine;
import com.midario.client.util.LuaTableUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class ImageItem extends StringItem{
	/**
	 * Values compared against mode; both camera modes start the same timed, in-order rotation in
	 * viewshowUI.
	 */
	public byte ImageMode_SIMPLE=0;
	public byte ImageMode_Camera=1;
	public byte ImageMode_Camera_Random=2;
	private byte mode = ImageMode_SIMPLE;
	protected Vector<String> images = new Vector<String>();
	protected Vector<String> noimagetxt = new Vector<String>();
	/**
	 * Zero-based position into both images and noimagetxt; it is written from the timer thread and
	 * read when drawing, while startindex is where each show restarts.
	 */
	protected int imageindex = 0;
	protected int startindex = 0;
	/**
	 * Rotation interval in milliseconds, used as both the first delay and the repeat; 5000 unless
	 * the data sets period.
	 */
	protected int period =1000*5;
	protected boolean ISstretch = false;

	private ChangeImageTask itask = null;
	private Timer timer = null;
	private Bitmap showImg = null;
	
	public ImageItem(Item parent, Context cx, LayerBase layerbase) {
		super(parent, cx, layerbase);
	}

	@Override
	protected void initBgBdImgHis(){
		// Passes every configured image name to screen.initImageTable before any drawing looks
		// them up.
		if(images!=null&&images.size()>0){
    		for (int i = 0; i < images.size(); i++) {
    			String timg = images.elementAt(i);
    			screen.initImageTable(timg);
    		}
    	}
	}
	
	private String getCurrentString(){
		String ss = "";
		if(noimagetxt.size()>imageindex){
			ss = noimagetxt.elementAt(imageindex);
		}
		return ss;
	}
	
	private Bitmap getCurrentImage(){
		// no image configured for the current index
		if(imageindex<0||imageindex>=images.size()){
			return null;
		}
		String iname = images.elementAt(imageindex);
		Bitmap bt = null;
		// Blank names mark text-only entries, so no load is attempted and null is returned.
		if(iname!=null&&iname.trim().length()!=0){
			bt = screen.getImage(this, iname, getContentW(), getContentH());
		}
		return bt;
	}
	
	@Override
	public boolean setProperty(String objname, String attr, Object value) {

		// Only properties addressed to this item's id are handled; anything else returns false.
		if (objname == null || objname.length() <= 0 || objname.compareTo(id) != 0 || attr == null
				|| attr.length() <= 0) {
			return false;
		}
		// Lua numbers arrive as Double, and the value is used directly as a zero-based index,
		// without the one-based adjustment setDataObject applies.
		if (attr.compareTo("imageindex") == 0) {
			if(value instanceof Double){
				imageindex = ((Double)value).intValue();
			}
		}else{
			super.setProperty(objname, attr, value);
		}
		return true;
	}

	
	@Override
	public void setDataObject(LuaTable obj) {
		if (obj == null)
			return;
		Integer tmp = LuaTableUtil.getInteger(obj, "mode");
		if (tmp != null)
			mode = tmp.byteValue();
		LuaTable table = null;
		Vector<?> images = null;
		String imgs = null;
		table = LuaTableUtil.getLuaTable(obj, "images");
		if (table != null) {
			images = LuaTableUtil.getArrayList(table);
			if (images != null) {
				// Entries are appended, so a second call adds to the lists instead of replacing
				// them.
				for (int i = 0; i < images.size(); i++) {
					imgs = (String) images.elementAt(i);
					this.images.add(imgs);
				}
				images.removeAllElements();
			}
		}
		
		table = LuaTableUtil.getLuaTable(obj, "noimagetxt");
		if (table != null) {
			images = LuaTableUtil.getArrayList(table);
			if (images != null) {
				for (int i = 0; i < images.size(); i++) {
					imgs = (String) images.elementAt(i);
					this.noimagetxt.add(imgs);
				}
				images.removeAllElements();
			}
		}
		tmp = LuaTableUtil.getInteger(obj, "imageindex");
		if (tmp != null){
			// Converts the one-based Lua index to zero-based: imageindex 3 becomes 2, and 0 or a
			// negative value clamps to 0.
			imageindex = tmp.byteValue() - 1;
			if(imageindex<0){
				imageindex = 0;
			}
			startindex = imageindex;
		}
		tmp = LuaTableUtil.getInteger(obj, "period");
		if (tmp != null)
			period = tmp.intValue();
		
		String vs = LuaTableUtil.getString(obj, "imgStyle", null);
		if(vs!=null){
			// Any other imgStyle leaves ISstretch unchanged, so by default the image is centred at
			// its own size.
			if(vs.compareTo("stretch")==0){
				ISstretch = true;
			}
		}
		
		super.setDataObject(obj);
	}
	
	@Override
	protected void SetBackgroundABorderUI() {
		// The drawable reads the current index each time it draws, so a repaint alone is enough to
		// show a new image.
		ImageDrawable imagebg = new ImageDrawable();
		view.setBackgroundDrawable(imagebg);
	}
	
	private void closeT(){
		// A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped and
		// viewshowUI creates fresh ones.
		if (itask!=null) {
			itask.cancel();
			itask = null;
		}
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
	}
	
	private void ResetImg(){
		// Does nothing when the index has no image entry.
		if (images.size()>imageindex) {
			String	imgt = images.elementAt(imageindex);
			if(imgt.trim().compareTo("")==0){
				label = "";
				if(noimagetxt.size()>imageindex){
					label = noimagetxt.elementAt(imageindex);
				}
				showImg = null;
				// This runs on the timer thread, so UI changes are routed through doUiThread.
				ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETTEXT, null);
			}else{
				showImg = getCurrentImage();
				// Identity check against the shared placeholder bitmap: a failed load is treated
				// like a blank name and shows the index's text instead.
				if(showImg == ImageEngine.getNoimg()){
					showImg = null;
					label = "";
					if(noimagetxt.size()>imageindex){
						label = noimagetxt.elementAt(imageindex);
					}
					showImg = null;
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETTEXT, null);
				}else{
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UIREPAINT, null);
				}
			}
		}
	}
	
	
	@Override
	protected void viewshowUI() {
		// Stopping any running timer first keeps repeated shows from stacking timers.
		closeT();
		super.viewshowUI();
		imageindex=startindex;
		// A single image never rotates; with period 5000 the first switch comes five seconds after
		// showing.
		if((mode==ImageMode_Camera||mode==ImageMode_Camera_Random)&&images.size()>1){
			itask = new ChangeImageTask(this);
			timer = new Timer();
			timer.schedule(itask, period, period);
		}
	}

	
	@Override
	protected void viewhideUI() {
		closeT();
		super.viewhideUI();
	}
	

	@Override
	public void release() {
		super.release();
	}
	
	private class ChangeImageTask extends TimerTask{
		private ImageItem imgitem = null;
		private ChangeImageTask(ImageItem imgit){
			imgitem = imgit; 
		}
		@Override
		public void run() {	
			int next = imgitem.imageindex + 1;
			// Wraps to the start: with three images, index 2 moves to 0.
			imgitem.imageindex = next >= imgitem.images.size() ? 0 : next;
			ResetImg();
		}		
	}
	
	
	public class ImageDrawable extends Drawable{
		@Override
		public void draw(Canvas canvas) {
			Bitmap btimg =getCurrentImage();
			if (btimg!=null) {
				int h = getItemH();
				int w = getItemW();
				int imh = btimg.getHeight();
				int imw = btimg.getWidth();
				if (ISstretch) {
					canvas.drawBitmap(btimg, null, new Rect(0, 0, w, h), null);
				} else {
					// Centres at native size: a 200 by 100 item with an 80 by 40 image draws at
					// (60, 30), and larger images get negative offsets and are cropped.
					canvas.drawBitmap(btimg, (w-imw)/2, (h-imh)/2, null);
				}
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
}
