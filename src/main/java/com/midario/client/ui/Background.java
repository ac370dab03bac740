/*
 * Paints a rectangle's background from settings a Lua table supplies. SetBackgroundObj parses the
 * table into fields. draw fills the rect by type, as a plain color or one of four gradients, then
 * lays an optional image over it, then lets the item paint its own background on top. Gradient
 * colors come from DrawUtil.getGradient and are cached in gradient, which all four gradient
 * painters share. Images are fetched by name through the item's screen and are placed by position
 * or stretched.
 */
package com.midario.client.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.midario.client.util.DrawUtil;
import com.midario.client.util.ImageEngine;
import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * 背景样式
 */
public class Background {
	// 背景样式
	public static final byte TYPE_PLAIN = 0;
	public static final byte TYPE_HORIZONTAL_GRADIENT = 1;
	public static final byte TYPE_VERTICAL_GRADIENT = 2;
	public static final byte TYPE_HORIZONTAL_BOTH_GRADIENT = 3;
	public static final byte TYPE_VERTICAL_BOTH_GRADIENT = 4;

	public static final byte POSITION_TYPE_TL = 1;
	public static final byte POSITION_TYPE_TC = 2;
	public static final byte POSITION_TYPE_TR = 3;
	public static final byte POSITION_TYPE_CL = 4;
	public static final byte POSITION_TYPE_CC = 5;
	public static final byte POSITION_TYPE_CR = 6;
	public static final byte POSITION_TYPE_BL = 7;
	public static final byte POSITION_TYPE_BC = 8;
	public static final byte POSITION_TYPE_BR = 9;
	public static final byte POSITION_TYPE_XY = 10;
	
	public static final byte IMAGE_STYLE_NO = 0;
	public static final byte IMAGE_STYLE_STRETCH = 1;
	
	protected byte type = TYPE_PLAIN;       // 渐变样式
	protected int color = 0;                           // 背景颜色，TYPE_PLAIN时有效
	protected String image = null;                 // 背景图片
	protected byte position = POSITION_TYPE_CC;       
	protected int imageX = 0;
	protected int imageY = 0;
	/**
	 * -1 means unset; an explicit size applies only when both values are positive.
	 */
	protected int imageW = -1;
	protected int imageH = -1;
	protected byte imgStyle = IMAGE_STYLE_NO;

	protected int startColor = 0;                     // 渐变，开始颜色
	protected int endColor = 0;                       // 渐变，结束颜色
	/**
	 * Zero or less lets each painter derive a default from the rect's size.
	 */
	protected int steps = 0;                           // 渐变，渐变过度级数
	
	/**
	 * Computed on the first gradient paint and reused while the step count stays the same (default
	 * steps follow the rect's size), so later changes to startColor or endColor are ignored until
	 * release.
	 */
	private int[] gradient = null;

	/**
	 * 绘制
	 * @param g
	 */
	public void draw(Canvas g, Item item, Rect rect) {
		// An unknown type value paints no fill, and the image step still follows.
		switch (type) {
			case TYPE_HORIZONTAL_GRADIENT:
				paintHorizontalGradient(g, rect);
				break;
			case TYPE_VERTICAL_GRADIENT:
				paintVerticalGradient(g, rect);
				break;
			case TYPE_HORIZONTAL_BOTH_GRADIENT:
				paintHorizontalBothGradient(g, rect);
				break;
			case TYPE_VERTICAL_BOTH_GRADIENT:
				paintVerticalBothGradient(g, rect);
				break;
			case TYPE_PLAIN:
				paintPlain(g, rect);
				break;
			default:
				break;
		}
		// The image is looked up through the item's screen, so a null item gets only the fill.
		if(item!=null && image!=null){
			paintImage(item, image, g, rect);
		}
		if(item!=null){
			item.paintItemBackground(g);
		}
	}

