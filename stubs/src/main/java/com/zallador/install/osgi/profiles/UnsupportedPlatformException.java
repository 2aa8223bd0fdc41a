package com.zallador.install.osgi.profiles;

/**
 * Stand-in for the installer's UnsupportedPlatformException: the operation does not exist on this
 * operating system (e.g. a Windows service on Unix).
 */
public class UnsupportedPlatformException extends OSGiException {

	private static final long serialVersionUID = 1L;

	public UnsupportedPlatformException(String message) {
		super(message);
	}
}
