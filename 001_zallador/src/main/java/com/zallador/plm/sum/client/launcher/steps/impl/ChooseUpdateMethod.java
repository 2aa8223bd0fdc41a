/*
 * Picks one update source from the context flags and records it as the update method string, which
 * later steps compare against to decide whether they run. It always ends with an OK status, and
 * since toBeExecuted always returns true, it runs in every launch.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class ChooseUpdateMethod extends AbstractAction implements Constants {

    /**
     * Chooses where the install/update will be done from and stores it in the context.
     */
    @Override
    public IStatus run() {
        String sumServer = "";
        // The checks run in a fixed order, so when several flags are set the image wins, then the
        // source directory, then the local repo.
        if (context.isInstallImage()) {
            sumServer = "an image file";
            context.setUpdateMethod("image_update");
        } else if (context.isInstallFromSourceDir()) {
            sumServer = "a source directory";
            context.setUpdateMethod("source_update");
        } else if (context.isInstallFromRepo()) {
            sumServer = "a local WEB repo";
            context.setUpdateMethod("repo_update");
        }
        else{
            // With none of the three flags set, the launcher falls back to updating from the
            // server.
            sumServer = "a SUM server";
            context.setUpdateMethod("server_update");
        }
        SUMLogger.logDebug("Install/update will be done from " + sumServer);

        SUMLogger.logDebug("");
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        return true;
    }

}
