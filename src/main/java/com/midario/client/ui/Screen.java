/*
 * Builds an Android screen from a Lua table and keeps it in step with its scripts. setDataObject
 * reads the id, choice groups, container, title bar, toolbar, commands and event closures, then
 * posts work to the UI thread, where ArrangeAndSetItemsUI stacks title, container and toolbar from
 * top to bottom in a RelativeLayout. Property reads and writes are routed by id to choice groups,
 * the top dialog, the container and then the toolbar. Images come from a per-screen table, then a
 * cache, else a server fetch, and items waiting on a url are kept until setImage delivers it.
 * Dialogs form a stack, and release defers its teardown while the screen is showing until
 * viewhideUI completes it.
 */
package com.midario.client.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.api.util.ImageEngineListener;
import com.midario.client.script.ScriptEngine;
import com.midario.client.util.DrawUtil;
import com.midario.client.util.ImageEngine;
import com.midario.client.util.LuaTableUtil;
import com.midario.client.util.StreamEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

public class Screen extends LayerBase implements ImageEngineListener {
	/**
	 * Order matters: the index of each name equals the matching ..._EVENT constant, and
	 * onload/onunload/onshow/onhide look names up by that index.
	 */
	public static final String[] EVENT_NAMES = { "onload", "onunload", "onshow",
			"onhide" };

	protected static final byte ONLOAD_EVENT = 0;
	protected static final byte ONUNLOAD_EVENT = 1;
	protected static final byte ONSHOW_EVENT = 2;
	protected static final byte ONHIDE_EVENT = 3;

	protected String id = null;
	/**
	 * Defaults to true, and setDataObject resets it to true whenever the table has no saveScreen
	 * key.
	 */
	protected boolean saveScreen = true;
	protected String procPath = null;
	protected Container container = null;
	protected TextView titleview = null;
	protected Container toolbar = null;
	/**
	 * Screen-level commands; getCommands lists them before the focused item's own commands.
	 */
	protected Vector<Command> commands = new Vector<Command>();
	/**
	 * Keyed by group name; readProperty and setProperty check these first, so an id equal to a
	 * group name never reaches the container or toolbar.
	 */
	protected Hashtable<String, ChoiceGroupManager> choiceGroups = new Hashtable<String, ChoiceGroupManager>();
	/**
	 * Only event names present in the Lua table get an entry, so executeEvent is a no-op for the
	 * others.
	 */
	protected Hashtable<String, LuaClosure> events = new Hashtable<String, LuaClosure>();
	/**
	 * Used as a stack: the last element is the top dialog, the only one shown at a time.
	 */
	private Vector<DialogItem> dialogs = new Vector<DialogItem>();

	/**
	 * Source of view ids for RelativeLayout rules; getCanUseId pre-increments it, so each call
	 * yields a new id one above the previous.
	 */
	protected int ChildCountId = 0;

	protected ScreenViewGroup screenview = null;

	protected Context context = null;

	/**
	 * Set on the first onshow so that FirstShow runs once for the container and the toolbar.
	 */
	protected boolean Is_Loaded = false;

	/**
	 * True between viewshowUI and viewhideUI; it gates initial focus, dialog re-showing and
	 * whether release tears down at once.
	 */
	private boolean is_showing = false;

	/**
	 * Once set, getImage returns only the default image while hidden, and the next viewhideUI
	 * finishes the teardown.
	 */
	private boolean has_release = false;
	protected boolean is_onshow = false;

	protected boolean hastitle = false;

	protected String titlestr = null;

	/**
	 * Items waiting for a server image, per url; setImage calls GetImage on each and then drops
	 * the entry.
	 */
	private Hashtable<String, Vector<Item>> backGroundItem;
	private ImageEngine imageEngine;

	/**
	 * Bitmaps already obtained for this screen, per url; checked before the shared cache.
	 */
	private Hashtable<String, Bitmap> imagetable;

	/**
	 * Static, so it is decoded once and shared by the title views of every screen.
	 */
	protected static Bitmap titlebg = null;

	public Screen(Context ctx) {
		this.context = ctx;

	}

	public RelativeLayout getScreenview() {
		return screenview;
	}

	protected int getCanUseId() {
		return ++ChildCountId;
	}

