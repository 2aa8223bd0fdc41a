/*
 * Copies the jvm, osgi, bin and UpdateManager directories from the components folder of the
 * -installFromSourceDir path into the SUM home, for a new installation from a source dir.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class GetSumComponentsFromSourceDirByInstall extends AbstractAction implements Constants {

	/**
	 * Copies in the order jvm, osgi, bin, UpdateManager and returns null on success. It stops at
	 * the first IOException and returns ERROR_COPYING_DIRECTORY, leaving any directories copied
	 * before it in place.
	 */
	private IStatus copy(File src, File dest) {
		try {

			File javaDir = new File(src, "jvm");
			File osgi = new File(src, "osgi");
			File sum = new File(src, "UpdateManager");
			File launcher = new File(src, "bin");

			FileUtils.copyDirectory(javaDir, new File(dest, "jvm"));
			FileUtils.copyDirectory(osgi, new File(dest, "osgi"));
			FileUtils.copyDirectory(launcher, new File(dest, "bin"));
			FileUtils.copyDirectory(sum, new File(dest, "UpdateManager"));
		} catch (IOException e) {
			return new Status(getClass().getSimpleName(), Code.ERROR_COPYING_DIRECTORY, e.getMessage(), e);
		}

		SUMLogger.logDebug("Copying comlpete successfully");
		return null;
	}

	@Override
	public IStatus run() {
		File sumHome = new File(StepContext.getSumHome());
		String sourceDir = context.getLauncherArgs().getImageArgs().get("-installFromSourceDir");

		// If the argument is absent, sourceDir is null and File(null, "components") resolves
		// against the working directory.
		File componentsDir = new File(sourceDir, "components");

		IStatus copyStatus = copy(componentsDir, sumHome);

		if (copyStatus != null) {
			return createStatus(copyStatus);
		}

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		return ("new_installation".equals(context.getTypeOfProcess()) && context.isInstallFromSourceDir());
	}

}
