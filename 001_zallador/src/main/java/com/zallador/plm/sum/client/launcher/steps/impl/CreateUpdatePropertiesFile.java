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
 * This class is responsible to create a properties file to save all submodules of the launcher which should be update the next time when Launcher is executed.
 */
public class CreateUpdatePropertiesFile extends AbstractAction implements Constants
{
    /**
     * Returns an OK status when every needed entry is written, or wraps the error status that
     * createPropertiesFile returns on an IOException.
     */
    @Override
    /* run method of AbstractAction for action-executor */
    public IStatus run()
    {
        /* get update list path of the installation */
        String updateList = StepContext.getSumHome() + UPDATE_LIST_PROPERTIES_FILE;
        /* create update list properties file to save modules needed to be updated */
        IStatus s = createPropertiesFile(updateList);
        // A null status means success here, and non-null means an IOException stopped the writing
        // part way, so entries written before it stay in the file.
        if(s != null)
        {
            /* if properties file cannot be created, save error code */
            return createStatus(s);
        }
        else
        {
            /* create successfully, write a positive answer for further execution */
            return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));
        }
    }

    /**
     * This method is responsible to create properties file to save all modules to update on the next time is performed
     * @param updateList The file to save all modules to update on the next time
     * @return null on success, otherwise an error status
     */
    public IStatus createPropertiesFile(String updateList)
    {
        // Each component is appended to the same file in turn. A failure on one component skips
        // the components after it in this fixed order: java, osgi, sum, launcher.
        try
        {
            /* this function updates the update list with the update properties for the JVM if an update for java is needed */
            updatePropertiesFile(context.isUpdateOfJVMNeeded(), updateList, "java", context.getMapper().getJavaVersion());
            /* this function updates the update list with the update properties for the OSGi bundles if an update for OSGi is needed */
            updatePropertiesFile(context.isUpdateOfOsgiNeeded(), updateList, "osgi", context.getMapper().getOsgiVersion());
            /* this function updates the update list with the update properties for the SUM updater if an update for sum is needed */
            updatePropertiesFile(context.isUpdateOfSUMNeeded(), updateList, "sum", context.getMapper().getSumVersion());
            /* this function updates the update list with the update properties for the launcher updater if an update for launcher is needed */
            updatePropertiesFile(context.isUpdateOfLauncherNeeded(), updateList, "launcher", context.getMapper().getLauncherVersion());
            /* this method should not return a status if properties files are saved successfully */
            return null; 
        }
        catch(IOException e)
        {
            /* if properties file cannot be created, save error code */
            return new Status(getClass().getSimpleName(), Code.ERROR_UPDATING_CONFIG_FILE, e.getMessage(), e);
        }
        
    }

    /**
     * This method writes a component in the given properties if update of this component is needed
     * @param condition The condition to update specific component
     * @param updateList The file to save all modules to update on the next time
     * @param component The component to write down in file
     * @param version The version of component to write down in file
     * @throws IOException Exception can be thrown when there is an error to open or locate properties file
     */
    private void updatePropertiesFile(boolean condition, String updateList, String component, String version) throws IOException
    {
        /* If we need to update the component write it in the updateList */
        if(condition)
        {
            /* create property element */
            Properties updateProp = new Properties();
            
            /* open the file in append mode to save modules to update */
            try (OutputStream output = new FileOutputStream(updateList, true))
            {   
                /* set the property element from name */
                updateProp.setProperty(component, version);
                // Each store call appends a whole block to the file, so one file can hold several
                // blocks. The same key can repeat if the step runs again without the file being
                // removed.
                SUMLogger.logDebug("Set property: " + component + "=" + version);
                /* save the property element in a properties file */
                updateProp.store(output, null);
            }
        }
    }

    /**
     * This step needs at least one pending module update and the start argument. In server_update
     * mode it also needs the server to be up. The skipUpdate flag suppresses it.
     */
    @Override
    /**
     * toBeExecuted() method to determine whether the action is to be executed
     * @return {@link Boolean#TRUE} or {@link Boolean#FALSE}
     */
    public boolean toBeExecuted()
    {
        // This is the same four-flag update check used by the delete steps. Those steps use the
        // negated check, so this step and them do not both run in one pass.
        boolean needUpdate = (context.isUpdateOfLauncherNeeded() || context.isUpdateOfJVMNeeded() || context.isUpdateOfOsgiNeeded() || context.isUpdateOfSUMNeeded());
        // Repository updates are never skipped here, because only server_update depends on isUp.
        boolean skip = "server_update".equals(context.getUpdateMethod()) && !context.isUp();
        /* The action should be executed only if the type of process is the one below AND the process has the argument below AND the flag skipUpdate is false
         *  and there is a needed update of a module*/
        return("existing_installation".equals(context.getTypeOfProcess())
                && "start".equals(context.getProcessArg())
                && !skip
                && needUpdate
                && !context.skipUpdate());
    }
}
