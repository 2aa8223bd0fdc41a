/*
 * Downloads the JVM, OSGi, SUM core and launcher archives from the update server into the SUM home
 * tmp directory. This happens for a new installation that uses no image, source dir or repo. run
 * first checks for components already present and goes on only when none block it.
 * downloadComponents_V11 then derives a zip name for each component from the V11 mapper and makes
 * four downloadFile calls through the context's downloader service, all with the same credentials
 * and checksum map. An IOException from any call ends the step with a download error status.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.IComponentDownloaderService;

import java.io.IOException;

public class DownloadSUMComponentsFromServer extends AbstractAction implements Constants {

	@Override
	public IStatus run() {
		String sumHome = StepContext.getSumHome();
		String tmp = sumHome + TMP_DIR;

		IStatus s = checkIfComponentsExist(sumHome);
		// A null status or the ERROR_WITH_EXISTING_OF_COMPONENT code lets the download go ahead.
		// Any other status from the check, OK included, is returned as the step's result.
		if (s != null && s.getCode() != Code.ERROR_WITH_EXISTING_OF_COMPONENT) {
			return createStatus(s);
		}

		SUMLogger.logDebug("Downloading SUM components ...");

		return downloadComponents_V11(tmp);
	}

	public IStatus downloadComponents_V11(String tmp) {
		String jvmZipFileName = context.getMapper().getMapperV11().getJavaFileName() + ".zip";
		String osgiFileName = context.getMapper().getMapperV11().getOsgiFileName() + ".zip";
		String sumFileName = context.getMapper().getMapperV11().getCoreFileName() + ".zip";
		String launcherFileName = context.getMapper().getMapperV11().getLauncherURL() + ".zip";

		// Each name keeps only the text after its last '=', so a value ending in file=core-2
		// becomes core-2.zip. With no '=', lastIndexOf gives -1 and the whole name is kept.
		jvmZipFileName = jvmZipFileName.substring(jvmZipFileName.lastIndexOf("=") + 1);
		osgiFileName = osgiFileName.substring(osgiFileName.lastIndexOf("=") + 1);
		sumFileName = sumFileName.substring(sumFileName.lastIndexOf("=") + 1);
		launcherFileName = launcherFileName.substring(launcherFileName.lastIndexOf("=") + 1);

		SUMLogger.logDebug("JVM file name when download from server: " + jvmZipFileName);
		SUMLogger.logDebug("Launcher file name when download from server: " + launcherFileName);

		try {
			String username = context.getProvidedCredentials().get("username");
			String password = context.getProvidedCredentials().get("password");

			IComponentDownloaderService service = context.getDownloaderService();
			// The calls run in the order JVM, OSGi, SUM, launcher, and an IOException skips the
			// ones still to come.
			service.downloadFile(context.getMapper().getJavaURL(), tmp, jvmZipFileName,
					context.getMapper().getJavaChecksum(), username, password, context.getFileChecksums(),
					context.getMapper(), !context.isInstallFromRepo());

			service.downloadFile(context.getMapper().getOsgiURL(), tmp, osgiFileName,
					context.getMapper().getOsgiChecksum(), username, password, context.getFileChecksums(),
					context.getMapper(), !context.isInstallFromRepo());

			service.downloadFile(context.getMapper().getSumURL(), tmp, sumFileName, context.getMapper().getSumChecksum(),
					username, password, context.getFileChecksums(), context.getMapper(), !context.isInstallFromRepo());

			service.downloadFile(context.getMapper().getLauncherURL(), tmp, launcherFileName,
					context.getMapper().getLauncherChecksum(), username, password, context.getFileChecksums(),
					context.getMapper(), !context.isInstallFromRepo());

		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_WITH_DOWNLOAD_OF_COMPONENTS,
					e.getMessage(), e));
		}

		SUMLogger.logDebug("Download complete successfully");
		SUMLogger.logDebug("");

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		boolean notFromServer = context.isInstallImage() || context.isInstallFromSourceDir()
				|| context.isInstallFromRepo();
		return ("new_installation".equals(context.getTypeOfProcess()) && !notFromServer);
	}
}
