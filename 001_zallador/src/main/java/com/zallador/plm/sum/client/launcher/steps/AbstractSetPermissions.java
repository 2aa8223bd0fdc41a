package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileModificationHelper;
import com.zallador.plm.sum.client.launcher.utils.IFileModificationHelper;
import com.zallador.plm.sum.client.launcher.utils.MagicNumbers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Sets permissions on everything under sumHome except the entry ending in "logs".
 */
public abstract class AbstractSetPermissions extends AbstractAction implements Constants {

	/**
	 * Recurses into directories, but a failure status from a nested call is dropped; only failures
	 * on this level are returned.
	 */
	public IStatus setPermissions(final File[] files, final IFileModificationHelper filter) {
		for (File file : files) {
			try {
				filter.performModification(file);
			} catch (Exception e) {
				return new Status(this.getClass().getSimpleName(), Code.ERROR_SETTING_PERMISSION_TO_FILE,e.getMessage(), e); 
			}
			if (file.isDirectory()) {
				setPermissions(file.listFiles(), filter);
			}
		}
		return null;
	}

	/**
	 * Assumes exactly one name ends with "logs": with none the last entry overflows the array, and
	 * with two the last slot stays null.
	 */
	public File[] excludeLogsDir(final List<File> files) {
		File[] filesWithoutLogs = new File[files.size() - 1];
		int i = 0;
		for (File f : files) {
			if (f.getName().endsWith("logs")) {
				continue;
			}
			filesWithoutLogs[i] = f;
			i++;
		}
		return filesWithoutLogs;
	}

	@Override
	public IStatus run() {
		File sumHome = new File(StepContext.getSumHome());

		// listFiles returns null if sumHome is not a readable directory, which throws here.
		List<File> files = Arrays.asList(sumHome.listFiles());
		File[] filesWithoutLogs = excludeLogsDir(files);

		FileModificationHelper filterMod = new FileModificationHelper(new MagicNumbers(context.getOSString()));
		SUMLogger.logDebug("[Permissions] Setting permissions...");

		IStatus s = setPermissions(filesWithoutLogs, filterMod);
		if (s != null) {
			return createStatus(s);
		}		
		SUMLogger.logDebug("[Permissions] Finished successfully");
		return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
	}
}
