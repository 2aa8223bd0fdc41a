package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractCompareVersions;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class CompareVersionsFromRepo extends AbstractCompareVersions implements Constants {

    @Override
    public String getMethod(){
        return "repo";
    }
    
    /**
     * This step has to be executed when an existing installation is started and updated from an
     * available local repo, unless updates are skipped.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {
        // An available repo update is needed as well as the "repo_update" method.
        return "existing_installation".equals(context.getTypeOfProcess())
                && "start".equals(context.getProcessArg()) && "repo_update".equals(context.getUpdateMethod())
                && context.isUpdateFromRepoAvailable() && !context.skipUpdate();
    }

}
