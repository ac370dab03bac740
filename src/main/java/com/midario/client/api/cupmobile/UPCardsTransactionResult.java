/*
 * Parses a server reply into a flat map from lowercased element paths to text and attribute
 * values, accepting it only when the response code is "00". receive clears the map, loads the
 * bytes as UTF-8 with DomLite, walks the tree through build and buildTag, then checks the code.
 * getElementValue and getResponseCode look values up case-insensitively.
 */
package com.midario.client.api.cupmobile;

import com.midario.client.api.cmcpa.Application;
import com.midario.client.api.sdom.DomLite;
import com.midario.client.api.sdom.TagNode;
import com.midario.client.api.smartcard.SmartCardConnectionFailedException;
import com.midario.client.log.LogManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class UPCardsTransactionResult {
	private Hashtable<String, String> hash_elements = new Hashtable<String, String>();

	public UPCardsTransactionResult(Application cmcpaApp) {
	}

	public boolean receive(byte[] resp_buffer) throws SmartCardConnectionFailedException,
			ClientCheckMacFailedException {
		// Clearing first means a failed or different reply leaves no values from an earlier one.
		hash_elements.clear();

		DomLite dom = new DomLite();
		TagNode root = dom.load(resp_buffer, "UTF-8");
		LogManager.debug("receive1 ", ""+root);
		boolean b = false;

		// An unparseable reply gives false with an empty map.
		if (root == null) {
			b = false;

		} else {
			build(root, "");
			LogManager.debug("receive2 ", ""+root);
			b = checkResponse();
			LogManager.debug("receive3 ", ""+b);
			if (b == true) {
				b = decryptElements();
			}
			LogManager.debug("receive4 ", ""+b);
		}
		return b;
	}

	private boolean checkResponse() throws SmartCardConnectionFailedException, ClientCheckMacFailedException {
		String response_code = this.getResponseCode();
		if (response_code == null || response_code.length() <= 0) {
			return false;
		}

		return response_code.equals("00") ? true : false;
	}

	private boolean decryptElements() throws SmartCardConnectionFailedException {
		return true;
	}

	/**
	 * Recursive walk where each child gets its parent's path and text nodes keep it;
	 * <cupMobile><transaction><responseCode>00</responseCode></transaction></cupMobile> stores
	 * "cupmobile.transaction.responsecode" as "00". A repeated path overwrites, so the last one
	 * wins.
	 */
	private String build(TagNode node, String path) {
		String ret = path;

		if (node == null) {
			ret = "";
		} else {
			ret = buildTag(node, path);

			// go through child tag
			TagNode t = node.getChild(0);
			while (t != null) {
				build(t, ret);
				t = t.getSibling();
			}
		}

		return ret;
	}

	private String buildTag(TagNode node, String curPath) {
		String path;

		// tag type 2 is a text node: store its content under the current path
		if (node.getTagType() == TagNode.TAG_TEXT) {
			hash_elements.put(curPath.toLowerCase(), node.getName());
			path = curPath;
		} else {
			if (curPath.length() <= 0) {
				path = node.getName();
			} else {
				path = curPath + "." + node.getName();
			}

			// Hashtable have items?
			Hashtable<String, String> attrs = node.getAttributes();
			if (attrs != null && attrs.size() > 0) {

				// add items to current table
				Enumeration<String> e = node.getAttributes().keys();
				while (e.hasMoreElements()) {
					String k = e.nextElement();
					String v = node.getAttributes().get(k);

					// The type attribute of transaction gives the key
					// "cupmobile.transaction:type".
					String key = path + ":" + k;

					hash_elements.put(key.toLowerCase(), v);
				}
			}
		}

		return path;
	}

	public String getElementValue(String name) {
		return hash_elements.get(name.toLowerCase());
	}

	public String getResponseCode() {
		return hash_elements.get(UPCardsTransaction.RESPONSECODE.toLowerCase());
	}
}
