/*
 * Builds one of four Android dialog kinds from a Lua table of type "Container". An id of
 * "showalert" gives an alert with a title, a message and up to two command buttons.
 * "listselectlayer" gives a list of rows whose onclick closures run with the row id. "showwaiting"
 * gives a full-screen dialog that ignores Back, and any other id gives a full-screen dialog
 * holding a Container built from the table. SetDataObj parses the table into dialogtype and its
 * fields, then posts a create request to the UI thread, where CreateViewUI builds the matching
 * dialog. SHOWDIALOG and REMOVEDIALOG actions show or cancel it, and button presses and cancels
 * hand the dialog back to screen.removeDialog.
 */
package com.midario.client.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.midario.client.ClientEngine;
import com.midario.client.util.LuaTableUtil;
import com.midario.sft.R;

import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;

public class DialogItem extends LayerBase implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {
	/**
	 * Stored in dialogtype; it picks the branch in CreateViewUI, ShowDialogUI and HideDialogUI.
	 */
	public static final byte NONE_DIALOG = 0;
	public static final byte NORMAL_DIALOG = 1;
	public static final byte ALERT_DIALOG = 2;
	public static final byte WAITING_DIALOG = 3;
	public static final byte LISTSELECT_DIALOG = 4;

	protected Screen screen = null;
	private Context context = null;
	
	protected byte dialogtype = NONE_DIALOG;
	/**
	 * When false, the next cancel leaves the dialog registered with the screen; onCancel resets it
	 * to true every time.
	 */
	protected boolean IS_Remove = true;
	/**
	 * normal UI
	 */
	protected Container container;
	protected Dialog normaldialog = null;	
	
	/**
	 * alert UI
	 */
	private String title = "";
	private String msg = "";
	private Command leftcommand = null;
	private Command rightcommand = null;
	private AlertDialog alertdialog = null;
	
	
	/**
	 * One list row: label is the text shown, and id is passed to onclick when the row is tapped.
	 */
	private class listItem {
		private String label = "";
		private String id = null;
		private String value = null;
		private Object obj = null;
		private LuaClosure onclick = null;
	}
	/**
	 * list select
	 */
	private Vector<listItem> listitems = null;

	
	public DialogItem(Screen screen) {
		this.screen = screen;
		this.context = screen.context;
	}

	public void doUiAction(int type, Object args) {
		switch (type) {
		case SynUiThread.SHOWDIALOG:
			ShowDialogUI();
			break;
		case SynUiThread.REMOVEDIALOG:
			HideDialogUI();
			break;
		default:
			super.doUiAction(type, args);
		}
	}

