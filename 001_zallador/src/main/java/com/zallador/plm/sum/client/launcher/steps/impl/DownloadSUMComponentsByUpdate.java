package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDownloadAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Here we just check for the relevant Flag variables and execute the download for the components
 * if they are necessary to update (Launcher, SUM, JVM, OSGi bundles) and if the connection to the server was successful.
 */
public class DownloadSUMComponentsByUpdate extends AbstractDownloadAction implements Constants
{

    /**
     * This step runs only in server_update mode with the server reachable, an existing
     * installation, the start argument, at least one module update pending, and skipUpdate not
     * set.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        // check whether one of the modules of the installation needs to be updated
    	boolean needUpdate = (context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded());
    	// A repository update never satisfies this check, so this step downloads only from the
    	// server.
    	boolean connectivity = "server_update".equals(context.getUpdateMethod()) && context.isUp();
    	/* The action should be executed only if the type of process is the one below AND the process has the argument below AND the flag skipUpdate is false
         *  and there is a needed update of a module*/
        return ("existing_installation".equals(context.getTypeOfProcess()) && "start".equals(context.getProcessArg()) && connectivity && needUpdate && !context.skipUpdate());

    }

	/**
	 * An update download never creates a source directory or image, so all three image hooks
	 * return false.
	 */
	@Override
	/**
	 * createSourceDir method for checking if we need to create a source dir
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	protected boolean createSourceDir()
	{
		return false;
	}

	@Override
	/**
	 * createFreshImage method for checking if we need to create a fresh image
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	protected boolean createFreshImage()
	{
		return false;
	}

	@Override
	/**
	 * updateExistingImage method for checking if we need to update an existing image
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	protected boolean updateExistingImage()
	{
		return false;
	}

}
