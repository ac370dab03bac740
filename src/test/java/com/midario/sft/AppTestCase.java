package com.midario.sft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midario.client.ClientEngine;
import com.midario.client.script.ScriptEngine;
import com.midario.stubs.StandIns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its users do and waits for the entry script's first screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected ActivityController<Notepadv3> controller;
	protected Notepadv3 activity;
	protected ClientEngine engine;

	@Before
	public void startApp() throws Exception {
		StandIns.start();
		controller = Robolectric.buildActivity(Notepadv3.class).setup();
		activity = controller.get();
		engine = activity.getClientengine();
		await("the first screen", () -> engine.getShowScreen() != null);
	}

	@After
	public void stopApp() {
		controller.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected ScriptEngine scripts() {
		return ClientEngine.getScriptEngine();
	}

	/** Runs Lua source in the app's script engine, as a script the app loads. */
	protected void lua(String source) throws Exception {
		scripts().loadscript(source.getBytes("UTF-8"), false);
	}

	/** Runs Lua source on the app's worker thread (where handlers run) and waits for it. */
	protected void luaOnWorker(String source) throws Exception {
		lua("__done = nil; __job = function() " + source + "\n __done = true end");
		engine.doAntiUiThread(scripts().getFunction("__job"), null);
		await("the script on the worker", () -> global("__done") != null);
		// what the script posted to the UI thread just before it ended
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lua source compiled to a Lua 5.1 chunk, as the build's luac makes the .hps files. */
	protected static byte[] compile(String source) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DumpState.dump(LuaC.compile(new ByteArrayInputStream(source.getBytes("UTF-8")), "test"), out, false);
		return out.toByteArray();
	}

	protected Object global(String name) {
		return scripts().getGlobal(name);
	}
}
