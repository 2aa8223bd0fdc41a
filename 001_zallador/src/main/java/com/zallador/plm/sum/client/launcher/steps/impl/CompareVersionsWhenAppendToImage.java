package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.utils.Constants;

public class CompareVersionsWhenAppendToImage extends CompareVersionsFromImageWhenAppendAbstract implements Constants {

    /**
     * This step has to be executed when an existing installation appends to an image created from
     * a SUM server, a local repo or a source directory and no component update is already pending.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {

        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        boolean needDownload = ("server_update".equals(context.getUpdateMethod())
                || "repo_update".equals(context.getUpdateMethod())
                || "source_update".equals(context.getUpdateMethod())) && context.isCreateImage()
                && context.isAppendToImage();

        // A source directory update can also append, so only image installs and update-only runs
        // are excluded here.
        boolean mustNot = !context.isInstallImage() && !context.isUpdateOnly();

        // Pending image components block this step, which stops a second append compare.
        boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
                || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded()
                || !context.getUpdateImageComponents().isEmpty();


        return "existing_installation".equals(context.getTypeOfProcess()) && mustNot && needDownload
                && !needUpdate && !skip;
    }

}
