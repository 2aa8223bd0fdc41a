package com.zallador.plm.sd.repository.internal;
import com.zallador.plm.sd.common.CollectedStatus;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Settings;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.management.OperationsDiskSpaceManager;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.IInstallerAccess;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ProductRepositoryImpl extends AbstractProductRepository {

	protected static Logger logger = LoggerFactory.getLogger(ProductRepositoryImpl.class);

	/**
	 * Access to the installer through the {@link IInstallerAccess} interface.
	 */
	protected IInstallerAccess installerAccess;

	/**
	 * The delegate {@link InstallerService}
	 */
	protected InstallerService installerService;

	/**
	 * Flag that indicates if this repository is an installed repository, i.e.
	 * its bms and jars are found below the install directory.
	 */
	private boolean isInstalledRepo = false;

	/**
	 * Indicates if repository is used for installation operation.
	 */
	private boolean isUsedForInstallation = false;

	/**
	 * Requested by user platform
	 */
	private String requestedPlatform;

	/**
	 * Marks this as an installed repository before anything else. This switches the BM and jar
	 * URIs built afterwards to the "/install/" subdirectories.
	 */
	public IStatus prepareProductsBmsAndJars(Set<Product> products, Collection<ProductRepository> repos, IProgressMonitor mon) {
		logger.trace("prepareProductsBmsAndJars()");
		IStatus stat;

		isInstalledRepo = true;

		//create set with IUs to be prepared
		Set<IInstallableUnit> propIus = new HashSet<IInstallableUnit>();
		for (Product p : products) {
			propIus.add(p.getUnit());
		}

		//search all prepared products in the given repositories
		for (ProductRepository repoSrc : repos) {
			IMetadataRepository metaRepo = repoSrc.getMetadataRepository();
			// Only the requested IUs present in this source are mirrored from it, so each source
			// handles the subset it actually holds.
			IQueryResult<IInstallableUnit> qres = ProductRepositoryUtils.queryIus(metaRepo, propIus, mon);

			Set<IInstallableUnit> set = qres.toSet();
			Set<Product> allProducts = new HashSet<Product>();
			for (IInstallableUnit iiu : set) {
				allProducts.add(getProductFromIU(iiu));
			}

			String srcUrl = repoSrc.getLocation().toString();

			//Find and copy BMs.
			SubMonitor progress = SubMonitor.convert(mon, 1000);
			progress.beginTask("Mirror product jars ...", 1000);
			stat = mirrorBms(srcUrl, allProducts, progress);
			logger.trace("prepareProductsBmsAndJars() BMS stat=" + stat);
			// Stops at the first failing source or phase. Sources that come later are not visited,
			// and files already mirrored stay in place.
			if (!stat.isOK())
				return stat;

			// Find and copy jars.
			progress = SubMonitor.convert(mon, 1000);
			progress.beginTask("Mirror product jars ...", 1000);
			stat = mirrorJars(repoSrc, allProducts, progress);
			logger.trace("prepareProductsBmsAndJars() JARS stat=" + stat);
			if (!stat.isOK())
				return stat;
		}

		return new ResultStatus(Status.OK, "Successfully prepared bms and jars");

	}

	private URI getSrcJarUri(String uriBase, String jarFileName, String buildNameVersion) {
		return getSrcJarUri(uriBase, jarFileName, buildNameVersion, "/jars/");
	}

	private URI getSrcJarUri(String uriBase, String jarFileName, String buildNameVersion, String empowerJarsDir) {
		URI uriRemoteJar = null;
		String uri = uriBase;
		if (RepoUtils.isSdcRepo(uriBase)) {
			int iIndexOf = uriBase.indexOf("repository"); //$NON-NLS-1$
			if (iIndexOf >= 0) {
				uri = uriBase.substring(0, iIndexOf) + "e2ei/11/" + buildNameVersion + empowerJarsDir;
			}
		} else if (RepoUtils.isCceRepo(uriBase) || RepoUtils.isRepoLocal(uriBase)) {
			// For local and CCE repositories, jars sit under "/install/jars/" only when the file
			// URI points at an installation.
			if (isInstallationRepo(uriBase))
				uri = uriBase + "/install/jars/"; //$NON-NLS-1$
			else
				uri = uriBase + "/jars/"; //$NON-NLS-1$
		}

		try {
			uriRemoteJar = Utils.normalizeAsUri(uri);
			uriRemoteJar = URI.create(uriRemoteJar.toString() + jarFileName);
		} catch (IOException | URISyntaxException e) {
			Utils.logException("Cannot make URI: " + uri, e);
		}
		return uriRemoteJar;
	}

	private boolean isInstallationRepo(String uriBase) {
		logger.trace("isInstallationRepo()uriBase = " + uriBase);

		// Only file: URIs can be installations. Remote locations return false without being
		// parsed.
		if (!uriBase.startsWith("file:"))
			return false;

		URI uri;
		try {
			uri = new URI(uriBase);
		} catch (URISyntaxException e1) {
			Utils.logException(e1.getMessage(), e1, logger);
			return false;
		}

		return isURIInstallationRepo(uri);
	}

	/**
	 * Creates Src URI path to the BM file.
	 *
	 * @param baseUri
	 *            - Base URI.
	 * @param bmName
	 *            - BM name. Pass module name to this parameter.
	 * @param buildNameVersion
	 *            - build name and version of the product the BM belongs to.
	 * @return BM URI relative to the baseUri dir.
	 */
	protected URI getSrcBmUri(String baseUri, String bmName, String buildNameVersion) {
		URI bmRemoteUri = null;
		String uri = baseUri;
		String fileName = null;
		if (RepoUtils.isSdcRepo(baseUri)) {
			int iIndexOf = baseUri.indexOf("repository"); //$NON-NLS-1$
			// Unlike the jar variant, a "repository" found at index 0 counts as absent here and
			// yields null.
			if (iIndexOf > 0) {
				uri = baseUri.substring(0, iIndexOf) + "e2ei/11/" + buildNameVersion + "/bms/";
				fileName = bmName + ".zip";
			} else {
				return null;
			}
		} else if (RepoUtils.isRepoLocal(baseUri) || RepoUtils.isCceRepo(baseUri)) {
			uri = baseUri + "/bms/";
			// Local and CCE BM files are flat, named "e2ei,11,<build>,<bm>.zip" inside "/bms/",
			// while SDC keeps them under a per-build directory. If the repository type matches
			// neither, fileName stays null and the name ends in "null".
			fileName = "e2ei,11," + buildNameVersion + "," + bmName + ".zip";

		}
		try {
			bmRemoteUri = Utils.normalizeAsUri(uri);

			// The file name is appended to the normalized directory URI as plain text, so the
			// directory form is expected to end in a slash.
			bmRemoteUri = URI.create(bmRemoteUri.toString() + fileName);
		} catch (IOException | URISyntaxException e) {
			Utils.logException("Cannot make URI: " + uri, e);
		}
		return bmRemoteUri;
	}

	/**
	 * Given a BM name the method determines the the URI of the remote bm. It
	 * works for local installation repo as well.
	 *
	 * @param bmName
	 *            name of the Bm to find.
	 * @param iu
	 *            IU that describes the product the source bm will found
	 * @return
	 */
	public URI getBmUri(String bmName, IInstallableUnit iu) {
		return getBmUri(getLocation().toString(), bmName, iu);
	}

	/**
	 * Given a BM name, build nae version the method determines the the URI of
	 * the remote bm. It works for local installation repo as well.
	 *
	 * @param uriBase
	 *            URI of the repository contains the file
	 * @param bmName
	 *            name of the Bm to find
	 * @param iu
	 *            installable unit (version)
	 * @return
	 */
	private URI getBmUri(String uriBase, String bmName, IInstallableUnit iu) {
		return getBmUri(uriBase, bmName, ProductUtils.getBuildNameVersion(iu));
	}

	/**
	 * Given a BM name, build nae version the method determines the the URI of
	 * the remote bm. It works for local installation repo as well.
	 *
	 * @param uriBase
	 *            URI of the repository contains the file
	 * @param bmName
	 *            name of the Bm to find
	 * @param buildNameVersion
	 *            build name and version
	 * @return
	 */
	private URI getBmUri(String uriBase, String bmName, String buildNameVersion) {
		URI uriBmRemoteUri = null;
		if (RepoUtils.isSdcRepo(uriBase)) {
			int iIndexOf = uriBase.indexOf("repository"); //$NON-NLS-1$
			if (iIndexOf > 0)
				uriBmRemoteUri = URI.create(uriBase.substring(0, iIndexOf) + "e2ei/11/" + buildNameVersion + "/bms/" + bmName + ".zip"); //$NON-NLS-1$
			else
				return null;
		} else if (RepoUtils.isRepoLocal(uriBase) || RepoUtils.isCceRepo(uriBase)) {
			// Chooses the directory by the isInstalledRepo flag, which prepareProductsBmsAndJars
			// sets, and not by looking at the URI as getSrcJarUri does.
			if (isInstalledRepo) {
				uriBmRemoteUri = URI.create(uriBase + "/install/bms/" + "e2ei,11," + buildNameVersion + "," + bmName + ".zip"); //$NON-NLS-1$
			} else {
				uriBmRemoteUri = URI.create(uriBase + "/bms/" + "e2ei,11," + buildNameVersion + "," + bmName + ".zip"); //$NON-NLS-1$
			}
		}
		return uriBmRemoteUri;
	}

	/**
	 * Returns to full Uri of the given jar in the respective repository.
	 *
	 * @param jarName
	 *            Name of the jar to search
	 * @param iiu
	 *            Installable product unit with description for the product the
	 *            jar belongs to.
	 * @return
	 */
	public URI getJarUri(String jarName, IInstallableUnit iiu) {
		return getJarUri(getLocation().toString(), jarName, iiu);
	}

	/**
	 * Computes the URI of any jar file regardless its type i.e. it does not
	 * treat installer jars as special jar files.
	 *
	 * @param strUriBase
	 *            remote URI of the platform
	 * @param strJarName
	 *            name of the jar to be found
	 * @param iuProduct
	 *            description of the product the jar belongs to
	 * @return a remote URI of the jar or <code>null</code> if not jar found
	 */
	protected URI getJarUri(String strUriBase, String strJarName, IInstallableUnit iuProduct) {
		return getJarUri(strUriBase, strJarName, ProductUtils.getBuildNameVersion(iuProduct));
	}

	/**
	 * Computes the URI of any jar file regardless its type i.e. it does not
	 * treat installer jars as special jar files.
	 *
	 * @param strUriBase
	 *            remote URI of the platform
	 * @param strJarFileName
	 *            name of the jar to be found
	 * @param strBuildNameVersion
	 *            build name and version to identify the product the jar belongs
	 *            to
	 * @return a remote URI of the jar or <code>null</code> if not jar found
	 */
	protected URI getJarUri(String strUriBase, String strJarFileName, String strBuildNameVersion) {
		URI uriJar = null;
		if (RepoUtils.isSdcRepo(strUriBase)) {
			int iIndexOf = strUriBase.indexOf("repository"); //$NON-NLS-1$
			if (iIndexOf >= 0)
				uriJar = URI.create(strUriBase.substring(0, iIndexOf) + "e2ei/11/" + strBuildNameVersion + "/jars/" + strJarFileName);
		} else if (RepoUtils.isCceRepo(strUriBase) || RepoUtils.isRepoLocal(strUriBase)) {
			if (isInstalledRepo()) {
				// Local jar names are passed without an extension and get ".jar" here. SDC names
				// are used exactly as given.
				uriJar = URI.create(strUriBase + "/install/jars/" + strJarFileName + ".jar");
				logger.trace("Found jars: " + uriJar);
			} else {
				uriJar = URI.create(strUriBase + "/jars/" + strJarFileName + ".jar");
			}
		}
		return uriJar;
	}

	protected boolean isInstalledRepo() {
		return isInstalledRepo;
	}

	/**
	 * Determines the language pack products of the product.
	 * 
	 * @param product
	 *            single product
	 * @param mon
	 *            progress monitor passed to the query
	 * @return a collection with language pack products. The collection cannot
	 *         be <code>null</code> and may be <code>empty</code>
	 */
	@Override
	@Deprecated
	public Collection<Product> getLanguagePacks(Product product, IProgressMonitor mon) {
		return getLanguagePacksOld(getLanguagePack(product.getUnit(), mon).toSet());
	}

	@Override
	@Deprecated
	public Collection<Product> getLanguagePacks(IProgressMonitor monitor) {
		return getLanguagePacksOld(getAllLanguagePacks());
	}

	@Override
	public Set<ProductLP> getLanguagePacks() {
		// Only language packs that support the platform the user asked for are returned; when
		// requestedPlatform is unset, the result depends on hasOSPlatformSupport.
		return getLanguagePacks(getAllLanguagePacks()).stream().filter(product -> product.hasOSPlatformSupport(requestedPlatform)).collect(Collectors.toSet());
	}

	@Override
	public Set<ProductLP> getLanguagePacks(Product product) {
		return getLanguagePacks(getLanguagePack(product.getUnit(), new NullProgressMonitor()).toSet());
	}

	private Set<ProductLP> getLanguagePacks(Collection<IInstallableUnit> lpIus) {
		final Set<ProductLP> lps = new HashSet<>();

		if (lpIus != null) {
			// IUs that do not map to a ProductLP are dropped. A null query result gives an empty
			// set.
			lps.addAll(lpIus.stream().map(this::getProductFromIU).filter(lp -> lp instanceof ProductLP).map(lp -> (ProductLP) lp).collect(Collectors.toSet()));
		}
		return lps;
	}

	@Deprecated
	private Set<Product> getLanguagePacksOld(Collection<IInstallableUnit> lpIus) {
		Set<Product> lps = new HashSet<>();

		if (lpIus != null) {
			lps.addAll(lpIus.stream().map(this::getProductFromIU).filter(product -> product instanceof ProductLP).collect(Collectors.toSet()));
		}
		return lps;
	}

	/**
	 * Queries the repository for right language packs.
	 * 
	 * @param iu
	 *            the product iu whose language pack(s) we need to fetch.
	 * @param mon
	 *            progress monitor passed to the query
	 * 
	 * @return set with language pack ius that fit for the product or null if
	 *         the query fails
	 */
	public IQueryResult<IInstallableUnit> getLanguagePack(IInstallableUnit iu, IProgressMonitor mon) {
		IQueryResult<IInstallableUnit> result = null;
		try {
			// The match uses the id without its prop-IU suffix, and the parent or attached-to
			// property must end with "/" followed by that id.
			String id = StringUtils.removePropIUSuffix(iu.getId());
			String newQuery = String.format(
					"select(x | x.id ~= /*%s/ && x.properties['flags'] ~= /*LanguagePackType*/ && (x.properties['parentProductCanonicalId'] ~= /*\\/%s/ || x.properties['attachedToRegexp'] ~= /*\\/%s/))",
					".prop.iu", id, id);
			IQuery<IInstallableUnit> query = QueryUtil.createQuery(newQuery, new Object[0]);
			result = metadataRepository.query(query, mon);
		} catch (Exception e) {
			logger.error("Couldn't query language packs " + "Reason: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Loads the meta data repository from the given source location.
	 *
	 * @param uriSrcRepoLocation
	 *            source repository location
	 * @throws ProvisionException
	 *             if an error occurs during load
	 */
	public void loadMetaRepo(URI uriSrcRepoLocation, IProgressMonitor mon) throws ProvisionException, OperationCanceledException {
		metadataRepository = metadataRepoManager.loadRepository(uriSrcRepoLocation, mon);
	}

	/**
	 * Loads the artifacts repository from the respective source location.
	 *
	 * @param uriSrcRepoLocation
	 *            source repository location
	 * @throws ProvisionException
	 *             if an error occurs during load
	 */
	public void loadArtRepo(URI uriSrcRepoLocation, IProgressMonitor mon) throws ProvisionException {
		artifactRepository = artifactRepoManager.loadRepository(uriSrcRepoLocation, mon);
	}

	@Override
	public boolean isLocal() {
		return isLocal;
	}

	@Override
	public boolean isManagedNodeRepo() {
		return false;
	}

	@Override
	public boolean isInternal() {
		// Internal and production are mutually exclusive for the same non-local SDC location, and
		// the host decides which one applies.
		return !isLocal() && Utils.isUriSdcRepo(getLocation().toString()) && !Utils.isProductionServer(StringUtils.getHostOfLocation(getLocation()));
	}

	@Override
	public boolean isPublished() {
		return Utils.isPublished(getLocation());
	}

	@Override
	public boolean isProduction() {
		return !isLocal() && Utils.isUriSdcRepo(getLocation().toString()) && Utils.isProductionServer(StringUtils.getHostOfLocation(getLocation()));
	}

	/**
	 * Copies given products from the given source together with required
	 * dependencies. For the backward compatibility this method invokes
	 * {@link #copyProducts(ProductRepository, Collection, boolean, String[], IProgressMonitor)}
	 * with the current platform parameter.
	 * 
	 * @param source
	 *            the {@link ProductRepository} to copy from
	 * @param products
	 *            the collection of {@link Product}s to be copied
	 * @param includeDependencies
	 *            flag that indicated by if required dependency IUs should be
	 *            copied
	 * @param monitor
	 *            progress monitor.
	 * @return the status of the operation
	 * @throws ProvisionException
	 * @throws OperationCanceledException
	 * @throws IOException
	 */
	public IStatus copyProducts(ProductRepository source, Collection<Product> products, boolean includeDependencies, IProgressMonitor monitor) throws ProvisionException, OperationCanceledException, IOException {
		return copyProducts(source, products, includeDependencies, new String[] { installerService.getCurrentOSPlatformString() }, monitor);
	}

	/**
	 * @throws ProvisionException
	 * @throws OperationCanceledException
	 * @throws IOException
	 */
	@Override
	public IStatus copyProducts(ProductRepository source, Collection<Product> products, Collection<Product> excludeProducts, boolean includeDependencies, String[] osPlatforms, IProgressMonitor monitor) throws ProvisionException, OperationCanceledException, IOException {
		Utils.notNull(source, "source");
		// An empty or null platform list falls back to this repository's own platform, so
		// osPlatforms[0] is always defined from here on.
		if (osPlatforms == null || osPlatforms.length == 0) {
			osPlatforms = new String[] { getPlatform() };
		}
		// A platform mismatch with the request or the source is only logged, and the copy goes on
		// with osPlatforms[0] as the platform used for filtering.
		if (!osPlatforms[0].equals(getPlatform())) {
			logger.error("Destination repository platform " + getPlatform() + " do not match requested platform " + osPlatforms[0]);
		}
		if (!getPlatform().equals(source.getPlatform())) {
			logger.error("Destination repository platform " + getPlatform() + " do not match source platform " + source.getPlatform());
		}

		// Check if the repository is local or not
		if (!isLocal) {
			String strMessage = String.format("Mirroring into remote '%s' (non-modifiable) repository is not possible.", getLocation());
			logger.error(strMessage);
			return new Status(IStatus.ERROR, "com.zallador.plm.sd.platform.repository", strMessage);
		}
		if (includeDependencies) {
			// check if already mirrored
			if (alreadyMirroredProductIus(products, osPlatforms)) {
				return new Status(IStatus.OK, getPluginId(), "The IUs are already in the repo: " + products);
			}

			Set<Product> productsToBeValidated = products != null ? new HashSet<>(products) : new HashSet<>();
			Set<String> missingDependencies = validateDependencies(source, productsToBeValidated);
			if (CollectionUtils.isNotNullAndEmpty(missingDependencies)) {
				// Missing dependencies are tolerated only when every one of them is named among
				// the excluded products. With no exclusion list, any missing dependency ends the
				// copy.
				if (excludeProducts == null || !ProductUtils.isExcludedProductsContainsAllMissingDependencies(ProductUtils.convertAndGetProductNames(excludeProducts), missingDependencies)) {
					return handleMissingDependency(source, missingDependencies);
				}
			}
		}
		URI uriSrcRepoLocation = source.getLocation();
		logger.trace("copyProducts() source repository URI = " + uriSrcRepoLocation);

		if (monitor != null && monitor.isCanceled()) {
			return new Status(IStatus.CANCEL, "com.zallador.plm.sd.platform.repository", "Canceled before modifying destination repository.");
		}

		SubMonitor subMonitor = SubMonitor.convert(monitor, 1000);
		try {
			// The p2.index file is mirrored before any IUs, and it is the first write to the
			// destination. A failure here returns before the backup exists.
			RepoUtils.mirrorP2IndexFile(uriSrcRepoLocation, location, this.getPlatform(), subMonitor.split(1));
		} catch (FileNotFoundException | URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), String.format("Cannot mirror p2.index file. Reason %s", e.getMessage()), e);
		}

		Collection<IInstallableUnit> srcProductIusToCopy = new HashSet<>();
		if (products != null) {
			Set<Product> notSupportedProducts = new HashSet<>();
			for (Product p : products) {
				// Products already in this repository for the requested platforms are skipped, and
				// they are not checked for platform support.
				if (contains(p, osPlatforms, null)) {
					logger.trace("Skip available local IU = " + p);
					continue;
				}
				if (!p.hasOSPlatformSupport(osPlatforms[0])) {
					notSupportedProducts.add(p);
				}
				srcProductIusToCopy.add(p.getUnit());
			}
			// Show error if some product does not support requested platform.
			if (!notSupportedProducts.isEmpty()) {
				String msg = String.format("Product(s) %s does not support the requested platform %s", notSupportedProducts.stream().map(Product::getInternalId).collect(Collectors.joining()), osPlatforms[0]);
				logger.error(msg);
				return new Status(IStatus.ERROR, getPluginId(), msg);
			}
			logger.debug("Products to mirror {}", srcProductIusToCopy);
		}

		Collection<IInstallableUnit> productsToInstall;
		if (includeDependencies) {
			// Query the Metadata Repository for the dependencies of the products
			// to be copied
			ResultStatus<Collection<IInstallableUnit>> stat = handleProductsList(srcProductIusToCopy, osPlatforms, null, source.getMetadataRepository());
			if (!stat.isOK()) {
				return stat;
			}
			productsToInstall = stat.getIus();
			IStatus collectedStatus = null;
			// A dependency resolution that yields nothing is reported as success, with separate
			// "no IUs" and "no BMs" child statuses.
			if (CollectionUtils.isNullOrEmpty(productsToInstall)) {
				collectedStatus = new CollectedStatus("com.zallador.plm.sd.repository", Status.OK, "No products to mirror.", //
						new IStatus[] { new Status(Status.OK, "com.zallador.plm.sd.repository", "No IUs to mirror"), //
								new Status(Status.OK, "com.zallador.plm.sd.repository", "No BMs to mirror") });
				return collectedStatus;
			}
		} else {
			productsToInstall = srcProductIusToCopy;
		}

		if (productsToInstall.isEmpty()) {
			return new Status(IStatus.OK, getPluginId(), "Nothing to copy. Local repository is up to date.");
		}

		// The backup is taken only after all early returns, so calls that change nothing do not
		// pay for a copy; deleteOnExit is the fallback cleanup for the temp directory.
		File backupDir = FileUtils.createTempDir("sdrepobackup", "");
		backupDir.deleteOnExit();

		IStatus status = createBackup(backupDir);
		if (!status.isOK()) {
			return status;
		}

		// The newest "CustomInstall.prop.iu" unit is added after the empty checks, so it never
		// makes a copy happen by itself but always rides along with a non-empty request.
		List<IInstallableUnit> latestInstallerProductIu = getProductIuWithLatestVersion("CustomInstall.prop.iu", source.getMetadataRepository(), new NullProgressMonitor());
		productsToInstall.addAll(latestInstallerProductIu);

		// Products that are always selected are added only when this repository does not serve an
		// installation.
		if (!isUsedForInstallation) {
			listAlwaysSelectedProducts(source.getMetadataRepository(), new NullProgressMonitor()).map(IQueryResult::toSet).ifPresent(productsToInstall::addAll);
		}

		String currentPlatform = osPlatforms[0];

		// Products are resolved through the source repository, and any already present locally for
		// the first requested platform are dropped, so a re-run copies only what is missing.
		Set<Product> allProductsToInstall = productsToInstall.stream().map(source::getProductFromIU).filter(p -> !contains(p, new String[] { currentPlatform }, subMonitor)).collect(Collectors.toSet());

		if (excludeProducts != null) {
			allProductsToInstall.removeAll(excludeProducts);
		}

		// Platform support is checked again here because the installer unit, the always-selected
		// products and the resolved dependencies were added after the earlier per-product check
		// and may not support the platform.
		allProductsToInstall = allProductsToInstall.stream().filter(p -> p.hasOSPlatformSupport(currentPlatform)).collect(Collectors.toSet());
		// Check if there are products to download in the end after the filter
		if (allProductsToInstall.isEmpty()) {
			return new Status(IStatus.OK, getPluginId(), "Nothing to copy. Local repository is up to date.");
		}

		logger.info("### Downloading the following products: ###");
		allProductsToInstall.stream().map(p -> p.getDisplayName() + ' ' + p.getInternalVersion()).forEach(logger::info);

		// Check disk space for current operations: copy from remote repository and
		// install products
		long totalProductsSize = ProductRepositoryUtils.getTotalProductsSize(allProductsToInstall);

		// Free space is checked against the total product size once for preparing. It is counted a
		// second time only when the same products will also be installed from this repository.
		OperationsDiskSpaceManager odsm = new OperationsDiskSpaceManager(FileUtils.getUsableSpace(Paths.get(getLocation()), new Settings(), logger));
		odsm.addOperation("prepare", totalProductsSize);
		odsm.addOperation("installProducts", isUsedForInstallation ? totalProductsSize : 0);

		IStatus operationsDiskSpaceStatus = odsm.getOperationsDiskSpaceStatus();

		if (!operationsDiskSpaceStatus.isOK()) {
			logger.error(operationsDiskSpaceStatus.toString());
			return operationsDiskSpaceStatus;
		}

		long startMillis = System.currentTimeMillis();

		subMonitor.setTaskName(String.format("Downloading %d products. Total %s", allProductsToInstall.size(), FileUtils.byteCountToDisplaySize(totalProductsSize)));

		// Mirror all the IUs
		status = copyIUs((ProductRepositoryImpl) source, allProductsToInstall, osPlatforms, subMonitor.split(300));
		// Any failure in the IU, BM or jar copy rolls the repository back to the backup taken
		// before the first write, so the copies stay in this order behind one backup.
		if (!status.isOK())
			return restoreFromBackup(status, backupDir);

		// ratio[0] and ratio[1] are the BM and jar shares of the 700 ticks, derived from the
		// summed build-module and jar-file sizes.
		int[] ratio = ProductRepositoryUtils.calculateBmsJarsSizeRation(ProductUtils.getBuildModulesSize(allProductsToInstall), 
				ProductUtils.getJarFilesSize(allProductsToInstall), 700);
		
		// Mirror all the BMs, which are product related.
		status = copyBMs(source, allProductsToInstall, subMonitor.split(ratio[0]));
		if (!status.isOK())
			return restoreFromBackup(status, backupDir);

		// Mirror all the Jars, which are product related.
		status = copyJars(source, allProductsToInstall, subMonitor.split(ratio[1]));
		if (!status.isOK())
			return restoreFromBackup(status, backupDir);

		// The return value is not checked, so this step cannot trigger a restore and does not
		// affect the returned status.
		downloadDistManJarFile(allProductsToInstall, source, subMonitor);

		updateRepositorySupportedPlatforms(osPlatforms);

		// Save runs before refresh so that the reloaded state reflects the newly copied units and
		// the updated platform list.
		save();
		refresh(null);
		dumpSupportedPlatforms();
		long stopMillis = System.currentTimeMillis();

		// Statistics are kept only for downloads from a production source. Under SPM they are
		// sent; otherwise a key=value file in the install directory is overwritten. A write
		// failure is logged and does not change the result.
		if (status.isOK() && source.isProduction()) {
			if (Utils.isStartedFromSPM(getClass())) {
				sendProductStatistic(startMillis, stopMillis, totalProductsSize, source, allProductsToInstall);
			} else {
				try {
					// downloadStats are written as key=value lines
					String downloadStats = "startMillis=" + startMillis + System.lineSeparator() + "stopMillis=" + stopMillis + System.lineSeparator() + "totalProductsSize=" + totalProductsSize + System.lineSeparator();
					File installDir = new File(installerAccess.getInstallDir());
					FileUtils.mkdirs(installDir);
					File downloadStatisticsFile = new File(installDir, "ProvisioningDownloadStatistics.txt");
					if (!downloadStatisticsFile.exists())
						downloadStatisticsFile.createNewFile();
					Files.write(Paths.get(downloadStatisticsFile.getAbsolutePath()), downloadStats.getBytes());
					logger.info("File ProvisioningDownloadStatistics.txt is created successfully in " + installDir.getAbsolutePath());
				} catch (IOException e) {
					logger.warn("Cannot write provisioning statistics in ProvisioningDownloadStatistics file.", e);
				}
			}
		}

		return status;
	}

}
