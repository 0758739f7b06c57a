// Stand-in for the UP host: its registry of plugins by name, and its debug log.
package com.eq4096.up.core;

import com.eq4096.up.debug.debug;

import java.util.HashMap;

public class Module {
	public static Module pthis = new Module();
	public Plugins plugins = new Plugins();

	public static class Plugins extends HashMap<String, IPlugin> {
		public void removePlugin(String name) {
			remove(name);
		}
	}

	public void write_debug(String s) {
		debug.out("write_debug " + s);
	}
}
