/*
 * Defines the image-file variant of the version lookup used while an image is being built for an
 * existing installation. It logs at debug level, passes the "-createImage" operation flag and
 * never stops the run, and its run condition combines the update method, the image flags and any
 * pending component updates.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromImageAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromImageWhenCreateImage extends AbstractGetVersionsFromImageAction implements Constants {

    
    @Override
    public void startMessage() {
        SUMLogger.logDebug("Getting components versions from the existing image file...");
    }
    
    @Override
    public String operation() {
        return "-createImage";
    }
    
    @Override
    public boolean installationShouldStop(String imageVersion) {
        // DO NOTHING
        return false;
    }
    
    
    @Override
    public boolean toBeExecuted() {
        // skip is true only for "server_update" when context.isUp() is false, so a server update
        // that is marked down drops out even though it counts as a download method below.
        boolean skip = "server_update".equals(context.getUpdateMethod())&& !context.isUp();
        boolean needDownload = "server_update".equals(context.getUpdateMethod())
                || "repo_update".equals(context.getUpdateMethod())
                || "source_update".equals(context.getUpdateMethod());
                
        // Any of the three methods qualifies only if an image is both being created and appended
        // to. For example, "repo_update" with isCreateImage true but isAppendToImage false gives
        // false.
        needDownload = needDownload && context.isCreateImage() && context.isAppendToImage();
        // Installing an image and update-only runs both rule the step out.
        boolean mustNot =    !context.isInstallImage()
                          && !context.isUpdateOnly(); 

        // If any of the four component updates is pending, the step stands aside.
        boolean needUpdate =    context.isUpdateOfJVMNeeded()
                             || context.isUpdateOfOsgiNeeded()
                             || context.isUpdateOfSUMNeeded()
                             || context.isUpdateOfLauncherNeeded();
        
        return    "existing_installation".equals(context.getTypeOfProcess()) 
               && mustNot
               && needDownload 
               && !needUpdate
               && !skip;   
    }
    
}