	/**
	 * Each key is optional, and a missing or unrecognized value leaves its field unchanged, so a
	 * later table overrides only what it names; "type" accepts only the four gradient names.
	 */
	public void SetBackgroundObj(LuaTable obj) {
		if (obj != null) {
			String type = LuaTableUtil.getString(obj, "type", null);
			if (type!= null) {
				if (type.equals("vertical")) {
					this.type = TYPE_VERTICAL_GRADIENT;
				} else if (type.equals("horizontal")) {
					this.type = TYPE_HORIZONTAL_GRADIENT;
				} else if (type.equals("horizontal_both")) {
					this.type = TYPE_HORIZONTAL_BOTH_GRADIENT;
				} else if (type.equals("vertical_both")) {
					this.type = TYPE_VERTICAL_BOTH_GRADIENT;
				}
			}
			Integer c = LuaTableUtil.getInteger(obj, "color");
			if (c != null) {
				this.color = c.intValue();
			}
			String img = LuaTableUtil.getString(obj, "image", null);
			if(img!=null){
				this.image = img;
			}
			String position = LuaTableUtil.getString(obj, "position", null);
			if(position!=null){
				if(position.equals("tl")){
					this.position = POSITION_TYPE_TL;
				}else if(position.equals("tc")){
					this.position = POSITION_TYPE_TC;
				}else if(position.equals("tr")){
					this.position = POSITION_TYPE_TR;
				}else if(position.equals("cl")){
					this.position = POSITION_TYPE_CL;
				}else if(position.equals("cc")){
					this.position = POSITION_TYPE_CC;
				}else if(position.equals("cr")){
					this.position = POSITION_TYPE_CR;
				}else if(position.equals("bl")){
					this.position = POSITION_TYPE_BL;
				}else if(position.equals("bc")){
					this.position = POSITION_TYPE_BC;
				}else if(position.equals("br")){
					this.position = POSITION_TYPE_BR;
				}else if(position.equals("xy")){
					this.position = POSITION_TYPE_XY;
				}
			}
			Integer imageX = LuaTableUtil.getInteger(obj, "imageX");
			if(imageX!=null){
				this.imageX = imageX.intValue();
			}
			Integer imageY = LuaTableUtil.getInteger(obj, "imageY");
			if(imageY!=null){
				this.imageY = imageY.intValue();
			}
			Integer imageW = LuaTableUtil.getInteger(obj, "imageW");
			if(imageW!=null){
				this.imageW = imageW.intValue();
			}
			Integer imageH = LuaTableUtil.getInteger(obj, "imageH");
			if(imageH!=null){
				this.imageH = imageH.intValue();
			}
			String imgstyle = LuaTableUtil.getString(obj, "imgStyle", null);
			// Any other value keeps the current style, so stretch can't be turned off here.
			if(imgstyle!=null && imgstyle.equals("stretch")){
				this.imgStyle=IMAGE_STYLE_STRETCH;
			}
			Integer tmp = LuaTableUtil.getInteger(obj, "startColor");
			if (tmp != null) {
				this.startColor = tmp.intValue();
			}
			
			tmp = LuaTableUtil.getInteger(obj, "endColor");
			if (tmp != null) {
				this.endColor = tmp.intValue();
			}
			
			tmp = LuaTableUtil.getInteger(obj, "steps");
			if (tmp != null) {
				this.steps = tmp.intValue();
			}
		}
	}
	
	/**
	 * Registers the image name with the screen's image table; it does nothing when no image is
	 * set.
	 */
	protected void initImagehis(Screen screen){
		if(image!=null){
			screen.initImageTable(image);
		}
	}
	
	/**
	 * type, position, imageX, imageY and imgStyle are not written, and image is omitted when null.
	 */
	public LuaTable getDataObject(){
		LuaTable obj = new LuaTableImpl();
		obj.rawset("color", new Integer(color));
		if(image!=null){
			obj.rawset("image", image);
		}
		obj.rawset("startColor", new Integer(startColor));
		obj.rawset("imageW", new Integer(imageW));
		obj.rawset("imageH", new Integer(imageH));
		obj.rawset("endColor", new Integer(endColor));
		obj.rawset("steps", new Integer(steps));
		return obj;
	}
	
	/**
	 * Canvas.drawColor fills the whole clip area, not just rect, and a color of 0 draws nothing,
	 * so fully transparent black is never painted.
	 */
	private void paintPlain(Canvas g, Rect rect) {
		if(color!=0){
			g.drawColor(color);
		}
	}
	
