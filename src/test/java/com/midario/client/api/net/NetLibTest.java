/*
 * Runs the Lua net library against the stub servers whose addresses come from the sft.* system
 * properties: plain and callback loads, signed secure actions, downloads, cancelling, image
 * fetching for an ImageItem, and the error codes of failed or cut replies. Tests that point a
 * server elsewhere restore the property and call InitServerAddr in finally, so later tests reach
 * the stub again.
 */
package com.midario.client.api.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.midario.client.ClientEngine;
import com.midario.client.api.file.FileUtil;
import com.midario.client.util.ImageEngine;
import com.midario.sft.AppTestCase;
import com.midario.stubs.AppServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import se.krka.kahlua.vm.LuaTable;

public class NetLibTest extends AppTestCase {

	/**
	 * Reads a Lua global that the script set to a table.
	 */
	private LuaTable table(String name) {
		return (LuaTable) global(name);
	}

	@Test
	public void loadGivesTheDataOfTheReply() throws Exception {
		// The stub echoes the request's fields, so the name with space, slash, dot and ampersand
		// must survive encoding, and the number 3 comes back as the string "3".
		lua("r = net.load('2', 'appserver', 'query.do', {name = 'a b/c.d&e', n = 3}, {})");
		LuaTable r = table("r");
		assertEquals(0.0, r.rawget("errCode"));
		assertEquals("2", r.rawget("connId"));
		assertEquals("appserver", r.rawget("addrName"));
		assertEquals("query.do", r.rawget("action"));
		assertEquals("a b/c.d&e", ((LuaTable) r.rawget("data")).rawget("name"));
		assertEquals("3", ((LuaTable) r.rawget("data")).rawget("n"));
		assertNotNull(((LuaTable) r.rawget("resHeaders")).rawget("content-length"));
		// with a callback: the call returns at once, the callback gets the outcome; a compiled,
		// packed reply
		lua("r = net.load('3', 'payserver', 'query.do', {k = 'v'}, {['X-HPContentType'] = 'data/binary',"
				+ " ['X-HPCompressed'] = 'true'}, function(res) got = res end)");
		// With a callback the call returns at once with the connId but no errCode; await polls
		// until the callback has set got.
		assertEquals("3", table("r").rawget("connId"));
		assertNull(table("r").rawget("errCode"));
		await("the callback", () -> global("got") != null);
		assertEquals(0.0, table("got").rawget("errCode"));
		assertEquals("v", ((LuaTable) table("got").rawget("data")).rawget("k"));
	}

	@Test
	public void secureActionsAreSignedWithTheExchangedKey() throws Exception {
		lua("r = net.load('2', 'appserver', 'securePay.do', {amount = '100'}, {})");
		assertEquals(0.0, table("r").rawget("errCode"));
		// The first secure request also carries the seed, and once the server's answer confirms it
		// no new seed is asked for.
		assertNull(ClientEngine.getSecureManager().Is_NeedCreateSeed());
		// the next one is signed with the session key
		lua("r = net.load('2', 'appserver', 'securePay.do', {amount = '200'}, {})");
		assertEquals(0.0, table("r").rawget("errCode"));
		assertEquals("200", ((LuaTable) table("r").rawget("data")).rawget("amount"));
	}

	@Test
	public void downloadSavesTheFilesOfTheReply() throws Exception {
		new File(AppServer.folder, "docs").mkdir();
		Files.write(new File(AppServer.folder, "docs/a.txt").toPath(), "alpha".getBytes());
		Files.write(new File(AppServer.folder, "b.txt").toPath(), "beta".getBytes());
		lua("r = net.download('2', 'appserver', {files = 'docs/a.txt,b.txt'}, {})");
		assertEquals(0.0, table("r").rawget("errCode"));
		assertEquals("memory:///b.txt", table("r").rawget("file"));
		assertEquals("alpha", new String(FileUtil.readFile(FileUtil.getRealUrl("docs/a.txt", (byte) 2))));
		assertEquals("beta", new String(ClientEngine.getStreamEngine().getData("b.txt", (byte) 5)));
		lua("r = net.download('2', 'appserver', {files = 'docs/a.txt'}, {}, 'cache:/saved/x.txt')");
		assertEquals("memory:///saved/x.txt", table("r").rawget("file"));
		assertEquals("alpha", new String(FileUtil.readFile(FileUtil.getRealUrl("saved/x.txt", (byte) 4))));
	}

