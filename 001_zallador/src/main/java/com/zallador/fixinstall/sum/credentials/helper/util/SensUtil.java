package com.zallador.fixinstall.sum.credentials.helper.util;

import java.util.Base64;

/**
 * Checks on the values of the secret store.
 */
public final class SensUtil {

	private SensUtil() {
	}

	public static boolean isValidBase64(String value) {
		// Null and empty text count as invalid before any decoding is tried.
		if (value == null || value.isEmpty()) {
			return false;
		}
		try {
			Base64.getDecoder().decode(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
