/*
 * Hosts an embedded browser below a title strip and routes named actions out of page navigation.
 * The constructor puts a horizontal progress bar and a title label inside the strip, then places
 * the browser below it. Each navigation request is checked against the names in actionlist. A
 * match with a closure hands the parsed query parameters to the client engine instead of loading
 * the page. Progress and title callbacks feed updateProgress and setTitle, and JavaScript alert,
 * confirm and prompt calls appear as native dialogs.
 */
package com.midario.sft;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.util.DrawUtil;
import com.midario.client.util.StreamEngine;

import java.util.Enumeration;
import java.util.Hashtable;

import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

public class MyWebView extends RelativeLayout {
	protected Activity ac = null;
	private WebView webview = null;
	private WebSettings websettings =null;
	private ProgressBar progress = null;

	private RelativeLayout controlC = null;
	private TextView  titleview	 = null;
	/**
	 * Set from outside. While it is null, every navigation loads normally. Its keys are matched as
	 * substrings anywhere in the requested URL.
	 */
	public Hashtable<String,LuaClosure> actionlist;
	public MyWebView(Notepadv3 activity) {
		super(activity);
		ac = activity;
		
		// The strip is as wide as activity.getWidth() reports and 25 pixels high. The browser then
		// fills all the space left below it.
		int sw = activity.getWidth();

		int titleH = 25;
		Bitmap titlebg = null;		
		//header
		byte[] imgdata = StreamEngine.getFromPackage("programLua/images/topbg.png",ac);
		// If the image is missing, the strip simply has no background and construction still
		// succeeds.
		if(imgdata != null)
			titlebg = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
		
		controlC = new RelativeLayout(activity);
		if(titlebg != null){
			BitmapDrawable btb = new BitmapDrawable(titlebg);
			controlC.setBackgroundDrawable(btb);
		}
		// The id lets the browser's BELOW rule refer to the strip. The progress bar and the title
		// share the strip's top-left corner, so the label draws over the bar.
		controlC.setId(1);
		LayoutParams param = new LayoutParams(sw,titleH);
	    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    addView(controlC,param);
	    
	    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
	    progress.setIndeterminate(false);
	    progress.setPadding(5, 5, 5, 5);
	    progress.setId(2);
		LayoutParams param1 = new LayoutParams(sw,titleH);
	    param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    controlC.addView(progress, param1);
		
		//title text
		titleview = new TextView(activity);
		titleview.setId(3);
		titleview.setGravity(Gravity.CENTER_VERTICAL);
		titleview.setTextSize(DrawUtil.getFontSize(8));
		titleview.setTextColor(Color.WHITE);
		titleview.setShadowLayer(5F, 1F, 2F, Color.GRAY);
		titleview.setPadding(20,0,0,0);
		
	    LayoutParams param2 = new LayoutParams(sw,titleH);
	    param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    param2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    controlC.addView(titleview, param2);
	    

		createWebView();
		if(webview != null){
			webview.setId(4);
			// The browser matches the parent's size but is placed below the strip, so in effect it
			// takes the area under the strip.
			LayoutParams param3 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		    param3.addRule(RelativeLayout.BELOW,controlC.getId());
		    param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    addView(webview,param3);
		}

	}
	
	protected TextView CreateTitleViewUI(){
		TextView titleview = new TextView(ac);
		return titleview;
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void createWebView(){
		webview = new WebView(ac);
		websettings = webview.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setSupportZoom(true); 
		websettings.setBuiltInZoomControls(true);
		//web事务控制
		WebViewClient wvc = new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("webview", url);
				if(MyWebView.this.actionlist != null){
					Enumeration<String> actionname = MyWebView.this.actionlist.keys();
					
					// Hashtable key order is unspecified. When several names occur in one URL, the
					// first one enumerated that has a closure handles it.
					while(actionname.hasMoreElements()){
						String an = actionname.nextElement();
						Log.i("webview an:",an);
						if(url.contains(an)){
							// Parameters are taken from the text after the first occurrence of the
							// name, with a leading '?' dropped.
							int startindex = url.indexOf(an);
							LuaTable paramdata = null;
							String params =url.substring(startindex + an.length());
							if(params != null && params.startsWith("?")) params = params.substring(1);
							// Example: name "pay" and URL ".../pay?id=7&q=" leave "id=7&q=". The
							// part "id=7" stores id as the string "7", and "q=" is skipped because
							// it ends with '='. Parts with no '=' or starting with '=' are also
							// skipped, and "a=b=c" stores a as "b=c". A remainder of one character
							// or less builds no table.
							if(params != null && params.length() > 1){
								String[] list = params.split("&");
								if(list != null){
									paramdata = new LuaTableImpl();
									for(int i = 0;i < list.length;i++){
										if(!list[i].contains("=") || list[i].startsWith("=") || list[i].endsWith("=")) continue;
										int equalindex = list[i].indexOf("=");
										String key = list[i].substring(0,equalindex);
										String value = list[i].substring(equalindex+1);
										paramdata.rawset(key, value);
									}
								}
							}
							// Without a parameter table, the closure gets null arguments.
							// Returning true stops the WebView from loading the URL, and the
							// closure is handed to doAntiUiThread instead. A matched name with no
							// closure keeps searching.
							LuaClosure func = MyWebView.this.actionlist.get(an);
							Object[] data =null;
							if(paramdata != null){
								data = new Object[1];
								data[0] = paramdata;
							}
							if(func != null){
								ClientEngine.getClientEngine().doAntiUiThread(func, data);
								return true;
							}
						}

					}
					
				}
				// URLs that no action handles show the progress bar again. Returning false lets
				// the WebView load them itself.
				progress.setVisibility(View.VISIBLE);
				return false;
			}
		};
		
