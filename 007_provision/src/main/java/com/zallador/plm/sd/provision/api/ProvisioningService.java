package com.zallador.plm.sd.provision.api;

import com.zallador.plm.sd.repository.RepositoryException;

/**
 * This is the service used to interact with the provisioning engine.
 *
 */
public interface ProvisioningService
{
    /**
     * Plugin identifier of the provisioning bundle, usable as the plugin id of statuses it
     * reports.
     */
    public static final String PLUGIN_ID = "com.zallador.plm.sd.provision"; //$NON-NLS-1$
    
    
    /**
     * Works on locally installed products only, so no repository access is needed and no
     * RepositoryException is declared.
     */
    public ProvisioningSession createLocalProvisioningSession();
    
    public ProvisioningSession createProvisioningSession() throws RepositoryException;
        
    /**
     * Returns a plain Session, without the source management of ProvisioningSession.
     */
    public Session createImageSession() throws RepositoryException;

}
