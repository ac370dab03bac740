/*
 * Drives screens that Lua scripts build in the started app and checks the Android views, dialogs
 * and handler calls they produce. Most scripts that build or change a screen run through
 * luaOnWorker, and because views and handlers update asynchronously, checks wait through await
 * until the screen id, the log text or a view state arrives. The LOG prelude gives each script a
 * global log string that handlers extend through L, so the order of handler calls is compared as
 * one string. find walks a view tree to locate views by text or predicate, and items gives the
 * views of the shown screen's container.
 */
package com.midario.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.midario.client.util.ImageEngine;
import com.midario.sft.AppTestCase;
import com.midario.sft.Notepadv3;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.krka.kahlua.vm.JavaFunction;

/** The ui and scrLib jobs, each driven by a Lua script in the started app. */
public class ScreenJobsTest extends AppTestCase {
	/**
	 * Each script starts with an empty log, and L appends tostring of its argument and a comma, so
	 * a nil argument shows as nil and calls read back in order.
	 */
	private static final String LOG = "log = '' function L(x) log = log .. tostring(x) .. ',' end ";

	private Screen shown() {
		return engine.getShowScreen();
	}

	/**
	 * The more text is spliced in before the container key, so it must be empty or end with a
	 * comma; the wait ends once the shown screen has the given id.
	 */
	private void show(String id, String items, String more) throws Exception {
		luaOnWorker(LOG + "s = scrLib.create({id='" + id + "', " + more + " container={type='Container', id='c', items={" + items + "}}}) ui.show(s)");
		await("screen " + id, () -> shown() != null && id.equals(shown().id));
	}

	private void awaitLog(String expected) {
		await("log " + expected, () -> expected.equals(global("log")));
	}

	/** Idles the UI, then waits until the worker has run everything queued so far. */
	private void flush() throws Exception {
		await("idle", () -> true);
		luaOnWorker("");
	}

	private static View find(View v, String text) {
		return find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
	}

	/**
	 * Pre-order depth-first search that returns the first match or null; only ViewGroups are
	 * descended into.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), p);
			if (r != null)
				return r;
		}
		return null;
	}

	private ViewGroup items() {
		return (ViewGroup) shown().container.getAddView();
	}

	/**
	 * An Android Dialog acts on back at the key up that follows its key down, so both events are
	 * sent.
	 */
	private static void back(Dialog d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Only a key down is sent, straight to the activity's onKeyDown, so no open dialog receives
	 * it.
	 */
	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The timer threads alive now. */
	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<>();
		// java.util.Timer names its threads Timer- followed by a number, so these are the running
		// threads named that way.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.isAlive())
				timers.add(t);
		return timers;
	}