	/**
	 * Chooses a draw size and an offset inside rect, then draws the bitmap either scaled into a
	 * destination rect or at its natural size.
	 */
	private void realPaintImg(Bitmap img, Canvas g, Rect rect) {
		boolean is_setWH = false;
		int imgw = img.getWidth(), imgh = img.getHeight();
		int positionX=0, positionY=0;
		// Both values must be positive to override the bitmap's size; one alone is ignored.
		if(imageW > 0 && imageH > 0){
			is_setWH = true;
			imgw = imageW;
			imgh = imageH;
		}
		// Stretch ignores position. The image starts at imageX, imageY and reaches rect's right
		// and bottom edges; for example, a 200×100 rect with imageX 20 and imageY 0 gives a
		// 180×100 image at left+20.
		if(imgStyle==IMAGE_STYLE_STRETCH){
			is_setWH = true;
			positionX = imageX;
			positionY = imageY;
			imgw=rect.width()-imageX;
			imgh=rect.height()-imageY;
		}else {
			// Centered and far-edge offsets go negative when the image is larger than rect. For
			// example, with rect width 100 and image width 40, CC gives x = 30 and TR gives x =
			// 60. An unknown value keeps offset 0, 0, as TL does.
			switch (position) {
					 case POSITION_TYPE_TL:
						 positionX = 0;
						 positionY = 0;
						 break;
					 case POSITION_TYPE_TC:
						 positionX = (rect.width()-imgw)/2;
						 positionY = 0;
						 break;
					 case POSITION_TYPE_TR:
						 positionX = rect.width()-imgw;
						 positionY = 0;
						 break;
					 case POSITION_TYPE_CL:
						 positionX = 0;
						 positionY = (rect.height()-imgh)/2;
						 break;
					 case POSITION_TYPE_CC:
						 positionX = (rect.width()-imgw)/2;
						 positionY = (rect.height()-imgh)/2;
						 break;
					 case POSITION_TYPE_CR:
						 positionX = rect.width()-imgw;
						 positionY = (rect.height()-imgh)/2;
						 break;
					 case POSITION_TYPE_BL:
						 positionX = 0;
						 positionY = rect.height()-imgh;
						 break;
					 case POSITION_TYPE_BC:
						 positionX = (rect.width()-imgw)/2;
						 positionY = rect.height()-imgh;
						 break;
					 case POSITION_TYPE_BR:
						 positionX = rect.width()-imgw;
						 positionY = rect.height()-imgh;
						 break;
					 case POSITION_TYPE_XY:
						 positionX = imageX;
						 positionY = imageY;
						 break;
					 default:
						 break;
				 }
		}
		
		 // A destination rect makes drawBitmap scale the whole bitmap to imgw×imgh; otherwise the
		 // bitmap is drawn unscaled with its top-left corner at the offset.
		 if(is_setWH){
			 int x1 = rect.left+positionX;
			 int x2 = x1+imgw;
			 int y1 = rect.top+positionY;
			 int y2 = y1+imgh;
				Rect imgr = new Rect(x1,y1,x2,y2);
			 g.drawBitmap(img, null, imgr, null);
		 }else{
			 g.drawBitmap(img, rect.left+positionX, rect.top+positionY, null);
		 }

	}
		
	private void paintImage(Item item, String image, Canvas g, Rect rect) {
		int i=0;
		Bitmap tem = null;
		if(image!=null){
			if(image!=null && image.trim().length()!=0){
				int imgw = imageW, imgh = imageH;
				// Without a full explicit size, the bitmap is requested at the item's content
				// size.
				if(imgw<=0 || imgh<=0){
					imgw = item.getContentW();
					imgh = item.getContentH();
				}
				tem = item.screen.getImage(item, image, null, imgw, imgh);
			}else if(i==0){
				tem = ImageEngine.getNoimg();
			}
		}
		
		if(tem!=null){
			realPaintImg(tem, g, rect);
		}
	}
	
	/**
	 * Draws one horizontal line per row, and row i takes entry i*steps/h. For example, h = 100
	 * with steps 4 gives entries 0 to 3 for rows 0–24, 25–49, 50–74 and 75–99. With h = 0 no line
	 * is drawn.
	 */
	private void paintVerticalGradient(Canvas g, Rect rect) {
		int yi = rect.top;
	    int h = rect.height();
	    int w = rect.width();
	    int startOffset = 0;
	    int endOffset = h;
	    int steps = this.steps<=0 ? h : this.steps;
	    Paint paint=new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    if(gradient==null || gradient.length!=steps){
	    	gradient = DrawUtil.getGradient(this.startColor, this.endColor, steps);
	    }
	    // OR with 0xff000000 forces full opacity, whatever alpha the configured colors carry.
	    paint.setColor(startColor|0xff000000);
	    int color = startColor;
	    for (int i = 0; i < h; i++) {
	    	if (i >= startOffset && i < endOffset) {
	    		int index = (i - startOffset) * steps / h;
	    		// An index past the array keeps the previous row's color.
	    		if(index<gradient.length){
	    			color = gradient[index];
	    		}
	    		paint.setColor(0xff000000|color);
	    	}
	        g.drawLine(rect.left, yi, rect.left  + w,yi,paint);
	        yi++;
		}
	}

