// Stand-in for the UP host: its debug output.
package com.eq4096.up.debug;

public class debug {
	public static void out(String s) {
		System.out.println(s);
	}
}
