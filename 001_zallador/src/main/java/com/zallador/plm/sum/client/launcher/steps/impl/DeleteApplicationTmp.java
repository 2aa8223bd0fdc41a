package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractDeleteAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;

/*
 * 		Deletes the temporary folder of the Update Manager and the SUM
 * 		properties file, if it exists.
 */

public class DeleteApplicationTmp extends AbstractDeleteAction implements Constants
{

	/* run method of AbstractAction for action-executor */
    @Override
    public IStatus run()
    {
        /* Locate the temporary folder and the SUM properties file in the SUM home.*/
        File tempDirFolder = new File(StepContext.getSumHome() + UPDATE_MANAGER_DIR_TMP);
		// Both paths are built by string concatenation, so the constants must carry their own
		// leading separator.
		File sumPropertiesFile = new File(StepContext.getSumHome() + SUM_PROPERTIES_FILE);
        
		/* Delete the whole temporary folder. */
		FileUtilsLauncher.deleteFolderRelax(tempDirFolder);
		/* Delete sumProperties File if exists */
		if(sumPropertiesFile.exists())
		{
			// The relaxed delete is used, so a file that cannot be deleted does not change the OK
			// result below.
			FileUtilsLauncher.deleteFileRelax(sumPropertiesFile);
		}
		/* return status to action-executor */
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    /**
     * This step runs only when SUM is actually started, meaning not image-only, not source-dir
     * creation and not update-only. It also requires that no module update is pending, so the
     * temporary folder is left alone while an update is still in progress.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        /* check whether SUM is to be started or not */
    	boolean startSUM = (!context.isCreateImageOnly() && !context.isCreateSourceDir() && !context.isUpdateOnly());
    	/* check whether the update of any module is required or not */
    	boolean needUpdate = (context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded());
    	/* The action should be executed only for an existing installation whose process argument is not install_bundles,
         * when SUM is to be started and there are not modules to update */
    	return ("existing_installation".equals(context.getTypeOfProcess()) && !"install_bundles".equals(context.getProcessArg()) && startSUM && !needUpdate);
    }
}
