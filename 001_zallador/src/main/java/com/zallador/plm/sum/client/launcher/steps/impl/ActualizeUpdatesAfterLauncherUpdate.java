package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractActualizeUpdates;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Actualizes the updates of an existing installation after the launcher has been updated.
 */
public class ActualizeUpdatesAfterLauncherUpdate extends AbstractActualizeUpdates implements Constants {

  @Override
  public boolean toBeExecuted() {
    // Runs only when this launcher was started for an existing installation with the
    // updated_launcher argument, after the launcher update.
    return ("existing_installation".equals(context.getTypeOfProcess()) && "updated_launcher".equals(context.getProcessArg()));
  }
}
