package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.ToolException;

/**
 * Stand-in for the installer's OSGiException: an OSGi profile operation failed.
 */
public class OSGiException extends ToolException {

	private static final long serialVersionUID = 1L;

	public OSGiException(String message) {
		super(message);
	}

	public OSGiException(Throwable cause) {
		super(cause);
	}

	public OSGiException(String message, Throwable cause) {
		super(message, cause);
	}
}
