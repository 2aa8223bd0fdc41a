package com.zallador.security.jaas.principals;

import java.security.GeneralSecurityException;

/**
 * Stand-in for the security framework's SagGeneralSecurityException.
 */
public class SagGeneralSecurityException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	public SagGeneralSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
