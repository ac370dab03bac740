/*
 * Shows a list of short texts one line at a time and scrolls vertically through them in a single
 * TextView. Each text is cut to the content width with an ellipsis, and the lines are joined with
 * newlines; with two or more texts the first line is repeated at the end. When there are two or
 * more texts, a java.util.Timer runs a ScrollTask every period ms, which posts UITICKERSCROLL
 * sub-steps to the UI thread, where setRealPositionUI scrolls to a pixel offset between two line
 * tops. nowline and nowlinestep are shared by the timer thread and this object; closeT stops the
 * task and resets them and runs before every new timer and on hide, stop and release.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.Layout;
import android.widget.Button;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.util.DrawUtil;
import com.midario.client.util.LuaTableUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.krka.kahlua.vm.LuaTable;

public class Ticker extends StringItem
{

	private Vector<String> texts = new Vector<String>();
	/**
	 * 5000 ms, used as both the first delay and the repeat period.
	 */
	private int period = 1000*5;
	private Timer timer = null;
	private ScrollTask stask = null;
	private int nowline = 0;
	private int nowlinestep = 0;
	/**
	 * Five sub-steps 200 ms apart, so each line moves in about one second of every period.
	 */
	private static final int animateStep = 5;

	public Ticker(Item parent, Context context, LayerBase parentForm)
	{
		super(parent, context, parentForm);
		interactive = true;
		autoline = true;
		texts.add("\u6d4b\u8bd5");
	}	

	protected void initItemUI()
	{
		super.initItemUI();
		// Builds the label without starting the timer; viewshowUI starts it.
		resetTickerUI(false);
	}

	protected void SetBackgroundABorderUI()
	{
                super.SetBackgroundABorderUI();

                if(normalborder == null)
                {
                        normalborder = new Border();
                }
                normalborder.leftPadding = view.getPaddingLeft();
                normalborder.rightPadding = view.getPaddingRight();
                normalborder.topPadding = view.getPaddingTop();
                normalborder.bottomPadding=view.getPaddingBottom();
	}

				protected void SetInitStyle()
                {
                        setStyle("Ticker_normal");
                }

	private void resetTickerUI(boolean is_start)
	{
		label = "";
		if( texts.size() > 0 )
		{
			label = treatlinetxtUI( texts.elementAt(0) );
		}

		for(int i=1; i<texts.size(); i++)
		{
			label += "\n" + treatlinetxtUI( texts.elementAt(i) );
		}
		// repeat the first line at the end so the scroll can wrap around
		if( texts.size() > 1 )
		{
			label += "\n" + treatlinetxtUI( texts.elementAt(0) );
		}

		TextView txtv = (TextView)view;
		txtv.setText( label );
		txtv.scrollTo(0, 0);
		nowline = 0;
		// A single line needs no scrolling, so the timer runs only with two or more texts.
		if( is_start == true && texts.size() > 1 )
		{
			closeT();
			stask = new ScrollTask( this );
			timer = new Timer();
			timer.schedule( stask, period, period);
		}
	}

	protected void CreateViewUI()
	{
		super.CreateViewUI();

		if( texts.size() > 0 )
		{
			label = treatlinetxtUI( texts.elementAt(0) );
		}

		for(int i=1; i<texts.size(); i++)
		{
			label += "\n" + treatlinetxtUI( texts.elementAt(i) );
		}
		if( texts.size() > 1 )
		{
			label += "\n" + treatlinetxtUI( texts.elementAt(0) );
		}

		TextView txtv = (TextView)view;

		txtv.setText( label );
	}

	protected void SetPaddingUI()
	{
		Paint paint = DrawUtil.getDefaultFont();
		Paint.FontMetricsInt fp = paint.getFontMetricsInt();
                // The vertical padding centers one line of text in the item height: height 60 with
                // text height 20 gives 20 top and bottom, so one line shows at a time.
                int txth = fp.bottom - fp.top;

		int h = getItemH();
		if( h > 0 )
		{
			int leftp = view.getPaddingLeft();
			int rightp = view.getPaddingRight();
        		int hp = (h - txth)/2;
			view.setPadding( leftp, hp, rightp, hp );
		}
	}

	protected void setContentLayoutUI()
	{
	}




	private class ScrollTask extends TimerTask
	{
		private Ticker ticker;
		private boolean is_run = true;

		private ScrollTask(Ticker f)
		{
			ticker = f;
		}
		public void run()
		{	
			for(int i=nowlinestep; i<animateStep && is_run == true; i++)
			{
				// nowlinestep is stored before each post, so the next run resumes from the same
				// sub-step.
				nowlinestep = i+1;
				// A new PositionData per post hands the UI thread fixed values instead of fields
				// the timer thread keeps changing.
				ClientEngine.getClientEngine().doUiThread(ticker, SynUiThread.UITICKERSCROLL, new PositionData(nowline, nowlinestep) );
				try{Thread.sleep(200);}catch(Exception e){}
			}
			if(is_run == true )
			{
				nowline ++;
				nowlinestep = 0;
				if( nowline >= texts.size() )
				{
					ClientEngine.getClientEngine().doUiThread(ticker, SynUiThread.UITICKERSCROLL, new PositionData(-1, -1) );
					nowline = 0;
				}
			}
		}
	}

	private class PositionData
	{
		private int lineNum;
		private int stepNum;
		private PositionData(int line, int step)
		{
			lineNum = line;
			stepNum = step;
		}
	}


	private void setRealPositionUI(PositionData position)
	{
		TextView tv = (TextView)view;

		if(tv!=null&&position != null)
		{
			int nowl = position.lineNum;
			int nows = position.stepNum;

                        if( nowl == -1 )
                        {
                                tv.scrollTo( 0, 0 );
                        }
                        else
			{

				((TextView)view).getTotalPaddingTop();
                        	Layout lout = ( (TextView)view ).getLayout();
				if( lout != null )
                        	{
                                try
                                {
                                // More than two layout lines means at least two texts plus the
                                // wrap copy.
                                if( lout.getLineCount() > 2 )
                                {
                                int fistlh = lout.getTopPadding();
                                int AstartHeight = lout.getLineTop( nowl );
                                int AendHeight = lout.getLineTop( nowl+1 );

                                // With 40-px lines, nowl 1, step 2 and no top padding: 40 + (80 -
                                // 40) * 2 / 5 = 56; the multiply happens before the integer
                                // divide.
                                int gotoheight = AstartHeight  + fistlh + (AendHeight - AstartHeight) * nows/animateStep;

                                tv.scrollTo( 0, gotoheight  );
				}
                                }
                                catch(Exception e)
                                {
                                }
                        	}
			}
		}
	}

	public void doUiAction( int action, Object obj )
	{
		switch( action )
		{
		case SynUiThread.UITICKERSCROLL:
			if(obj != null && obj instanceof PositionData)
			{
				setRealPositionUI( (PositionData)obj );
			}
			break;
		// Rebuilds the label and restarts the timer; setProperty sends this after the texts
		// change.
		case SynUiThread.UITICKERRESET:
			resetTickerUI(true);
			break;
		default:
			super.doUiAction( action, obj );
		}
	}

	private void closeT()
	{
		if( stask != null )
		{
			// Clearing is_run makes a run already in progress stop before its next step without
			// advancing nowline.
			stask.is_run = false;
			stask.cancel();
			stask = null;
		}

		if( timer != null )
		{
			timer.cancel();
			timer = null;
		}

		nowline = 0;
		nowlinestep = 0;
	}

	protected void viewshowUI()
	{
		closeT();
		super.viewshowUI();

		if( texts.size() > 1 )
		{
			stask = new ScrollTask(this);   
			timer = new Timer();                          
			timer.schedule( stask, period, period);     
		}
	}

	protected void viewhideUI()
	{
		closeT();
		((TextView)view).scrollTo(0,0);
		super.viewhideUI();
	}

	protected void setAutoNewLine()
	{

	}

	protected void stopItem()
	{
		closeT();
	}
	protected void release()
	{
		closeT();
		super.release();
	}

	private String treatlinetxtUI(String str)
	{
		// The view must be a Button here; its paint measures the text.
		Button button = (Button)view;
		Paint p = button.getPaint();
		int cw = getContentW() - 3;
		if( cw > 0 && str != null )
		{
			if(p.measureText(str) < cw)
			{
				return str;
			}

			// shorten the text until it fits with a trailing ellipsis
			int s = str.length() - 1;
			// Drops one char at a time from the end until text plus "..." fits; if nothing fits,
			// or the width is not positive, "" is returned.
			for(int i=s; i > 0; i--)
			{
				String tt = str.substring(0, i );
				int testl = (int)p.measureText( tt+"..." ) -1;

				if(testl < cw )
				{
					return tt + "...";	
				}
			}
		}
		return "";
	}
	public void setDataObject( LuaTable obj )
	{
		if(obj != null)
		{
			LuaTable tempobject;
			tempobject = LuaTableUtil.getLuaTable(obj, "texts");
			if( tempobject != null )
			{
				Vector<?> ft = LuaTableUtil.getArrayList( tempobject );
				texts.removeAllElements();
				for(int i=0; i<ft.size(); i++)
				{
					// Every element must be a String, or this cast throws.
					texts.add((String)(ft.elementAt(i)));
				}
			}
			super.setDataObject(obj);
			if( itemWidth == -1 )
			{
				if( (layout & 0x800) != 0x800 )
				{
					layout |= 0x800;
				}
			}
		}
	}

	public boolean setProperty(String item_id, String key, Object value)
	{
		// Returns true for any matching id and non-empty key, even when "texts" is given a
		// non-table value, which is then ignored.
		if((item_id != null && item_id.length() > 0 && id != null && item_id.compareTo(id) == 0) &&
				(key != null && key.length() > 0))
		{
			if( key.compareTo("texts") == 0 )
			{
				if( value instanceof LuaTable )
				{
					// The timer is stopped on this thread before the list changes; the UI thread
					// rebuilds the label and restarts the timer on UITICKERRESET.
					closeT();
					texts.removeAllElements();
					Vector<?> ft = LuaTableUtil.getArrayList( (LuaTable)value );
					for(int i=0; i<ft.size(); i++)
					{
						texts.add( (String)(ft.elementAt(i)));
					}
					ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UITICKERRESET, null);

				}
			}
			else
			{
				super.setProperty(item_id, key, value);
			}
			return true;
		}
		return false;
	}
	
	protected void calculateSizeUI()
	{
	}
}
