/*
 * Stand-in for the app server (net.load, net.download, ImageEngine) on 127.0.0.1, speaking
 * HttpSFTConnectorImpl's protocol: POST <base><action>, a form body. Actions ending in ".do" answer
 * with the X-HP headers: getFile.do the file records of the files named in "files" (comma
 * separated) from its folder, getImage.do a PNG of the asked width and height, any other action
 * data = {...} of the posted parameters (compiled when the request asks X-HPContentType
 * data/binary, zlib-packed when it asks X-HPCompressed true). A "delay" parameter (ms) makes it
 * answer late. The key exchange and the signatures of "secure" actions use the client's own
 * SecureManager and ServerKey. Other paths are files of its folder, sent as a plain web server
 * would (no X-HP headers), 404 when missing.
 */
package com.midario.stubs;

import com.midario.client.api.util.Utility;
import com.midario.client.util.SecureManager;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;

public class AppServer implements HttpHandler {
	/** The folder whose files it hands out: one per run, shared by the servers of every sandbox. */
	public static File folder;
	/** The seed of the last key exchange: the session key. */
	private volatile String session;

	/** Starts the server; returns its base address. */
	static String start() throws IOException {
		folder = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"),
				"appserver-" + ProcessHandle.current().pid())).toFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hpSft/", new AppServer());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/hpSft/";
	}

	public void handle(HttpExchange x) throws IOException {
		try {
			answer(x);
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
		}
		x.close();
	}

	private void answer(HttpExchange x) throws Exception {
		String action = x.getRequestURI().getPath().substring("/hpSft/".length());
		Headers in = x.getRequestHeaders(), out = x.getResponseHeaders();
		String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> params = new TreeMap<String, String>();
		for (String p : body.split("&"))
			if (p.indexOf('=') > 0)
				params.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
		if (params.containsKey("delay"))
			Thread.sleep(Long.parseLong(params.get("delay")));
		if (!action.endsWith(".do")) {
			File f = new File(folder, action);
			send(x, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
			return;
		}
		String kx = in.getFirst("X-HPKeyExchange");
		String seed = kx == null ? session : new String(ServerKey.decrypt(Utility.hex2byte(kx.substring(kx.indexOf('|') + 1))), "UTF-8");
		if (kx != null) {
			session = seed;
			out.set("X-HPKeyExchange", secure(null).Md5(seed));
		}
		// the client signs with the key it has before this request's exchange: the last seed, or none
		String sig = in.getFirst("X-HPSignature");
		boolean signed = action.contains("secure");
		if (signed && (sig == null || !sig.equalsIgnoreCase(secure(seed).Mac(body, null))
				&& !(kx != null && sig.equalsIgnoreCase(secure(null).Mac(body, null))))) {
			send(x, 403, new byte[0]);
			return;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (action.equals("getFile.do")) {
			DataOutputStream records = new DataOutputStream(data);
			for (String name : params.get("files").split(",")) {
				byte[] n = name.getBytes("UTF-8"), b = Files.readAllBytes(new File(folder, name).toPath());
				records.writeShort(n.length);
				records.write(n);
				records.writeInt(b.length);
				records.write(b);
			}
			out.set("X-HPContentType", "file");
		} else if (action.equals("getImage.do")) {
			BufferedImage img = new BufferedImage(Integer.parseInt(params.get("width")),
					Integer.parseInt(params.get("height")), BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(params.get("url").hashCode()));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			ImageIO.write(img, params.get("format"), data);
			out.set("X-HPContentType", "file");
		} else {
			StringBuilder lua = new StringBuilder("data = {");
			for (Map.Entry<String, String> e : params.entrySet())
				lua.append('[').append(quote(e.getKey())).append("] = ").append(quote(e.getValue())).append(", ");
			byte[] src = lua.append("}").toString().getBytes("UTF-8");
			if ("data/binary".equals(in.getFirst("X-HPContentType"))) {
				DumpState.dump(LuaC.compile(new ByteArrayInputStream(src), action), data, false);
				out.set("X-HPContentType", "data/binary");
			} else
				data.write(src);
		}
		byte[] reply = data.toByteArray();
		if (signed)
			out.set("X-HPSignature", secure(null).CalcCRC(reply));
		if ("true".equals(in.getFirst("X-HPCompressed"))) {
			data.reset();
			DeflaterOutputStream z = new DeflaterOutputStream(data);
			z.write(reply);
			z.close();
			reply = data.toByteArray();
			out.set("X-HPCompressed", "true");
		}
		out.set("X-HPDataLength", "" + reply.length);
		send(x, 200, reply);
	}

	/** The client's SecureManager holding this seed as its session key (none: the device key). */
	private static SecureManager secure(String seed) throws Exception {
		SecureManager s = new SecureManager();
		Field f = SecureManager.class.getDeclaredField("seed");
		f.setAccessible(true);
		f.set(s, seed);
		return s;
	}

	/** A Lua string literal. */
	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c < 32 || c == '"' || c == '\\' ? String.format("\\%03d", (int) c) : "" + c);
		return b.append('"').toString();
	}

	private static void send(HttpExchange x, int status, byte[] body) throws IOException {
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}
}