	/**
	 * With no dialog open, clicks the first command labelled exactly "返回" and returns true even
	 * when none matches; with any dialog open it does nothing and returns false.
	 */
	public boolean ReturnActionUI() {
		if (dialogs.size() <= 0) {
			Enumeration<Command> cmds = commands.elements();
			while (cmds.hasMoreElements()) {
				Command cmd = cmds.nextElement();
				if (cmd.label != null && cmd.label.compareTo("返回") == 0) {
					cmd.OnClick();
					break;
				}
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * screenview must exist before ArrangeAndSetItemsUI, which dereferences it; the title text is
	 * applied only when titlestr was given.
	 */
	public void CreateViewUI() {
		screenview = new ScreenViewGroup(context);
		screenview.setWillNotDraw(false);
		if (hastitle) {
			titleview = CreateTitleViewUI(context);
			if (titlestr != null)
				titleview.setText(titlestr);
		}
	}

	public void doUiAction(int type, Object args) {
		switch (type) {
		case SynUiThread.UISTATECHANGE:
			ArrangeAndSetItemsUI();
			break;
		default:
			super.doUiAction(type, args);
		}
	}

	protected Screen getScreen() {
		return this;
	}

	/**
	 * Recurses depth-first so nested groups are emptied before their parent drops them; Spinner
	 * children are not recursed into.
	 */
	protected void clearViewGroup(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			// spinners are left as they are
			if (v instanceof ViewGroup && !(v instanceof Spinner)) {
				clearViewGroup((ViewGroup) v);
			}
		}
		vg.removeAllViews();
	}

	/**
	 * Rebuilds the whole view tree. Input stays blocked until ScreenViewGroup next draws, so
	 * events cannot hit views that are being removed.
	 */
	public void ArrangeAndSetItemsUI() {
		screenview.canDispatchAction = false;
		is_arrange = true;
		clearViewGroup(screenview);
		reSetCanUseId();
		screenview.setId(getCanUseId());

		int sw = ClientEngine.getClientEngine().getScreenWidth();
		int sh = ClientEngine.getClientEngine().getScreenHeight();

		// Heights of the title and toolbar are known before the container is sized, because a
		// container with height -1 takes what is left: with sw 480, sh 800, title 50 and toolbar
		// 80, realitemHeight is 800 - 50 - 80 = 670.
		int titleH = 0;
		int toolbarH = 0;
		View topview = null;

		if (hastitle && titleview != null) {
			titleview.setId(getCanUseId());
			titleH = ClientEngine.getClientEngine().getTitleBarHeight();
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					sw, titleH);

			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			screenview.addView(titleview, param);
			topview = titleview;
		}

		if (toolbar != null)
			toolbarH = toolbar.getItemH();

		if (container != null) {
			if (container.itemWidth == -1)
				container.realitemWidth = sw;
			if (container.itemHeight == -1)
				container.realitemHeight = sh - titleH - toolbarH;

			int width = container.getItemW();
			int height = container.getItemH();
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					width, height);
			// The container sits below the title when there is one, else at the top of the screen.
			if (topview != null)
				param.addRule(RelativeLayout.BELOW, topview.getId());
			else
				param.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			container.ArrangeAndSetItemsUI();
			// Without a container view the method returns here, so the toolbar is not added and
			// InitialFocusUI is skipped.
			if (container.getAddView() == null)
				return;
			container.getAddView().setId(getCanUseId());
			screenview.addView(container.getAddView(), param);
			topview = container.getAddView();
		}

		// Only the toolbar width defaults to the screen width; its height always comes from the
		// toolbar itself, and it sits below the container or title.
		if (toolbar != null) {
			if (toolbar.itemWidth == -1)
				toolbar.realitemWidth = sw;
			int width = toolbar.getItemW();
			int height = toolbar.getItemH();
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					width, height);
			if (topview != null)
				param.addRule(RelativeLayout.BELOW, topview.getId());
			else
				param.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			toolbar.ArrangeAndSetItemsUI();
			toolbar.getAddView().setId(getCanUseId());
			screenview.addView(toolbar.getAddView(), param);
		}

