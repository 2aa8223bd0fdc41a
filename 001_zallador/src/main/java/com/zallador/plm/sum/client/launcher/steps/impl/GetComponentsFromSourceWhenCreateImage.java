/*
 * Source-dir step for an existing installation that builds or extends an image while no component
 * update is pending. Both image hooks require -createImage in the image arguments and then split
 * on isAppendToImage, so at most one of them returns true.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractGetSumComponentsFromSourceDir;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class GetComponentsFromSourceWhenCreateImage extends AbstractGetSumComponentsFromSourceDir implements Constants {

	@Override
	public boolean createFreshImage() {
		if (!context.getLauncherArgs().getImageArgs().containsKey("-createImage")) {
			return false;
		}

		return !context.isAppendToImage();
	}

	@Override
	public boolean updateExistingImage() {
		if (!context.getLauncherArgs().getImageArgs().containsKey("-createImage")) {
			return false;
		}
		return context.isAppendToImage();
	}

	@Override
	public boolean toBeExecuted() {
		boolean needDownload = "source_update".equals(context.getUpdateMethod())
				&& (context.isCreateImage() || context.isCreateSourceDir());
		// The !needUpdate condition below is the opposite of
		// GetSumComponentsFromSourceDirByUpdate, which needs a pending update.
		boolean mustNot = !context.isInstallImage() && !context.isUpdateOnly();

		boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
				|| context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();

		return ("existing_installation".equals(context.getTypeOfProcess())) && mustNot && needDownload && !needUpdate;
	}

}
