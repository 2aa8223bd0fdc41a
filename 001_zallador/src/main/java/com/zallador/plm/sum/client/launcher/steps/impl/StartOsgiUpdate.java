/*
 * Replaces the OSGI directory under the SUM home with the contents of the downloaded OSGI archive.
 * run deletes the old directory, unzips the archive from the tmp directory into the SUM home,
 * deletes the archive, and only then clears the OSGI update flag in the shared context. Each step
 * returns its failure status at once, so a failed unzip leaves the flag set.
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
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class StartOsgiUpdate extends AbstractAction implements Constants{

	/**
	 * Used for both the old directory and the extracted zip; a missing path is not an error, and a
	 * failed delete yields ERROR_DELETING_TMP_FOLDER.
	 */
	protected IStatus deleteOsgiDirOrFile(File osgiDir) {
		if (osgiDir.exists()){
			try {
				SUMLogger.logDebug("Deleting " + osgiDir.getAbsolutePath());
				FileUtils.forceDelete(osgiDir);
			}
			catch (IOException e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
			}
		}
		
		return null;
	}

	@Override
	public IStatus run() {
		IStatus s;
		String sumHome = StepContext.getSumHome();
		String tmp = sumHome + TMP_DIR;
		File osgiDir = new File(sumHome + OSGI_DIR);

		s = deleteOsgiDirOrFile(osgiDir);
		if(s != null){
			return createStatus(s);
		}

		String zipFile = tmp + File.separator + context.getMapper().getOSGIFileName(context.getFileChecksums())+".zip";
		s = unzipArchive(zipFile, sumHome, new ArrayList<String>());
		if(s != null){
			return createStatus(s);
		}

		// now remove the osgi zip as it has been extracted
		File osgiZip = new File(zipFile);

		s = deleteOsgiDirOrFile(osgiZip);
		if(s != null){
			return createStatus(s);
		}

		//mark the OSGI update as done inside the context
		context.setNeedUpdateOfOsgi(false);

		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp() && context.skipUpdate();

		// Skipped while a launcher or JVM update is pending, and for the install_bundles process
		// argument.
		boolean needUpdate = context.isUpdateOfOsgiNeeded() && !context.isUpdateOfJVMNeeded() && !context.isUpdateOfLauncherNeeded(); 
		return "existing_installation".equals(context.getTypeOfProcess()) &&
				!"install_bundles".equals(context.getProcessArg()) && needUpdate && !skip;
	}

}
