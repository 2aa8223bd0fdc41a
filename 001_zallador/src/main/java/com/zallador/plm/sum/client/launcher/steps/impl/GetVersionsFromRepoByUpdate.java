/*
 * Defines the repo variant of the version lookup for updating an existing installation. It shares
 * the "-installFromRepo" operation and the local OS suffix with the install variant but runs under
 * different conditions and never stops the run over the repo version.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromRepo;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromRepoByUpdate extends AbstractGetVersionsFromRepo implements Constants {
    
    @Override
    public String suffixPlatformString() {
        return context.getOSString();
    }


    @Override
    public void startMessage(String repo) {
        SUMLogger.logInfo("Updating SUM from local web repo: " + repo );
        SUMLogger.logInfo("");        
    }
    
    
    @Override
    public String operation() {
        return "-installFromRepo";
    }
    
    
    /**
     * Returning false means no repository version can halt the update from here.
     */
    @Override
    public boolean installationShouldStop(String repoVersion) {
        // DO NOTHING
        return false;
    }


    @Override
    public boolean toBeExecuted() {
        // All four conditions must hold. A skipUpdate flag set earlier, for example by
        // LoadLauncherCnf, is enough to turn the step off.
        return    "existing_installation".equals(context.getTypeOfProcess()) 
               && "start".equals(context.getProcessArg())
               && "repo_update".equals(context.getUpdateMethod())
               && !context.skipUpdate();    }
    
}
