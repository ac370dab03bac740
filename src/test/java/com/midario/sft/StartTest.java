/*
 * Checks what startup leaves once AppTestCase has waited for the first screen: the welcome view
 * replaced and the entry script's globals set.
 */
package com.midario.sft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.midario.client.ui.WelcomeScreenView;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void entryScriptShowsTheFirstScreen() {
		assertNotNull(engine.welcomeview);
		// the screen has replaced the welcome view
		assertEquals(1, activity.baseview.getChildCount());
		assertTrue(!(activity.baseview.getChildAt(0) instanceof WelcomeScreenView));
		assertEquals("欢迎使用手机支付", engine.getShowScreen().readProperty("welcome", "label"));
		// A global the entry script sets, present in the engine afterwards.
		assertTrue(global("DEFAULT_STYLE") != null);
	}
}
