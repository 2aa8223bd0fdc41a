package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.steps.AbstractDownloadFromRepoAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Download step from a repository used when an image or a source directory is created.
 * The platform suffix is taken from the "-imagePlatform" argument if given, otherwise from the running OS.
 */
public class DownloadElementsFromRepoForImageCreation extends AbstractDownloadFromRepoAction implements Constants
{

    /**
     * This is the repository counterpart of DownloadElementsForImageCreation. It has no server
     * reachability check.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        /* check whether we need to download from the repository for the image creation. */
    	boolean needDownload = "repo_update".equals(context.getUpdateMethod()) && (context.isCreateImage() || context.isCreateSourceDir());
        boolean mustNot = (!context.isInstallImage() && !context.isInstallFromSourceDir() && !context.isUpdateOnly());
        boolean needUpdate = (context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded() || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded());
        return ("existing_installation".equals(context.getTypeOfProcess()) && mustNot && needDownload && !needUpdate);

    }

	/**
	 * createFreshImage method for checking if we need to create a fresh image
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE} 
	 */
	@Override
	protected boolean createFreshImage()
	{
	    // Without -createImage, this is false regardless of append mode.
	    if(!context.getLauncherArgs().getImageArgs().containsKey("-createImage"))
	    {
	        return false;
	    }
	    
	    return !context.isAppendToImage();
	}

	/**
	 * updateExistingImage method for checking if we need to update an existing image
	 * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
	 */
	@Override
	protected boolean updateExistingImage()
	{
	    // This is true only when -createImage is given and append mode is set, which is the
	    // complement of createFreshImage.
	    if(!context.getLauncherArgs().getImageArgs().containsKey("-createImage"))
	    {
	        return false;
	    }
	    
	    return context.isAppendToImage();
	}

	/**
     * createSourceDir method for checking if we need to create a source dir
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
	@Override
	protected boolean createSourceDir()
	{
		// A source directory is requested only by the -createSourceDir image argument.
		return context.getLauncherArgs().getImageArgs().containsKey("-createSourceDir");
	}

	
	/**
	 * The suffixPlatformString method returns the suffix needed for differentiation between the installation files/jars
	 * for different platform identifiers.
	 */
	@Override
	public String suffixPlatformString()
	{
	    // The given -imagePlatform value is used directly, with no check, so an image can be built
	    // for a platform other than the running one.
	    if(context.getLauncherArgs().getImageArgs().containsKey("-imagePlatform"))
	    {
	        return context.getLauncherArgs().getImageArgs().get("-imagePlatform");
	    }
	    // Without the argument, the suffix comes from the running OS string.
	    return context.getOSString();
	}

}
