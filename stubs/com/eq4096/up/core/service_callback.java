// Stand-in for the UP host: answers the caller of a plugin.
package com.eq4096.up.core;

import android.os.Handler;

public class service_callback {
	/** reply is the caller's Handler: it gets what = code and obj = json. Without one the answer goes to the debug log. */
	public static void callback(Object reply, String json, int code) {
		if (reply == null) {
			Module.pthis.write_debug(json);
		} else {
			((Handler) reply).obtainMessage(code, json).sendToTarget();
		}
	}
}
