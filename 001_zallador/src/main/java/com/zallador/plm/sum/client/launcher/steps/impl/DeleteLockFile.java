package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;

/**
 * This action terminates the Launcher through the {@link ExitManager}, writing the exit code,
 * so that the Launcher could be used again.
 */
public class DeleteLockFile extends AbstractAction implements Constants
{
    /**
     * Every branch calls exitWritingExitCode. If that call returns instead of exiting, the final
     * OK exit below still runs.
     */
    @Override
    /**
     * run() method is the effective realization of the purpose of this action
     */
    public IStatus run()
    {
        /* for any process other than a new installation exit with the matching status */
        if(!"new_installation".equals(context.getTypeOfProcess()))
        {
        	// An update-only run exits with OK and the reload message in place of the context's
        	// exit code.
        	if(context.isUpdateOnly())
            {
                SUMLogger.logDebug("Check for updates is done");
                ExitManager.exitWritingExitCode(new Status(getClass().getSimpleName(), Code.OK, null, null), "Reload Launcher [another process will be started]: ");
            }
        	else
        	{
        	    /* exit writing the exit code of the context */
        	    ExitManager.exitWritingExitCode(context.getExitCode(), "Exit from Launcher: ");
        	}
        }
        /* exit writing a successful exit code */
        ExitManager.exitWritingExitCode(new Status(getClass().getSimpleName(), Code.OK, null, null), "Exit from Launcher: ");
        
        /* return status to action-executor */
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    /**
     * This step runs for an existing installation with no pending updates, or for any
     * install_bundles run whatever the process type. The && binds tighter than ||.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
    	//Skip this step if the Launcher was started without the lock file check
    	if(SUMLogger.isStartWithoutLockFileCheck())
    	{
    		// When the lock-file check was not used at start, this step never runs, so it does not
    		// exit here.
    		return false;
    	}
    	// If any update is pending, the Launcher is not terminated by this step for an existing
    	// installation.
    	boolean needUpdate = (context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded());
        /* execute for an existing installation with no update of any module needed, or when installing bundles */
        return "existing_installation".equals(context.getTypeOfProcess()) && !"install_bundles".equals(context.getProcessArg()) && !needUpdate
        || "install_bundles".equals(context.getProcessArg());
    }
}
