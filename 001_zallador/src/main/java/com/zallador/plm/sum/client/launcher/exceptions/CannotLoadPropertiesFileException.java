package com.zallador.plm.sum.client.launcher.exceptions;

/**
 * The Class CannotLoadPropertiesFileException.
 */
public class CannotLoadPropertiesFileException extends Exception {

	private static final long serialVersionUID = 2906805090193216550L;

	/**
	 * Instantiates a new cannot load properties file exception.
	 */
	public CannotLoadPropertiesFileException(String msg) {
		// Only the message is kept; no cause can be passed, so any underlying exception is not
		// chained.
		super(msg);
	}

}
