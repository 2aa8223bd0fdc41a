/*
 * Source-dir step for updating an existing installation at start. It answers no to both image
 * hooks and runs only with the source_update method, at least one pending component update and
 * skipUpdate off.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractGetSumComponentsFromSourceDir;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetSumComponentsFromSourceDirByUpdate extends AbstractGetSumComponentsFromSourceDir implements Constants {

	@Override
	public boolean createFreshImage() {
		return false;
	}

	@Override
	public boolean updateExistingImage() {
		return false;
	}

	@Override
	public boolean toBeExecuted() {
		boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
				|| context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();

		return ("existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg())
				&& ("source_update".equals(context.getUpdateMethod())) && needUpdate && !context.skipUpdate());
	}

}
