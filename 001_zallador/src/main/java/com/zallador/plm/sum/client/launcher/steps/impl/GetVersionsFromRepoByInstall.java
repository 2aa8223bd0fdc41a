/*
 * Defines the repo variant of the version lookup for a fresh installation. It logs the repository
 * it reads from, passes "-installFromRepo" as the operation and tags the platform with the local
 * OS string.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromRepo;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromRepoByInstall extends AbstractGetVersionsFromRepo implements Constants {

    @Override
    public String suffixPlatformString() {
        // The platform suffix is always the local OS string, since a fresh install targets this
        // machine.
        return context.getOSString();
    }
    
    @Override
    public void startMessage(String repo) {
        SUMLogger.logInfo("Installing SUM from local web repo: " + repo );
        SUMLogger.logInfo("");        
    }
    
    @Override
    public String operation() {
        return "-installFromRepo";
    }
    
    
    @Override
    public boolean toBeExecuted() {
        // Unlike the update variants, this does not check processArg or skipUpdate.
        return    "new_installation".equals(context.getTypeOfProcess()) 
               && context.isInstallFromRepo();    
    }
    
}
