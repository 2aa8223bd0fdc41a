/*
 * Unchecked exception for configuration values that cannot be parsed. The factory methods build
 * the message from a fixed template and pass the key and the rejected text to
 * StringUtility.substitute to fill {0} and {1}.
 */
package com.zallador.plm.sum.client.launcher.utils;

public class EnvironmentException extends RuntimeException implements Constants {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(String msg, Throwable t) {
		super(msg, t);
	}

	public EnvironmentException(String msg) {
		super(msg);
	}

	public static EnvironmentException integerParse(String key, String value) {
		return EnvironmentException.create("Invalid {0} value specified: {1}. Should be a valid integer.", key, value);
	}

	public static EnvironmentException doubleParse(String key, String value) {
		return EnvironmentException.create("Invalid {0} value specified: {1}. Should be a valid double.", key, value);
	}

	public static EnvironmentException pathParse(String key, String value) {
		return EnvironmentException.create("Invalid {0} value specified: {1}. Should be a valid path.", key, value);
	}

	/**
	 * Files use the same message text as paths.
	 */
	public static EnvironmentException fileParse(String key, String value) {
		return EnvironmentException.create("Invalid {0} value specified: {1}. Should be a valid path.", key, value);
	}

	private static EnvironmentException create(String msg, Object... values) {
		return new EnvironmentException(StringUtility.substitute(msg, values));
	}
}
