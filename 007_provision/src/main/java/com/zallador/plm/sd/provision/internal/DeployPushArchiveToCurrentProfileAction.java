/*
 * Installs the management features carried by products of a prepared source repository into an
 * agent profile. doRun loads the source and target product repositories, or reuses the ones passed
 * in. It keeps products that have a ManagementFeature1 property and asks the target repository for
 * the installable units those products require. Each unit's p2 repository directories, resolved
 * under common/runtime/bundles of the target, become source repository URIs. The agent then
 * installs the features from those URIs into the profile, which a required unit with id
 * SPM.prop.iu can replace, and the returned status goes to assignResult.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.agent.unit.FeatureFactory;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;

public class DeployPushArchiveToCurrentProfileAction extends ProfileActionBase {

	/**
	 * Root of the target installation; the repository directories of required units are resolved
	 * under its common/runtime/bundles subdirectory.
	 */
	File targetFile;

	private ProvisioningFactoryImpl factory;

	private File sourceFile;

	private String profileName;

	private IProgressMonitor monitor;

	private ProductRepository preparedRepo;

	private ProductRepository targetRepo;

	private ProductRepositoryService repositoryService;

	private static Logger logger = LoggerFactory.getLogger(DeployPushArchiveToCurrentProfileAction.class);

	/**
	 * agentProfile may be null, which the four-argument constructor passes; doRun can still
	 * replace it from a required unit.
	 */
	public DeployPushArchiveToCurrentProfileAction(File fileSource, File fileTarget, ProvisioningFactoryImpl factory,
			String agentProfile, IProgressMonitor monitor) {
		super(agentProfile, factory);
		profileName = agentProfile;
		sourceFile = fileSource;
		targetFile = fileTarget;
		this.factory = factory;
		this.monitor = monitor;
	}

	public DeployPushArchiveToCurrentProfileAction(File fileSource, File fileTarget, ProvisioningFactoryImpl factory,
			IProgressMonitor monitor) {
		this(fileSource, fileTarget, factory, null, monitor);
	}

	/**
	 * Repositories given here are reused by doRun instead of being loaded again from their file
	 * locations; both must be non-null because their locations are read first.
	 */
	public DeployPushArchiveToCurrentProfileAction(ProductRepository preparedRepo, ProductRepository targetRepo,
			ProvisioningFactoryImpl factory, IProgressMonitor monitor) {
		this(preparedRepo.getFileLocation(), targetRepo.getFileLocation(), factory, monitor);
		this.preparedRepo = preparedRepo;
		this.targetRepo = targetRepo;
	}

	@Override
	protected void doRun() throws ProvisioningException {
		logger.trace("doRun() ENTER");
		// The service must be set before the load helpers run, since loadRepository calls it.
		repositoryService = factory.getCompoment().getRepositoryService();
		preparedRepo = loadSourceRepository();
		targetRepo = loadTargetRepository();
		

		// The 100 ticks are split 10 for reading products, 10 for collecting required units and 80
		// for the install.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		Collection<Product> products = preparedRepo.getProducts(subMonitor.split(10));
		
		File dirCommonRuntimeBundles = new File(targetFile, "common/runtime/bundles");
		logger.debug("doRun(): m_fileTarget: " + targetFile.toString());

		ArrayList<URI> lstSrcRepos = new ArrayList<>();
		List<String> managementFetures = new ArrayList<>();
		List<Product> spmPlugins = new ArrayList<>();
		// Only products with ManagementFeature1 contribute; their feature names accumulate in
		// managementFetures and the products are kept for the dependency query.
		for (Product product : products) {
			if (product.getProperty("ManagementFeature1") != null) {
				// SPM bundle
				extractManagmentFeatures(product, managementFetures);
				spmPlugins.add(product);
				
			}

		}
		
		// Requirements are resolved against the target repository, so units already present in the
		// installation are found there.
		IQueryResult<IInstallableUnit> installableUnitsQuery = ProductRepositoryUtils
				.collectRequiredProductsIus(spmPlugins, targetRepo, subMonitor.split(10));
		Set<IInstallableUnit> allRequiredIUs = installableUnitsQuery.toSet();

		for (IInstallableUnit iiu : allRequiredIUs) {
			String[] arrOsgiBundlesDirs = RepoUtils.getP2RepositoryDirs(iiu);
			logger.debug(String.format("Found '%s' repositories for required product '%s'", arrOsgiBundlesDirs.length, iiu.getId()));
			for (int i = 0; i < arrOsgiBundlesDirs.length; i++) {
				// Each entry is trimmed and blank entries are skipped; for example " xyz " becomes
				// common/runtime/bundles/xyz under the target.
				String productBundleDir = arrOsgiBundlesDirs[i].trim();
				if (productBundleDir.isEmpty()) {
					continue;
				}
				else {
					File dirBundlesRepo = new File(dirCommonRuntimeBundles, productBundleDir);
					// The pattern matches paths ending in a separator followed by content.xml or
					// content.jar; \Q and \E quote the separator so a Windows backslash is taken
					// literally.
					ArrayList<File> lstOsgiBundlesFiles = Utils.recourseDirFileSearch("(?:.*\\Q" + File.separator + "\\Econtent\\.xml)|(?:.*\\Q" + File.separator + "\\Econtent\\.jar)", dirBundlesRepo) ;
					if (lstOsgiBundlesFiles.isEmpty()) {
						// No repository metadata found, fall back to the default location
						lstOsgiBundlesFiles.add(new File(dirBundlesRepo, "eclipse/content.xml"));
					}
					if (!lstOsgiBundlesFiles.isEmpty()) {
						// Only the first match is used, and its parent is the repository root; for
						// example bundles/xyz/eclipse/content.xml yields bundles/xyz/eclipse.
						Path dirOsgiBundlesRepo = lstOsgiBundlesFiles.get(0).getParentFile().toPath();
						// A missing directory only produces a warning and is left out of the
						// install sources, so the install continues with the others.
						if (Files.exists(dirOsgiBundlesRepo)) {
							lstSrcRepos.add(dirOsgiBundlesRepo.toUri());
						}
						else {
							Utils.logWarn (String.format("Repository '%s' from product '%s' is required but do not exists", dirOsgiBundlesRepo.toString(), iiu.getId()));
							
						}
					}
				}
			}

			
			// The profile named by this unit's osgiProfileNames property overrides the constructor
			// argument.
			if ("SPM.prop.iu".equalsIgnoreCase(iiu.getId())) {
				profileName = iiu.getProperty("osgiProfileNames");
			}
			
		}
		
		// deployment of executable plugins is done through the agent's install functionality

		ProvisioningAgent provAgent = factory.getCompoment().getAgent();
		
		// Each collected name becomes a Feature through FeatureFactory, keeping the collection
		// order.
		List<Feature> mngFeatures = managementFetures.stream().map(FeatureFactory::createFeature).collect(Collectors.toList());
		
		logger.debug("Source repositories to install from " + lstSrcRepos.toString());
		
		// A failing install is reported through the returned status rather than an exception, and
		// assignResult records it.
		IStatus stat = provAgent.install(mngFeatures , lstSrcRepos, profileName, subMonitor.split(80));
		
		assignResult(stat);
		logger.trace("doRun() EXIT");
	}
	


	private ProductRepository loadTargetRepository() throws ProvisioningException {
		// Returns the repository passed to the constructor if there was one, otherwise loads it
		// from targetFile.
		return targetRepo == null ? loadRepository(targetFile) : targetRepo;
	}

	private ProductRepository loadSourceRepository() throws ProvisioningException {
		// Returns the repository passed to the constructor if there was one, otherwise loads it
		// from sourceFile.
		return preparedRepo == null ? loadRepository(sourceFile) : preparedRepo;
	}

	private ProductRepository loadRepository(File location) throws ProvisioningException {
		// The location is wrapped in a descriptor named "Installation Source"; a
		// RepositoryException is rethrown as a ProvisioningException.
		try {
			ProductRepository repository = repositoryService.load(
					repositoryService.createDescriptor("Installation Source", location.toURI(), null), null, monitor);
			return repository;
		} catch (RepositoryException e) {
			throw new ProvisioningException("Cannot load target repository " + targetFile.toURI(), e);
		}
	}

}
