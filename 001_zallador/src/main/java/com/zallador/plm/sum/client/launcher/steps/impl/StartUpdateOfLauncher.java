package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * This class contains concentrated functionality to create all temporary components required to perform the update of
 * the SUMLauncher
 * 
 */
public class StartUpdateOfLauncher extends AbstractAction implements Constants
{

	/**
	 * This helper function performs copying operation of the jar file
	 * @notparse
     * @param launcher launcher path to get copied
     * @param launcherCopy where to get it copied
     * @return IStatus
	 */
	protected IStatus copyLauncher(File launcher, File launcherCopy)
	{
		try
		{
			SUMLogger.logDebug("Trying to copy the launcher in the bin directory");
			FileUtils.copyFile(launcher, launcherCopy);
		} catch (IOException io)
		{
			return new Status(this.getClass().getSimpleName(), Code.ERROR_COPYING_DIRECTORY, io.getMessage(), io);
		}
		SUMLogger.logDebug("Copying complete");
		return null;
	}

	/**
	 * This function is responsible for preparing of everything needed to switch to a new SUMLauncher installation
	 * 
     * @return IStatus
     * @throws IOException
	 */
	@Override
	public IStatus run() throws IOException
	{

		// Unzip the launcher into the tmp directory of sum
		String tmpDir = StepContext.getSumHome() + TMP_DIR;
		SUMLogger.logDebug("tmp directory is " + tmpDir);
		// The zip name comes from the mapper and checksums; it has to match the name of the
		// downloaded launcher archive in tmp.
		String zipLauncher = tmpDir + File.separator + (context.getMapper().getLauncherFileName(context.getFileChecksums())) + ".zip";
		SUMLogger.logDebug("tmp zipLauncher is " + zipLauncher);
		IStatus s = unzipArchive(zipLauncher, tmpDir, new ArrayList<>());
		if (s != null)
			return this.createStatus(s);

		// Delete the zipped launcher
		File zipLauncherFile = new File(zipLauncher);
		// Deleting the zip is best effort; a failure here does not stop the update.
		FileUtilsLauncher.deleteFileRelax(zipLauncherFile);

		// Copy the jar into bin directory
		File launcher = new File(tmpDir + File.separator + "SUMlauncher.jar");
		SUMLogger.logDebug("launcher is " + launcher);
		// The jar is copied to a separate launcher_copy.jar, so the new process does not run from
		// the SUMlauncher.jar that StartSecondLauncher replaces.
		File launcherCopy = new File(StepContext.getSumHome() + BIN_DIR + File.separator + "launcher_copy.jar");
		SUMLogger.logDebug("launcherCopy is " + launcherCopy);
		s = copyLauncher(launcher, launcherCopy);
		if (s != null)
			return this.createStatus(s);

		String javaCMD = FileUtilsLauncher.findSUMJavaPath();
		SUMLogger.logDebug("Java will be started from: " + javaCMD);

		String launcherJar = StepContext.getSumHome() + BIN_DIR + File.separator + "launcher_copy.jar";

		SUMLogger.logDebug("The new launcher will start: " + launcherJar);
		// Now start SUMLauncher from jar launcher_copy.jar
		return this.startNewLauncherProcess(javaCMD, launcherJar, launcherJar, "other_launcher");

	}

	/**
	 * If we need an update of SUMLauncher while the installation is performed, this class is to be executed
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{
		// The ternary adds nothing; skip is true only for a skipped server update while the server
		// is down.
		boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp() && context.skipUpdate() ? true : false;
		boolean needUpdate = context.isUpdateOfLauncherNeeded();

		// Once processArg equals start, the other_launcher and install_bundles checks are always
		// true, so they change nothing.
		return "existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg()) && needUpdate && !skip && !"other_launcher".equals(context.getProcessArg()) && !"install_bundles".equals(context.getProcessArg());
	}

}
