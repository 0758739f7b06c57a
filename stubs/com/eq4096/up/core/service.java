// Stand-in for the UP host: its settings.
package com.eq4096.up.core;

import org.json.JSONObject;

public class service {
	public static JSONObject config = new JSONObject();
}
