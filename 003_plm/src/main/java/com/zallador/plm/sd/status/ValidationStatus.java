/*
 * Wraps an IStatus so that validation results report a readable combined message. The Status
 * superclass holds the severity, plugin and message copied from the wrapped status. getMessage and
 * getChildren read from the wrapped status itself. Missing dependencies are always reported as an
 * empty set.
 */
package com.zallador.plm.sd.status;

import com.zallador.plm.status.IResultStatus;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ValidationStatus extends Status implements IResultStatus {
	private IStatus status;

	public ValidationStatus(int severity, String pluginId, String message) {
		super(severity, pluginId, message);
		this.status = new Status(severity, pluginId, message);
	}

	public ValidationStatus(IStatus status) {
		this(status.getSeverity(), status.getPlugin(), status.getMessage());
		// Replaces the childless Status built by the delegated constructor, so children of a
		// wrapped multi-status stay reachable.
		this.status = status;
	}

	@Override
	public String getMessage() {
		if (!status.isMultiStatus())
			return status.getMessage();

		final StringBuilder sb = new StringBuilder();
		if (!status.isOK()) {
			sb.append("Validation failed due to following reason(s): " + System.lineSeparator());

			final IStatus[] children = status.getChildren();
			for (final IStatus iStatus : children) {
				if (!iStatus.isOK()) {
					if (iStatus.getException() != null) {
						sb.append(String.format("%s%n", iStatus.getException().toString()));
					} else {
						sb.append(String.format("%s%n", iStatus.getMessage()));
					}
				}
			}
		}

		// Reached only when the wrapped multi-status is OK. Example: children with messages "a"
		// and "b" yield "a" and "b" on separate lines.
		if (sb.length() == 0) {
			final IStatus[] children = status.getChildren();
			for (final IStatus iStatus : children) {
				sb.append(String.format("%s%n", iStatus.getMessage()));
			}
		}
		return sb.toString();
	}

	@Override
	public IStatus[] getChildren() {
		return status.getChildren();
	}

	@Override
	public Set<String> getMissingDependencies() {
		return Collections.emptySet();
	}
}
