/*
 * Defines the process step that updates the SUM bundles of an existing installation. It runs when
 * SUM is the only component marked for update and the process argument is not "install_bundles".
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractProcessAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class InstallUpdateBundles extends AbstractProcessAction implements Constants {
    
    
    @Override
    public boolean toBeExecuted() {
        // skip is true only when all three hold: a server update, the server not up and skipUpdate
        // set. If skipUpdate is set but the server is up, skip stays false.
        boolean skip =   "server_update".equals(context.getUpdateMethod())
                      && !context.isUp()
                      && context.skipUpdate() ;
        // This is true only when SUM alone needs updating. For example, SUM plus JVM pending gives
        // false, and so does the launcher alone.
        boolean needSpecificUpdate =     context.isUpdateOfSUMNeeded()
                                      && !context.isUpdateOfLauncherNeeded()
                                      && !context.isUpdateOfJVMNeeded()
                                      && !context.isUpdateOfOsgiNeeded();
        
        return    "existing_installation".equals(context.getTypeOfProcess())
               && !"install_bundles".equals(context.getProcessArg()) 
               && needSpecificUpdate 
               && !skip;
    }

    @Override
    protected void finalMessage() {
        SUMLogger.logInfo("Update of SUM bundles completed successfully");
        SUMLogger.logInfo("");
    }
    
    @Override
    protected void startMessage() {
        SUMLogger.logInfo("Start updating SUM bundles...");
    }
}
