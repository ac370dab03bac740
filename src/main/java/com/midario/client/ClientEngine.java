/*
 * Runs the client behind a Notepadv3 activity that is held in a static field. The static accessors
 * reach the current engine through activity.getClientengine() and return null when there is no
 * activity. start creates the working folders, puts screen size, font metrics and client
 * identifiers into the global Lua table, then creates the ScriptEngine and loads the entry script.
 * Screens built from Lua tables replace the base view's children through show. Data is kept in two
 * places: the in-memory hashGlobal, and SharedPreferences with a one-character type prefix;
 * getRMSData also copies what it reads into hashGlobal. After exit, doUiThread and doAntiUiThread
 * do nothing, because exit clears running and activity.
 */
package com.midario.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.widget.RelativeLayout;

import com.midario.client.api.file.FileUtil;
import com.midario.client.api.file.MidaRioPath;
import com.midario.client.cup.CupMobileActivity;
import com.midario.client.log.LogManager;
import com.midario.client.log.SystemOutAppender;
import com.midario.client.script.ScriptEngine;
import com.midario.client.ui.Command;
import com.midario.client.ui.ErrorScreen;
import com.midario.client.ui.PWDScreen;
import com.midario.client.ui.Screen;
import com.midario.client.ui.SynUiThread;
import com.midario.client.ui.UiAction;
import com.midario.client.ui.WelcomeScreenView;
import com.midario.client.util.DrawUtil;
import com.midario.client.util.LuaTableUtil;
import com.midario.client.util.SecureManager;
import com.midario.client.util.StreamEngine;
import com.midario.client.util.WebInitData;
import com.midario.sft.MyWebView;
import com.midario.sft.Notepadv3;

