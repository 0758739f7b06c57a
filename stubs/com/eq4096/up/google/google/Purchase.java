// Stand-in for Google Play billing: one purchase, its order id and token read from its JSON.
package com.eq4096.up.google.google;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String itemType;
	String originalJson;
	String signature;
	String orderId;
	String token;

	public Purchase(String itemType, String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		this.itemType = itemType;
		this.originalJson = originalJson;
		this.signature = signature;
		orderId = json.optString("orderId");
		// Reads only purchaseToken; Google's class prefers a token field and parses more fields.
		token = json.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String toString() {
		return itemType + " purchase " + originalJson;
	}
}
