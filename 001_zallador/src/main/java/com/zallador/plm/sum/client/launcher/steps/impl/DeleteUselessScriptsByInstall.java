package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;

/**
 * When a new installation of Launcher is performed, then there are useless or redundant
 * files/scripts which should be deleted. The useless scripts depend from the platform in which
 * the Launcher is running. So if you are running on Windows there is no need for the files
 * ->	UpdateManagerCMD.sh
 *		UpdateManagerGUI.sh
 *		UpdateManagerCMDOSX.sh
 *		UpdateManagerGUIOSX.sh
 * and on any other non-OSX platform the ".bat" scripts and the OSX scripts are deleted.
 * If the Launcher is running on OSX do some file renaming.
 */
public class DeleteUselessScriptsByInstall extends AbstractAction implements Constants
{
	// String constants for the names of the useless scripts
	protected String updateManager = "UpdateManager";
	/**
	 * File names are assembled from these parts, so "UpdateManager" + "CMD" + "OSX" + ".sh" gives
	 * UpdateManagerCMDOSX.sh.
	 */
	protected String cmdMode = "CMD";
	protected String guiMode = "GUI";
	protected String osx = "OSX";
	protected String bat = ".bat";
	protected String sh = ".sh";
	
	/**
	 * After this method is called we are certain that the platform identifier of the OS in which
	 * the Launcher is running is WNT or W64. So we delete the following files from bin folder
	 * if they exist.
	 * @param binDir The directory containing the files/scripts of the Launcher
	 * @return IStatus in case an error has happened we return an appropriate IStatus
	 */
	protected IStatus deleteFilesOnWindows(File binDir)
	{
		// Keeps the .bat scripts and removes all four .sh variants.
		File[] whenWindows = new File[] { 
				new File(binDir, updateManager + cmdMode + sh),
				new File(binDir, updateManager + guiMode + sh),
				new File(binDir, updateManager + cmdMode + osx + sh),
				new File(binDir, updateManager + guiMode + osx + sh)
				};
		// The returned status is null on success and is checked by run.
		return FileUtilsLauncher.deleteFilesForce(whenWindows);
	}
	
	/**
	 * After this method is called we are certain that the platform identifier of the OS in which
	 * the Launcher is running is NOT WNT, NOT W64 and NOT OSX. For any other platform identifier
	 * we delete the following files/scripts from binDir if they exist.
	 * @param binDir The directory containing the files/scripts of the Launcher
	 * @return IStatus in case an error has happened we return an appropriate IStatus
	 */
	protected IStatus deleteFilesOnUnix(File binDir)
	{
		// Keeps the plain .sh scripts and removes the .bat and OSX variants.
		File[] whenUnix = new File[] { 
				new File(binDir, updateManager + cmdMode + bat),
				new File(binDir, updateManager + guiMode + bat),
				new File(binDir, updateManager + cmdMode + osx + sh),
				new File(binDir, updateManager + guiMode + osx + sh)
				};
		return FileUtilsLauncher.deleteFilesForce(whenUnix);
	}
	
	/**
	 * After this method is called we are certain that the platform identifier of the OS in which
	 * the Launcher is running is OSX. So we delete the following files from binDir if they exist.
	 * @param binDir The directory containing the files/scripts of the Launcher
	 * @return IStatus in case an error has happened we return an appropriate IStatus
	 */
	protected IStatus deleteFilesOnOSX(File binDir)
	{
		// The plain .sh scripts are removed here so that renameScripts can move the OSX versions
		// onto those names.
		File[] whenOSX = new File[] { 
				new File(binDir, updateManager + cmdMode + sh),
				new File(binDir, updateManager + guiMode + sh),
				new File(binDir, updateManager + cmdMode + bat),
				new File(binDir, updateManager + guiMode + bat)
				};
		return FileUtilsLauncher.deleteFilesForce(whenOSX);
	}
	
	/**
	 * This method is called to rename within the binDir of SUM installation some necessary files (scripts).
	 * @param binDir the binDir of the SUM installation
	 * @return always null, the result of the renaming is not checked
	 */
	protected IStatus renameScripts(File binDir)
	{
		// This relies on deleteFilesOnOSX having removed the target first. The renameTo result is
		// ignored, so a failed rename goes unreported.
		File from = new File(binDir, updateManager + cmdMode + osx + sh);
		File to = new File(binDir, updateManager + cmdMode + sh);
		SUMLogger.logDebug("File " + from + " will be renamed to " + to);
		from.renameTo(to);
		from = new File(binDir, updateManager + guiMode + osx + sh);
		to = new File(binDir, updateManager + guiMode + sh);
		SUMLogger.logDebug("File " + from + " will be renamed to " + to);
		from.renameTo(to);
		return null;
	}
	
	/**
	 * run() method is the effective realization for the purpose of this action
	 */
    @Override
    public IStatus run()
    {
    	// Any platform that is not WNT, W64 or OSX is treated as Unix.
    	IStatus s;
    	File binDir = new File(StepContext.getSumHome() + BIN_DIR);
    	String currentPlatform = StepContext.getOS();
    	SUMLogger.logDebug("The platform of the running machine is: " + currentPlatform);
    	// Exact, case-sensitive matches are required, so an unexpected identifier falls through to
    	// the Unix branch.
    	if("WNT".equals(currentPlatform) || "W64".equals(currentPlatform))
    	{
    		s = deleteFilesOnWindows(binDir);
    	}
    	else if("OSX".equals(currentPlatform))
    	{
    		s = deleteFilesOnOSX(binDir);
    		// Renaming is attempted only after a successful delete, otherwise the old .sh files
    		// would block the renames.
    		if(s != null){
    			return createStatus(s);
    		}
    		// renameScripts always returns null, so the OSX branch reaches the OK result whenever
    		// the deletes succeed.
    		s = renameScripts(binDir);
    	}
    	else
    	{
    		s = deleteFilesOnUnix(binDir);
    	}
    	if(s != null)
		{
			return createStatus(s);
		}
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    /**
     * This step runs only for a new installation.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        /* check whether we are in the installation process or not */
    	return ("new_installation".equals(context.getTypeOfProcess()));
    }
}
