// Stand-in for the maker's logging library, which no registry serves: only the calls this engine
// makes, writing "tag: message" to standard error.
package com.carl.general;

public final class Log {

	private Log() {
	}

	public static void debug(String tag, String msg) {
		System.err.println(tag + ": " + msg);
	}

	public static void error(String tag, String msg) {
		System.err.println(tag + ": " + msg);
	}
}
