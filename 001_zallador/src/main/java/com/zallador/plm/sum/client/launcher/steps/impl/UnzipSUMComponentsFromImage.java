package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileModificationHelper;
import com.zallador.plm.sum.client.launcher.utils.MagicNumbers;
import com.zallador.plm.sum.client.launcher.utils.ZipTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * In case an image is set, we need to extract all bundles on which SUM had been developed, plus the Launcher. This
 * logic encapsulates the necessary steps
 * 
 * 
 */
public class UnzipSUMComponentsFromImage extends AbstractAction implements Constants
{

	/**
	 * This function checks the existence of the bin directory
     * @param sumHome The sumHome to check for bin
     * @notparse
     * @return IStatus
	 */
	protected IStatus checkForBinDir(String sumHome)
	{
		// Check if bin directory exists , if not create it
		File binDir = new File(sumHome, "bin");
		// The bin directory must exist before unzipAll extracts the launcher into it.
		if (!binDir.exists())
		{
			if (!binDir.mkdir())
			{
				return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY, "bin directory doesn't exist", null);
			}
		}
		return null;
	}

	/**
	 * Extracts all the necessary zips
     * @param sumHome The SUM home to extract into
     * @notparse
     * @param l l
     * @param filter filter
     * @return IStatus
	 */
	protected IStatus unzipAll(String sumHome, List<String> l, FileModificationHelper filter)
	{

		String jvmZip = sumHome + TMP_COMPONENTS_DIR + (context.getMapper().getJavaFileName(context.getFileChecksums())) + ".zip";
		String osgiZip = sumHome + TMP_COMPONENTS_DIR + (context.getMapper().getOSGIFileName(context.getFileChecksums())) + ".zip";
		String sumZip = sumHome + TMP_COMPONENTS_DIR + (context.getMapper().getCoreFileName(context.getFileChecksums())) + ".zip";
		String launcherZip = sumHome + TMP_COMPONENTS_DIR + (context.getMapper().getLauncherFileName(context.getFileChecksums())) + ".zip";

		try
		{
			// One try block covers all four archives, so a failure partway leaves the earlier ones
			// extracted and returns a single error.
			ZipTool.unZipIt(jvmZip, sumHome, l, filter);
			ZipTool.unZipIt(osgiZip, sumHome, l, filter);
			ZipTool.unZipIt(sumZip, sumHome, l, filter);
			ZipTool.unZipIt(launcherZip, sumHome + BIN_DIR, l, filter);
		} catch (Exception e)
		{
			return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_UNZIP_OF_FILES, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * This function is responsible for all actions required by unzipping of the bundles and launcher from an image
     * @return IStatus
	 */
	@Override
	public IStatus run()
	{

		// The image path is read from the -installFromImage image argument.
		String imageStr = (context.getLauncherArgs().getImageArgs()).get("-installFromImage");

		String sumHome = StepContext.getSumHome();
		String tmp = sumHome + TMP_DIR;

		SUMLogger.logDebug("The tmp directory is: " + tmp);

		List<String> l = new ArrayList<>();
		// This list appears to limit the image extraction to its components entry.
		l.add("components:");

		// A new object in order to detect executables
		FileModificationHelper filter;
		// The filter gets the OS string so that unzipAll can pass it to ZipTool, which uses it to
		// detect executables.
		filter = new FileModificationHelper(new MagicNumbers(context.getOSString()));

		// The image is unpacked into tmp first; unzipAll then reads the component zips from
		// TMP_COMPONENTS_DIR.
		IStatus s = unzipArchive(imageStr, tmp, l);
		if (s != null)
			return this.createStatus(s);

		// The list is cleared so that the components filter does not apply to the component zips.
		l.clear();

		s = checkForBinDir(sumHome);
		if (s != null)
			return this.createStatus(s);

		s = unzipAll(sumHome, l, filter);
		if (s != null)
			return this.createStatus(s);

		return this.createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));

	}

	/**
	 * Runs only in case of a new installation in which the user sourced an image to work on
	 * 
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{
		return "new_installation".equals(context.getTypeOfProcess()) && context.isInstallImage();
	}

}
