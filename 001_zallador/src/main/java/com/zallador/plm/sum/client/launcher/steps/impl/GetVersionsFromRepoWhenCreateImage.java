/*
 * Defines the repo variant of the version lookup used when building either an image or a source
 * directory from a local web repository. The log text and the platform suffix adapt to the
 * request, the operation is always "-createImage", and the step runs only when no other install
 * mode or component update is pending.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromRepo;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromRepoWhenCreateImage extends AbstractGetVersionsFromRepo implements Constants {
    
    /**
     * Returns a fragment that is glued to a leading "A". With an image this gives "An image";
     * without one it gives "A source directory".
     */
    private String imageOrSource() {
        if (context.isCreateImage()) {
            return "n image";
        }
        return " source directory";
    }


    @Override
    public String suffixPlatformString() {
        // An explicit -imagePlatform image argument wins over the local OS, so the image can be
        // built for another platform. With no such key, the local OS string is used.
        if (context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform")) {
            return context.getLauncherArgs().getImageArgs().get("-imagePlatform");
        }
        return context.getOSString();
    }
    
    
    @Override
    public void startMessage(String repo) {
        SUMLogger.logInfo("A" + imageOrSource() + " will be created from local web repo: " + repo );
        SUMLogger.logInfo("");        
    }
    
    
    @Override
    public String operation() {
        return "-createImage";
    }
    
    
    @Override
    public boolean installationShouldStop(String repoVersion) {
        // DO NOTHING
        return false;
    }


    @Override
    public boolean toBeExecuted() {
        // The repo method must be combined with a request to create either an image or a source
        // directory.
        boolean needDownload = "repo_update".equals(context.getUpdateMethod()) 
                && (   context.isCreateImage()
                    || context.isCreateSourceDir());
        // Any install mode (image or source directory) or an update-only run excludes the step.
        boolean mustNot =    !context.isInstallImage()
                          && !context.isInstallFromSourceDir()
                          && !context.isUpdateOnly(); 

        // Any pending JVM, OSGi, SUM or launcher update makes the step stand aside.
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
