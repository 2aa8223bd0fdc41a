package com.wm.distman.install;

/**
 * Stand-in for the installer framework's InstallerError: an error (severity 0) or warning
 * (severity 1) a plug-in registers for a product; the installer lists them at the end.
 */
public class InstallerError {

	private final String product;
	private final int severity;
	private final String message;

	public InstallerError(String product, int severity, String message) {
		this.product = product;
		this.severity = severity;
		this.message = message;
	}

	@Override
	public String toString() {
		return (severity == 0 ? "ERROR " : "WARNING ") + product + ": " + message;
	}
}
