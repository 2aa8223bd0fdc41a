/*
 * Image install step for a new installation. It logs the install message and names
 * -installFromImage as its operation, leaving the remaining work to
 * AbstractGetVersionsFromImageAction.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractGetVersionsFromImageAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetVersionsFromImageByInstall extends AbstractGetVersionsFromImageAction implements Constants {

	@Override
	public void startMessage() {
		SUMLogger.logInfo("Installing SUM from image file");
	}

	@Override
	public String operation() {
		return "-installFromImage";
	}

	@Override
	public boolean toBeExecuted() {
		return ("new_installation".equals(context.getTypeOfProcess()) && context.isInstallImage());
	}
}
