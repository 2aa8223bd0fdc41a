/*
 * Defines the config-changing step for bundle installation, run for an existing installation when
 * the process argument is "install_bundles".
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractConfigAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class ModifyConfigIni extends AbstractConfigAction implements Constants {
    
    @Override
    public boolean toBeExecuted() {
        return    "existing_installation".equals(context.getTypeOfProcess())
               && "install_bundles".equals(context.getProcessArg());          
    }

}
