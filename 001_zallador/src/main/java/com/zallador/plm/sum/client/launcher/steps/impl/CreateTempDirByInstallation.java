/*
 * Reuses the inherited temporary-directory creation and limits it to runs whose process type is
 * new_installation.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractCreateTmpDirAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class CreateTempDirByInstallation extends AbstractCreateTmpDirAction implements Constants {
	
	@Override
	public boolean toBeExecuted() {
		return "new_installation".equals(context.getTypeOfProcess());
	}

}
