package com.zallador.plm.sum.client.launcher.exceptions;

/**
 * Thrown when a call to a server service (authentication, token refresh, license) fails.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		// Keeps both a message of its own and the underlying cause.
		super(message, cause);
	}
}
