/*
 * Defines the source-directory variant of the version lookup for updating an existing
 * installation. It logs the directory it reads from, never stops the run over the source version
 * and applies only to "start" runs that use "source_update".
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromSourceDir;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromSourceByUpdate extends AbstractGetVersionsFromSourceDir implements Constants {

    @Override
    public void startMessage(String dir) {
        SUMLogger.logInfo("Updating SUM from source directory: " + dir);
        SUMLogger.logInfo("");
    }
    
    
    /**
     * With false returned, the source version found never halts the update.
     */
    @Override
    public boolean installationShouldStop(String sourceVersion) {
        // DO NOTHING 
        return false;
    }

    @Override
    public boolean toBeExecuted() {
        // All four conditions must hold, so a skipUpdate flag that is already set disables the
        // step.
        return    "existing_installation".equals(context.getTypeOfProcess()) 
               && "start".equals(context.getProcessArg()) 
               && "source_update".equals(context.getUpdateMethod())
               && !context.skipUpdate();    
        }
    
}
