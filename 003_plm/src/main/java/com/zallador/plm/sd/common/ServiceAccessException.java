/*
 * Unchecked exception raised when a service reference or service object cannot be obtained and the
 * caller asked to fail.
 */
package com.zallador.plm.sd.common;

public class ServiceAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceAccessException() {
	}

	public ServiceAccessException(String message) {
		super(message);
	}

	public ServiceAccessException(String message, Throwable t) {
		super(message, t);
	}
}
