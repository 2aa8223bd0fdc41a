/*
 * On a new installation, appends the java, osgi, sum, launcher and version values from the mapper
 * to config.properties under the SUM home. The stream is opened in append mode, so existing
 * content stays and the new block follows it, written by a single Properties.store call with its
 * own timestamp comment line. An IOException from opening or writing becomes
 * ERROR_WRITING_CURRENT_VERSIONS.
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
 * On a new installation, this step appends the versions of the installed
 * components to the config.properties file.
 */
public class WriteVersions extends AbstractAction implements Constants {
    @Override
    public IStatus run() {
        Properties prop = new Properties();
        String configProperties = StepContext.getSumHome() + CONFIG_PROPERTIES_FILE;
        SUMLogger.logDebug("Open SUM properties file for append: " + configProperties);
        // If the file already holds keys with these names, both copies remain, and a later
        // Properties.load keeps the one it reads last, which is this appended block.
        try (OutputStream output = new FileOutputStream(configProperties, true)) {
            // Properties.setProperty throws NullPointerException for a null value, and the
            // IOException handler below does not catch it.
            prop.setProperty("java", context.getMapper().getJavaVersion());
            SUMLogger.logDebug("Set property: java=" + context.getMapper().getJavaVersion());
            prop.setProperty("osgi", context.getMapper().getOsgiVersion());
            SUMLogger.logDebug("Set property: osgi=" + context.getMapper().getOsgiVersion());
            prop.setProperty("sum", context.getMapper().getSumVersion());
            SUMLogger.logDebug("Set property: sum=" + context.getMapper().getSumVersion());
            prop.setProperty("launcher", context.getMapper().getLauncherVersion());
            SUMLogger.logDebug("Set property: launcher=" + context.getMapper().getLauncherVersion());
            prop.setProperty("version", context.getMapper().getFeatureVersion());
            SUMLogger.logDebug("Set property: version=" + context.getMapper().getFeatureVersion());

            prop.store(output, null);

        } catch (IOException e) {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_WRITING_CURRENT_VERSIONS,
                    e.getMessage(), e));
        }

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        return "new_installation".equals(context.getTypeOfProcess());
    }
}
