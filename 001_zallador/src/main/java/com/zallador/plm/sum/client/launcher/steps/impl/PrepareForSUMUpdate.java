/*
 * Defines the P2 step that prepares a SUM-only update of an existing installation. Its run
 * condition matches InstallUpdateBundles and ModifyUpdateConfigIni, and it writes debug lines with
 * the intermediate values each time it is checked.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractP2Action;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class PrepareForSUMUpdate extends AbstractP2Action implements Constants {

    
    @Override
    public boolean toBeExecuted() {
        SUMLogger.logDebug("PrepareForSUMUpdate >>>");
        // All three must hold, so skipUpdate on its own does not skip this step.
        boolean skip =   "server_update".equals(context.getUpdateMethod())
                      && !context.isUp()
                      && context.skipUpdate();

        // This holds only when SUM is the single pending update. A pending JVM, OSGi or launcher
        // update excludes the step.
        boolean needSpecificUpdate =     context.isUpdateOfSUMNeeded()
                                      && !context.isUpdateOfLauncherNeeded()
                                      && !context.isUpdateOfJVMNeeded()
                                      && !context.isUpdateOfOsgiNeeded();
        SUMLogger.logDebug("PrepareForSUMUpdate <<<");
        SUMLogger.logDebug("PrepareForSUMUpdate <<< needSpecificUpdate " + needSpecificUpdate);
        SUMLogger.logDebug("PrepareForSUMUpdate <<< !skip" + !skip);

        // The context is logged through its toString on every call.
        SUMLogger.logDebug("PrepareForSUMUpdate <<< context " + context);
        SUMLogger.logDebug("PrepareForSUMUpdate <<< context.getTypeOfProcess() " + context.getTypeOfProcess());
        SUMLogger.logDebug("PrepareForSUMUpdate <<< context.getProcessArg() " + context.getProcessArg());
        
        
        // The result is held in a local so the closing debug line can still be written before
        // returning.
        boolean result = "existing_installation".equals(context.getTypeOfProcess()) 
               && !"install_bundles".equals(context.getProcessArg()) 
               && needSpecificUpdate 
               && !skip;
        
        SUMLogger.logDebug("PrepareForSUMUpdate <<<<");

        return result;
    }
}
