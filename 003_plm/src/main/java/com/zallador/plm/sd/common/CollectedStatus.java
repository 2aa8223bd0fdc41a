package com.zallador.plm.sd.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * Simple implementation of the {@link IStatus} interface to collect statuses.
 * Note, that {@link #setSeverity} is called with the passed severity
 *
 */
public class CollectedStatus extends MultiStatus {

	/**
	 * Constructs a new status with severity OK and specified plugin id.
	 * @param strPluginServiceName
	 */
	public CollectedStatus( String strPluginServiceName ) {
		// Defaults to severity OK with an empty message and no children.
		this(strPluginServiceName, IStatus.OK, "");
	}
	
	public CollectedStatus( String strPluginServiceName, String message) {
		this(strPluginServiceName, IStatus.OK, message);
	}

	public CollectedStatus( String strPluginServiceName, int severity, String message ) {
		this(strPluginServiceName, severity, message, new IStatus[0], null);
	}
	
	public CollectedStatus( String strPluginServiceName, int severity, String message, Throwable exception ) {
		this(strPluginServiceName, severity, message, new IStatus[0], exception);
	}
	
	public CollectedStatus( String strPluginServiceName, int severity, String message, IStatus[] children) {
		super(strPluginServiceName, severity, children, message, null);
		// Restore the passed severity, the children may have changed it
		setSeverity(severity);
	}
	
	public CollectedStatus( String strPluginServiceName, int severity, String message, IStatus[] children, Throwable exception) {
		super(strPluginServiceName, severity, children, message, exception);
		// Restore the passed severity, the children may have changed it
		setSeverity(severity);
	}
	
	/**
	 * Each add raises this status's severity to the child's when the child's is higher. The
	 * severity restore done in the constructors does not apply here.
	 */
	public void addStatusChildren( List<IStatus> lstStatuses ) {
		for (IStatus stat : lstStatuses) {
			add(stat);
		}
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("Severity: ").append(StringUtils.getSeverityText(this)).append(',')
				.append(getMessage()).append(" ; ").append(getPlugin()).append(' ');
		
		Throwable exc = getException();
		if ( exc != null ) {
			sb.append(dumpException(exc));
		}
		
		// A MultiStatus always reports true here, so the parent description with its children is
		// always appended.
		if (isMultiStatus()) {
			sb.append(super.toString());
		}
		return sb.toString();
	}
	
	private String dumpException(Throwable exc) {
		StringWriter out = new StringWriter();
		exc.printStackTrace(new PrintWriter(out));
		String strRet = out.toString();
		try {
			// Closing a StringWriter has no effect; the catch only satisfies the checked
			// exception.
			out.close();
		}
		catch( IOException e ) {
			Utils.logException(e.toString(), e);
		}
		return strRet;
	}
	
}
