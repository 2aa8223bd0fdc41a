/*
 * Creates the temporary directory for the SUM application under the SUM home, and never fails the
 * launch over it.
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

public class CreateTmpDirForApplication extends AbstractAction implements Constants {
	
	@Override
	public IStatus run() {
		File tmpDirForApplication = new File(StepContext.getSumHome() + UPDATE_MANAGER_DIR_TMP);
		// The result of mkdirs is ignored and exists is checked instead, so a directory that was
		// already there counts as success. If creation fails, only a debug line is logged and the
		// status is still OK.
		tmpDirForApplication.mkdirs();
		if (tmpDirForApplication.exists()) {
			SUMLogger.logDebug("Temp directory for SUM application was created successfully: " + tmpDirForApplication);
		} else {
			SUMLogger.logDebug(
					"Temp directory for SUM application couldn't be created. The application will try to create it.");
		}
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		// Runs for an existing installation that is not installing bundles, not only creating an
		// image or a source directory, not in update-only mode, and has no component update
		// pending.
		boolean startSUM = !context.isCreateImageOnly() && !context.isCreateSourceDir() && !context.isUpdateOnly();
		boolean needUpdate = context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded()
				|| context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded();
		return "existing_installation".equals(context.getTypeOfProcess())
				&& !"install_bundles".equals(context.getProcessArg()) && startSUM && !needUpdate;
	}
}
