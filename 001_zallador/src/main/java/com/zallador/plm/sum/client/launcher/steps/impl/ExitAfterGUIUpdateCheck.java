/*
 * Ends a GUI update check run. It deletes the SUM home tmp directory, then reports through
 * ExitManager whether a JVM or launcher update is pending. Deletion comes first, so a failed
 * delete returns an error status and the exit call is never made.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ExitAfterGUIUpdateCheck extends AbstractAction implements Constants {

	/**
	 * Returns null when the directory is absent or has been deleted, and an
	 * ERROR_DELETING_TMP_FOLDER status when forceDelete throws.
	 */
	public IStatus deleteTmpDir(File tempDirFile) {
		if (tempDirFile.exists()) {
			try {
				SUMLogger.logDebug("Trying to delete the tmp directory");
				FileUtils.forceDelete(tempDirFile);
			} catch (IOException e) {
				return new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
			}

			SUMLogger.logDebug("Deleting successful");
		}
		return null;
	}

	@Override
	public IStatus run() {
		File tempDirFile = new File(StepContext.getSumHome() + TMP_DIR);

		IStatus s = deleteTmpDir(tempDirFile);

		if (s != null) {
			return createStatus(s);
		}

		String word;
		int status;
		// Only JVM and launcher updates count as positive; pending OSGi or SUM updates on their
		// own give the negative code.
		if (context.isUpdateOfJVMNeeded() || context.isUpdateOfLauncherNeeded()) {
			word = "positive";
			status = Code.UPDATE_CHECK_POSITIVE.getCodeID();
		} else {
			word = "negative";
			status = Code.UPDATE_CHECK_NEGATIVE.getCodeID();
		}

		SUMLogger.logDebug("GUI update check: " + word);

		try {
			ExitManager.exitFromGUIUpdateCheck(status);
		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_EXITING_AFTER_GUI_CHECK,
					e.getMessage(), e));
		}

		// Reached only if exitFromGUIUpdateCheck returns without throwing.
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		// The step needs the -guiUpdateCheck key among the config arguments.
		boolean shouldExecute = context.getLauncherArgs().getConfigArgs().containsKey("-guiUpdateCheck");
		return "existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg())
				&& shouldExecute && !context.skipUpdate();

	}

}
