/*
 * Maps internal OS identifiers to p2 OS names through one lazily created shared instance; get
 * returns null for any identifier not in the table.
 */
package com.zallador.plm.sd.common;

import java.util.HashMap;
import java.util.Map;

public final class SupportedOSMap {

	static SupportedOSMap supportedOSMap;
	private Map<String, String> internalToP2 = new HashMap<>();

	private SupportedOSMap() {
		internalToP2.put("AIX", "aix");
		internalToP2.put("HP11IT", "hpux");
		internalToP2.put("OSX", "macosx");
		internalToP2.put("SOL", "solaris");
		internalToP2.put("SOLAMD64", "solaris");
		internalToP2.put("WNT", "win32");
		internalToP2.put("W64", "win32");
		internalToP2.put("LNX", "linux");
		internalToP2.put("LNX", "linux");
		internalToP2.put("LNXAMD64", "linux");
		internalToP2.put("LNXS390X", "linux");
	}

	/**
	 * The instance is built on first call and the same one is returned afterwards.
	 */
	public static SupportedOSMap getInstance() {
		if (supportedOSMap == null) {
			supportedOSMap = new SupportedOSMap();
		}
		return supportedOSMap;
	}

	/**
	 * Lookup is exact and case-sensitive, so "lnx" finds nothing.
	 */
	public String get(String internalOSID) {
		return internalToP2.get(internalOSID);
	}
}
