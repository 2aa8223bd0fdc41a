package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.steps.AbstractDeleteAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;

/**
 * When no module needs an update it is necessary to delete the temporary folder from the installation directory.
 * Its path is {@link StepContext#getSumHome()} + {@link Constants#TMP_DIR}.
 * In this Delete Action we check whether to exist a temporary folder.
 */

public class DeleteTmpAfterUpdate extends AbstractDeleteAction implements Constants
{

    /**
     * This step requires no pending update and an existing tmp folder. It skips install_bundles
     * runs.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
	// For this step we do not check whether installation is required or not, but we do check whether the update of any module is required or not
        boolean needUpdate = context.isUpdateOfLauncherNeeded() || context.isUpdateOfJVMNeeded()	|| context.isUpdateOfSUMNeeded() || context.isUpdateOfOsgiNeeded();
        // The path is sumHome + TMP_DIR, the same folder DeleteTmpAfterImageCreation checks.
        File tempDirFile = new File(StepContext.getSumHome() + TMP_DIR);
        boolean exists = tempDirFile.exists();
        return ("existing_installation".equals(context.getTypeOfProcess()) && !"install_bundles".equals(context.getProcessArg()) && !needUpdate && exists);
    }

}
