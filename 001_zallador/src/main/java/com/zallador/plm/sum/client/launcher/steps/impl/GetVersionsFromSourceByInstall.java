/*
 * Defines the source-directory variant of the version lookup for a fresh installation. It logs the
 * directory, and it runs only for a new installation that was asked to install from a source
 * directory.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromSourceDir;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromSourceByInstall extends AbstractGetVersionsFromSourceDir implements Constants {
    
    @Override
    public void startMessage(String dir) {
        SUMLogger.logInfo("Installing SUM from source directory: " + dir );
        SUMLogger.logInfo("");        
    }


    @Override
    public boolean toBeExecuted() {
        // No processArg or skipUpdate check applies here, unlike the update variant.
        return    "new_installation".equals(context.getTypeOfProcess()) 
               && context.isInstallFromSourceDir();
    }
    
    
}
