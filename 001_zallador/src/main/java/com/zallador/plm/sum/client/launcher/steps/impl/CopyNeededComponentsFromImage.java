package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The Class CopyNeededComponentsFromImage. <br/>
 * Copies needed components from extracted image in the installation location.
 */
public class CopyNeededComponentsFromImage extends AbstractAction implements Constants {

    /**
     * Checks the values of the booleans which state if some component has to be updated, and for
     * those which need update, copies them from the extracted components directory into the tmp
     * directory of the installation, and then deletes the components directory. <br/>
     *
     * @return the status
     */
    @Override
    public IStatus run() {
        String sumHome = StepContext.getSumHome();
        // Copy files from the extracted image directory
        File source = new File(sumHome + TMP_DIR + File.separator + "components");
        SUMLogger.logDebug("Components dir: " + source);
        File destination = new File(sumHome + TMP_DIR);
        // The file names come from the mapper and the context checksums, and each one is prefixed
        // with TMP_COMPONENTS_DIR and the ".zip" suffix.
        String javaFileName = TMP_COMPONENTS_DIR + context.getMapper().getJavaFileName(context.getFileChecksums()) + ".zip";
        String osgiFileName = TMP_COMPONENTS_DIR + context.getMapper().getOSGIFileName(context.getFileChecksums()) + ".zip";
        String sumFileName = TMP_COMPONENTS_DIR + context.getMapper().getCoreFileName(context.getFileChecksums()) + ".zip";
        String launcherFileName =
                TMP_COMPONENTS_DIR + context.getMapper().getLauncherFileName(context.getFileChecksums()) + ".zip";

        // The copies go in the order JVM, OSGi, SUM core, launcher. The first failure stops the
        // step, which leaves the components directory in place.
        IStatus s = copyComponent(context.isUpdateOfJVMNeeded(), new File(sumHome + javaFileName), destination);
        if(s != null) {
            return createStatus(s);
        }
        s = copyComponent(context.isUpdateOfOsgiNeeded(), new File(sumHome + osgiFileName), destination);
        if(s != null) {
            return createStatus(s);
        }
        s = copyComponent(context.isUpdateOfSUMNeeded(), new File(sumHome + sumFileName), destination);
        if(s != null) {
            return createStatus(s);
        }
        s = copyComponent(context.isUpdateOfLauncherNeeded(), new File(sumHome + launcherFileName), destination);
        if(s != null) {
            return createStatus(s);
        }
        // delete
        if (source.exists()) {
            SUMLogger.logDebug("Trying to delete the components directory");
            try {
                FileUtils.forceDelete(source);
            }
            catch (IOException e) {
                return createStatus(new Status(
                    getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FILE, e.getMessage(), e));
            }
            SUMLogger.logDebug("Delete successful");
        }
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    /**
     * This returns null when nothing needs copying or the copy succeeds, and the error status only
     * when the copy fails.
     */
    private IStatus copyComponent(boolean condition, File source, File destination) {
        if (condition) {
            SUMLogger.logDebug("Trying to copy " + source + " in the " + destination + " directory...");
            try {
                FileUtils.copyFileToDirectory(source, destination);
            }
            catch (IOException e) {
                return new Status(getClass().getSimpleName(), Code.ERROR_COPYING_FILE, e.getMessage(), e);
            }
            SUMLogger.logDebug("Copying successful");
        }
        return null;
    }

    /**
     * This step has to be executed when an existing installation is started and updated from an
     * image file, at least one component needs an update and updates are not skipped.
     *
     * @return if it should be executed
     */
    @Override
    public boolean toBeExecuted() {
        // At least one of the four components must need an update.
        boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
            || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();

        return "existing_installation".equals(context.getTypeOfProcess())
                && "start".equals(context.getProcessArg()) && "image_update".equals(context.getUpdateMethod())
                && needUpdate && !context.skipUpdate();
    }

}
