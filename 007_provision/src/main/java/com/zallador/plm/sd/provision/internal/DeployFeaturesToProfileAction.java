/*
 * Installs a set of features, given as strings, into one agent profile from a list of source
 * repositories. It passes the caller's progress monitor to the provisioning agent and assigns the
 * agent's status as the result.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.agent.unit.FeatureFactory;
import com.wm.distman.install.ProvisioningException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DeployFeaturesToProfileAction extends ProfileActionBase {
	private List<URI> srcProductRepositories;
	private IProgressMonitor monitor;
	private Set<String> hmFeaturesToInstall = new HashSet<>();

	/**
	 * @param sourceRepositoryies
	 * @param features
	 * @param profileName
	 * @param factory
	 * @param monitor
	 */
	public DeployFeaturesToProfileAction(List<URI> sourceRepositoryies, Set<String> features, String profileName, ProvisioningFactoryImpl factory, IProgressMonitor monitor) {
		// Both collections are copied, so later changes by the caller do not affect the run; null
		// arguments stay null.
		super(profileName, factory);
        srcProductRepositories = sourceRepositoryies != null ? new ArrayList<URI>(sourceRepositoryies) : sourceRepositoryies;
        this.monitor = monitor;
		hmFeaturesToInstall = features != null ? new HashSet<>(features) : features;
	}

	@Override
	protected void doRun() throws ProvisioningException {
		// Each string becomes an agent feature through FeatureFactory.createFeature, in the set's
		// iteration order, which a HashSet does not fix.
		List<Feature> featuresToInstall = hmFeaturesToInstall.stream()
		        .map(FeatureFactory::createFeature)
		        .collect(Collectors.toList());
        IStatus status = m_factory.getCompoment().getAgent().install(featuresToInstall, srcProductRepositories, agentProfileName, monitor);
        assignResult(status);
	}
}
