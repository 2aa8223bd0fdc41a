package com.zallador.install.tools;

/**
 * Stand-in for the installer tools' ToolException: raised when an installer tool fails.
 */
public class ToolException extends Exception {

	private static final long serialVersionUID = 1L;

	public ToolException(String message) {
		super(message);
	}

	public ToolException(Throwable cause) {
		super(cause);
	}

	public ToolException(String message, Throwable cause) {
		super(message, cause);
	}
}
