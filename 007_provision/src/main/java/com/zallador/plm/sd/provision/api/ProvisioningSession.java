package com.zallador.plm.sd.provision.api;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.security.SecurityToken;

import java.net.URI;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * This is the interface of a provisioning workflow. This worflow enables a client to select 
 * producs and features to install or remove, then receive the list of what needs to be installed or removed.
 * In addition, it is possible to provision the sessio over existing local products to make additions or removals.
 * <br/>
 * Once a session is initialized, it accumulates state, such as source repositories and selected products.
 * The state can be reset by reinitalizing.  
 * 
 * This session can concurrently handle source unit repositories and installation repositories,
 * or local installation units only, if no source is available.
 * 
 */
public interface ProvisioningSession extends Session
{
	/**
	 * Adds a new source unit repository to the provisioning session.
	 * 
	 * @param repositoryURL repository URL
	 * @param token caller's account
	 * @throws RepositoryException
	 */
	public void addSource (URI repositoryURL, SecurityToken token) throws RepositoryException;
	
	/**
	 * Adds a new source unit repository to the provisioning session.
	 * 
	 * @param productRepo product repository
	 * @throws RepositoryException
	 */
	public void addSource (ProductRepository productRepo) throws RepositoryException;
	
    /**
     * Removes a source repo.
     * 
     * @param productRepo product repository
     * @throws RepositoryException
     */
    public void removeSource (ProductRepository productRepo) throws RepositoryException;

	/**
	 * Retrieves all sources added to the session.
	 * @return
	 * @throws RepositoryException
	 */
	
	public Set<ProductRepository> getSources() throws RepositoryException;
	
	/**
	 * Creates a new instance for the profiles mentioned in the parameter. P2 operations are executed directly.
	 * Beware that ProvisionException should be caught and handled by client.
	 * Possible problem: the FQN of the instance is the profile id.
	 * If a client already has an instance with the same profile id and
	 * the base directory in this profile is not removed on instance
	 * removal, it has to be removed manually.
	 * @param baseDirectory
	 * @param profiles
	 * @param monitor
	 * @return
	 * @throws ProvisionException 
	 */
	ProvisioningStatus createInstance(String baseDirectory, String profiles, IProgressMonitor monitor) throws ProvisionException;

	
	/**
	 * Applies the plan to the current installation.
	 * 
	 * @param monitor progress monitor for the installation
	 * @return status of the action
	 * @throws ProvisionException
	 */
	public ProvisioningStatus applyOperations(IProgressMonitor monitor, boolean bSkipErrorCheck) throws ProvisionException;
	/**
	 * Kept only for existing callers; the two-argument overload takes the same monitor and
	 * error-check flag.
	 */
	@Deprecated
	public ProvisioningStatus applyOperations(IProgressMonitor monitor, boolean bSkipErrorCheck, boolean bSilentExit) throws ProvisionException;
}
