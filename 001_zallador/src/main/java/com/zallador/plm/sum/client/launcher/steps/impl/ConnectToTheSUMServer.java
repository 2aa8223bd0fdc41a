package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractConnectionAction;

public class ConnectToTheSUMServer extends AbstractConnectionAction {

    @Override
    protected String getInput() {
        return createWithoutComponentsInput(context.getOSString(), context.getMajorMinorMicroVersion());
    }

    /**
     * This step has to be executed if we are doing a new installation with connection to the
     * server, i.e. not from a source directory, an image or a local repo.
     *
     * @return if it should execute
     */
    @Override
    public boolean toBeExecuted() {
        boolean notFromServer =
                context.isInstallFromSourceDir() || context.isInstallImage() || context.isInstallFromRepo();
        // This runs only for a new installation that goes through the server.
        return "new_installation".equals(context.getTypeOfProcess()) && !notFromServer;
    }

}
