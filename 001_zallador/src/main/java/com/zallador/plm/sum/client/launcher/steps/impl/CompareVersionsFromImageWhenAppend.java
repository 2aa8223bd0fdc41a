package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.utils.Constants;

public class CompareVersionsFromImageWhenAppend extends CompareVersionsFromImageWhenAppendAbstract implements Constants {

    /**
     * This step has to be executed when an existing installation appends to an image created from
     * a reachable SUM server and no component update is already pending.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {
        // Server updates are skipped when the earlier ping marked the server as down.
        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        boolean needDownload = "server_update".equals(context.getUpdateMethod()) && context.isCreateImage() 
            && context.isAppendToImage();

        // Unlike CompareVersionsWhenAppendToImage, this one also excludes installs from a source
        // directory.
        boolean mustNot = !context.isInstallImage() && !context.isInstallFromSourceDir()
                && !context.isUpdateOnly();

        // A pending component or image update blocks the append compare, which keeps it from
        // running twice.
        boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
                || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded() || !context.getUpdateImageComponents().isEmpty();


        return "existing_installation".equals(context.getTypeOfProcess()) && mustNot && needDownload
                && !needUpdate && !skip;
    }

}
