package com.zallador.plm.sd.agent;

import com.zallador.plm.sd.agent.unit.Feature;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Operations of a p2-based provisioning agent; each returns an IStatus rather than throwing,
 * except createP2Profile.
 */
public interface ProvisioningAgent {
	/**
	 * Create provisioning agent with metadata
	 * 
	 * @param agentMetadataLocation - the location to store agent repository
	 * 
	 * @param agentLogLocation - the location of agent's log file
	 * 
	 * @return IStatus
	 */
	public IStatus createAgent(File agentMetadataLocation, File agentLogLocation);
	
	/**
	 * Uninstall IU with given id and version
	 * @param id - id of IU
	 * @param version - version of IU
	 * @return IStatus
	 */
	public IStatus uninstall(String id, String version);
	
	/**
	 * Registers an artifact repository by its URL string.
	 */
	public IStatus addArtifactsRepo(String repoUrl);
	
	public IStatus addMetadataRepo(String metadataUrl);
	
	/**
	 * Chooses the profile that later operations act on, along with its installation location.
	 */
	public IStatus selectProfile(String profile, String installationLocation);
	
	public IStatus install(final List<Feature> features, final List<URI> unitUris, final String destination, final IProgressMonitor monitor);
	
	public IStatus createP2Profile(final Set<String> iucs, final File installationRoot,
			final String installationName, final Set<URI> repositories, final IProgressMonitor monitor) throws ProvisionException;
	
	/**
	 * Gives access to the underlying p2 agent provider.
	 */
	public IProvisioningAgentProvider getP2AgentProvider();
	
}
