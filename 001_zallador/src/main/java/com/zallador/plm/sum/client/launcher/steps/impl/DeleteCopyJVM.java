package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileDeleter;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This step is used in the process switchJVM and it is responsible for deleting the old
 * JVM directory, unzipping the downloaded JVM in its place and deleting the JVM zip
 */
public class DeleteCopyJVM extends AbstractAction implements Constants
{

    /**
     * The order matters. The old JVM directory must be gone before the zip is extracted over
     * sumHome. The zip is removed only after a successful extraction, so a failure leaves it
     * available for a retry.
     */
    @Override
    /* run method of AbstractAction for action-executor */
    public IStatus run()
    {
        /* get sum home local path */
        String sumHome = StepContext.getSumHome();
        /* path of the local JVM zip */
        String javaZip = (sumHome + TMP_DIR + File.separator + context.getMapper().getJavaFileName(context.getFileChecksums()) + ".zip");
        
        /* list passed to the unzip step */
        List<String> l = new ArrayList<String>();

        /* delete the whole jvm directory */
        File path = new File(sumHome + JAVA_DIR);
        
        // This path is the live JVM directory under sumHome + JAVA_DIR, not the temporary copy.
        SUMLogger.logDebug("Deleting the old jvm directory: " + path);

        // A failed delete aborts the step before any extraction, so the old JVM is never mixed
        // with the new files.
        if (!FileDeleter.deleteFolder(path))
        {
            String msg = "Unable to delete " + path;
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, msg));
        }

        /* unzip step to extract local JVM zip in application folder */
        IStatus s = unzipArchive(javaZip, sumHome, l);
        // When the extraction fails, the zip is not deleted and the error status is passed on.
        if(s != null)
        {
            return createStatus(s);
        }

        SUMLogger.logDebug("Copying successful");

        /* delete local JVM zip */
        File javaZipFile = new File(javaZip);
        // Deleting the zip is best-effort, and a leftover zip does not turn the result into an
        // error.
        FileUtilsLauncher.deleteFileRelax(javaZipFile);
        
        /* return status to action-executor */
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        /* check whether the type of process is existing_installation or not
         * and if the process argument is switchJVM */
        return("existing_installation".equals(context.getTypeOfProcess()) && "switchJVM".equals(context.getProcessArg()));
    }

}
