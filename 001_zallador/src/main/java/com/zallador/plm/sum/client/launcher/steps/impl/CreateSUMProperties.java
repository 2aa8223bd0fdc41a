/*
 * Writes a properties file under the SUM home that holds the single key SUM_HOME, set to the SUM
 * home path, and does so only for a new installation.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 
 * Create the SUM properties file in a new installation
 *
 */
public class CreateSUMProperties extends AbstractAction implements Constants {
	
	public IStatus createConfigProperties(Properties prop, String configProperties) {
		// Opening the stream creates or overwrites the file; any I/O failure, including one on
		// opening, becomes ERROR_CREATING_CONFIG_FILE.
		try (OutputStream output = new FileOutputStream(configProperties)) {
			prop.setProperty("SUM_HOME", StepContext.getSumHome());
			SUMLogger.logDebug("Set property: SUM_HOME=" + StepContext.getSumHome());
			prop.store(output, null);
		} catch (IOException io) {
			return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_CONFIG_FILE, io.getMessage(), io);
		}
		return null;
	}
	
	@Override
	public IStatus run() {
		String sumHome = StepContext.getSumHome();

		Properties prop = new Properties();
		// The path is the SUM home string with CONFIG_PROPERTIES_FILE appended directly, so any
		// separator between them must come from the constant.
		String configProperties = sumHome + CONFIG_PROPERTIES_FILE;
		SUMLogger.logInfo("Create SUM properties file: " + configProperties + " ...");
		
		IStatus s = createConfigProperties(prop, configProperties);
		if (s != null) {
			return createStatus(s);
		}
		SUMLogger.logInfo("Creation of SUM properties file successful");
		SUMLogger.logInfo("");
		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		// Any other process type, including null, skips this step, since equals is called on the
		// literal.
		return "new_installation".equals(context.getTypeOfProcess());
	}
}
