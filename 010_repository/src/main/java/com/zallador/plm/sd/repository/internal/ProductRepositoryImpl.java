package com.zallador.plm.sd.repository.internal;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.ServiceAccess;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Feature;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;

/**
 * This class represents the products-repositories of the SD. Instances of this
 * class are associated with URI location of a physical repository (see
 * {@link IMetadataRepository}). The product repository is described by a
 * descriptor ({@link ProductRepositoryDescriptor}). The products are
 * represented by objects of {@link Product} type.
 */
public class ProductRepositoryImpl extends AbstractProductRepository {
	private static final String COMPS = "comps/";
	private static final String SUPPORTED_PLATFORMS = "supportedPlatforms";
	private static final String Q_LIST_UNITS = "select(x | x.id ~= /*.prop.iu/)";
	private static final String Q_LIST_ALL_UNITS = "select(x | x.id ~= /*/)";
	private static final String Q_LIST_FEATURE_PLACEHOLDER = "select(x | x.id ~= /*%s/)"; 
	private static final String SD_REPO_BACKUP = "sdrepobackup";
	private static final String CUSTOM_INSTALL_PROP_IU = "CustomInstall.prop.iu";
	public static final String COLLIDING_PREFIX = "colliding.";
	private static final String DOT_ZIP = ".zip";
	/**
	 * The name of the property which denotes that a given unit has one or more .jar files.
	 */
	public static final String JARS_PROP_NAME = "jars";
	/**
	 * If existent it designates that the product has a resourceBundle.properties file
	 */
	
	public static final String RESOURCE_BUNDLE_PROP_NAME = "resourceBundle";	
	protected static final String ARTIFACTS_JAR = "artifacts.jar"; 
	protected static final String CONTENT_XML = "content.xml"; 
	protected static final String CONTENT_JAR = "content.jar";
	protected static final String SUBDIR_PROP = "subdir";
	protected static final String DUE_TO_HIST_PREFIX = "e2ei,11,";
	protected static final String BMV_TAG = "_BMV";
	protected static final String ALL_PLATFORMS = "/allPlatforms";

	// Matches a comma separated platform list that contains ALL as one of its entries.
	protected static final String ALL_OS_PLATFORMS_REG_EXP =
		"(?:.*,ALL,.*)|(?:^ALL,.*$)|(?:^.*[,]*ALL$)";
	protected static final String ALL_OS_PLATFORM = "ALL";
	protected static Logger logger = LoggerFactory
			.getLogger(ProductRepositoryImpl.class);
	protected boolean isAppendingCache;
	protected BundleContext bc;
	protected IInstallerAccess installerAccess;
	protected InstallerService installerService;
	protected Map<String, String> properties;
	protected final static String COLLIDING_IUS_PROP_NAME = "collidingIus";
	public static final String PIPE_SEPARATOR = "|";
	// Data members
	private boolean isInstalledRepo; // Is this repository located at $SAG
	private boolean isUsedForInstallation;
	private String requestedPlatform;

	/**
	 * Temporary files are collected here for later removal by code that owns this repository.
	 */
	protected List<File> tempFiles = new ArrayList<>();

	private ProductRepositoryMirrorRepos productRepositoryMirror;
	private IProvisioningCommon provCommon;

	private File fileLocation;

	/**
	 * Replaced in the constructor with the ids read from the bundled resource; the empty set only
	 * exists until then.
	 */
	private Set<String> unsupportedProducts = new HashSet<>();

	private ProductRepositoryProperties repositoryProperties = new ProductRepositoryProperties();

	protected TYPE type;

	/**
	 * The labels are what toString() returns, so they are the text shown for each repository type,
	 * not the constant names.
	 */
	public enum TYPE {
		LOCAL("Local"), REMOTE_PRODUCTION("Production"), REMOTE_PUBLISHED(
				"Published"), REMOTE_INTERNAL("Internal");

		private String label;

