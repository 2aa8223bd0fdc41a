package com.wm.distman.install;

/**
 * Stand-in for the installer framework's ProvisioningException: a plain checked exception raised
 * by provisioning actions (not p2's ProvisionException).
 */
public class ProvisioningException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProvisioningException() {
	}

	public ProvisioningException(String message) {
		super(message);
	}

	public ProvisioningException(Throwable cause) {
		super(cause);
	}

	public ProvisioningException(String message, Throwable cause) {
		super(message, cause);
	}
}
