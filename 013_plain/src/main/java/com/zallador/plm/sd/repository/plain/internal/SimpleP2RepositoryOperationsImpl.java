/*
 * Declarative Services component that creates one provisioning agent on activation and hands it to
 * each SimpleP2Repository it builds for a location. The agent provider must be bound before
 * activate runs, and every repository obtained from getSimpleP2Repository shares the agent until
 * deactivate stops it.
 */
package com.zallador.plm.sd.repository.plain.internal;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.plain.ISimpleP2Repository;
import com.zallador.plm.sd.repository.plain.ISimpleP2RepositoryOperations;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = ISimpleP2RepositoryOperations.class)
public class SimpleP2RepositoryOperationsImpl implements ISimpleP2RepositoryOperations {
	
	private IMetadataRepositoryManager metadataRepoManager;
	private IArtifactRepositoryManager artifactRepoManager;

	private IProvisioningAgentProvider agentProvider;
	private Logger logger = LoggerFactory.getLogger(getClass());
	private IProvisioningAgent agent;

	@Reference(unbind = "unsetProvisioningAgentProvider")
	public void setProvisioningAgentProvider(IProvisioningAgentProvider agentProvider) {
		this.agentProvider = agentProvider;
	}

	public void unsetProvisioningAgentProvider(IProvisioningAgentProvider agentProvider) {
		this.agentProvider = agentProvider;
	}

	/**
	 * Declarative Services calls this by its default method name once the provider reference is
	 * bound; if createAgent throws, the exception is only printed and agent keeps its previous
	 * value.
	 */
	public void activate() {

		logger.trace("activated");
		
		try {
			
			agent = agentProvider.createAgent(null);
		} catch (ProvisionException e) {

			e.printStackTrace();
		}

	}

	public void deactivate() {

		logger.trace("deactivated");
		
		agent.stop();

	}
	
	public void mirrorRepository(ISimpleP2Repository source, ISimpleP2Repository destination, IProgressMonitor monitor) {

		try {
			
			source.getAllFeatures(monitor);
			
			System.out.println();
		} catch (ProvisionException e) {
		
			e.printStackTrace();
		}
	}
	
	@Override
	public ISimpleP2Repository getSimpleP2Repository(URI location) {

		// Each call builds a fresh, uninitialized wrapper with nothing cached, so two calls for
		// one location share only the agent's managers.
		return new SimpleP2Repository(location, agent);
	}
	
}
