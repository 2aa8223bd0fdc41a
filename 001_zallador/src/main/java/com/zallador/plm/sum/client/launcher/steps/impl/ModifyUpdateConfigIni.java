/*
 * Defines the config-changing step for a SUM-only update of an existing installation. Its run
 * condition matches InstallUpdateBundles and PrepareForSUMUpdate.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractConfigAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class ModifyUpdateConfigIni extends AbstractConfigAction implements Constants {

    @Override
    public boolean toBeExecuted() {
        // All three must hold for a skip, so skipUpdate alone does not suppress this step.
        boolean skip =   "server_update".equals(context.getUpdateMethod())
                      && !context.isUp()
                      && context.skipUpdate() ;
        
        // This holds only when SUM is the single pending component update.
        boolean needSpecificUpdate =     context.isUpdateOfSUMNeeded()
                                      && !context.isUpdateOfLauncherNeeded()
                                      && !context.isUpdateOfJVMNeeded()
                                      && !context.isUpdateOfOsgiNeeded();

        return    "existing_installation".equals(context.getTypeOfProcess())
               && !"install_bundles".equals(context.getProcessArg())
               && needSpecificUpdate 
               && !skip;          
    }

}
