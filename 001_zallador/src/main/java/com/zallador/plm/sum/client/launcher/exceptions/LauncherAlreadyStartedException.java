package com.zallador.plm.sum.client.launcher.exceptions;

/**
 * The Class LauncherAlreadyStartedException.
 */
public class LauncherAlreadyStartedException extends Exception {

	private static final long serialVersionUID = -1130067435163438870L;

	/**
	 * Instantiates a new launcher already started exception.
	 */
	public LauncherAlreadyStartedException(String msg) {
		// This is a checked exception carrying only a message; callers must declare it or handle
		// it.
		super(msg);
	}

}
