/*
 * Rewrites the launcher's config.ini under the SUM home in three steps: copy it line by line into
 * a new file while reducing the osgi.bundles entry, append four file-transfer retry and timeout
 * settings, then move the new file over the old one. loadConfigIni runs these in that order and
 * returns the first non-null status; run wraps it, turning null into an OK status. Each helper
 * returns null on success and a Status with an error Code otherwise.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.io.FileUtils;

public abstract class AbstractConfigAction extends AbstractAction implements Constants {


	public IStatus copy(FileInputStream configIni, FileOutputStream newConfigIni) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(configIni, "UTF-8"));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(newConfigIni, "UTF-8"))) {

			String currentLine;
			SUMLogger.logDebug("Copying the content of the old config.ini file (" + CONFIG_INI_FILE + ") to the " +
					"new one: " + NEW_CONFIG_INI_FILE);

			while ((currentLine = reader.readLine()) != null) {

				String trimmedLine = currentLine.trim();
				if (trimmedLine.startsWith("osgi.bundles=") && trimmedLine.lastIndexOf(',') > 0) {
					trimmedLine = "osgi.bundles=" + trimmedLine.substring(trimmedLine.lastIndexOf(',') + 1)
							.replace("@4", "@1");
				}

				writer.write(trimmedLine + System.getProperty("line.separator"));
			}
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_MODIFYING_CONFIG_INI, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Opens the file in append mode so the copied lines stay; the last setting gets no trailing
	 * newline.
	 */
	public IStatus addECFparams(String configIniFile) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(configIniFile, true))) {
			writer.write("org.eclipse.ecf.provider.filetransfer.retrieve.readTimeout=600000");
			writer.newLine();
			writer.write("org.eclipse.ecf.provider.filetransfer.retrieve.retryAttempts=50");
			writer.newLine();
			writer.write("org.eclipse.ecf.provider.filetransfer.retrieve.closeTimeout=600000");
			writer.newLine();
			writer.write("org.eclipse.equinox.p2.transport.ecf.retry=10");
		} catch (
				IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_MODIFYING_CONFIG_INI, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * Fallback when File.renameTo fails: copies the new file's content onto the old path and then
	 * deletes the new file; a missing new file, a failed copy or a failed delete each return a
	 * distinct error Code.
	 */
	public IStatus anotherTryToRename(File oldName, File newName) {

		SUMLogger.logDebug("Checking if the newly created file " + newName.toString() + " exists");
		if (!newName.exists()) {
			SUMLogger.logDebug("The file does not exist");
			return new Status(this.getClass().getSimpleName(), Code.ERROR_EXISTING_NEW_CONFIG_INI,
					"The new config.ini file " + newName + " doesn't exist.", null);
		}
		SUMLogger.logDebug("The file exists");

		SUMLogger.logDebug("Copying " + newName + " to " + oldName);
		try {
			FileUtils.copyFile(newName, oldName);
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_COPYING_FILE, e.getMessage(), e);
		}
		SUMLogger.logDebug("Copying finished successfully");

		SUMLogger.logDebug("Deleting the file " + newName);
		try {
			FileUtils.forceDelete(newName);
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
		}
		SUMLogger.logDebug("Deleting finished successfully");
		return null;
	}
	/**
	 * The original is deleted before the rename; its content is kept in memory and written back to
	 * the original path if both the rename and the fallback copy fail.
	 */
	public IStatus rename(String configIniFile, String newConfigIniFile) {
		File configIniF = new File(configIniFile);
		File configNewIniF = new File(newConfigIniFile);

		byte[] originalContent;
		try {
			originalContent = FileUtils.readFileToByteArray(configIniF);
			SUMLogger.logDebug("Deleting the old file " + configIniF.toString());
			FileUtils.forceDelete(configIniF);
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
		}

		SUMLogger.logDebug("Renaming the newly created file (" + configNewIniF.toString() + ") to " +
				configIniF.toString());

		// renameTo reports failure by returning false rather than throwing, so the result is
		// checked and the copy-and-delete fallback is tried.
		boolean successful = configNewIniF.renameTo(configIniF);
		if (!successful) {
			SUMLogger.logDebug("Renaming was not successful. Now trying to rename the file again...");
			IStatus status = anotherTryToRename(configIniF, configNewIniF);
			if (status != null) {
				// A failed restore is only logged; the status from the fallback is what the caller
				// sees.
				try {
					FileUtils.writeByteArrayToFile(configIniF, originalContent);
				} catch (IOException e) {
					SUMLogger.logDebug("Restoring " + configIniF + " failed: " + e.getMessage());
				}
				return status;
			}
		}
		SUMLogger.logDebug("Checking if " +configIniF  + " exists after renaming");
		// Runs after either a successful rename or a successful fallback, as a last check that the
		// target path holds a file.
		if (!configIniF.exists()) {
			SUMLogger.logDebug("The file does not exist");
			return new Status(this.getClass().getSimpleName(), Code.ERROR_EXISTING_CONFIG_INI,
					"The config.ini file " + configIniF + " doesn't exist.", null);
		}
		SUMLogger.logDebug("The file " + configIniF  + " exists and it is modified");
		return null;
	}
	/**
	 * By the time rename runs, copy has already closed both streams opened here, so the files are
	 * not held open during the delete and rename.
	 */
	public IStatus loadConfigIni(String configIniFile, String newConfigIniFile) {
		try (FileInputStream configIni = new FileInputStream(configIniFile);
		FileOutputStream newConfigIni = new FileOutputStream(newConfigIniFile))
		{

			IStatus result;
			SUMLogger.logDebug("Loading config.ini file from: " + configIniFile);
			result = this.copy(configIni, newConfigIni);
			if (result != null) {
				return result;
			}
			SUMLogger.logDebug("Copying finished successfully");
			SUMLogger.logDebug("Adding ECF parameters in config.ini file...");
			result = this.addECFparams(newConfigIniFile);
			if (result != null) {
				return result;
			}
			SUMLogger.logDebug("Adding of ECF parameters was successful");
			result = this.rename(configIniFile, newConfigIniFile);
			if (result != null) {
				return result;
			}
		} catch (IOException e) {
			return new Status(this.getClass().getSimpleName(), Code.ERROR_MODIFYING_CONFIG_INI, e.getMessage(), e);
		}
		return null;
	}

	@Override
	public IStatus run() {
		// Both paths are the SUM home joined with fixed names from Constants, so the new file is
		// created next to the old one.
		String configIniFile = StepContext.getSumHome() + CONFIG_INI_FILE;
		String newConfigIniFile = StepContext.getSumHome() + NEW_CONFIG_INI_FILE;
		IStatus status = this.loadConfigIni(configIniFile, newConfigIniFile);

		if (status != null) {
			return createStatus(status);
		}
		status = new Status(this.getClass().getSimpleName(), Code.OK, null, null);
		return createStatus(status);
	}
}
