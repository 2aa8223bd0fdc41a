package com.zallador.plm.sum.client.launcher.exceptions;

/**
 * The Class CannotDeleteLockFileException.
 */
public class CannotDeleteLockFileException extends Exception {

	private static final long serialVersionUID = -556170265159206954L;

	/**
	 * Instantiates a new cannot delete lock file exception.
	 */
	public CannotDeleteLockFileException(final String msg) {
		// Only the message is kept; no cause can be passed, so any underlying exception is not
		// chained.
		super(msg);
	}

}
