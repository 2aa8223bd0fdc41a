/*
 * Defines the source-directory variant of the version lookup used when building an image or a
 * source directory for an existing installation. It mirrors the repo-based creation step, but it
 * reacts to "source_update" and excludes install-from-repo instead of
 * install-from-source-directory.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromSourceDir;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromSourceDirWhenImageCreate extends AbstractGetVersionsFromSourceDir implements Constants {
    
    @Override
    public void startMessage(String dir) {
        SUMLogger.logInfo("An image file will be created from source directory: " + dir );
        SUMLogger.logInfo("");        
    }
    
    @Override
    public boolean installationShouldStop(String sourceVersion) {
        // DO NOTHING 
        return false;
    }


    @Override
    public boolean toBeExecuted() {
        // The source method alone is not enough; an image or a source directory must also be
        // requested.
        boolean needDownload = "source_update".equals(context.getUpdateMethod()) 
                && (   context.isCreateImage()
                    || context.isCreateSourceDir());
        // Installing an image, installing from a repo or an update-only run each rule the step
        // out.
        boolean mustNot =    !context.isInstallImage()
                          && !context.isInstallFromRepo()
                          && !context.isUpdateOnly(); 

        // Any pending component update from NeedUpdates takes precedence over this step.
        boolean needUpdate =    context.isUpdateOfJVMNeeded()
                             || context.isUpdateOfOsgiNeeded()
                             || context.isUpdateOfSUMNeeded()
                             || context.isUpdateOfLauncherNeeded();
        
        return    "existing_installation".equals(context.getTypeOfProcess()) 
               && mustNot
               && needDownload 
               && !needUpdate;        
    }
}
