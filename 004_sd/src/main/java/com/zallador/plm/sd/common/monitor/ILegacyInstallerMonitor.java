package com.zallador.plm.sd.common.monitor;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A status code of 1 or 2 tells a timeout apart from an exception when the returned status is an
 * error.
 */
public interface ILegacyInstallerMonitor {

	public static final String PLUGIN_ID = "com.zallador.plm.sd.common.monitor";
	/**
	 * Status code which represents timeout in the monitor
	 */
	public static final int TIMEOUT_OCCURED = 1;
	/**
	 * Exception occurred.
	 */
	public static final int EXCEPTION_OCCURED = 2;


	/**
	 *  Start monitoring files produced from installer
	 *  
	 * @param output the installer output file
	 * @param error the installer error file 
	 * @param monitor the {@link IProgressMonitor} to report progress
	 * @param timeout timeout finish monitoring
	 * @return the installer monitor thread status 
	 */
	public IStatus startMonitoring(File output, File error,IProgressMonitor monitor, long timeout);
	
}
