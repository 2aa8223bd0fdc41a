package com.zallador.plm.sd.provision;

import com.wm.distman.install.ProvisioningException;

import java.io.Closeable;
import java.io.File;

/**
 * Deployment operation is atomic part of deployment process - a complete unit
 * of work without partial undo. Comparing to usually complex and more
 * complicated {@link ProvisioningSession}, deployment operation is a simple
 * approach to provisioning - it consists of only two phases: open and close, and
 * {@link DeploymentOperation#backup(BackupObject)} and
 * {@link DeploymentOperation#restore()} operations.
 * 
 * Deployment operation works well in one-time installation scenario when all
 * installation is performed at once( by operation),for more advanced,freeform
 * approach consider using {@link ProvisioningSession}.
 * 
 * `backup` and `restore` methods allow to perform partial rollback if problems
 * are detected to bring state to what it was before operation was opened -
 * artifacts that can be restored might be stored in different archives(
 * described by {@link BackupObject}).
 * 
 * A {@link DeploymentOperationBackLog} is provided to allow logging.
 * 
 */
public interface DeploymentOperation extends Closeable {

    /**
     * Special value for {@link DeploymentOperationBackLog#event(String)} and
     * {@link #logEvent(String)}
     * 
     * Marks that an important process has started.
     */
    public static final String STARTED = "started";

    /**
     * Special value for {@link DeploymentOperationBackLog#event(String)} and
     * {@link #logEvent(String)}
     * 
     * Marks that an important process has successfully completed.
     */
    public static final String COMPLETED = "completed";

    /**
     * Special value for {@link DeploymentOperationBackLog#event(String)} and
     * {@link #logEvent(String)}
     * 
     * Marks that an important process has failed.
     */
    public static final String FAILED = "failed";

    /**
     * Get deployment target directory.
     * 
     * @return File targetDir
     */
    public File getTargetDir();

    /**
     * Get deployment work directory.
     * 
     * @return File workDir
     */
    public File getWorkDir();

    /**
     * Log a comment line to the deployment backlog
     * (uses {@link DeploymentOperationBackLog#comment(String)})
     * 
     * @param text
     * @throws ProvisioningException
     */
    public void logComment(String text) throws ProvisioningException;

    /**
     * Log an event to the deployment backlog ({@link DeploymentOperationBackLog#event(String)})
     * @param text
     * @throws ProvisioningException
     */
    public void logEvent(String text) throws ProvisioningException;

    /**
     * Log an operation to the deployment backlog ({@link DeploymentOperationBackLog#operation})
     * 
     * @param opname
     * @param arg_names
     * @param arg_vals
     * @throws ProvisioningException
     */
    public void logOperation(String opname, String[] arg_names,
            Object[] arg_vals) throws ProvisioningException;

    /**
     * Get session.
     * 
     * @return {@link ProvisioningSession} session
     */
    public ProvisioningSession getSession();

    /**
     * Backup all files matching provided backup object into backup repository.
     * 
     * @param object
     * @throws ProvisioningException
     */
    public void backup(BackupObject object) throws ProvisioningException;

    /**
     * Restore files from backup location.
     * 
     * @throws ProvisioningException
     */
    public void restore() throws ProvisioningException;

}
