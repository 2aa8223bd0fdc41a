/*
 * Removes the tmp directory under the SUM home and then stores in the context the file checksums
 * that Utils computes from the -createImageOnly image argument.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class AbstractDeleteAction extends AbstractAction implements Constants {

	/**
	 * Never fails the step: deleteQuietly reports failure by returning false, which is only
	 * logged, and the method returns null in every case.
	 */
	public static IStatus deleteTmpDir(File tempDirFile) {

		if (tempDirFile.exists())
		{
			SUMLogger.logDebug("Will delete the tmp directory [" + tempDirFile + "]");

			if (FileUtils.deleteQuietly(tempDirFile))
			{
				SUMLogger.logDebug("Deleted the tmp directory [" + tempDirFile + "]");
			}
			else
			{
				SUMLogger.logDebug("Can NOT delete the tmp directory [" + tempDirFile + "]");
			}
		}
		return null;
	}

	@Override
	public IStatus run() {
		IStatus status;
		File tempDirFile = new File(StepContext.getSumHome() + TMP_DIR);
		status = deleteTmpDir(tempDirFile);

		if (status != null) {
			return createStatus(status);
		}

		// Runs after the delete attempt whether or not it removed the directory.
		context.setFileChecksums(Utils.getFileChecksums(context.getLauncherArgs().getImageArgs().get("-createImageOnly")));

		status = new Status(this.getClass().getSimpleName(), Code.OK, null, null);
		return createStatus(status);
	}
}
