/*
 * Shows a web page inside a Screen, under a top strip holding a progress bar, the page title and a
 * back button. CreateViewUI builds the widgets and wires the WebView callbacks, and
 * ArrangeAndSetItemsUI places them, so it must run afterwards. Links open inside this view.
 * JavaScript alert, confirm and prompt calls become native dialogs, and load progress and page
 * titles are fed into the strip. The return action steps back through page history, and the back
 * button returns to the screen given to the constructor.
 */
package com.midario.client.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midario.client.ClientEngine;
import com.midario.client.util.DrawUtil;

public class WebScreen extends Screen implements View.OnClickListener {
	
	/**
	 * Any link whose URL contains this string is neither loaded nor passed on, because
	 * shouldOverrideUrlLoading still reports it as handled.
	 */
	private static final String ignorehost = "http://m.baidu.com/xs";

	private WebView webview=null;
	private WebSettings ws=null;
	private Button backbt=null;
	private ProgressBar progress=null;
	private RelativeLayout controlC=null;

	/**
	 * Height in pixels of the control strip, shared by the progress bar and the title; the back
	 * button is a fixed 50 by 50.
	 */
	private int controlH=30;
	private Screen prescreen=null;
	public WebScreen(Context context,Screen prescreen) {
		super(context);
		hastitle=true;
		this.prescreen=prescreen;
	}

	@Override
	public void InitialFocusUI() {
		
	}

	@Override
	public void viewshowUI() {
		
	}

	@Override
	public synchronized void viewhideUI() {
		
	}

	/**
	 * Returns true only when the history had a page to go back to; webview is created in
	 * CreateViewUI, so that must run first.
	 */
	@Override
	public boolean ReturnActionUI() {
		boolean isret=false;
		if(webview.canGoBack())
		{
			webview.goBack();
			isret=true;
		}
		return isret;
	}


	@Override
	public void CreateViewUI() {
		super.CreateViewUI();
		
		// A horizontal bar with a 0 to 100 range, driven by onProgressChanged.
		progress=new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progress.setIndeterminate(false);
		progress.setPadding(5, 5, 5, 5);
		
		backbt=new Button(context);
		backbt.setText("back");
		backbt.setOnClickListener(this);
		
		controlC=new RelativeLayout(context);
		
		webview=new WebView(context);
		ws=webview.getSettings();
	    ws.setAllowFileAccess(true);
	    ws.setJavaScriptEnabled(true);
	    ws.setBuiltInZoomControls(true);
		
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url)
			{
				Log.i("webscreen", "url:"+url);
				// Loading the URL here keeps navigation in this view, and returning true tells the
				// WebView the link was handled. The bar is shown again because updateProgress
				// hides it at 100.
				if(ignorehost==null||!url.contains(ignorehost))
				{
					view.loadUrl(url);
					progress.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
		// Pages can call demo.clickOnAndroid(str), which only stores str in this object's field.
		webview.addJavascriptInterface(new Object(){
			public String testmm="";
			public void clickOnAndroid(String str)
			{
				testmm=str;
			}
		}, "demo");
		// Each dialog callback returns true to replace the WebView's own dialog, so it must settle
		// the JsResult through confirm or cancel, or the page's script stays waiting.
		webview.setWebChromeClient(new WebChromeClient(){
			   @Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示对话框");
				builder.setMessage(message);
			    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		result.confirm();
			    	}
			    });
			    // Not cancelable, so the result is settled only by the OK button.
			    builder.setCancelable(false);
			    builder.create();
			    builder.show();
			    return true;
			}
		    @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		    	AlertDialog.Builder builder=new AlertDialog.Builder(context);
		    	builder.setTitle("带选择的对话框");
		    	builder.setMessage(message);
		    	builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		result.confirm();
		    		}
		    	});
		    	// The cancel button settles the confirm as false.
		    	builder.setNeutralButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		result.cancel();
		    		}
		    	});
		    	builder.setCancelable(false);
		    	builder.create();
		    	builder.show();
		    return true;}
		    @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
		    {AlertDialog.Builder builder=new AlertDialog.Builder(context);
		    	builder.setTitle("带输入的对话框 ");
		    	builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		String value = "hehe";
		    		result.confirm(value);}
		    	});
		    	builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    		result.cancel();
		    		}
		    	});
		    	// Dismissing the prompt without a button still settles the result as cancelled.
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		public void onCancel(DialogInterface dialog) {
		    		result.cancel();
		    		}
		    	});
		    	builder.create();
		    	builder.show();
		    	return true;
		    }
		    @Override
			public void onProgressChanged(WebView view, int newProgress) {
		    	// newProgress runs from 0 to 100; updateProgress hides the bar when it reaches
		    	// 100.
		    	updateProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
			   @Override
			public void onReceivedTitle(WebView view, String title) {
				setTitle(title);
				super.onReceivedTitle(view, title);
			}
		});
	}
	
	public void setTitle(String title)
	{
		titleview.setText(title);
	}
	
	public void updateProgress(int p)
	{
		progress.setProgress(p);
		// INVISIBLE keeps the bar's space in the layout, so the strip does not reflow.
		if(p==100)
			progress.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void ArrangeAndSetItemsUI() {
		ChildCountId=1;
		int sw=ClientEngine.getClientEngine().getScreenWidth();
		controlC.setId(getCanUseId());
		// The strip spans the full screen width at the top of screenview.
		RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(sw, controlH);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		screenview.addView(controlC,param);
		
		progress.setId(getCanUseId());
		// The progress bar and title share the top-left cell and overlap, leaving 50 pixels on the
		// right for the back button; with sw of 480, both are 430 wide.
		param=new RelativeLayout.LayoutParams(sw-50,controlH);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		controlC.addView(progress, param);
		
		titleview.setId(getCanUseId());
		param=new RelativeLayout.LayoutParams(sw-50, controlH);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		controlC.addView(titleview, param);
		
		backbt.setId(getCanUseId());
		param=new RelativeLayout.LayoutParams(50, 50);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		controlC.addView(backbt, param);
		
		if(webview!=null)
		{
			webview.setId(getCanUseId());
			param=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// The web view fills the space below the strip; the BELOW rule relies on controlC's id
			// being set above.
			param.addRule(RelativeLayout.BELOW,controlC.getId());
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			screenview.addView(webview, param);
		}
	}

	@Override
	protected TextView CreateTitleViewUI(Context context) {
		TextView titleview=new TextView(context);
		titleview.setGravity(Gravity.CENTER_VERTICAL);
		titleview.setTextSize(DrawUtil.getFontSize(8));
		titleview.setTextColor(Color.WHITE);
		titleview.setShadowLayer(5, 1, 2, Color.GRAY);
		titleview.setPadding(20,0,0, 0);
		return titleview;
	}
	
	/**
	 * 请求加载URL
	 * @param url
	 */
	public void LoadUrlUI(String url)
	{
		// Ignored if CreateViewUI has not yet created the web view.
		if(webview!=null)
			webview.loadUrl(url);
	}

	@Override
	public void onClick(View v) 
	{	
		// Does nothing when no previous screen was given.
		if(v==backbt)
		{
			if(prescreen!=null)
				ClientEngine.getClientEngine().show(prescreen);
		}
	}
}
