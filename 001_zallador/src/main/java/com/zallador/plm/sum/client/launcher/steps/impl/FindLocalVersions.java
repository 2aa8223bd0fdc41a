/*
 * Reads the installed component versions from config.properties under the SUM home and stores them
 * in the context. The locals are filled inside the try-with-resources and written to the context
 * only after the stream closes, so an unreadable file returns an error status and leaves the
 * context untouched.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FindLocalVersions extends AbstractAction implements Constants {

	@Override
	public IStatus run() {

		String configProperties = StepContext.getSumHome() + CONFIG_PROPERTIES_FILE;
		SUMLogger.logDebug("Loading config.properties from: " + configProperties);
		Properties prop = new Properties();

		String javaVersion;
		String equinoxVersion;
		String coreVersion;
		String launcherVersion;
		String launcherQualifier;
		String featureVersion;

		// A missing file surfaces as FileNotFoundException, which is an IOException, and takes the
		// error path below.
		try (InputStream input = new FileInputStream(configProperties)) {
			prop.load(input);

			javaVersion = prop.getProperty("java");
			SUMLogger.logDebug("Get property java=" + javaVersion);

			equinoxVersion = prop.getProperty("osgi");
			SUMLogger.logDebug("Get property osgi=" + equinoxVersion);

			coreVersion = prop.getProperty("sum");
			SUMLogger.logDebug("Get property sum=" + coreVersion);

			launcherVersion = prop.getProperty("launcher");
			// The launcher key must be present, since its value is split here. The qualifier is
			// the text after the last '-', so 2.0.1-412 gives 412, and with no '-' the whole value
			// is used.
			launcherQualifier = launcherVersion.substring(launcherVersion.lastIndexOf('-') + 1);
			SUMLogger.logDebug("Get property launcher=" + launcherVersion);

			featureVersion = prop.getProperty("version");
			SUMLogger.logDebug("Get property version =" + featureVersion);

		} catch (IOException e) {
			return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_CREATING_CONFIG_FILE, e.getMessage(),
					e));
		}

		context.setLocalJVMVersion(javaVersion);
		context.setLocalOsgiVersion(equinoxVersion);
		context.setLocalSUMVersion(coreVersion);
		context.setLocalLauncherVersion(launcherVersion);
		// The qualifier must be a plain integer. Only IOException is caught above, so a
		// non-numeric qualifier propagates as NumberFormatException.
		context.setLocalLauncherQualifier(Integer.parseInt(launcherQualifier));
		context.setLocalFeatureVersion(featureVersion);

		return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
	}

	@Override
	public boolean toBeExecuted() {
		return "existing_installation".equals(context.getTypeOfProcess()) && !context.skipUpdate();
	}

}
