/*
 * Builds a source directory at the path given by -createSourceDir, holding the unpacked component
 * archives from the SUM home's temporary directory. run stops if the server check returns a
 * status. Otherwise it deletes whatever occupies the target path and recreates it with a
 * components subdirectory. It then unzips the Java, OSGi, core and launcher archives into that
 * subdirectory and calls setPlatformInJSON on it. Each helper returns null on success, and the
 * first non-null status ends run through createStatus.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileModificationHelper;
import com.zallador.plm.sum.client.launcher.utils.MagicNumbers;
import com.zallador.plm.sum.client.launcher.utils.ZipTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CreateSourceDir extends AbstractAction implements Constants {

    /**
     * This method unzips all required components to new work directory
     *
     * @param jvmZip
     * @param osgiZip
     * @param sumZip
     * @param launcherZip
     * @param componentsDir
     * @return null if successful, an error status otherwise
     */
    protected IStatus unzipComponents(String jvmZip, String osgiZip, String sumZip, String launcherZip,
            String componentsDir) {
        // One list and one filter are shared by all four unZipIt calls, so whatever the tool
        // collects in the list accumulates across the archives.
        List<String> l = new ArrayList<>();
        FileModificationHelper filter = new FileModificationHelper(new MagicNumbers(context.getOSString()));
        try {
            SUMLogger.logDebug("Unzip " + jvmZip + " to " + componentsDir);
            ZipTool.unZipIt(jvmZip, componentsDir, l, filter);
            SUMLogger.logDebug("Unzip " + osgiZip + " to " + componentsDir);
            ZipTool.unZipIt(osgiZip, componentsDir, l, filter);
            SUMLogger.logDebug("Unzip " + sumZip + " to " + componentsDir);
            ZipTool.unZipIt(sumZip, componentsDir, l, filter);
            SUMLogger.logDebug("Unzip " + launcherZip + " to " + componentsDir);
            // Unlike the other three, the launcher archive is unpacked into a bin subdirectory of
            // the components directory.
            ZipTool.unZipIt(launcherZip, componentsDir + File.separator + "bin", l, filter);
        } catch (Exception e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_WITH_UNZIP_OF_FILES, e.getMessage(), e);
        }
        return null;
    }

    /**
     * check if a file with same name exists or not and if it exists, delete it
     *
     * @param sourceDirArg
     * @return null if successful, an error status otherwise
     */
    protected IStatus fileWithTheSameNameExists(String sourceDirArg) {
        File source = new File(sourceDirArg);
        if (source.exists()) {
            SUMLogger
                    .logDebug("There is a directory with the same name: " + sourceDirArg + ", that will be deleted");
            try {
                // forceDelete removes a directory recursively, and also removes a plain file with
                // that name.
                FileUtils.forceDelete(source);
            } catch (IOException e) {
                return new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Create Source directory
     */
    @Override
    public IStatus run() {
        String sumHome = StepContext.getSumHome();
        String sourceDirArg = context.getLauncherArgs().getImageArgs().get("-createSourceDir");
        SUMLogger.logInfo(sourceDirArg + " source directory will be created");
        SUMLogger.logInfo("");
        IStatus s = checkIfTheServerIsUp();
        if (s != null) {
            return createStatus(s);
        }
        /*
         * This method does not do anything if the folder doesn't exist, otherwise it deletes it
         */
        s = fileWithTheSameNameExists(sourceDirArg);
        if (s != null) {
            return createStatus(s);
        }
        File source = new File(sourceDirArg);
        // create a directory with name equals to name given for "-createSourceDir"
        if (!source.mkdirs()) {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_CREATING_DIR,
                    "Cannot create source dir: " + source, null));
        }
        File componentsDir = new File(source, "components");
        // mkdir is enough here because the parent was just created.
        if (!componentsDir.mkdir()) {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_CREATING_DIR,
                    "Cannot create image dir source: " + componentsDir, null));
        }

        s = checkIfComponentsExist(sumHome);
        // Both a null status and ERROR_WITH_EXISTING_OF_COMPONENT lead to unzipping; any other
        // status, such as a different error code, ends run with that status.
        if (s == null || s.getCode() == Code.ERROR_WITH_EXISTING_OF_COMPONENT) {
            // these are file names of component archives
            String jvmZip = sumHome + TMP_DIR + File.separator
                    + context.getMapper().getJavaFileName(context.getFileChecksums()) + ".zip";
            String osgiZip = sumHome + TMP_DIR + File.separator
                    + context.getMapper().getOSGIFileName(context.getFileChecksums()) + ".zip";
            String sumZip = sumHome + TMP_DIR + File.separator
                    + context.getMapper().getCoreFileName(context.getFileChecksums()) + ".zip";
            String launcherZip = sumHome + TMP_DIR + File.separator
                    + context.getMapper().getLauncherFileName(context.getFileChecksums()) + ".zip";

            // unzip all necessary components to new directory - source
            s = unzipComponents(jvmZip, osgiZip, sumZip, launcherZip, componentsDir.getAbsolutePath());
        } else {
            return createStatus(s);
        }

        // s here is the result of unzipComponents, so the platform is set only after a successful
        // unzip.
        if (s == null) {
            s = setPlatformInJSON(componentsDir);
        }

        if (s != null) {
            return createStatus(s);
        }

        SUMLogger.logInfo(sourceDirArg + " source directory was successfully created");
        SUMLogger.logInfo("");
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
                || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();
        // Runs only for an existing installation that is asked to create a source directory, is
        // not installing from one, has no JVM, OSGi, SUM or launcher update pending, and is not in
        // update-only mode.
        return "existing_installation".equals(context.getTypeOfProcess()) && !context.isInstallFromSourceDir()
                && context.isCreateSourceDir() && !needUpdate && !context.isUpdateOnly();
    }
}
