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
 * This step is responsible to delete the copied JVM of SUM from the tmp directory
 */
public class DeleteTempJVM extends AbstractAction implements Constants
{
    /**
     * Clears the JVM-update flag only after the temporary JVM is fully deleted. On an IOException
     * it returns an error, and the flag keeps its old value.
     */
    @Override
    /* run method for action-executor */
    public IStatus run()
    {
        SUMLogger.logDebug("Now using the latest jvm... let's do some stuff!");

        /* Deleting the tmp directory by using the FileUtils class from Apache*/
        File pathToTmpJava = new File(StepContext.getSumHome() + TMP_JVM_DIR);

        SUMLogger.logDebug("Deleting the JVM from the tmp directory...");

        try
        {
            // Commons IO deleteDirectory does nothing when the directory is absent, so a missing
            // tmp JVM still counts as success.
            FileUtils.deleteDirectory(pathToTmpJava);
        }
        catch(IOException e)
        {
            return createStatus(new Status(getClass().getSimpleName(), Code.ERROR_DELETING_TMP_FOLDER, e.getMessage(), e));
        }

        SUMLogger.logDebug("Deleting complete successfully");
        // Clearing this flag makes later steps that test isUpdateOfJVMNeeded treat the JVM as
        // current.
        context.setNeedUpdateOfJVM(false);
        
        /* return status to action-executor */
        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
    }

    @Override
    /**
     * The action should be executed only if the current process argument is deleteJVM
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        // In server_update mode with the server unreachable, this step is skipped. A repository
        // update never skips it.
        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        return ("existing_installation".equals(context.getTypeOfProcess()) && "deleteJVM".equals(context.getProcessArg()) && !skip);
    }
}
