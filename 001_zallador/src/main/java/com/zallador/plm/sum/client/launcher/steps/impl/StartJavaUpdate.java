/*
 * Unpacks the downloaded JVM archive into the launcher's tmp directory when a JVM update, and no
 * launcher update, is pending for an existing installation.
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
import java.util.ArrayList;

public class StartJavaUpdate extends AbstractAction implements Constants{
	
	@Override
	public IStatus run() {
		IStatus s;
		String tmp = StepContext.getSumHome() + TMP_DIR;

		SUMLogger.logDebug("1) Unzip the contents into tmp directory");
		// The archive name comes from the mapper, keyed by the file checksums, plus ".zip"; it is
		// extracted into the same tmp directory it sits in.
		s = unzipArchive(tmp + File.separator + context.getMapper().getJavaFileName(context.getFileChecksums())+".zip", tmp, new ArrayList<String>());
		if(s != null){
			return createStatus(s);
		}

		SUMLogger.logDebug("And now the new jvm will be started... ");
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		// skip holds only when the update method is server_update, isUp is false and skipUpdate is
		// true.
		boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp() && context.skipUpdate();

		// A pending launcher update takes precedence, so this step waits until none is needed.
		boolean needUpdate = !context.isUpdateOfLauncherNeeded() && context.isUpdateOfJVMNeeded(); 
		return "existing_installation".equals(context.getTypeOfProcess()) &&
				needUpdate && !skip;
	}

}