	/**
	 * Paints rows in pairs from both edges inward, and top row i and bottom row h-1-i share entry
	 * i*steps/h. For h = 10 with default steps 5, the pairs (0,9), (1,8) … (4,5) take entries 0,
	 * 0, 1, 1, 2. For odd h, the middle row is painted twice in one color.
	 */
	private void paintVerticalBothGradient(Canvas g, Rect rect) {
	    int h = rect.height();
	    int w = rect.width();
	    int startOffset = 0;
	    int endOffset = h;
	    int steps = this.steps<=0 ? (h/2+h%2) : this.steps;
	    Paint paint = new Paint();
	    if(gradient==null || gradient.length!=steps){
	    	gradient = DrawUtil.getGradient(this.startColor, this.endColor, steps);
	    }
	    paint.setColor(startColor|0xff000000);
	    int y1 = rect.top, y2=rect.top+h-1;
	    int maxh = h/2+h%2;
	    for (int i =0; i < maxh; i++) {
	    	int index = (i - startOffset) * steps / h;
	    	if (i >= startOffset && i < endOffset) {
	    		int color = gradient[index];
	    		paint.setColor(color|0xff000000);
	    	} else {
	    		paint.setColor(startColor|0xff000000);
	    	}
	        g.drawLine(rect.left, y1, rect.left + w-1, y1,paint);
	        y1++;
	        if ((h-1-i) >= startOffset && (h-1-i) < endOffset) {
	    		int color = gradient[index];
	    		paint.setColor(color|0xff000000);
	    	} else {
	    		paint.setColor(endColor|0xff000000);
	    	}
	        g.drawLine(rect.left, y2, rect.left + w-1, y2,paint);
	        y2--;
		}
	}

		/**
		 * Column version of the vertical painter: column i takes entry i*steps/w. For example, w =
		 * 200 with steps 4 gives entry 0 to columns 0–49 and entry 3 to columns 150–199.
		 */
		private void paintHorizontalGradient(Canvas g, Rect r) {
			int h = r.height();
			int w = r.width();
			int startOffset = 0;
			int endOffset = w;
			int steps = this.steps <= 0 ? w : this.steps;
		  Paint paint = new Paint();
		  if (gradient == null || gradient.length != steps) {
		  	gradient = DrawUtil.getGradient(this.startColor, this.endColor, steps);
		  }
		  paint.setColor(startColor|0xff000000);
		  int xi = r.left;
		  for (int i = 0; i < w; i++) {
		  	if (i >= startOffset && i < endOffset) {
		    	int index = (i - startOffset) * steps / w;
		    	int color = gradient[index];
		    	paint.setColor(color|0xff000000);
		    }
		  	g.drawLine(xi, r.top, xi, r.top+h-1,paint);
		  	xi++;
			}
		}
	
	/**
	 * Column version of the paired painter: columns i and w-1-i share entry i*steps/w. For w = 7
	 * with default steps 4, maxw is 4 and the entries are 0, 0, 1, 1, with middle column 3 painted
	 * twice.
	 */
	private void paintHorizontalBothGradient(Canvas g, Rect r) {
	    int h = r.height();
	    int w = r.width();
	    int startOffset = 0;
	    int endOffset = w;
	    int steps = this.steps<=0 ? (w/2+w%2) : this.steps;
	    Paint paint = new Paint();
	    if(gradient==null || gradient.length!=steps){
	    	gradient = DrawUtil.getGradient(this.startColor, this.endColor, steps);
	    }
	    paint.setColor(startColor|0xff000000);
	    int x1 = r.left, x2 = r.left+w-1;
	    int maxw = w/2+w%2;
	    
	    for (int i =0; i < maxw; i++) {
	    	int index = (i - startOffset) * steps / w;
	    	if (i >= startOffset && i < endOffset) {
	    		int color = gradient[index];
	    		paint.setColor(color|0xff000000);
	    	} else {
	    		paint.setColor(startColor|0xff000000);
	    	}
	        g.drawLine(x1, r.top, x1, r.top+h,paint);
	        x1++;
	        if ((w-i-1) >= startOffset && (w-i-1) < endOffset) {
	    		int color = gradient[index];
	    		paint.setColor(color|0xff000000);
	    	} else {
	    		paint.setColor(endColor|0xff000000);
	    	}
	        g.drawLine(x2, r.top, x2, r.top+h-1,paint);
	        x2--;
		}
	}

	public int getImageW() {
		return imageW;
	}

	public void setImageW(int imageW) {
		this.imageW = imageW;
	}

	public int getImageH() {
		return imageH;
	}

	public void setImageH(int imageH) {
		this.imageH = imageH;
	}
	
	/**
	 * The next gradient paint rebuilds the cache from the current colors, and draw paints no image
	 * until a new one is set.
	 */
	public void release(){
		gradient = null;
		image = null;
	}
}
