/*
 * Marks the SUM-only update as finished by clearing the context's SUM update flag and returning
 * OK. toBeExecuted limits the step to an existing installation whose only pending update is SUM,
 * outside the install_bundles argument.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class EndOfSUMUpdate extends AbstractAction implements Constants {

	@Override
	public IStatus run() {
		context.setNeedUpdateOfSUM(false);
		
		SUMLogger.logDebug("Update of the SUM is done");

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		// The step is skipped only when all three hold together: the update method is
		// server_update, isUp is false and skipUpdate is set.
		boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp() && context.skipUpdate();

		boolean needSpecificUpdate = context.isUpdateOfSUMNeeded() && !context.isUpdateOfLauncherNeeded()
				&& !context.isUpdateOfJVMNeeded() && !context.isUpdateOfOsgiNeeded();

		return ("existing_installation".equals(context.getTypeOfProcess())
				&& !"install_bundles".equals(context.getProcessArg()) && needSpecificUpdate && !skip);
	}

}
