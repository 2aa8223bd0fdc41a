package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.steps.AbstractDeleteAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;

/**
 * After an image or a source directory has been created it is necessary to delete the temporary folder from the installation directory.
 * Its path is {@link StepContext#getSumHome()} + {@link Constants#TMP_DIR}.
 * In this Delete Action we check whether to exist a temporary folder.
 */

public class DeleteTmpAfterImageCreation extends AbstractDeleteAction implements Constants
{

    /**
     * The tmp folder is checked for existence on every call, so this returns false when there is
     * nothing to delete.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
    	// While any module update is pending, the tmp folder is kept because it may hold the
    	// downloaded components.
    	boolean needUpdate = (context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded());
        boolean imageWork = (context.isCreateImage() || context.isCreateSourceDir());
        File tempDirFile = new File(StepContext.getSumHome() + TMP_DIR);
        boolean exists = tempDirFile.exists();
        // isCreateImage is used here, not isCreateImageOnly, so any image or source-dir run
        // qualifies, unless it is update-only.
        return ("existing_installation".equals(context.getTypeOfProcess()) && imageWork && !needUpdate && exists && !context.isUpdateOnly());
    }
}
