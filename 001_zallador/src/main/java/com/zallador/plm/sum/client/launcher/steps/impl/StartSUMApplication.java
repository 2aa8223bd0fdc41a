/*
 * Runs the SUM application through the process-action base with the context's mode, and logs a
 * message before start and its exit code afterwards.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.steps.AbstractProcessAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

public class StartSUMApplication extends AbstractProcessAction implements Constants{

	
	@Override
	protected String mode() {
		return context.getMode();
	}
	
	@Override
	public boolean toBeExecuted() {
		// The application is not started for image-only, source-dir-only or update-only runs, nor
		// while any of the four update flags is set.
		boolean startSUM = !context.isCreateImageOnly() && !context.isCreateSourceDir() && !context.isUpdateOnly();
		boolean needUpdate = context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded() ||
				context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded(); 
		return "existing_installation".equals(context.getTypeOfProcess()) &&
				!"install_bundles".equals(context.getProcessArg()) &&
				startSUM && !needUpdate;
	}

	@Override
	protected void finalMessage() {
		// Exit codes 0 and 65 are both reported as success; any other code is logged as an error
		// code.
		if(context.getExitCode()==0 || context.getExitCode()==65)
			SUMLogger.logInfo("SUM application exited successfully");
		else
			SUMLogger.logInfo("SUM application exited with error code: "+context.getExitCode());
		
		SUMLogger.logInfo("");
	}

	@Override
	protected void startMessage() {
		// When the -guiMessage config argument is present, its value is logged at info level
		// before the start.
		if(context.getLauncherArgs().getConfigArgs().containsKey("-guiMessage"))
			SUMLogger.logInfo(context.getLauncherArgs().getConfigArgs().get("-guiMessage"));
		SUMLogger.logDebug("Start SUM application...");
	}

}
