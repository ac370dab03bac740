/*
 * Stand-in for the UnionPay OTA server (cannot be had here), on 127.0.0.1. Frames are
 * 02 | session id (8) | length (4 BCD bytes) | body | XOR of all before | 03. Session id 00000000:
 * the body is the client's session key under the server's RSA key; the answer gives a new session
 * id and body "00". Else the body is an ISO8583 message (def8583) DES-encrypted with that
 * session's key; the answer, encrypted the same way, has message type + 10, the request's fields,
 * the server's date and time, a reference number and response code 00. A frame it cannot check,
 * decrypt or read, or a message without terminalId, gets body "01".
 */
package com.midario.stubs;

import com.midario.client.api.net.iso8583.ISO8583Package;
import com.midario.client.api.util.Utility;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.krka.kahlua.vm.LuaTable;

public class OtaServer {
	private static final byte[] REFUSED = { '0', '1' };
	private final Map<String, byte[]> sessions = new HashMap<String, byte[]>();

	static void start() throws Exception {
		OtaServer ota = new OtaServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/OTASystem", exchange -> {
			byte[] answer = ota.answer(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.setProperty("sft.cupota", "http://127.0.0.1:" + server.getAddress().getPort() + "/OTASystem");
	}

	synchronized byte[] answer(byte[] frame) {
		String id = "00000000";
		try {
			int n = frame.length;
			if (n < 15 || frame[0] != 2 || frame[n - 1] != 3 || Utility.xorSum(Arrays.copyOf(frame, n - 2)) != frame[n - 2])
				return frame(id, REFUSED);
			id = new String(frame, 1, 8, "US-ASCII");
			int len = Integer.parseInt(Utility.hexString(Arrays.copyOfRange(frame, 9, 13)));
			byte[] body = Arrays.copyOfRange(frame, 13, 13 + len);
			if (id.equals("00000000")) {
				String session = Utility.formatNumber("" + (sessions.size() + 1), 8);
				sessions.put(session, ServerKey.decrypt(body));
				return frame(session, "00".getBytes());
			}
			byte[] key = sessions.get(id);
			ISO8583Package request = new ISO8583Package();
			request.read(new ByteArrayInputStream(Utility.desOTA(Utility.hexString(body), 0, key).getBytes("UTF-8")));
			LuaTable fields = request.getData();
			if (fields.rawget("terminalId") == null)
				return frame(id, REFUSED);
			Date now = new Date();
			fields.rawset("messageType", Utility.formatNumber("" + (Integer.parseInt(request.getMessageType()) + 10), 4));
			fields.rawset("localDate", new SimpleDateFormat("MMdd").format(now));
			fields.rawset("localTime", new SimpleDateFormat("HHmmss").format(now));
			fields.rawset("refNo", new SimpleDateFormat("MMdd").format(now) + id);
			fields.rawset("responseCode", "00");
			ISO8583Package reply = new ISO8583Package();
			reply.setData(fields);
			return frame(id, Utility.hex2byte(Utility.desOTA(reply.pack(), 1, key)));
		} catch (Exception e) {
			return frame(id, REFUSED);
		}
	}

	private static byte[] frame(String id, byte[] body) {
		String s = "02" + Utility.hexString(id.getBytes()) + Utility.formatNumber("" + body.length, 8) + Utility.hexString(body);
		return Utility.hex2byte(s + Utility.hexString(Utility.xorSum(Utility.hex2byte(s))) + "03");
	}
}