		WebChromeClient wcc = new WebChromeClient(){
		    // Returning true tells the WebView that the dialog is handled here. The alert cannot
		    // be cancelled, so OK is its only exit, and it confirms the result.
		    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    	
		          new AlertDialog.Builder(ac)
		             .setTitle("title1")
		             .setMessage(message)
		             .setPositiveButton(android.R.string.ok,
		                   new AlertDialog.OnClickListener() {
		                      public void onClick(DialogInterface dialog, int which) {
		                          result.confirm();
		                      }
		                   })
		              .setCancelable(false)
		              .create()
		              .show();
		          return true;
		        };
		        // OK maps to confirm, while the cancel button and dismissal both map to cancel, so
		        // the page's call never stays pending.
		        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		          new AlertDialog.Builder(ac)
		             .setTitle("title2")
		             .setMessage(message)
		             .setPositiveButton(android.R.string.ok,
		                   new AlertDialog.OnClickListener() {
		                      public void onClick(DialogInterface dialog, int which) {
		                          result.confirm();
		                      }
		                   })
		             .setNegativeButton(android.R.string.cancel,
		                   new DialogInterface.OnClickListener() {
		                      public void onClick(DialogInterface dialog, int which) {
		                          result.cancel();
		                      }
		                  })
		             .setOnCancelListener(
		                new DialogInterface.OnCancelListener() {
		                    public void onCancel(DialogInterface dialog) {
		                        result.cancel();
		                    }
		                })
		             .create()
		             .show();
		          return true;
		        };
		        // No message or input field is shown, so OK always answers with the page's default
		        // value. Cancel and dismissal answer as cancelled.
		        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
		          new AlertDialog.Builder(ac)
		              .setTitle("title2")
		              .setPositiveButton(android.R.string.ok,
		                new AlertDialog.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                       result.confirm(defaultValue);
		                   }
		                })
		              .setNegativeButton(android.R.string.cancel,
		                new AlertDialog.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int whichButton) {
		                       result.cancel();
		                   }
		                })
		              .setOnCancelListener(
		                new DialogInterface.OnCancelListener() {
		                    public void onCancel(DialogInterface dialog) {
		                        result.cancel();
		                    }
		                })
		              .show();
		          return true;
		        };
		        
		        // Progress arrives in the range 0 to 100 and drives the bar in the strip.
		        public void onProgressChanged(WebView view, int newProgress) {
		            MyWebView.this.updateProgress(newProgress);
		            super.onProgressChanged(view, newProgress);
		        }
		        
		        public void onReceivedTitle(WebView view, String title) {
		            // The page title replaces the label text each time the WebView reports a
		            // title.
		            MyWebView.this.setTitle(title);
		            super.onReceivedTitle(view, title);
		        }
		        
		        
		};
		
		webview.setWebViewClient(wvc);
		webview.setWebChromeClient(wcc);
		
	}
	
	
	public void setTitle(String title)
	{
		titleview.setText(title);
	}
	
	public void updateProgress(int newProgress)
	{
		this.progress.setProgress(newProgress);
		// At 100 the bar hides. It shows again when a navigation falls through to a normal load or
		// when ReSetWebView runs.
		if(newProgress == 100){
			this.progress.setVisibility(View.INVISIBLE);
		}
	}
   
	/**
	 * Loads the URL directly without action-name matching, since loads started by code do not pass
	 * through shouldOverrideUrlLoading.
	 */
	public void loadUrl(String url)
	{
		webview.loadUrl(url);
	}
	
	/**
	 * Shows the progress bar, clears cache including disk files, form data, history, find-in-page
	 * highlights and the current display, and removes child views. It does not load a new page, so
	 * loadUrl must follow.
	 */
	public void ReSetWebView(){
		progress.setVisibility(View.VISIBLE);
		webview.clearDisappearingChildren();
		webview.clearMatches();
		webview.clearCache(true);
		webview.clearFormData();
		webview.clearHistory();
		webview.clearView();
		
		webview.removeAllViews();
	}
	
}
