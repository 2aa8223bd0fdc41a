/*
 * Declarative Services component that serves the provisioning API: it creates three kinds of
 * session, each given this component, and holds eight injected services that those sessions reach
 * through the getters here. Every setter carries @Reference with the default static, mandatory
 * settings, so the component is activated only once all eight services are bound, and it is
 * deactivated when one of them goes away. Each unset method sets its field back to null, so a
 * getter returns null after its service has been unbound.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.ProductProvisioningService;
import com.zallador.plm.sd.provision.api.ProvisioningService;
import com.zallador.plm.sd.provision.api.ProvisioningSession;
import com.zallador.plm.sd.provision.api.Session;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.provision.session.internal.ImageProvisioningSessionImpl;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.manager.internal.ProductRepositoryManagementServiceApi;
import com.wm.distman.install.IInstallerAccess;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class ProvisioningServiceApiImpl implements ProvisioningService {
	private ProductRepositoryService productRepositoryService;
	/**
	 * Two different agents are held: iProvisioningAgent is the p2 runtime agent, provisioningAgent
	 * is the ProvisioningAgent service; each has its own getter.
	 */
	private IProvisioningAgent iProvisioningAgent;
	private IInstallerAccess iInstallerAccess;
	private ProvisioningAgent provisioningAgent;
	private ProductRepositoryManagementServiceApi productRepositoryManagementServiceApi;
	private ProductProvisioningService productProvisioningService;
	private InstallerService installerService;
	private IProvisioningCommon provisioningCommon;
	
	@Override
	public ProvisioningSession createLocalProvisioningSession() {
		// Session built with only this component; unlike createProvisioningSession it declares no
		// RepositoryException.
		return new ProvisioningSessionApiImpl(this);
	}

	@Override
	public ProvisioningSession createProvisioningSession() throws RepositoryException {
		// Same session class, with the extra true argument; this variant declares
		// RepositoryException.
		return new ProvisioningSessionApiImpl(this, true);
	}

	@Override
	public Session createImageSession() throws RepositoryException {
		// Image sessions use ImageProvisioningSessionImpl, not the class used by the other two
		// factory methods, and also get this component.
		return new ImageProvisioningSessionImpl(this);
	}
	@Reference
	public void setProductRepositoryService(ProductRepositoryService productRepositoryService) {
		this.productRepositoryService = productRepositoryService;
	}
	
	public void unsetProductRepositoryService(ProductRepositoryService productRepositoryService) {
		// The argument is ignored; the field is cleared whatever service instance is passed.
		this.productRepositoryService = null;
	}
	
	public ProductRepositoryService getProductRepositoryService() {
		return this.productRepositoryService;
	}
	
	// the runtime registers more than one p2 agent: bind the current one (the running system's)
	@Reference(target = "(" + IProvisioningAgent.SERVICE_CURRENT + "=true)")
	public void setP2ProvisioningAgent(IProvisioningAgent p2ProvisioningAgent) {
		this.iProvisioningAgent = p2ProvisioningAgent;
	}
	
	public void unsetP2ProvisioningAgent(IProvisioningAgent p2ProvisioningAgent) {
		this.iProvisioningAgent = null;
	}
	
	public IProvisioningAgent getP2ProvisioningAgent() {
		return this.iProvisioningAgent;
	}

	@Reference
	public void setIInstallerAccess(IInstallerAccess installerAccess) {
		this.iInstallerAccess = installerAccess;
	}
	
	public void unsetIInstallerAccess(IInstallerAccess installerAccess) {
		this.iInstallerAccess = null;
	}
	
	public IInstallerAccess getIInstallerAccess() {
		return this.iInstallerAccess;
	}
	
	@Reference
	public void setProvisioningAgent(ProvisioningAgent provisioningAgent) {
		this.provisioningAgent = provisioningAgent;
	}

	public void unsetProvisioningAgent(ProvisioningAgent provisioningAgent) {
		this.provisioningAgent = null;
	}

	public ProvisioningAgent getProvisioningAgent() {
		return this.provisioningAgent;
	}
	
	@Reference
	public void setProductRepositoryManagementServiceApi(ProductRepositoryManagementServiceApi productRepositoryManagementServiceApi) {
		this.productRepositoryManagementServiceApi = productRepositoryManagementServiceApi;
	}

	public void unsetProductRepositoryManagementServiceApi(ProductRepositoryManagementServiceApi productRepositoryManagementServiceApi) {
		this.productRepositoryManagementServiceApi = null;
	}

	public ProductRepositoryManagementServiceApi getProductRepositoryManagementServiceApi() {
		return this.productRepositoryManagementServiceApi;
	}
	
	@Reference
	public void setProductProvisioningService(ProductProvisioningService productProvisioningService) {
		this.productProvisioningService = productProvisioningService;
	}

	public void unsetProductProvisioningService(ProductProvisioningService productProvisioningService) {
		this.productProvisioningService = null;
	}
	
	public ProductProvisioningService getProductProvisioningService() {
		return this.productProvisioningService;
	}
	
	@Reference
	public void setInstallerService(InstallerService installerService) {
		this.installerService = installerService;
	}

	public void unsetInstallerService(InstallerService installerService) {
		this.installerService = null;
	}
	
	public InstallerService getInstallerService() {
		return this.installerService;
	}
	
	@Reference
	public void setProvisioningCommon(IProvisioningCommon provCommon) {
		this.provisioningCommon = provCommon;
	}

	/**
	 * Takes no argument, unlike the other unset methods, but clears its field the same way.
	 */
	public void unsetProvisioningCommon() {
		this.provisioningCommon = null;
	}

	public IProvisioningCommon getProvisioningCommon() {
		return this.provisioningCommon;
	}
}
