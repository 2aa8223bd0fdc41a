package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.IOException;

/**
 * This class contains concentrated functionality required to start the SUMLauncher in a new JVM.
 * 
 */
public class StartSecondJVM extends AbstractAction implements Constants
{

	/**
	 * This function contains logic to start the SUMLauncher in a new JVM
	 * 
	 * @return IStatus
	 * @throws IOException
	 */
	@Override
	public IStatus run() throws IOException
	{

		// Runs only for an existing installation whose JVM needs updating, unless a server update
		// is being skipped while the server is down.
		SUMLogger.logDebug("Launcher is running StartSecondJVM.");
		String javaCMD = FileUtilsLauncher.findSUMJavaPathTmp();
		SUMLogger.logDebug("Java will be started from: " + javaCMD);
		// A null path is only logged here; execution continues and the null is passed on to the
		// process start.
		if (javaCMD == null)
		{
			SUMLogger.logError("[StartSecondJVM] No Java found ");
		}
		// The launcher jar is used both as classpath and as the jar to start
		String launcherJar = StepContext.getSumHome() + LAUNCHER_JAR;

		// The argument switchJVM tells the new process to run StartTmpJava, which matches only
		// that process argument.
		return this.startNewLauncherProcess(javaCMD, launcherJar, launcherJar, "switchJVM");

	}

	/**
	 * If a JVM was updated, a restart with the new one is needed
	 * 
	 */
	@Override
	public boolean toBeExecuted()
	{
		// The ternary adds nothing; skip is true only when all three conditions hold.
		boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp() && context.skipUpdate() ? true : false;

		return "existing_installation".equals(context.getTypeOfProcess()) && context.isUpdateOfJVMNeeded() && !skip;

	}

}
