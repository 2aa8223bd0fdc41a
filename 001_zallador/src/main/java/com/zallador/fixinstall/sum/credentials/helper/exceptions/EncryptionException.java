package com.zallador.fixinstall.sum.credentials.helper.exceptions;

/**
 * Thrown when sensitive data cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncryptionException() {
		// Used when no cause or message is at hand.
		super("Sensitive data cannot be encrypted or decrypted");
	}

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(Throwable cause) {
		// The message becomes the cause's text.
		super(cause);
	}
}
