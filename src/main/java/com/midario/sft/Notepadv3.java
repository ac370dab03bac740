/*
 * Runs a fullscreen Android activity that creates a full-screen BaseView and the ClientEngine,
 * then starts a worker thread that runs queued Lua closures one at a time through the script
 * engine. onCreate first shuts down any engine still registered, then builds the view, creates the
 * engine and starts the worker; onDestroy stops the worker and releases the engine. The worker's
 * first step is to ask the engine for the welcome screen through doUiThread. The options menu and
 * the back key both act on the engine's currently shown Screen.
 */
package com.midario.sft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.midario.client.ClientEngine;
import com.midario.client.log.LogManager;
import com.midario.client.script.ScriptEngine;
import com.midario.client.ui.Command;
import com.midario.client.ui.Screen;
import com.midario.client.ui.SynUiThread;
import com.midario.client.ui.WelcomeScreenView;

import java.util.Vector;

import se.krka.kahlua.vm.LuaClosure;

public class Notepadv3 extends Activity {
	public SharedPreferences preferences = null;
	public boolean activity_over = false;
	public BaseView baseview = null;
	public Handler mHandler = new Handler();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private ClientEngine clientengine;
	/**
	 * Offset for options menu item ids: command index i gets id MenuFirst + i, so with three
	 * commands the ids are 2000, 2001 and 2002. onOptionsItemSelected subtracts it to get the
	 * index back.
	 */
	private int MenuFirst = 2000;

	public ClientEngine getClientengine() {
		return clientengine;
	}

	public void setActivityVisible(boolean visible) {
		this.setVisible(visible);
	}

	public void repaint() {
	}

	public int getWidth() {
		return this.screenWidth;
	}

	public int getHeight() {
		return this.screenHeight;
	}

	public void exit() {
		activity_over = true;
		this.finish();
	}

	/**
	 * Needs baseview and clientengine, both set in onCreate. The welcome view fills the screen
	 * size taken in onCreate, is pinned to the top-left of baseview, and is stored on the engine
	 * as welcomeview.
	 */
	public void showWelcome() {
		WelcomeScreenView welcome = new WelcomeScreenView(Notepadv3.this,
				screenWidth, screenHeight);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		baseview.addView(welcome, param);
		clientengine.welcomeview = welcome;
	}

	public class TouchBlockingLayout extends RelativeLayout {

		public TouchBlockingLayout(Context context) {
			super(context);
		}

