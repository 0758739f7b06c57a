/*
 * Connects a host plugin system, driven by JSON strings, to Google Play in-app billing through
 * IabHelper. The constructor reads settings from service.config, builds the helper and starts
 * setup. The setup listener records the outcome under googlepay_init and then clears leftover
 * purchases. exec launches a purchase, keeps the order under google_order in service.config until
 * it has been consumed, and reports a pay_result JSON through service_callback using the reply
 * handle it stores. onActivityResult must forward billing activity results to the helper so the
 * purchase flow can finish. consume and consume_all report recorded orders that were not consumed
 * earlier.
 */
package com.eq4096.up.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.Module;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.eq4096.up.google.google.IabHelper;
import com.eq4096.up.google.google.IabResult;
import com.eq4096.up.google.google.Inventory;
import com.eq4096.up.google.google.Purchase;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Google_Plugin implements IPlugin {
	/**
	 * Holds the instance only after billing setup succeeds, and is reset to null when setup fails,
	 * so a non-null value means the plugin is usable.
	 */
	public static Google_Plugin pthis = null;
	public Google_Plugin() {

		setup_ok = false;
		debug.out("Google_Plugin init 2222");
		try {
			// Publishes false first, so readers of googlepay_init never see true before the setup
			// listener confirms success.
			service.config.put("googlepay_init",setup_ok);
			String s=service.config.optString("googlepay_params", "");
			// googlepay_params must be a JSON object string. When the key is missing, the empty
			// default makes this constructor throw, the catch below runs, and helper is left
			// unset.
			JSONObject params=new JSONObject(s);
       	 	helper = new IabHelper(UP.app,params.optString("appkey", ""));
       	 	boolean debug=params.optBoolean("debug_log", false);
       	 	String log_tag=params.optString("log_tag", "google_plugins");
       	 	if(debug)
       	 	{
       	 		// An empty log_tag keeps the helper's own default tag, and any other value
       	 		// replaces it.
       	 		if("".equals(log_tag))
       	 		{
       	 			helper.enableDebugLogging(debug);
       	 		}
       	 		else
       	 		{
       	 			helper.enableDebugLogging(debug,log_tag);
       	 		}
       	 	}
            helper.startSetup(setuplistener);
            // Stores whatever setup_ok holds when startSetup returns. The listener below writes
            // the final value when setup reports its result.
            service.config.put("googlepay_init",setup_ok);

		} catch (Exception e) {
			e.printStackTrace();
			setup_ok = false;
		}

	}

	IabHelper.OnIabSetupFinishedListener setuplistener = new IabHelper.OnIabSetupFinishedListener() {

		@Override
		public void onIabSetupFinished(IabResult result) {
			try {
				debug.out("onIabSetupFinished");
				// When setup fails, the plugin unregisters itself under "google_plugins", the same
				// name later used as "type" in every result.
				if (!result.isSuccess()) {
					setup_ok = false;
					Google_Plugin.pthis = null;
					debug.out("googleplay init error close it");
					Module.pthis.plugins.removePlugin("google_plugins");
					service.config.put("googlepay_init",setup_ok);
				} else {
					setup_ok = true;
					Google_Plugin.pthis = Google_Plugin.this;
					service.config.put("googlepay_init",setup_ok);
					debug.out("result=" + result.toString());
					debug.out("2222 Google_Plugin init ok");
					// Starts clearing owned purchases that are still unconsumed, so orders left
					// over from earlier sessions get consumed and reported.
					consume();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns a fixed descriptor. If building it throws, the previous info is returned, which is
	 * null on the first call.
	 */
	public String getInfo() {
		try {
			JSONObject json = new JSONObject();
			json.put("name", "GOOGLEPAY");
			json.put("version", "0.0.1");
			json.put("url", "http://123456");
			json.put("file", "test.jar");

			JSONArray array = new JSONArray();
			array.put("pay");
			array.put("start_app");
			array.put("quit_app");
			json.put("support", array);
			info = json.toString();
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Holds the last request parsed by exec. exec's error path relies on it.
	 */
	public JSONObject src;
	/**
	 * Holds the host handle from the most recent exec. Every callback uses it, including the
	 * consume-all path, so results from leftover purchases go to the last caller.
	 */
	public Object reply;
	String info;
	boolean setup_ok = false;

	/**
	 * Queries the inventory and consumes every owned purchase in one batch. If the query fails,
	 * nothing is consumed and nothing is reported.
	 */
	void consume_all() {
		debug.out("consume_all");
		try {
			helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					// Clears the helper's async-in-progress flag before consumeAsync starts
					// another operation from inside this callback.
					helper.flagEndAsync();
					debug.out("consume_all onQueryInventoryFinished: " + result.toString());
					if (!result.isFailure()) {
						List<Purchase> o = inv.getAllPurchases();
						debug.out(o.size() + " owned purchase found.");
						if (o.isEmpty()) {
							thread = null;
						} else {
							helper.consumeAsync(inv.getAllPurchases(), m_OnConsumeMultiFinishedListener);

						}
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * IabHelper calls are made on the UI thread here. When UP.act is null, the request is dropped
	 * silently.
	 */
	public void consume() {
		try {

			if (UP.act != null) {

				UP.act.runOnUiThread(new Runnable() {
					public void run() {
						consume_all();
					}
				});

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNewIntent(String src, Object msg) {

	}

	Thread thread = null;

	/**
	 * Walks purchases and results in step by index. A recorded order is reported only once,
	 * because its google_order entry is removed; purchases with no entry are consumed without a
	 * callback.
	 */
	IabHelper.OnConsumeMultiFinishedListener m_OnConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			try {

				for (int i = 0; i < purchases.size(); ++i) {
					Purchase purchase = purchases.get(i);
					IabResult result = results.get(i);

					// consume finished!
					if (result.isSuccess()) {
						debug.out("onConsumeMultiFinished() success. purchase order is " + purchase.getOrderId());
						// remove order
						String key = purchase.getOrderId();
						JSONObject v_google_order = service.config.optJSONObject("google_order");
						if (v_google_order != null) {
							if (v_google_order.has(key)) {
								JSONObject dat = v_google_order.getJSONObject(key);
								JSONObject v_src = dat.getJSONObject("src");
								JSONObject ret = new JSONObject();
								ret.put("method", "pay_result");
								// Copies every request field except method and type. For example,
								// src {"method":"pay","type":"x","orderId":"A1","data":{...}}
								// produces orderId "A1", and the later put of "data" replaces the
								// request's data with the purchase's raw JSON string.
								for (Iterator it = v_src.keys(); it.hasNext();) {
									String k = (String) it.next();
									if (k.equals("method") || k.equals("type")) {
										continue;
									}
									ret.put(k, v_src.get(k));
								}
								ret.put("type","google_plugins");
								ret.put("ret", 0);
								String signedData = dat.getString("signedData");
								String signature = dat.getString("signature");
								ret.put("signedData", signedData);
								ret.put("signature", signature);
								ret.put("data", purchase.getOriginalJson());
								v_google_order.remove(key);						
								service_callback.callback(reply, ret.toString(), 0);
								debug.out("onConsumeMultiFinished() JSON after consume is " + service.config.toString());
							}
						}

					} else {
						// handle error; response 8 means the item is not owned
						if (result.getResponse() == 8) {
							String key = purchase.getOrderId();
							JSONObject v_google_order = service.config.optJSONObject("google_order");
							if (v_google_order != null) {
								if (v_google_order.has(key)) {
									JSONObject dat = v_google_order.getJSONObject(key);
									JSONObject v_src = dat.getJSONObject("src");
									JSONObject ret = new JSONObject();
									ret.put("method", "pay_result");
									for (Iterator it = v_src.keys(); it.hasNext();) {
										String k = (String) it.next();
										if (k.equals("method") || k.equals("type")) {
											continue;
										}
										ret.put(k, v_src.get(k));
									}
									ret.put("type", "google_plugins");
									ret.put("ret", 0);
									String signedData = dat.getString("signedData");
									String signature = dat.getString("signature");
									ret.put("signedData", signedData);
									ret.put("signature", signature);
									ret.put("data", purchase.getOriginalJson());
									service_callback.callback(reply, ret.toString(), 0);
									v_google_order.remove(key);
									debug.out("onConsumeMultiFinished() JSON after consume is "+ service.config.toString());
								}
							}

						}

						// Logged for every failed result, including response 8.
						debug.out("onConsumeMultiFinished() failure. purchase order is " + service.config.toString() + ". " + result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	IabHelper helper;

	/**
	 * Reads paycode, requestcode (default 12345), extradata and item_type (default "inapp") from
	 * src.data. Because the orderId default is evaluated first, src must contain orderId even when
	 * extradata is given.
	 */
	public void exec(String src_s, Object reply) {
		try {

			JSONObject src = this.src = new JSONObject(src_s);
			debug.out("googlepay exec src_s=" + src_s);
			this.reply = reply;
			Activity act = UP.act;
			JSONObject data = src.getJSONObject("data");
			String sku = data.getString("paycode");
			int requestcode = data.optInt("requestcode", 12345);
			String extradata = data.optString("extradata", src.getString("orderId"));
			String method = data.optString("item_type", "inapp");
			// Clears any stale async flag so the launch below is not refused as a concurrent
			// operation.
			helper.flagEndAsync();
			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				// it will be called after purchase has been done.
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					try {
						if (info != null) {
							debug.out("google_plugin onIabPurchaseFinished " + info.toString());

						}
						// if purchase has been succeeded, then consume
						// purchase
						if (result.isSuccess()) {
							debug.out("Success: " + result.toString());

							// signedData is the purchase's original JSON text, unmodified. It is
							// reported together with the signature so the receiver can verify it.
							String signedData=info.getOriginalJson();//no encode
							String signature=info.getSignature();

							debug.out("signedData: "+signedData);
							debug.out("signature: "+signature);
							String id = info.getOrderId();

							helper.flagEndAsync();

							// remember the order until it has been consumed
							JSONObject v_google_order = service.config.optJSONObject("google_order");
							if (v_google_order == null) {
								v_google_order = new JSONObject();
								service.config.put("google_order", v_google_order);
							}
							final JSONObject google_order = v_google_order;
							JSONObject jdat = new JSONObject();
							jdat.put("src", src);
							jdat.put("signedData", signedData);
							jdat.put("signature", signature);
							google_order.put(id, jdat);

							// Consumes the purchase so the item can be bought again. Success
							// reports ret 0, and failure reports ret 2 with callback code -2.
							helper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									try {
										debug.out(result.toString());
										if (result.isFailure()) {
											JSONObject ret = new JSONObject();
											ret.put("method", "pay_result");
											for (Iterator it = src.keys(); it.hasNext();) {
												String k = (String) it.next();
												if (k.equals("method") || k.equals("type")) {
													continue;
												}
												ret.put(k, src.get(k));
											}
											ret.put("signature", signature);
											ret.put("type", "google_plugins");
											ret.put("ret", 2);
											ret.put("error", purchase.toString());
											service_callback.callback(reply, ret.toString(), -2);
											// Retries through consume_all. The entry left in
											// google_order lets that pass report ret 0 later.
											consume();
										} else {
											JSONObject ret = new JSONObject();
											ret.put("method", "pay_result");
											for (Iterator it = src.keys(); it.hasNext();) {
												String k = (String) it.next();
												if (k.equals("method") || k.equals("type")) {
													continue;
												}
												ret.put(k, src.get(k));
											}
											ret.put("type", "google_plugins");
											ret.put("ret", 0);
											ret.put("signedData", signedData);
											ret.put("signature", signature);
											// Unlike the consume-all path, data here is the parsed
											// JSON object and not a string.
											ret.put("data", new JSONObject(purchase.getOriginalJson()));
											google_order.remove(id);//consume after remove from order list
											service_callback.callback(reply, ret.toString(), 0);

										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

						} else {
							// The purchase itself failed or was cancelled. No order is recorded,
							// and the caller gets ret -2 with the result text.
							JSONObject ret = new JSONObject();
							ret.put("method", "pay_result");
							for (Iterator it = src.keys(); it.hasNext();) {
								String k = (String) it.next();
								if (k.equals("method") || k.equals("type")) {
									continue;
								}
								ret.put(k, src.get(k));
							}
							ret.put("type", "google_plugins");
							ret.put("ret", -2);
							ret.put("error", result.toString());
							service_callback.callback(reply, ret.toString(), -2);

						}
					} catch (Exception e) {
						// Any error while handling the purchase is reported as ret -2. The full
						// service.config is written to the debug log with it.
						try {
							e.printStackTrace();
							JSONObject ret = new JSONObject();
							ret.put("method", "pay_result");
							for (Iterator it = src.keys(); it.hasNext();) {
								String k = (String) it.next();
								if (k.equals("method") || k.equals("type")) {
									continue;
								}
								ret.put(k, src.get(k));
							}
							ret.put("type", "google_plugins");
							ret.put("ret", -2);
							ret.put("error", e.toString());
							JSONObject log=new JSONObject(ret.toString());
							log.put("config", service.config);
							Module.pthis.write_debug(log.toString());
							service_callback.callback(reply, ret.toString(), -2);
						} catch (Exception ee) {
						}
					}

				}

			};

			// An empty payload is passed as "" for inapp, while subscriptions pick the overload
			// without a payload. Any other item_type is passed through as the purchase type
			// string.
			if ("inapp".equals(method)) {
				if ("".equals(extradata)) {
					helper.flagEndAsync();
					helper.launchPurchaseFlow(act, sku, "inapp", requestcode, mPurchaseFinishedListener, "");
				} else {
					helper.launchPurchaseFlow(act, sku, "inapp", requestcode, mPurchaseFinishedListener, extradata);
				}
			} else if ("subs".equals(method)) {
				if ("".equals(extradata)) {
					helper.flagEndAsync();
					helper.launchSubscriptionPurchaseFlow(act, sku, requestcode, mPurchaseFinishedListener);
				} else {
					helper.flagEndAsync();
					helper.launchSubscriptionPurchaseFlow(act, sku, requestcode, mPurchaseFinishedListener, extradata);
				}

			} else {
				// unknow
				helper.flagEndAsync();
				helper.launchPurchaseFlow(act, sku, method, requestcode, mPurchaseFinishedListener, extradata);
			}

		} catch (Exception e) {
			// this.src is assigned only after parsing succeeds. If src_s is invalid, this still
			// echoes the previous request; when no request came before, this.src is null, the call
			// throws and is swallowed, and no callback is made.
			try {
				JSONObject ret = new JSONObject();
				ret.put("method", "pay_result");
				for (Iterator it = this.src.keys(); it.hasNext();) {
					String k = (String) it.next();
					if (k.equals("method") || k.equals("type")) {
						continue;
					}
					ret.put(k, this.src.get(k));
				}
				ret.put("type", "google_plugins");
				ret.put("ret", -2);
				ret.put("error", e.toString());
				JSONObject log=new JSONObject(ret.toString());
				log.put("config", service.config);
				Module.pthis.write_debug(log.toString());
				service_callback.callback(reply, ret.toString(), -2);
			} catch (Exception ee) {
			}
		}

	}

	public void onResume(JSONObject src, Object reply) {

	}

	public void onPause(JSONObject src, Object reply) {

	}

	public void onDestroy(JSONObject src, Object reply) {

	}
	
	/**
	 * src2 must carry requestCode and resultCode, and the Message's data Bundle must hold the
	 * Intent under "data". Passing them to handleActivityResult lets the helper finish the
	 * purchase flow started in exec.
	 */
	public void onActivityResult(String src2, Object amsg) {
		try {
			System.out.println("google_Plugin onActivityResult");
			JSONObject src = new JSONObject(src2);
			Message msg = (Message) amsg;
			int requestCode = src.getInt("requestCode");
			int resultCode = src.getInt("resultCode");
			Intent data = msg.getData().getParcelable("data");
			helper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lifecycle hooks in both signatures take no action for this plugin.
	 */
	public void onDestroy(String s, Object msg) {

	}

	public void onPause(String s, Object msg) {

	}

	public void onResume(String s, Object msg) {

	}
}
