/*
 * An editable form field whose value lives in `text` and is mirrored into an Android view.
 * setDataObject reads type, hint, length limit, masking and algorithm from a Lua table, and
 * CreateViewUI depends on those fields, so configuration must come before the view is built. Date
 * and time fields become a Button that opens a picker on click; all other types become an EditText
 * with input type, filters and this object as TextWatcher. Edits go through onTextChanged, where a
 * Lua input hook may veto inserted text. Scripts read and write through readProperty and
 * setProperty, with view updates queued on the UI thread.
 */
package com.midario.client.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.midario.client.ClientEngine;
import com.midario.client.script.ScriptEngine;
import com.midario.client.util.LuaTableUtil;
import com.midario.client.util.SecureManager;

import java.util.Calendar;
import java.util.regex.Pattern;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class TextField extends Item implements TextWatcher{
	/**
	 * Codes chosen in setDataObject from "des", "md5" and "md5des" (the last maps to
	 * ALGORITHM_MAC); they only affect readProperty("text") while password is set.
	 */
	public static final byte ALGORITHM_NONE=0, ALGORITHM_DES=1, ALGORITHM_MD5=2, ALGORITHM_MAC=3;	
	/**
	 * Codes mapped from strings in setDataObject; DATE and TIME get a Button view, every other
	 * code gets an EditText.
	 */
	public static final byte ANY_TXT_ANY=0,
							ANY_TXT_DECIMAL=1,
							ANY_TXT_NUMERIC=2,
							ANY_TXT_DATE=3,
							ANY_TXT_TIME=4,
							ANY_TXT_NAME=5,
							ANY_TXT_PHONE=6,
							ANY_TXT_URL=7,		
							ANY_TXT_EMAIL=8;
	protected String text = "", title = "", hint="";
	/**
	 * Cap used by the LengthFilter in CreateViewUI; only positive values from data replace the
	 * default of 100.
	 */
	protected int maxSize= 100;
	protected byte fieldType = ANY_TXT_ANY;
	protected boolean password = false;
	protected byte algorithm = ALGORITHM_NONE;
	public TextField(Item parent, Context context, LayerBase layerbase) {
		super(parent, context, layerbase);
	}
	
	public void doUiAction( int action, Object obj )
	{
		switch(action)
		{
		case SynUiThread.UISETCOLOR:
		{	
			setColorUI();
		}break;	
		case SynUiThread.UISETENABLE:
		{
			view.setEnabled( enabled );
			view.setFocusable( enabled );
			view.setFocusableInTouchMode( enabled );
		}break;
		case SynUiThread.UISETTEXT:
		{
			// The caret is saved before the text is replaced and restored afterwards, so a
			// reverted edit does not send it back to the start; Math.min keeps it in range when
			// the new text is shorter, e.g. caret 8 with 5 restored chars gives 5.
			int cursor=0;
			if(view!=null&&view instanceof EditText&&text!=null)
			{
				cursor=((EditText)view).getSelectionStart();
			}
			if( view != null&&obj!=null&&obj instanceof String	)
			{
				((TextView)view).setText( (String)obj );
			}
			if(view != null&&view instanceof EditText&&text!=null)
			{
				((EditText)view).setSelection(Math.min(cursor, ((EditText)view).length()));
			}
		}break;
		case SynUiThread.UISETHINTTEXT:
		{
			// Date and time views are Buttons, so the EditText cast would fail for them; their
			// hint is skipped.
			if(fieldType!=ANY_TXT_DATE	&&		fieldType!=ANY_TXT_TIME)
			{
				((EditText)view).setHint(hint);
			}
		}break;
		default:
		{
			super.doUiAction( action, obj );
		}break;		
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

		

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(fieldType==ANY_TXT_DECIMAL){
			String txt=s.toString();
			int dotindex=txt.indexOf('.');
			// keep at most two digits after the decimal point
			if(dotindex!=-1&&txt.length()-1>dotindex+2){
				// For "3.145" the dot is at 1 and 4 > 3, so text becomes substring(0, 4) = "3.14";
				// the UISETTEXT call re-enters this method with content equal to text, which the
				// next check then ignores.
				text=txt.substring(0, dotindex+3);
				doUiAction( SynUiThread.UISETTEXT,text);
				return;
			}
		}	
		// Acts only when the view differs from the stored value, so programmatic resets to `text`
		// do not reach the Lua hook.
		if(text==null||s.toString().compareTo(text)!=0)
		{
			// Only the newly inserted characters are checked; a pure deletion has count 0, yields
			// "", skips the hook and is always accepted.
			String temps=s.subSequence(start, start+count).toString();
			boolean canchange=true;
			if(temps!=null&&temps.compareTo("")!=0)
			{
				// Only a Boolean false from the hook vetoes the edit; null or any other result
				// accepts it.
				Object obj=oninputLua(temps);
				if(obj!=null&&obj instanceof Boolean)
				{
					canchange=( (Boolean) (obj)).booleanValue();
				}
			}
			if(canchange){
				text=s.toString();
			}else{
				// A vetoed edit puts the last accepted text back into the view, and that
				// re-entrant change is ignored because it equals `text`.
				doUiAction( SynUiThread.UISETTEXT,text);
			}	
		}
	}

	public void release()
	{
		super.release();	
		title = null;
	}

	@Override
	protected void CreateViewUI()
	{
		if(fieldType==ANY_TXT_DATE	||		fieldType==ANY_TXT_TIME)
		{
			// The Button shows the current date or time only when text is null; tapping it opens
			// the pickers in onClick.
			view = new Button(ClientEngine.getClientEngine().getContext());	
			setItemListenerUI(view);
			((TextView)view).setGravity(Gravity.LEFT);
			String s="";
			int[] dateTime=getCurrentDateTime();
			if(fieldType==ANY_TXT_DATE )
			{
				s=getFormatDate(dateTime[0], dateTime[1], dateTime[2]);
			}else
			if(fieldType==ANY_TXT_TIME )
			{
				s=getFormatTime( dateTime[3], dateTime[4]);
			}
			if(text==null)
			{
				((TextView)view).setText(s);
				text=s;
			}else
			{
				((TextView)view).setText(text);
			}
		}else{
			view = new EditText(ClientEngine.getClientEngine().getContext());	
			view.setOnFocusChangeListener(this);
			
			if(fieldType==ANY_TXT_NUMERIC)
			{
				((EditText)view).setRawInputType(InputType.TYPE_CLASS_NUMBER);
				((EditText)view).setKeyListener( new DigitsKeyListener());
			}else if(fieldType==ANY_TXT_PHONE)
			{
				((EditText)view).setRawInputType(InputType.TYPE_CLASS_PHONE);
			}else if(fieldType==ANY_TXT_URL)
			{	
			  ((EditText)view).setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI );
			}else if(fieldType==ANY_TXT_EMAIL)
			{	
			  ((EditText)view).setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
			}else if(fieldType==ANY_TXT_DECIMAL)
			{
				((EditText)view).setRawInputType(InputType.TYPE_CLASS_NUMBER);
				((EditText)view).setKeyListener( new DigitsKeyListener(false, true));
			}else
			{
			  ((EditText)view).setRawInputType(InputType.TYPE_CLASS_TEXT);
			  // Only ANY is forced to one line; NAME and the other text types fall through to a
			  // plain, multi-line text input.
			  if(fieldType==ANY_TXT_ANY)
			  {
					((EditText) view).setSingleLine(true);
			  }
			}			
			if(password)
			{
				((EditText)view).setTransformationMethod(new PasswordTransformationMethod());
			}
			
			((TextView)view).addTextChangedListener(this);
			// NAME fields stack MyInputFilter after the length cap, so inserted chunks must also
			// pass its letter-and-digit check.
			if(fieldType==ANY_TXT_NAME){
				((TextView)view).setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize),new MyInputFilter()});
			}else{
		    ((TextView)view).setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize)});
			}
			if(hint!=null)
			{
				((EditText)view).setHint(hint);	
			}			
		}
		if(text!=null)
		{
			((TextView)view).setText(text);
		}
	}
	/**
	 * Returning "" drops the whole inserted chunk and null keeps it; a paste of "ab c" is rejected
	 * entirely because of the space. A deletion passes an empty source, which fails the pattern,
	 * but replacing nothing with "" still leaves the deletion intact.
	 */
	private class MyInputFilter implements InputFilter{

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			if(fieldType==ANY_TXT_NAME){
				if(!Pattern.matches("^[A-Za-z0-9]+$", source)){
					return "";
				}
			}
			return null;
		}
		
	}
	
	protected void setAutoNewLine()
	{
	}
	
	/**
	 * For date and time fields, a value replaces the shown text only when it is at least as long
	 * as "yyyy-MM-dd" (10) or "HH:mm" (5); shorter values fall back to what the view already
	 * shows. Only the length is checked.
	 */
	protected String TreatShowText(String rowtext)
	{
		if(fieldType==ANY_TXT_DATE)
		{
			if(rowtext!=null&&rowtext.length()>=10)
			{
				return rowtext;
			}else
			{
				return ((TextView)view).getText().toString();
			}
		}else if(fieldType==ANY_TXT_TIME)
		{
			if(rowtext!=null&&rowtext.length()>=5)
			{
				return rowtext;
			}else
			{
				return ((TextView)view).getText().toString();
			}
		}		
		return rowtext;		
	}
	
	protected void ContentLayoutUI()
	{
	}
	
	/**
	 * Only keys present in the table overwrite fields, and an unknown fieldType or algorithm name
	 * leaves the previous setting.
	 */
	public void setDataObject(LuaTable obj)
	{	
		String temps=LuaTableUtil.getString(obj, "text", null);
		if(temps!=null)
		{
			text=temps;
		}
		temps=LuaTableUtil.getString(obj, "title", null);
		if(temps!=null)
		{
			title=temps;
		}
		temps=LuaTableUtil.getString(obj, "hint", null);
		if(temps!=null)
		{
			hint=temps;
		}
	
		Integer len = LuaTableUtil.getInteger(obj, "maxSize");
		if(len != null && len.intValue() > 0)
		{
			maxSize = len.intValue();
		}
		
		temps=LuaTableUtil.getString(obj, "fieldType", null);	
		if(temps!=null)
		{
			if(temps.compareTo("ANY")==0)
			{
				fieldType=ANY_TXT_ANY;
			}else
			if(temps.compareTo("DECIMAL")==0)
			{
				fieldType=ANY_TXT_DECIMAL;
			}else
			if(temps.compareTo("NUMERIC")==0)
			{
				fieldType=ANY_TXT_NUMERIC;
			}else
			if(temps.compareTo("DATE")==0)
			{
				fieldType=ANY_TXT_DATE;
			}else
			if(temps.compareTo("TIME")==0)
			{
				fieldType=ANY_TXT_TIME;
			}else
			if(temps.compareTo("NAME")==0)
			{
				fieldType=ANY_TXT_NAME;
			}else
			if(temps.compareTo("PHONE")==0)
			{
				fieldType=ANY_TXT_PHONE;
			}else 
			if(temps.compareTo("URL")==0)
			{
				fieldType=ANY_TXT_URL;
			}else 
			if(temps.compareTo("EMAILADDR")==0)
			{
				fieldType=ANY_TXT_EMAIL;
			}
		}		
		// Any non-null string turns masking on; its content is not examined.
		temps=LuaTableUtil.getString(obj, "password", null);
		if(temps!=null)
		{
			password=true;
		}
		temps=LuaTableUtil.getString(obj, "algorithm", null);
		if(temps!=null)
		{
			if(temps.compareTo("des")==0)
			{
				algorithm=ALGORITHM_DES;
			}else
			if(temps.compareTo("md5")==0)
			{
				algorithm=ALGORITHM_MD5;
			}else
			if(temps.compareTo("md5des")==0)
			{
				algorithm=ALGORITHM_MAC;
			}
		}
		super.setDataObject(obj);
	}
	
	public Object readProperty(String item_id, String key)
	{
		// Returns null unless the request targets this item's id with a non-empty key.
		if( (item_id == null || item_id.length() <= 0
				|| id == null || item_id.compareTo(id) != 0)
				|| (key == null || key.length() <= 0) ) 
		{
			return null;
		}
		Object v = null;
		if (key.compareTo("hint") == 0){
			v = hint;
		} else
		if (key.compareTo("text") == 0) {
			
			if(text==null)
			{
				v=null;
			}else
			{
				String rs=text;
				// With masking on, "text" reads back in the chosen algorithm's form.
				// ALGORITHM_NONE returns the plain text.
				if(password)
				{
					SecureManager secure= ClientEngine.getSecureManager();
	
					switch(algorithm)
					{
					case ALGORITHM_DES:
						rs=secure.Des(text, 1, null);
						break;
						
					case ALGORITHM_MD5:
						rs=secure.Md5(rs);
						break;
					case ALGORITHM_MAC:
						rs=secure.Mac(rs, null);
						break;
					default:
						break;
					}
				}
				v=rs;
			}
		} else if(key.compareTo("length") == 0) 
		{
			int i=0;
			if(text!=null)
			{
				i=text.length();
			}
			// The length is returned as a Double, the number type Kahlua uses for Lua numbers.
			v = new Double(i);
		} else {
			v = super.readProperty(item_id, key);
		}
		return v;
	}

	public boolean setProperty(String item_id, String key, Object value)
	{
		// Returns false for another item's id or an empty key; handled keys return true even when
		// value is null.
		if( (item_id == null || item_id.length() <= 0
				|| id == null || item_id.compareTo(id) != 0)
				|| (key == null || key.length() <= 0) ) 
		{
			return false;
		}
		if (key.compareTo("hint") == 0){
			if(value!=null)
			{
				// value must be a String, or this cast throws.
				hint = (String) value;
			}	
			// The hint is reapplied on the UI thread even when value is null, keeping the current
			// hint.
			ClientEngine.getClientEngine().doUiThread(this,SynUiThread.UISETHINTTEXT, null);
		} 
		else
			if( key.compareTo("text") == 0 )
		{
			if(value!=null)
			{
				text=(String) value;
				// The field is updated at once and the view later on the UI thread; when it
				// arrives, onTextChanged sees equal text and skips the input hook.
				ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISETTEXT, text);
			}
		}
		else
		{
			return super.setProperty(item_id, key, value);
		}
		return true;
	}
	/**
	 * Returns {year, month 1-12, day, hour 0-23, minute}; Calendar.MONTH is zero-based, hence the
	 * +1.
	 */
	private int []getCurrentDateTime()
	{
		int re[]=new int[5];
		Calendar calendar =Calendar.getInstance(); 
		re[0]=calendar.get(Calendar.YEAR);
		re[1]=calendar.get(Calendar.MONTH)+1;
		re[2]=calendar.get(Calendar.DAY_OF_MONTH);
		
		re[3]=calendar.get(Calendar.HOUR_OF_DAY);
		re[4]=calendar.get(Calendar.MINUTE);
		
		return re;
	}
	private String getFormatDate(int year,int month,int day)
	{
		// Each part is written right-aligned into a zero template: month 3 replaces index 6 to 7,
		// and day 9 gives "0000-03-09" for the last two parts.
		StringBuffer sb=new StringBuffer("0000-00-00");	
		String d=""+year;
		sb=sb.replace(4-d.length(), 4, d);
		d=""+month;
		sb=sb.replace(7-d.length(), 7, d);
		d=""+day;
		sb=sb.replace(10-d.length(), 10, d);	
		return sb.toString();		
	}
	private String getFormatTime(int hour,int min)
	{
		StringBuffer sb=new StringBuffer("00:00");	
		String d=""+hour;
		// Hour 7 and minute 5 give "07:05".
		sb=sb.replace(2-d.length(), 2, d);
		d=""+min;
		sb=sb.replace(5-d.length(), 5, d);	
		return sb.toString();		
	}
	private void dateTimeSet(String txt)
	{
		text=txt;
		if(view!=null)
		{
			((TextView)(view)).setText(txt);
		}
	}
	public void onClick(final View v) {
		if(fieldType==ANY_TXT_DATE)
		{
			int y=0;
			int m=0;
			int d=0;
			// A text of 10 or more chars is read as yyyy-MM-dd from fixed positions 0-4, 5-7 and
			// 8-10, so it must hold digits there; shorter text opens the picker at today.
			if(text==null||text.length()<10)
			{
				int[]date=getCurrentDateTime();
				y=date[0];
				m=date[1];
				d=date[2];		
			}else
			{
			  y=Integer.parseInt(text.substring(0, 4));
			  m=Integer.parseInt(text.substring(5, 7));
			  d=Integer.parseInt(text.substring(8, 10));
				
			}
			DatePickerDialog dp=new DatePickerDialog(((Activity)(ClientEngine.getClientEngine().getContext())), new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					dateTimeSet(getFormatDate(year, monthOfYear + 1, dayOfMonth));
				}
			}, y,m-1,d);	
			dp.show();
		}else if(fieldType==ANY_TXT_TIME)
		{
			// The time picker always opens at the current time, not the stored value; true selects
			// 24-hour mode.
			int []date=getCurrentDateTime();
			TimePickerDialog tp=new TimePickerDialog(((Activity)(ClientEngine.getClientEngine().getContext())), new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					dateTimeSet(getFormatTime(hourOfDay, minute));				
				}
			}, date[3], date[4], true );
			tp.show();
		}
		super.onClick(v);
	}

				protected void SetBackgroundABorderUI()
                {
                }

	@Override
	protected boolean validator()
	{
		if(fieldType==ANY_TXT_EMAIL)
		{
			// Only email fields are checked; they fail when the Lua check is missing, throws or
			// returns false, and any other non-null result passes.
			Object obj=CheckTxt("emailCheck");
			if(obj==null||( (obj instanceof Boolean) &&	!((Boolean) obj).booleanValue()	)		)
			{
				return false;
			}
		}
		
		return true;
	}
	/**
	 * Looks up a global Lua function by name in the script environment and calls it with (text,
	 * title); a missing engine or function, or any exception, yields null.
	 */
	private Object CheckTxt(String action)
	{
		try
		{
			ScriptEngine se = ClientEngine.getScriptEngine();
			if(se!=null)
			{
				LuaClosure func=LuaTableUtil.getFunction(se.getEnvironment(), action);
				if(func == null||se==null)
				{
					return null;
				}
				return se.execute(func, new Object[]{text,title});
			}
		}
		catch(Exception e)
		{
			return null;			
		}
		return null;
	}
	@Override
	protected void realChangeFocused(boolean focused)
	{
		super.realChangeFocused(focused);
		if(!focused)
		{
			// The value-change hook fires with the current text only when focus is lost, not on
			// each keystroke.
			onvaluechangeLua(text);
		}
	}
	
}
