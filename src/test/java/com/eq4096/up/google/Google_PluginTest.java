/*
 * Robolectric tests of Google_Plugin as the UP host sees it: each test builds a fresh host with
 * PayExample.host, sends a JSON request through exec or a purchase screen result through
 * PayExample.payScreenResult, and reads the single answer posted to the caller's Handler. Billing
 * runs on the IabHelper class under stubs, so a purchase goes through only when a test sets
 * IabHelper.paid, and owned items are kept in the app's SharedPreferences. State is shared through
 * statics (service.config, the plugin registry, Google_Plugin.pthis, IabHelper.paid), which reset
 * clears before each test.
 */
package com.eq4096.up.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.eq4096.up.core.Module;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.google.google.IabHelper;
import com.eq4096.up.google.google.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Google_PluginTest {
	/**
	 * Filled in arrival order by the Handler from PayExample.reply; answer expects exactly one
	 * entry.
	 */
	List<Message> answers = new ArrayList<Message>();

	@Before
	public void reset() {
		// These statics outlive a test, so without this a paid flag or a stored order from one
		// test would leak into the next.
		service.config = new JSONObject();
		Module.pthis.plugins.clear();
		Google_Plugin.pthis = null;
		IabHelper.paid = false;
	}

	/**
	 * Goes through the registry as the host would, so host must have registered the plugin first.
	 */
	void exec(String request) {
		Module.pthis.plugins.get("google_plugins").exec(request, PayExample.reply(answers));
	}

	/** The one answer the caller got, which came with the given callback code. */
	JSONObject answer(int code) throws Exception {
		// Answers are posted through the main looper and arrive only once it is idled, so the
		// count is checked after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		// This is the Message's what; the JSON's ret can differ, as in the subs test, where what
		// is -2 and ret is 2.
		assertEquals(code, answers.get(0).what);
		JSONObject ret = new JSONObject((String) answers.get(0).obj);
		assertEquals("pay_result", ret.getString("method"));
		assertEquals("google_plugins", ret.getString("type"));
		return ret;
	}

	@Test
	public void setup() throws Exception {
		// Setup ran while host idled, recorded success in config and made this instance the static
		// pthis.
		Google_Plugin plugin = PayExample.host(true, PayExample.PARAMS);
		assertEquals(true, service.config.get("googlepay_init"));
		assertSame(plugin, Google_Plugin.pthis);
	}

	@Test
	public void setupWithoutGooglePlayRemovesThePlugin() throws Exception {
		// Without the com.android.vending package the helper's setup fails, and the plugin is
		// expected to clear pthis and unregister itself.
		PayExample.host(false, PayExample.PARAMS);
		assertEquals(false, service.config.get("googlepay_init"));
		assertNull(Google_Plugin.pthis);
		assertFalse(Module.pthis.plugins.containsKey("google_plugins"));
	}

	@Test
	public void setupWithoutParamsFails() throws Exception {
		PayExample.host(true, null);
		assertEquals(false, service.config.get("googlepay_init"));
	}

	@Test
	public void getInfo() throws Exception {
		JSONObject info = new JSONObject(PayExample.host(true, PayExample.PARAMS).getInfo());
		assertEquals("GOOGLEPAY", info.getString("name"));
		assertTrue(info.getJSONArray("support").toString().contains("\"pay\""));
	}

	@Test
	public void payInappPaid() throws Exception {
		PayExample.host(true, PayExample.PARAMS);
		// Set before the screen's result, because IabHelper reads paid only in
		// handleActivityResult.
		IabHelper.paid = true;
		// The order id A1 is expected to travel as the purchase payload and come back as
		// developerPayload.
		exec("{\"method\":\"pay\",\"orderId\":\"A1\",\"uid\":7,\"data\":{\"paycode\":\"gem\"}}");
		// 12345 is the request code the plugin is expected to launch its purchase screen with.
		assertEquals(12345, PayExample.payScreenResult(Activity.RESULT_OK));
		JSONObject ret = answer(0);
		assertEquals(0, ret.getInt("ret"));
		assertEquals("A1", ret.getString("orderId"));
		assertEquals(7, ret.getInt("uid"));
		JSONObject data = ret.getJSONObject("data");
		assertEquals("gem", data.getString("productId"));
		assertEquals("A1", data.getString("developerPayload"));
		assertEquals(data.toString(), new JSONObject(ret.getString("signedData")).toString());
		assertFalse(ret.getString("signature").isEmpty());
		// A consumed in-app purchase leaves no pending order behind.
		assertEquals(0, service.config.getJSONObject("google_order").length());
	}

	@Test
	public void payUnpaid() throws Exception {
		PayExample.host(true, PayExample.PARAMS);
		// IabHelper.paid stays false, so the screen's result counts as not paid.
		exec("{\"orderId\":\"A1\",\"data\":{\"paycode\":\"gem\"}}");
		PayExample.payScreenResult(Activity.RESULT_OK);
		JSONObject ret = answer(-2);
		assertEquals(-2, ret.getInt("ret"));
		assertTrue(ret.getString("error").contains("not paid"));
	}

	@Test
	public void paySubsKeepsTheOrderWhenTheConsumeFails() throws Exception {
		PayExample.host(true, PayExample.PARAMS);
		IabHelper.paid = true;
		// The helper refuses to consume subs, so the consume after this purchase fails.
		exec("{\"orderId\":\"A1\",\"data\":{\"paycode\":\"vip\",\"item_type\":\"subs\"}}");
		PayExample.payScreenResult(Activity.RESULT_OK);
		assertEquals(2, answer(-2).getInt("ret"));
		// The unconsumed purchase stays pending, keyed by the Google order id inside its own
		// signedData.
		JSONObject google_order = service.config.getJSONObject("google_order");
		String orderId = google_order.keys().next();
		JSONObject signedData = new JSONObject(google_order.getJSONObject(orderId).getString("signedData"));
		assertEquals(signedData.getString("orderId"), orderId);
	}

	@Test
	public void requestWithoutOrderIdIsAnswered() throws Exception {
		PayExample.host(true, PayExample.PARAMS);
		// No payScreenResult here: a request without an orderId is expected to be answered at
		// once.
		exec("{\"data\":{\"paycode\":\"gem\"}}");
		JSONObject ret = answer(-2);
		assertEquals(-2, ret.getInt("ret"));
		assertTrue(ret.getString("error").contains("orderId"));
	}

	/** Two purchases owned from an earlier session: only the one with a pending order is reported, both are consumed. */
	@Test
	public void leftoversAreConsumed() throws Exception {
		Google_Plugin plugin = PayExample.host(true, PayExample.PARAMS);
		IabHelper.paid = true;
		// Same app context, so this helper shares the SharedPreferences store of owned items, and
		// its purchases look owned to any other IabHelper on the app.
		IabHelper earlier = new IabHelper(UP.app, "");
		List<Purchase> bought = new ArrayList<Purchase>();
		// handleActivityResult clears busy and the listener after each launch, so the second
		// launch can start; request code 1 matches both calls.
		for (int i = 0; i < 2; i++) {
			earlier.launchPurchaseFlow(UP.act, "gem", "inapp", 1, (result, info) -> bought.add(info), "B" + i);
			earlier.handleActivityResult(1, Activity.RESULT_OK, new Intent());
		}
		// Only B0 gets a pending order: its request under src, plus signedData and signature,
		// keyed by its Google order id.
		JSONObject entry = new JSONObject().put("src", new JSONObject().put("orderId", "B0"));
		entry.put("signedData", bought.get(0).getOriginalJson()).put("signature", bought.get(0).getSignature());
		service.config.put("google_order", new JSONObject().put(bought.get(0).getOrderId(), entry));
		// consume is not reached through exec, so the answer Handler is set directly.
		plugin.reply = PayExample.reply(answers);
		plugin.consume();
		// Exactly one answer: B1 is owned but has no pending order, so it is consumed without a
		// report.
		JSONObject ret = answer(0);
		assertEquals(0, ret.getInt("ret"));
		assertEquals("B0", ret.getString("orderId"));
		// Here data is expected to be the raw signedData string, unlike the parsed object a pay
		// answer carries.
		assertEquals(bought.get(0).getOriginalJson(), ret.get("data"));
		assertEquals(0, service.config.getJSONObject("google_order").length());
		// The helper's query runs synchronously, so this assertion runs before the test ends and
		// proves both purchases left the owned store.
		earlier.queryInventoryAsync((result, inv) -> assertTrue(inv.getAllPurchases().isEmpty()));
	}
}
