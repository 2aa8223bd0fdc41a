/*
 * Applies the inherited permission-setting step only to an existing installation whose update is
 * not skipped.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractSetPermissions;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class SetPermissionsByUpdate extends AbstractSetPermissions implements Constants {
    @Override
    public boolean toBeExecuted() {

        return "existing_installation".equals(context.getTypeOfProcess()) && !context.skipUpdate();
    }

}