		InitialFocusUI();
		is_arrange = false;
	}

	/**
	 * Returns null rather than an empty array when neither the screen nor the focused item has
	 * commands.
	 */
	public Command[] getCommands() {
		Command[] cmds = null;
		Vector<Command> result = new Vector<Command>();
		if (commands != null) {
			for (int i = 0; i < commands.size(); i++) {
				Command cmd = commands.elementAt(i);
				result.add(cmd);
			}
		}
		if (focuseitem != null && focuseitem.commands != null) {
			for (int i = 0; i < focuseitem.commands.size(); i++)
				result.add(focuseitem.commands.elementAt(i));
		}

		if (result.size() > 0) {
			cmds = new Command[result.size()];
			result.copyInto(cmds);
		}
		return cmds;
	}

	protected void sizeChanged(int w, int h) {

	}

	/**
	 * A null table leaves the screen untouched and posts nothing. The view is created and arranged
	 * only after every field has been read, so layout sees the full title, container and toolbar
	 * settings.
	 */
	public void setDataObject(LuaTable obj) {
		if (obj != null) {
			String id = LuaTableUtil.getString(obj, "id", null);
			if (id != null)
				setScreenId(id);
			LuaTable choicegroupObj = LuaTableUtil.getLuaTable(obj,
					"choiceGroups");

			if (choicegroupObj != null) {
				Vector<?> groups = LuaTableUtil.getArrayList(choicegroupObj);
				if (groups != null) {
					for (int i = 0; i < groups.size(); i++) {
						LuaTable group = (LuaTable) groups.elementAt(i);
						ChoiceGroupManager choiceg = new ChoiceGroupManager(this);
						choiceg.setDataObject(group);
						choiceGroups.put(choiceg.groupName, choiceg);
					}
				}
			}

			Boolean objSaveScreen = LuaTableUtil.getBoolean(obj, "saveScreen");
			if (objSaveScreen != null)
				setSaveScreen(objSaveScreen.booleanValue());
			else
				setSaveScreen(true);

			String procPath = LuaTableUtil.getString(obj, "procPath", null);
			if (procPath != null)
				this.procPath = procPath;

			LuaTable containerObj = LuaTableUtil.getLuaTable(obj, "container");
			if (containerObj != null) {
				if (containerObj instanceof LuaTable)
					container = (Container) LuaTableUtil
							.getObject(containerObj, null, this);
			}

			// The presence of a titlebar table alone turns the title on; titlename is optional.
			LuaTable tempobj = LuaTableUtil.getLuaTable(obj, "titlebar");
			if (tempobj != null) {
				hastitle = true;
				titlestr = LuaTableUtil.getString(tempobj, "titlename", null);
			}

			tempobj = LuaTableUtil.getLuaTable(obj, "toolbar");
			if (tempobj != null) {
				toolbar = (Container) LuaTableUtil.getObject(tempobj, null,
						this);
			}

			LuaTable commandsObj = LuaTableUtil.getLuaTable(obj, "commands");
			if (commandsObj != null) {
				Vector<Command> vc = LuaTableUtil.getCommandArray(commandsObj);
				if (vc != null && vc.size() > 0) {
					for (int i = 0; i < vc.size(); i++) {
						Command cmd = vc.elementAt(i);
						commands.addElement(cmd);
					}
				}
			}

			for (int i = 0; i < EVENT_NAMES.length; i++) {
				LuaClosure func = LuaTableUtil.getFunction(obj, EVENT_NAMES[i]);
				if (func != null) {
					events.put(EVENT_NAMES[i], func);
				}
			}
			// The create request is posted before UISTATECHANGE so the view exists when the layout
			// pass runs.
			ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UICREATEVIEW, null);
			// UISTATECHANGE reaches doUiAction and triggers ArrangeAndSetItemsUI on the UI thread.
			ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISTATECHANGE, null);

		}

	}

	/**
	 * Focus is requested only while the screen is showing, so a layout pass on a hidden screen
	 * leaves focus alone.
	 */
	public void InitialFocusUI() {
		if (is_showing && focuseitem != null)
			focuseitem.view.requestFocus();
	}

	/**
	 * Lookup order is choice group by id, then the "screen" pseudo-id for id, saveScreen and
	 * procPath, then the container. Other names under "screen" fall through to the container. A
	 * null or empty id or name yields null.
	 */
	public Object readProperty(String id, String name) {
		Object result = null;
		if (id != null && id.length() > 0 && name != null && name.length() > 0) {
			if (choiceGroups != null) {
				ChoiceGroupManager choiceg = choiceGroups
						.get(id);
				if (choiceg != null)
					return choiceg.readProperty(id, name);
			}

			if (id.equals("screen")) {
				if (name.compareTo("id") == 0)
					return this.id;
				if (name.compareTo("saveScreen") == 0)
					return LuaState.toBoolean(saveScreen);
				if (name.compareTo("procPath") == 0)
					return procPath;
			}

			if (container != null)
				result = container.readProperty(id, name);
		}
		return result;
	}

	/**
	 * Tries, in order, a choice group with that id, the top dialog's container, the main container
	 * and the toolbar, and stops at the first that reports the value set.
	 */
	public void setProperty(String id, String name, Object value) {
		if (id != null && id.length() > 0 && name != null && name.length() > 0) {
			if (choiceGroups != null) {
				ChoiceGroupManager choiceg = choiceGroups
						.get(id);
				if (choiceg != null) {
					choiceg.setProperty(id, name, value);
					return;
				}
			}

			boolean hasset = false;
			if (dialogs != null && dialogs.size() > 0) {
				DialogItem ditem = dialogs.lastElement();
				if (ditem != null && ditem.container != null)
					hasset = ditem.container.setProperty(id, name, value);
			}
			if (!hasset && container != null)
				hasset = container.setProperty(id, name, value);

			if (!hasset && toolbar != null)
				toolbar.setProperty(id, name, value);
		}
	}

	/**
	 * The id is not used; any state change re-arranges the whole screen.
	 */
	protected void StateChange(String id) {
		ClientEngine.getClientEngine().doUiThread(this, SynUiThread.UISTATECHANGE, null);
	}

	public Bitmap getImage(Item item, String url, int width, int height) {
		return getImage(item, url, null, width, height);
	}

	/**
	 * Only preloads a local image into the table; unlike getImage it never starts a server fetch
	 * or records a waiting item.
	 */
	public void initImageTable(String url) {
		if (url != null) {
			if (imageEngine == null) {
				imageEngine = new ImageEngine(this);
			}

			if (imagetable == null) {
				imagetable = new Hashtable<String, Bitmap>();
			}
			if (backGroundItem == null)
				backGroundItem = new Hashtable<String, Vector<Item>>();
			if (!imagetable.containsKey(url)) {
				Bitmap tem = ImageEngine.getLocalImage(url);
				if (tem != null)
					imagetable.put(url, tem);
			}
		}
	}

	/**
	 * Synchronized with setImage so a delivery cannot slip between the table lookup and recording
	 * the waiting item.
	 */
	public synchronized Bitmap getImage(Item item, String url,
			Bitmap defaultImg, int width, int height) {
		if (has_release && !is_showing)
			return defaultImg;
		Bitmap tem = null;
		if (imageEngine == null) {
			imageEngine = new ImageEngine(this);
		}

		if (imagetable == null) {
			imagetable = new Hashtable<String, Bitmap>();
		}
		if (backGroundItem == null)
			backGroundItem = new Hashtable<String, Vector<Item>>();
		// A hit in the per-screen table wins even over the size requested; the cache lookup
		// receives width and height.
		if (imagetable.containsKey(url))
			tem = imagetable.get(url);
		else {
			tem = ImageEngine.getCacheImage(url, width, height);
			if (tem == null) {
				// items waiting for this url are notified in setImage
				boolean alreadyGet = false;
				Vector<Item> btemp = null;
				if (backGroundItem.containsKey(url)) {
					btemp = backGroundItem.get(url);
					alreadyGet = true;
				} else
					btemp = new Vector<Item>();
				btemp.addElement(item);
				backGroundItem.put(url, btemp);

				// Only the first request for a url starts a server fetch. If items A and B ask for
				// the same missing url, A triggers getServerImage and B is just added to the
				// waiting list and gets the default image, or the no-image bitmap when there is no
				// default.
				if (alreadyGet) {
					if (defaultImg != null)
						tem = defaultImg;
					else
						tem = ImageEngine.getNoimg();
				} else if (defaultImg == null) {
					imageEngine.getServerImage(url, width, height, null);
					tem = ImageEngine.getNoimg();
				} else {
					imageEngine.getServerImage(url, width, height, defaultImg);
					tem = defaultImg;
				}
			}
		}

		return tem;
	}

	/**
	 * A null bitmap or a url already stored is ignored. After realRelease the table is null, so late
	 * deliveries are dropped.
	 */
	public synchronized void setImage(String url, Bitmap tem) {
		if (imagetable != null) {
			if (!imagetable.containsKey(url) && tem != null) {
				imagetable.put(url, tem);
				Vector<Item> vitems = backGroundItem.get(url);
				for (int i = 0; i < vitems.size(); i++) {
					Item item = vitems.elementAt(i);
					item.GetImage();
				}
				backGroundItem.remove(url);
				System.gc();
			}
		}
	}

	/**
	 * Marks the screen visible before the container is told, so image requests made during that
	 * call are not refused as released.
	 */
	public void viewshowUI() {
		is_showing = true;
		if (container != null)
			container.viewshowUI();
	}

	/**
	 * The top dialog is hidden but stays in the stack, so showTopDialog can bring it back later. A
	 * release that came while showing is completed here.
	 */
	public synchronized void viewhideUI() {
		hideTopDialog();
		is_showing = false;
		if (container != null)
			container.viewhideUI();
		if (has_release)
			realRelease();
	}

	protected void onload() {
		executeEvent(EVENT_NAMES[ONLOAD_EVENT], null);
	}

	protected void onunload() {
		executeEvent(EVENT_NAMES[ONUNLOAD_EVENT], null);
	}

	/**
	 * The FirstShow calls happen before the onshow script runs, so the script sees items already
	 * shown.
	 */
	protected void onshow() {
		if (!Is_Loaded) {
			Is_Loaded = true;
			if (container != null)
				container.FirstShow();
			if (toolbar != null)
				toolbar.FirstShow();
		}
		is_onshow = true;
		executeEvent(EVENT_NAMES[ONSHOW_EVENT], null);
	}

	/**
	 * The script runs while is_onshow is still true.
	 */
	protected void onhide() {
		executeEvent(EVENT_NAMES[ONHIDE_EVENT], null);
		is_onshow = false;
	}

	/**
	 * Exceptions from the script are swallowed, so a failing handler does not stop the show, hide,
	 * load or unload flow.
	 */
	protected void executeEvent(String eventName, Object[] args) {
		try {
			ScriptEngine scriptEngine = ClientEngine.getScriptEngine();
			LuaClosure func = events.get(eventName);
			if (func != null && scriptEngine != null) {
				scriptEngine.execute(func, args);
			}
		} catch (Exception e) {
		}
	}

	public void setScreenId(String id) {
		this.id = id;
	}

	/**
	 * @return 返回 saveScreen。
	 */
	public boolean getSaveScreen() {
		return saveScreen;
	}

	/**
	 * @param saveScreen
	 *            要设置的 saveScreen。
	 */
	public void setSaveScreen(boolean saveScreen) {
		this.saveScreen = saveScreen;
	}

	/**
	 * Stops the image engine and wakes any thread waiting on its monitor, then nulls the tables so
	 * setImage drops late deliveries.
	 */
	private void realRelease() {

		if (container != null) {
			container.release();
			container = null;
		}

		if (imageEngine != null) {
			try {
				imageEngine.stop();
				synchronized (imageEngine) {
					imageEngine.notifyAll();
				}
			} catch (Exception e) {
			}

			backGroundItem.clear();
			backGroundItem = null;
			imagetable.clear();
			imagetable = null;
			imageEngine = null;
		}

		id = null;
	}

	/**
	 * When showing, only the container and toolbar items are stopped; the rest of the teardown
	 * waits for viewhideUI, which sees has_release set.
	 */
	public synchronized void release() {
		has_release = true;
		if (is_showing) {
			if (container != null)
				container.stopItem();
			if (toolbar != null)
				toolbar.stopItem();
		} else
			realRelease();
	}

	protected ChoiceGroupManager getChoiceGroup(String name) {
		return choiceGroups.get(name);
	}

	/**
	 * Only index 0 is supported, returning the focused item's id; any other index yields null.
	 */
	protected String getFocuseItem(int index) {
		Item fitem = null;
		if (index == 0) {
			fitem = focuseitem;
		}
		return fitem != null ? fitem.id : null;
	}

	/**
	 * The dialog is removed from view but not from the stack.
	 */
	private void hideTopDialog() {
		if (dialogs.size() > 0) {
			DialogItem dialog = dialogs.elementAt(dialogs.size()
					- 1);
			// Only dialogs other than waiting dialogs have IS_Remove cleared before REMOVEDIALOG is
			// posted.
			if (dialog.dialogtype != DialogItem.WAITING_DIALOG)
				dialog.IS_Remove = false;
			ClientEngine.getClientEngine().doUiThread(dialog, SynUiThread.REMOVEDIALOG, null);
		}
	}

	/**
	 * Does nothing once released, while hidden, or with an empty stack.
	 */
	private void showTopDialog() {
		if (!has_release && is_showing && dialogs.size() > 0) {
			DialogItem dialog = dialogs.elementAt(dialogs.size()
					- 1);
			ClientEngine.getClientEngine().doUiThread(dialog, SynUiThread.SHOWDIALOG, null);
		}
	}

	/**
	 * A waiting dialog is refused while another waiting dialog is in the stack.
	 */
	protected void showDialog(DialogItem dialog) {
		if (dialog != null) {
			// only one waiting dialog may be open at a time
			if (dialog.dialogtype == DialogItem.WAITING_DIALOG) {
				Enumeration<DialogItem> emu = dialogs.elements();
				while (emu.hasMoreElements()) {
					DialogItem dialogtemp = emu.nextElement();
					if (dialogtemp.dialogtype == DialogItem.WAITING_DIALOG)
						return;
				}
			}
			// NONE_DIALOG dialogs are neither stacked nor shown. Otherwise the current top is hidden
			// before the new one is pushed and shown.
			if (dialog.dialogtype != DialogItem.NONE_DIALOG) {
				hideTopDialog();
				dialogs.add(dialog);
				ClientEngine.getClientEngine().doUiThread(dialog, SynUiThread.SHOWDIALOG,
						null);
			}
		}
	}

	/**
	 * An explicit dialog with a flag other than 101 is removed as given.
	 */
	protected void removeDialog(DialogItem dialog, int flag) {
		DialogItem tempd = dialog;
		DialogItem topdialog = null;
		int hiscount = dialogs.size();
		if (hiscount > 0) {
			// Flag 101 removes the first waiting dialog. A null dialog removes the first normal or
			// list select one.
			if (flag == 101 || tempd == null) {
				tempd = null;
				Enumeration<DialogItem> emu = dialogs.elements();
				boolean isalert = false;
				while (emu.hasMoreElements()) {
					DialogItem tempdd = emu.nextElement();
					if (flag == 101) {
						if (tempdd.dialogtype == DialogItem.WAITING_DIALOG) {
							tempd = tempdd;
							break;
						}
					} else if (!isalert && (tempdd.dialogtype == DialogItem.NORMAL_DIALOG
							|| tempdd.dialogtype == DialogItem.LISTSELECT_DIALOG)) {
						tempd = tempdd;
						break;
					}
				}
			}
			// The top is taken before removal so the code can tell whether the removed dialog was
			// the one on screen.
			topdialog = dialogs.elementAt(hiscount - 1);
		}
		if (tempd != null) {
			dialogs.remove(tempd);
			// Removing a dialog below the top only drops it from the stack; removing the top also
			// posts REMOVEDIALOG and shows the new top.
			if (tempd == topdialog) {
				ClientEngine.getClientEngine().doUiThread(tempd, SynUiThread.REMOVEDIALOG,
						null);
				showTopDialog();
			}
		}
	}

	/**
	 * The background comes from a packaged image; if it is missing, the title is plain white text
	 * with a shadow and no background.
	 */
	protected TextView CreateTitleViewUI(Context context) {
		if (titlebg == null) {
			byte[] imgdata = StreamEngine.getFromPackage(
					"programLua/images/topbg.png", context);
			if (imgdata != null) {
				titlebg = BitmapFactory.decodeByteArray(imgdata, 0,
						imgdata.length);
			}
		}
		TextView titleview = new TextView(context);
		if (titlebg != null) {
			BitmapDrawable btb = new BitmapDrawable(titlebg);
			titleview.setBackgroundDrawable(btb);
		}
		titleview.setGravity(Gravity.CENTER_VERTICAL);
		titleview.setTextSize(DrawUtil.getFontSize(8));
		titleview.setTextColor(Color.WHITE);
		titleview.setShadowLayer(5, 1, 2, Color.GRAY);
		titleview.setPadding(20, 0, 0, 0);
		return titleview;
	}

	/**
	 * A screen without a container always validates.
	 */
	protected boolean validator() {
		return container != null ? container.validator() : true;
	}

	/**
	 * Root view of the screen; canDispatchAction is cleared by ArrangeAndSetItemsUI and set again
	 * on the next draw.
	 */
	public class ScreenViewGroup extends RelativeLayout {
		// input is ignored until the layout has been drawn
		private boolean canDispatchAction = false;

		public ScreenViewGroup(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		/**
		 * Marks the client interactive once the screen's root view is attached to a window.
		 */
		@Override
		protected void onAttachedToWindow() {
			ClientEngine.getClientEngine().setInteractive(true);
		}

		/**
		 * The first draw after a layout pass re-enables key and touch input.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canDispatchAction = true;
		}

		/**
		 * While blocked, events are reported as handled so they do not reach views that are being
		 * rebuilt.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (canDispatchAction)
				return super.dispatchKeyEvent(event);
			else
				return true;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (canDispatchAction)
				return super.dispatchTouchEvent(ev);
			else
				return true;
		}
	}

}
