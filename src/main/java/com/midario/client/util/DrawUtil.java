/*
 * Static helpers for Android Paint text setup and for arithmetic on packed 0xAARRGGBB colour ints.
 * The size constants map to scaled versions of a base size of 15, and the style flags map to Paint
 * flags. The gradient functions interpolate each 8-bit channel separately, either over a whole
 * array or for a single step.
 */
package com.midario.client.util;

import android.graphics.Paint;

public class DrawUtil {
    /**
     * Style constants are bit flags that can be combined with |; ChangeFontStyle only acts on
     * FONT_BOLD and FONT_UNDERLINED.
     */
    public static final int FONT_PLAIN = 0;
    public static final int FONT_BOLD = 1;
    public static final int FONT_ITALIC = 2;
    public static final int FONT_UNDERLINED  = 4;
    

    /**
     * getFontSize compares these size values for equality, not as bits.
     */
    public static final int FONT_SMALL  = 8;
    public static final int FONT_MEDIUM = 0;
    public static final int FONT_LARGE  = 16;
    
    public static float DFSize = -1;
    private static float DEFAULTFONTSIZE = 15;
    
    /**
     * Returns a new paint with the default text size.
     */
    public final static Paint getDefaultFont(){
    	Paint newpaint = new Paint();
    	newpaint.setTextSize(DEFAULTFONTSIZE);
    	return newpaint;
    }
    
    /**
     * top is negative (above the baseline), so with top -14 and bottom 4 the height is 18. A null
     * paint gives 0.
     */
    public final static int getFontHeight(final Paint  font){
    	if(font == null) return 0;
    	final Paint.FontMetricsInt fp = font.getFontMetricsInt();
    	return (fp.bottom - fp.top);
    }

    /**
     * With the base of 15, small gives 15 - 3 = 12, medium gives 15 and large gives 18. Any other
     * value, including a combination such as FONT_SMALL|FONT_BOLD, falls back to 15.
     */
    public final static float getFontSize(int size){
     	
    	float tmpNewFontsize = 0F;
    	
    	if (size == FONT_SMALL) { // small
    		tmpNewFontsize = DEFAULTFONTSIZE - DEFAULTFONTSIZE / 5;
    	}
    	else {
    		if (size == FONT_MEDIUM) {  //medium
    			tmpNewFontsize = DEFAULTFONTSIZE;
    		}
    		else { //large
     			if(size == FONT_LARGE )
     				tmpNewFontsize = DEFAULTFONTSIZE * 1.2F;
     			else
     				tmpNewFontsize = DEFAULTFONTSIZE;
    		}
    	}
		return tmpNewFontsize;
    }
    
    public final static void ChangeFontStyle(Paint font,int style){
    	
    	if(font != null){
    		
    		int tfstyle = 0;
    		if(style != FONT_PLAIN){
    			
    			if ((style & FONT_BOLD) != 0)
    				tfstyle |= Paint.FAKE_BOLD_TEXT_FLAG;
    			if ((style & FONT_UNDERLINED ) != 0) 
    				tfstyle |= Paint.UNDERLINE_TEXT_FLAG;
    		}
    		
    		// setFlags replaces every flag on the paint, so flags set earlier, such as
    		// anti-aliasing, are cleared; plain style leaves the flags at 0.
    		font.setFlags(tfstyle);
    	}
    }
    
    
    /**
     * Gradient colour
     * @param startColor From the color
     * @param endColor   To the color
     * @param step       Number of steps
     * @return           Successively intermediate color array
     */   
    public final static int[] getGradient(final int startColor, final int endColor, final int step) {
        // step must not be negative, or the array allocation throws NegativeArraySizeException.
        int[] gradient = new int[step];
        
        getGradient(startColor, endColor, gradient);
        
        return gradient;
    }

