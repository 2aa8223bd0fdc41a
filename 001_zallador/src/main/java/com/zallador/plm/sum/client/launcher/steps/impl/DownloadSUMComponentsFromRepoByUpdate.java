/*
 * Repository download step for updating an existing installation. It defines no run of its own, so
 * the download work comes from AbstractDownloadFromRepoAction. This class only decides when the
 * step runs and answers no to the three image and source-dir hooks.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDownloadFromRepoAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class DownloadSUMComponentsFromRepoByUpdate extends AbstractDownloadFromRepoAction implements Constants {

	@Override
	public boolean toBeExecuted() {
		// Any one of the four pending component updates is enough to make the step run.
		boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
				|| context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();

		boolean repoUpdateAvailable = "repo_update".equals(context.getUpdateMethod())
				&& context.isUpdateFromRepoAvailable();

		return ("existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg())
				&& repoUpdateAvailable && needUpdate && !context.skipUpdate());
	}

	@Override
	protected boolean createSourceDir() {
		return false;
	}

	@Override
	protected boolean createFreshImage() {
		return false;
	}

	@Override
	protected boolean updateExistingImage() {
		return false;
	}

	@Override
	public String suffixPlatformString() {
		return context.getOSString();
	}

}