		// Swallows every touch event.
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			return true;
		}

	}

	public SubThread subthread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shut down an engine left over from a previous instance
		ClientEngine ce = ClientEngine.getClientEngine();
		if (ce != null) {
			ce.exit();
		}

		// Android requires requestWindowFeature to be called before setContentView, so this must
		// stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		GradientDrawable mDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0xffe9ecf0, 0xffffffff });

		getWindow().setBackgroundDrawable(mDrawable);
		Log.i("info", "activity onCreate:");
		// Pixel size is read once, here. onConfigurationChanged only calls super, so these values
		// are not refreshed after a rotation.
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		baseview = new BaseView(Notepadv3.this);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		setContentView(baseview, param);
		baseview.setId(1);// 给一个默认id
		preferences = getPreferences(MODE_PRIVATE);

		if (subthread != null) {
			subthread.active = false;
		}
		// The engine must exist before the worker starts, because run() uses clientengine at once.
		clientengine = ClientEngine.CreateClientEngine(this);
		subthread = new SubThread();
		subthread.start();
	}

	@Override
	protected void onDestroy() {
		// Release objects
		baseview.removeAllViews();

		if (subthread != null) {
			subthread.active = false;
			// Waking the worker lets it leave its wait of up to 3000 ms straight away and see
			// active is false. A task that is already running still finishes first.
			subthread.Awake();
		}
		clientengine.ReleaseSource();
		clientengine = null;
		Log.i("info", "activity onDestroy:");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i("info", "activity onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		Log.i("info", "activity onRestart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("info", "activity onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i("info", "activity onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("info", "activity onstop:");

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt from scratch each time it is shown. It stays empty when no screen is
		// shown or the screen has no commands.
		menu.clear();
		Screen NowScreen = ClientEngine.getClientEngine().getShowScreen();
		Command command[] = null;
		if (NowScreen != null) {
			command = NowScreen.getCommands();
		}
		if (command != null) {
			for (int i = 0; i < command.length; i++) {
				menu.add(0, MenuFirst + i, 0, command[i].getLabel());
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Screen NowScreen = ClientEngine.getClientEngine().getShowScreen();

		int menuno = item.getItemId();
		// For example, item id 2001 becomes index 1.
		menuno -= MenuFirst;
		Command command[] = null;
		if (NowScreen != null) {
			command = NowScreen.getCommands();
		}
		// The index refers to the commands of the screen shown now, which can differ from the
		// screen the menu was built from.
		if (command != null && command.length > menuno) {
			command[menuno].OnClick();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class taskdata {
		private LuaClosure func;
		private Object[] obj;

		private taskdata(LuaClosure f, Object[] o) {
			func = f;
			obj = o;
		}
	}

	/**
	 * A single worker that drains a FIFO queue of closure tasks. DoSubThread, Awake and the wait
	 * all use this thread object's monitor.
	 */
	public class SubThread extends Thread {
		private boolean active = true;

		public synchronized void DoSubThread(LuaClosure f, Object[] o) {

			// Tasks are appended, and the worker takes them from the head, so they run in the
			// order they were queued.
			taskarray.add(new taskdata(f, o));
			Awake();
		}

		private Vector<taskdata> taskarray = new Vector<taskdata>();

		public void run() {
			Log.i("activity", "start");

			clientengine.doUiThread(null, SynUiThread.UISHOWWELCOME, null);
			clientengine.start();

			while (active) {
				if (taskarray.size() <= 0) {
					synchronized (this) {
						// While the worker is idle the base view may dispatch actions; this is
						// switched off again while a task runs.
						baseview.setCanDispatchAction(true);
						try {

							// The wait is capped at 3000 ms, so the queue and the active flag are
							// rechecked at least that often even without a notify. A task queued
							// since the check above is run at once.
							if (taskarray.size() <= 0)
								wait(3000);
						} catch (InterruptedException ex) {
							LogManager.warn("ac",
									"wait sync error: " + ex.getMessage() + ", "
											+ ex);
						}
					}
				} else {
					baseview.setCanDispatchAction(false);
					taskdata temp = taskarray.elementAt(0);
					taskarray.remove(0);

					// A task is dropped without running if its closure is null or the script
					// engine is not available.
					ScriptEngine se = ClientEngine.getScriptEngine();

					if (temp.func != null && se != null) {
						se.execute(temp.func, temp.obj);
					}
				}
			}
			Log.i("activity", "over");
		}

		/**
		 * notify is only legal while holding the monitor, which this synchronized method holds.
		 * Calling it from DoSubThread works because Java monitors are reentrant.
		 */
		public synchronized void Awake() {
			try {
				notify();
			} catch (Exception x) {

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		Log.i("info", "active keydown 000000000000");
		switch (keyCode) {
		// The back key is always consumed (back is true), so the default back behaviour never
		// runs. It is passed to the shown screen only while the worker is active and the engine
		// exists.
		case KeyEvent.KEYCODE_BACK: // 返回键
			// 判断线程都是否被激活
			if (subthread != null && subthread.active && clientengine != null) {
				Screen NowScreen = ClientEngine.getClientEngine()
						.getShowScreen();
				if (NowScreen != null) {
					NowScreen.ReturnActionUI();
				}
			}
			back = true;
			break;
		default:
			back = super.onKeyDown(keyCode, event);
		}
		return back;

	}

}
