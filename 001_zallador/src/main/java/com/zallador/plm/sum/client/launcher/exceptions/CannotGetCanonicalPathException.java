package com.zallador.plm.sum.client.launcher.exceptions;

/**
 * The Class CannotGetCanonicalPathException.
 */
public class CannotGetCanonicalPathException extends Exception {

	private static final long serialVersionUID = 8798175056327872870L;

	/**
	 * Instantiates a new cannot get canonical path exception.
	 */
	public CannotGetCanonicalPathException(String msg) {
		// Only the message is kept; no cause can be passed, so any underlying exception is not
		// chained.
		super(msg);
	}

}
