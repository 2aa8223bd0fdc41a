package com.zallador.plm.sum.client.launcher.exceptions;

import java.io.IOException;

/**
 * The Class InvalidProxyCredentialsException.
 */
public class InvalidProxyCredentialsException extends IOException {

	/**
	 * Instantiates a new invalid proxy credentials exception.
	 *
	 * @param message the message
	 */
	public InvalidProxyCredentialsException(String message) {
		// This extends IOException, so handlers that catch IOException also receive credential
		// failures.
		super(message);
	}
}
