package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDownloadAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Download step from the update server used when an image or a source directory is created.
 */
public class DownloadElementsForImageCreation extends AbstractDownloadAction implements Constants
{

    /**
     * This step needs server_update with the server up, and image or source-dir creation. It also
     * needs no pending module update, and no image install, source-dir install or update-only run.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        /* skip if the update server is to be used but is not reachable */
        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        // Because needDownload already requires server_update, skip only changes the result when
        // the server is down.
        boolean needDownload = "server_update".equals(context.getUpdateMethod()) && (context.isCreateImage() || context.isCreateSourceDir());
        boolean mustNot = (!context.isInstallImage() && !context.isInstallFromSourceDir() && !context.isUpdateOnly());
        boolean needUpdate = (context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded());
        return ("existing_installation".equals(context.getTypeOfProcess()) && mustNot && needDownload && !needUpdate && !skip);

    }

	/**
	 * A source directory is requested only by the -createSourceDir image argument.
	 */
	@Override
	/**
	 * createSourceDir method for checking if we need to create a source dir
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	protected boolean createSourceDir()
	{
		return context.getLauncherArgs().getImageArgs().containsKey("-createSourceDir");
	}

	@Override
	/**
	 * createFreshImage method for checking if we need to create a fresh image
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	protected boolean createFreshImage()
	{
	    // Without -createImage, this is false even when append mode is set.
	    if(!context.getLauncherArgs().getImageArgs().containsKey("-createImage"))
	    {
	        return false;
	    }
	    
	    // A fresh image and an update of an existing image exclude each other, with append mode
	    // deciding between them.
	    return !context.isAppendToImage();
	}

	@Override
	/**
	 * updateExistingImage method for checking if we need to update an existing image
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	protected boolean updateExistingImage()
	{
	    if(!context.getLauncherArgs().getImageArgs().containsKey("-createImage"))
	    {
	        return false;
	    }
	    
	    return context.isAppendToImage();
	}

}