	@Test
	public void screenFromATableShowsEveryItemClassAndRunsItsHandlers() throws Exception {
		show("all", "{type='StringItem', id='s1', style='title', label='a|b', mode='newline', onshow=function(id) L('on'..id) end, onhide=function(id) L('off'..id) end},"
				+ "{type='TextField', id='t', text='abc', itemWidth=100, itemHeight=40},"
				+ "{type='ChoiceItem', id='cb', label='check', checked=true},"
				+ "{type='ChoiceItem', id='r', label='radio', groupName='g', choiseType=2},"
				+ "{type='SelectList', id='sl', itemWidth=100, itemHeight=40, selectitems={{'A','1','k'}}},"
				+ "{type='FilterSelectList', id='fl', itemWidth=100, itemHeight=40, selectitems={{'B','2','k'}}, keyList={{'K','k'}}},"
				+ "{type='FilterSelectList', id='empty', itemWidth=100, itemHeight=40},"
				+ "{type='ImageItem', id='img', itemWidth=100, itemHeight=40, images={'/programLua/images/dl.png'}},"
				+ "{type='Table', id='tb', rows={{items={{type='StringItem', id='cell', label='cell'}}}}},"
				+ "{type='Ticker', id='tk', itemWidth=200, itemHeight=30, texts={'t1','t2'}},"
				+ "{type='HpProgressBar', id='pb', itemWidth=100, itemHeight=20}",
				"titlebar={titlename='标题'}, choiceGroups={{groupName='g', type='radio'}},"
				+ " onload=function() L('load') end, onshow=function() L('show') end, onhide=function() L('hide') end, onunload=function() L('unload') end,"
				+ " toolbar={type='Container', id='tool', itemHeight=40, items={{type='StringItem', id='ok', label='确定', interactive=true}}},");
		Screen s = shown();
		assertNotNull(find(s.getScreenview(), "标题"));
		ViewGroup c = items();
		StringBuilder kinds = new StringBuilder();
		for (int i = 0; i < c.getChildCount(); i++)
			kinds.append(c.getChildAt(i).getClass().getSimpleName()).append(' ');
		// One child view per item in item order; both FilterSelectList items, with and without
		// select items, are Buttons.
		assertEquals("HPStringView EditText CheckBox CheckButton Spinner Button Button HPStringView TableLayout HPButtonView ProgressBar ", kinds.toString());
		TextView label = (TextView) c.getChildAt(0);
		// The | in the label becomes a line break.
		assertEquals("a\nb", label.getText().toString());
		assertEquals(0xff1e3a5f, label.getCurrentTextColor()); // DEFAULT_STYLE's "title"
		assertEquals("abc", ((TextView) c.getChildAt(1)).getText().toString());
		assertTrue(((CompoundButton) c.getChildAt(2)).isChecked());
		assertEquals("B", ((TextView) c.getChildAt(5)).getText().toString());
		Object image = s.getImage(null, "/programLua/images/dl.png", 100, 40);
		// The image is loaded from the path, not ImageEngine's no-image placeholder.
		assertTrue(image != null && image != ImageEngine.getNoimg());
		assertNotNull(find(c.getChildAt(8), "cell"));
		// The ticker joins its texts with line breaks and repeats the first one after the last.
		assertEquals("t1\nt2\nt1", ((TextView) c.getChildAt(9)).getText().toString());
		assertNotNull(find(s.toolbar.getAddView(), "确定"));
		assertEquals(40, s.toolbar.getAddView().getHeight());
		// Screen onload, then screen onshow, then the item's onshow with its id.
		awaitLog("load,show,ons1,");

		luaOnWorker("ui.hide(s) scrLib.release(s) ui.show(scrLib.create({id='next', container={type='Container', items={}}}))");
		// Hiding and releasing add hide, unload and the item's onhide, and the released screen is
		// left with no container.
		awaitLog("load,show,ons1,hide,unload,offs1,");
		assertNull(s.container);
	}

