/*
 * Guards arguments: notNull throws IllegalArgumentException naming the parameter when the argument
 * is null.
 */
package com.zallador.plm.sd.repository.manager.utils;

public class Utils {

	public static void notNull(Object arg, String value) {
		if (arg == null) {
			throw new IllegalArgumentException(String.format("Parameter '%s' is not initialized", value));
		}
	}
}