		private TYPE(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public ProductRepositoryImpl(String name, URI location, String requestedPlatform,
			IProvisioningAgent provisioningAgent, BundleContext bundleContext,
			Map<String, String> properties, InstallerService installerService) throws ProvisionException {
		Utils.notNull(location, "location");
		this.installerService = installerService;
		this.installerAccess = installerService.getInstallerAccess();
		this.bc = bundleContext;
		this.location = location;
		this.name = name != null ? name : ""; 
		this.properties = properties;

		// Utils.validatePlatform returns null for a platform it does not accept, and the check
		// below relies on that to fall back to the platform the installer reports for the current
		// machine.
		this.requestedPlatform = Utils.validatePlatform(requestedPlatform);
		// Fall back to the current platform when the requested one is not valid
		if (this.requestedPlatform == null) {
			this.requestedPlatform = installerService.getCurrentOSPlatformString();
		}
		


		// Without a caller-supplied agent, a new one is created from the OSGi provider service,
		// and both repository managers are then taken from whichever agent is in use.
		this.theAgent = provisioningAgent != null ? provisioningAgent
				: getProvisioningAgentProvider().createAgent(null);
		this.metadataRepoManager = (IMetadataRepositoryManager) theAgent.getService(
				IMetadataRepositoryManager.SERVICE_NAME);
		this.artifactRepoManager = (IArtifactRepositoryManager) theAgent.getService(
				IArtifactRepositoryManager.SERVICE_NAME);

			
		// Only local repositories get a fileLocation, so getFileLocation() and the $SAG check in
		// checkInstalledRepo() apply to local repositories alone; a remote location is only
		// normalized.
		if (RepoUtils.isRepoLocal(location)) {
			isLocal = true;
			fileLocation = URIUtil.toFile(this.location);
		} else {
			try {
				location = Utils.normalizeAsUri(location.toString());
			} catch (IOException | URISyntaxException e) {
				Utils.logException(e.getMessage(), e, logger);
				// A malformed remote location ends construction here, wrapped as a
				// ProvisionException.
				throw new ProvisionException("Exception: " + e.getMessage(), e);
			}
		}

		// Boolean.valueOf returns false for null or for any text other than "true", so a missing
		// map or a missing key both mean the repository is not used for installation.
		this.isUsedForInstallation = Boolean.valueOf((properties != null) ? properties
				.get("isUsedForInstallation") : "false");
		setLoaded(false);
		// The descriptor is filled only after isLocal and the final platform are known, because it
		// records both.
		this.descriptor = new ProductRepositoryDescriptorImpl();
		descriptor.setName(name);
		descriptor.setLocation(location);
		descriptor.setProperties(properties);
		descriptor.setRemote(!isLocal);
		descriptor.setProduction(isProduction());
		descriptor.setPlatform(this.requestedPlatform);
		// The mirror helper is given this partly built instance, so it must come after the
		// descriptor and managers are set.
		this.productRepositoryMirror = new ProductRepositoryMirrorRepos(this);
		// This must run after fileLocation is set, because the check reads it for local
		// repositories.
		this.checkInstalledRepo();
		this.unsupportedProducts = ProductRepositoryUtils.readUnsupportedProductsResource();
	}

	public IProvisioningAgentProvider getProvisioningAgentProvider() {
		return ServiceAccess.instance().get(this.getClass(),
				IProvisioningAgentProvider.class);
	}

	/**
	 * 
	 * @param name
	 *            - the name of the repository
	 * @param location
	 * @param platform
	 *            may be null
	 * @throws ProvisionException
	 */
	public ProductRepositoryImpl(String name, URI location, String platform,
			InstallerService installerService) throws ProvisionException {
		this(name, location, platform, null, null, installerService);
	}
	
	
	public ProductRepositoryImpl(String name, URI location, String platform,
			IProvisioningAgent provisioningAgent, Map<String, String> properties,
			InstallerService installerService) throws ProvisionException {
		this(name, location, platform, provisioningAgent, null, properties,
				installerService);
	}

	/**
	 * Reads the supported platforms and the release from the metadata
	 * repository and passes the release on to the artifact repository.
	 */
	void init() {
		IMetadataRepository metadataRepository = this
				.getMetadataRepository();
		if (metadataRepository != null) {
			getRepositoryProperties().setSupportedPlatforms(
					StringUtils.convertCSVtoSet(metadataRepository.getProperty(SUPPORTED_PLATFORMS)));
			getRepositoryProperties().setRelease(
					metadataRepository.getProperty("release"));
		}
		// The release read above is copied into the artifact repository properties. When no
		// metadata repository is available, whatever release was stored earlier is written
		// instead, which may be null.
		IArtifactRepository artRepo = this.getArtifactRepository();
		if (artRepo != null) {
			artRepo.getProperties().put("release", this.getRelease());
		}
	}

	/**
	 * Creates/writes "p2.index" file to the provided <code>location</code>.
	 * 
	 * @param location
	 * @throws IOException
	 */
	protected static void createP2Index(URI location) throws IOException {
		// p2.index sits directly in the repository directory; missing parent directories are
		// created, and an existing file is overwritten.
		File p2Index = new File(new File(location), "p2.index");
		if (!p2Index.exists() && !p2Index.getParentFile().exists()) {
			if (!p2Index.getParentFile().mkdirs()) {
				throw new IOException("Cannot create path to file "
						+ p2Index.getAbsolutePath() + '.');
			}
		}
		try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(p2Index), Charset.forName("UTF-8"))) {
			try (BufferedWriter out = new BufferedWriter(fileWriter)) {
				out.write("version = 1\n");
				// The Java literal writes a backslash before the exclamation mark, which escapes
				// it in properties-file syntax. A trailing "!" in a factory order tells p2 to try
				// only the listed formats, so only the product-specific metadata and artifact
				// files are looked up.
				out.write("metadata.repository.factory.order = sagMetadata.xml,\\!\n");
				out.write("artifact.repository.factory.order = sagProducts.xml,\\!\n");
				out.flush();
			}
		}
	}

