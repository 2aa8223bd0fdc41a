package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;
import com.zallador.plm.sum.client.launcher.utils.ZipTool;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Builds a zip image of the existing installation's components for later installs; runs only when
 * no component update is pending, so the packed components are the current ones.
 */
public class CreateImage extends AbstractAction implements Constants {

    /**
     * This method copies all required components to the components directory before the packing
     *
     * @param jvmZip zip file of the JVM
     * @param osgiZip zip file of the OSGi platform
     * @param sumZip zip file of SUM
     * @param launcherZip zip file of the launcher
     * @param componentsDir directory used to copy files to it
     * @return null if it is successful
     */
    protected IStatus copyComponents(File jvmZip, File osgiZip, File sumZip, File launcherZip, File componentsDir) {
        try {
            SUMLogger.logDebug("Copying " + jvmZip + " to " + componentsDir);
            FileUtils.copyFileToDirectory(jvmZip, componentsDir);
            SUMLogger.logDebug("Copying " + osgiZip + " to " + componentsDir);
            FileUtils.copyFileToDirectory(osgiZip, componentsDir);
            SUMLogger.logDebug("Copying " + sumZip + " to " + componentsDir);
            FileUtils.copyFileToDirectory(sumZip, componentsDir);
            SUMLogger.logDebug("Copying " + launcherZip + " to " + componentsDir);
            FileUtils.copyFileToDirectory(launcherZip, componentsDir);
        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_COPYING_FILE, e.getMessage(), e);
        }
        return null;
    }

    protected IStatus copyComponentsAll(File srcDir, File destDir) {
        try {
            SUMLogger.logDebug("Copying " + srcDir + " to " + destDir);
            FileUtils.copyDirectory(srcDir, destDir);
        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_COPYING_FILE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * This method creates image and also creates empty jars (artifacts.jar and content.jar) that are necessary for being
     * able to run this image via create-products
     *
     * @param imageArg argument -createImage x
     * @param workDir work directory
     * @return null if it is successful
     */
    protected IStatus createJarsAndZips(String imageArg, File workDir) {
        // One ZipTool instance must serve both the file listing and the zipping, since zipIt packs
        // the list generateFileList collects.
        ZipTool zip = new ZipTool();
        try {
            zip.createJar(workDir + File.separator + "artifacts.jar", "artifacts.xml");
            zip.createJar(workDir + File.separator + "content.jar", "content.xml");
            (new File(workDir + File.separator + "full_repo")).mkdirs();
            zip.createJar(
                    workDir + File.separator + "full_repo" + File.separator + "content.jar", "content.xml");
            zip.createJar(workDir + File.separator + "content_sag.jar", "content_sag.xml");

        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_EMPTY_REPO, e.getMessage(), e);
        }

        try {
            // The empty jars are created before the listing so they are included in the image.
            zip.generateFileList(workDir, workDir.getAbsolutePath());
            zip.zipIt(imageArg, workDir.getAbsolutePath());
        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_IMAGE, e.getMessage(), e);
        }
        // The work directory is removed only after a successful zip; on error it is left in place
        // and deleted by checkIfExists on the next run.
        FileUtilsLauncher.deleteFileRelax(workDir);
        return null;
    }

    /**
     * Check if the work directory exists. If exists, delete it.
     *
     * @param workDir work directory
     * @return null if it is successful
     */
    protected IStatus checkIfExists(File workDir) {
        // A missing directory is not an error; null is returned so the caller can create it fresh.
        if (workDir.exists()) {
            try {
                SUMLogger.logDebug("A directory with image components has been found and now it will be deleted");
                FileUtils.forceDelete(workDir);
            } catch (IOException e) {
                return new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e);
            }
            SUMLogger.logDebug("Delete successfully");
        }
        return null;
    }

    /**
     * Create Image
     */
    @Override
    public IStatus run() {
        String image = context.getLauncherArgs().getImageArgs().get("-createImage");
        SUMLogger.logInfo("An image file " + image + " will be created");
        SUMLogger.logInfo("");
        IStatus s = checkIfTheServerIsUp();
        if (s != null) {
            return createStatus(s);
        }
        File imageFile = new File(image);
        File imageDir = imageFile.getParentFile();
        SUMLogger.logDebug("The image directory is " + imageDir);
        // The work directory sits next to the image file, so the image's parent directory must be
        // writable; any earlier "newImage" directory there is removed first.
        File workDir = new File(imageDir, "newImage");
        SUMLogger.logDebug("The work directory is " + workDir);
        // check if there is already a work directory
        s = checkIfExists(workDir);
        if (s != null) {
            return createStatus(s);
        }
        // create the work directory next to the image file
        if (!workDir.mkdirs()) {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_CREATING_DIR,
                    "Cannot create image dir1: " + workDir, null));
        }
        File componentsDir = new File(workDir, "components");
        if (!componentsDir.mkdirs()) {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_CREATING_DIR,
                    "Cannot create image dir2: " + componentsDir, null));
        }
        String sumHome = StepContext.getSumHome();
        // Unlike CreateSourceDir, any non-null status here aborts, including a missing-component
        // status.
        s = checkIfComponentsExist(sumHome);
        if (s != null) {
            return createStatus(s);
        }

        File tempFolder = new File(sumHome + TMP_DIR);
        // copy all components to new working directory component
        s = copyComponentsAll(tempFolder, componentsDir);

        if (s == null) {
            s = setPlatformInJSON(componentsDir);
        }

        // make all necessary steps for image
        if (s == null) {
            s = createJarsAndZips(image, workDir);
        }

        if (s != null) {
            return createStatus(s);
        }
        SUMLogger.logInfo("The image file has been successfully created: " + image);
        SUMLogger.logInfo("");
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        // Skips image creation while any component update is pending, and in install-image,
        // append-to-image or update-only modes.
        boolean needUpdate = context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded()
                || context.isUpdateOfSUMNeeded() || context.isUpdateOfLauncherNeeded();
        return "existing_installation".equals(context.getTypeOfProcess()) && !context.isInstallImage()
                && context.isCreateImage() && !context.isAppendToImage() && !needUpdate
                && !context.isUpdateOnly();
    }
}
