package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;
import java.io.IOException;

/**
 * Defines an abstract {@link IAction}, which should delete all temp files left
 * from SUM.
 */
public abstract class AbstractDeleteOldTemps extends AbstractAction implements Constants {
	
	
	
	/**
	 * Set by createTempDir; they stay null until run has called it successfully.
	 */
	protected File tempFile;
	protected File parent;
	
	/**
	 * Here the user should mention is it work for exit or before work
	 * @return if is use before work or for exit
	 */
	protected abstract boolean deleteAfterDelete();
	
	/**
	 * When running for exit, waits two seconds before the old temps are deleted.
	 */
	protected void sleepFirst() {
		// The pause happens only in the exit mode.
		if (deleteAfterDelete()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				SUMLogger.logDebug("Interrupted exeption was caught: " + e1);
			}
		}
	}
	
	protected IStatus createTempDir() {
		SUMLogger.logDebug("Creating temp file...");
		try {
			// The probe file's name carries the same prefix that the cleanup filter matches, so it
			// is deleted along with the old temps.
			tempFile = File.createTempFile("SUM_tempDir", null);
			parent = tempFile.getParentFile();
		} catch (IOException e) {
			return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_DIR, e.getMessage(), e);
		}
		SUMLogger.logDebug("The temp directory is: " + parent.getAbsolutePath());
		return null;
	}
	
	@Override
	public IStatus run() {
		sleepFirst();
		IStatus s = createTempDir();
		if (s != null) {
			return createStatus(s);
		}
					
		SUMLogger.logDebug("Searching for temp directories for delete...");
		// Every entry in the system temp directory whose name starts with the prefix is deleted,
		// including the probe file just created.
		File[] files = parent.listFiles(f -> f.getName().startsWith("SUM_tempDir"));
		s = FileUtilsLauncher.deleteFilesForce(files);			
				
		if (s != null) {
			return s;
		}
		// When running for exit, the launcher exits here, so the status below is returned only in
		// the before-work mode.
		if (deleteAfterDelete()) {
			ExitManager.exitWritingExitCode(new Status(getClass().getSimpleName(), Code.OK,null, null), "Exit from Launcher: ");	
		}
		return createStatus(new Status(getClass().getSimpleName(), Code.OK,null, null));
	}
	
	
}