    /**
     * Gradient colour
     * @param startColor From the color
     * @param endColor   To the color
     * @param gradient   The resulting gradient array
     */
    public final static void getGradient(final int startColor, final int endColor, final int[] gradient) {
            
        // Channels are interpolated in fixed point with 8 fractional bits. For red 0 to 255 over 4
        // elements, diff = (255<<8)/3 = 21760, and the accumulated 21760, 43520 and 65280, shifted
        // right by 8, give 85, 170 and 255.
        final int numSteps = gradient.length;
        
        // 如果gradient長度為0,退出
        if (numSteps == 0) {
                return;
        }
        // 如果gradient長度為1
        if (numSteps == 1) {
                gradient[0] = startColor;
                return;
        }
        
        // 從顏色取出alpha、r、g、b
        final int startAlpha	= (startColor >>> 24);
        final int startRed    	= (startColor >>> 16) & 0xff;
        final int startGreen    = (startColor >>> 8) & 0xff;
        final int startBlue     = (startColor) & 0xff;

        // 到顏色取出alpha、r、g、b
        final int endAlpha     	= (endColor >>> 24);
        final int endRed       	= (endColor >>> 16) & 0xff;
        final int endGreen      = (endColor >>> 8) & 0xff;
        final int endBlue      	= (endColor) & 0xff;
        
        // 由顏色求得的alpha、r、g、b差
        final int diffAlpha   	= ((endAlpha - startAlpha) << 8) / (numSteps - 1);
        final int diffRed      	= ((endRed - startRed) << 8) / (numSteps - 1);
        final int diffGreen     = ((endGreen - startGreen) << 8) / (numSteps - 1);
        final int diffBlue      = ((endBlue - startBlue) << 8) / (numSteps - 1);

        // 起始顏色
        int alpha = (startAlpha << 8);
        int red = (startRed << 8);
        int green = (startGreen << 8);
        int blue = (startBlue << 8);
        // 起始顏色(第一個元素)
        gradient[0] = startColor;

        // 開始計算數組數據
        for (int i = 1; i < numSteps; i++) {
                alpha += diffAlpha;
                red += diffRed;
                green += diffGreen;
                blue += diffBlue;

                // Each accumulator holds channel<<8. Alpha shifted by 16 and red by 8 land their
                // whole parts in place, green already sits in bits 8–15, and blue is shifted right
                // by 8; the masks drop the fractional bits.
                int color = (alpha << 16) & 0xff000000
                            | (red << 8) & 0x00ff0000
                            | green & 0x0000ff00
                            | (blue >>> 8);

                gradient[i] = color;
        }
    }
    
	/**
	 *  用給出的第一顏色及最後一顏色生成一個漸變過程(只適用顏色數小於1000的情況)
	 * @param fromColor        第一顏色
	 * @param toColor          最後一顏色
	 * @param totalNumOfColors 漸變步驟
	 * @param numOfC           第幾步
	 * @return
	 */
	public static final int getGradientColor(final int fromColor, final int toColor, final int totalNumOfColors, final int numOfC) {
		// Converts the step to thousandths: step 3 of 10 gives 300. A totalNumOfColors of 0 throws
		// ArithmeticException.
		final int fraction_color = numOfC * 1000 / totalNumOfColors;
		return getGradientColor(fromColor, toColor, fraction_color);
	}

	/**
	 * 採用插值計算得到中間某一步的顏色值
	 * @param a 漸變起始色
	 * @param b 漸變結束色
	 * @param fraction
	 * @return
	 */
	public static final int getGradientColor(final int a, final int b, final int fraction) {
		
		final int a_alpha = (a >>> 24);   // 得到alpha
		final int a_red    = (a >>> 16) & 0xff;
		final int a_green  = (a >>>  8) & 0xff;
		final int a_blue   = a & 0xff;
		
	    final int b_alpha = (b >>> 24); // 得到alpha
		final int b_red    = (b >>> 16) & 0xff;
		final int b_green  = (b >>>  8) & 0xff;
	    final int b_blue   = b & 0xff;
	    
	    final int diff_alpha = b_alpha - a_alpha;
	    final int diff_red   = b_red   - a_red;
	    final int diff_green = b_green - a_green;
	    final int diff_blue  = b_blue  - a_blue;
	    
	    // fraction is in thousandths: 0 yields a and 1000 yields b. Red from 100 to 200 at 300
	    // gives 100 + 100 × 300 / 1000 = 130.
	    int alpha = a_alpha + diff_alpha * fraction / 1000;
	    int red   = a_red   + diff_red   * fraction / 1000;
	    int green = a_green + diff_green * fraction / 1000;
	    int blue  = a_blue  + diff_blue  * fraction / 1000;
	    
	    // Channels are combined without masking, so the result is a proper colour only when
	    // fraction stays within 0..1000.
	    return (alpha << 24) | (red << 16) | (green <<  8) | blue;
	}
	
	/**
	 *  求得給出顏色的補色
	 * @param color
	 * @return 
	 */
	public static int getComplementaryColor(final int color)
	{
		// Each RGB channel becomes 255 minus itself and alpha is kept, so 0xFF336699 becomes
		// 0xFFCC9966.
		return ((255 - ((color & 0xff0000) >> 16)) << 16) |
		       ((255 - ((color & 0xff00) >> 8)) << 8) |
		       ((255 - (color & 0xff))) |
		       (color & 0xff000000);
	}
	
}
