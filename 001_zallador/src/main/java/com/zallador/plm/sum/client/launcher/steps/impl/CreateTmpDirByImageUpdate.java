package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractCreateTmpDirAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Creates the temporary directory in an update by image or by source directory.
 *
 */
public class CreateTmpDirByImageUpdate extends AbstractCreateTmpDirAction implements Constants {
	
	@Override
	public boolean toBeExecuted() {
		// Runs only for an existing installation started with "start", updated from an image or
		// source directory, and when the update is not skipped.
		boolean imageWork = "image_update".equals(context.getUpdateMethod()) || "source_update".equals(context.getUpdateMethod());
		return "existing_installation".equals(context.getTypeOfProcess())
				&& "start".equals(context.getProcessArg())
				&& imageWork && !context.skipUpdate();
	}
}
