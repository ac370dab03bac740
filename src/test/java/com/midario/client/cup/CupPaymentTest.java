/*
 * Runs balance and payment jobs from Lua scripts after verifyPin and reduces each reply table to
 * one comma-joined string through SHOW. A single assertion then covers the response code, message,
 * amount, settle date, trace prefix and error text. The payment test gets its PIN by tapping the
 * keypad that ui.showPwd opens.
 */
package com.midario.client.cup;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.midario.sft.AppTestCase;

import org.junit.Test;

/** Balance and payment from a script, with the stand-in card and gateway (stubs/host). */
public class CupPaymentTest extends AppTestCase {
	/**
	 * tostring writes a missing field as nil, and only the first six characters of tsn are kept;
	 * in these replies they match the last six digits of the time passed in, 030405.
	 */
	private static final String SHOW = "s = r.responseCode .. ',' .. r.info .. ',' .. tostring(r.balance or r.transAmount)"
			+ " .. ',' .. tostring(r.settleDate) .. ',' .. tostring(r.tsn):sub(1, 6) .. ',' .. tostring(r.errMsg)";

	@Test
	public void balance() throws Exception {
		lua("cup.verifyPin('123456') r = cup.doBalance('1', '8888', '20250102030405') " + SHOW);
		assertEquals("00,应答码 00 银联返回正确响应！,1000.00,nil,030405,nil", global("s"));
	}

	@Test
	public void paymentWithThePinFromThePinScreen() throws Exception {
		lua("cup.verifyPin('123456') paa = {type = 'Purchase', pSubTime = '20250102030405', cMerId = '898110000000001',"
				+ " cMerName = '测试商户', terminalId = '00000001', pOrderId = '42', transCurrency = '156', transAmount = 12.5}"
				+ " ui.showPwd({title = '银行卡密码'}, 6, function(r, p) pin = p end, 'cup', paa.pSubTime)");
		// tap returns false until the keypad holds a clickable button labelled 1, so await repeats
		// it until that first key has been pressed.
		await("the PIN screen", () -> tap(activity.baseview, "1"));
		for (String key : new String[] { "2", "3", "4", "OK" })
			tap(activity.baseview, key);
		await("the encrypted PIN", () -> global("pin") != null);
		lua("r = cup.doPayment(paa, '1', pin) " + SHOW);
		assertEquals("00,应答码 00 银联返回正确响应！,12.50,0102,030405,nil", global("s"));
	}

	@Test
	public void merchantTextWithQuotesAndBracketsReachesTheGatewayAsText() throws Exception {
		lua("cup.verifyPin('123456') r = cup.doPayment({type = 'Purchase', pSubTime = '20250102030405', cMerId = '898110000000001',"
				+ " cMerName = '张记 \"老店\" <东门> & 分店', terminalId = '00000001', pOrderId = '43', transCurrency = '156',"
				+ " transAmount = 12.5, digest = 'a&b', oParams = {serviceInfo = '<b>'}}, '1', '0123456789ABCDEF') " + SHOW);
		// The same reply as the plain payment shows that quotes, angle brackets and ampersands in
		// the fields did not break the request.
		assertEquals("00,应答码 00 银联返回正确响应！,12.50,0102,030405,nil", global("s"));
	}

	@Test
	public void aGatewayRefusalReachesTheScriptAsAnError() throws Exception {
		lua("cup.verifyPin('123456') cup.readBankCards()"
				+ " cup.writeBankCard({cardNo = '6225880011223344', track2 = '166225880011223344', track3 = ''})"
				+ " r = cup.doBalance('2', '8888', '20250102030405') " + SHOW);
		assertEquals("14,应答码 14 转出方卡号无效！,nil,nil,nil,应答码 14 转出方卡号无效！", global("s"));
	}

	/**
	 * Searches depth first and clicks the first button with exactly this text; a button whose
	 * performClick returns false does not end the search.
	 */
	private static boolean tap(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tap(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}
}
