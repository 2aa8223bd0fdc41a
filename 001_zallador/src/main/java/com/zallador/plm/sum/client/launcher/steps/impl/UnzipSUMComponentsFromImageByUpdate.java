package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * In case we are updating from an image, the components of the image are extracted into the tmp directory
 * 
 * 
 */
public class UnzipSUMComponentsFromImageByUpdate extends AbstractAction implements Constants
{

	/**
	 * This function extracts the components of the image
	 * 
     * @return IStatus
     * @throws Exception
	 */
	@Override
	public IStatus run() throws Exception
	{
		// Only the image is extracted here; the components are applied later by the update steps.
		String imageStr = (context.getLauncherArgs().getImageArgs()).get("-installFromImage");

		String sumHome = StepContext.getSumHome();
		String tmp = sumHome + TMP_DIR;

		SUMLogger.logDebug("The tmp directory is: " + tmp);

		List<String> l = new ArrayList<>();
		l.add("components:");

		IStatus s = unzipArchive(imageStr, tmp, l);
		if (s != null)
			return this.createStatus(s);
		return this.createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));

	}

	/**
	 * This should be executed only in case of an update from an image
	 * 
     * @return boolean
	 */
	@Override
	public boolean toBeExecuted()
	{
		boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();
		// Runs only when an image update on start needs at least one component and the update is
		// not skipped.
		return "existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg()) && "image_update".equals(context.getUpdateMethod()) && needUpdate && !context.skipUpdate();
	}

}