	/**
	 * Null tables, and tables whose type is not "Container", are ignored and nothing is posted to
	 * the UI thread.
	 */
	public void SetDataObj(LuaTable obj) {

		if (obj == null)
			return;

		String id = LuaTableUtil.getString(obj, "id", null);
		String type = LuaTableUtil.getString(obj, "type", null);
		if (type == null || type.compareTo("Container") != 0) 
		{
			return;
		}
		if (id != null && id.equals("showalert")) 
		{
			//alert
			dialogtype = ALERT_DIALOG;
			do
			{
				LuaTable itemsObj = LuaTableUtil.getLuaTable(obj, "items");
				if(itemsObj != null)
				{
					Vector<?> vc = LuaTableUtil.getArrayList(itemsObj);
					// Title and message are read only when there are exactly two items; either
					// label may be null, and CreateAlertUI turns a null message into "".
					if(vc != null && vc.size() == 2)
					{
						LuaTable tempitem = (LuaTable)vc.elementAt(0);
						title = LuaTableUtil.getString(tempitem, "label", null);
						
						tempitem = (LuaTable)vc.elementAt(1);
						msg = LuaTableUtil.getString(tempitem, "label", null);
					}
				}
				
				itemsObj = LuaTableUtil.getLuaTable(obj, "commands");
				if(itemsObj != null)
				{
					// The first command becomes the positive button and the second the negative
					// one; any further commands are ignored.
					Vector<Command> vc = LuaTableUtil.getCommandArray(itemsObj);
					if(vc != null && vc.size() > 0)
					{
						leftcommand = vc.elementAt(0);
						if(vc.size() > 1)
						{
							rightcommand = vc.elementAt(1);
						}
					}
				}
			}while(false);
		} 
		else if (id != null && id.compareTo("listselectlayer") == 0) 
		{
			//list select
			dialogtype = LISTSELECT_DIALOG;
			listitems = new Vector<listItem>();
			do
			{
				LuaTable itemsobj = LuaTableUtil.getLuaTable(obj, "items");
				if(itemsobj == null)
					break;
				Vector<?> items = LuaTableUtil.getArrayList(itemsobj);
				// At least two items are needed: the first supplies the title, and the second
				// holds a nested "items" table with one entry per row.
				if(items != null && items.size() > 1)
				{
					LuaTable item = (LuaTable)items.elementAt(0);
					String st = LuaTableUtil.getString(item, "label", null);
					if(st != null)
					{	
						title = st;
					}
					
					item = (LuaTable)items.elementAt(1);
					itemsobj = LuaTableUtil.getLuaTable(item, "items");
					if(itemsobj == null)
						break;
					
					items = LuaTableUtil.getArrayList(itemsobj);
					if(items != null && items.size() > 0)
					{
						// Each field absent from a row keeps its default: an empty label and null
						// for the rest.
						for(int i = 0; i < items.size(); i++)
						{
							item = (LuaTable)items.elementAt(i);
							listItem itemdata = new listItem();
							st = LuaTableUtil.getString(item, "label", null);
							if(st != null)
							{
								itemdata.label = st;
							}
							st = LuaTableUtil.getString(item, "id", null);
							if(st != null)
							{
								itemdata.id = st;
							}
							st = LuaTableUtil.getString(item, "value", null);
							if(st != null)
							{
								itemdata.value = st;
							}
							LuaTable dataobject = LuaTableUtil.getLuaTable(item, "dataObj");
							if(dataobject != null)
							{
								itemdata.obj = dataobject;
							}
							LuaClosure func = LuaTableUtil.getFunction(item, "onclick");
							if(func != null)
							{
								itemdata.onclick = func;
							}
							listitems.add(itemdata);
						}						
					}
				}				
			}
			while(false);
		} 
		else 
		{
			//normal
			dialogtype = NORMAL_DIALOG;
			if (id != null && id.compareTo("showwaiting") == 0) 
			{
				dialogtype = WAITING_DIALOG;
			}
			// The whole table becomes one item, and it must be a Container for the cast to
			// succeed.
			container = (Container) LuaTableUtil.getObject(obj, null, this);
		}
		// Dialog views are built on the UI thread, so creation is posted rather than done here.
		ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UICREATEVIEW, null);
	}

	private void CreateAlertUI() 
	{
		alertdialog = new AlertDialog.Builder(context).create();
		if(msg == null)
		{
			msg = "";
		}
		// Each '|' becomes a line break, so "Saved|Done" shows on two lines.
		String newl = msg.replace('|', '\n');
		
		alertdialog.setTitle(title);		
		alertdialog.setMessage(newl);
		alertdialog.setOnCancelListener(this);
		if(leftcommand != null)
		{
			// setButton and setButton2 bind BUTTON_POSITIVE and BUTTON_NEGATIVE, which onClick
			// maps back to leftcommand and rightcommand.
			alertdialog.setButton(leftcommand.label,this);
		}

		if(rightcommand != null)
		{
			alertdialog.setButton2(rightcommand.label,this);
		}
	}
	public void onClick(DialogInterface dialog, int which)
	{
		// Any button press removes the dialog from the screen.
		if(which == DialogInterface.BUTTON_POSITIVE && leftcommand != null)
		{
			// The command runs before the dialog is removed from the screen.
			leftcommand.OnClick();
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE && rightcommand != null)
		{
			rightcommand.OnClick();
		}
		alertdialog = null;
		screen.removeDialog(this, 0);
	}
	public void onCancel(DialogInterface dialog) 
	{		
		if(IS_Remove)
		{
			normaldialog = null;
			alertdialog = null;
			screen.removeDialog(this, 0);
		}
		IS_Remove = true;
	}

	private void CreateNormalUI() {
		normaldialog = new Dialog(
				context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		normaldialog.setOnCancelListener(this);		
		InitNormalAWDialog();
	}

	private void CreateWaitingUI() {
		normaldialog = new WaitingDialog(
				context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		normaldialog.setOnCancelListener(this);		
		InitNormalAWDialog();
	}

	/**
	 * The container is arranged first, so its size and getAddView reflect the layout pass. Its
	 * view is then pinned to the bottom of a screen-sized frame with a translucent black backdrop.
	 */
	private void InitNormalAWDialog() 
	{
		container.ArrangeAndSetItemsUI();
		int w = container.getItemW();
		int h = container.getItemH();
		int sw = ClientEngine.getClientEngine().getScreenWidth();
		int sh = ClientEngine.getClientEngine().getScreenHeight();
		FrameLayout flayout = new FrameLayout(context);	
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(sw,sh);
		normaldialog.setContentView(flayout, params);
		
		flayout.setBackgroundColor(0x32000000);
		
		FrameLayout.LayoutParams flayoutparams = new FrameLayout.LayoutParams(w,h,Gravity.BOTTOM);
		flayout.addView(container.getAddView(), flayoutparams);
		container.viewshowUI();
	}

	private class WaitingDialog extends Dialog
	{
		public WaitingDialog(Context context, int theme) 
		{
			super(context, theme);
		}
		/**
		 * Back is consumed, so the waiting dialog cannot be dismissed with it; other keys keep
		 * their default handling.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}
	private void CreateListselectUI()
	{
		normaldialog = new Dialog(context,android.R.style.Theme_Dialog);
		normaldialog.setOnCancelListener(this);
		normaldialog.setTitle(title);
		// With no rows, the dialog shows only its title.
		if(listitems == null || listitems.size() <= 0)
		{
			return;
		}
		
		ListView list = new ListView(context, null, android.R.attr.listViewWhiteStyle);
		list.setCacheColorHint(0);
		list.setBackgroundColor(Color.WHITE);

		String[] strs = new String[listitems.size()];
		for(int i = 0; i < listitems.size(); i++)
		{
			listItem item = listitems.elementAt(i);
			strs[i] = item.label;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
                R.layout.dialoglisttxt, strs);
		list.setAdapter(adapter);	
		
		RelativeLayout rl = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp1;
		// The list has a fixed 300 by 300 px size, centred horizontally at the top.
		lp1 =new RelativeLayout.LayoutParams(300,300);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rl.addView(list,lp1);
		
		RelativeLayout.LayoutParams  lp4  =  new  RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		lp4.addRule(RelativeLayout.ALIGN_BOTTOM);
		lp4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		normaldialog.addContentView(rl, lp4);    

		list.setOnItemClickListener(this);
	}
	
	/**
	 * Out-of-range positions are ignored; the row's onclick runs off the UI thread with the row
	 * id, and the dialog stays open.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if(listitems != null && listitems.size() > position)
		{	
			listItem item  = listitems.elementAt(position);
			ClientEngine.getClientEngine().doAntiUiThread(item.onclick, new Object[]{item.id});			
		}
	}

	protected void CreateViewUI() {
		switch (dialogtype) {
		case NORMAL_DIALOG:
			CreateNormalUI();
			break;
		case ALERT_DIALOG:
			CreateAlertUI();
			break;
		case WAITING_DIALOG:
			CreateWaitingUI();
			break;
		case LISTSELECT_DIALOG:
			CreateListselectUI();
			break;
		}
	}

	/**
	 * CreateViewUI must have run first, since each branch shows the dialog it built.
	 */
	protected void ShowDialogUI() {
		if (dialogtype == NORMAL_DIALOG || dialogtype == WAITING_DIALOG) 
		{
			normaldialog.show();
		} 
		else if (dialogtype == ALERT_DIALOG) 
		{
			alertdialog.show();
		} 
		else if(dialogtype == LISTSELECT_DIALOG)
		{
			normaldialog.show();
		}
	}

	/**
	 * cancel triggers onCancel through the registered listener, which removes the dialog from the
	 * screen unless IS_Remove is false.
	 */
	protected void HideDialogUI() 
	{
		if (dialogtype == NORMAL_DIALOG || dialogtype == WAITING_DIALOG || dialogtype == LISTSELECT_DIALOG) 
		{
			if(normaldialog !=null)
			{
				normaldialog.cancel();
			}
			if(container != null)
			{
				container.viewhideUI();
			}
		} 
		else 
		{
			if(alertdialog != null)
			{
				alertdialog.cancel();
			}
		}
	}

	@Override
	protected Screen getScreen() {
		return screen;
	}
}
