/*
 * Declares the creators for clients, sessions, deployment operations and many kinds of
 * ProvisioningAction. A client's connect yields a ProvisioningConnection, which createSession
 * turns into a ProvisioningSession. The actions built here can be placed in a
 * ProvisioningActionFlow, which initialises and runs them in order. Some creators declare
 * ProvisioningException and can fail while building; others declare no checked exception.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.api.Session;
import com.zallador.plm.sd.provision.internal.ProvisioningServiceApiImpl;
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

public interface ProvisioningFactory {

	/**
	 * Takes an endpoint and returns the client whose connect and begin produce a connection and
	 * session.
	 */
	public ProvisioningClient createClient(ProvisioningEndpoint client)  throws ProvisioningException;
	
	public ProvisioningSession createSession(ProvisioningConnection connection)  throws ProvisioningException;
	
	/**
	 * Also receives a parent session of the api package's ProvisioningSession type, a different
	 * type from the session it returns.
	 */
	public ProvisioningSession createSession(ProvisioningConnection connection, com.zallador.plm.sd.provision.api.ProvisioningSession parentSession)  throws ProvisioningException;

	/**
	 *
	 * @param operationId
	 * @param workdir work directory
	 * @param session
	 * @return
	 */
	DeploymentOperation createDeploymentOperation(String operationId, File workdir, ProvisioningSession session) throws ProvisioningException;

	/**
	 * Built from two repositories alone, with no progress monitor.
	 */
	ProvisioningAction createMergeSourceToTargetRepoAction(ProductRepository reposource,
			ProductRepository repotarget)  throws ProvisioningException;
	
	/**
	 * This and deleteUpdateHistoryAction take the same arguments: a repository, products, a
	 * platform id and a progress monitor.
	 */
	ProvisioningAction createUpdateHistoryAction(ProductRepository historyRepo,
			Collection<Product> products, PlatformId pfId, IProgressMonitor monitor)  throws ProvisioningException;

	/**
	 * Works from a directory and a product collection, with no platform id.
	 */
	ProvisioningAction deleteProductProperties(File propertiesDir,
			Collection<Product> products)  throws ProvisioningException;
	
	ProvisioningAction deleteBuildModuleContents(File repolocation,
			Collection<Product> products, PlatformId pfId)  throws ProvisioningException;
	
	ProvisioningAction deleteUpdateHistoryAction(ProductRepository repo,
			Collection<Product> products, PlatformId pfId, IProgressMonitor monitor)  throws ProvisioningException;
	
	/**
	 * Takes the products and a profile path as a File rather than a repository.
	 */
	ProvisioningAction uninstallFromProfile(Collection<Product> toBeDeletedProducts,
			File profilePath)  throws ProvisioningException;
	
	/**
	 * Receives the provisioning, repository and installer services as arguments instead of
	 * obtaining them itself.
	 */
	ProvisioningAction createMirrorPushArchiveAction(ProductRepository targetRepository,
			ProductRepository originRepository, ProductProvisioningService provService,
			ProductRepositoryService repoService, InstallerService installerService) throws ProvisioningException;
		
	/**
	 * This creator, both createInstallPushArchiveAction overloads and the remaining creators up to
	 * the end declare no checked exception, except createConfigurationAction, createUnzipAction
	 * and createProductProperties.
	 */
	ProvisioningAction createInstallFeatureAction(List<URI> repositoryLocations,
			Set<String> featuresGroup, String profileName,
			IProgressMonitor monitor);
	
	/**
	 * Overload built from two files, as opposed to the repository pair below.
	 */
	ProvisioningAction createInstallPushArchiveAction(File archiveToPush, File file, IProgressMonitor monitor);
	
	ProvisioningAction createInstallPushArchiveAction(ProductRepository targetRepository,
			ProductRepository originRepository, IProgressMonitor monitor);
	
	/**
	 * Takes the concrete ProvisioningServiceApiImpl and an api Session rather than this package's
	 * session types.
	 */
	ProvisioningAction createImageInstallationAction(File imageDir,
			boolean cleanProfile, ProvisioningServiceApiImpl provService,
			com.zallador.plm.sd.provision.api.Session session, IProgressMonitor monitor);


	ProvisioningAction createConfigurationAction(Set<Product> products, IProgressMonitor monitor)  throws ProvisioningException;

	ProvisioningAction createUnzipAction(File zipFile, File p2Folder,
			IFileModificationHelper fileModificationHelper) throws ProvisioningException ;

	ProvisioningAction reloadProductsAction(ProvisioningServiceApiImpl prov);

	ProvisioningAction createImageCreationAction(ProvisioningServiceApiImpl prov,
			ProductRepository targetRepository,
			ProductRepository privateLocalRepository, List<Product> products,
			String imageID, File dir, IProgressMonitor monitor);
	
	/**
	 * Takes a set of products where the parameter name says ids.
	 */
	public ProvisioningAction createInstallComponentsInProfileAction(ProductRepository repo, Set<Product> productIds);

	/**
	 * This and the next two creators depend on the concrete AbstractProvisioningSession type.
	 */
	ProvisioningAction reloadTargetRepository(AbstractProvisioningSession session);
	
	ProvisioningAction createP2ProvisioningAction(AbstractProvisioningSession session, Product repo) ;

	ProvisioningAction createProductProperties(File propertiesDir,
			Collection<Product> products, PlatformId pfId,
			ProductRepository repo, IInstallerAccess installerAccess)
			 throws ProvisioningException;

	public ProvisioningAction createStartMenuShortcutCreationAction(IInstallerAccess installerAccess,
			AbstractProvisioningSession session);
}
