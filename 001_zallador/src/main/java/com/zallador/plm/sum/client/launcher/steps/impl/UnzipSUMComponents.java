package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * This class is concentrated in offering implementations of functions that take care of unzipping of all components,
 * each necessary for the functioning of SUM
 * 
 * 
 */
public class UnzipSUMComponents extends AbstractAction implements Constants
{

	/**
	 * Main function of this class is to run the unzipping route of preparing all components. As a result, this function
	 * returns the top status code
	 * 
     * @return IStatus
	 */
	@Override
	public IStatus run()
	{
		// One empty list is shared by all four unzip calls.
		List<String> l = new ArrayList<>();

		// Get the tmp dir and zip path constants
		String sumHome = StepContext.getSumHome();

		String tmpDir = sumHome + TMP_DIR;
		// All four archive names come from the mapper keyed by file checksums; each zip must
		// already be in tmp.
		String jvm = tmpDir + File.separator + (context.getMapper().getJavaFileName(context.getFileChecksums())) + ".zip";
		String osgi = tmpDir + File.separator + (context.getMapper().getOSGIFileName(context.getFileChecksums())) + ".zip";
		String sum = tmpDir + File.separator + (context.getMapper().getCoreFileName(context.getFileChecksums())) + ".zip";
		String launcher = tmpDir + File.separator + (context.getMapper().getLauncherFileName(context.getFileChecksums())) + ".zip";

		// Check if bin directory exists , if not create it
		File binDir = new File(sumHome, "bin");
		// The bin directory must exist before the launcher archive is unzipped into it.
		if (!binDir.exists())
		{
			// mkdir creates only the last level, so a missing sumHome also ends here with an
			// error.
			if (!binDir.mkdir())
			{

				SUMLogger.logError("bin directory doesn't exist", null, this.getClass().getSimpleName(), Level.SEVERE);
				return this.createStatus(new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY, "bin directory doesn't exist", null));
			}
		}

		// Unzipping of all components
		SUMLogger.logInfo("Unzipping SUM components ...");

		IStatus s = unzipArchive(jvm, sumHome, l);
		if (s != null)
			return this.createStatus(s);
		s = unzipArchive(osgi, sumHome, l);
		if (s != null)
			return this.createStatus(s);
		s = unzipArchive(sum, sumHome, l);
		if (s != null)
			return this.createStatus(s);
		// Only the launcher is extracted into bin; the other three go to sumHome itself.
		s = unzipArchive(launcher, sumHome + BIN_DIR, l);
		if (s != null)
			return this.createStatus(s);

		SUMLogger.logInfo("Unzipping successful");
		SUMLogger.logInfo("");

		// Create the profile folder
		File profile = new File(sumHome + PROFILE_DIR);
		// The profile directory is created only after all unzips succeed.
		if (!profile.exists())
		{
			if (!profile.mkdir())
			{
				SUMLogger.logError("profile directory doesn't exist", null, this.getClass().getSimpleName(), Level.SEVERE);
				return this.createStatus(new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY, "profile directory doesn't exist", null));
			}
		}
		return this.createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}

	/**
	 * Executes only in case of a new installation
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{
		// Image and source-directory installs have their own steps, so this one stands aside for
		// them.
		boolean imageWork = context.isInstallImage() || context.isInstallFromSourceDir();
		return ("new_installation".equals(context.getTypeOfProcess()) && !imageWork);
	}

}