	@Test
	public void propertiesAreReadBackSetAndValidated() throws Exception {
		show("p", "{type='TextField', id='name', hint='h', itemWidth=100, itemHeight=40},"
				+ "{type='TextField', id='amt', fieldType='DECIMAL', itemWidth=100, itemHeight=40},"
				+ "{type='TextField', id='mail', fieldType='EMAILADDR', itemWidth=100, itemHeight=40},"
				+ "{type='StringItem', id='l', label='old'}, {type='ChoiceItem', id='cb', label='c'},"
				+ "{type='ChoiceItem', id='r1', label='r1', value='1', groupName='g', choiseType=2},"
				+ "{type='ChoiceItem', id='r2', label='r2', value='2', groupName='g', choiseType=2},"
				+ "{type='SelectList', id='sl', itemWidth=100, itemHeight=40, selectitems={{'A','1','ka'},{'B','2','kb'}}}",
				"choiceGroups={{groupName='g', type='radio'}},");
		ViewGroup c = items();
		c.getChildAt(0).requestFocus();
		((EditText) c.getChildAt(0)).setText("张三");
		((EditText) c.getChildAt(1)).setText("12.345");
		luaOnWorker("text = scrLib.readProperty(s, 'name', 'text') amount = scrLib.readProperty(s, 'amt', 'text')"
				+ " focus = scrLib.getFocusedItem(s) valid1 = scrLib.validator(s)"
				+ " scrLib.setProperty(s, 'mail', 'text', 'a@b.cn') valid2 = scrLib.validator(s)"
				+ " scrLib.setProperty(s, 'l', 'label', 'new') scrLib.setProperty(s, 'name', 'hint', 'h2')"
				+ " scrLib.setProperty(s, 'cb', 'checked', true) scrLib.setProperty(s, 'g', 'selectedValues', '2')"
				+ " scrLib.setProperty(s, 'sl', 'selectedIndex', 1) scrLib.setProperty(s, 'r1', 'visibility', 1) scrLib.statechange(s)");
		assertEquals("张三", global("text"));
		assertEquals("12.34", global("amount"));
		// The DECIMAL field keeps two decimals, so 12.345 is read and shown as 12.34.
		assertEquals("12.34", ((TextView) c.getChildAt(1)).getText().toString());
		assertEquals("name", global("focus"));
		assertEquals(false, global("valid1"));
		assertEquals(true, global("valid2"));
		// Changes made on the worker reach the views asynchronously, so the test waits for the
		// checkbox before checking the rest.
		await("the new values", () -> ((CompoundButton) find(c, "c")).isChecked());
		lua("label = scrLib.readProperty(s, 'l', 'label') hint = scrLib.readProperty(s, 'name', 'hint')"
				+ " checked = scrLib.readProperty(s, 'cb', 'checked') group = scrLib.readProperty(s, 'g', 'selectedValues')"
				+ " value = scrLib.readProperty(s, 'sl', 'selectedValue')");
		assertEquals("new", global("label"));
		assertNotNull(find(c, "new"));
		assertEquals("h2", ((EditText) c.getChildAt(0)).getHint().toString());
		assertEquals("h2", global("hint"));
		assertEquals(true, global("checked"));
		// Setting selectedValues of group g to 2 selects r2, whose value is 2.
		assertEquals("2", global("group"));
		assertTrue(((CompoundButton) find(c, "r2")).isChecked());
		assertEquals("2", global("value"));
		// selectedIndex counts from 0: 1 selects the second entry, B, whose value is 2.
		assertEquals(1, ((Spinner) c.getChildAt(6)).getSelectedItemPosition());
		assertNull(find(c, "r1")); // hidden by visibility and re-laid out by statechange
	}

	@Test
	public void propertiesOfAScreenWithoutItsContainerAreNil() throws Exception {
		// bare has no container and gone loses its container on release; setProperty and
		// readProperty on them run through to done, both reads give nil, and screen p stays shown.
		show("p", "", "");
		lua("bare = scrLib.create({id='bare'}) scrLib.setProperty(bare, 'l', 'label', 'x') v1 = scrLib.readProperty(bare, 'l', 'label')"
				+ " gone = scrLib.create({id='gone', container={type='Container', items={{type='StringItem', id='l', label='a'}}}})"
				+ " scrLib.release(gone) scrLib.setProperty(gone, 'l', 'label', 'x') v2 = scrLib.readProperty(gone, 'l', 'label') done = true");
		assertEquals("p", shown().id);
		assertEquals(true, global("done"));
		assertNull(global("v1"));
		assertNull(global("v2"));
	}