	@Test
	public void cancelEndsTheRunningRequest() throws Exception {
		// delay asks the stub to hold its reply, so the cancel right after finds the request still
		// running; the callback then gets errCode 2 with an empty errMsg.
		lua("net.load('1', 'payserver', 'slow.do', {delay = 15000}, {}, function(res) got = res end)");
		lua("net.cancel()");
		await("the cancelled request's callback", () -> global("got") != null);
		assertEquals(2.0, table("got").rawget("errCode"));
		assertEquals("", table("got").rawget("errMsg"));
	}

	@Test
	public void imageItemGetsItsImageFromTheServer() throws Exception {
		lua("s = scrLib.create({id = 'pics', container = {type = 'Container', items = {"
				+ "{type = 'ImageItem', id = 'pic', itemWidth = 60, itemHeight = 40, images = {'pics/logo.png'}}}}})"
				+ " ui.show(s)");
		await("the screen", () -> engine.getShowScreen().readProperty("pic", "itemWidth") != null);
		// Drawing the view is what starts the image fetch; the image is cached at the item's 60 by
		// 40 size.
		activity.baseview.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		await("the image", () -> ImageEngine.getCacheImage("pics/logo.png", 60, 40) != null);
		Bitmap img = engine.getShowScreen().getImage(null, "pics/logo.png", 60, 40);
		assertEquals(60, img.getWidth());
		assertEquals(40, img.getHeight());
	}

	@Test
	public void failedRequestsEndInTheCodesOwnError() throws Exception {
		Files.write(new File(AppServer.folder, "plain.txt").toPath(), "data = {}".getBytes());
		lua("r = net.load('2', 'appserver', 'missing.txt', {}, {})");
		// An unknown action gives the HTTP status as errCode and a message holding 0003.
		assertEquals(404.0, table("r").rawget("errCode"));
		assertTrue(((String) table("r").rawget("errMsg")).contains("0003"));
		// a reply without X-HPDataLength
		lua("r = net.load('2', 'appserver', 'plain.txt', {}, {})");
		// plain.txt is served without the X-HPDataLength header and ends in errCode 15.
		assertEquals(15.0, table("r").rawget("errCode"));
		// a server that does not answer, and the proxy retry (a closed local port) neither
		String app = System.getProperty("sft.appserver");
		// The app server is pointed at the proxy address, where nothing answers, so both the
		// direct try and the proxy retry fail.
		System.setProperty("sft.appserver", "http://" + System.getProperty("sft.proxy") + "/hpSft/");
		ClientEngine.InitServerAddr();
		try {
			lua("r = net.load('2', 'appserver', 'query.do', {}, {})");
		} finally {
			System.setProperty("sft.appserver", app);
			ClientEngine.InitServerAddr();
		}
		assertEquals(15.0, table("r").rawget("errCode"));
		assertNull(table("r").rawget("data"));
	}

	@Test
	public void aGatewayReplyCutShortIsAnError() throws Exception {
		// a gateway that sends the head and part of the body, then drops the connection
		ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket s = gateway.accept()) {
				s.getInputStream().read(new byte[4096]);
				// Content-Length says 100 bytes but only 11 are sent.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n<cupMobile>".getBytes());
				s.getOutputStream().flush();
				Thread.sleep(500);
				// A linger time of zero makes the closing socket reset the connection instead of
				// ending it in order.
				s.setSoLinger(true, 0);
			} catch (Exception e) {
			}
		}).start();
		String cup = System.getProperty("sft.cupserver");
		System.setProperty("sft.cupserver", "http://127.0.0.1:" + gateway.getLocalPort() + "/");
		ClientEngine.InitServerAddr();
		NetData reply;
		try {
			reply = NetData.DoCupNet("", "<cupMobile/>");
		} finally {
			System.setProperty("sft.cupserver", cup);
			ClientEngine.InitServerAddr();
			gateway.close();
		}
		// The short body ends in errCode 15, the same code as an unanswered request.
		assertEquals(15, reply.getErrCode());
	}
}
