package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractP2Action;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * 
 * Creates P2 command in an existing installation when the process argument is "install_bundles"
 *
 */
public class CreateP2CommandForInstallation extends AbstractP2Action implements Constants {
	
	@Override
	public boolean toBeExecuted() {
		// Applies only to an existing installation whose process argument is "install_bundles".
		return "existing_installation".equals(context.getTypeOfProcess())
				&& "install_bundles".equals(context.getProcessArg());
	}
}
