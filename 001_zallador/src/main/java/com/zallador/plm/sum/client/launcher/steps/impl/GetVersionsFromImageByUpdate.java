/*
 * Defines the image-file variant of the version lookup used when an existing installation is
 * updated. It supplies its start log line, the "-installFromImage" operation flag and a stop check
 * that never halts the run, and it decides when the step applies.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromImageAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromImageByUpdate extends AbstractGetVersionsFromImageAction implements Constants {

    
    @Override
    public void startMessage() {
        SUMLogger.logInfo("Updating SUM from image file");
    }
    
    @Override
    public boolean installationShouldStop(String imageVersion) {
        // do nothing
        return false;
    }
    
    
    
    @Override
    public boolean toBeExecuted() {
        // The step runs only when all four conditions hold. For example, a "start" run whose
        // update method is "repo_update" returns false here.
        return    "existing_installation".equals(context.getTypeOfProcess())
               && "start".equals(context.getProcessArg()) 
               && "image_update".equals(context.getUpdateMethod()) 
               && !context.skipUpdate();
    }
    

    @Override
    public String operation() {
        return "-installFromImage";
    }
    
}
