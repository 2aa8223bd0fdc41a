/*
 * Defines a process step that installs SUM bundles into an existing installation when the process
 * argument is "install_bundles". Here it supplies only the start and completion log lines and the
 * run condition.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractProcessAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class InstallBundles extends AbstractProcessAction implements Constants {
    
    
    @Override
    public boolean toBeExecuted() {
        // This shares its condition with ModifyConfigIni, so both steps fire together for an
        // "install_bundles" run.
        return    "existing_installation".equals(context.getTypeOfProcess())
               && "install_bundles".equals(context.getProcessArg());
    }
    
    @Override
    protected void finalMessage() {
        SUMLogger.logInfo("Installation of SUM bundles completed successfully");
        SUMLogger.logInfo("");
    }

    @Override
    protected void startMessage() {
        SUMLogger.logInfo("Start installing SUM bundles...");
    }
    
}
