/*
 * Serves as a base for provisioning commands that share one repository registry and one
 * provisioning session across all instances, since that state is held in static fields. init
 * resolves the installer, provisioning and agent components for each command and creates the
 * shared session on first use; later calls reuse it. Repositories are registered by location URI
 * and by name, optionally with a security token per URI. Helper methods look them up again by URI
 * and platform, by name, or by token, and hand installation work to the session or to the agent
 * component's service.
 */
package com.zallador.plm.sd.provision.app.commands;

import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.api.ProvisioningSession;
import com.zallador.plm.sd.provision.app.components.InstallerComponent;
import com.zallador.plm.sd.provision.app.components.ProvisioningAgentComponent;
import com.zallador.plm.sd.provision.app.components.ProvisioningComponent;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.security.SecurityToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;

public abstract class AbstractProvisioningCommand extends Command{
	/**
	 * Several repositories can share a location, one per platform, so each URI maps to a list that
	 * getRepo filters by platform.
	 */
	private static HashMap<URI, List<ProductRepository>> hmUriToLstRepos = new HashMap<URI, List<ProductRepository>>();
	/**
	 * Holds at most one token per location; a later addRepo with a token replaces the earlier one.
	 */
	private static HashMap<URI, SecurityToken> hmUriToToken = new HashMap<URI, SecurityToken>();
	/**
	 * Names act as unique keys: registering a second repository under the same name replaces the
	 * first here, while both stay in the URI lists.
	 */
	private static HashMap<String, ProductRepository> m_hmNameToRepo = new HashMap<String, ProductRepository>();
	private static ProvisioningSession session;
	// For components
	private InstallerComponent installerComponent;
	private ProvisioningComponent provisioningComponent;
	private ProvisioningAgentComponent provisioningAgentComponent;
	
	public ProvisioningAgentComponent getProvisioningAgentComponent() 
	{
		return provisioningAgentComponent;
	}
	
	protected InstallerComponent getInstallerComponent()
	{
		return installerComponent;
	}
	
	protected ProvisioningComponent getProvisioningComponent()
	{
		return provisioningComponent;
	}
	@Override
	protected synchronized boolean init() {
		installerComponent = (InstallerComponent) this.getComponent(InstallerComponent.class);
		provisioningComponent = (ProvisioningComponent) this.getComponent(ProvisioningComponent.class);
		provisioningAgentComponent = (ProvisioningAgentComponent)this.getComponent(ProvisioningAgentComponent.class);
		if (session == null)
        {
			try 
			{
				session = this.getProvisioningComponent().getProvisioningService().createProvisioningSession();
			} 
			catch (RepositoryException e) 
			{
				e.printStackTrace();
			}
        }
		return true;
	}
	
	protected void	addRepo(ProductRepository repository){
		this.addRepo(repository,null);
	}
	
	protected void	addRepo(ProductRepository repository,SecurityToken token)
	{
		List <ProductRepository> lstRepos = hmUriToLstRepos.get(repository.getLocation());
		if (lstRepos == null)
		{
			lstRepos = new ArrayList<ProductRepository>();
			hmUriToLstRepos.put(repository.getLocation(), lstRepos);
		} 
		lstRepos.add(repository);
		// A null token leaves any token already stored for the location in place.
		if (token != null) hmUriToToken.put(repository.getLocation(), token);
		m_hmNameToRepo.put(repository.getName(), repository);
	}
	
	protected SecurityToken getToken(String strUri) throws IOException, URISyntaxException 
	{
		return hmUriToToken.get(Utils.normalizeAsUri(strUri));
	}
	
	/**
	 * Removes only the list entry and the name entry; a token stored for the location is kept.
	 */
	protected void removeRepo(ProductRepository repository) throws IOException, URISyntaxException 
	{
		List <ProductRepository> lstRepos = hmUriToLstRepos.get(repository.getLocation());
		if (lstRepos != null)
		{
			lstRepos.remove(repository);
		} 
		m_hmNameToRepo.remove(repository.getName());
	}
	
	protected void	removeRepo(String strRepoName) throws IOException, URISyntaxException
	{
		removeRepo(getRepoByName(strRepoName));
	}
	
	protected ProductRepository getRepoByName(String strRepoName)
	{
		return m_hmNameToRepo.get(strRepoName);
	}
	
	/**
	 * The string is converted with URIUtil.fromString and must equal a registered location; the
	 * first repository whose platform equals the given one is returned, or null when none does.
	 */
	protected ProductRepository getRepo(String strUri, String platform) throws IOException, URISyntaxException 
	{
		// Use the platform to filter the repositories registered for the URI
		List <ProductRepository> lstRepos = hmUriToLstRepos.get(URIUtil.fromString(strUri));
		if (lstRepos != null)
		{
			for (ProductRepository repo : lstRepos)
			{
				if (repo.getPlatform().equals(platform))
				{
					return repo;
				}
			}
		}
		return null;
	}

	
	protected boolean isLocalStringUri(String strUri) throws IOException, URISyntaxException 
	{
		return isLocalUri(Utils.normalizeAsUri(strUri));
	}
	
	protected boolean isLocalUri(URI uri) throws IOException, URISyntaxException 
	{
		final String scheme = Utils.normalize(uri).getScheme();
		return (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")));
	}
	
	protected IStatus createInstance(String strProductId, String strInstanceName, IProgressMonitor monitor) throws RepositoryException, ProvisionException
	{
		return session.createInstance(strProductId, strInstanceName, monitor);
	}
	
	/**
	 * Installs through the provisioning agent service rather than the session, passing on the
	 * features, source repositories, instance name and monitor.
	 */
	protected IStatus deployFeaturesToProfile(List<Feature> featuresToInstall, List<URI> sourceRepositories,
			String strInstanceName, IProgressMonitor monitor, Boolean createProfile) throws RepositoryException, ProvisionException
	{ 
		ProvisioningAgentComponent myProvAgent = this.getProvisioningAgentComponent();
		return myProvAgent.getProvisioningAgentService().install(featuresToInstall, sourceRepositories, strInstanceName, monitor);	
	}
	
	protected void addSource(ProductRepository repository) throws RepositoryException 
	{
		session.addSource(repository);		
	}
	
	/**
	 * Returns the first source the session reports; with no sources, the iterator's next throws
	 * NoSuchElementException.
	 */
	protected ProductRepository getSource() throws RepositoryException 
	{
		return session.getSources().iterator().next();				
	}

	protected void removeSource(ProductRepository repository) throws RepositoryException 
	{
		session.removeSource(repository);		
	}

	protected ProvisioningSession getProvisioningSession() {
		return session;
	}

	protected boolean hasToken(URI key) throws IOException, URISyntaxException 
	{
		return hmUriToToken.containsKey(key);
	}
	
	/**
	 * Both the platform string and the install directory come from the installer service reached
	 * through the component resolved in init, so init must run first.
	 */
	protected String getCurrentPlatform() {
		return getInstallerComponent().getInstallerService().getCurrentOSPlatformString();
	}
	
	protected String getInstallDir(){
		return getInstallerComponent().getInstallerService().getInstallerAccess().getInstallDir();
	}
}
