package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDeleteAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Delete tmp folder after an installation procedure.
 */

public class DeleteTmpWithAllComponents extends AbstractDeleteAction implements Constants
{

    /**
     * This step runs for every new installation, with no flag conditions.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        /* check whether we are in the installation process or not */
    	return ("new_installation".equals(context.getTypeOfProcess()));
    }

}