	@Test
	public void commandsAndItemHandlersRunOnTheWorker() throws Exception {
		// onWorker pushes whether the calling thread is a Notepadv3.SubThread and returns 1, the
		// number of values it pushed.
		scripts().getEnvironment().rawset("onWorker", (JavaFunction) (frame, n) -> {
			frame.push(Thread.currentThread() instanceof Notepadv3.SubThread);
			return 1;
		});
		show("cmd", "{type='StringItem', id='btn', label='按钮', interactive=true, onclick=function(id) L(id .. tostring(onWorker())) end},"
				+ "{type='TextField', id='t', itemWidth=100, itemHeight=40, commands={{label='清除', id='clear', onclick=function(id) L(id) end}},"
				+ " oninput=function(id, s) return s ~= 'x' end, onvaluechange=function(id, v) L(id .. '=' .. v) end},"
				+ "{type='SelectList', id='sl', itemWidth=100, itemHeight=40, selectitems={{'A','1','ka'},{'B','2','kb'}},"
				+ " onselectedchange=function(id) L(id .. scrLib.readProperty(s, id, 'selectedValue')) end}",
				"commands={{label='保存', id='save', onclick=function(id) L(id .. tostring(onWorker())) end}},");
		// Showing the screen already fires onselectedchange once, for the first entry with value
		// 1.
		awaitLog("sl1,");
		ViewGroup c = items();
		EditText t = (EditText) c.getChildAt(1);
		t.requestFocus();
		lua("scrLib.popMenu(s)");
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The menu holds the screen's save command first, then the text field's clear command.
		assertEquals(2, menu.size());
		assertEquals("保存", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(1));
		awaitLog("sl1,clear,");
		activity.onOptionsItemSelected(menu.getItem(0));
		awaitLog("sl1,clear,savetrue,");
		t.setText("ab");
		t.append("x");
		// oninput returns false for the appended x, so the append is refused and the text stays
		// ab.
		assertEquals("ab", t.getText().toString());
		c.getChildAt(0).requestFocus();
		c.getChildAt(0).performClick();
		// t=ab is logged ahead of btntrue, so the field's value change reaches the worker before
		// the button's click; each true shows a handler ran on the worker thread.
		awaitLog("sl1,clear,savetrue,t=ab,btntrue,");
		((Spinner) c.getChildAt(2)).setSelection(1);
		awaitLog("sl1,clear,savetrue,t=ab,btntrue,sl2,");
	}

	@Test
	public void backKeyFiresTheReturnCommandOrClosesTheDialog() throws Exception {
		show("b", "", "commands={{label='返回', onclick=function() L('back') end}},");
		luaOnWorker("scrLib.showDialog(s, {type='Container', id='showalert', items={{label='提示'},{label='内容'}}, commands={{label='确定'}}})");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// With the dialog open the activity's back fires nothing; flush lets any queued handler
		// run before the empty log is checked.
		back();
		flush();
		assertEquals("", global("log"));
		back(d);
		flush();
		assertFalse(d.isShowing());
		// With no dialog left, back fires the screen's 返回 command.
		back();
		awaitLog("back,");
	}

