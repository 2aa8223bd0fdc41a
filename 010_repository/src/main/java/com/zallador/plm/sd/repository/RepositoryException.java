package com.zallador.plm.sd.repository;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Thrown when a product repository cannot be created, loaded or used. It always carries a status:
 * the one given, or an ERROR status built from the message and cause.
 */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String PLUGIN_ID = "com.zallador.plm.sd.repository";

	private final IStatus status;

	public RepositoryException(String message) {
		this(message, null, null);
	}

	public RepositoryException(String message, Throwable cause) {
		this(message, cause, null);
	}

	public RepositoryException(String message, IStatus status) {
		this(message, null, status);
	}

	public RepositoryException(String message, Throwable cause, IStatus status) {
		super(message, cause);
		// A given status wins, even if its message or cause differ from the exception's. Otherwise
		// an ERROR status is built from them.
		this.status = status != null ? status : new Status(IStatus.ERROR, PLUGIN_ID, message, cause);
	}

	/**
	 * @return the status of the failure, never null
	 */
	public IStatus getStatus() {
		return status;
	}
}
