/*
 * Gives the step a fresh, empty tmp directory under the SUM home: run deletes any existing one,
 * then creates it, stopping at the first failure.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class AbstractCreateTmpDirAction extends AbstractAction implements Constants{

	public IStatus tryToDeleteIfExists(File tmpDir) {
		
		// forceDelete removes the directory with its content; a missing directory is not an error.
		if (tmpDir.exists()) {
			try
			{
				SUMLogger.logDebug("Trying to delete tmp directory");
				FileUtils.forceDelete(tmpDir);
			}
			catch (IOException e)
			{
				return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
			}
			SUMLogger.logDebug("Delete successfully");
		}
		return null;
	}
	
	public IStatus createTmp(File tmpDir) {
		
		if (!tmpDir.exists()) {
			// mkdir creates only the last path element, so the SUM home must already exist; when
			// it fails the step ends with ERROR_WITH_EXISTING_OF_DIRECTORY.
			if (!tmpDir.mkdir()) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_WITH_EXISTING_OF_DIRECTORY,
						"tmp directory doesn't exist", null);
			}
		}
		return null;
	}
	
	@Override
	public IStatus run() {
		IStatus status;
		String tmp = StepContext.getSumHome() + TMP_DIR;
		SUMLogger.logDebug("The tmp directory is: " + tmp);
		File tmpDir = new File(tmp);
		// Deleting first means files left by an earlier run don't survive into the new directory.
		status = tryToDeleteIfExists(tmpDir);
		if (status != null) {
			return createStatus(status);
		}
		status = createTmp(tmpDir);
		if (status != null) {
			return createStatus(status);
		}
		status = new Status(this.getClass().getSimpleName(), Code.OK, null, null);
		return createStatus(status);
	}
}
