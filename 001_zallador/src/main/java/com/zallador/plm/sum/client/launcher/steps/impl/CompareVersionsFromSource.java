package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractCompareVersions;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class CompareVersionsFromSource extends AbstractCompareVersions implements Constants {

    @Override
    public String getMethod(){
        return "source directory";
    }
    
    /**
     * This step has to be executed when an existing installation is started and updated from a
     * source directory, unless updates are skipped.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {
        // This is the same gate as the image and repo steps, but keyed on "source_update".
        return "existing_installation".equals(context.getTypeOfProcess())
                && "start".equals(context.getProcessArg()) && "source_update".equals(context.getUpdateMethod())
                && !context.skipUpdate();
    }

}
