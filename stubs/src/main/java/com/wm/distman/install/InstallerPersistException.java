package com.wm.distman.install;

/**
 * Stand-in for the installer framework's InstallerPersistException: the installer's persisted
 * settings could not be read or written.
 */
public class InstallerPersistException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallerPersistException(String message, Throwable cause) {
		super(message, cause);
	}
}
