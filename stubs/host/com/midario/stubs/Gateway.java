/*
 * Stand-in for the UnionPay mobile payment gateway (sft.cupserver), on 127.0.0.1. It reads the
 * GB2312 <cupMobile> request XML that BalanceEnquiry and RemotePurchase post with an XML parser (a
 * request that isn't well-formed is refused), opens the fields the card encrypted and checks the
 * card's MAC with the card stand-in's test keys, and answers a
 * <transaction type="...APRsp"> from its own ledger: the balance of the request's account, or a
 * purchase taken off it. A request it cannot accept gets a response code other than 00.
 */
package com.midario.stubs;

import com.midario.client.api.util.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Gateway {
	/** Balance in fen of each account the bank knows. */
	static final Map<String, Long> LEDGER = new HashMap<String, Long>();
	private static HttpServer server;

	/** Starts the gateway once, opens a fresh ledger and gives its address. */
	static synchronized String open() throws Exception {
		LEDGER.clear();
		LEDGER.put(Card.ACCOUNT, 100000L);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Gateway::serve);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Gateway/MobilePayment";
	}

	private static void serve(HttpExchange exchange) {
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] body = answer(new String(exchange.getRequestBody().readAllBytes(), "GB2312")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			out.write(body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The response XML to a request. */
	static synchronized String answer(String xml) {
		Map<String, String> f = new HashMap<String, String>(); // tag -> text, tag:attribute -> value
		try {
			NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				f.put(e.getTagName(), e.getTextContent());
				NamedNodeMap attributes = e.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++)
					f.put(e.getTagName() + ":" + attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			}
		} catch (Exception e) { // not well-formed: no field is read, so the request is refused below
		}
		String type = String.valueOf(f.get("transaction:type")).replace(".APReq", ".APRsp"), time = f.get("submitTime");
		boolean purchase = f.containsKey("transAmount");
		// what the client MACs, in its order
		String[] macked = { "submitTime", "merchant:id", "terminal:id", "order:id", "transAmount", "transAmount:currency",
				"accountNumber1", "track2Data", "track3Data", "cardSerialNumber", "digest" };
		StringBuilder block = new StringBuilder();
		for (String name : macked)
			if (f.get(name) != null)
				block.append(block.length() > 0 ? " " : "").append(f.get(name));
		String code = "00", rsp = "";
		try {
			if (time.length() != 14 || f.get("pin") == null || f.get("mac") == null || purchase && f.get("order:id") == null)
				throw new IllegalArgumentException("a field is missing");
			if (!mac(block.toString(), time).equalsIgnoreCase(f.get("mac")))
				code = "A0";
			else {
				String account = open(f.get("accountNumber1"), time);
				Long balance = LEDGER.get(account);
				long amount = purchase ? Long.parseLong(open(f.get("transAmount"), time)) : 0;
				if (balance == null || amount > balance)
					code = balance == null ? "14" : "51";
				else {
					LEDGER.put(account, balance - amount);
					rsp = (purchase ? "" : "<accountBalance currency=\"156\">" + Utility.formatNumber("" + balance, 12)
							+ "</accountBalance>") + "<transSerialNumber>" + time.substring(8) + f.get("mac").substring(0, 6)
							+ "</transSerialNumber><settleDate>" + time.substring(4, 8) + "</settleDate>";
				}
			}
		} catch (RuntimeException e) { // a field missing or not as the card makes it
			code = "30";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cupMobile application=\"UPCards\" version=\"1.00\"><transaction type=\""
				+ type + "\"><submitTime>" + time + "</submitTime><responseCode>" + code + "</responseCode>" + rsp
				+ "</transaction></cupMobile>";
	}

	/** The card's MAC of the elements: 8 zero bytes, their text, 80, zeros to a multiple of 8. */
	private static String mac(String elements, String time) {
		byte[] text = Utility.CompressRepeatChar(elements, ' ').getBytes();
		byte[] data = new byte[(text.length + 16) / 8 * 8];
		System.arraycopy(text, 0, data, 8, text.length);
		data[8 + text.length] = (byte) 0x80;
		return Utility.hexString(Card.mac(Card.sessionKey(Card.KID_MAC, init(time)), new byte[8], data));
	}

	/** The DES init data of a submit time, as Application.initDesCrypt sends it. */
	private static byte[] init(String time) {
		return Utility.hex2byte(time + "80");
	}

	/** A field the card encrypted with the message key: its text, the zero padding dropped. */
	private static String open(String hex, String time) {
		byte[] plain = Card.des(Card.sessionKey(Card.KID_MSG, init(time)), Utility.hex2byte(hex), Cipher.DECRYPT_MODE);
		return new String(plain).replace("\0", "");
	}
}
