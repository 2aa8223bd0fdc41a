/*
 * Reads the update-list properties file under SUM home and records in the context which parts need
 * updating; only the presence of the keys java, osgi and sum matters, not their values. The java
 * flag and the removal of launcher_copy.jar happen only in the updated_launcher process. run()
 * passes the outcome through createStatus, so a load or delete failure reaches the shared check
 * and stops later steps.
 */
package com.zallador.plm.sum.client.launcher.steps;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public abstract class AbstractActualizeUpdates extends AbstractAction implements Constants {

    /**
     * A missing file is not an error and gives null; a failed delete becomes
     * ERROR_DELETING_TMP_FILE.
     */
    public IStatus deleteLauncherCopy(File copyLauncher) {
        if (copyLauncher.exists()) {
            SUMLogger.logDebug("Deleting launcher_copy.jar file");
            try {
                FileUtils.forceDelete(copyLauncher);
            } catch (IOException e) {
                return new Status(this.getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e);
            }
            SUMLogger.logDebug("Delete successful");
        }
        return null;
    }

    /**
     * The caller's Properties object is filled as a side effect. Returns null on success, or a
     * status for a read or delete error.
     */
    public IStatus decideWhatToUpdate(Properties updateProp, String updateList) {
        try (InputStream input = new FileInputStream(updateList)) {
            updateProp.load(input);

            // Only the updated_launcher process checks the Java update and removes launcher_copy.jar
            if ("updated_launcher".equals(context.getProcessArg())) {
                if (updateProp.containsKey("java")) {
                    context.setNeedUpdateOfJVM(true);
                    SUMLogger.logDebug("Update of Java is needed");
                }
                File copyLauncher = new File(StepContext.getSumHome() + BIN_DIR + File.separator + "launcher_copy.jar");
                IStatus s = deleteLauncherCopy(copyLauncher);
                // Returning here leaves the osgi and sum flags unset.
                if (s != null)
                    return s;
            }

            if (updateProp.containsKey("osgi")) {
                context.setNeedUpdateOfOsgi(true);
                SUMLogger.logDebug("Update of osgi is needed");
            }
            if (updateProp.containsKey("sum")) {
                context.setNeedUpdateOfSUM(true);
                SUMLogger.logDebug("Update of SUM is needed");
            }
        } catch (IOException e) {
            SUMLogger.logError("IOException in " + getClass().getSimpleName(), e, this.getClass().getSimpleName(),
                    Level.SEVERE);
            return new Status(this.getClass().getSimpleName(), Code.ERROR_LOADING_UPDATE_FILE, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public IStatus run() {
        Properties updateProp = new Properties();
        // The file path is SUM home with the constant suffix appended, with no separator added.
        String updateList = StepContext.getSumHome() + UPDATE_LIST_PROPERTIES_FILE;
        SUMLogger.logDebug("Loading properties file from: " + updateList);
        IStatus s = decideWhatToUpdate(updateProp, updateList);
        if (s != null) {
            // Failures are recorded too, so check() can stop the launcher.
            return createStatus(s);
        }
        return createStatus(new Status(this.getClass().getSimpleName(), Code.OK, null, null));
    }
}
