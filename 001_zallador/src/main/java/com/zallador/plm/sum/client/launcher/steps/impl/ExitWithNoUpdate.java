/*
 * Ends a GUI update check with a negative result when isUp is false, passing the fixed status 18
 * to ExitManager. An IOException from that call becomes an ERROR_EXITING_AFTER_GUI_CHECK status.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;

import java.io.IOException;
import java.util.List;

public class ExitWithNoUpdate extends AbstractAction implements Constants {

	@Override
	public IStatus run() {
		SUMLogger.logDebug("GUI update check: negative (due to lack of server connection)");

		try {
			ExitManager.exitFromGUIUpdateCheck(18);
		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_EXITING_AFTER_GUI_CHECK,
					e.getMessage(), e));
		}

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		List<String> controlArgs = context.getLauncherArgs().getControlArgs();
		String arg;
		// With no control arguments the argument defaults to start, so only an explicit first
		// argument of switchJVM or other_launcher can exclude the step here.
		if (controlArgs.isEmpty()) {
			arg = "start";
		} else {
			arg = controlArgs.get(0);
		}
		boolean notFromServer = context.isInstallFromSourceDir() || context.isInstallImage()
				|| context.isInstallFromRepo();

		boolean middleUpdateAction = "switchJVM".equals(arg) || "other_launcher".equals(arg);

		boolean shouldExit = context.getLauncherArgs().getConfigArgs().containsKey("-guiUpdateCheck")
				&& !context.isUp();

		// Installs from a source dir, an image or a repo never run this step; otherwise it needs
		// -guiUpdateCheck and isUp false.
		return !(notFromServer || middleUpdateAction) && shouldExit;
	}

}
