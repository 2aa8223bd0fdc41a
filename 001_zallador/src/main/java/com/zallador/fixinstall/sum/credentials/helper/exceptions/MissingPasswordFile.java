package com.zallador.fixinstall.sum.credentials.helper.exceptions;

/**
 * Thrown when the store of sensitive data, or the entry asked for, is missing or cannot be used.
 */
public class MissingPasswordFile extends Exception {

	private static final long serialVersionUID = 1L;

	public MissingPasswordFile(String message) {
		super(message);
	}

	public MissingPasswordFile(Throwable cause) {
		// The message becomes the cause's text.
		super(cause);
	}
}
