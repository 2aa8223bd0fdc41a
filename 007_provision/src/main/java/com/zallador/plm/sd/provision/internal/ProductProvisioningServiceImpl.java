/*
 * An OSGi declarative services component that receives its collaborators through @Reference
 * setters and hands them out through getters. These are the installer service, product repository,
 * p2 agent provider, provisioning agent, OSGi profiles factory, installer tools and legacy
 * monitor. On activation it builds a ProvisioningFactoryImpl around itself and publishes itself in
 * a static field so code outside DS can reach the running instance; deactivation clears that
 * field. createAgent makes a p2 agent in a configurable directory, and the file modification
 * helper is built lazily from the installer service.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.install.tools.IInstallerToolsFactory;
import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.common.internal.FileModificationHelper;
import com.zallador.plm.sd.common.monitor.ILegacyInstallerMonitor;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.ProductProvisioningService;
import com.zallador.plm.sd.provision.ProvisioningFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.units.Product;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component
public class ProductProvisioningServiceImpl implements ProductProvisioningService{

    private InstallerService installerService;
    private ProvisioningFactory provisioningFactory;
    private ProductRepositoryService repositoryService;
    private IProvisioningAgentProvider agentProvider;
    private ProvisioningAgent agent;
    private IOSGiProfilesFactory profilesFactory;
    private IInstallerToolsFactory installerTools;
    private ILegacyInstallerMonitor legacyMonitor;
    private IFileModificationHelper fileModificationHelper;
    
    /**
     * Volatile so that a thread calling getCurrentServiceImplementation sees the value written by
     * activate or deactivate on another thread; it is null before activation and after
     * deactivation.
     */
    private static volatile ProductProvisioningService instance = null;
    
    /**
     * Returns null whenever no instance of the component is active, so callers have to check for
     * it.
     */
    public static ProductProvisioningService getCurrentServiceImplementation(){
        return instance;
    }
    
    @Override
    public ProvisioningFactory getProvisioningFactory() {
        return provisioningFactory;
    }
    
    /**
     * A bundle context property com.zallador.install.p2AgentDir, when set, overrides defaultDir.
     * With no property and defaultDir "agent", the agent is created at the file URI of agent
     * resolved against the working directory. A ProvisionException from the provider propagates to
     * the caller.
     */
    public IProvisioningAgent createAgent (String defaultDir) throws ProvisionException {
        BundleContext context = Utils.getBundleContext (this.getClass ());
        String agentDir = context.getProperty ("com.zallador.install.p2AgentDir");
        if (agentDir == null) {
            agentDir = defaultDir;
        }
        return this.agentProvider.createAgent (new File (agentDir).toURI ());
    }

    @Override
    public IStatus uninstall(Collection<IInstallableUnit> toUninstall) {
        return null;
    }

    @Override
    public IStatus update(Map<IInstallableUnit, IInstallableUnit> mapsOldToNew) {
        return null;
    }

    @Override
    public void addRepository(ProductRepository repository) {
    }

    @Override
    public void removeRepository(ProductRepository repository) {
    }

    
    @Override
    public Set<ProductRepository> listRepositories() {
        return null;
    }

    @Override
    public Collection<Product> listLocalProducts() {
        return null;
    }


    @Override
    public IStatus installBinaries(Collection<Product> lstProducts, Collection<ProductRepository> lstRepos) {
        return null;
    }
    
    @Override
    public IStatus validateSelection (Collection<ProductRepository> lstRepos, Collection<Product> toInstall,
            Collection<Product> toUninstall) {
       return null;
    }

    @Override
    public IFileModificationHelper getFileModificationHelper() {
        // Built on the first call and reused afterwards. It needs the installer reference to be
        // bound, because its magic-numbers helper is passed in.
        if (fileModificationHelper == null) {
            fileModificationHelper=new FileModificationHelper(getInstallerService().getMagicNumbersHelper());
        }
        return fileModificationHelper;
    }

    @Activate
    public void activate(){
        // The factory is assigned before the instance is published, so anyone who finds this
        // object through the static accessor also sees a non-null factory.
        this.provisioningFactory = new ProvisioningFactoryImpl (this);
        instance = this;
    }
    
    @Deactivate
    public void deactivate(){
        // Only the static handle is cleared; the factory and the injected references stay on this
        // object.
        instance = null;
    }
    
    @Reference
    public void setOSGiProfilesFactoryService (IOSGiProfilesFactory factory) {
        this.profilesFactory = factory;
    }
    
    public void unsetOSGiProfilesFactoryService (){
    	this.profilesFactory = null;
    }
    
    public IOSGiProfilesFactory getOSGiProfileFactoryService () {
    	return this.profilesFactory;
    }
    
    @Reference
    public void setInstaller(InstallerService installerService) {
        this.installerService = installerService;
    }
    
    public void unsetInstaller(InstallerService installerService) {
        this.installerService = null;
    }

    public InstallerService getInstallerService() {
        return installerService;
    }

    @Reference
    public void setRepository(ProductRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void unsetRepository(ProductRepositoryService repositoryService) {
        this.repositoryService = null;
    }
    
    public ProductRepositoryService getRepositoryService () {
        return repositoryService;
    }
    
    /**
     * createAgent relies on this provider; nothing else in this class uses it.
     */
    @Reference
    public void setAgentProvider (IProvisioningAgentProvider agentProvider) {
        this.agentProvider = agentProvider;
    }
    
    /**
     * getAgent returns this agent, or null after unsetProvisioningAgent.
     */
    @Reference
    public void setProvisioningAgent (ProvisioningAgent agent) {
        this.agent = agent;
    }

    
    public void unsetProvisioningAgent () {
        this.agent = null;
    }
    
    @Override
    public ProvisioningAgent getAgent () {
        return this.agent;
    }

    @Reference
    public void setInstallerTools (IInstallerToolsFactory tools) {
        this.installerTools = tools;
    }
    
    public void unsetInstallerTools (IInstallerToolsFactory tools) {
        this.installerTools = null;
    }
    
    public IInstallerToolsFactory getInstallerTools () {
        return this.installerTools;
    }
    
    @Reference
    public void setLegacyMonitor (ILegacyInstallerMonitor monitor) {
        this.legacyMonitor = monitor;
    }

    public void unsetLegacyMonitor (ILegacyInstallerMonitor monitor) {
        this.legacyMonitor = null;
    }
    
    public ILegacyInstallerMonitor getLegacyMonitor () {        
        return this.legacyMonitor;
    }
}
