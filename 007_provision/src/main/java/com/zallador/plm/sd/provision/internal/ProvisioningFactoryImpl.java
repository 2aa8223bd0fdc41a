/*
 * Builds the provisioning objects the rest of the module uses: clients for URI, File or generic
 * endpoints, sessions that wrap a client for a connection's source, a deployment operation, and
 * many ProvisioningAction instances. Most methods only forward their arguments to a constructor.
 * Several actions also receive this factory itself, and CreateConfigurationAction receives the
 * service component held in m_component, which getCompoment also returns. The URI and File
 * overloads of createClient both turn their argument into an endpoint and go through the endpoint
 * overload, so every client is built the same way. createDeploymentOperation also initializes the
 * operation before returning it, and the merge action checks its two repositories before it is
 * built.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.CreateProductPropsAction;
import com.zallador.plm.sd.provision.DeleteBMContentsAction;
import com.zallador.plm.sd.provision.DeleteProductPropsAction;
import com.zallador.plm.sd.provision.DeploymentOperation;
import com.zallador.plm.sd.provision.FileEndpoint;
import com.zallador.plm.sd.provision.PrepareHistoryFileAction;
import com.zallador.plm.sd.provision.ProductProvisioningService;
import com.zallador.plm.sd.provision.ProvisioningAction;
import com.zallador.plm.sd.provision.ProvisioningClient;
import com.zallador.plm.sd.provision.ProvisioningConnection;
import com.zallador.plm.sd.provision.ProvisioningEndpoint;
import com.zallador.plm.sd.provision.ProvisioningFactory;
import com.zallador.plm.sd.provision.ProvisioningSession;
import com.zallador.plm.sd.provision.URIEndpoint;
import com.zallador.plm.sd.provision.api.Session;
import com.zallador.plm.sd.provision.session.internal.AbstractProvisioningSession;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ProvisioningFactoryImpl implements ProvisioningFactory {

	/**
	 * Set by the public constructor and not reassigned in this class; passed on to
	 * CreateConfigurationAction and returned by getCompoment.
	 */
	private ProductProvisioningServiceImpl m_component;

	/**
	 * The empty constructor is private, so code outside this class can only build the factory with
	 * a component; the public constructor chains to it.
	 */
	private ProvisioningFactoryImpl() {

	}

	public ProvisioningFactoryImpl(ProductProvisioningServiceImpl component) {
		this();
		m_component = component;
	}

	public ProvisioningClient createClient(URI location) throws ProvisioningException {
		// Wraps the URI in a URIEndpoint so the endpoint overload does the real construction.
		return this.createClient(new URIEndpoint(location));
	}

	public ProvisioningClient createClient(File location) throws ProvisioningException {
		return this.createClient(new FileEndpoint(location));
	}

	@Override
	public ProvisioningClient createClient(ProvisioningEndpoint endpoint) throws ProvisioningException {
		// Each call builds a new client; the bundle context comes from Utils.getBundleContext for
		// this class, not from the endpoint.
		return new ProvisioningClientImpl(endpoint, Utils.getBundleContext(this.getClass()));
	}

	@Override
	public ProvisioningSession createSession(ProvisioningConnection cnn) throws ProvisioningException {
		// The null check must come before cnn.getSource(), which would otherwise fail with a
		// NullPointerException instead of this argument error; the client is built from the
		// connection's source endpoint.
		if (cnn == null)
			throw new IllegalArgumentException("cnn cannot be null");
		return new ProvisioningSessionImpl(createClient(cnn.getSource()), cnn);
	}

	@Override
	public ProvisioningSession createSession(ProvisioningConnection cnn,
			com.zallador.plm.sd.provision.api.ProvisioningSession apiSession) throws ProvisioningException {
		if (cnn == null)
			throw new IllegalArgumentException("cnn cannot be null");
		// Same as the two-argument form, but the session also keeps apiSession, which it later
		// returns from getApiSession.
		return new ProvisioningSessionImpl(createClient(cnn.getSource()), cnn, apiSession);
	}

	@Override
	public ProvisioningAction createInstallPushArchiveAction(File source, File target, IProgressMonitor monitor) {
		// File-based overload; the repository overload below builds the same action class from two
		// ProductRepository objects, and both pass this factory along.
		return new DeployPushArchiveToCurrentProfileAction(source, target, this, monitor);
	}

	@Override
	public ProvisioningAction createInstallPushArchiveAction(ProductRepository prepared, ProductRepository target,
			IProgressMonitor monitor) {
		return new DeployPushArchiveToCurrentProfileAction(prepared, target, this, monitor);
	}

	@Override
	public ProvisioningAction createInstallFeatureAction(List<URI> srcRepostiories, Set<String> features,
			String profileName, IProgressMonitor monitor) {
		return new DeployFeaturesToProfileAction(srcRepostiories, features, profileName, this, monitor);
	}

	@Override
	public ProvisioningAction createInstallComponentsInProfileAction(ProductRepository installationRepo,
			Set<Product> selectedToInstall) {
		// Unlike the other deploy actions, this one takes no progress monitor.
		return new DeployComponentsToProfileAction(installationRepo, selectedToInstall, this);
	}

	@Override
	public ProvisioningAction createMirrorPushArchiveAction(ProductRepository preparedRepository,
			ProductRepository targetRepository, ProductProvisioningService provSvc, ProductRepositoryService prodSvc,
			InstallerService installer) throws ProvisioningException {
		return new MirrorInstallArchiveAction(preparedRepository, targetRepository, provSvc, prodSvc, installer);
	}

	@Override
	public ProvisioningAction createUnzipAction(File src, File dst, IFileModificationHelper fileHelper)
			throws ProvisioningException {
		return new UnzipArchiveAction(src, dst, fileHelper);
	}

	/*
	 * The operation is returned already initialized.
	 */
	@Override
	public DeploymentOperation createDeploymentOperation(String id, File targetDir, ProvisioningSession session)
			throws ProvisioningException {
		GenericDeploymentOperation op = new GenericDeploymentOperation(id, targetDir, session);
		// initialize runs before the return, so any ProvisioningException it throws reaches the
		// caller and no uninitialized operation is handed out.
		op.initialize();
		return op;
	}

	@Override
	public ProvisioningAction createMergeSourceToTargetRepoAction(ProductRepository src, ProductRepository dst)
			throws ProvisioningException {
		// Both repositories are checked with Utils.notNull at creation time, before the action
		// object is built.
		Utils.notNull(src, "src");
		Utils.notNull(dst, "dst");
		return new MergeSourceToTargetRepoAction(src, dst);
	}

	@Override
	public ProvisioningAction createProductProperties(File installDir, Collection<Product> products, PlatformId platform,
			ProductRepository prodRepo, IInstallerAccess installerAccess) throws ProvisioningException {
		return new CreateProductPropsAction(installDir, products, platform, prodRepo, installerAccess);
	}

	@Override
	public ProvisioningAction createUpdateHistoryAction(ProductRepository repository, Collection<Product> products,
			PlatformId platformId, IProgressMonitor monitor) throws ProvisioningException {
		// Same action class as deleteUpdateHistoryAction; this form uses the four-argument
		// constructor without the boolean that the delete variant passes as true.
		return new PrepareHistoryFileAction(repository, products, platformId, monitor);
	}

	@Override
	public ProvisioningAction deleteProductProperties(File installDir, Collection<Product> products)
			throws ProvisioningException {
		return new DeleteProductPropsAction(installDir, products);
	}

	@Override
	public ProvisioningAction deleteBuildModuleContents(File installDir, Collection<Product> products,
			PlatformId platform) throws ProvisioningException {
		return new DeleteBMContentsAction(installDir, products, platform);
	}

	@Override
	public ProvisioningAction deleteUpdateHistoryAction(ProductRepository repository, Collection<Product> products,
			PlatformId platformId, IProgressMonitor monitor) throws ProvisioningException {
		// Reuses PrepareHistoryFileAction; the extra true argument is the only difference from
		// createUpdateHistoryAction.
		return new PrepareHistoryFileAction(repository, products, platformId, true, monitor);
	}

	public ProductProvisioningServiceImpl getCompoment() {
		return m_component;
	}

	@Override
	public ProvisioningAction uninstallFromProfile(Collection<Product> products, File targetDir)
			throws ProvisioningException {
		// Gets this factory along with the products and target directory.
		return new UninstallFromProfileAction(products, targetDir, this);
	}

	@Override
	public ProvisioningAction createImageInstallationAction(File imageLocation, boolean isInstall,
			ProvisioningServiceApiImpl provisioningService, Session session,IProgressMonitor monitor) {
		return new ImageAction(imageLocation, isInstall, provisioningService, session,monitor);
	}

	@Override
	public ProvisioningAction createConfigurationAction(Set<Product> products,IProgressMonitor monitor) throws ProvisioningException {
		// Unlike the other actions, this one is given the service component rather than the
		// factory.
		return new CreateConfigurationAction(products, m_component,monitor);
	}

	@Override
	public ProvisioningAction reloadProductsAction(ProvisioningServiceApiImpl provisioningService) {
		return new ReloadProductsAction(provisioningService);
	}

	@Override
	public ProvisioningAction createImageCreationAction(ProvisioningServiceApiImpl provisioningService,
			ProductRepository sourceRepository, ProductRepository targetRepository, List<Product> products,
			String platform, File imageFile,IProgressMonitor monitor) {
		return new ImageCreationAction(provisioningService, sourceRepository, targetRepository, products, platform,
				imageFile,monitor);
	}

	@Override
	public ProvisioningAction reloadTargetRepository(AbstractProvisioningSession session) {
		return new ReloadTargetRepositoryAction(session);
	}

	@Override
	public ProvisioningAction createP2ProvisioningAction(AbstractProvisioningSession session, Product product) {
		// P2ProvisioningAction gets the session, the single product and this factory.
		return new P2ProvisioningAction(session, product, this);
	}

	@Override
	public ProvisioningAction createStartMenuShortcutCreationAction(IInstallerAccess installerAccess,
			AbstractProvisioningSession session){
		// Built from the installer access and session only; no factory or monitor is passed.
		return new StartMenuShortcutCreationAction(installerAccess, session);
	}
}
