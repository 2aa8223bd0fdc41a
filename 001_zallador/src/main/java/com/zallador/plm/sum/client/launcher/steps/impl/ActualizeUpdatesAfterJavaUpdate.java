package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractActualizeUpdates;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Actualizes the updates of an existing installation after the java update.
 */
public class ActualizeUpdatesAfterJavaUpdate extends AbstractActualizeUpdates implements Constants {

  @Override
  public boolean toBeExecuted() {
    // Runs only when this launcher was started for an existing installation with the deleteJVM
    // argument, after the Java update.
    return ("existing_installation".equals(context.getTypeOfProcess()) && "deleteJVM".equals(context.getProcessArg()));
  }

}
