// Stand-in for the UP host: what the host calls on a plugin.
package com.eq4096.up.core;

public interface IPlugin {
	String getInfo();

	void exec(String src, Object reply);

	void onActivityResult(String src, Object msg);

	void onNewIntent(String src, Object msg);

	void onResume(String src, Object msg);

	void onPause(String src, Object msg);

	void onDestroy(String src, Object msg);
}
