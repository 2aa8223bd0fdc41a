package com.zallador.plm.sd.provision;

import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.util.Collection;

/**
 *  Represents a provisioning session.
 *
 */
public interface ProvisioningSession {

	/**
	 * runs a provisioning action within the session context
	 * @param action
	 * @param resultType
	 * @return
	 * @throws ProvisioningException
	 */
	public <T> T run(ProvisioningAction action, Class<T> resultType) throws ProvisioningException;
	
	/**
	 * Connection the session was created from.
	 */
	ProvisioningConnection getConnection();	
	
	/**
	 * Files queued here are deleted later, presumably by cleanup; ProvisioningActionFlow queues
	 * each operation's work directory.
	 */
	public void addTempFileForDeletion(File file);
	
	public void addTempFilesForDeletion(Collection<File> file);
	public void clearCache();
	public void cleanup();

}
