package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDeleteOldTemps;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * This class is responsible to delete old "Temp-Folders" when the "-deleteTempsSeparately" argument is given
 * for an existing installation. Unlike {@link DeleteOldTemps}, {@link #deleteAfterDelete()} returns true here.
 */
public class DeleteTempsSeparately extends AbstractDeleteOldTemps implements Constants
{
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    @Override
    public boolean toBeExecuted()
    {
        // Unlike DeleteOldTemps, this step does not check for pending updates, the start mode or
        // install_bundles. The argument and an existing installation are enough.
        boolean performDelete = context.getLauncherArgs().getConfigArgs().containsKey("-deleteTempsSeparately");
        return ("existing_installation".equals(context.getTypeOfProcess()) && performDelete);
    }

    /**
     * Override the declared method of the superclass to return the suitable information concerning
     * the relation between this step and the flag of deleting after delete.
     */
	@Override
	protected boolean deleteAfterDelete()
	{
		// True is the one behavioural difference from DeleteOldTemps, which returns false.
		return true;
	}
}