import java.util.Hashtable;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class ClientEngine{
	/**
	 * Passed to Lua as "titleBarHeight" in start and returned by getTitleBarHeight.
	 */
	public  static final int titleBarHeight=25;
	/********************************重要************************************/
	public static final boolean LOCAL_COMPILED = true;//是否本地包编译
	/********************************重要************************************/
	
	protected static final String APPSERVERURL = "http://203.0.113.10:80/hpSft/";
	protected static final String PAYSERVERURL = "http://203.0.113.10:80/hpSft/";
	
	protected static final String CUPSERVERURL = "http://203.0.113.20:8080/Gateway/MobilePayment";
	protected static final String CUPOTAURL = "http://203.0.113.20:8080/OTASystem";
	/**
	 * These prefixes are the first character of every value saveRMSData writes, and getRMSData
	 * picks its parser by them; for example the Double 2.0 is stored as "n2.0" and Boolean true as
	 * "btrue".
	 */
	public static final char RMS_TABLE = 't';
	public static final char RMS_BOOLEAN = 'b';
	public static final char RMS_NUMBER = 'n';
	public static final char RMS_STRING = 's';
	public static final String APPSERVERNAME = "appserver";
	public static final String HPVERSION="3.5";
	public static final String VERSION="3.5.2";
	public static final String CHANNEL = "00";
	
	public static final String MOBILETYPE = "ANDROID";
	public static final String FULLMOBILETYPE = Build.MODEL;
	
	public static final String PAYSERVERNAME = "payserver";
	public static final String CUPSERVERNAME = "cupserver";
	public static final String CUPOTANAME = "cupota";
	
	
	public static final String PROGRAM = "SFT";
	//错误信息
	public static final String ERR_TITLE="  提示";
	public static final String ERR_MSG_HTTP="系统繁忙，请稍候再试！";
	public static final String ERR_MSG_DATA="无法获取数据，请稍候再试！";
	public static final String ERR_MSG_UI="无法显示界面";
	public static final String ERR_MUST_LOGIN="长时间未操作，请重新登录";
	
	/**
	 * Static, so every instance shares it; while it is null the static accessors return null and
	 * most instance methods do nothing.
	 */
	private static Notepadv3 activity = null;

	/** 所有页面共用的全局变量存储区域 */
	private Hashtable<String, Object> hashGlobal = new Hashtable<String, Object>();
	/**
	 * getGlobal stores this marker for a key that is missing, so later lookups return null without
	 * logging the error again.
	 */
	private final Object nullObject = new Object();
	
	/**
	 * Built lazily by getRealHttpAddr on first use.
	 */
	protected static Hashtable<String,String> addrlist = null;
	public int IntraItemMinHeight = 0;

	private   SecureManager secureManager  = null;
	

	private   StreamEngine streamEngine  = new StreamEngine();
	public WelcomeScreenView welcomeview = null;

	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * initialize replaces this with an empty table, and start fills it; scripts read these
	 * entries.
	 */
	LuaTable global = null;

	private ScriptEngine scriptengine = null;

	/**
	 * Only exit sets this to false; doUiThread and doAntiUiThread check it and drop work after
	 * that.
	 */
	private boolean running = true;

	/**
	 * Used as the parent screen for the password and alert screens, and searched by Goback.
	 */
	private Screen showScreen = null;
	
	/**
	 * The activity is set before the engine is built, but the engine is not stored here: the
	 * static accessors read it back through activity.getClientengine(), so the caller must give it
	 * to the activity.
	 */
	public static ClientEngine CreateClientEngine(Notepadv3 ac) {
		activity = ac;
		return new ClientEngine();
	}

	/**
	 * scriptengine stays null until start runs, so script calls before then do nothing.
	 */
	private ClientEngine() {
		
		
		secureManager = new SecureManager();
		initialize();
	}
	
	public static synchronized ClientEngine getClientEngine() {
		if (activity!=null)
			return activity.getClientengine();
		return null;
	}
	
	/**
	 * Like getSecureManager and getScriptEngine, this returns null if there is no activity or the
	 * activity holds no engine.
	 */
	public static StreamEngine getStreamEngine()
	{
		if (activity!=null)
		{
			ClientEngine ce = activity.getClientengine();
			if (ce != null)
				return ce.streamEngine;
		}
		return null;
	}
	
	public static SecureManager getSecureManager()
	{
		if (activity!=null)
		{
			ClientEngine ce = activity.getClientengine();
			if (ce != null)
				return ce.secureManager;
		}
		return null;
	}
	public int getTitleBarHeight()
	{
		return titleBarHeight;
	}
	
	public static ScriptEngine getScriptEngine() {
		if (activity!=null)
		{
			ClientEngine ce = activity.getClientengine();
			if (ce != null)
				return ce.scriptengine;
		}
		return null;
	}

	private MyWebView webview = null;

	/** open: a MyWebView over the screen, with the data's actions and URL; clear: reset it; close: remove it. */
	public void EditWebViewUI(WebInitData webdata)
	{
		// Clear only resets the existing view and keeps it in place.
		if (webdata.WebActionType == WebInitData.ClearWeb) {
			if (webview != null)
				webview.ReSetWebView();
			return;
		}
		// Any other type removes the current view first, so a type that is not OpenWeb only closes
		// it.
		if (webview != null)
			activity.baseview.removeView(webview);
		webview = null;
		if (webdata.WebActionType == WebInitData.OpenWeb) {
			webview = new MyWebView(activity);
			webview.actionlist = webdata.actionlist;
			// screenWidth and screenHeight stay 0 until start has run.
			activity.baseview.addView(webview, new RelativeLayout.LayoutParams(screenWidth, screenHeight));
			webview.loadUrl(webdata.url);
		}
	}
	public Context getContext(){
		return activity;
	}

	public void setActivity(Notepadv3 activity) {
		ClientEngine.activity = activity;
	}
	
	public void initialize() {

		// Throws away everything start put into global, so start must run again to fill it.
		global = new LuaTableImpl();
		initLog();
	}
	private void initLog() {
			LogManager.releaseLog();
			LogManager.getLogManager();

			SystemOutAppender system = new SystemOutAppender();
			system.setAppenderLogLevel(Integer.MAX_VALUE);
	}
		
	
	public static void showWelcome()
	{
		activity.showWelcome();
	}

	public void start() {

		// The file folder is only created, so its contents last between runs; the cache and temp
		// folders are deleted and then created again, so they start empty.
		String test = FileUtil.getRealUrl("", MidaRioPath.PATH_FILE);
		FileUtil.CreateDir(test);
		
		test = FileUtil.getRealUrl("", MidaRioPath.PATH_CACHE);
		FileUtil.delete(test);
		FileUtil.CreateDir(test);
		
		test = FileUtil.getRealUrl("", MidaRioPath.PATH_TEMP);
		FileUtil.delete(test);
		FileUtil.CreateDir(test);
		
		screenWidth = activity.getWidth();
		screenHeight = activity.getHeight();
		global.rawset("sw", LuaState.toDouble(screenWidth));
		global.rawset("sh", LuaState.toDouble(screenHeight));
		global.rawset("titleBarHeight",LuaState.toDouble(titleBarHeight));
		Paint dfp=DrawUtil.getDefaultFont();

		// Fixed at 40 and published as "IntraItemMinHeight".
		this.IntraItemMinHeight = 40;

		// "W" gives a Latin character width and "国" a CJK character width; each block below
		// measures the same Paint after the setTextSize just before it, so the order of the blocks
		// matters.
		global.rawset("defaultCharWidth", new Double(dfp.measureText("W")));
		global.rawset("defaultWordWidth", new Double(dfp.measureText("国")));
		global.rawset("defaultHeight", new Double(DrawUtil.getFontHeight(dfp)));
		global.rawset("IntraItemMinHeight", new Double(this.IntraItemMinHeight));
		
		dfp.setTextSize(DrawUtil.getFontSize(DrawUtil.FONT_SMALL));
		global.rawset("smallCharWidth", new Double(dfp.measureText("W")));
		global.rawset("smallWordWidth", new Double(dfp.measureText("国")));
		global.rawset("smallFontHeight", new Double(DrawUtil.getFontHeight(dfp)));
		
		dfp.setTextSize(DrawUtil.getFontSize(DrawUtil.FONT_MEDIUM));
		global.rawset("middleCharWidth", new Double(dfp.measureText("W")));
		global.rawset("middleWordWidth", new Double(dfp.measureText("国")));
		global.rawset("middleHeight", new Double(DrawUtil.getFontHeight(dfp)));
		
		dfp.setTextSize(DrawUtil.getFontSize(DrawUtil.FONT_LARGE));
		global.rawset("largeCharWidth", new Double(dfp.measureText("W")));
		global.rawset("largeWordWidth", new Double(dfp.measureText("国")));
		global.rawset("largeHeight", new Double(DrawUtil.getFontHeight(dfp)));
		
		global.rawset("version", VERSION);
		global.rawset("channel", CHANNEL);
		global.rawset("platform", MOBILETYPE);
		global.rawset("clientChannel", "CLIENT");
		global.rawset("program", PROGRAM);
		global.rawset("fullMobileType", FULLMOBILETYPE);
		
		// Only the server names are published; getRealHttpAddr turns each name into its URL.
		global.rawset("appServer", APPSERVERNAME);
		global.rawset("payServer", PAYSERVERNAME);

		global.rawset("cupServer", CUPSERVERNAME);
		global.rawset("cupOTA", CUPOTANAME);
		
		scriptengine = new ScriptEngine();
		// LoadScript reaches the engine through getScriptEngine, that is through
		// activity.getClientengine(); if the activity does not yet hold this instance, the entry
		// script is skipped.
		LoadScript("programLua/entryconfig.hps");
	}

	public void exit() {
		// Runs only once while an activity is set; CupMobileActivity is cleared on every call.
		if (activity != null) {
			running = false;
			activity.finish();
			activity = null;
		}
		CupMobileActivity.ClearCupMobileActivity();
	}
	
	public void ReleaseSource()
	{
		
		// Requires start to have created the engine; afterwards getScriptEngine returns null, so
		// LoadScript and getLocalData do nothing.
		scriptengine.release();
		scriptengine = null;
	}

	public Screen getShowScreen() {
		return showScreen;
	}

	public void popMenu() {
		if (activity != null)
			activity.openOptionsMenu();
	}
	
	public synchronized void Goback() {
		// Clicks the first command labelled exactly "返回"; if there is none, nothing happens.
		if (showScreen != null)
		{
			Command[] cms = showScreen.getCommands();
		
			if (cms!= null)
			{
				for(int i=0;i<cms.length;i++)
				{
					if (cms[i].getLabel().equals("返回"))
					{
						cms[i].OnClick();
						break;
					}
				}
			}
		}
	}
	
	public void setInteractive(boolean interactive)
	{
		activity.baseview.setCanDispatchAction(interactive);
	}

	public synchronized void show(Screen screen) {
		if (screen==null||activity==null){
			return;
		}
		System.gc();
		// Input stays off after the swap; setInteractive(true) turns it back on.
		activity.baseview.setCanDispatchAction(false);
		Screen oldscr = showScreen;
		showScreen = screen;
		// The new screen builds its UI before its view is attached, and the old screen is hidden
		// only after the new one has focus.
		showScreen.viewshowUI();
		// Removes every child, including any web view opened by EditWebViewUI.
		activity.baseview.removeAllViews();
		RelativeLayout.LayoutParams  vparam = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		vparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		vparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		activity.baseview.addView(showScreen.getScreenview(), vparam);
		showScreen.InitialFocusUI();
		if (oldscr!=null)
			oldscr.viewhideUI();
		
		System.gc();
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// Multiplying by 100 in long before dividing keeps the integer percentage; for example
		// free 30 MB and total 120 MB gives 100*30/120 = 25.
		long p = (long) 100 * free / total;
		LogManager.info("ce", "**** " + free + ", " + total + ", " + p
				+ "% ***************");
	}
	
	public void threadExec(LuaClosure func,Object[] args){
		
			// Starts a new thread on each call; see CallBackThread.
			new CallBackThread(func, args).start();
		
	}

	/**
	 * 加载脚本.
	 * @param url
	 */
	public void LoadScript(String url)
	{
		try{
			ScriptEngine se = getScriptEngine();
			if (se!=null)
			{
				MidaRioPath hppath = FileUtil.TreatPath(url);
				// 未知类型按本地缓存处理
				if (hppath.type == MidaRioPath.PATH_NONE)
					hppath.type = MidaRioPath.PATH_RES;
				
				byte[]  data = streamEngine.getData(hppath.path, hppath.type);
				se.loadscript(data, true);
			}
		}catch(BaseException e){
			StringBuffer buf = new StringBuffer("提示界面生成异常：");
			buf.append(e.getMessage());
			this.doUiThread(null, SynUiThread.UISHOWALERT, buf.toString());
		}
	}

	
	/**
	 * 根据lua中的数据生成界面Screen对象，
	 */
	public Screen createForm(LuaTable screenobj)
	{
		Screen screen = null;
		// Returns null if there is no table or no activity.
		if (screenobj != null && activity != null)
		{
			screen = new Screen(activity);
			screen.setDataObject(screenobj);
		}
		return screen;
	}
	

	public Object getLocalData(String url){
		ScriptEngine se = getScriptEngine();
		if (se == null)
			return null;
		MidaRioPath hppath = FileUtil.TreatPath(url);
		if (hppath.type == MidaRioPath.PATH_NONE)
			hppath.type = MidaRioPath.PATH_RES;
		byte[]  data = streamEngine.getData(hppath.path, hppath.type);
		// Returns null both when there is no engine and when the path gives no data.
		if (data == null){
			return null;
		}else{
			return se.readData(data, true);
		}
		
	}

	public void showLog()
	{
	}
	public LuaTable getGlobal() {
		return global;
	}

	public void setGlobal(LuaTable global) {
		this.global = global;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}
	
	public void doUiThread(final UiAction ua,final byte type,final Object obj) {
		// Dropped after exit, once activity is null or running is false.
		if (activity!= null&&running)
			activity.runOnUiThread(new SynUiThread(ua,type,obj));
	}
	
	public void doAntiUiThread(final LuaClosure func,final Object[] obj){
		if (activity!= null&&running)
			activity.subthread.DoSubThread(func, obj);
	}

	class CallBackThread extends Thread {
		private LuaClosure func;

		private Object[] args;
		public CallBackThread(LuaClosure func,Object[] args) {
				
			this.func = func;
			this.args = args;
		}


		@Override
		public void run() {
			LogManager.debug("cbt", "start " + this);
			// Every Throwable becomes an alert, so a failing script does not end the thread
			// silently; the references are cleared afterwards.
			try {
				ScriptEngine se = getScriptEngine();
				if (func != null && se != null)
					se.execute(func, args);
			} catch (Throwable e) {
				doUiThread(null, SynUiThread.UISHOWALERT, "thread exec error: " + func + ", " + e);
		}
			func = null;
			args = null;
			LogManager.debug("cbt", "callback thread finished! " + this);
		}

	}
	
	/**
	 * 设置缓存数据
	 * 
	 * @param key
	 *            ：key名称
	 * @param data
	 *            ：保存的内容，为null时只删除
	 */
	public void saveGlobal(String key, Object data) {

		// A null data argument only deletes the key; Hashtable throws on a null key.
		if (hashGlobal.containsKey(key))
			hashGlobal.remove(key);
		if (data != null) {
			hashGlobal.put(key, data);
		}
	}

	public void ClearGlobal() {
		hashGlobal.clear();
	}

	
	/***
	 * 删除和写入都走此方法
	 * @param key
	 * @param data
	 */
	synchronized public void saveRMSData(String key, Object data) {
		if (activity==null)return;
		if (activity.preferences==null) return;
				
		SharedPreferences.Editor editor = activity.preferences.edit();

		// The key is removed and committed before the write, so data of any other type, such as an
		// Integer, leaves the key deleted.
		if (key != null) {// 删除数据
			editor.remove(key);
			editor.commit();
		}
		if (data != null) {// 按类型前缀存储数据
			boolean nodata = true;
			String tableString = null;
			if (data instanceof String) {
				tableString = RMS_STRING + (String) data;
				nodata = false;
			} else if (data instanceof LuaTable) {
				tableString = RMS_TABLE
						+ LuaTableUtil.luaTableToString((LuaTable) data);
				nodata = false;
			} else if (data instanceof Double) {
				
				tableString = RMS_NUMBER
						+ Double.toString(((Double) data).doubleValue());
				nodata = false;
			} else if (data instanceof Boolean) {
				if (((Boolean) data).booleanValue())
					tableString = "" + RMS_BOOLEAN + "true";
				else
					tableString = "" + RMS_BOOLEAN + "false";
				nodata = false;
			}

			if (nodata == false && tableString != null) {

				editor.putString(key, tableString);
				editor.commit();
			}
		}
	}
	
	public Object getGlobal(String key) {
		Object data = hashGlobal.get(key);
		// The first miss logs an error and stores nullObject; saveGlobal replaces the marker once
		// real data is saved.
		if (data==null){
			data = nullObject; 
			LogManager.error("ce", "getGlobal " + key + " 失败");
			
			this.saveGlobal(key, data);
		}
			
		if (data.equals(nullObject))
			data=null;
		return data;
	}

	synchronized public Object getRMSData(String key) {
		Object o = null;
		if (activity==null)return null;
		if (activity.preferences==null) return null;
		
		// 从本地获得存储数据
		if (activity.preferences.contains(key))
		{
			try {

				String result = activity.preferences.getString(key, "");
				// Values shorter than 2 characters return null; an empty string, saved as "s",
				// reads back as null.
				if (result == null || result.equals("") || result.length()<2) {
					return null;
				}

				char type = result.charAt(0);
				switch (type) {
				case RMS_BOOLEAN:
					// Any text other than "true" reads back as false.
					o = LuaState.toBoolean(result.substring(1).equals(
							"true") ? true : false);
					break;
				case RMS_NUMBER:
					o = new Double(Double.parseDouble(result
							.substring(1)));
					break;
				case RMS_STRING:
					o = result.substring(1);
					break;
				case RMS_TABLE:

					// Adding "data=" in front turns the stored table text into an assignment that
					// readData can parse.
					result = "data=" + result.substring(1);
					byte[] resp1;
					resp1 = result.getBytes("UTF-8");

					LogManager.debug("ce", new String(resp1, "UTF-8"));
					ScriptEngine se = getScriptEngine();
					if (se == null)
						return null;
					o = se.readData(resp1, false);
					break;
				default:
				}
				// An unknown prefix leaves o null, so nothing is cached; values that parse are
				// copied into hashGlobal, where getGlobal can find them.
				if ( o != null)
				{
					if (hashGlobal.containsKey(key))
						hashGlobal.remove(key);
					hashGlobal.put(key,o);
				}

			} catch (Exception e) {
				LogManager.error("ce", "getRMSData(" + key + ") error: "
						+ e.getMessage() + ", " + e);
				o = null;
			}
		}
		return o;
	}

	public void serverLog(String url,String data)
	{
	}
	
	

	public void callPhone(String phonenumber) {
		if (activity != null){
			// Intent.ACTION_CALL dials at once and needs the CALL_PHONE permission.
			Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ phonenumber));
			activity.startActivity(it);
		}
	}

	public void browse(String url,boolean close) {
		if (activity != null) {
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(it);
		}
		// The exit request goes through doUiThread, so it is dropped if there is no activity.
		if ( close )
			this.doUiThread(null, SynUiThread.EXIT, null);
	}
	

	public void ShowPwdUI(Object[] objs) {
		// The current screen is passed as the parent, and then show replaces it with the password
		// screen.
		PWDScreen pwdscreen = new PWDScreen(activity, showScreen, objs);
		pwdscreen.CreateViewUI();
		show(pwdscreen);
	}

	public void ShowAlertUI(String msg) {
		ErrorScreen errorScreen = new ErrorScreen(activity, showScreen, msg);
		errorScreen.CreateViewUI();
		show(errorScreen);
	}
	
	/** Each address may be set by the system property "sft." + its name; the constants are the defaults. */
	public  static void InitServerAddr()
	{
		
			// Each call builds a new table, so properties are read again.
			addrlist = new Hashtable<String, String>();

		addrlist.put(APPSERVERNAME, System.getProperty("sft." + APPSERVERNAME, APPSERVERURL));
	    
		addrlist.put(PAYSERVERNAME, System.getProperty("sft." + PAYSERVERNAME, PAYSERVERURL));
		
		addrlist.put(CUPSERVERNAME, System.getProperty("sft." + CUPSERVERNAME, CUPSERVERURL));
		
		addrlist.put(CUPOTANAME, System.getProperty("sft." + CUPOTANAME, CUPOTAURL));
	}
	
	public static String getRealHttpAddr(String name)
	{
		if (addrlist == null )
			InitServerAddr();
		// Returns null for an unknown name; for example "payserver" gives the property
		// sft.payserver, or PAYSERVERURL if it is not set.
		return addrlist.get(name);
	}
	class ServerLogThread extends Thread {
		
		
		public ServerLogThread() {
			// Runs at minimum priority; run has no body.
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
		}
	}
}
