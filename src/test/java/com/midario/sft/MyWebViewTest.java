/*
 * Drives util.HpWap from Lua and checks the WebView page it lays over the current screen, as the
 * second child of the activity's base view. Robolectric shadows give the test the page's
 * WebViewClient and WebChromeClient, so it can call them as the WebView would. The first test
 * covers opening, action URLs, clearing and closing. The second checks that the page's JavaScript
 * prompt and confirm dialogs answer their results when confirmed or dismissed.
 */
package com.midario.sft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyWebViewTest extends AppTestCase {

	@Test
	public void hpWapShowsThePageRunsItsActionsAndCloses() throws Exception {
		// Kept so that, after close, the test can check that this same view is again the only
		// child.
		View screen = activity.baseview.getChildAt(0);
		// Each action pairs a URL name with a Lua function; a URL naming pay.do calls it with the
		// query parameters, so a=1&b=2 makes paid 1/2.
		lua("util.HpWap('open', 'http://127.0.0.1/shop', {{name = 'pay.do', func = function(p) paid = p.a .. '/' .. p.b end}})");
		await("the web view", () -> activity.baseview.getChildCount() == 2);
		WebView page = (WebView) activity.baseview.getChildAt(1).findViewById(4);
		assertEquals("http://127.0.0.1/shop", shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();
		// an action's URL runs its function with the query as a table and is not loaded
		assertTrue(client.shouldOverrideUrlLoading(page, "http://127.0.0.1/pay.do?a=1&b=2"));
		await("the action", () -> "1/2".equals(global("paid")));
		// A URL that names no action returns false, leaving the WebView to load it itself.
		assertFalse(client.shouldOverrideUrlLoading(page, "http://127.0.0.1/next"));

		lua("util.HpWap('clear')");
		// clear is seen through the shadow's record of clearHistory being called.
		await("the reset", () -> shadowOf(page).wasClearHistoryCalled());
		lua("util.HpWap('close')");
		await("the screen back", () -> activity.baseview.getChildCount() == 1);
		assertSame(screen, activity.baseview.getChildAt(0));
	}

	@Test
	public void pageDialogsAnswerThePageWhenConfirmedOrDismissed() throws Exception {
		lua("util.HpWap('open', 'http://127.0.0.1/shop', {})");
		await("the web view", () -> activity.baseview.getChildCount() == 2);
		WebView page = (WebView) activity.baseview.getChildAt(1).findViewById(4);
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		List<JsResult> answered = new ArrayList<>();
		// Each answered result is added to the list, which lets await see when the dialog has
		// answered.
		JsPromptResult prompt = new JsPromptResult(answered::add);
		// onJsPrompt returns true because the app shows its own dialog; clicking OK unchanged
		// answers with the default value li.
		assertTrue(chrome.onJsPrompt(page, "http://127.0.0.1/shop", "name?", "li", prompt));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("the prompt's answer", () -> answered.contains(prompt));
		assertTrue(prompt.getResult());
		assertEquals("li", prompt.getStringResult());

		JsResult confirm = new JsResult(answered::add);
		assertTrue(chrome.onJsConfirm(page, "http://127.0.0.1/shop", "pay?", confirm));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Lets the dialog finish showing before the back key reaches it.
		shadowOf(Looper.getMainLooper()).idle();
		// A back-key press and release dismisses the dialog, which must cancel the confirm rather
		// than confirm it.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		await("the confirm's answer", () -> shadowOf(confirm).wasCancelled());
	}
}
