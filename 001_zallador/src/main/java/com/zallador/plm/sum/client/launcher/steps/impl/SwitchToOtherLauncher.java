package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.IOException;

/**
 * Starts the new SUMLauncher in case if this is newly installed.
 * 
 * 
 */
public class SwitchToOtherLauncher extends AbstractAction implements Constants
{

	/**
	 * Executes the functionality responsible to switch to the launcher of the new installation
	 * 
     * @return IStatus
     * @throws IOException
	 */
	@Override
	public IStatus run() throws IOException
	{
		SUMLogger.logDebug("Launcher is running SwitchToOtherLauncher.");
		String javaCMD = FileUtilsLauncher.findSUMJavaPath();
		SUMLogger.logDebug("Java will be started from: " + javaCMD);

		// Starts the launcher from the new installation's bin; the install_bundles argument tells
		// the next process to install the bundles.
		String launcher = StepContext.getSumHome() + LAUNCHER_JAR;

		SUMLogger.logInfo("A new process will be started to install the SUM bundles");
		SUMLogger.logInfo("");


		SUMLogger.logDebug("The launcher in the installation will use Java from: " + javaCMD);
		return this.startNewLauncherProcess(javaCMD, launcher, launcher, "install_bundles");

	}

	/**
	 * This step is always executed when a new installation is invoked
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{
		// Runs on every new installation, with or without an image.
		return "new_installation".equals(context.getTypeOfProcess());
	}

}
