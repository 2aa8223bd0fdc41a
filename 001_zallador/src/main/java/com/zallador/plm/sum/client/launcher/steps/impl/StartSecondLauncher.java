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

import org.apache.commons.io.FileUtils;

/**
 * This class contains concentrated functionality required to start the second launcher.
 *
 */
public class StartSecondLauncher extends AbstractAction implements Constants
{


	/**
	 * Copies and overrides files using IO utilities.
	 *
	 * @param from Source file of type File
	 * @param to Destination file of type File
     * @notparse
	 */
	protected IStatus copyFile(File from, File to)
	{

		// The existing destination is removed first, so a failed copy leaves no stale script
		// behind.
		if (to.exists())
		{
			SUMLogger.logDebug("Trying to delete " + to.getAbsolutePath() + " file");
			try
			{
				FileUtils.forceDelete(to);
			} catch (IOException e)
			{
				// A failed delete returns before any copy is tried, so the old destination stays
				// in place.
				return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
			}
			SUMLogger.logDebug("Delete successful");

		}

		SUMLogger.logDebug("Trying to copy " + from.getAbsolutePath() + " to " + to.getAbsolutePath());


		try
		{
			FileUtils.copyFile(from, to);
		} catch (IOException e)
		{
			return new Status(this.getClass().getSimpleName(), Code.ERROR_COPYING_FILE, e.getMessage(), e);
		}
		SUMLogger.logDebug("Copy successful");
		// Null means success; callers treat any non-null status as an error and stop.
		return null;
	}

	/**
	 * Platform dependent function that updates the scripts, based on the context of OS.
     * @notparse
	 */
	protected IStatus copyScripts(String os, File binDir, File tmpDir)
	{
		File fromGuiFile;
		File fromCmdFile;
		File toGuiFile;
		File toCmdFile;

		// Both WNT and W64 use the .bat scripts; every other value falls through to the generic
		// shell scripts.
		if ("WNT".equals(os) || "W64".equals(os))
		{
			fromGuiFile = new File(tmpDir, "UpdateManagerGUI.bat");
			fromCmdFile = new File(tmpDir, "UpdateManagerCMD.bat");
			toGuiFile = new File(binDir, "UpdateManagerGUI.bat");
			toCmdFile = new File(binDir, "UpdateManagerCMD.bat");
		} else if ("OSX".equals(os))
		{
			// On OSX the OSX-specific sources are renamed to the common .sh names in bin.
			fromGuiFile = new File(tmpDir, "UpdateManagerGUIOSX.sh");
			fromCmdFile = new File(tmpDir, "UpdateManagerCMDOSX.sh");
			toGuiFile = new File(binDir, "UpdateManagerGUI.sh");
			toCmdFile = new File(binDir, "UpdateManagerCMD.sh");
		} else
		{
			fromGuiFile = new File(tmpDir, "UpdateManagerGUI.sh");
			fromCmdFile = new File(tmpDir, "UpdateManagerCMD.sh");
			toGuiFile = new File(binDir, "UpdateManagerGUI.sh");
			toCmdFile = new File(binDir, "UpdateManagerCMD.sh");
		}

		SUMLogger.logDebug("The files are: ");
		SUMLogger.logDebug(fromGuiFile.getAbsolutePath());
		SUMLogger.logDebug(fromCmdFile.getAbsolutePath());
		SUMLogger.logDebug(toGuiFile.getAbsolutePath());
		SUMLogger.logDebug(toCmdFile.getAbsolutePath());

		IStatus s;

		// If the GUI script copy fails, the CMD script is not copied, so bin may hold a new GUI
		// script with an old CMD script.
		s = copyFile(fromGuiFile, toGuiFile);
		if (s != null)
			return s;

		s = copyFile(fromCmdFile, toCmdFile);
		if (s != null)
			return s;

		return null;
	}

	/**
	 * Deletes the old SUMLauncher
	 *
	 * @param pathToOldLauncher path to the old Launcher
     * @notparse
	 * @return IStatus
	 */
	protected IStatus deleteOldLauncher(File pathToOldLauncher)
	{
		// A missing old launcher is not an error, so this step can be repeated after a partial
		// run.
		if (pathToOldLauncher.exists())
		{
			try
			{
				SUMLogger.logDebug("Trying to delete the old SUMlauncher.jar");
				FileUtils.forceDelete(pathToOldLauncher);
			} catch (IOException e)
			{
				return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
			}
			SUMLogger.logDebug("Deleted successfully");
		}
		return null;
	}

	/**
	 * Copies the new SUMLauncher.jar into the bin directory, returning an error status if anything goes wrong.
     * @param newLauncher newLauncher
     * @param sumHome sumHome
     * @notparse
     */
	protected IStatus copyNewLauncher(File newLauncher, String sumHome)
	{
		try
		{
			SUMLogger.logDebug("Trying to copy the new jar");
			// The jar keeps its file name in bin; the later start uses LAUNCHER_JAR, so the two
			// names must point to the same file.
			FileUtils.copyFileToDirectory(newLauncher, new File(sumHome + BIN_DIR));
		} catch (IOException e)
		{
			return new Status(this.getClass().getSimpleName(), Code.ERROR_COPYING_FILE, e.getMessage(), e);
		}

		SUMLogger.logDebug("Copied successfuly");
		return null;

	}

	/**
	 * This function takes care of all functionality required to restart the SUMLauncher
     * @notparse
	 * @return IStatus
     * @throws IOException
	 */
	@Override
	public IStatus run() throws IOException
	{

		// The order matters: the old jar is deleted, then the new jar is copied, then the scripts.
		// A failure after the delete leaves bin without a launcher jar.
		String sumHome = StepContext.getSumHome();

		// Delete the old launcher
		File pathToOldLauncher = new File(sumHome + LAUNCHER_JAR);
		SUMLogger.logDebug("The old launcher is " + pathToOldLauncher);
		IStatus s = deleteOldLauncher(pathToOldLauncher);
		if (s != null)
			return this.createStatus(s);

		// Copy the new launcher and start it
		File newLauncher = new File(sumHome + TMP_LAUNCHER_JAR);
		SUMLogger.logDebug("The new launcher is " + newLauncher);
		s = copyNewLauncher(newLauncher, sumHome);
		if (s != null)
			return this.createStatus(s);

		File binDir = new File(sumHome + BIN_DIR);
		File tmpDir = new File(sumHome + TMP_DIR);

		s = copyScripts(StepContext.getOS(), binDir, tmpDir);
		if (s != null)
			return this.createStatus(s);

		SUMLogger.logDebug("The new updated Launcher will be started now");
		String launcher = sumHome + LAUNCHER_JAR;
		// Unlike StartSecondJVM, this uses findSUMJavaPath rather than the tmp Java.
		String javaCMD = FileUtilsLauncher.findSUMJavaPath();
		SUMLogger.logDebug("Java will be started from: " + javaCMD);

		// Here the process argument is updated_launcher; this step only runs when it was started
		// with other_launcher.
		return this.startNewLauncherProcess(javaCMD, launcher, launcher, "updated_launcher");


	}

	/**
	 * If the aim of this process is to execute a new version of SUMLauncher, this class has to be executed when the
	 * process argument is other_launcher
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{
		// Runs in the process that StartUpdateOfLauncher started from launcher_copy.jar, so the
		// jar being replaced is not the one that is running.
		return "existing_installation".equals(context.getTypeOfProcess()) && "other_launcher".equals(context.getProcessArg());
	}

}
