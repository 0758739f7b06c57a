// Stand-in for Google Play billing: Google's in-app billing helper and the Play Store behind it.
// No store is reached: setup looks for Google Play on the device, what the account owns is kept in
// the app's SharedPreferences, and a purchase goes through only when test code sets paid.
package com.eq4096.up.google.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {
	/** The stand-in answers unpaid unless this is set, by test code alone. */
	public static boolean paid = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	Context context;
	boolean debugLog = false;
	String debugTag = "IabHelper";
	boolean busy = false;
	OnIabPurchaseFinishedListener purchaseListener;
	int purchaseRequestCode;
	String purchaseSku;
	String purchaseItemType;
	String purchasePayload;

	/**
	 * The key is ignored here; Google's helper keeps it to verify each purchase's signature.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	void log(String s) {
		if (debugLog) {
			Log.d(debugTag, s);
		}
	}

	void flagStartAsync(String operation) {
		if (busy) {
			throw new IllegalStateException(operation + " can't start while another billing operation is in progress");
		}
		busy = true;
		log(operation);
	}

	public void flagEndAsync() {
		busy = false;
	}

	/** Answers from the main looper, as the billing service's connection does. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				IabResult result = new IabResult(0, "Setup successful");
				try {
					context.getPackageManager().getPackageInfo("com.android.vending", 0);
				} catch (PackageManager.NameNotFoundException e) {
					result = new IabResult(3, "Billing unavailable: Google Play is not on the device");
				}
				log("setup: " + result);
				listener.onIabSetupFinished(result);
			}
		});
	}

	/** What the account owns, by purchase token. */
	SharedPreferences owned() {
		return context.getSharedPreferences("IabHelper_owned", Context.MODE_PRIVATE);
	}

	/**
	 * Unlike Google's helper, this never checks that setup finished, and it starts a plain
	 * Activity instead of the store's buy PendingIntent, which is why Robolectric records the
	 * screen.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync("purchase of " + sku);
		purchaseListener = listener;
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseItemType = itemType;
		purchasePayload = extraData;
		Intent intent = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		intent.putExtra("sku", sku).putExtra("itemType", itemType).putExtra("payload", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		launchSubscriptionPurchaseFlow(act, sku, requestCode, listener, "");
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		flagEndAsync();
		IabResult result = new IabResult(1, "Purchase of " + purchaseSku + " was not paid");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null && paid) {
			try {
				JSONObject json = new JSONObject();
				json.put("orderId", "GPA." + UUID.randomUUID());
				json.put("packageName", context.getPackageName());
				json.put("productId", purchaseSku);
				json.put("purchaseTime", System.currentTimeMillis());
				json.put("purchaseState", 0);
				json.put("developerPayload", purchasePayload);
				json.put("purchaseToken", UUID.randomUUID().toString());
				String s = json.toString();
				// The signature is a SHA-256 digest of the JSON, not a store signature, and
				// nothing here verifies it against the key.
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
				purchase = new Purchase(purchaseItemType, s, Base64.encodeToString(digest, Base64.NO_WRAP));
				JSONObject record = new JSONObject();
				record.put("itemType", purchaseItemType);
				record.put("json", s);
				record.put("signature", purchase.signature);
				owned().edit().putString(purchase.token, record.toString()).commit();
				result = new IabResult(0, "Purchase successful");
			} catch (Exception e) {
				purchase = null;
				result = new IabResult(6, "Purchase failed: " + e);
			}
		}
		log("purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Runs synchronously and calls the listener before returning, whereas Google's helper queries
	 * on a background thread and answers on the UI thread.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		flagStartAsync("inventory query");
		IabResult result = new IabResult(0, "Inventory query successful");
		Inventory inv = new Inventory();
		try {
			for (Object v : owned().getAll().values()) {
				JSONObject record = new JSONObject((String) v);
				inv.purchases.add(new Purchase(record.getString("itemType"), record.getString("json"), record.getString("signature")));
			}
		} catch (Exception e) {
			result = new IabResult(6, "Inventory query failed: " + e);
		}
		flagEndAsync();
		listener.onQueryInventoryFinished(result, inv);
	}

	IabResult consume(Purchase purchase) {
		IabResult result = new IabResult(0, "Consumed " + purchase.orderId);
		if ("subs".equals(purchase.itemType)) {
			// Google's helper fails this case too, but with its own negative helper code rather
			// than response 5.
			result = new IabResult(5, "Items of type subs can't be consumed");
		} else if (!owned().contains(purchase.token)) {
			result = new IabResult(8, "Item not owned: " + purchase.orderId);
		} else {
			owned().edit().remove(purchase.token).commit();
		}
		log("consume: " + result);
		return result;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// Also synchronous, unlike Google's background-thread consume.
		flagStartAsync("consume");
		IabResult result = consume(purchase);
		flagEndAsync();
		listener.onConsumeFinished(purchase, result);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		flagStartAsync("consume");
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		flagEndAsync();
		listener.onConsumeMultiFinished(purchases, results);
	}
}
