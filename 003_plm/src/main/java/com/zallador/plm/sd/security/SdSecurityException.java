package com.zallador.plm.sd.security;

import java.security.GeneralSecurityException;

/**
 * Security failure carrying a status code. The message-only and message-with-cause constructors
 * leave the code at UNKNOWN_ERROR (-1).
 */
public class SdSecurityException extends GeneralSecurityException {

	private static final long serialVersionUID = 1L;

	/**
	 * error code when unspecific.
	 */
	public final static int UNKNOWN_ERROR = -1;

	/**
	 * error code when a repository is not found.
	 */
	public final static int NOT_FOUND_REPOSITORY = 404;

	/**
	 * The no-argument constructor keeps this default.
	 */
	private int code = UNKNOWN_ERROR;

	/** Constructs a new exception with no message. */
	public SdSecurityException() {
	}

	/**
	 * Constructs a new exception with the given detail message.
	 *
	 * @param message
	 *            Exception's detail message.
	 */
	public SdSecurityException(String message) {
		this(message, null);
	}

	/**
	 * Constructs a new exception with the given detail message and nested
	 * exception.
	 *
	 * @param message
	 *            Exception's detail message.
	 * @param e
	 *            Underlying cause exception.
	 */
	public SdSecurityException(String message, Throwable e) {
		this(message, UNKNOWN_ERROR, e);
	}

	/**
	 * Constructs a new exception with the given detail message and status code.
	 *
	 * @param message
	 *            Exception's detail message.
	 * @param code
	 *            Exception's status code.
	 */
	public SdSecurityException(String message, int code, Throwable e) {
		super(message, e);
		this.code = code;
	}

	/**
	 * @return status code if any, or -1 if unspecified.
	 */
	public int getStatusCode() {
		return code;
	}
}
