package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractCompareVersions;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class CompareVersionsFromImage extends AbstractCompareVersions implements Constants {

    @Override
    public String getMethod(){
        return "image";
    }
    
    /**
     * This step has to be executed when an existing installation is started and updated from an
     * image file, unless updates are skipped.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {
        // The process argument must be exactly "start" and the update method "image_update", so
        // this needs ChooseUpdateMethod to have run first.
        return "existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg())
                && "image_update".equals(context.getUpdateMethod()) && !context.skipUpdate();
    }

}
