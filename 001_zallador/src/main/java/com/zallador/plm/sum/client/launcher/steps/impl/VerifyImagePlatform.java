/*
 * Stops a new installation from an image or a source directory when the platform recorded in the
 * image differs from this machine's OS string. run checks for a missing image platform first, so
 * comparePlatforms can safely call equals on it, and then compares the two strings exactly.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

/**
 * Verify that the user is allowed to install fixes for the current platform.
 *
 */
public class VerifyImagePlatform extends AbstractAction implements Constants {
    /**
     * Returning null means the check passed, which is how run decides to go on.
     */
    protected IStatus checkForNull(String imagePlatform) {
        if (imagePlatform == null) {
            return new Status(getClass().getSimpleName(), Code.ERROR_NULL_IMAGE_PLATFORM,
                    "Error in reading platform from image", null);
        }
        return null;
    }

    protected IStatus comparePlatforms(String imagePlatform, String machinePlatform) {
        // The match is exact and case-sensitive, and a null machine platform never matches.
        // Example: image platform A and machine platform B give the message "You cannot add B
        // fixes to an image that already contains A fixes."
        if (!imagePlatform.equals(machinePlatform)) {
            String message = "You cannot add " + machinePlatform + " fixes to an image that already contains "
                    + imagePlatform + " fixes.";
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_DIFFERENT_PLATFORM, message, null));
        }
        return null;
    }

    @Override
    public IStatus run() {
        String imagePlatform = context.getMapper().getPlatform();
        String machinePlatform = context.getOSString();

        IStatus s = checkForNull(imagePlatform);
        if (s != null) {
            return createStatus(s);
        }

        s = comparePlatforms(imagePlatform, machinePlatform);
        if (s != null) {
            return createStatus(s);
        }

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    public boolean toBeExecuted() {
        boolean imageWork = context.isInstallImage() || context.isInstallFromSourceDir();

        return "new_installation".equals(context.getTypeOfProcess()) && imageWork;
    }

}
