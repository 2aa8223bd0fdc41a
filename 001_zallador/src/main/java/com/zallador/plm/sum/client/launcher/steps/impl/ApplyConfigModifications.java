/*
 * Runs the configuration modification commands, built by the parent action, only for Solaris JVM
 * updates or new installs, and logs whether the step will run.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.action.AbstractProcessConfigAction;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.Pair;

/**
 * Applies configuration modifications.
 */
public class ApplyConfigModifications extends AbstractProcessConfigAction {

  @Override
  public boolean toBeExecuted() {
    // A server update cannot run with the server down, e.g. update method "server_update" with
    // isUp false skips the step whatever the platform.
    final boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
    // Only on Solaris, on a JVM update or a new installation, unless the process is install_bundles
    boolean isToBeExecuted = (context.isUpdateOfJVMNeeded() || !"existing_installation".equals(context.getTypeOfProcess()))
                          && Constants.PlatformCodeEnum.SOL.getCode().equalsIgnoreCase(context.getOSString())
                          && !"install_bundles".equals(context.getProcessArg())
                          && !skip;
    
    if (isToBeExecuted) {
      SUMLogger.logDebug("ApplyConfigurationModifications WILL be triggered.");
    } else {
      SUMLogger.logDebug("ApplyConfigurationModifications WILL NOT be triggered.");
    }
    return isToBeExecuted;
  }

  @Override
  public Pair<IStatus, String[]> getCommand() {
    return getConfigCommands();
  }
}