	/**
	 * Returns true when the URI maps to no file or to a path that does not exist yet, meaning a
	 * new repository can be created there.
	 */
	protected static boolean ensureClean(URI uri) {
		File dir = URIUtil.toFile(uri);
		return FileUtils.isNullOrDoesntExist(dir);
	}

	@Override
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * Both repositories share one location and name; a failure in the second call leaves the
	 * metadata repository already created.
	 */
	public void createRepos(String name, URI location)
			throws ProvisionException {
		metadataRepository = metadataRepoManager.createRepository(
				location, name,
				"com.zallador.plm.sd.repository.productMetadataRepository",
				null);
		artifactRepository = artifactRepoManager.createRepository(
				location, name,
				"com.zallador.plm.sd.repository.productArtifactRepository",
				null);

	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public URI getLocation() {
		return location;
	}

	@Override
	public void setCachePolicy(boolean append) {
		isAppendingCache = append;
	}

	@Override
	public boolean getCachePolicy() {
		return isAppendingCache;
	}

	@Override
	public IQueryResult<IInstallableUnit> listProducts() {
		return listProducts(metadataRepository);
	}

	public IQueryResult<IInstallableUnit> listProducts(
			IMetadataRepository metaRepository) {
		return listProducts(metaRepository, null);
	}

	public IQueryResult<IInstallableUnit> listProducts(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			// Lists product units whose id ends in ".prop.iu" but leaves out language packs,
			// unlike listAllProducts, which keeps them. Any failure is logged and yields null, not
			// an empty result.
			res = metaRepository.query(QueryUtil.createQuery("select(x | x.id ~= /*.prop.iu/ && !(x.properties['flags'] ~= /*LanguagePackType*/))"), mon);
		} catch (Exception e) {
			Utils.logException("Cannot list products.", e, logger);
		}
		return res;
	}

	public IQueryResult<IInstallableUnit> listAllProducts() {
		return listAllProducts(metadataRepository);
	}

