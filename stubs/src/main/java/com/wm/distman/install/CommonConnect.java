package com.wm.distman.install;

/**
 * Stand-in for the installer framework's CommonConnect: the connection preference the installer
 * uses when it talks to its download servers (https, or plain http when SSL is not preferred).
 */
public final class CommonConnect {

	private static volatile boolean sslPref = true;

	private CommonConnect() {
	}

	/** Sets whether connections to the download servers use https. */
	public static void setSSLPref(boolean ssl) {
		sslPref = ssl;
	}

	/** @return true when connections to the download servers use https */
	public static boolean getSSLPref() {
		return sslPref;
	}
}
