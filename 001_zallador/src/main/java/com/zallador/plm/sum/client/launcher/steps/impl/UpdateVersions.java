/*
 * Merges new component versions into the installation's config.properties. run builds both file
 * paths from the SUM home and loads config.properties, then updateList.properties, into the two
 * instance Properties. Only after both loads does it rewrite config.properties with every update
 * entry applied. The first step that returns a non-null status ends the chain, and that status is
 * returned. toBeExecuted limits the step to an existing installation that has an update list on
 * disk and no launcher, SUM, JVM or OSGi update pending.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Class responsible for updating the config.properties file. In the update
 * mode, the new versions of updated software modules are provided via the
 * updateList.properties file in the installation folder. In this step, the
 * config.properties file is updated with the new versions.
 */
public class UpdateVersions extends AbstractAction implements Constants {
    /**
     * Filled by loadConfigProperties, changed in memory and written back by updateProperties.
     * Because it is a field, a second run on the same instance loads on top of the entries it
     * already holds.
     */
    private Properties configProperties = new Properties();
    private Properties updateList = new Properties();

    /**
     * Returns null on success, which is what run tests for. A missing or unreadable file yields an
     * ERROR_CREATING_CONFIG_FILE status that carries the IOException.
     */
    protected IStatus loadConfigProperties(String config) {
        try (InputStream input = new FileInputStream(config)) {
            configProperties.load(input);
        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_CONFIG_FILE, e.getMessage(), e);
        }
        return null;
    }

    protected IStatus loadUpdateListProperties(String update) {
        try (InputStream input = new FileInputStream(update)) {
            updateList.load(input);
        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_LOADING_UPDATE_FILE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Every updateList key ends up in configProperties with the update's value. Keys that already
     * exist are logged with their old and new version before being replaced; new keys are added
     * silently.
     */
    protected IStatus updateProperties(String config) {
        SUMLogger.logInfo("================= CURRENT COMPONENT VERSIONS - AFTER UPDATE ==================");
        // Opening this stream truncates config, so the file must already be loaded, and from here
        // the in-memory copy is the only one. Properties.store does not keep the file's original
        // comments or key order.
        try (OutputStream output = new FileOutputStream(config)) {
            for (Object key : updateList.keySet()) {
                if (configProperties.containsKey(key)) {
                    SUMLogger.logInfo("Updating <" + key.toString().toUpperCase() + "> from version <"
                            + configProperties.getProperty((String) key) + "> to <"
                            + updateList.getProperty((String) key) + ">");
                    configProperties.replace(key, updateList.getProperty((String) key));
                } else {
                    configProperties.put(key, updateList.getProperty((String) key));
                }
            }
            configProperties.store(output, null);
        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_UPDATING_CONFIG_FILE, e.getMessage(), e);
        } finally {

            SUMLogger.logInfo("================= CURRENT COMPONENT VERSIONS - AFTER UPDATE ==================");
            SUMLogger.logInfo("");
        }
        return null;
    }

    @Override
    public IStatus run() {
        String config = StepContext.getSumHome() + CONFIG_PROPERTIES_FILE;
        SUMLogger.logDebug("Loading config.properties: " + config);

        String update = StepContext.getSumHome() + UPDATE_LIST_PROPERTIES_FILE;
        SUMLogger.logDebug("Loading updateList.properties: " + update);

        IStatus s = loadConfigProperties(config);
        if (s != null) {
            return createStatus(s);
        }

        s = loadUpdateListProperties(update);
        if (s != null) {
            return createStatus(s);
        }

        s = updateProperties(config);
        if (s != null) {
            return createStatus(s);
        }

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        File updateListProperties = new File(StepContext.getSumHome() + UPDATE_LIST_PROPERTIES_FILE);
        boolean exists = updateListProperties.exists();
        boolean needUpdate = context.isUpdateOfLauncherNeeded() || context.isUpdateOfSUMNeeded()
                || context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded();

        // Example: an existing_installation run with an argument other than install_bundles, no
        // pending component update, updateList.properties present and skip false returns true. Any
        // one of these failing returns false.
        return "existing_installation".equals(context.getTypeOfProcess())
                && !"install_bundles".equals(context.getProcessArg()) && !needUpdate && exists && !skip;
    }

}
