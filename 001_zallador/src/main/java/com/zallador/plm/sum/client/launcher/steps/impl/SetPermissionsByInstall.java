/*
 * Applies the inherited permission-setting step only to a new installation made from a source
 * directory.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractSetPermissions;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class SetPermissionsByInstall extends AbstractSetPermissions implements Constants {

    @Override
    public boolean toBeExecuted() {

        return "new_installation".equals(context.getTypeOfProcess()) && context.isInstallFromSourceDir();
    }

}
