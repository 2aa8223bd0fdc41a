package com.wm.distman.install;

/**
 * Stand-in for the installer framework's DebugLog: the installer's debug log. Every message goes
 * to standard error, prefixed with its level.
 */
public final class DebugLog {

	private DebugLog() {
	}

	public static synchronized void debug(int level, String message) {
		System.err.println("[" + level + "] " + message);
	}

	public static void debug(String message) {
		debug(16, message);
	}

	public static synchronized void println(String message) {
		System.err.println(message);
	}

	public static synchronized void printStackTrace(Throwable t) {
		if (t != null) {
			t.printStackTrace();
		}
	}
}