	@Test
	public void alertListWaitingAndCustomDialogs() throws Exception {
		show("dlg", "", "");
		luaOnWorker("scrLib.showDialog(s, {type='Container', id='showalert', items={{label='提示'},{label='确认支付?'}},"
				+ " commands={{label='确定', id='yes', onclick=function(id) L(id) end}, {label='取消'}}})");
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认支付?", shadowOf(a).getMessage().toString());
		// The first command becomes the positive button and the second the negative one; a command
		// without onclick still gets a button.
		assertEquals("取消", a.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitLog("yes,");
		assertFalse(a.isShowing());

		luaOnWorker("scrLib.showDialog(s, {type='Container', id='listselectlayer', items={{label='选择银行'},"
				+ " {items={{label='工行', id='icbc', onclick=function(id) L(id) scrLib.removeDialog(s) end}, {label='建行', id='ccb'}}}}})");
		// For listselectlayer the first item gives the title and the second item's items give the
		// rows.
		Dialog list = ShadowDialog.getLatestDialog();
		assertEquals("选择银行", shadowOf(list).getTitle().toString());
		ListView rows = (ListView) find(list.getWindow().getDecorView(), x -> x instanceof ListView);
		assertEquals(2, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		// icbc's onclick logs and then calls removeDialog, which closes the list.
		awaitLog("yes,icbc,");
		await("the list closes", () -> !list.isShowing());

		luaOnWorker("scrLib.showDialog(s, {type='Container', id='showwaiting', itemWidth=200, itemHeight=50, items={{type='StringItem', label='请稍候'}}})");
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertNotNull(find(waiting.getWindow().getDecorView(), "请稍候"));
		back(waiting);
		// Back leaves the waiting dialog open; removeDialog with 101 then closes it.
		assertTrue(waiting.isShowing());
		luaOnWorker("scrLib.removeDialog(s, 101)");
		await("the waiting dialog closes", () -> !waiting.isShowing());

		// The dialog with id mine is built from its items, and setProperty reaches the item inside
		// it.
		luaOnWorker("scrLib.showDialog(s, {type='Container', id='mine', itemWidth=200, itemHeight=80, items={{type='StringItem', id='m', label='自定义'}}})"
				+ " scrLib.setProperty(s, 'm', 'label', '已改')");
		Dialog custom = ShadowDialog.getLatestDialog();
		await("the custom dialog", () -> find(custom.getWindow().getDecorView(), "已改") != null);
		luaOnWorker("scrLib.removeDialog(s)");
		await("the custom dialog closes", () -> !custom.isShowing());
	}

	@Test
	public void pinKeypadGivesTheHashedPinAndReturns() throws Exception {
		show("pay", "", "");
		luaOnWorker("ui.showPwd({title='支付密码', msg='请输入'}, 6, function(r, pin, n) L(r) L(pin) L(n) end)");
		await("the keypad", () -> shown() instanceof PWDScreen);
		View keypad = shown().getScreenview();
		assertNotNull(find(keypad, "支付密码"));
		for (String key : new String[] { "1", "2", "9", "C", "3" })
			find(keypad, key).performClick();
		// C removed only the 9, so three digits remain, as the three stars and the count 3 in the
		// log show.
		assertNotNull(find(keypad, "***"));
		find(keypad, "OK").performClick();
		// The callback gets ok, the PIN hashed as uppercase hex, and the number of digits; then
		// the keypad gives way to the screen it covered.
		awaitLog("ok,202CB962AC59075B964B07152D234B70,3,");
		assertEquals("pay", shown().id);
	}

	@Test
	public void scriptErrorShowsTheErrorScreenWhoseButtonReturns() throws Exception {
		show("e", "", "");
		lua("function boom() local t = nil t.x = 1 end");
		// boom indexes nil, and when doAntiUiThread runs it, that error opens the ErrorScreen.
		engine.doAntiUiThread(scripts().getFunction("boom"), null);
		await("the error screen", () -> shown() instanceof ErrorScreen);
		assertNotNull(find(shown().getScreenview(), "脚本解析或执行错误"));
		// The return button's text has a space on each side, which find matches exactly.
		find(shown().getScreenview(), " 返回 ").performClick();
		assertEquals("e", shown().id);
	}

	@Test
	public void welcomeShowsTheMessageAndItsExitButtonExits() throws Exception {
		luaOnWorker("ui.updateWelcome({msg='服务器维护中', exit=true})");
		await("the message", () -> find(engine.welcomeview, "服务器维护中") != null);
		View exit = find(engine.welcomeview, "退出");
		// exit=true makes the exit button visible, and clicking it finishes the activity.
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingOrWrongArgumentsReachTheErrorScreen() throws Exception {
		// The calls give a table without a callback, a string instead of a table and a nil screen;
		// each opens the ErrorScreen, whose return button brings back the app's home screen.
		for (String call : new String[] { "ui.showPwd({}, 6)", "scrLib.create('home')", "scrLib.readProperty(nil, 'a')" }) {
			lua(call);
			assertTrue(call, shown() instanceof ErrorScreen);
			find(shown().getScreenview(), " 返回 ").performClick();
			assertEquals("home", shown().id);
		}
	}

	@Test
	public void aGradientBackgroundIsPaintedAgainWhenItsItemWidens() throws Exception {
		show("grad", "{type='StringItem', id='g', label='', itemWidth=100, itemHeight=20, background={type='horizontal', startColor=0xff0000, endColor=0x0000ff}}", "");
		View v = items().getChildAt(0);
		// The gradient is first painted at width 100; the test passes when the second draw, at
		// width 200, also completes without throwing.
		v.draw(new Canvas(Bitmap.createBitmap(300, 20, Bitmap.Config.ARGB_8888)));
		luaOnWorker("scrLib.setProperty(s, 'g', 'itemWidth', 200) scrLib.statechange(s)");
		await("the wider item", () -> v.getWidth() == 200);
		v.draw(new Canvas(Bitmap.createBitmap(300, 20, Bitmap.Config.ARGB_8888)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSimpleBorderDrawsItsRightAndBottomLinesInsideTheItem() throws Exception {
		show("bd", "{type='StringItem', id='b', label='', itemWidth=100, itemHeight=30, border={right=1, bottom=1, color=0xffff0000}}", "");
		View v = items().getChildAt(0);
		// The view is drawn into a bitmap of its own size, and the NATIVE graphics mode renders
		// real pixels.
		int w = v.getWidth(), h = v.getHeight();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// all of each one-pixel line lies in the last two columns or rows (it may be antialiased)
		assertEquals(0xff, (b.getPixel(w - 2, h / 2) >>> 24) + (b.getPixel(w - 1, h / 2) >>> 24));
		// >>> 24 takes each pixel's alpha; at mid-width the last two rows must add up to full
		// alpha 0xff, as the last two columns do above.
		assertEquals(0xff, (b.getPixel(w / 2, h - 2) >>> 24) + (b.getPixel(w / 2, h - 1) >>> 24));
	}

	@Test
	public void aNegativeSelectedIndexInTheDataOrSetByTheScriptChangesNothing() throws Exception {
		// A selectedIndex of -1 in the table still lets the screen show.
		show("neg", "{type='SelectList', id='sl', itemWidth=100, itemHeight=40, selectitems={{'A','1','ka'},{'B','2','kb'}}, selectedIndex=-1}", "");
		luaOnWorker("scrLib.setProperty(s, 'sl', 'selectedIndex', 1) scrLib.setProperty(s, 'sl', 'selectedIndex', -1)"
				+ " value = scrLib.readProperty(s, 'sl', 'selectedValue')");
		assertEquals("neg", shown().id);
		// Setting -1 after 1 leaves the second entry selected, with value 2.
		assertEquals("2", global("value"));
		assertEquals(1, ((Spinner) items().getChildAt(0)).getSelectedItemPosition());
	}

	@Test
	public void aColourSetByTheScriptShowsOnTheText() throws Exception {
		show("col", "{type='StringItem', id='l', label='text'}", "");
		luaOnWorker("scrLib.setProperty(s, 'l', 'color', 0xff336699)");
		assertEquals(0xff336699, ((TextView) items().getChildAt(0)).getCurrentTextColor());
	}

	@Test
	public void anImageItemShowsItsConfiguredStartImage() throws Exception {
		// imageindex counts from 1, so 2 picks the second path, safelogo.png.
		show("img", "{type='ImageItem', id='i', itemWidth=100, itemHeight=40, imageindex=2,"
				+ " images={'/programLua/images/dl.png', '/programLua/images/safelogo.png'}}", "");
		Bitmap[] drawn = new Bitmap[1];
		// This Canvas records the bitmap handed to drawBitmap instead of painting, so the test can
		// compare the object the background draws.
		items().getChildAt(0).getBackground().draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn[0] = bitmap;
			}
		});
		assertSame(shown().getImage(null, "/programLua/images/safelogo.png", 0, 0), drawn[0]);
	}

	@Test
	public void tickerTextsReplacedTwiceLeaveNoTimerOnceHidden() throws Exception {
		// The Timer threads already alive are noted first, so only those started for the ticker
		// count.
		Set<Thread> before = timers();
		show("tick", "{type='Ticker', id='tk', itemWidth=200, itemHeight=30, texts={'t1','t2'}}", "");
		luaOnWorker("scrLib.setProperty(s, 'tk', 'texts', {'a','b'}) scrLib.setProperty(s, 'tk', 'texts', {'c','d'})");
		luaOnWorker("ui.hide(s) scrLib.release(s) ui.show(scrLib.create({id='next', container={type='Container', items={}}}))");
		// Every Timer thread alive now must have been alive before, so none of the ticker's three
		// sets of texts leaves a timer running.
		await("the ticker's timers to end", () -> before.containsAll(timers()));
	}
}
