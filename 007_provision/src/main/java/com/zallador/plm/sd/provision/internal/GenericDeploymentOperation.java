/*
 * Runs a deployment step with a working directory named after its id inside the target directory
 * and a backlog file there that records events, operations and comments. initialize must be called
 * exactly once before logging, backup or restore can use that directory. backup zips a backup
 * object's input files into the working directory through the session and remembers the object.
 * restore unzips each remembered archive into that type's original directory, which is resolved
 * beside the target, and close releases the backlog.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.BackupObject;
import com.zallador.plm.sd.provision.DeploymentOperation;
import com.zallador.plm.sd.provision.DeploymentOperationBackLog;
import com.zallador.plm.sd.provision.ProvisioningSession;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GenericDeploymentOperation implements DeploymentOperation {

	File workdir;

	File target;

	String id;
	
	ProvisioningSession session;

	DeploymentOperationBackLog backlog;
	
	/**
	 * Backup objects in the order they were backed up; restore replays them in this order.
	 */
	private List<BackupObject> bckObjects;

	/**
	 * For an archive name "config" the zip is backup_config.zip in the working directory.
	 */
	private static final String FILE_BCK_CONVENTION = "backup_%s.zip";
	
	public GenericDeploymentOperation(String id, File target, ProvisioningSession session) {
		super();
		bckObjects = new ArrayList<BackupObject>();
		Utils.notNull(target, "target");
		Utils.notNull(id, "id");
		Utils.notNull(session, "session");
		this.id = id;

		this.target = target;
		this.session = session;

	}

	/**
	 * A second call throws IllegalStateException; whether the operation is initialized is judged
	 * by workdir being non-null.
	 */
	public void initialize() throws ProvisioningException {
		if (!isInitialized()) {
			this.workdir = initWorkdir();
			try {
				this.backlog = initBacklog();
			} catch (IOException e) {
				throw new ProvisioningException("failed to initialize the backlog", e);
			}
		} else {
			throw new IllegalStateException("Insance has been already iniotialized");
		}

	}

	protected DeploymentOperationBackLog initBacklog() throws IOException {
		// Entries are appended to a file named backlog in the working directory.
		return new GenericDeploymentOperationBacklog(new File(workdir, "backlog"));
	}

	@Override
	public File getTargetDir() {
		// Available before initialize has run, unlike getWorkDir, which throws.
		return target;
	}

	public String getId() {
		return id;
	}

	protected boolean isInitialized() {
		return workdir != null;
	}

	protected File initWorkdir() {
		// For target /opt/inst and id op1 the working directory is /opt/inst/op1.
		File ret = new File(target, getId());
		FileUtils.mkdirs(ret, true);
		return ret;
	}

	protected void assertInitialized() {
		if (!isInitialized()) {
			throw new IllegalStateException("not initialized!");
		}
	}

	@Override
	public void logEvent(String message) throws ProvisioningException {
		// The message goes to the debug log first and then to the backlog; a write failure becomes
		// a ProvisioningException.
		Utils.logDebug(String.format("DeploymentOperation (id=%s) : %s", getId(), message));
		try {
			backlog.event(message);
		} catch (IOException e) {
			throw new ProvisioningException("failed to write to backlog", e);
		}

	}

	@Override
	public File getWorkDir() {
		assertInitialized();
		return workdir;
	}

	@Override
	public ProvisioningSession getSession() {
		return session;
	}

	@Override
	public void backup(BackupObject bo) throws ProvisioningException {
		Utils.notNull(bo, "bo");
		logEvent("BACKUP: " + bo.getType());
		Set<File> inputFiles = bo.getInputFiles();
		
		// Two backups whose types share an archive name map to the same zip path.
		File zip = new File(workdir, String.format(FILE_BCK_CONVENTION, bo.getType().getArchiveName()));
		
		ZipFilesAction zipAction = new ZipFilesAction(inputFiles, zip);
		getSession().run(zipAction, null);
		bckObjects.add(bo);
	}

	@Override
	public void restore() throws ProvisioningException {
		
		for (BackupObject backup: bckObjects) {
			File bckFile = new File(workdir, String.format(FILE_BCK_CONVENTION, backup.getType().getArchiveName()));
			// The original directory is resolved against the target's parent, not against the
			// target itself.
			File dstDir = new File(target.getParent(), backup.getType().getOriginalDirectory());
			
			// When the type asks for it, the existing children are deleted before unzipping, so
			// files absent from the backup do not remain.
			if (backup.getType().deleteContent() && dstDir.exists()) {				
				File[] arrExistingFiles = dstDir.listFiles();
				if (arrExistingFiles != null) {
					for (File f : arrExistingFiles) {						
						FileUtils.delFile(f);
					}	
				}
			}
			
			UnzipArchiveAction unzipAction = new UnzipArchiveAction(bckFile, dstDir);
			
			this.getSession().run(unzipAction, null);
		}
	
	}

	@Override
	public void close() throws IOException {
		// Nulling the field makes a repeated close do nothing.
		if (backlog != null) {
			backlog.close();
			backlog = null;
		}
	}

	@Override
	public void logOperation(String id, String[] names, Object[] values) throws ProvisioningException {
		try {
			backlog.operation(id, names, values);
		} catch (IOException e) {
			throw new ProvisioningException(e);
		}

	}

	@Override
	public void logComment(String message) throws ProvisioningException {
		try {
			backlog.comment(message);
		} catch (IOException e) {
			throw new ProvisioningException(e);
		}
	}

}
