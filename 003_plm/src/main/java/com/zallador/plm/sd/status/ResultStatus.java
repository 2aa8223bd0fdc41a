/*
 * Extends Eclipse's MultiStatus with result data: a collection of installable units, per-unit
 * lists of missing OS names, a generic user object and a set of missing dependency names. Severity
 * is set directly rather than derived only from children. Recording missing dependencies can
 * escalate the status to ERROR and replace its message. toString joins the severity, message,
 * children, each non-null extra field and any exception trace into one string.
 */
package com.zallador.plm.sd.status;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.status.IResultStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ResultStatus<T> extends MultiStatus implements IResultStatus {
	private Collection<IInstallableUnit> ius;
	private HashMap<IInstallableUnit, ArrayList<String>> missingOs;
	private T userObject;
	private Set<String> missingDependencies = new HashSet<>();

	public ResultStatus(final int severity, final String pluginId, final String message, final Throwable exception) {
		this(severity, pluginId, 0, message, exception);
	}

	/**
	 * MultiStatus starts out at OK severity, so the requested severity is applied after the super
	 * call.
	 */
	public ResultStatus(final int severity, final String pluginId, int code, final String message, final Throwable exception) {
		super(pluginId, code, message, exception);
		this.setSeverity(severity);
	}

	public ResultStatus(int severity, String pluginId, String message) {
		this(severity, pluginId, message, null);
	}

	public ResultStatus(int severity, String message) {
		this(severity, "com.zallador.plm.sd.repository", message);
	}
	
	/**
	 * The copy takes the source's severity, plugin, code, message and exception. merge then adds
	 * the source as a child, or adds its children if it is itself a multi-status.
	 */
	public ResultStatus(IStatus status) {
		this(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
		merge(status);
	}

	public Collection<IInstallableUnit> getIus() {
		return this.ius;
	}

	public void setIus(final Collection<IInstallableUnit> ius) {
		this.ius = ius;
	}

	public HashMap<IInstallableUnit, ArrayList<String>> getMissingOs() {
		return this.missingOs;
	}

	public void setMissingOs(final HashMap<IInstallableUnit, ArrayList<String>> missingOs) {
		this.missingOs = missingOs;
	}

	public T getUserObject() {
		return this.userObject;
	}

	public void setUserObject(final T userObject) {
		this.userObject = userObject;
	}

	@Override
	public String toString() {
		final int severity = getSeverity();
		String severityText = "";
		// Known severities print by name; any other value, such as a combined severity, prints as
		// its number.
		switch (severity) {
			case IStatus.OK:
				severityText = "OK";
			break;
			case IStatus.INFO:
				severityText = "INFO";
			break;
			case IStatus.WARNING:
				severityText = "WARNING";
			break;
			case IStatus.ERROR:
				severityText = "ERROR";
			break;
			default:
				severityText = String.valueOf(severity);
			break;
		}
		final StringBuilder result = new StringBuilder().append("Severity: ").append(severityText).append(' ').append(getMessage());
		if (isMultiStatus()) {
			// Sections are separated by the platform file separator character, not by line breaks.
			result.append(File.separator).append(super.toString());
		}
		if (this.ius != null) {
			result.append(File.separator).append("ius = ").append(this.ius);
		}
		if (this.missingOs != null) {
			result.append(File.separator).append("missingOs = ").append(this.missingOs);
		}
		if (this.userObject != null) {
			result.append(File.separator).append("userObject = ").append(this.userObject);
		}
		final String exceptionTrace = StringUtils.getExceptionTrace(getException());
		if (!exceptionTrace.isEmpty()) {
			result.append(File.separator).append("Exception: ").append(exceptionTrace);
		}

		return result.toString();
	}

	public void setMissingDependencies(final Set<String> missingDependencies) {
		// Example: passing {"a"} sets severity ERROR and the message "There are missing
		// dependencies: [a]". An empty set leaves severity and message unchanged but still
		// replaces the stored set.
		if (CollectionUtils.isNotNullAndEmpty(missingDependencies)) {
			setSeverity(IStatus.ERROR);
			setMessage("There are missing dependencies: " + missingDependencies);
		}
		this.missingDependencies = new HashSet<>(missingDependencies);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getMissingDependencies() {
		// Returns a copy, so callers cannot change the stored set.
		return new HashSet<>(this.missingDependencies);
	}
}
