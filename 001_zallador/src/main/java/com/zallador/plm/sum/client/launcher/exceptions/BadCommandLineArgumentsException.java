package com.zallador.plm.sum.client.launcher.exceptions;

public class BadCommandLineArgumentsException extends Exception {

	private static final long serialVersionUID = 8773876332744872720L;

	/**
	 * Instantiates a new bad command line arguments exception with an explanation
	 *
	 * @param message the explanation
	 *
	 */
	public BadCommandLineArgumentsException(String message) {
		// The fixed prefix is added here, so callers pass only the specific detail.
		super("Error in the given CMD arguments: " + message);
	}
}
