package com.zallador.plm.sum.client.launcher.exceptions;

/**
 * The Class UndefinedVersionException.
 */
public class UndefinedVersionException extends Exception {

	private static final long serialVersionUID = -3467001674961193581L;

	/**
	 * Instantiates a new undefined version exception.
	 */
	public UndefinedVersionException(String message) {
		// This is a checked exception carrying only a message; callers must declare it or handle
		// it.
		super(message);
	}
}
