/*
 * Holds border settings for a UI item: side widths, margins, paddings, corner arcs, a stroke color
 * and optional images for each side. createBorder builds a border from a Lua table, and
 * getDataObject writes part of those settings back into a new table. initImagehis passes each
 * named image to the Screen, and draw paints colored strokes first and then the side images over
 * them. Margins and paddings are not drawn here; ChoiceItem's size calculation reads the margins.
 */
package com.midario.client.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.midario.client.util.LuaTableUtil;

import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class Border {
	/**
	 * Values for type; draw paints strokes only for SIMPLE and ROUNDRECT, so a CIRCLE border gets
	 * its images but no colored outline.
	 */
	public static final byte BORDER_TYPE_SIMPLE = 0;
	public static final byte BORDER_TYPE_ROUNDRECT = 1;
	public static final byte BORDER_TYPE_CIRCLE = 2;
	
	/**
	 * Values stored in linestyle from the Lua key "style"; draw does not consult them.
	 */
	public static final byte SOLID_LINE_STYLE = 0;
	public static final byte DASH_LINE_STYLE = 1;

	protected byte type = BORDER_TYPE_SIMPLE;
	protected int leftMargin = 0;
	protected int rightMargin = 0;
	protected int topMargin = 0;
	protected int bottomMargin = 0;
	protected int leftPadding = 0;
	protected int rightPadding = 0;
	protected int topPadding = 0;
	protected int bottomPadding = 0;
	/**
	 * Single stroke width used by ROUNDRECT and CIRCLE borders; when given in the table it is also
	 * copied into all four sides.
	 */
	protected int width = 0;
	/**
	 * Per-side stroke widths in pixels, drawn for SIMPLE borders.
	 */
	protected int left = 0;
	protected int right = 0;
	protected int top = 0;
	protected int bottom = 0;
	/**
	 * Corner radii, passed to Canvas.drawRoundRect as the x and y radius.
	 */
	protected int arcWidth = 0;
	protected int arcHeight = 0;
	/**
	 * ARGB color; 0 turns off all stroke drawing in draw, leaving only the side images.
	 */
	protected int  color = 0;
	protected byte linestyle = SOLID_LINE_STYLE;
	
	/*leftimg,rightimg,topimg,bottomimg表示图片资源名称*/
	protected String leftimg = null;
	protected String rightimg = null;
	protected String topimg = null;
	protected String bottomimg = null;
	
	/*leftimgflag,rightimgflag,topimgflag,bottomimgflag表示图片平铺标志,0
	 *为一幅图于中间，1为平铺*/
	protected byte leftimgflag = 0;
	protected byte rightimgflag = 0;
	protected byte topimgflag = 0;
	protected byte bottomimgflag = 0;
	
	/**
	 * Returns null for a null table. Every key is optional, and an absent key keeps the field's
	 * default. "type", "style" and the image flags are cast to byte, so integers outside the byte
	 * range wrap.
	 */
	static public Border createBorder(LuaTable obj){
		if(obj == null){
			return null;
		}
		Border border = new Border();
		Integer i = LuaTableUtil.getInteger(obj, "type");
		if(i != null){
			border.type = (byte)i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "leftMargin");
		if(i != null){
			border.leftMargin = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "leftPadding");
		if(i != null){
			border.leftPadding = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "rightMargin");
		if(i != null){
			border.rightMargin = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "rightPadding");
		if(i != null){
			border.rightPadding = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "topMargin");
		if(i != null){
			border.topMargin = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "topPadding");
		if(i != null){
			border.topPadding = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "bottomMargin");
		if(i != null){
			border.bottomMargin = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "bottomPadding");
		if(i != null){
			border.bottomPadding = i.intValue();
		}
	
		// width is read before the per-side keys so that they can override it: with width=2 and
		// left=5, left ends up 5 and right, top and bottom end up 2.
		i = LuaTableUtil.getInteger(obj, "width");
		if(i != null){
			border.width = i.intValue();
			border.left = border.width;
			border.right = border.width;
			border.top = border.width;
			border.bottom = border.width;
		}
		
		i = LuaTableUtil.getInteger(obj, "left");
		if(i != null){
			border.left = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "right");
		if(i != null){
			border.right = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "top");
		if(i != null){
			border.top = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "bottom");
		if(i != null){
			border.bottom = i.intValue();
		}
		
		i = LuaTableUtil.getInteger(obj, "arcHeight");
		if(i != null){
			border.arcHeight = i.intValue();
		}
		i = LuaTableUtil.getInteger(obj, "arcWidth");
		if(i != null){
			border.arcWidth = i.intValue();
		}
				
		i = LuaTableUtil.getInteger(obj, "color");  
		if(i != null){
			border.color = i.intValue();
		}
		
		// The Lua key is "style", but the value is stored in linestyle.
		i = LuaTableUtil.getInteger(obj, "style");  
		if(i != null){
			border.linestyle = (byte)i.intValue();
		}
		
		String img = LuaTableUtil.getString(obj, "leftimg",null);
		if(img != null){
			border.leftimg = img;
		}
		img = LuaTableUtil.getString(obj, "rightimg",null);
		if(img != null){
			border.rightimg = img;
		}
		img = LuaTableUtil.getString(obj, "topimg",null);
		if(img != null){
			border.topimg = img;
		}
		img = LuaTableUtil.getString(obj, "bottomimg",null);
		if(img != null){
			border.bottomimg = img;
		}
		
		Integer imgflag = LuaTableUtil.getInteger(obj, "leftimgflag");  
		if(imgflag != null){
			border.leftimgflag = (byte)imgflag.intValue(); 
		}
		imgflag = LuaTableUtil.getInteger(obj, "rightimgflag");  
		if(imgflag != null){
			border.rightimgflag = (byte)imgflag.intValue(); 
		}
		
		imgflag = LuaTableUtil.getInteger(obj, "topimgflag");  
		if(imgflag != null){
			border.topimgflag = (byte)imgflag.intValue(); 
		}
		
		imgflag = LuaTableUtil.getInteger(obj, "bottomimgflag");  
		if(imgflag != null){
			border.bottomimgflag = (byte)imgflag.intValue(); 
		}
		return border;
	}
	
	/**
	 * Writes type, then only the widths that type uses: ROUNDRECT gets width and both arcs, CIRCLE
	 * gets width, SIMPLE gets the four sides, and any other type gets none. Margins, paddings and
	 * color always follow. Line style, image names and image flags are not written, so
	 * createBorder on the result restores only the fields listed here.
	 */
	public LuaTable getDataObject(){
		LuaTable obj = new LuaTableImpl();
		obj.rawset("type", new Integer(type));
		
		if(type == BORDER_TYPE_ROUNDRECT ){
			obj.rawset("width",new Integer(width));
			obj.rawset("arcWidth",new Integer(arcWidth));
			obj.rawset("arcHeight",new Integer(arcHeight));
		} else if(type == BORDER_TYPE_CIRCLE){
			obj.rawset("width",new Integer(width));
		}else if(type == BORDER_TYPE_SIMPLE){
			obj.rawset("left",new Integer(left));
			obj.rawset("right",new Integer(right));
			obj.rawset("top",new Integer(top));
			obj.rawset("bottom",new Integer(bottom));
		}
		obj.rawset("bottomMargin", new Integer(bottomMargin));
		obj.rawset("bottomPadding",new Integer(bottomPadding));
		obj.rawset("leftMargin",new Integer(leftMargin));
		obj.rawset("leftPadding",new Integer(leftPadding));
		obj.rawset("rightMargin", new Integer(rightMargin));
		obj.rawset("rightPadding",new Integer(rightPadding));
		obj.rawset("topMargin", new Integer(topMargin));
		obj.rawset("topPadding",new Integer(topPadding));
			
		obj.rawset("color", new Integer(color));
		return obj;
	}
	
	/**
	 * Passes each non-null side image name to Screen.initImageTable; sides whose name is null are
	 * skipped.
	 */
	protected void initImagehis(Screen screen){
		if(leftimg != null){
			screen.initImageTable(leftimg);
		}
		
		if(rightimg != null){
			screen.initImageTable(rightimg);
		}
		
		if(topimg != null){
			screen.initImageTable(topimg);
		}
		
		if(bottomimg != null){
			screen.initImageTable(bottomimg);
		}
	}
	
	/**
	 * Strokes are drawn only when color is non-zero. The side images are painted afterwards, so
	 * they sit on top of the strokes.
	 */
	protected void draw(Canvas g,Rect rect,Item item) {
		int minx = rect.left;
		int miny = rect.top;
		int maxx = rect.right;
		int maxy = rect.bottom;
		int i = 0;
		if(color != 0){
			Paint paint = new Paint();
			paint.setColor(color);
			if (type == BORDER_TYPE_SIMPLE) {
				// Each side is drawn as one-pixel lines stepped inward from the rect edge. With
				// left=3, lines fall at minx, minx+1 and minx+2. Right and bottom start at maxx-1
				// and maxy-1, the last pixels inside the rect.
				for (i = 0; i < left; i++) {
					g.drawLine((i + minx), miny, (i + minx), maxy,paint);
				}
				for (i = 0; i < right; i++) {
					g.drawLine((maxx - 1 - i), miny, (maxx - 1 - i), maxy,paint);
				}
				for (i = 0; i < top; i++) {
					g.drawLine(minx, (miny + i), maxx, (miny + i),paint);
				}
				for (i = 0; i < bottom; i++) {
					g.drawLine(minx, (maxy - 1 - i), maxx, (maxy - 1 - i),paint);
				}
			} else if (type == BORDER_TYPE_ROUNDRECT) {
				// STROKE draws only the outline. Each pass insets the rect by one more pixel, so
				// width=3 gives round rects inset by 0, 1 and 2 pixels, forming a 3-pixel band.
				paint.setStyle(Paint.Style.STROKE);
				for (i = 0; i < width; i++) {
					RectF rf = new RectF((minx+i),(miny+i),(maxx - i),(maxy - i));
					g.drawRoundRect(rf, arcWidth, arcHeight, paint);
				}
			}
		}
		PaintBorderImage(g, rect, item);
	}
	
	/**
	 * Draws a side's image only when its name is set, the item and its screen exist, and the
	 * loaded bitmap is non-null. Flag 1 stretches the image along the whole side through a
	 * destination Rect. Any other flag draws it once at natural size, centered along that side.
	 */
	private void PaintBorderImage(Canvas g,Rect rect,Item item){
		if(leftimg != null){
			Bitmap ii = null;
			if(item != null && item.screen != null)
				ii = item.screen.getImage(item,leftimg,null,0,0);
			if(ii != null){
				if(leftimgflag == 1){
					Rect imgr = new Rect(rect.left,rect.top,rect.left+ii.getWidth(),rect.bottom);
					g.drawBitmap(ii, null, imgr, null);
				}else{
					// Centered vertically: with rect height 100 and image height 20, the image top
					// lands at rect.top+40.
					g.drawBitmap(ii, rect.left, rect.top+
							(rect.height() - ii.getHeight())/2, null);
				}	
			}
		}
		
		if(rightimg != null){
			Bitmap ii = null;
			if(item != null && item.screen != null)
				ii = item.screen.getImage(item,rightimg,null,0,0);
			if(ii != null){
				if(rightimgflag == 1){
					Rect imgr = new Rect(rect.right-ii.getWidth(),rect.top,rect.right,rect.bottom);
					g.drawBitmap(ii, null, imgr, null);
				}else{
					// The right image sits flush with rect.right and is centered vertically the
					// same way as the left one.
					g.drawBitmap(ii, rect.right-ii.getWidth(), rect.top+
							(rect.height() - ii.getHeight())/2, null);
				}	
			}
		}
		
		if(topimg != null){
			Bitmap ii = null;
			if(item != null && item.screen != null)
				ii= item.screen.getImage(item,topimg,null,0,0);
			if(ii != null){
				if(topimgflag == 1){
					Rect imgr = new Rect(rect.left,rect.top,rect.right,rect.top+ii.getHeight());
					g.drawBitmap(ii, null, imgr, null);
				}else{
					// Centered horizontally: with rect width 200 and image width 50, x =
					// rect.left+75.
					g.drawBitmap(ii, rect.left+
							(rect.width() - ii.getWidth())/2, rect.top, null);
				}	
			}
		}
				
		if(bottomimg != null){
			Bitmap ii = null;
			if(item != null && item.screen != null)
				ii = item.screen.getImage(item,bottomimg,null,0,0);
			if(ii != null){
				if(bottomimgflag == 1){
					Rect imgr = new Rect(rect.left,rect.bottom-ii.getHeight(),rect.right,rect.bottom);
					g.drawBitmap(ii, null, imgr, null);
				}else{
					// The bottom image sits flush with rect.bottom and is centered horizontally.
					g.drawBitmap(ii, rect.left+
							(rect.width() - ii.getWidth())/2, rect.bottom-ii.getHeight(), null);
				}	
			}
		}	
	}
	
    protected void trimCanvas(Canvas g,RectF rect){
    	    	
    }


}
