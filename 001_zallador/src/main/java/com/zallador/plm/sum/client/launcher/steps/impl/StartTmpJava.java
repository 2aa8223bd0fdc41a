package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.IOException;

/**
 * This class contains all functionalities required to start an updated JVM from the installed SUM
 * 
 * 
 */
public class StartTmpJava extends AbstractAction implements Constants
{


	/**
	 * This method is responsible for starting an updated JVM found in the installation
	 * 
     * @return IStatus
     * @throws IOException
	 */
	@Override
	public IStatus run() throws IOException
	{

		SUMLogger.logDebug("Launcher is running StartTmpJava.");
		// Runs in the JVM that StartSecondJVM started, and starts the installed Java again with
		// the deleteJVM argument.
		String javaCMD = FileUtilsLauncher.findSUMJavaPath();
		SUMLogger.logDebug("Java will be started from: " + javaCMD);
		// The classpath is the current process's own, but the jar to start is the installed
		// launcher; these can differ.
		String classpath = System.getProperty("java.class.path");
		SUMLogger.logDebug(classpath);
		String jar = StepContext.getSumHome() + LAUNCHER_JAR;
		SUMLogger.logDebug("The copied jvm will be started from: " + javaCMD);

		return this.startNewLauncherProcess(javaCMD, classpath, jar, "deleteJVM");
	}

	/**
	 * Executes only in case that Launcher needs to start after the update of the Java in the SUM installation from the
	 * startup script
	 * 
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{

		// The switchJVM argument comes from StartSecondJVM; a skipped update stops the chain here.
		return "existing_installation".equals(context.getTypeOfProcess()) && "switchJVM".equals(context.getProcessArg()) && !context.skipUpdate();

	}

}
