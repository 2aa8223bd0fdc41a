package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractConnectionAction;

public class ConnectToServerForImageCreation extends AbstractConnectionAction {

    @Override
    protected String getInput() {
        String platform;
        // -imagePlatform overrides the local OS when the image is for another platform.
        if (context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform")) {
            platform = context.getLauncherArgs().getImageArgs().get("-imagePlatform");
        }
        else {
            platform = context.getOSString();
        }
        String launcherVersion = context.getLocalLauncherVersion();
        // Only the text after the last '_' is sent, for example "x_10.5" gives "10.5". Without an
        // underscore the whole string is kept.
        launcherVersion = launcherVersion.substring(launcherVersion.lastIndexOf('_') + 1);
        return createWithoutComponentsInput(platform, launcherVersion);
    }

    /**
     * This step has to be executed when an existing installation creates an image or a source
     * directory from a reachable SUM server and no component update is pending.
     *
     * @return if it should execute
     */
    @Override
    public boolean toBeExecuted() {
        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        boolean needDownload =
                "server_update".equals(context.getUpdateMethod()) && (context.isCreateImage() || context.isCreateSourceDir());

        boolean mustNot =
                !context.isInstallImage() && !context.isInstallFromSourceDir() && !context.isUpdateOnly();

        // Unlike the append steps, pending image components do not block this step.
        boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
                || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();


        return "existing_installation".equals(context.getTypeOfProcess()) && mustNot && needDownload
                && !needUpdate && !skip;
    }

}
