// Stand-in for the UP host: its Application and its current Activity.
package com.eq4096.up.core;

import android.app.Activity;
import android.app.Application;

public class UP {
	public static Application app;
	public static Activity act;
}
