package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDeleteOldTemps;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * This class is responsible to delete old "Temp-Folders" when the "-checkForOldTemps" argument is given,
 * for an existing installation without pending module updates.
 * Unlike {@link DeleteTempsSeparately}, {@link #deleteAfterDelete()} returns false here.
 */
public class DeleteOldTemps extends AbstractDeleteOldTemps implements Constants
{
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    @Override
    public boolean toBeExecuted()
    {
        /* check whether SUM is to be started and the commandline parameter is given */
        boolean performDelete = (!context.isCreateImageOnly() && !context.isCreateSourceDir() && !context.isUpdateOnly() && context.getLauncherArgs().getConfigArgs().containsKey("-checkForOldTemps"));
        /* check whether the update of any module is required or not */
        boolean needUpdate = (context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded());
        /* The action should be executed only for an existing installation whose process argument is not install_bundles,
         *  when the commandline parameter for old temps is found and there are not modules to update */
        return ("existing_installation".equals(context.getTypeOfProcess()) && !"install_bundles".equals(context.getProcessArg()) && performDelete && !needUpdate);
    }

    /**
     * Override the declared method of the superclass to return the suitable information concerning
     * the relation between this step and the flag of deleting after delete.
     */
	@Override
	protected boolean deleteAfterDelete()
	{
		// False is the one behavioural difference from DeleteTempsSeparately, which returns true.
		return false;
	}

}
