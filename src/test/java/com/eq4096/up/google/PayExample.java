/*
 * Plays the UP host's part around Google_Plugin under Robolectric, for Google_PluginTest and for
 * the pay test here. host sets up the app, the Activity, the Play package and the params, and
 * registers the plugin; reply builds the caller's Handler; payScreenResult passes the purchase
 * screen's result back. The pay test chains them for one request, taken from the pay system
 * property, and prints every answer without asserting anything.
 */
package com.eq4096.up.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.eq4096.up.core.Module;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.debug.debug;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: does the UP host's part for one pay request, under Robolectric (Android's host here).
 * mvn -q test -Dtest=PayExample -Dpay='{"orderId":"A1","data":{"paycode":"gem"}}'
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	/**
	 * Stored as googlepay_params; setup without them is expected to record googlepay_init as
	 * false.
	 */
	static final String PARAMS = "{\"appkey\":\"…\",\"debug_log\":true}";

	/** The host's start: Google Play on the device when store, params (if any) in the config, the plugin registered and set up. */
	static Google_Plugin host(boolean store, String params) throws Exception {
		UP.app = RuntimeEnvironment.getApplication();
		// setup() drives the Activity through create, start and resume, so it can start the
		// purchase screen.
		UP.act = Robolectric.buildActivity(Activity.class).setup().get();
		if (store) {
			PackageInfo play = new PackageInfo();
			// IabHelper.startSetup only looks this package up; without it setup reports billing
			// unavailable.
			play.packageName = "com.android.vending";
			shadowOf(UP.app.getPackageManager()).installPackage(play);
		}
		if (params != null) {
			service.config.put("googlepay_params", params);
		}
		Google_Plugin plugin = new Google_Plugin();
		// Registered before idling, so setup's outcome, including the plugin removing itself, acts
		// on the registry the tests read.
		Module.pthis.plugins.put("google_plugins", plugin);
		// IabHelper.startSetup answers through a post to the main looper, so idling lets setup
		// finish before host returns.
		shadowOf(Looper.getMainLooper()).idle();
		return plugin;
	}

	/** The caller's Handler: each answer it gets is kept in answers. */
	static Handler reply(List<Message> answers) {
		// Copied because the looper recycles a Message after dispatch, which clears what and obj.
		return new Handler(Looper.getMainLooper(), m -> answers.add(Message.obtain(m)));
	}

	/** Hands the purchase screen's result back to the plugin as the host does; returns its request code. The answers arrive once the main looper is idled. */
	static int payScreenResult(int resultCode) {
		// Takes the next start recorded for the Activity; when the plugin launched nothing this is
		// null and -1 is returned.
		ShadowActivity.IntentForResult screen = shadowOf(UP.act).getNextStartedActivityForResult();
		if (screen == null) {
			return -1;
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable("data", new Intent());
		Message msg = new Message();
		msg.setData(bundle);
		// The requestCode must match the one the helper launched with, or
		// IabHelper.handleActivityResult ignores the result.
		Module.pthis.plugins.get("google_plugins").onActivityResult("{\"requestCode\":" + screen.requestCode + ",\"resultCode\":" + resultCode + "}", msg);
		return screen.requestCode;
	}

	@Test
	public void pay() throws Exception {
		Google_Plugin plugin = host(true, PARAMS);
		debug.out("getInfo " + plugin.getInfo());
		debug.out("googlepay_init " + service.config.get("googlepay_init"));
		List<Message> answers = new ArrayList<Message>();
		// The default is one gem order, answered as not paid, since nothing sets IabHelper.paid
		// here.
		Module.pthis.plugins.get("google_plugins").exec(System.getProperty("pay", "{\"orderId\":\"A1\",\"data\":{\"paycode\":\"gem\"}}"), reply(answers));
		payScreenResult(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		for (Message m : answers) {
			debug.out("answer " + m.what + " " + m.obj);
		}
	}
}