	public IQueryResult<IInstallableUnit> listAllProducts(
			IMetadataRepository metaRepository) {
		return listAllProducts(metaRepository, null);
	}

	public IQueryResult<IInstallableUnit> listAllProducts(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			// Uses the same query as listUnits, so language packs are included; null is returned
			// on failure.
			res = metaRepository.query(QueryUtil.createQuery(Q_LIST_UNITS), mon);
		} catch (Exception e) {
			Utils.logException("Cannot list products.", e, logger);
		}
		return res;
	}

	private Optional<IQueryResult<IInstallableUnit>> listAlwaysSelectedProducts(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			res = metaRepository
					.query(QueryUtil.createQuery("select(x | x.id ~= /*.prop.iu/ && (x.properties['flags'] ~= /*AlwaysSelectedType*/))"),
							mon);
		} catch (Exception e) {
			Utils.logException("Cannot list products.", e, logger);
		}
		// Unlike the other list methods, a failed query is reported as an empty Optional instead
		// of null.
		return Optional.ofNullable(res);
	}

	@Override
	public IQueryResult<IInstallableUnit> listUnits() {
		return listUnits(metadataRepository);
	}

	public IQueryResult<IInstallableUnit> listUnits(
			IMetadataRepository metaRepository) {
		return listUnits(metaRepository, null);
	}

	public IQueryResult<IInstallableUnit> listUnits(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			res = metaRepository.query(QueryUtil.createQuery(Q_LIST_UNITS), mon);
		} catch (Exception e) {
			Utils.logException("Cannot list units ", e, logger);
		}
		return res;
	}
	
	public IQueryResult<IInstallableUnit> listAllUnits(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			// Matches every unit id, not only product units.
			res = metaRepository.query(QueryUtil.createQuery(Q_LIST_ALL_UNITS), mon);
		} catch (Exception e) {
			Utils.logException("Cannot list units ", e, logger);
		}
		return res;
	}
	
	@Override
	public Set<Feature> getFeature(String featureId, IProgressMonitor mon) {
		Set<Feature> features = new HashSet<>();

		try {
			// A bare id is widened to the p2 feature group form, so "abc" becomes
			// "abc.feature.group", while "abc.feature.group" is kept as is.
			if (!featureId.endsWith(".group")) {
				featureId = featureId + ".feature.group";
			}
			// The id is inserted into the pattern unescaped and the pattern has a leading
			// wildcard, so any unit whose id ends with this text matches.
			String query = String.format(Q_LIST_FEATURE_PLACEHOLDER, featureId);
			IQueryResult<IInstallableUnit> res = getMetadataRepository()
					.query(QueryUtil.createQuery(query), mon);
			// A null featureId or a failed query is caught below, and the caller gets an empty
			// set.
			features.addAll(res.toSet().stream().map(FeatureImpl::new).collect(Collectors.toSet()));
		} catch (Exception e) {
			Utils.logException("Cannot list features ", e, logger);
		}
		return features;
	}
	
	@Override
	public Set<Feature> getFeature(Product product) {
		return new ProductInstallableFeatureExtract(product, this).getProductInstallableFeatures();
	}

	public IQueryResult<IInstallableUnit> listLanguagePacks(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			res = metaRepository.query(QueryUtil.createQuery("select(x | x.id ~= /*.prop.iu/ && (x.properties['flags'] ~= /*LanguagePackType*/))"), mon);

		} catch (Exception e) {
			Utils.logException("Cannot list Language packs ", e, logger);
		}
		return res;
	}
	
	

	@Override
	public List<IInstallableUnit> getProductIuWithLatestVersion(
			String productId, IMetadataRepository metaRepository,
			IProgressMonitor mon) {
		// Narrows the product list to the highest version of the given id; several units can still
		// come back when the latest query yields more than one.
		return new ArrayList<IInstallableUnit>(
				listProducts(metaRepository, mon)
						.query(QueryUtil.createLatestQuery(QueryUtil
								.createIUQuery(productId)), mon).toSet());
	}

	@Override
	public List<IInstallableUnit> getAllProducts() {
		return getAllProductsIUs(null);
	}

	@Override
	public List<IInstallableUnit> getAllUnits() {
		return getAllUnits(null);
	}

	public List<IInstallableUnit> getAllLanguagePacks() {
		return getAllLanguagePacks(null);
	}

	protected List<IInstallableUnit> getAllProductsIUs(IProgressMonitor mon) {
		// These helpers pass the possibly null query result on to getListOfUnitsOrNull.
		return getListOfUnitsOrNull(listAllProducts(metadataRepository, mon));
	}

	protected List<IInstallableUnit> getAllLanguagePacks(IProgressMonitor mon) {
		return getListOfUnitsOrNull(listLanguagePacks(metadataRepository, mon));
	}

	protected List<IInstallableUnit> getAllUnits(IProgressMonitor mon) {
		return getListOfUnitsOrNull(listAllUnits(metadataRepository, mon));
	}

	/**
	 * See mirror(ProductRepository, Collection, String[], IProgressMonitor,
	 * boolean) below for all parameters set.
	 */
	@Override
	public IStatus mirror(ProductRepository sourceRepository) {
		// A null product collection means the whole source repository is copied.
		return mirror(sourceRepository, (Collection<IInstallableUnit>) null,
				new NullProgressMonitor());
	}

	@Override
	public IStatus mirror(ProductRepository sourceRepository,
			IProgressMonitor monitor) {
		return mirror(sourceRepository, (Collection<IInstallableUnit>) null,
				monitor);
	}

	@Override
	public IStatus mirror(ProductRepository sourceRepository,
			Collection<IInstallableUnit> products) {
		return mirror(sourceRepository, products, new NullProgressMonitor());
	}

	@Override
	public IStatus mirror(ProductRepository sourceRepository,
			Collection<IInstallableUnit> products, boolean includeDeps) {
		// The explicit casts pick the intended overload, since a bare null would be ambiguous.
		return mirror(sourceRepository, products, (String[]) null,
				new NullProgressMonitor(), includeDeps);
	}

	/**
	 * See mirror(ProductRepository, Collection, String[], IProgressMonitor,
	 * boolean) below for all parameters set.
	 */
	@Override
	public IStatus mirror(ProductRepository sourceRepository,
			Collection<IInstallableUnit> products, IProgressMonitor monitor) {
		return mirror(sourceRepository, products, (String[]) null, monitor,
				true);
	}
	
	/**
	 * See mirror(ProductRepository, Collection, String[], IProgressMonitor,
	 * boolean) below for all parameters set.
	 */
	@Override
	public IStatus mirror(ProductRepository repoSrc,
			Collection<IInstallableUnit> products, String[] osPlatforms,
			IProgressMonitor monitor) {
		return mirror(repoSrc, products, osPlatforms, monitor, true);
	}

	/*
	 * Copies the products of the source repository into this repository.
	 * 
	 * @param products - the product IUs (those that end with .prop.iu) to be
	 * mirrored; may be null.
	 */
	public IStatus mirror(ProductRepository repoSrc,
			Collection<IInstallableUnit> products, String[] osPlatforms,
			IProgressMonitor monitor, boolean includeDeps) {
		logger.trace("mirror() -> Enter");
		
		IStatus rslt;
		// Each unit is converted through the source repository, so the units must belong to
		// repoSrc; duplicates collapse in the set, and null stays null so that everything is
		// copied.
		Collection<Product> productsToInstall = products!=null?
				products.stream().map(iiu -> repoSrc.getProductFromIU(iiu)).collect(Collectors.toSet())
				:null;
		// This method never throws: any failure, including runtime exceptions, is logged and
		// returned as an ERROR status, with the stack trace included in the message for
		// non-provisioning errors.
		try {
			rslt = this.copyProducts(repoSrc, productsToInstall, includeDeps, osPlatforms, monitor);
		} catch (ProvisionException e) {
			URI uriSrcRepo = repoSrc.getLocation();
			Utils.logException("Provisioning exception when reloading src repo: " +  uriSrcRepo, e, logger);
			logger.error("Repository mirror operation failed.", e);
			rslt = new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
					"Repository mirror operation failed due to provisioning exception. Message: " + e.getMessage());
		} catch (Exception  e) {
			Utils.logException(e.getMessage(), e, logger);
			logger.error("Repository mirror operation failed.", e);

			StackTraceElement[] arrStackTrace = e.getStackTrace();
			String strStackTr = StringUtils.dumpObjectArrayToString(arrStackTrace);
			rslt = new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
					"Repository mirror operation failed due to exception. Message: "
							+ e.getMessage() + " stacktrace:"
							+ strStackTr);
		}
		return rslt;
	}
	
	private void refresh(IProgressMonitor monitor)
			throws ProvisionException, OperationCanceledException {
		URI uri = getLocation();
		// Metadata is refreshed before artifacts; a failure in the first call skips the second.
		metadataRepoManager
				.refreshRepository(uri, monitor);
		artifactRepoManager
				.refreshRepository(uri, monitor);
	}

	/**
	 * Marks this repository as installed when its local location is the
	 * $SAG directory.
	 */
	protected final void checkInstalledRepo() {
		// Once marked installed, the flag is never cleared, and remote repositories are never
		// checked.
		if (isInstalledRepo || !RepoUtils.isRepoLocal(this.getLocation())) {
			return;
		}
		File dir = getFileLocation();
		// The absolute path is kept as a fallback when canonical resolution fails, so the
		// comparison can still succeed for plain paths but may miss symbolic links.
		String canonicalPath = dir.getAbsolutePath();
		try {
			canonicalPath = dir.getCanonicalPath();
		} catch (IOException e) {
			Utils.logException("Cannot get CanonicalPath ", e, logger);
		}
		File dolarSag = new File(getDolarSag());
		String dolarSagCanonicalPath = dolarSag.getAbsolutePath();

		try {
			dolarSagCanonicalPath = dolarSag.getCanonicalPath();
		} catch (IOException e) {
			Utils.logException("Cannot get CanonicalPath from dolar SAG", e, logger);
		}
		// Only an exact path match counts; a subdirectory of $SAG is not treated as the installed
		// repository.
		if (dolarSagCanonicalPath.equals(canonicalPath)) {
			isInstalledRepo = true;
		}

	}


	public void activate() {
	}

	public void deactivate() {
	}

	

	/**
	 * @return the installer service
	 */
	public InstallerService getInstaller() {
		return installerService;
	}

	public void setProvisioningAgent(IProvisioningAgent agent) {
		this.theAgent = agent;
	}

	public IProvisioningAgent getProvisioningAgent() {
		return theAgent;
	}

	public void setProvisioningCommon(IProvisioningCommon provCommon) {
		this.provCommon = provCommon;
		// The mirror helper keeps its own reference, so this setter is the way to keep both in
		// step.
		this.productRepositoryMirror.setProvisioningCommon(provCommon);
	}

	public IProvisioningCommon getProvisioningCommon() {
		return provCommon;
	}

	@Override
	public Set<String> getSupportedPlatforms() {
		return repositoryProperties.getSupportedPlatforms();
	}
	
	@Override
	public String getRelease() {
		return repositoryProperties.getRelease();
	}

	public ProductRepositoryProperties getRepositoryProperties() {
		return repositoryProperties;
	}
	
	protected IStatus handleMissingDependency(ProductRepository sourceRepository, Set<String> missingSourceReqDeps)
			throws ProvisionException {
		IStatus rslt;
		// The status lists all missing ids at once and names the source repository's location; the
		// method itself does not throw despite its signature.
		rslt = new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
				"Missing required products in the repository " + sourceRepository.getDescriptor().getLocation() + ": " + missingSourceReqDeps) ;
		return rslt;
	}
}
