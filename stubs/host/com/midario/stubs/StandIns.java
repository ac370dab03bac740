/*
 * Starts the stand-ins of what the app talks to, on this machine, and points the app's server
 * settings at them: the servers once per run, the card and the gateway's ledger anew for each app.
 * Called by the start command and by the tests before the app starts.
 */
package com.midario.stubs;

import java.io.IOException;
import java.net.ServerSocket;

import org.robolectric.RuntimeEnvironment;

public class StandIns {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		// each app started (each test) gets a fresh payment card in its own files folder and a
		// fresh ledger at the gateway
		Card.insert(RuntimeEnvironment.getApplication().getFilesDir());
		System.setProperty("sft.cupserver", Gateway.open());
		if (started)
			return;
		started = true;
		// a failed app-server request is retried through the proxy: a closed local port
		System.setProperty("sft.proxy", "127.0.0.1:" + freePort());
		String app = AppServer.start();
		System.setProperty("sft.appserver", app);
		System.setProperty("sft.payserver", app);
		OtaServer.start();
	}

	/** A local port that nothing listens on now. */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
