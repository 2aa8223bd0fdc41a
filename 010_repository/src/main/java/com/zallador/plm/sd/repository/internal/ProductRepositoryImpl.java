/*
 * Implements a product repository over two Eclipse p2 repositories: a metadata repository of
 * installable units and an artifact repository, both reached through managers taken from a
 * provisioning agent in the constructor. Product units are those whose id ends in .prop.iu. Query
 * methods list them, walk their requirements and wrap them as Product objects whose display
 * strings come from downloaded resource jars. The main write path, copyProducts, checks platforms
 * and dependencies, collects the needed source units, then mirrors units, build-module zips and
 * jars in that order before saving and refreshing both repositories. The unit-based removeProducts
 * works the other way: it checks for dependent products first, then deletes unshared jars, build
 * modules, artifact files and units. The repository fields must be set (by createRepository,
 * setMetadataRepository, loadMetaRepo or refreshRepo), and provCommon by setProvisioningCommon,
 * before these paths run.
 */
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
import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.CollectedStatus;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.Settings;
import com.zallador.plm.sd.common.SupportedOSMap;
import com.zallador.plm.sd.common.TeePipeOutputStream;
import com.zallador.plm.sd.common.management.OperationsDiskSpaceManager;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.factories.ProductFactory;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactDescriptor;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactKey;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.security.SdLoginData;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.UserCredentials;
import com.zallador.plm.sd.status.ResultStatus;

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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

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
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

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
	/**
	 * Query texts in the p2 query language. Q_LIST_UNITS selects units whose id ends in .prop.iu,
	 * the product units this class works with. Q_LIST_ALL_UNITS selects every unit. The leading *
	 * inside the slashes makes each pattern match by suffix, so any id that ends with the text
	 * matches.
	 */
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
	/**
	 * Start of the local build-module zip names. mirrorBms, removeSupportedOs, getSrcBmUri and
	 * getBmUri each write the same text literally, forming this prefix + build name and version +
	 * ',' + module name + '.zip'. Changing one spot without the others breaks lookups of existing
	 * files.
	 */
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
	/**
	 * Read once in the constructor from the 'isUsedForInstallation' property; a null map or a
	 * missing key gives false. When true, addIusToRepo stamps installDate on units, copyProducts
	 * skips always-selected products, and the disk-space check reserves room for installing as
	 * well as downloading.
	 */
	private boolean isUsedForInstallation;
	/**
	 * Platform string that every platform-dependent query and filter uses. The constructor falls
	 * back to the installer's current platform when the requested one fails
	 * Utils.validatePlatform.
	 */
	private String requestedPlatform;

	/**
	 * Files that cleanup() deletes in list order. An exception stops the loop, so later entries
	 * are left in place.
	 */
	protected List<File> tempFiles = new ArrayList<>();

	/**
	 * Helper that copyIUs hands unit mirroring to. It is built in the constructor around this
	 * instance and receives the same provisioning-common object through setProvisioningCommon.
	 */
	private ProductRepositoryMirrorRepos productRepositoryMirror;
	/**
	 * Null until setProvisioningCommon is called. handleProductsList, validatePropIusToRemove and
	 * convertToCollidedIUIfNeeded dereference it, so mirroring and removal need it set first.
	 */
	private IProvisioningCommon provCommon;

	/**
	 * Set only for local repositories, from the location URI; it stays null for remote ones.
	 * getJarsDir, getBmsDir, getFeaturesDirectory and the removal helpers build their paths under
	 * it.
	 */
	private File fileLocation;

	/**
	 * Replaced in the constructor by the resource list read through ProductRepositoryUtils.
	 * getUnsupportedProducts hands out a copy, so callers cannot change this set.
	 */
	private Set<String> unsupportedProducts = new HashSet<>();

	/**
	 * Holds the supported platforms and release, filled from metadata repository properties by
	 * init(), which save() calls again.
	 */
	private ProductRepositoryProperties repositoryProperties = new ProductRepositoryProperties();

	protected TYPE type;

	/**
	 * Kinds of repository, each with the label toString returns; for example REMOTE_PUBLISHED
	 * prints 'Published'.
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

	/**
	 * Resolves the platform, provisioning agent and both p2 repository managers, classifies the
	 * location as local or remote, then builds the descriptor. Order matters: the local branch
	 * sets isLocal and fileLocation, which setRemote, isProduction and checkInstalledRepo read
	 * afterwards. No repository is loaded here, so isLoaded stays false until
	 * setMetadataRepository or refreshRepo runs.
	 */
	public ProductRepositoryImpl(String name, URI location, String requestedPlatform,
			IProvisioningAgent provisioningAgent, BundleContext bundleContext,
			Map<String, String> properties, InstallerService installerService) throws ProvisionException {
		Utils.notNull(location, "location");
		// installerService must not be null. It is dereferenced right here, while only location
		// was checked beforehand.
		this.installerService = installerService;
		this.installerAccess = installerService.getInstallerAccess();
		this.bc = bundleContext;
		this.location = location;
		this.name = name != null ? name : ""; 
		this.properties = properties;

		this.requestedPlatform = Utils.validatePlatform(requestedPlatform);
		// Fall back to the current platform when the requested one is not valid
		if (this.requestedPlatform == null) {
			this.requestedPlatform = installerService.getCurrentOSPlatformString();
		}
		


		// Without a supplied agent, a new one is created through the IProvisioningAgentProvider
		// service with a null location. Both managers are then taken from whichever agent is in
		// use, so they must be registered services of it.
		this.theAgent = provisioningAgent != null ? provisioningAgent
				: getProvisioningAgentProvider().createAgent(null);
		this.metadataRepoManager = (IMetadataRepositoryManager) theAgent.getService(
				IMetadataRepositoryManager.SERVICE_NAME);
		this.artifactRepoManager = (IArtifactRepositoryManager) theAgent.getService(
				IArtifactRepositoryManager.SERVICE_NAME);

			
		// A local URI sets isLocal and the directory fileLocation. A remote URI is normalized by
		// Utils.normalizeAsUri, and a failure there aborts construction with a ProvisionException
		// that carries the cause.
		if (RepoUtils.isRepoLocal(location)) {
			isLocal = true;
			fileLocation = URIUtil.toFile(this.location);
		} else {
			try {
				location = Utils.normalizeAsUri(location.toString());
			} catch (IOException | URISyntaxException e) {
				Utils.logException(e.getMessage(), e, logger);
				throw new ProvisionException("Exception: " + e.getMessage(), e);
			}
		}

		// Boolean.valueOf turns a missing key or a null map into false; only the text 'true', in
		// any letter case, gives true.
		this.isUsedForInstallation = Boolean.valueOf((properties != null) ? properties
				.get("isUsedForInstallation") : "false");
		setLoaded(false);
		this.descriptor = new ProductRepositoryDescriptorImpl();
		descriptor.setName(name);
		descriptor.setLocation(location);
		descriptor.setProperties(properties);
		descriptor.setRemote(!isLocal);
		descriptor.setProduction(isProduction());
		descriptor.setPlatform(this.requestedPlatform);
		// The mirror helper is created before setProvisioningCommon can run, which is why that
		// setter forwards the object to it as well.
		this.productRepositoryMirror = new ProductRepositoryMirrorRepos(this);
		// Runs after fileLocation is set, because the check compares that directory with the
		// install directory.
		this.checkInstalledRepo();
		this.unsupportedProducts = ProductRepositoryUtils.readUnsupportedProductsResource();
	}

	/**
	 * Looks the provider up as a service keyed by this class. The constructor needs it only when
	 * no agent was passed in.
	 */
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
		// Passes a null agent and null properties, so a fresh agent is created and
		// isUsedForInstallation is false.
		this(name, location, platform, null, null, installerService);
	}
	
	
	public ProductRepositoryImpl(String name, URI location, String platform,
			IProvisioningAgent provisioningAgent, Map<String, String> properties,
			InstallerService installerService) throws ProvisionException {
		// Passes no BundleContext, so bc stays null for instances built this way.
		this(name, location, platform, provisioningAgent, null, properties,
				installerService);
	}

	/**
	 * Reads the supported platforms and the release from the metadata
	 * repository and passes the release on to the artifact repository.
	 */
	void init() {
		// Either repository may still be null here, for example before loading, and each step is
		// skipped on null. The release read from metadata is copied into the artifact repository's
		// property map, so both report the same value.
		IMetadataRepository metadataRepository = this
				.getMetadataRepository();
		if (metadataRepository != null) {
			// The CSV property, e.g. 'W32,WNT', becomes a set of platform strings.
			getRepositoryProperties().setSupportedPlatforms(
					StringUtils.convertCSVtoSet(metadataRepository.getProperty(SUPPORTED_PLATFORMS)));
			getRepositoryProperties().setRelease(
					metadataRepository.getProperty("release"));
		}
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
		// The index file sits directly in the repository directory. Parent directories are made
		// only when neither the file nor its directory exists, and a failed mkdirs throws. An
		// existing index is overwritten.
		File p2Index = new File(new File(location), "p2.index");
		if (!p2Index.exists() && !p2Index.getParentFile().exists()) {
			if (!p2Index.getParentFile().mkdirs()) {
				throw new IOException("Cannot create path to file "
						+ p2Index.getAbsolutePath() + '.');
			}
		}
		// The inner buffered writer closes first, flushing into the UTF-8 writer, which then
		// closes the file stream. Both are try-with-resources, so the file is closed on any write
		// error.
		try (Writer fileWriter = new OutputStreamWriter(new FileOutputStream(p2Index), Charset.forName("UTF-8"))) {
			try (BufferedWriter out = new BufferedWriter(fileWriter)) {
				out.write("version = 1\n");
				// Each factory-order line names one repository factory followed by '!', preceded
				// by a backslash in the file. In p2's index format the '!' tells p2 not to try any
				// other factory for this location.
				out.write("metadata.repository.factory.order = sagMetadata.xml,\\!\n");
				out.write("artifact.repository.factory.order = sagProducts.xml,\\!\n");
				out.flush();
			}
		}
	}

	/**
	 * Returns true only when the location does not exist, or is not a file URI (for which
	 * URIUtil.toFile returns null). An existing directory counts as not clean even when empty, and
	 * createRepositoryLocation relies on that to refuse it.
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
	 * Creates both repositories at location with the product factory type ids and no properties.
	 * Unlike createRepository, it writes no p2.index and checks nothing about the directory. If
	 * the metadata call throws, neither field changes.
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

	/**
	 * Selects product units but leaves out any whose flags property contains LanguagePackType. Any
	 * failure, including a null repository, is logged and null is returned, so callers must expect
	 * null.
	 */
	public IQueryResult<IInstallableUnit> listProducts(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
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

	/**
	 * Unlike listProducts, this keeps language packs, because Q_LIST_UNITS only requires the
	 * .prop.iu suffix. Returns null on failure.
	 */
	public IQueryResult<IInstallableUnit> listAllProducts(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			res = metaRepository.query(QueryUtil.createQuery(Q_LIST_UNITS), mon);
		} catch (Exception e) {
			Utils.logException("Cannot list products.", e, logger);
		}
		return res;
	}

	/**
	 * Selects product units whose flags contain AlwaysSelectedType. The result is wrapped in
	 * Optional so that copyProducts and getAlwaysSelectedProducts can skip the addition when the
	 * query failed.
	 */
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

	/**
	 * Uses the same query as listAllProducts, so it returns product units including language
	 * packs, not every unit. Returns null on failure.
	 */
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
	
	/**
	 * Matches every unit id, so features, bundles and products all come back; getAllUnits and
	 * getUnits use it. Returns null on failure.
	 */
	public IQueryResult<IInstallableUnit> listAllUnits(
			IMetadataRepository metaRepository, IProgressMonitor mon) {

		IQueryResult<IInstallableUnit> res = null;
		try {
			res = metaRepository.query(QueryUtil.createQuery(Q_LIST_ALL_UNITS), mon);
		} catch (Exception e) {
			Utils.logException("Cannot list units ", e, logger);
		}
		return res;
	}
	
	/**
	 * Normalizes the id to a feature group id, then matches by suffix. For example 'x.y' becomes
	 * 'x.y.feature.group', while 'x.y.feature.group' is kept as is. Each matching unit is wrapped
	 * in FeatureImpl. Any failure, such as no loaded metadata repository, is logged and the
	 * possibly empty set is returned.
	 */
	@Override
	public Set<Feature> getFeature(String featureId, IProgressMonitor mon) {
		Set<Feature> features = new HashSet<>();

		try {
			if (!featureId.endsWith(".group")) {
				featureId = featureId + ".feature.group";
			}
			String query = String.format(Q_LIST_FEATURE_PLACEHOLDER, featureId);
			IQueryResult<IInstallableUnit> res = getMetadataRepository()
					.query(QueryUtil.createQuery(query), mon);
			features.addAll(res.toSet().stream().map(FeatureImpl::new).collect(Collectors.toSet()));
		} catch (Exception e) {
			Utils.logException("Cannot list features ", e, logger);
		}
		return features;
	}
	
	@Override
	public Set<Feature> getFeature(Product product) {
		// Delegates to ProductInstallableFeatureExtract, which receives this repository to resolve
		// the product's installable features.
		return new ProductInstallableFeatureExtract(product, this).getProductInstallableFeatures();
	}

	/**
	 * Product units whose flags contain LanguagePackType, the complement of listProducts within
	 * the .prop.iu units. Returns null on failure.
	 */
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
	
	

	/**
	 * Restricts the non-language-pack product units of the given repository to this id, then keeps
	 * only the highest version. The result holds at most one unit, and an unknown id gives an
	 * empty list.
	 */
	@Override
	public List<IInstallableUnit> getProductIuWithLatestVersion(
			String productId, IMetadataRepository metaRepository,
			IProgressMonitor mon) {
		return new ArrayList<IInstallableUnit>(
				listProducts(metaRepository, mon)
						.query(QueryUtil.createLatestQuery(QueryUtil
								.createIUQuery(productId)), mon).toSet());
	}

	/**
	 * Includes language packs, since it goes through listAllProducts. Returns null, not an empty
	 * list, when the query fails.
	 */
	@Override
	public List<IInstallableUnit> getAllProducts() {
		return getAllProductsIUs(null);
	}

	/**
	 * Every unit in the metadata repository, or null when the query fails.
	 */
	@Override
	public List<IInstallableUnit> getAllUnits() {
		return getAllUnits(null);
	}

	public List<IInstallableUnit> getAllLanguagePacks() {
		return getAllLanguagePacks(null);
	}

	/**
	 * All three helpers query this instance's metadataRepository and pass a failed query's null on
	 * as null instead of throwing.
	 */
	protected List<IInstallableUnit> getAllProductsIUs(IProgressMonitor mon) {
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
		// includeDeps false skips dependency validation and collection in copyProducts, so only
		// the given products themselves are copied.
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
		// Defaults to copying the products' dependencies as well.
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
		// A null products collection reaches copyProducts as null. With dependencies included,
		// handleProductsList then mirrors every source product that supports the requested
		// platforms.
		logger.trace("mirror() -> Enter");
		
		IStatus rslt;
		// Each unit is turned into a Product by the source repository, so the units must belong to
		// it; duplicates collapse in the set.
		Collection<Product> productsToInstall = products!=null?
				products.stream().map(iiu -> repoSrc.getProductFromIU(iiu)).collect(Collectors.toSet())
				:null;
		// ProvisionException and any other exception become ERROR statuses instead of propagating.
		// The generic case appends the stack trace text to the message.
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
	
	/**
	 * Reloads both repositories from disk through their managers. copyProducts calls this after
	 * save() so the cached repositories reflect what was written. Cancellation surfaces as
	 * OperationCanceledException.
	 */
	private void refresh(IProgressMonitor monitor)
			throws ProvisionException, OperationCanceledException {
		URI uri = getLocation();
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
		// Nothing to do once the flag is set or when the location is remote. Both paths are
		// canonicalized to resolve links and '..'; if that fails, the absolute path is compared
		// instead. This method only ever sets the flag to true, never clears it.
		if (isInstalledRepo || !RepoUtils.isRepoLocal(this.getLocation())) {
			return;
		}
		File dir = getFileLocation();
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

	/**
	 * Keeps this repository and its mirror helper on the same instance. Call it before mirroring
	 * or removal.
	 */
	public void setProvisioningCommon(IProvisioningCommon provCommon) {
		this.provCommon = provCommon;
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
	
	/**
	 * Builds an ERROR status rather than throwing. The status names the source location and the
	 * missing requirement strings produced by checkForMissingRequiredProducts.
	 */
	protected IStatus handleMissingDependency(ProductRepository sourceRepository, Set<String> missingSourceReqDeps)
			throws ProvisionException {
		IStatus rslt;
		rslt = new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
				"Missing required products in the repository " + sourceRepository.getDescriptor().getLocation() + ": " + missingSourceReqDeps) ;
		return rslt;
	}

    /**
     * Decides which source units copyProducts must mirror. With no units given, every product of
     * the source is queried and units lacking a requested platform are silently dropped; the
     * status stays OK and missing platforms are only logged. With units given,
     * collectRequiredProducts adds what they require and drops nothing, so an unsupported platform
     * comes back as an ERROR status, which copyProducts returns.
     */
    public ResultStatus<Collection<IInstallableUnit>> handleProductsList(Collection<IInstallableUnit> productIus, String[] osPlatforms,
            SubMonitor progress, IMetadataRepository repoMetaSrc) {

        progress = (progress != null) ? progress : SubMonitor.convert(new NullProgressMonitor());

        logger.trace("ENTER handleProductsList()");
        ResultStatus<Collection<IInstallableUnit>> stat = new ResultStatus<>(IStatus.OK, "OK from ProductRepositoryImpl.handleProductsList");
        boolean removeIusWhenOSNotSupported = false;
        if (CollectionUtils.isNullOrEmpty(productIus)) {
            // query all products and clean ALL not supported osPlatforms
            removeIusWhenOSNotSupported = true;

            productIus = new ArrayList<>();
            // This list must be modifiable, because verifyAndCleanOsPlatforms removes unsupported
            // units from it in place when told to.
            productIus.addAll(provCommon.queryAllProducts(repoMetaSrc, progress).toSet());

            ResultStatus<Collection<IInstallableUnit>> status = verifyAndCleanOsPlatforms(productIus, osPlatforms, removeIusWhenOSNotSupported,
                    progress);
            Map<IInstallableUnit, ArrayList<String>> missing = status.getMissingOs();
            if (missing != null && !missing.isEmpty()) {
                logger.debug("Missing products " + missing + " for platforms: " + Arrays.asList(osPlatforms));
            }

            stat.setIus(productIus);

            logger.debug("Mirroring ALL products = " + productIus);
        } else {
            stat = collectRequiredProducts(repoMetaSrc, productIus, // input param
                    osPlatforms, removeIusWhenOSNotSupported, progress.newChild(100, SubMonitor.SUPPRESS_NONE));

            String loggerMsg;
            // Results with INFO severity are logged as success, the same as OK.
            if (!stat.isOK() && stat.getSeverity() != IStatus.INFO) {
                loggerMsg = "FAILED mirroring products = " + productIus;
            } else {
                loggerMsg = "Mirroring Ius = " + stat.getIus();
            }
            logger.debug(loggerMsg);
        }

        logger.trace("EXIT handleProductsList()");

        return stat;
    }

    /**
     * Saves the metadata repository.
     */
    public void saveMetaRepo() {
        // Invokes a method named save by reflection through Utils.callInternalMethod. Any
        // exception is only logged, so callers cannot see whether the repository was written.
        try {
            logger.trace("mirrorProducts() CALLING SAVE METHOD");
            Utils.callInternalMethod("save", metadataRepository);
            logger.trace("mirrorProducts() OK CALLED SAVE METHOD");
        } catch (Exception e) {
            Utils.logException(e.getMessage(), e);
        }

    }

    /**
     * Check if this repository is an install repository (SAG/install).
     * 
     * @return if this repository is an install repository.
     */
    @Override
    public boolean isInstallationRepo() {
        return isURIInstallationRepo(getLocation());
    }

    /**
     * Check if the given location is the install repository (SAG/install).
     * 
     * @return if the location is the install repository.
     */
    private boolean isURIInstallationRepo(URI uriSrcRepoLocation) {

        // Only file: URIs can be the installation repository. Both sides are canonicalized so that
        // links or '..' segments do not hide equality. A failed canonicalization keeps the plain
        // File, and File.equals then compares the paths as text.
        if (!"file".equals(uriSrcRepoLocation.getScheme())) {
            return false;
        }

        String strDolarSag = getDolarSag();
        File fileDolarSag = new File(strDolarSag);
        try {
            fileDolarSag = fileDolarSag.getCanonicalFile();
        } catch (IOException e) {
            Utils.logException("Cannot getCanonicalFile " + strDolarSag, e);
        }

        File fileToCheck = new File(uriSrcRepoLocation);
        try {
            fileToCheck = fileToCheck.getCanonicalFile();
        } catch (IOException e) {
            Utils.logException("Cannot getCanonicalFile " + fileToCheck.getAbsolutePath(), e);
        }
        return fileDolarSag.equals(fileToCheck);
    }

    @Override
    public File getJarsDir() {
        // The installation repository keeps jars under install/jars; any other local repository
        // keeps them under jars.
        return isInstalledRepo ? new File(getFileLocation(), "install/jars") : new File(getFileLocation(), "jars");
    }


    /**
     * True only when every given product unit is already in this repository and each found unit
     * lists every required platform. For example, asking for {A, B} when only A is present finds
     * one unit, and 2 > 1 returns false. A null collection returns false. requiredOsPlatforms must
     * not be null; copyProducts ensures at least one entry.
     */
    private boolean alreadyMirroredProductIus(Collection<Product> products, String[] requiredOsPlatforms) {
        if (products == null) {
            return false;
        }

        Set<IInstallableUnit> ius = ProductRepositoryUtils.queryIus(metadataRepository,
                products.stream().map(p -> p.getUnit()).collect(Collectors.toSet()), new NullProgressMonitor()).toSet();

        if (ius.isEmpty() || products.size() > ius.size()) {
            return false;
        }

        for (IInstallableUnit iu : ius) {
            Set<String> supportedPlatforms = ProductUtils.getSupportedOs(iu);

            logger.trace("alreadyMirroredProductIus()iu = " + iu + " supportedPlatforms = " + supportedPlatforms);

            for (String platformRequired : requiredOsPlatforms) {
                if (!supportedPlatforms.contains(platformRequired)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Debug-only log of the supportedPlatforms property of every product unit. It queries all
     * units, so the early return keeps this cost out of normal runs.
     */
    private void dumpSupportedPlatforms() {
        if (!logger.isDebugEnabled()) {
            return;
        }

        Collection<IInstallableUnit> products = metadataRepository.query(QueryUtil.createIUAnyQuery(), null).toSet();
        StringBuilder debugMsg = new StringBuilder("mirrorProducts() Local products/platforms: ");
        for (IInstallableUnit dbgProduct : products) {
            String strId = dbgProduct.getId();
            if (!strId.endsWith(".prop.iu")) {
                continue;
            }
            String dbgPlatforms = dbgProduct.getProperty("supportedPlatforms");

            debugMsg.append(dbgProduct).append('/');

            if (dbgPlatforms == null) {
                debugMsg.append("[SUPPORTED PLATFORMS IS MISSING!]");
            } else {
                debugMsg.append(dbgPlatforms);
            }

            debugMsg.append(", ");
        }
        logger.debug(debugMsg.toString());
    }

    /**
     * Takes Product objects. Empty input returns OK at once. Otherwise the units are checked for
     * dependent products still in this repository, and any conflict yields an ERROR that names
     * them. The platform set defaults to every platform the installer knows and appears in that
     * message.
     */
    @Override
    public IStatus removeProducts(Collection<Product> productsToRemove, Collection<String> osPlatforms, IProgressMonitor mon) {

        logger.trace("PRI.removeProducts(Collection<Product>, Set<String>, IProgressMonitor) -> Enter");

        if (CollectionUtils.isNullOrEmpty(productsToRemove)) {
            return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "No products to be removed.");
        }

        Set<String> platformsToRemove = null;
        if (CollectionUtils.isNullOrEmpty(osPlatforms)) {
            logger.trace("PRI.removeProducts() No osPlatforms specified - default to all platforms.");
            platformsToRemove = new HashSet<>(Arrays.asList(installerService.getKnownOSPlatformStrings()));
        } else {
            logger.trace("PRI.removeProducts() osPlatforms:" + osPlatforms.toString());
            platformsToRemove = new HashSet<>(osPlatforms);
        }

        // Before doing anything, verify that the requested products can be safely removed:
        // 1. Do not remove composite repos;
        // 2. Do not remove products that are needed by others;
        // Note that point 2 implies point 1 ($PLM product that is composite needs osgi bundles from products in
        // $SAG/install).
        Set<IInstallableUnit> dependencyConflicts = validateProductsToRemove(productsToRemove, mon);

        if (!dependencyConflicts.isEmpty()) {
            // There exist dependencies for at least one of the products to be removed, i.e. given the
            // specified platforms cannot be successfully removed. Return an ERROR status with a message that
            // lists all of the dependencies.
            String depConfilicts = dependencyConflicts.stream().map(unit -> unit.getId() + ' ' + unit.getVersion())
                    .collect(Collectors.joining(","));
            logger.warn("PRI.removeProducts() There are dependency conflicts: ", depConfilicts);
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot remove products: " + productsToRemove
                    + " for platforms: " + platformsToRemove + ". The following products require one or more of the selected: " + depConfilicts);
        }

        logger.trace("PRI.removeProducts(Collection<Product>, Set<String>, IProgressMonitor) -> Exit");
        return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Products removed successfully.");
    }


    /**
     * Removes product units and what only they use, in a fixed order. It rejects the request if
     * other products depend on them, then collects everything their feature groups require and
     * keeps what remaining products still need. Next it deletes unshared jars and drops build
     * modules per platform, keeping units that still serve another platform. Then it deletes
     * artifact files, empty sub-repository directories and feature jars, and finally removes the
     * units from metadata and saves. Progress is split into four equal children of 25 ticks.
     */
    @Override
    @Deprecated
    public IStatus removeProducts(Collection<IInstallableUnit> lstProductIus, String[] osPlatforms, IProgressMonitor mon) {

        logger.trace("PRI.removeProducts() -> Enter");

        SubMonitor progress = SubMonitor.convert(mon);
        progress.beginTask("Removing products", 100);

        if (CollectionUtils.isNullOrEmpty(lstProductIus)) {
            return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "No products to be removed.");
        }

        Set<String> platforms = null;
        if (osPlatforms == null || osPlatforms.length == 0) {
            logger.trace("PRI.removeProducts() No osPlatforms specified - default to all platforms.");
            platforms = new HashSet<>(Arrays.asList(installerService.getKnownOSPlatformStrings()));
        } else {
            platforms = new HashSet<>(Arrays.asList(osPlatforms));
        }

        Iterator<IInstallableUnit> iter = lstProductIus.iterator();
        Set<Product> products = new HashSet<>();
        Set<String> jars = new HashSet<>();

        // Each unit becomes a Product, used in messages, and contributes its jar names. The jar
        // set is later narrowed to jars that no remaining product lists.
        while (iter.hasNext()) {
            IInstallableUnit unit = iter.next();
            Product product = getProductFromIU(unit);
            products.add(product);
            jars.addAll(ProductUtils.getJars(unit));
        }

        Utils.trace("PRI.removeProducts() Jars to remove: " + jars.toString());

        Utils.trace("PRI.removeProducts() repoUri=" + getDescriptor().getLocation() + "; products=" + products.toString() + "; platforms="
                + platforms.toString());

        // Before doing anything, verify that the requested products can be safely removed:
        // 1. Do not remove composite repos;
        // 2. Do not remove products that are needed by others;
        // Note that point 2 implies point 1 ($PLM product that is composite needs osgi bundles from products in $SAG/install).
        Set<IInstallableUnit> dependencyConflicts = validatePropIusToRemove(lstProductIus, progress.newChild(25));

        if (!dependencyConflicts.isEmpty()) {
            // There exist dependencies for at least one of the products to be removed, i.e. given the
            // specified platforms cannot be successfully removed. Return an ERROR status with a message that
            // lists all of the dependencies.
            String depConfilicts = dependencyConflicts.stream().map(unit -> unit.getId() + ' ' + unit.getVersion())
                    .collect(Collectors.joining(","));
            logger.warn("PRI.removeProducts() There are dependency conflicts: ", depConfilicts);
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot remove products: " + products + " for platforms: "
                    + platforms + ". The following products require one or more of the selected: " + depConfilicts);
        }

        // No dependency conflicts have been found. Physically remove any required bundles and jars.
        Set<IInstallableUnit> featureGroupIus = productsFeaturesAsSet(lstProductIus);
        // The products' feature groups are read from their feature jars, which must happen before
        // removeFeatureJars deletes those jars. They are then expanded to everything they require.
        IQueryResult<IInstallableUnit> qresRequiredIus = collectRequiredIus(featureGroupIus, progress.newChild(25));

        Set<IInstallableUnit> qresRequiredIusSet = qresRequiredIus.toSet();
        Set<IInstallableUnit> unitsToRemove = new HashSet<>();
        unitsToRemove.addAll(qresRequiredIusSet);
        // Only units outside every remaining product's feature closure survive this filter; the
        // product units themselves are added back just after.
        Set<IInstallableUnit> hsIusToRemoveFiltered = filterOutSharedIus(lstProductIus, unitsToRemove, progress.newChild(25));

        hsIusToRemoveFiltered.addAll(lstProductIus);

        // remove also those jars, which are not used by other IUs
        Set<String> hsJarsFiltered = filterOutSharedJars(jars, lstProductIus, progress.newChild(25));

        removeJars(hsJarsFiltered);

        // Deletes build-module files for the requested platforms. Units that still support another
        // platform are modified in place and taken back out of the removal set, so their metadata
        // and artifacts stay.
        Set<IInstallableUnit> hmIusToKeepButModified = removeBms(lstProductIus, platforms);
        hsIusToRemoveFiltered.removeAll(hmIusToKeepButModified);

        // Deletes the artifact files and descriptors of the remaining units and returns the
        // sub-repository directories they lived in, for the cleanup below.
        Set<String> hsSubDirs = removeIusArtifacts(hsIusToRemoveFiltered);

        removeEmptySubRepoDirsAndMetaXmlArtifacts(hsSubDirs);

        removeFeatureJars(lstProductIus);

        // The metadata call runs after the files have been deleted. A false result returns ERROR
        // without saving.
        boolean removed = metadataRepository.removeInstallableUnits(hsIusToRemoveFiltered);

        if (!removed) {
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Failed to remove products.");
        }

        iter = lstProductIus.iterator();
        while (iter.hasNext()) {
            IInstallableUnit unit = iter.next();

            // osgiBundlesDir, when set, names a directory whose empty subdirectories are cleared
            // once the units are gone.
            String dirToRemove = unit.getProperty("osgiBundlesDir");
            if (dirToRemove != null) {
                File dir = new File(dirToRemove);
                FileUtils.removeEmptyDirs(dir);
            }
        }

        logger.trace("ProductRepositoryImpl.removeProducts()CALLING metadataRepository SAVE" + location);
        // Persists the metadata repository through a reflective save call.
        Utils.callInternalMethod("save", metadataRepository);
        logger.trace("ProductRepositoryImpl.removeProducts()OK CALLED metadataRepository SAVE");

        logger.trace("PRI.removeProducts() -> Exit");
        return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Products removed successfully.");
    }

    /**
     * Removes the given OSs_BMs from the properties of the IUs.
     * 
     * @param hmIusToKeepButModified
     */
    private void removeOsBmsFromIus(Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToKeepButModified) {
        // For each unit, drops the listed build modules from its 'children' CSV and from its
        // comps/ properties. Keys starting with comps/<module> are removed, and every
        // comps/.../allBMS value loses those modules. The maps come from iu.getProperties() and
        // are changed in place, so the unit's property map must be modifiable.
        Set<String> hsKeysToRemove = new HashSet<>();
        Map<String, String> hmNewVals = new HashMap<>();
        for (Map.Entry<IInstallableUnit, HashMap<String, Set<String>>> entr : hmIusToKeepButModified.entrySet()) {
            IInstallableUnit iu = entr.getKey();
            Map<String, Set<String>> hmOsBms = entr.getValue();
            Map<String, String> props = iu.getProperties();

            String strChildren = props.get("children");
            Set<String> hsChildren = StringUtils.convertCSVtoSet(strChildren);
            // hsBmsRemain gathers every module scheduled for deletion across all OS entries of the
            // unit.
            Set<String> hsBmsRemain = new HashSet<>();
            Set<Map.Entry<String, Set<String>>> entrySet = hmOsBms.entrySet();
            for (Map.Entry<String, Set<String>> entry : entrySet) {
                Set<String> hsBmsDel = entry.getValue();
                for (String strBm : hsBmsDel) {
                    hsChildren.remove(strBm);
                    hsBmsRemain.add(strBm);
                }
            }
            strChildren = StringUtils.convertListToCSV(hsChildren);
            props.put("children", strChildren);

            // The scratch collections are shared across units, so they are cleared before each
            // unit's scan.
            hsKeysToRemove.clear();
            hmNewVals.clear();

            for (Map.Entry<String, String> entry : props.entrySet()) {
                String strKey = entry.getKey();
                // Every deleted module is tried against each comps/ key. A key starting with
                // comps/<module> is marked for removal, and an allBMS value is rewritten without
                // the deleted modules; for example 'a,b,c' minus {b} gives a CSV of a and c.
                if (strKey.startsWith("comps/")) {
                    for (String strBm : hsBmsRemain) {
                        if (strKey.startsWith("comps/" + strBm)) {
                            hsKeysToRemove.add(strKey);
                        } else if (strKey.endsWith("/allBMS")) {
                            String strAllBms = entry.getValue();
                            if (strAllBms != null) {
                                String strBms = removeComaSep(hsBmsRemain, strAllBms);
                                hmNewVals.put(strKey, strBms);
                            }
                        } else if (strKey.equals("supportedPlatforms")) {
                            String str = entry.getValue();
                            str = removeComaSep(hmOsBms.keySet(), str);
                            hmNewVals.put(strKey, str);
                        }
                    }
                }
            }

            // update iu
            for (String strKeyToRemove : hsKeysToRemove) {
                // Removals and updates are applied after the scan, because changing props while
                // iterating its entry set would throw ConcurrentModificationException.
                props.remove(strKeyToRemove);
            }
            props.putAll(hmNewVals);
        }
    }

    /**
     * Set difference on CSV text. For example, removing {B} from 'A,B,C' gives a CSV of A and C.
     * The order follows the set that convertCSVtoSet returns, and duplicates in the input
     * collapse.
     */
    protected String removeComaSep(Set<String> hsStringsToRemove, String strComaSepString) {
        Set<String> hs = StringUtils.convertCSVtoSet(strComaSepString);
        hs.removeAll(hsStringsToRemove);
        return StringUtils.convertListToCSV(hs);
    }

    /**
     * For each directory, first prunes empty subfolders, then deletes its content.jar and
     * artifacts.jar if at most two entries remain. When that succeeds, the matching meta.jar and
     * artifacts.jar descriptors are removed and the directory is pruned again. The descriptor id
     * replaces '/' with '.', so 'a/b' becomes 'a.b'; the version comes from
     * StringUtils.extractVersion of the path.
     */
    private void removeEmptySubRepoDirsAndMetaXmlArtifacts(Set<String> hsSubDirs) {
        File dirRoot = getFileLocation();
        Set<String> hsSubDirsRemoved = new HashSet<>();
        for (String strSubDir : hsSubDirs) {
            if (strSubDir == null) {
                continue;
            }
            File dirSubDir = new File(dirRoot, strSubDir);
            FileUtils.removeEmptyDirs(dirSubDir);
            boolean booRemoved = removeSubRepoXmlJars(dirSubDir);
            if (!booRemoved) {
                logger.info("Cannot remove not empty dir: " + dirSubDir.getAbsolutePath());
                hsSubDirsRemoved.add(strSubDir);
                continue;
            }

            String strMetaXmlsId = strSubDir.replaceAll("/", ".");
            String strVersion = StringUtils.extractVersion(strSubDir);
            Version ver = RepoUtils.createVersion(strVersion);
            String strClassifier = "meta.jar";
            removeMetaXmlArtifacts(strMetaXmlsId, ver, strClassifier);
            strClassifier = "artifacts.jar";
            removeMetaXmlArtifacts(strMetaXmlsId, ver, strClassifier);

            File file = new File(dirRoot, strSubDir);
            booRemoved = FileUtils.removeEmptyDirs(file);
            if (booRemoved == false) {
                logger.info("Cannot remove dir: " + file.getAbsolutePath() + " perhaps is not empty.");
            } else {
                hsSubDirsRemoved.add(strSubDir);
            }
        }
    }


    /**
     * Removes every descriptor registered for the key, with no progress monitor; a key with no
     * descriptors does nothing.
     */
    protected void removeMetaXmlArtifacts(String strMetaXmlsId, Version ver, String strClassifier) {
        ProductArtifactKey productArtifactKey;
        productArtifactKey = new ProductArtifactKey(strMetaXmlsId, strClassifier, ver);
        IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(productArtifactKey);
        for (IArtifactDescriptor desc : arrArtifactDescriptors) {
            if (desc != null) {
                artifactRepository.removeDescriptor(desc, null);
            }
        }
    }

    /**
     * Returns true when the directory is gone (listFiles gives null) or when its content.jar and
     * artifacts.jar were deleted. More than two entries returns false at once. With two or fewer
     * entries, any other file is left untouched and the result is still true. For example,
     * content.jar plus one other file deletes content.jar and returns true, and the directory then
     * stays non-empty.
     */
    private boolean removeSubRepoXmlJars(File dirSubDir) {
        File[] arr = dirSubDir.listFiles();
        if (arr == null) {
            return true;
        }
        if (arr.length > 2) {
            return false;
        }
        for (File f : arr) {
            String strFileName = f.getName();
            if (strFileName.equals("content.jar") || strFileName.equals("artifacts.jar")) {
                boolean booDeleted = FileUtils.delFile(f);
                if (!booDeleted) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works out per unit which build modules to delete for the requested platforms, then hands
     * them to removeSupportedOs. Example: a unit with {P1:'a,b', P2:'b,c'} losing P1 starts with
     * {P1:{a,b}}. P2 remains, so filterSharedBms removes b, leaving {P1:{a}}. One delete entry
     * against two OS entries makes the unit keep-but-modified. The returned units keep at least
     * one platform and must not be removed.
     */
    private Set<IInstallableUnit> removeBms(Collection<IInstallableUnit> lstProductIus, Set<String> hsOsToDel) {
        Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToKeepButModified = new HashMap<>(); // keep but modify
        Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToRemoveAndDel = new HashMap<>();
        for (IInstallableUnit iu : lstProductIus) {
            Map<String, String> hmOsBms = ProductRepositoryUtils.extractOsBms(iu);

            HashMap<String, Set<String>> hmOsBmsToDelete = new HashMap<>();
            for (String strOs : hsOsToDel) {
                String strComaSepBms = hmOsBms.get(strOs);
                // A requested platform the unit has no modules for still gets an empty set, so
                // removeSupportedOs can drop it from supportedPlatforms.
                if (strComaSepBms == null) {
                    hmOsBmsToDelete.put(strOs, new HashSet<String>());
                    continue;
                }
                Set<String> hs = StringUtils.convertCSVtoSet(strComaSepBms);
                hmOsBmsToDelete.put(strOs, hs); // os which must be deleted
            }

            Set<String> hsSupportedOs = ProductUtils.getSupportedOs(iu);
            Set<String> hsRemainOs = new HashSet<>(hsSupportedOs);
            hsRemainOs.removeAll(hsOsToDel);
            if (!hsRemainOs.isEmpty()) {
                filterSharedBms(hsOsToDel, hmOsBms, hmOsBmsToDelete, hsSupportedOs);
            }
            // A unit keeps some platform only when fewer OS entries are scheduled than it has.
            // Every unit also goes into the remove-and-delete map.
            if (hmOsBmsToDelete.keySet().size() < hmOsBms.keySet().size()) {
                hmIusToKeepButModified.put(iu, hmOsBmsToDelete);
            }
            hmIusToRemoveAndDel.put(iu, hmOsBmsToDelete);
        }

        Set<IInstallableUnit> hsIusToRemove = new HashSet<>();
        // The first pass deletes files for every unit and fills hsIusToRemove with the units left
        // without platforms. The second pass over the keep map then subtracts those units.
        removeSupportedOs(hmIusToRemoveAndDel, hsIusToRemove);

        // modify keep IUS and remove the modified from unit to remove
        Set<IInstallableUnit> lstIusToKeepButModified = removeSupportedOs(hmIusToKeepButModified, hsIusToRemove);
        lstIusToKeepButModified.removeAll(hsIusToRemove);
        return lstIusToKeepButModified;
    }

    /**
     * Protects modules that a remaining platform still uses. For each OS that is kept and
     * supported, its modules are removed from every delete set. A platform whose delete set
     * becomes empty is dropped from the map entirely. The comma split does not trim, so ' b' and
     * 'b' differ.
     */
    public void filterSharedBms(Set<String> hsOsToDel, Map<String, String> hmOsBms, Map<String, Set<String>> hmOsBmsToDelete,
            Set<String> hsSupportedOs) {
        String strComaSepBms;
        String[] arrBms;
        List<String> lstOsToDelRemain = new ArrayList<>();
        Set<String> hsBmsToDel = null;
        for (Map.Entry<String, String> entry : hmOsBms.entrySet()) {
            String strOs = entry.getKey();
            if (hsOsToDel.contains(strOs) || !hsSupportedOs.contains(strOs)) {
                continue;
            }
            strComaSepBms = entry.getValue();
            arrBms = strComaSepBms.split(",");

            // The list is reused for each kept OS, so it is cleared and collects only the
            // platforms emptied during this pass. Their removal waits until the iteration over the
            // map is done.
            lstOsToDelRemain.clear();
            for (Map.Entry<String, Set<String>> entryOs : hmOsBmsToDelete.entrySet()) {
                String strOsToDel = entryOs.getKey();
                hsBmsToDel = entryOs.getValue();
                for (String strBm : arrBms) {
                    if (hsBmsToDel.contains(strBm)) {
                        hsBmsToDel.remove(strBm);
                    }
                }
                if (hsBmsToDel.isEmpty()) {
                    lstOsToDelRemain.add(strOsToDel);
                }
            }

            for (String strOsToDelRemain : lstOsToDelRemain) {
                hmOsBmsToDelete.remove(strOsToDelRemain);
            }
        }
    }


    /**
     * For each unit and each scheduled OS, deletes the modules' zip and .contents files under bms.
     * An OS is dropped from the unit's supported set only when all its deletions succeed; an OS
     * with an empty module set is dropped outright. A unit left without platforms goes into
     * hsIusToRemove; otherwise its supportedPlatforms property is rewritten. The returned set is
     * the map's key-set view, so removeAll also drops entries from the map.
     */
    public Set<IInstallableUnit> removeSupportedOs(Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToKeepButModified, Set<IInstallableUnit> hsIusToRemove) {
        Set<IInstallableUnit> lstIusToKeepButModified = hmIusToKeepButModified.keySet();
        File fileBmsRoot = new File(this.getFileLocation(), "bms");
        for (IInstallableUnit iu : lstIusToKeepButModified) {
            Set<String> hsSupportedOs = ProductUtils.getSupportedOs(iu);
            this.removeOsBmsFromIus(hmIusToKeepButModified);
            Map<String, Set<String>> hmOsBms = hmIusToKeepButModified.get(iu);
            for (java.util.Map.Entry<String, Set<String>> entry : hmOsBms.entrySet()) {
                String strOs = entry.getKey();
                boolean booIsAllBmsDeleted = true;
                Set<String> hsBms = entry.getValue();
                for (String strBm : hsBms) {
                    // Name example: buildName 'b', a version converting to '1.0' and module 'm'
                    // give the zip prefix + 'b_1.0,m.zip'. The contents file is 'm.contents', or
                    // 'm#<n>.contents' when installDirMultiRootNo is set.
                    String strBuildName = iu.getProperty("buildName") + "_"
                            + StringUtils.convertOsgiVersionToSag(iu.getVersion().toString());
                    File fileToDel = new File(fileBmsRoot, "e2ei,11," + strBuildName + "," + strBm + ".zip");
                    File bmFileToDel = new File(fileBmsRoot, strBm + ".contents");
                    String installDirMultiRootNo = iu.getProperty("installDirMultiRootNo");
                    if (StringUtils.isNotNullAndEmpty(installDirMultiRootNo)) {
                        bmFileToDel = new File(fileBmsRoot, strBm + "#" + installDirMultiRootNo + ".contents");
                    }
                    try {
                        FileUtils.deleteFile(fileToDel);
                        FileUtils.deleteFile(bmFileToDel);
                    } catch (RuntimeException e) {
                        logger.error("Cannot delete file: " + fileToDel.getAbsolutePath());
                        booIsAllBmsDeleted = false;
                    }
                }
                if (booIsAllBmsDeleted) {
                    hsSupportedOs.remove(strOs);
                }
            }
            if (hsSupportedOs.isEmpty()) {
                hsIusToRemove.add(iu);
            } else {
                iu.getProperties().put("supportedPlatforms", StringUtils.convertListToCSV(hsSupportedOs));
            }
        }
        lstIusToKeepButModified.removeAll(hsIusToRemove);
        return lstIusToKeepButModified;
    }

    /**
     * Finds each artifact's file location by calling getLocation on the artifact repository
     * reflectively, deletes the file, records its subdir property and removes the descriptor. A
     * failed delete is only logged and the descriptor stays, so file and descriptor remain in
     * step.
     */
    private Set<String> removeIusArtifacts(Set<IInstallableUnit> hsIusToRemoveFiltered) {
        Set<String> hsSubDirs = new HashSet<String>();
        for (IInstallableUnit iu : hsIusToRemoveFiltered) {
            Collection<IArtifactKey> lstArtifacts = iu.getArtifacts();
            for (IArtifactKey artKey : lstArtifacts) {
                IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(artKey);
                for (IArtifactDescriptor artDesc : arrArtifactDescriptors) {
                    if (artDesc != null) {
                        URI uriArtifact = (URI) RepoUtils.callMethod("getLocation", artifactRepository, new Class[]{IArtifactDescriptor.class}, new Object[]{artDesc});
                        File fileToDel = new File(uriArtifact);
                        try {
                            FileUtils.deleteFile(fileToDel);
                            String strSubDir = artDesc.getProperty("subdir");
                            if (strSubDir != null) {
                                hsSubDirs.add(strSubDir);
                            }
                            artifactRepository.removeDescriptor(artDesc, null);
                        } catch (RuntimeException e) {
                            logger.error("Cannot delete artifact file: " + fileToDel.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return hsSubDirs;
    }

    /**
     * Filters out of the units to remove those that are still required by the products that stay in the
     * repository (this).
     *
     * @return the units of hsUnitsToRemove that no remaining product requires.
     */
    public Set<IInstallableUnit> filterOutSharedIus(Collection<IInstallableUnit> lstProductIus, Set<IInstallableUnit> hsUnitsToRemove, IProgressMonitor mon) {
        Set<IInstallableUnit> hsIusFiltered = new HashSet<IInstallableUnit>();
        // $0 is bound to lstProductIus, so the query keeps product units whose id and version
        // match none of the products being removed, i.e. the products that stay.
        String strQ = "select(x | x.id ~= /*.prop.iu/ && !($0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version )) )";
        IQueryResult<IInstallableUnit> qres = metadataRepository.query(QueryUtil.createQuery(strQ, new Object[]{lstProductIus}), mon);
        Set<IInstallableUnit> hsProductIusToKeep = new HashSet<IInstallableUnit>();
        Set<IInstallableUnit> lstPropIusToKeep = qres.toSet();
        hsProductIusToKeep.addAll(lstPropIusToKeep);
        // What stays is the full requirement closure of the remaining products' feature groups;
        // any candidate inside that closure is kept.
        Set<IInstallableUnit> featureGroupIusToKeep = this.productsFeaturesAsSet(hsProductIusToKeep);
        IQueryResult<IInstallableUnit> qresRequiredIusToKeep = this.collectRequiredIus(featureGroupIusToKeep, mon);
        Set<IInstallableUnit> lstRequiredIusSetToKeep = qresRequiredIusToKeep.toSet();
        Set<IInstallableUnit> hsIusToKeep = new HashSet<IInstallableUnit>();
        hsIusToKeep.addAll(lstRequiredIusSetToKeep);
        for (IInstallableUnit iu : hsUnitsToRemove) {
            if (!hsIusToKeep.contains(iu)) {
                hsIusFiltered.add(iu);
            }
        }
        return hsIusFiltered;
    }

    /**
     * Deletes <name>.jar for each name under the jars folder of fileLocation. A missing file is
     * ignored and a failed delete is only logged.
     */
    private void removeJars(Set<String> hsJarsFiltered) {
        File fileRoot = this.getFileLocation();
        fileRoot = new File(fileRoot, "jars");
        for (String strJarName : hsJarsFiltered) {
            File fileJar = new File(fileRoot, strJarName + ".jar");
            if (fileJar.exists()) {
                if (!fileJar.delete()) {
                    logger.error("ProductRepositoryImpl.removeJars Cannot delete jar file " + fileJar.getAbsolutePath() + ".");
                }
            }
        }
    }

    /**
     * Uses the same 'remaining products' query as filterOutSharedIus. Their jars and resourceJars
     * CSV properties, with whitespace trimmed, form the shared set. For example, removing {x, y}
     * while a remaining product lists 'y, z' returns {x}.
     */
    public Set<String> filterOutSharedJars(Set<String> hsJarsToFilter, Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon) {
        Set<String> hsJarsFiltered = new HashSet<String>();
        String strQ = "select(x | x.id ~= /*.prop.iu/ && !$0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )";
        IQueryResult<IInstallableUnit> qres = metadataRepository.query(QueryUtil.createQuery(strQ, new Object[]{lstProductIus}), mon);
        Set<String> hsSharedJars = new HashSet<String>();
        for (Iterator<IInstallableUnit> iterator = qres.iterator(); iterator.hasNext(); ) {
            IInstallableUnit iu = iterator.next();
            String strJars = iu.getProperty("jars");
            String strResJars = iu.getProperty("resourceJars");
            if (strJars != null) {
                strJars = StringUtils.trimWhiteSpaces(strJars);
                hsSharedJars.addAll(StringUtils.convertCSVtoSet(strJars));
            }
            if (strResJars != null) {
                strResJars = StringUtils.trimWhiteSpaces(strResJars);
                hsSharedJars.addAll(StringUtils.convertCSVtoSet(strResJars));
            }
        }
        for (String strJar : hsJarsToFilter) {
            if (!hsSharedJars.contains(strJar)) {
                hsJarsFiltered.add(strJar);
            }
        }
        return hsJarsFiltered;
    }

    /**
     * Converts the products to their units and checks them like the unit-based path.
     */
    Set<IInstallableUnit> validateProductsToRemove(Collection<Product> products, IProgressMonitor mon) {
        return validatePropIusToRemove(this.productsToIus(products), mon);
    }

    /**
     * Collects the products in the repository (this) that depend on the given products.
     *
     * @return the dependent products, or an empty set if there are none.
     */
    private Set<IInstallableUnit> validatePropIusToRemove(Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon) {
        // provCommon runs the dependency search over this repository's metadata. An empty result
        // is replaced by the immutable Collections.emptySet().
        Set<IInstallableUnit> dependencyConflicts = provCommon.collectDependentProducts(metadataRepository, CollectionUtils.toArray(lstProductIus, IInstallableUnit.class));
        if (dependencyConflicts.isEmpty()) {
            logger.trace("PRI.checkForDependencyConflicts() returns empty result.");
            return Collections.emptySet();
        }
        return dependencyConflicts;
    }

    protected Collection<IInstallableUnit> productsToIus(Collection<Product> products) {
        return products.stream().map(p -> p.getUnit()).collect(Collectors.toSet());
    }

    /**
     * Feature jar paths come from ProductRepositoryUtils.getFeatureJarOfProduct under the features
     * directory. Missing jars are skipped and failed deletes are logged.
     */
    private void removeFeatureJars(Collection<IInstallableUnit> products) {
        for (IInstallableUnit product : products) {
            File featureJarFile = ProductRepositoryUtils.getFeatureJarOfProduct(this.getFeaturesDirectory(), product);
            if (featureJarFile.exists()) {
                if (!featureJarFile.delete()) {
                    logger.error("Cannot delete feature jar file " + featureJarFile.getAbsolutePath() + ".");
                }
            }
        }
    }

    /**
     * Converts a collection of products to a collection of product features instances. Thus we
     * obtain the features that are the groups of the products.
     *
     * @param products A collection of products as ius.
     * @return A collection of the features of the passed products.
     */
    private Set<IInstallableUnit> productsFeaturesAsSet(Collection<IInstallableUnit> products) {
        Set<IInstallableUnit> result = new HashSet<IInstallableUnit>();
        if (CollectionUtils.isNullOrEmpty(products)) {
            logger.trace("productsFeaturesAsSet() there no products to list features for");
            return result;
        }

        for (IInstallableUnit product : products) {
            // getProductFeatures reads the product's feature jar, so a product without one
            // contributes nothing rather than failing.
            result.addAll(this.getProductFeatures(product));
        }
        return result;
    }

    /**
     * Collects products that are not presented in the current repository.
     *
     * @return A collection of the products from the source repository that are missing on the
     * target (current) one. E.g. products that exist in source repository but are created for a
     * different platform than current file system have.
     */
    public ResultStatus<Collection<IInstallableUnit>> collectRequiredProducts(IMetadataRepository metaSrcRepo, Collection<IInstallableUnit> lstProductIus, String[] osPlatforms, boolean booRemoveIusWhenOSNotSupported, IProgressMonitor mon) {
        Set<IInstallableUnit> neededIUs = new HashSet<>();
        SubMonitor progress = SubMonitor.convert(mon, "Collect required products", 90);
        IU envIU = new IU();
        // Only the first platform drives the requirement filter: SupportedOSMap maps it to an
        // osgi.os value on a synthetic IU. osPlatforms must have at least one entry.
        envIU.addProperty("osgi.os", SupportedOSMap.getInstance().get(osPlatforms[0]));
        Set<IInstallableUnit> srcPropIus = ProductRepositoryUtils.collectRequiredIusWithFilter(metaSrcRepo, lstProductIus, envIU, progress.newChild(30, 0));
        // The local side is the full requirement closure of the same units in this repository,
        // used only to look up ids.
        Set<IInstallableUnit> localIt = this.collectRequiredIus(lstProductIus, progress.newChild(31, 0)).toSet();

        SubMonitor newChildMonitor = progress.newChild(srcPropIus.size(), 0);
        int iCounter = 0;
        for (IInstallableUnit srcIU : srcPropIus) {
            boolean iuExists = false;
            for (IInstallableUnit localIU : localIt) {

                // A source unit counts as present only when three things hold: a local unit with
                // its id exists, that local id and version is found again, and its
                // supportedPlatforms is exactly 'ALL'. For example a local 'ALL' unit is skipped,
                // while 'W32,ALL' or 'W32' leaves the source unit needed. The first id match ends
                // the search.
                if (!localIU.getId().equals(srcIU.getId())) {
                    newChildMonitor.worked(iCounter);
                    iCounter++;
                } else {

                    localIU = getMatchingIu(localIU);
                    String localIUSupportedOses = localIU != null ? localIU.getProperties().get("supportedPlatforms") : null;

                    if (StringUtils.isNullOrEmpty(localIUSupportedOses)) {
                        logger.error("Missing value of property supportedPlatforms for product " + localIU);
                        newChildMonitor.worked(iCounter);
                        iCounter++;
                        continue;
                    }

                    // Now we have an IU that exists in local repository
                    // and has a value for property supportedPlatforms
                    String[] localIUSupportedOsesArr = localIUSupportedOses.split(",");
                    if (localIUSupportedOsesArr.length == 1 && localIUSupportedOsesArr[0].equals("ALL")) {
                        iuExists = true;
                    }
                    break;
                }
            }
            if (!iuExists) {
                neededIUs.add(srcIU);
            }

        }
        // The needed units then pass the platform check. With booRemoveIusWhenOSNotSupported
        // false, unsupported units produce an ERROR status instead of being dropped.
        ResultStatus<Collection<IInstallableUnit>> stat = verifyAndCleanOsPlatforms(neededIUs, osPlatforms, booRemoveIusWhenOSNotSupported, progress.newChild(30, 0));
        progress.done();
        return stat;

    }


    /**
     * Downloads the build-module zips of the products into getBmsDir, with progress measured in
     * kilobytes (size / 1000). A missing bms directory is created once. Failing to create it, or
     * being unable to build a source URI, ends the method at once with ERROR. Other failures are
     * collected and reported together through determineStatus.
     */
    protected IStatus mirrorBms(String srcUri, Set<Product> products, IProgressMonitor mon) {
        if (installerService == null) {
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Installer service is not set. Cannot download build modules.");
        }

        List<IStatus> statuses = new ArrayList<>();
        long totalBMSize = ProductUtils.getBuildModulesSize(products);
        SubMonitor progress = SubMonitor.convert(mon, (int) (totalBMSize / 1000L));
        for (Product p : products) {
            IInstallableUnit iiu = p.getUnit();
            Set<IBuildModuleInfo> bmi = p.getBuildModuleInfos();
            if (bmi.isEmpty()) {
                continue;
            }

            File bmsDir = this.getBmsDir();
            if (!bmsDir.exists()) {
                if (!bmsDir.mkdir()) {
                    String strMessage = "ERROR in mirrorBms: Cannot create dir: " + bmsDir.getAbsolutePath();
                    logger.error(strMessage);
                    return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", strMessage);
                }
            }
            for (IBuildModuleInfo bm : bmi) {
                // p2 build modules are skipped unless the product release is below 10.4.0 and the
                // product is named OSGI. A version without a release gives 10.4.0 and so skips
                // them. Example: release 10.3.0 for OSGI downloads them, while 10.3.0 for any
                // other product skips them.
                String productRelease = StringUtils.getVersionFromBuild(p.getProductVersion(), false).orElse("10.4.0");
                boolean isOSGIExcluded = Utils.isVersionGreaterThanOrEqualTo(productRelease, "10.4.0") ? true : !"OSGI".equals(p.getProductName());
                if (bm.isP2BuildModule() && isOSGIExcluded) {
                    continue;
                }

                Downloader downloader = Downloader.getInstance(this.getPlatform());
                String buildNameVersion = ProductUtils.getBuildNameVersion(iiu);
                URI bmRemoteUri = this.getSrcBmUri(srcUri, bm.getName(), buildNameVersion);
                if (bmRemoteUri == null) {
                    return new ResultStatus(IStatus.ERROR, "No SDC hosting of repository");
                }
                logger.info("Downloading " + bm.getName() + " with size: " + bm.getSize());
                String bmLocalFileName = "e2ei,11," + buildNameVersion + "," + bm.getName() + ".zip";
                File bmLocalFile = new File(bmsDir, bmLocalFileName);

                if (bmLocalFile.exists() && (Utils.isVersionLowerThan(this.getRelease(), "10.2.0")
                        || ChecksumValidator.verifyFileChecksum(bmLocalFile, bm.getSha256(), bm.getMd5()).isOK())) {
                    continue;
                }
                // An existing zip is kept only when its checksum matches, or when checksums are not
                // available for the release; otherwise it is downloaded again below.
                FileOutputStream out = null;
                FileInputStream fis = null; //only used for downloading from file system
                String localFileAbsPath = bmLocalFile.getAbsolutePath();
                try {
                    out = new FileOutputStream(bmLocalFile);
                    logger.trace("Start downloading " + bmRemoteUri + " to " + localFileAbsPath + ".");

                    // A file: source is copied as a plain stream, without retries or progress.
                    // Other sources go through the platform's Downloader.
                    if (srcUri.startsWith("file:")) {
                        File fileSrc = new File(bmRemoteUri);
                        fis = new FileInputStream(fileSrc);
                        FileUtils.copyStreamToStream(fis, out);
                    } else {
                        IStatus status = downloader.download(bmRemoteUri, (int) bm.getSize(), out, progress.split((int) (bm.getSize() / 1000L)));

                        // Each retry reopens the local file, truncating the partial download, then
                        // waits one second. Up to ten retries follow the first attempt; they stop
                        // once the status is OK or carries code 401. Retries pass a null monitor,
                        // so progress reflects only the first attempt.
                        int timesToTry = 10;
                        while (this.isRetryDownload(status) && timesToTry > 0) {
                            logger.warn("Failed download. Retries left: " + timesToTry);
                            FileUtils.safeClose(out);
                            out = new FileOutputStream(bmLocalFile);
                            status = downloader.download(bmRemoteUri, (int) bm.getSize(), out, null);
                            Utils.safeSleep(1000L);
                            --timesToTry;
                        }

                        if (!status.isOK()) {
                            logger.error(String.format("Download from %s to %s failed", bmRemoteUri, localFileAbsPath), status.getException());
                            statuses.add(status);
                        }
                    }

                } catch (IOException e) {
                    logger.error(String.format("Download from %s to %s failed", bmRemoteUri, localFileAbsPath), e);
                    statuses.add(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Exception during downloading bms files: " + e.getMessage(), e));
                } finally {
                    FileUtils.safeClose(fis);
                    FileUtils.safeClose(out);
                }

                // After a download or copy, the zip is checked against the SHA-256 and MD5 in the
                // module info, except for releases below 10.2.0. A failed download therefore also
                // adds a checksum failure.
                IStatus cheksumStatus = Utils.isVersionLowerThan(this.getRelease(), "10.2.0") ? new ResultStatus(IStatus.OK, "Repository validation is available for >= 10.2 releases. Current release is: " + this.getRelease()) : ChecksumValidator.verifyFileChecksum(bmLocalFile, bm.getSha256(), bm.getMd5());
                if (!cheksumStatus.isOK()) {
                    statuses.add(cheksumStatus);
                }
            }
        }

        return determineStatus(statuses, "Build modules downloaded successfully.", "Incomplete mirroring Build modules.");
    }

    @Override
    public File getBmsDir() {
        // The installation repository keeps modules under install/bms; any other local repository
        // keeps them under bms.
        return isInstalledRepo ? new File(this.getFileLocation(), "install/bms") : new File(this.getFileLocation(), "bms");
    }

    /**
     * Exact id-and-version lookup in this repository; returns the first hit or null.
     */
    private IInstallableUnit getMatchingIu(IInstallableUnit iuSrcProduct) {
        IQueryResult<IInstallableUnit> queryResult = metadataRepository.query(QueryUtil.createIUQuery(iuSrcProduct.getId(), iuSrcProduct.getVersion()), null);
        Iterator<IInstallableUnit> iterator = queryResult.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        return iterator.next();
    }

    /**
     * Downloads each product's jars and resource jars into getJarsDir while tracking the newest
     * info per jar name across all products. Afterwards, every product unit in this repository
     * that has comps/<jar>/jars/props/... keys gets them rewritten from that newest info, so the
     * metadata matches the files on disk. A failing product ends the method with its status.
     */
    private IStatus mirrorJars(ProductRepository srcRepository, Set<Product> products, IProgressMonitor mon) {
        String srcUri = srcRepository.getLocation().toString();
        long totalSize = ProductUtils.getJarFilesSize(products);
        SubMonitor progress = SubMonitor.convert(mon, (int) (totalSize / 1000L));
        File dirTargetJars = this.getJarsDir();
        if (!dirTargetJars.exists()) {
            if (!dirTargetJars.mkdir()) {
                logger.error("Cannot create dir: " + dirTargetJars);
            }
        }

        Map<String, IJarInfo> latestJars = new HashMap<>();
        for (Product p : products) {
            Set<IJarInfo> allJars = p.getJarInfos();
            // Resource jars are added to the same set so one download call handles both; the set
            // returned by getJarInfos is extended directly.
            allJars.addAll(p.getResourceJarInfos());
            long productJarsSize = allJars.stream().mapToLong(IJarInfo::getSize).sum();
            try {
                ResultStatus<Map<String, IJarInfo>> status = this.downJars(dirTargetJars, p, srcUri, allJars, progress.split((int) (productJarsSize / 1000L)));
                if (status.isOK()) {
                    Map<String, IJarInfo> latestJarsMap = status.getUserObject();
                    Iterator<Map.Entry<String, IJarInfo>> iter = latestJarsMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, IJarInfo> s = iter.next();
                        String key = s.getKey();
                        IJarInfo value = s.getValue();
                        String remoteJarVersionString = value.getJarVersion();
                        if (remoteJarVersionString == null) {
                            continue;
                        }

                        IJarInfo existingJarInfo = latestJars.get(value.getJarName());
                        String existingJarVersionString = null;
                        if (existingJarInfo != null) {
                            existingJarVersionString = existingJarInfo.getJarVersion();
                        }
                        if (latestJars.containsKey(key) && existingJarVersionString != null) {
                            Version remoteJarVersion = RepoUtils.createVersion(StringUtils.convertVersionToOsgiWithPadding(remoteJarVersionString));
                            Version existingJarVersion = RepoUtils.createVersion(StringUtils.convertVersionToOsgiWithPadding(existingJarVersionString));
                            if (remoteJarVersion.compareTo(existingJarVersion) > 0) {
                                latestJars.put(key, value);
                            }
                        } else {
                            latestJars.put(key, value);
                        }
                    }
                } else {
                    logger.error(status.toString());
                    return status;
                }
            } catch (IOException | URISyntaxException e) {
                String message = "Failed downloading jars:'" + allJars.toString() + "' in mirrorJars strSrcUri = " + srcUri + " .";
                Utils.logException(message, e, logger);
                logger.error(message);
                Status status = new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", message, e);
                return status;
            }
        }
        // The property maps are changed in place. The change reaches disk only when a later save()
        // runs, as copyProducts does.
        List<IInstallableUnit> dstUnits = this.getAllProducts();
        for (IInstallableUnit unit : dstUnits) {
            Map<String, String> props = unit.getProperties();
            for (Map.Entry<String, IJarInfo> entry : latestJars.entrySet()) {
                IJarInfo jarInfo = entry.getValue();
                String jarName = entry.getKey();
                String jarsProps = "comps/" + jarName + "/jars/props";
                final String jarVersionProp = jarsProps + "/jar_version";
                if (props.containsKey(jarVersionProp)) {
                    props.put(jarVersionProp, jarInfo.getJarVersion());
                }
                final String md5Prop = jarsProps + "/md5";
                if (props.containsKey(md5Prop)) {
                    props.put(md5Prop, jarInfo.getMD5());
                }
                final String sizeProp = jarsProps + "/size";
                if (props.containsKey(sizeProp)) {
                    props.put(sizeProp, Long.toString(jarInfo.getSize()));
                }
                final String timestampProp = jarsProps + "/timestamp";
                if (props.containsKey(timestampProp)) {
                    props.put(timestampProp, Long.toString(jarInfo.getTimestamp()));
                }
                final String typeProp = jarsProps + "/type";
                if (props.containsKey(typeProp)) {
                    props.put(typeProp, jarInfo.getType());
                }
                final String sha256Prop = jarsProps + "/sha256";
                if (props.containsKey(sha256Prop)) {
                    props.put(sha256Prop, jarInfo.getSHA256());
                }
            }
        }
        return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Jars downloaded successfully.");
    }

	/**
	 * Fetches one product's jars. A resource jar is first taken from the temporary resource folder
	 * when a copy is there. Otherwise an existing local jar is kept unless the product expects a
	 * newer one, and only then is the jar downloaded or copied. The returned map holds, per jar
	 * name, the info of the file now on disk. A failure that is not a warning stops the loop;
	 * failures and checksum mismatches are combined by determineStatus.
	 */
	private ResultStatus<Map<String, IJarInfo>> downJars(final File dirTargetJars, Product product, final String strUri, final Set<IJarInfo> jarInfos,
			IProgressMonitor mon) throws IOException, URISyntaxException {

		final List<IStatus> failedJarsStatus = new ArrayList<IStatus>();
		final long productJarsSize = jarInfos.stream().mapToLong(IJarInfo::getSize).sum();
		IInstallableUnit iuProduct = product.getUnit();
		final SubMonitor progress = SubMonitor.convert(mon, (int) (productJarsSize / 1000));

		Map<String, IJarInfo> latestJarInfos = new HashMap<>();
		for (IJarInfo jarInfo : jarInfos) {
			final String jar = jarInfo.getJarName();
			final String strJarFileName = jar + ".jar"; //$NON-NLS-1$
			final File fileLocalJar = new File(dirTargetJars, strJarFileName);

			// first attempt to copy from tmp
			if (product.getResourceJarInfos().contains(jarInfo)) {
				// The temp path is built from the jar name and the product's _BMV property. The
				// temp copy replaces a local jar only when the local implementation version is
				// lower, for example local 1.0 against temp 1.1.
				File fileTmpJarPath = FileUtils.constructTempResourceFilePath(jar, iuProduct.getProperty("_BMV"));
				if (fileTmpJarPath.exists()) {
					if (fileLocalJar.exists()) {
						if (RepoUtils.createVersion(Utils.getJarImplVer(fileLocalJar)).compareTo(RepoUtils.createVersion(Utils.getJarImplVer(fileTmpJarPath))) < 0) {
							// overwrite only if the tmp jar is newer
							FileUtils.copyFile(fileTmpJarPath, fileLocalJar);
						}
					} else {
						FileUtils.copyFile(fileTmpJarPath, fileLocalJar);
					}
					latestJarInfos.put(jar, ProductRepositoryUtils.getJarInfo(fileLocalJar, jarInfo, "resourceJar"));
					continue;
				}
			}
			logger.info("Downloading {}.jar {}. for product {}", new Object[] { jarInfo.getJarName(), jarInfo.getJarVersion(), product });
			// When ProductRepositoryUtils.isJarFileNewer reports false for the existing local jar,
			// that jar is reused and its info is read from the file.
			if (fileLocalJar.exists() && !ProductRepositoryUtils.isJarFileNewer(iuProduct, jar, fileLocalJar, null)) {
				logger.trace(String.format("Newer/same version of jar file '%s' is already downloaded", jar));

				latestJarInfos.put(jar, ProductRepositoryUtils.getJarInfo(fileLocalJar, jarInfo, jarInfo.getType()));
				continue;
			}

			// The remote info is recorded before downloading, so a failed download still leaves
			// this entry in the result map.
			latestJarInfos.put(jar, jarInfo);

			final URI uriRemoteJar = getSrcJarUri(strUri, strJarFileName, ProductUtils.getBuildNameVersion(iuProduct));
			IStatus status = downloadOrCopyJarFileFromSourceToDestination(strUri, uriRemoteJar, fileLocalJar, jarInfo, progress);
			// downloadOrCopyJarFileFromSourceToDestination turns remote download failures into
			// WARNING, so only local copy failures and exceptions reach the break.
			if (status.isOK() == false) {
				failedJarsStatus.add(status);
				// abort unless the failure is only a warning
				if(status.getSeverity() != IStatus.WARNING) {
					break;
				}
			}

			// log the version of the license jar
			if(strJarFileName.equals("saglic-ALL-Any.jar")) {
				logger.info("version of file {} is {}", fileLocalJar, ProductRepositoryUtils.getJarVersionNormalized(fileLocalJar));
			}
			
			
			// Checksums are verified for releases from 10.2.0 onward, including jars whose
			// download only produced a warning.
			IStatus checksumStatus = Utils.isVersionLowerThan(getRelease(), "10.2.0") ?
					//repository validation is supported only for releases >= 10.2
					new ResultStatus<>(IStatus.OK, String.format("Repository validation is available for >= 10.2 releases. Current release is: %s", getRelease())) :
					ChecksumValidator.verifyFileChecksum(fileLocalJar, jarInfo.getSHA256(), jarInfo.getMD5());
			if (!checksumStatus.isOK()) {
				failedJarsStatus.add(checksumStatus);
			}
		}
		IStatus jarsStatus = determineStatus(failedJarsStatus, "Jars downloaded successfully.",
				String.format("Incomplete mirror (jars download failed) for product %s", product));
		ResultStatus<Map<String, IJarInfo>> resultStatus = new ResultStatus<>(jarsStatus);
		resultStatus.setUserObject(latestJarInfos);
		return resultStatus;
	}

	/**
	 * Adds a set of installable units to the repository
	 * 
	 * @param hsIusToMirror
	 *            The set of IU to add
	 * @param osPlatforms
	 *            The set of platforms
	 */
	public void addIusToRepo(Set<IInstallableUnit> hsIusToMirror, String[] osPlatforms) {
		// For each source unit, a reflective getUnit call checks whether this metadata repository
		// holds it; mergeUnit or addUnit is then called by name. These methods are looked up on
		// the concrete repository class with the given parameter types, so they must exist there
		// with exactly those signatures.
		for (IInstallableUnit iuSrc : hsIusToMirror) {
			IU iuDest = (IU) RepoUtils.callMethod("getUnit", metadataRepository, new Class[] { IInstallableUnit.class }, new Object[] { iuSrc });
			// put install date for IU
			if (this.isUsedForInstallation) {
				// The install date is written into the source unit's own property map before the
				// merge or add, so the stored unit carries it and the source unit is changed too.
				iuSrc.getProperties().put("installDate", String.valueOf(System.currentTimeMillis()));
			}
			if (iuDest != null) {
				RepoUtils.callMethod("mergeUnit", metadataRepository, new Class[] { IInstallableUnit.class, osPlatforms.getClass() },
						new Object[] { iuSrc, osPlatforms });
			} else {
				RepoUtils.callMethod("addUnit", metadataRepository, new Class[] { IInstallableUnit.class, new String[0].getClass() },
						new Object[] { iuSrc, osPlatforms });
			}
		}
	}

	/**
	 * Copies the artifacts of one unit into the destination artifact repository and records the
	 * results. Colliding units, whose ids hold a product prefix before the plain id, look up
	 * colliding keys first and fall back to the plain key. downloadedOrFailedArtifacts remembers
	 * what was fetched, so a later unit reusing a key only copies when the subdir differs. Each
	 * processed artifact's destination descriptor goes into lstArtifactDescriptors, and the unit,
	 * possibly converted to a colliding copy, into hsPropIusToMirror.
	 */
	@SuppressWarnings("cast")
	public IStatus downIusArtifacts(IInstallableUnit iuSrc, final Set<IInstallableUnit> hsPropIusToMirror, List<IArtifactDescriptor> lstArtifactDescriptors,
			IArtifactRepository srcArtRepo, IArtifactRepository destAtrifactRepo, Map<IArtifactKey, IArtifactDescriptor> downloadedOrFailedArtifacts,
			IProgressMonitor mon) throws ProvisionException {

		List<IStatus> statuses = new ArrayList<IStatus>();

		Collection<IArtifactKey> iuArtifactKeys = iuSrc.getArtifacts();
		int artSize = iuArtifactKeys.size();
		if (iuArtifactKeys.isEmpty()) {
			String strMessage = String.format("No artifacts to mirror for IU %s_%s", iuSrc.getId(), iuSrc.getVersion());
			logger.trace(strMessage);
			return new Status(IStatus.OK, getPluginId(), strMessage);
		}
		final SubMonitor progress = SubMonitor.convert(mon, artSize);
		// One-element array used as an out parameter. downArtifact stores its last status in it,
		// and that status is returned when the download fails.
		IStatus[] statRet = new IStatus[1];
		final String srcIuId = iuSrc.getId();
		final String uncollidedSrcId = RepoUtils.getUncolidedId(srcIuId);
		String propIuId = "";
		if (uncollidedSrcId != null) {
			// For an id of the form <prefix><sep><plain id>, where getUncolidedId returns the
			// plain id, this keeps <prefix>. The substring drops the plain id and one separator
			// character.
			propIuId = srcIuId.substring(0, srcIuId.length() - uncollidedSrcId.length() - 1);
		}

		for (IArtifactKey artKeySrc : iuArtifactKeys) {

			// if the artifact is colliding we need to ensure that we look for the prop IU to
			// which the artifact belongs to
			IArtifactKey artKeySrcToDown = artKeySrc;
			if (uncollidedSrcId != null) {
				final String collidingClassifier = "colliding." + artKeySrc.getClassifier();
				final String collidingAtrId = propIuId + "_" + artKeySrc.getId();
				final Version version = artKeySrc.getVersion();
				// The colliding key has id <prefix>_<artifact id> and classifier 'colliding.' +
				// classifier; for example 'osgi.bundle' becomes 'colliding.osgi.bundle'.
				artKeySrcToDown = new ProductArtifactKey(collidingAtrId, collidingClassifier, version);
			}

			ResultStatus<IArtifactDescriptor> status = RepoUtils.getArtifactDescriptor(srcArtRepo, artKeySrcToDown);
			if (!status.isOK()) {
				status = RepoUtils.getArtifactDescriptor(srcArtRepo, artKeySrc);
			}
			if (!status.isOK()) {
				return status;
			}

			IArtifactDescriptor srcArtDescriptor = (IArtifactDescriptor) status.getUserObject();
			ArtifactDescriptor dstDownloadDesc;
			if (downloadedOrFailedArtifacts.containsKey(artKeySrc)) {
				IArtifactDescriptor dwnArtifactDescriptor = downloadedOrFailedArtifacts.get(artKeySrc);
				String alreadyDwnLocation = dwnArtifactDescriptor.getProperty("subdir");
				String dwnLocation = srcArtDescriptor.getProperty("subdir");
				if (alreadyDwnLocation.equals(dwnLocation)) {
					continue;
				}
				// Same key but a different subdir: the already downloaded artifact is read from
				// the destination repository itself and written again under the new source
				// descriptor, so each subdir gets its own copy.
				dstDownloadDesc = downArtifact(dwnArtifactDescriptor, destAtrifactRepo, destAtrifactRepo, statRet, progress.split(1), srcArtDescriptor);
			} else {
				statRet[0] = null;
				dstDownloadDesc = downArtifact(srcArtDescriptor, srcArtRepo, destAtrifactRepo, statRet, progress.split(1));
				if (dstDownloadDesc == null) {
					return statRet[0];
				}

				// check whether destination artifact is same name as another artifact in the
				// (destination) repo
				dstDownloadDesc = convertToCollidedArtifactDescriptorIfNeeded(iuSrc, dstDownloadDesc, destAtrifactRepo);
				downloadedOrFailedArtifacts.put(artKeySrcToDown, dstDownloadDesc);
			}

			// add artifact to the new IU
			lstArtifactDescriptors.add(dstDownloadDesc);
			// Conversion runs after each artifact. hsPropIusToMirror is a set, so adding the same
			// unit again has no effect.
			iuSrc = convertToCollidedIUIfNeeded(iuSrc, mon);
			hsPropIusToMirror.add(iuSrc);
		}

		IStatus determineStatus = determineStatus(statuses, "Mirroring artifacts successful: " + iuArtifactKeys, "Failed mirroring artifacts :" + iuArtifactKeys + ".");
		logger.trace(determineStatus.toString()); //$NON-NLS-1$
		return determineStatus;
	}

	/**
	 * Inspect the destination repository of the downloaded artifact and
	 * if necessary convert the destination artifact key to a "colliding" one in
	 * order to ensure no collisions with existing different artifacts with same key
	 * in the destination repo.
	 * 
	 * @param artifactDescriptor the downloaded artifact descriptor
	 * @return If the destination repo already contains an artifact which key is the
	 *         same as the newly downloaded artifact then it returns a colliding
	 *         artifact or just the artifact which was downloaded.
	 */
	private ArtifactDescriptor convertToCollidedArtifactDescriptorIfNeeded(IInstallableUnit iu, ArtifactDescriptor artifactDescriptor,
			IArtifactRepository artifactRepository) {
		IArtifactKey destinationArtifactKey = artifactDescriptor.getArtifactKey();
		if (artifactRepository.contains(artifactDescriptor) && !destinationArtifactKey.getClassifier().startsWith("colliding")) {
			// provision the same artifact from a different IU or platform repository.
			String collidedArtifactId = RepoUtils.convertIdToCollided(((IU) iu).getPropIU(), destinationArtifactKey.getId());
			// iu must be an IU instance, because its propIU value forms the colliding id. All
			// properties of the downloaded descriptor are copied onto the new descriptor.
			IArtifactKey artifactKeyCollided = artifactRepository.createArtifactKey(convertClassifierToCollided(destinationArtifactKey), collidedArtifactId,
					destinationArtifactKey.getVersion());
			IArtifactDescriptor collidedArtifactDescriptor = artifactRepository.createArtifactDescriptor(artifactKeyCollided);
			Map<String, String> propSrc = artifactDescriptor.getProperties();
			if (propSrc != null) {
				collidedArtifactDescriptor.getProperties().putAll(propSrc);
			}
			return (ArtifactDescriptor) collidedArtifactDescriptor;
		}
		return artifactDescriptor;
	}

	/**
	 * Inspect the source and destination operating system specific repos of the
	 * current product repo and if necessary convert the IU to a 'colliding' one in order to
	 * ensure no collisions with existing leafs in the same repo.
	 * 
	 * @param iu
	 *            The installable unit to check and return the correct one with
	 *            respect to the other IUs in the same OS specific repository
	 * @return the newly created IU if the same IU (based on version and name) is
	 *         already in the repository.
	 */
	private IInstallableUnit convertToCollidedIUIfNeeded(IInstallableUnit iu, IProgressMonitor mon) {
		String propIuVer = ((IU) iu).getPropIU();
		// A unit that is already present and whose id does not yet carry the prefix derived from
		// its propIU value is copied under a colliding id with the same version. A unit whose id
		// already carries the prefix is returned unchanged.
		if (provCommon.containsIU(getMetadataRepository(), iu, mon) && !iu.getId().startsWith(RepoUtils.getIuVerPrefix(propIuVer))) {
			IU collidedIU = new IU(RepoUtils.convertIdToCollided(propIuVer, iu.getId()), iu.getVersion());
			ProductRepositoryUtils.copyIuData(iu, collidedIU);
			return collidedIU;
		}
		return iu;
	}

	/**
	 * Downloads the artifact represented by the given descriptor
	 * 
	 * @param descSrc the source artifact descriptor to download
	 * @return The resultant artifact descriptor
	 * @throws ProvisionException If the download could not be performed
	 */
	public ArtifactDescriptor downArtifact(IArtifactDescriptor descSrc, IArtifactRepository srcRepo, IArtifactRepository destArtifactRepo, IStatus[] arrStatRet,
			IProgressMonitor mon) throws ProvisionException {
		// Defaults the destination to a ProductArtifactDescriptor built from the source
		// descriptor, so the artifact keeps its key and properties.
		return downArtifact(descSrc, srcRepo, destArtifactRepo, arrStatRet, mon, new ProductArtifactDescriptor(descSrc));
	}

	/**
	 * Downloads the artifact represented by the given descriptor
	 * 
	 * @param descSrc the source artifact descriptor to download
	 * @return The resultant artifact descriptor
	 * @throws ProvisionException If the download could not be performed
	 */
	public ArtifactDescriptor downArtifact(IArtifactDescriptor descSrc, IArtifactRepository srcRepo, IArtifactRepository destArtifactRepo, IStatus[] statRet,
			IProgressMonitor mon, final IArtifactDescriptor descDest) throws ProvisionException {

		// The number of attempts comes from Settings.getRepositoryLoadRetryAttempts. Each attempt
		// opens a new output stream from the destination repository, so a failed attempt is
		// rewritten from the start. If the artifact file already exists, the descriptor is
		// returned at once with OK. When the attempts run out, null is returned and statRet[0]
		// holds the last status seen. An IOException is only logged and counts as an attempt.
		int numRetries = Settings.getRepositoryLoadRetryAttempts();
		IStatus stat = null;
		URI artifactUri = RepoUtils.getLocation(descDest, getLocation());
		// in case the file already exists return status ok
		if (RepoUtils.isExistFileByUri(artifactUri)) {
			String msg = "File %s already exists.";
			statRet[0] = new Status(IStatus.OK, RepoUtils.PLUGIN_ID, String.format(msg, artifactUri.toString()));
			return (ArtifactDescriptor) descDest;
		}
		while ((stat == null || !stat.isOK()) && numRetries > 0) {
			numRetries--;
			try (OutputStream outputStream = destArtifactRepo.getOutputStream(descDest)) {
				stat = srcRepo.getArtifact(descSrc, outputStream, mon);
				if (!stat.isOK()) {
					logger.trace("downArtifact()" + "stat is not ok: " + stat); //$NON-NLS-1$ //$NON-NLS-2$
					Utils.logStatus(stat, logger);
					statRet[0] = stat;
				}
				statRet[0] = stat;

			} catch (IOException e) {
				Utils.logException(e.getMessage(), e);
			}
		}

		if (stat != null && stat.isOK()) {
			return (ArtifactDescriptor) descDest;
		}
		return null;
	}

	/**
	 * Reports that a required install-able unit is not found
	 * 
	 * @param requirements The requirements that are not found
	 * @throws ProvisionException The exception
	 */
	protected void requirementsNotFound(Collection<IRequirement> requirements) throws ProvisionException {
		// Always throws, with the requirements in the message.
		String message = "Not found required IU: " + requirements;
		logger.trace("mirrorRequiredIus() message = " + message);
		throw new ProvisionException(message);
	}

	/**
	 * Adds the name to the map of iu the given entity is included
	 * 
	 * @param hm The map in which the entity should be added
	 * @param iu The entity to add
	 */
	public void addIu(Map<String, ArrayList<IInstallableUnit>> hm, IInstallableUnit iu) {
		// Multimap keyed by unit id. For example, adding a 1.0 and then a 2.0 unit with id 'x'
		// leaves hm['x'] = [1.0, 2.0]; duplicates are kept.
		String strId = iu.getId();
		ArrayList<IInstallableUnit> lst = hm.get(strId);
		if (lst == null) {
			lst = new ArrayList<IInstallableUnit>();
		}
		lst.add(iu);
		hm.put(strId, lst);
	}

	/**
	 * The method list the BMs that are required for a specific product
	 * 
	 * @param iuProduct
	 *            The product for which to check
	 * @param hsRequiredPlatforms
	 *            The list of platforms to check
	 * @return List of the BMs of the product
	 * @throws Exception
	 *             If something went wrong
	 */
	public static Map<String, String> listProductBms(IInstallableUnit iuProduct, Set<String> hsRequiredPlatforms) throws Exception {
		// Includes p2 build modules.
		return listProductBms(iuProduct, hsRequiredPlatforms, false);
	}

	/**
	 * The method list the BMs that are required for a specific product
	 * 
	 * @param iuProduct
	 *            The product for which to check
	 * @param hsRequiredPlatforms
	 *            The list of platforms to check
	 * @param skipP2Bms
	 *            flag indicating whether P2 BMs should be skipped
	 * @return List of the BMs of the product
	 * @throws Exception
	 *             If something went wrong
	 */
	public static Map<String, String> listProductBms(IInstallableUnit iuProduct, Set<String> hsRequiredPlatforms, boolean skipP2Bms) throws Exception {
		// extractOsBms supplies the platform-to-modules map, which extractBMS narrows to the
		// required platforms. validateOsPlatforms treats a null result or an exception as the
		// product not supporting them.
		return ProductRepositoryUtils.extractBMS(iuProduct, hsRequiredPlatforms, ProductRepositoryUtils.extractOsBms(iuProduct, skipP2Bms), skipP2Bms);
	}

	@Override
	public Map<String, String> listProductLPBMS(IInstallableUnit iu, Set<String> hsRequiredPlatforms, boolean skipP2Bms,
			ProductRepository productRepository) throws Exception {
		// Same as listProductBms, except that the platform map comes from extractLPOsBms, which
		// reads the language pack's platforms from the given repository.
		return ProductRepositoryUtils.extractBMS(iu, hsRequiredPlatforms, extractLPOsBms(iu, productRepository), skipP2Bms);
	}

	@Override
	@Deprecated
	public IQueryResult<IInstallableUnit> collectRequiredProducts(String id, String version) {

		IRequirement[] applicability = { MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "*.prop.iu",
				null, null, false, false) };

		// Finds the unit with exactly this id and version in this repository and returns its
		// requirement closure. When the unit is absent, the NO_UNITS query supplies an empty
		// result.
		IQueryResult<IInstallableUnit> iuResult = metadataRepository.query(QueryUtil.createIUQuery(id, RepoUtils.createVersion(version)), new NullProgressMonitor());
		Iterator<IInstallableUnit> iter = iuResult.iterator();

		if (iter.hasNext()) {
			return collectRequiredProducts(iter.next());
		} else {
			return metadataRepository.query(QueryUtil.NO_UNITS, null);
		}
	}

	@Override
	@Deprecated
	public IQueryResult<IInstallableUnit> collectRequiredProducts(IInstallableUnit product) {
		return collectRequiredProducts(product, null);
	}

	@Override
	public IQueryResult<IInstallableUnit> collectRequiredProducts(IInstallableUnit product, IProgressMonitor mon) {
		// The traverse starts from the unit with exactly this id and version and follows
		// requirements repeatedly. It collects every unit that satisfies a requirement whose
		// filter is null or matches this repository's platform. rqCache makes each requirement
		// visited once, so cycles end; the starting unit is part of the result.
		IRequirement[] applicability = { MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "*.prop.iu",
				null, null, false, false) };

		return metadataRepository.query(
				QueryUtil.createQuery(
						"select(x | x.id == $0 && x.version == $1)" + ".traverse(set(), _, { rqCache, parent | parent.requirements" + ".unique(rqCache)" //$NON-NLS-1$
								+ ".select(rc | rc.filter == null || $3 ~= rc.filter)" + ".collect(rc | select(iu | iu ~= rc))" + ".flatten()})", //$NON-NLS-1$
						product.getId(), product.getVersion(), applicability,
						RepoUtils.generateIIUFilterBasedOnPlatform(getPlatform())),
				mon);
	}

	@Override
	public IQueryResult<IInstallableUnit> collectFirstLevelRequiredProductsForRemoteProduct(Collection<IInstallableUnit> remoteIu, IProgressMonitor mon) {
		// find only the first level of required products
		Collection<IRequirement> requirements = new HashSet<>();
		// Only the direct requirements of the given units are matched, with the same platform
		// filter; nothing is traversed further.
		for (IInstallableUnit product : remoteIu) {
			requirements.addAll(product.getRequirements());
		}

		IRequirement[] applicability = { MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "*.prop.iu",
				null, null, false, false) };

		return metadataRepository.query(
				QueryUtil.createQuery("select(x | $0.exists(rc | x ~= rc && (rc.filter == null || $2 ~= rc.filter)))", requirements, applicability,
						RepoUtils.generateIIUFilterBasedOnPlatform(getPlatform())),
				mon);
	}

	/**
	 * The units of the requirement closure are converted by this repository and deduplicated as
	 * Products.
	 */
	@Override
	public Set<Product> collectRequiredProducts(Set<Product> products, IProgressMonitor mon) {
		// Map iu to Product
		return collectRequiredProductsIus(products, mon).toSet().stream()
				.map(this::getProductFromIU).collect(Collectors.toSet());
	}

	@Override
	public IQueryResult<IInstallableUnit> collectRequiredProductsIus(Collection<Product> lstProductsSelected, IProgressMonitor mon) {
		return ProductRepositoryUtils.collectRequiredProductsIus(lstProductsSelected, this, mon);
	}

	/**
	 * Returns 'name_range' strings for mandatory requirements in the given products' closure that
	 * nothing among this repository's product units satisfies, under this platform's filter.
	 * Requirements that the product-platform mapping lists for other platforms only are logged and
	 * ignored. A null argument gives an empty set.
	 */
	public Set<String> checkForMissingRequiredProducts(Set<IInstallableUnit> products) {
		if (products == null) {
			logger.trace("checkForMissingRequiredProducts() parameter is null");
			return Collections.emptySet();
		}

		IRequirement[] applicability = { MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "*.prop.iu",
				null, null, false, false) };

		// The inner select finds the given units by id and version ($0), traverses their
		// requirements to the full closure and keeps queried units inside it. For each of those,
		// requirements are kept when nothing in 'everything' satisfies them, min is '1' (not
		// optional), and the filter matches the platform ($2). 'everything' is the set being
		// queried, here listUnits(), which holds only product units.
		String queryStr = "select(iu | " //
				+ "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ))" //
				+ ".traverse(set(), _, { rqCache, parent | parent.requirements" //
				+ ".unique(rqCache)" //
				+ ".collect(rc | select(depiu | depiu ~= rc))" //
				+ ".flatten()}).exists(prop | prop.id == iu.id && prop.version == iu.version))" //
				// check for missing required products
				+ ".collect(iu | iu.requirements" //
				+ ".select(rc | !everything.exists(dep | dep ~= rc) && rc.min == '1' && (rc.filter == null || $2 ~= rc.filter))" //
				+ ").flatten()";

		IQueryResult requirements = listUnits()
				.query(QueryUtil.createQuery(queryStr, products, applicability, RepoUtils.generateIIUFilterBasedOnPlatform(getPlatform())), null);
		if (requirements.isEmpty()) {
			logger.trace("checkForMissingRequiredProducts() there are no missing required products");
			return Collections.emptySet();
		}

		Iterator it = requirements.iterator();
		Set<String> result = new HashSet<>();
		while (it.hasNext()) {
			IRequirement requirement = (IRequirement) it.next();
			String missingDepName = ProductRepositoryUtils.getName(requirement);
			String missingDepVersion = ProductRepositoryUtils.getVersionRange(requirement);
			String reqString = missingDepName + '_' + missingDepVersion;

			// check for exclusions
			Map<String, Set<String>> mapping = ProductRepositoryUtils.readProductPlatformMapping();

			// Exclusion example: a mapping entry x -> {P1} means a missing x on platform P2 is
			// only logged. An unmapped name yields an empty set and is always reported.
			Set<String> productSupportedPlatforms = mapping.getOrDefault(missingDepName, new HashSet<>());
			if (!productSupportedPlatforms.isEmpty() && !productSupportedPlatforms.contains(getPlatform())) {
				logger.info("Dependency {} is missing for {}, but exists in exclusion list", reqString, getPlatform());
				continue;
			}

			logger.error("Dependency {} is missing for platform '{}' in '{}'", new Object[] { reqString, getPlatform(), getLocation() });
			result.add(reqString);
		}
		return result;
	}

	@Override
	public ProductRepositoryDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Also marks the repository loaded; setArtifactRepository does not.
	 */
	void setMetadataRepository(IMetadataRepository metaRepository) {
		this.metadataRepository = metaRepository;
		this.isLoaded = true;
	}

	void setArtifactRepository(IArtifactRepository artRepository) {
		this.artifactRepository = artRepository;
	}

	final void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	/**
	 * Writes p2.index first, then creates the metadata and artifact repositories through the given
	 * managers with this instance's name and properties. A location that exists but is not a
	 * directory is refused.
	 */
	void createRepository(IMetadataRepositoryManager metadataRepoManager,
			IArtifactRepositoryManager artifactRepoManager)
			throws ProvisionException, OperationCanceledException {
		File dir = URIUtil.toFile(this.location);
		if (dir != null && dir.exists() && !dir.isDirectory()) {
			if (!dir.isDirectory())
				throw new ProvisionException(
						new Status(
								IStatus.ERROR,
								"com.zallador.plm.sd.repository",
								"Cannot create local repository. Target location is not a directory."));
			File[] files = dir.listFiles();
			if (files != null && files.length > 0)
				throw new ProvisionException(
						new Status(
								IStatus.ERROR,
								"com.zallador.plm.sd.repository",
								"Cannot create local repository. Target location directory is not empty."));
		}
		try {
			// An I/O failure is wrapped in a ProvisionException whose status carries the cause.
			createP2Index(this.location);
		} catch (IOException e) {
			ProvisionException provisionException = new ProvisionException(
					new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
							"Cannot create p2.index file.", e));
			provisionException.initCause(e);
			throw provisionException;
		}
		this.metadataRepository = metadataRepoManager.createRepository(
				this.location, this.name,
				"com.zallador.plm.sd.repository.productMetadataRepository",
				this.properties);
		this.artifactRepository = artifactRepoManager.createRepository(
				this.location, this.name,
				"com.zallador.plm.sd.repository.productArtifactRepository",
				this.properties);
	}

	/**
	 * Accepts only a location that does not exist yet, so even an empty existing directory ends in
	 * the ProvisionException. createP2Index then creates the directories and the index file.
	 */
	static void createRepositoryLocation(URI location)
			throws ProvisionException {
		if (ensureClean(location))
			try {
				createP2Index(location);
			} catch (IOException e) {
				ProvisionException provisionException = new ProvisionException(
						new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
								"Cannot create p2.index file.", e));
				provisionException.initCause(e);
				throw provisionException;
			}
		else
			throw new ProvisionException(new Status(IStatus.ERROR,
					"com.zallador.plm.sd.repository",
					"Cannot create local repository in a non-empty directory."));
	}

	/**
	 * Loads the source repository through this repository's metadata manager before validating. A
	 * load failure is only logged, and the loaded repository is not kept.
	 */
	@Override
	public IStatus validateOsPlatforms(
			ProductRepository sourceRepository,
			Iterator<IInstallableUnit> iterProducts,
			String[] osPlatforms, IProgressMonitor mon) {
		try {
			metadataRepoManager.loadRepository(
					sourceRepository.getLocation(), mon);
		} catch (ProvisionException | OperationCanceledException e) {
			Utils.logException(e.getMessage(), e);
		}
		return validateOsPlatforms(iterProducts, osPlatforms, mon);
	}

	/**
	 * Validates whether the Build Modules of the <b>specified</b> installable
	 * units (i.e. list) support all of the specified OS platforms
	 */
	public IStatus validateOsPlatforms(Iterator<IInstallableUnit> iterProducts,
			String[] osPlatforms, IProgressMonitor mon) {
		// The platforms go into a set and are adjusted by RepoUtils.fixWindowsPlatforms, so
		// duplicates collapse before any product is checked.
		final Set<String> lstPlatforms = new HashSet<String>(
				Arrays.asList(osPlatforms));
		RepoUtils.fixWindowsPlatforms(lstPlatforms);
		if (mon != null)
			mon.beginTask("Validating Os platforms for " + iterProducts
					+ " platforms: " + lstPlatforms, 100);
		final List<IStatus> lstStatuses = new ArrayList<IStatus>();
		final List<IInstallableUnit> lstProducts = new ArrayList<IInstallableUnit>();
		while (iterProducts.hasNext()) {
			final IInstallableUnit iuProduct = iterProducts.next();
			final String strProductIuId = iuProduct.getId();
			// Only ids ending in "prop.iu" count as products. A counted product adds an ERROR
			// status with the message from listProductBms if it throws, or the generic "not
			// supporting" status if it returns no map.
			if (!strProductIuId.endsWith("prop.iu"))
				continue;
			lstProducts.add(iuProduct);
			Map<String, String> hmBms;
			try {
				hmBms = listProductBms(iuProduct, lstPlatforms);
			} catch (Exception e) {
				logger.trace("PRI.validateOsPlatforms() " + e.getMessage());
				lstStatuses.add(new Status(IStatus.ERROR,
						"com.zallador.plm.sd.repository", e.getMessage()));
				continue;
			}
			if (hmBms == null)
				lstStatuses.add(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
					"Product : " + iuProduct
							+ " is not supporting platforms: " + lstPlatforms));
		}
		if (mon != null)
			mon.done();
		if (!lstStatuses.isEmpty())
			return new CollectedStatus("com.zallador.plm.sd.repository",
					IStatus.ERROR, "Incomplete mirror.",
					lstStatuses.toArray(new IStatus[lstStatuses.size()]));
		return new Status(IStatus.OK, "com.zallador.plm.sd.repository",
				"Build modules of products:" + lstProducts
						+ " support OS platforms: " + lstPlatforms + ".");
	}

	/**
	 * An empty list gives OK with the success message. Otherwise the result is a CollectedStatus
	 * with ERROR severity wrapping every status, logged before it is returned, whatever the
	 * severities inside.
	 */
	public IStatus determineStatus(List<IStatus> lstStatuses,
			String strOkMessage, String strFailMessage) {
		if (lstStatuses.isEmpty())
			return new Status(IStatus.OK, "com.zallador.plm.sd.repository", strOkMessage);
		final CollectedStatus collectedStatus = new CollectedStatus(
				"com.zallador.plm.sd.repository", IStatus.ERROR, strFailMessage,
				lstStatuses.toArray(new IStatus[lstStatuses.size()]));
		Utils.logStatus(collectedStatus);
		return collectedStatus;
	}

	/**
	 * Checks this repository as the source for one product; unsupported platforms are reported as
	 * ERROR rather than dropped.
	 */
	@Override
	@Deprecated
	public ResultStatus collectRequiredProducts(IInstallableUnit product,
			String[] arrOsPlatforms, IProgressMonitor mon) {
		Set<IInstallableUnit> lstProductIus = new HashSet<IInstallableUnit>();
		lstProductIus.add(product);
		return collectRequiredProducts(this.metadataRepository, lstProductIus,
				arrOsPlatforms, false, mon);
	}

	/**
	 * Checks whether the product IUs support all of the specified OS
	 * platforms.
	 * 
	 * @param setIus
	 *            input set of IU to validate or return if valid
	 * @param arrOsPlatforms
	 *            list of OS platforms to check
	 * @param booRemoveIusWhenOSNotSupported
	 *            flag indicating whether to remove the IUs that do not support
	 *            all of specified OS platform(s)
	 * @return status holding the IUs and, on failure, the missing OS
	 *         platforms per IU
	 */
	protected ResultStatus<Collection<IInstallableUnit>> verifyAndCleanOsPlatforms(
			Collection<IInstallableUnit> setIus, String[] arrOsPlatforms,
			boolean booRemoveIusWhenOSNotSupported, IProgressMonitor mon) {
		if (setIus.isEmpty()) {
			ResultStatus<Collection<IInstallableUnit>> resultStatus = new ResultStatus<Collection<IInstallableUnit>>(
					IStatus.OK, "com.zallador.plm.sd.repository",
					"There isn't specified IUs to validate.");
			logger.debug("verifyOsPlatforms()" + "resultStatus = "
					+ resultStatus);
			resultStatus.setIus(setIus);
			return resultStatus;
		}
		
		// arrOsPlatforms must not be null; an empty array accepts every unit.
		if (arrOsPlatforms.length == 0) {
			ResultStatus<Collection<IInstallableUnit>> resultStatus = new ResultStatus<Collection<IInstallableUnit>>(
					IStatus.OK, "com.zallador.plm.sd.repository",
					"There isn't specified OS, so all installable units are returned.");
			resultStatus.setIus(setIus);
			logger.debug("verifyOsPlatforms()" + "resultStatus = "
					+ resultStatus);
			return resultStatus;
		}
		
		String strPropIuSuffix = ".prop.iu";
		HashMap<IInstallableUnit, ArrayList<String>> hmMissingOs = new HashMap<IInstallableUnit, ArrayList<String>>();
		
		for (Iterator<IInstallableUnit> iterator = setIus.iterator(); iterator
				.hasNext();) {
			IInstallableUnit unit = iterator.next();
			String strId = unit.getId();
			// Only product units are checked; other units pass through untouched.
			if (!strId.endsWith(strPropIuSuffix))
				continue;
			strId = StringUtils.removePropIUSuffix(strId);
			
			Map<String, String> hsIuSupportedOses = ProductRepositoryUtils.extractOsBms(unit);
			// A unit with ALL build modules under comps/<id>-ALL-Domestic, -Export or -Any
			// supports every platform. So does a unit whose own allPlatforms list names ALL, e.g.
			// 'W32,ALL'.
			if (findOsInComps(unit, strId, "ALL"))
				continue;
			
			String strAllPlatforms = unit.getProperty("comps/" + strId + "/allPlatforms");
			if(strAllPlatforms != null){
				String regex = "(?:.*,ALL,.*)|(?:^ALL,.*$)|(?:^.*[,]*ALL$)";
				if (strAllPlatforms.matches(regex)){
					continue;
				}
			}

			ArrayList<String> lstMissingOs = new ArrayList<String>();
			for (String strOs : arrOsPlatforms) {	

				// strAllPlatforms is threaded through the loop. validateOsAndFindMissing may
				// replace it with a value found in another property, and later platforms then use
				// that value.
				strAllPlatforms = this.validateOsAndFindMissing(strOs, unit, strId, hsIuSupportedOses, strAllPlatforms, lstMissingOs);

			}
			if (!lstMissingOs.isEmpty())
				hmMissingOs.put(unit, lstMissingOs);
		}
		if (!hmMissingOs.isEmpty()) {
			if (!booRemoveIusWhenOSNotSupported) {
				ResultStatus<Collection<IInstallableUnit>> resultStatus = new ResultStatus<Collection<IInstallableUnit>>(
						IStatus.ERROR, "com.zallador.plm.sd.repository",
						"Some installable unit(s) donot support all of specified OSes.");
				resultStatus.setMissingOs(hmMissingOs);
				resultStatus.setIus(setIus);
				logger.debug("PRI.verifyOsPlatforms()" + "resultStatus = "
						+ resultStatus);
				Utils.dumpStatus(resultStatus);
				return resultStatus;
			} else {
				// Removes unsupported units from the caller's collection in place, so the
				// collection must be modifiable; the status is then OK.
				setIus.removeAll(hmMissingOs.keySet());
			}
		}
		ResultStatus<Collection<IInstallableUnit>> resultStatus = new ResultStatus<Collection<IInstallableUnit>>(
				IStatus.OK, "com.zallador.plm.sd.repository",
				"All installable units support all of specified OS");
		resultStatus.setIus(setIus);
		return resultStatus;
	}

	
	/**
	 * Checks one platform against a unit in this order. First the unit's platform map: ALL, the
	 * platform itself, or W32 and WNT standing in for each other. Next, comps/<id>-<os>-...
	 * modules, then allPlatforms lists. Example: platforms [P1, P2], no own allPlatforms, and
	 * 'comps/x/allPlatforms' = 'P1, P2'. The first call matches, strips the spaces to 'P1,P2',
	 * puts both into the map and returns that text; the second call then finds P2 in the map
	 * directly.
	 */
	private String validateOsAndFindMissing(String strOs, IInstallableUnit unit, String strId, Map<String, String> hsIuSupportedOses, String strAllPlatforms, List<String> lstMissingOs){
		
		if (strOs == null)
			return strAllPlatforms;
		
		if (hsIuSupportedOses.containsKey("ALL"))
			return strAllPlatforms;
		
		if (strOs.equalsIgnoreCase("WNT")
				&& hsIuSupportedOses.containsKey("W32"))
			return strAllPlatforms;
		
		if (strOs.equalsIgnoreCase("W32")
				&& hsIuSupportedOses.containsKey("WNT"))
			return strAllPlatforms;

		if (hsIuSupportedOses.containsKey(strOs))
			return strAllPlatforms;
		
		if (findOsInComps(unit, strId, strOs))
			return strAllPlatforms;
		
		if (strOs.equalsIgnoreCase("WNT")
				&& findOsInComps(unit, strId, "W32"))
			return strAllPlatforms;
		        
		if (strOs.equalsIgnoreCase("W32")
				&& findOsInComps(unit, strId, "WNT"))
			return strAllPlatforms;
		
		// When this IU's own comps/<id>/allPlatforms is absent or blank, every property ending in
		// "/allPlatforms" is checked until one lists strOs. strOs is appended to lstMissingOs
		// once, and only when no value matches.
		if (strAllPlatforms == null || strAllPlatforms.trim().isEmpty()) {
			Map<String, String> props = unit.getProperties();
			Set<Map.Entry<String, String>> entrySet = props.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				String strPropKey = entry.getKey();
				if (strPropKey.endsWith("/allPlatforms")) {	
					strAllPlatforms = entry.getValue();
					if (strAllPlatforms != null
							&& !strAllPlatforms.trim().isEmpty()) {
						if (processAllPlatforms(strAllPlatforms, strOs,
								new ArrayList<String>())) {
							strAllPlatforms = strAllPlatforms.replaceAll(
									"\\s", ""); 
							String[] arrSupportedOsPlatforms = strAllPlatforms
									.split(","); 
							
							for (String str : arrSupportedOsPlatforms) {
								hsIuSupportedOses.put(str, "");
							}
							return strAllPlatforms;
						}
					}
				}
			}
		} else {
			// A single allPlatforms value that does not match falls through, and strOs is
			// appended once below.
			if (processAllPlatforms(strAllPlatforms, strOs, new ArrayList<String>())) {
				
				return strAllPlatforms;
			}
		}
		lstMissingOs.add(strOs);
		
		return strAllPlatforms;
	}

	/**
	 * process allPlatform value
	 * 
	 * @param strAllPlatforms
	 *            - value
	 * @param strOs
	 *            - OS
	 * @param lstMissingOs
	 * @return true when platform matches AllPlatform
	 */
	protected boolean processAllPlatforms(String strAllPlatforms, String strOs,
			List<String> lstMissingOs) {
		// Builds a regex that matches strOs as a whole CSV entry at the start, middle or end; for
		// example 'P2' matches 'P1,P2' and 'P1,P2,P3'. strOs is not quoted, so regex characters in
		// it act as pattern syntax. A mismatch appends strOs to the given list; callers pass a
		// fresh list.
		String strRegExp = "(?:.*," + strOs + ",.*)|(?:^" + strOs + ",.*$)|(?:^.*[,]*" + strOs + "$)";
		boolean booMatches = strAllPlatforms.matches(strRegExp); 

		if (!booMatches) { 
			lstMissingOs.add(strOs);
		}
		return booMatches;
	}

	
	/**
	 * Builds platform -> module CSV for a language pack. Platforms come from the latest unit with
	 * the same id and version in the given repository. A child counts for a platform when its name
	 * contains '-ALL-' or '-<platform>-', e.g. 'lp-P1-Any' for P1. Its modules are
	 * comps/<child>/bms, or otherwise the value of a key ending in /allBMS. A later matching child
	 * overwrites an earlier one for the same platform.
	 */
	protected Map<String, String> extractLPOsBms(
			IInstallableUnit iu, ProductRepository productRepository) {
		Map<String, String> hmIUSupportedOs = new HashMap<String, String>();
		
		Set<String> suppPlatforms = new HashSet<String>();
		IQuery<IInstallableUnit> query = QueryUtil.createLatestQuery(QueryUtil
				.createIUQuery(iu.getId(), iu.getVersion()));
		IQueryResult<IInstallableUnit> result = productRepository
				.getMetadataRepository().query(query, new NullProgressMonitor());
		for (IInstallableUnit iiu : result) {
			suppPlatforms = ProductUtils.getSupportedOs(iiu);
		}
		Map<String, String> props = iu.getProperties();
		String children = iu.getProperty("children");
		if (children != null) {
			children = StringUtils.trimWhiteSpaces(children);
			String[] aChildren = children.split(",");
			for (String child : aChildren) {
				for (String platform : suppPlatforms) {
					if (child.contains("-ALL-") || child.contains("-" + platform + "-")) {
						String bms = iu.getProperty("comps/" + child + "/bms");
						if(bms == null) {
							for (Map.Entry<String, String> entry : props.entrySet()) {
								String key = entry.getKey();
								if(key.endsWith("/allBMS")) {
									bms = entry.getValue();
								}
							}
						}
						hmIUSupportedOs.put(platform, bms);
					}
				}
			}
		}
		return hmIUSupportedOs;
	}

	/**
	 * Example: id 'abc' and OS 'P1' look for comps/abc-P1-Domestic/bms, comps/abc-P1-Export/bms
	 * and comps/abc-P1-Any/bms; any one of them present counts.
	 */
	private boolean findOsInComps(IInstallableUnit unit, String strId,
			String strOs) {
		final String commonPrefix = "comps/" + strId + '-' + strOs;
		return unit.getProperty(commonPrefix + "-Domestic/bms") != null
				|| unit.getProperty(commonPrefix + "-Export/bms") != null
				|| unit.getProperty(commonPrefix + "-Any/bms") != null;
	}

	/**
	 * Wraps the platform-less variant. RepositoryException is logged and turned into null, so
	 * callers may get null.
	 */
	@Override
	public Product getProductFromIU(IInstallableUnit iu) {
		try {
			return getProductFromIU(iu, null);
		} catch (RepositoryException e) {
			logger.warn("Cannot get Product for IU: " + iu, e);
			return null;
		}
	}

	/**
	 * Display strings are loaded only when resource jars can be reached: a local repository needs
	 * its jars directory, while a remote one always tries. Any loading failure is logged and the
	 * Product is still created, with null display strings.
	 */
	@Override
	public Product getProductFromIU(IInstallableUnit iu, String platform)
			throws RepositoryException {
		if (iu == null)
			throw new IllegalArgumentException("Installable unit cannot be null");
		String desc = null, group = null, name = null;

		if (this.getJarsDir().exists() || !this.isLocal) {
			try {
				ResourceBundle props = loadIUProperties(iu);
				desc = getVal(props, "displayDescript", iu);
				group = getVal(props, "displayGroup", iu);
				name = getVal(props, "displayName", iu);
				String displayVersionAfterWord = iu
						.getProperty("displayVersionAfterWord");
				String displayNameVersionFormat = iu
						.getProperty("displayNameVersionFormat");
				Version iuVersion = iu.getVersion();
				String version = iuVersion != null ? iuVersion.toString() : "";
				// With a displayNameVersionFormat, the version is reformatted, then either
				// inserted after the word given by displayVersionAfterWord or appended after a
				// space; for example name 'Tool' and formatted '10.5' become 'Tool 10.5'.
				if (StringUtils.isNotNullAndEmpty(displayNameVersionFormat)
						&& StringUtils.isNotNullAndEmpty(version)) {
					if (StringUtils.isNotNullAndEmpty(name)) {
						version = overrideVersionDisplay(version,
								displayNameVersionFormat);
						if (StringUtils.isNotNullAndEmpty(displayVersionAfterWord))
							name = constructDisplayNameWithVersionAfterWord(
									name, displayVersionAfterWord, version);
						else
							name += ' ' + version;
					}
				}
			} catch (IOException e) {
				logger.warn("Cannot load/download resource jar", e);
			} catch (MissingResourceException e) {
				logger.warn(e.getMessage() + ' ' + iu);
			} catch (Exception e) {
				logger.warn(
						"Cannot get resources for " + iu + " Reason: "
								+ e.getMessage(), e);
			}
		}
		return ProductFactory.newProduct(iu, name, desc, group, this, platform);
	}

	/**
	 * Replaces %1, %2, ... with the dot-separated parts from convertOsgiVersionToSag; the last
	 * part has no placeholder, since the loop stops before it. Then ' SP0' and 'SP0' are removed,
	 * '|.0|' and '|0|' segments are removed, and any remaining '|' is dropped. Example: parts
	 * [10,5,0,0] with '%1.%2|.%3| SP%3' give '10.5|.0| SP0', and finally '10.5'.
	 */
	protected String overrideVersionDisplay(String version,
			String displayNameVersionFormat) {
		String[] versionDigits = StringUtils.convertOsgiVersionToSag(version)
				.split("\\.");
		for (int i = 1; i < versionDigits.length; i++) {
			String key = "%" + Integer.toString(i);
			displayNameVersionFormat = displayNameVersionFormat.replaceAll(key,
					versionDigits[i - 1]);
		}
		displayNameVersionFormat = displayNameVersionFormat.replaceAll(" SP0",
				"");
		displayNameVersionFormat = displayNameVersionFormat.trim().replaceAll(
				"SP0", "");
		displayNameVersionFormat = displayNameVersionFormat.replaceAll(
				"\\|\\.0\\|", "");
		displayNameVersionFormat = displayNameVersionFormat.replaceAll(
				"\\|0\\|", "");
		displayNameVersionFormat = displayNameVersionFormat.replaceAll("\\|",
				"");
		displayNameVersionFormat = displayNameVersionFormat.trim();
		return displayNameVersionFormat;
	}

	/**
	 * Inserts the version before the word at index n (0-based), i.e. after n words: 'My Great
	 * Tool' with n=2 gives 'My Great 10.5 Tool'. An n at or beyond the word count leaves the
	 * version out. A non-numeric n throws NumberFormatException, which getProductFromIU catches
	 * and logs.
	 */
	protected String constructDisplayNameWithVersionAfterWord(String name,
			String displayVersionAfterWord, String version) {
		String[] words = name.split(" ");
		String displayName = "";
		int intValueDisplayVersionAfterWord = Integer
				.parseInt(displayVersionAfterWord);
		for (int i = 0; i < words.length; i++) {
			if (i == intValueDisplayVersionAfterWord)
				displayName += version + " ";
			displayName += words[i] + " ";
		}
		return displayName.trim();
	}

	/**
	 * The unit property holds the resource key. When it is missing or empty, the property name
	 * itself, e.g. 'displayName', is used as the key.
	 */
	protected String getVal(ResourceBundle props, String id,
			IInstallableUnit iu) {
		String key = iu.getProperty(id);
		if (StringUtils.isNullOrEmpty(key)) {
			logger.trace("Missing mandatory property " + id);
			key = id;
		}
		return Utils.getResourceBundleValue(props, key);
	}

	/**
	 * Downloads the unit's resource jars into the temporary resource directory with the downloader
	 * configured as type 2, then opens the bundle named by the unit's resourceBundle property from
	 * those jars. A failed download is logged but not fatal, and whatever jars did arrive are
	 * used. Files that cannot become URLs are dropped.
	 */
	protected ResourceBundle loadIUProperties(IInstallableUnit iu)
			throws IOException, RepositoryException {
		String bundleName = iu.getProperty("resourceBundle");
		Map<String, File> iuResources = new HashMap<>();
		ProductJarsDownloader downloader = ProductJarsDownloader.builder()
				.fromRepository(this)
				.toDirectory(FileUtils.constructTempResourceDirPath().toPath())
				.withUnits(Arrays.asList(iu))
				.type(2).build();

		IStatus status = downloader.downloadResourceJars();

		if (!status.isOK()) {
			logger.error("Cannot download resource jar for " + iu);
			Utils.logStatus(status, logger);
		}
		iuResources.putAll(downloader.getDownloadedJars());
		List<URL> jarURLs = iuResources.values().stream().map(File::toURI)
				.map(t -> {
					try {
						return t.toURL();
					} catch (MalformedURLException e) {
						logger.error("Cannot transform to URL", e);
					}
					return null;
				}).filter(Objects::nonNull).collect(Collectors.toList());

		return Utils.getResourceBundle(jarURLs, bundleName);
	}

	
	/**
	 * Downloads resource jars for every product in one batch with the default downloader; when
	 * that fails, it repeats the batch with type 2. A second failure is only logged.
	 * getAllProducts returns null when the product query fails, and notNull then throws.
	 */
	void loadAllResourceJars(IProgressMonitor mon) {
		List<IInstallableUnit> ius = getAllProducts();
		Utils.notNull(ius, "List with products cannot be null");
		ProductJarsDownloader.Builder builder = ProductJarsDownloader.builder()
				.fromRepository(this)
				.toDirectory(FileUtils.constructTempResourceDirPath().toPath())
				.withUnits(ius);
		ProductJarsDownloader downloader = builder.build();
		IStatus result = downloader.downloadResourceJars();
		if (!result.isOK()) {
			downloader = builder.type(2).build();
			result = downloader.downloadResourceJars();
		}
		if(!result.isOK()) {
			logger.error("Failed to download resource jars. Will try to download them one by one");
			Utils.logStatus(result, logger);
		}
	}

	@Override
	public IQueryResult<IInstallableUnit> collectRequiredIus(
			Collection<IInstallableUnit> lstProductIus,
			IProgressMonitor mon) {
		return ProductRepositoryUtils.collectRequiredIus(this.metadataRepository, lstProductIus, mon);
	}

	/**
	 * With id and version both null, returns every non-language-pack product as a mutable set.
	 * Otherwise both are required: '.prop.iu' is appended to the id if missing, and the version is
	 * converted to OSGi form. A range selects the latest unit within it, while a single version
	 * must match exactly. The result is an unmodifiable set sorted by Product's natural order;
	 * e.g. ('abc', '10.5') queries 'abc.prop.iu' at the converted version.
	 */
	@Override
	public Set<Product> getProducts(final String id,
			final String version, final IProgressMonitor monitor) {
		final String PROPIU_SUFFIX = ".prop.iu";
		SubMonitor progress = SubMonitor.convert(monitor, "Get products", 100);
		if (id == null && version == null) {
			List<IInstallableUnit> ius = getAllProductsIUs(progress.newChild(100, SubMonitor.SUPPRESS_NONE));
			Set<Product> prods = new HashSet<Product>();
			for (IInstallableUnit iu : ius) {
				Product prod = getProductFromIU(iu);
				if (!prod.isLanguagePack())
					prods.add(prod);
			}
			progress.done();
			return prods;
		}
		if (id == null)
			throw new IllegalArgumentException("id cannot be null");
		if (version == null)
			throw new IllegalArgumentException("version cannot be null");
		String s = id;
		if (!s.endsWith(PROPIU_SUFFIX))
			s = id + PROPIU_SUFFIX;
		String strVersionInput = StringUtils.convertVersionToOsgi(version);
		IQuery<IInstallableUnit> unitQuery = null;
		if (Utils.isVersionRange(strVersionInput)) {
			unitQuery = QueryUtil.createLatestQuery(QueryUtil.createIUQuery(s,
					new VersionRange(StringUtils.toVersionRange(strVersionInput))));
		} else {
			unitQuery = QueryUtil.createIUQuery(s,
					Version.create(strVersionInput));
		}
		final IQueryResult<IInstallableUnit> prodAll = this.listAllProducts();
		final IQueryResult<IInstallableUnit> prodResult = prodAll.query(
				unitQuery, progress.newChild(100, SubMonitor.SUPPRESS_NONE));
		List<Product> list = new ArrayList<Product>();
		for (IInstallableUnit iiu : prodResult) {
			list.add(getProductFromIU(iiu));
		}
		progress.done();
		SortedSet<Product> sortedSet = new TreeSet<Product>(list);
		return Collections.unmodifiableSortedSet(sortedSet);
	}

	/**
	 * Reloads both repositories at the given URI and replaces the fields; the metadata setter also
	 * marks this repository loaded.
	 */
	@Override
	public void refreshRepo(URI uri) throws ProvisionException {
		setMetadataRepository(metadataRepoManager.refreshRepository(uri, null));
		setArtifactRepository(artifactRepoManager.refreshRepository(uri, null));
	}

	@Override
	public IMetadataRepository getMetadataRepository() {
		return metadataRepository;
	}

	@Override
	public IArtifactRepository getArtifactRepository() {
		return artifactRepository;
	}

	/**
	 * The security service is looked up in the context of the Downloader class and may be null,
	 * which sendProductStatistic checks.
	 */
	private SdSecurityService getSecurity() {
		return ServiceAccess.instance().get(Downloader.class, SdSecurityService.class);
	}

	
	/**
	 * Copies prepared artifacts into the install directory. Each map entry pairs a source
	 * descriptor with its destination descriptor, and the destination's subdir property, relative
	 * to the install directory, decides the target folder. meta.xml and artifacts.xml destinations
	 * are produced by copyMetaXml; other artifacts are fetched into the plugins, features or
	 * binary folder. Only when every entry succeeded are the destination descriptors registered in
	 * repoRootProducts' artifact repository.
	 */
	public IStatus copyPreparedArtifacts(ProductRepository repoRootProducts, Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap,
			IProgressMonitor mon) throws ProvisionException {
		logger.trace("ENTER copyPreparedArtifacts()");
		String dolarSag = getDolarSag();
		File dirRoot = new File(dolarSag);
		logger.trace("dolarSag = " + dolarSag);
		IArtifactRepository repoArt = repoRootProducts.getArtifactRepository();
		List<IStatus> lstStatuses = new ArrayList<IStatus>();
		for(Map.Entry<IArtifactDescriptor, IArtifactDescriptor> entry : hmDescInstallMap.entrySet()) {
			IArtifactDescriptor descSrc = entry.getKey();
			IArtifactKey artKeySrc = descSrc.getArtifactKey();
			logger.trace("descSrc = " + descSrc);
			IArtifactDescriptor descDest = entry.getValue();
			logger.trace("artDescDest = " + descDest);
			IArtifactKey artKeyDest = descDest.getArtifactKey();
			String fullSubRepoDir = descDest.getProperty("subdir");
			String destClassifier = descDest.getArtifactKey().getClassifier();
			if(fullSubRepoDir == null)
				fullSubRepoDir = "";
			// Both kinds of separator become the platform's own, so 'a/b\c' becomes a\b\c on
			// Windows and a/b/c elsewhere.
			fullSubRepoDir = fullSubRepoDir.replace('/', File.separatorChar);
			fullSubRepoDir = fullSubRepoDir.replace('\\', File.separatorChar);
			File dirTarget = new File(dirRoot, fullSubRepoDir);
			logger.trace("dirTarget = " +dirTarget.getAbsolutePath());
			// A directory that cannot be created has already added an ERROR status, so the entry
			// is skipped here and the final status fails.
			boolean created = ensureDirCreated(dirTarget, lstStatuses);
			if(!created) {
				logger.trace("NOT DOWNLOADING: " + artKeyDest + " dirTarget = " + dirTarget);
				continue;
			}
			if((destClassifier.equals("meta.xml")) || 
					(destClassifier.equals("artifacts.xml"))) {
				copyMetaXml(artKeySrc, descSrc, descDest, dirTarget, repoRootProducts, lstStatuses, mon);
			}else {
				File dirArtifactDir = checkArtifactDir(artKeyDest, dirTarget, lstStatuses);
				if(dirArtifactDir == null)
					continue;
				IStatus stat = cpArtifactToBundlePool(artKeySrc, descSrc, dirArtifactDir, lstStatuses, mon, artifactRepository);
				if(!stat.isOK()) {
					lstStatuses.add(stat);
				}
			}
		}
		IStatus determineStatus = determineStatus(lstStatuses, "Copied prepared artifact successfully.", "Failed copying prepared artifact successfully.");
		if(determineStatus.isOK()) {
			Collection<IArtifactDescriptor> lstArtDescPrepared = hmDescInstallMap.values();
			IArtifactDescriptor[] arrArtDescs = lstArtDescPrepared.toArray(new IArtifactDescriptor[lstArtDescPrepared.size()]);
			repoArt.addDescriptors(arrArtDescs, mon);
		}
		logger.trace("EXIT copyPreparedArtifacts()");
		return determineStatus;
	}

	
	/**
	 * Maps the source classifier to the file inside the artifact and to the new classifier.
	 * meta.jar is read as content.jar into meta.xml; artifacts.jar is read as artifacts.jar into
	 * artifacts.xml. Any other classifier returns null. The meta artifact is read from this
	 * repository's artifact repository and extracted into dirTarget.
	 */
	private IStatus copyMetaXml(IArtifactKey artKeySrc, IArtifactDescriptor descSrc, IArtifactDescriptor descDest, File dirTarget, ProductRepository repoRootProducts, List<IStatus> statuses, IProgressMonitor mon) {
		IArtifactRepository repoTargetArtifactRepository = repoRootProducts.getArtifactRepository();
		String metaArtifactId = artKeySrc.getId();
		String version = artKeySrc.getVersion().toString();
		String srcJarFilename;
		String srcClassifier = artKeySrc.getClassifier();
		String newClassifier;
		if(srcClassifier.equals("meta.jar")) {
			newClassifier = "meta.xml";
			srcJarFilename = "content.jar";
		}else if(srcClassifier.equals("artifacts.jar")) {
			srcJarFilename = "artifacts.jar";
			newClassifier = "artifacts.xml";
		}else {
			logger.debug("copyMetaXml Neither meta.jar nor artifacts.jar");
			return null;			
		}
		String localSubDir = descDest.getProperty("subdir");
		Set<IArtifactKey> downloadedArtifacts = new HashSet<IArtifactKey>();
		Set<IArtifactDescriptor> artDescPrepared = new HashSet<IArtifactDescriptor>();
		IArtifactKey artKeyNew = repoTargetArtifactRepository.createArtifactKey(newClassifier, metaArtifactId, RepoUtils.createVersion(version));
		IArtifactDescriptor descDestNew = prepareArtifactDescriptor(artKeyNew, repoTargetArtifactRepository, descSrc, localSubDir);
		IStatus stat = prepareMetaArtifact(artKeySrc, descSrc, descDestNew, dirTarget, srcJarFilename, downloadedArtifacts, artDescPrepared, null, mon, artifactRepository);
		if(stat != null) {
			if(!stat.isOK())
				statuses.add(stat);
		}
		return stat;
	}

	
	
	/**
	 * Fetches the feature artifact of a product unit that is present in this repository. The
	 * download goes through a TeePipeOutputStream. One branch writes the feature jar when no
	 * install map is given; the other feeds the thread from startParsingFeatureXmlThread, which
	 * receives hsFeatureIusVers. A prepared descriptor is recorded in hsArtDescPrepared and, when
	 * a map is given, mapped from the source descriptor.
	 */
	private IStatus processFeatureJarForPrepare(IInstallableUnit propIu, List<IStatus> lstStatuses, Set<String> hsFeatureIusVers, Set<IArtifactDescriptor> hsArtDescPrepared,
			IArtifactRepository repoTargetArtifactRepository, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, IProgressMonitor mon) throws IOException {
		logger.trace("ENTER processFeatureJarForPrepare()");
		logger.trace("propIu = " + propIu + " hmDescInstallMap = " + descInstallMap);
		if(metadataRepository.query(QueryUtil.createQuery("select(x | x.id == $0.id && x.version == $0.version )", new Object[]{propIu}), mon).isEmpty()) {
			 return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "PropIu: " + propIu + " not found.");
		}
		String id = propIu.getId();
		Version version = propIu.getVersion();
		String strVersion = version.toString();
		String expr = "classifier ~= /org.eclipse.update.feature/ && id == $0 && version == $1";
		Object[] arr = {id, version};
		logger.trace("Querying artifacts expr = '" + expr + "' id = " + id + " version = " + version);
		IQueryResult<IArtifactKey> queryResultArtifacts = artifactRepository.query(QueryUtil.createMatchQuery(IArtifactKey.class, expr, arr), mon);
		logger.trace("queryResultArtifacts.isEmpty() = " + queryResultArtifacts.isEmpty());
		if(queryResultArtifacts.isEmpty()) {
			return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Feature artifact of propIu: " + propIu + " not found.");
		}
		Iterator<IArtifactKey> iterator = queryResultArtifacts.iterator();
		IArtifactKey artFeatureJar = iterator.next();
		logger.trace("artFeatureJar = " + artFeatureJar);
		IArtifactDescriptor[] arrFeatureJarArtifactDescriptors = artifactRepository.getArtifactDescriptors(artFeatureJar);
		if(arrFeatureJarArtifactDescriptors.length <= 0) {
			return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Artifact descriptor of feature artifact of propIu: " + propIu + " not found.");
		}
		IArtifactDescriptor descSrcFeatureJar = arrFeatureJarArtifactDescriptors[0];
		logger.trace("descFeatureJar = " + descSrcFeatureJar);
		File fileFeatureJar = new File(getFeaturesDirectory(), id + '_' + strVersion + ".jar");
		if((descInstallMap == null) && (!ensureDirCreated(getFeaturesDirectory(), lstStatuses)))
			return determineStatus(lstStatuses, "", "Failed creating features output directory.");
		logger.trace("DOWNLOADING INTO: " + fileFeatureJar.getAbsolutePath());
		FileOutputStream outputStream = null;
		TeePipeOutputStream ous = null;
		try {
			if(descInstallMap == null)
				outputStream = new FileOutputStream(fileFeatureJar);
			ous = new TeePipeOutputStream(outputStream);
			Thread thread = startParsingFeatureXmlThread(id, strVersion, hsFeatureIusVers, ous.getSecondStream());
			logger.trace("startParsingFeatureXmlThread thread.start();");
			IStatus stat = artifactRepository.getArtifact(descSrcFeatureJar, ous, mon);
			logger.trace("artifactRepository.getArtifact descFeatureJar = " + descSrcFeatureJar + "stat = " + stat);
			// Closing the tee ends the pipe so the parsing thread sees the end of input; join then
			// waits for it. On a failed download the thread is interrupted instead.
			ous.close();
			if(outputStream != null)
				outputStream.close();
			if(!stat.isOK()) {
				thread.interrupt();
				Utils.dumpStatus(stat);
				return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + propIu + " cannot be downloaded. Status: " + stat);
			}
			try {
				thread.join();
			}
			catch (InterruptedException e) {
				String strMessage = e.getMessage();
				if(strMessage != null)
					Utils.logException(strMessage, e, logger);
				else
					Utils.logException("InterruptedException with null messsage", e, logger);
				return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + propIu + " cannot be downloaded.");
			}
			IArtifactKey artKeySrcFeatureJar = descSrcFeatureJar.getArtifactKey();
			IArtifactDescriptor descDestFeatureJar = repoTargetArtifactRepository.createArtifactDescriptor(artKeySrcFeatureJar);
			Map<String,String> propSrc = descSrcFeatureJar.getProperties();
			if(propSrc != null)
				descDestFeatureJar.getProperties().putAll(propSrc);
			hsArtDescPrepared.add(descDestFeatureJar);
			if(descInstallMap != null) {
				descInstallMap.put(descSrcFeatureJar, descDestFeatureJar);
			}
		}catch(IOException e) {
			Utils.logException(e.getMessage(), e, logger);
			return new ResultStatus(IStatus.ERROR, "Feature artifact of propIu: " + propIu + " cannot be downloaded.", "com.zallador.plm.sd.repository", e);
		}
		finally	{
			if(outputStream != null)
				outputStream.close();
			if(ous != null)
				ous.close();
		}
		IArtifactDescriptor descPropIuFeatureJarArtifactDescriptor = repoTargetArtifactRepository.createArtifactDescriptor(artFeatureJar);
		hsArtDescPrepared.add(descPropIuFeatureJarArtifactDescriptor);
		logger.trace("EXIT processFeatureJarForPrepare()");
		return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + propIu + " was downloaded.");
	}

	@Override
	public File getFeaturesDirectory() {
		return new File(getFileLocation(), "features");
	}

	/**
	 * Starts from the units named in hsFeatureIusVers. It then extracts each of the product's meta
	 * artifacts into <installDir>/<subdir without its first segment> and adds the units each
	 * artifact lists. Directories that cannot be created are skipped, and any extraction failure
	 * ends the method with ERROR. The sub-repository directories handled are added to hsSubDirs.
	 */
	private IStatus processMetaArtifacts(Product product, Set<String> hsSubDirs, List<IStatus> lstStatuses, Set<String> hsFeatureIusVers, 
			Set<IInstallableUnit> hsIusToPrepare, Set<IArtifactKey> hsDownloadedArtifacts, Set<IArtifactDescriptor> hsArtDescPrepared, 
			Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap, IProgressMonitor mon) {
		logger.trace("processMetaArtifacts()");

		IInstallableUnit iuPropIu = product.getUnit();
		hsIusToPrepare = findIusInRepo(hsFeatureIusVers, metadataRepository, mon);
		Set<IArtifactDescriptor> propIuMetaArtifacts;
		try {
			propIuMetaArtifacts = collectPropIuMetaArtifacts(product, artifactRepository, mon);
		} catch (ProvisionException | URISyntaxException e) {
			Utils.logException(e.getMessage(), e, logger);
			return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + iuPropIu + " cannot be downloaded. Cannot get meta artifacts for: " + iuPropIu);
		}
		String strInstallDir = ProductUtils.getInstallDirFormatted(product);
		for(IArtifactDescriptor artifactDescriptor : propIuMetaArtifacts) {
			String subDir = artifactDescriptor.getProperty("subdir");
			String metaId = artifactDescriptor.getArtifactKey().getId();
			Version ver = artifactDescriptor.getArtifactKey().getVersion();
			String fullLocalSubDir = getLocalSubDir(subDir);
			if(!strInstallDir.isEmpty())
				fullLocalSubDir = strInstallDir + '/' +  fullLocalSubDir;
			File dirTarget = new File(getFileLocation(), fullLocalSubDir);
			boolean created = ensureDirCreated(dirTarget, lstStatuses);
			if(!created) {
				logger.trace("downloadArtifacts()NOT DOWNLOADING: " + metaId + " " + ver + " dirTarget = " + dirTarget);
				continue;
			}
			ResultStatus<Set<IInstallableUnit>> stat = prepareMetaXmls(artifactDescriptor, fullLocalSubDir, dirTarget, artifactRepository, 
					hsDownloadedArtifacts, hsArtDescPrepared, hmDescInstallMap, mon, this, product);
			if(!stat.isOK())
				return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + iuPropIu + " cannot be downloaded. Status: " + stat);
			Set<IInstallableUnit> result = stat.getUserObject();
			if(result != null)
				hsIusToPrepare.addAll(result);
			hsSubDirs.add(subDir);
		}
		return new Status(IStatus.OK, getPluginId(), "Meta artifacts of propIu: " + iuPropIu + " was downloaded. ");
	}

	

	/**
	 * First handles colliding units named in the product's collidingIus property. For each of
	 * their artifacts, the colliding key ('colliding.' classifier, id '<prop id>_<artifact id>')
	 * is prepared, and the plain key is then marked done so the second loop does not fetch it
	 * again. Next, every artifact of iusToPrepare not yet done is prepared. The first failure
	 * returns the collected statuses.
	 */
	private IStatus prepareArtifacts(Product product, Set<IInstallableUnit> iusToPrepare, Set<IArtifactKey> downloadedArtifacts, 
			IArtifactRepository repoTargetArtifactRepository, Set<IArtifactDescriptor> hsArtDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap, IProgressMonitor mon) {
		IInstallableUnit propIu = product.getUnit();
		logger.trace("prepareArtifacts()propIu = " + propIu + " iusToPrepare = " + iusToPrepare);
		List<IStatus> statuses = new ArrayList<IStatus>();
		String installDir = ProductUtils.getInstallDirFormatted(product);
		String propIuId = propIu.getId();
		logger.trace("prepareArtifacts()installDir = " + installDir);
		String collidingIuVers = propIu.getProperty("collidingIus");
		logger.trace("downloadArtifacts()collidingIuVers = " + collidingIuVers);
		Set<String> hsCollidingIuVers = new HashSet<String>();
		if(collidingIuVers != null) {
			// collidingIus is a CSV of unit id-version strings with blanks dropped; for example
			// 'a_1.0, ,b_2.0' yields two entries.
			String[] arr = collidingIuVers.split(",");
			for(String strCollidedIuVers : arr) {
				strCollidedIuVers = strCollidedIuVers.trim();
				if(!(strCollidedIuVers.isEmpty()))
					hsCollidingIuVers.add(strCollidedIuVers);
			}
		}
		Set<IInstallableUnit> collidedIus = new HashSet<IInstallableUnit>();
		collidedIus = findIusInRepo(hsCollidingIuVers, metadataRepository, mon);
		logger.trace("downloadArtifacts()collidedIus = " + collidedIus);
		String strOkMessage = "Artifacts donwloaded";
		String strFailMessage = "Failed to download artifacts";
		for(IInstallableUnit iuCollided : collidedIus) {
			for(IArtifactKey artKey : iuCollided.getArtifacts()) {
				IArtifactKey artifactKeyCollided = artifactRepository.createArtifactKey(convertClassifierToCollided(artKey), propIuId + "_" + artKey.getId() , artKey.getVersion());
				IArtifactDescriptor[] srcCollidedArtifactDescriptors = artifactRepository.getArtifactDescriptors(artifactKeyCollided);
				if(srcCollidedArtifactDescriptors.length > 0) {
					if(srcCollidedArtifactDescriptors[0] != null) {
						boolean isDown = prepareArtifact(installDir, artifactKeyCollided, downloadedArtifacts, 
								product.getP2BMDirs(), repoTargetArtifactRepository, hsArtDescPrepared, hmDescInstallMap,  statuses, mon, true);
						if(isDown) {
							downloadedArtifacts.add(artKey);
							continue;
						}
						return determineStatus(statuses, strOkMessage, strFailMessage);
					}
				}
			}
		}
		logger.trace("downloadArtifacts()B4 prepArts iusToPrepare = " + iusToPrepare);
		for(IInstallableUnit iu : iusToPrepare) {
			Collection<IArtifactKey> artifacts = iu.getArtifacts();
			logger.trace("downloadArtifacts() down arts for iu:" + iu + " artifacts = " + artifacts);
			for(IArtifactKey artKey : artifacts) {
				if(downloadedArtifacts.contains(artKey)) {
					logger.trace("downloadArtifacts()artKey = " + artKey + " already down");
					continue;
				}
				logger.trace("downloadArtifacts()DOWNLOADING prepareArtifact artKey = " + artKey);
				boolean booIsDown = prepareArtifact(installDir, artKey, downloadedArtifacts, 
						product.getP2BMDirs(), repoTargetArtifactRepository, hsArtDescPrepared, hmDescInstallMap, statuses, mon, true);
				if(!booIsDown) {
					return determineStatus(statuses, strOkMessage, strFailMessage);
				}
			}
		}
		iusToPrepare.addAll(collidedIus);
		logger.trace("downloadArtifacts()FINISHED");
		return determineStatus(statuses, strOkMessage, strFailMessage);
	}

	/**
	 * Idempotent: 'osgi.bundle' becomes 'colliding.osgi.bundle', and a classifier already starting
	 * with 'colliding.' is returned as is.
	 */
	protected String convertClassifierToCollided(IArtifactKey artKey) {
		String strClassifier = artKey.getClassifier();
		return strClassifier.startsWith("colliding.")? strClassifier : "colliding." + strClassifier;
	}

	/**
	 * The descriptor's subdir starts with a build-module version segment, e.g. 'bm_1.0/p2/plugins'
	 * gives 'bm_1.0'. Artifacts whose segment is not among the product's P2 module dirs are
	 * skipped with true and are not marked downloaded. subdir must contain '/' or '\', since
	 * substring with index -1 would throw. Without an install map the artifact is copied into the
	 * install tree; with one, only the destination descriptor is prepared and mapped.
	 */
	private boolean prepareArtifact(String installDir, IArtifactKey artKeySrc, Set<IArtifactKey> downloadedArtifacts, Set<String> p2BuildModuleVers, 
			IArtifactRepository repoTargetArtifactRepository, Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, List<IStatus> statuses, IProgressMonitor mon, boolean hasToCopy) {
		logger.trace("ENTER prepareArtifact()");
		logger.trace("artKey = " + artKeySrc);
		IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(artKeySrc);
		IArtifactDescriptor artifactDescriptorSrc = arrArtifactDescriptors.length > 0 ? arrArtifactDescriptors[0] : null;
		if(arrArtifactDescriptors.length <= 0 || artifactDescriptorSrc == null) {
			statuses.add(new ResultStatus(IStatus.ERROR, "Cannot get artifact descriptors of: " + artKeySrc));
			return false;
		}
		logger.trace("DOWNLOADING " + artKeySrc + " artifactDescriptorSrc = " + artifactDescriptorSrc);
		String subDir = artifactDescriptorSrc.getProperty("subdir");
		logger.trace("subDir = " + subDir);
		int iIndexOf = subDir.indexOf('/');
		if(iIndexOf < 0)
			iIndexOf = subDir.indexOf('\\');
		final String artifactBmv = subDir.substring(0, iIndexOf);
		logger.trace("artifactBmv = " + artifactBmv);
		// artifacts of build modules outside the product are skipped
		if(!p2BuildModuleVers.contains(artifactBmv)) {
			return true;
		}
		// The local path drops the first segment and is prefixed by the install dir:
		// 'bm_1.0/p2/plugins' with install dir 'x' gives 'x/p2/plugins'.
		String fullSubDir = getLocalSubDir(subDir);		
		if(!installDir.isEmpty())
			fullSubDir = installDir + '/' +  fullSubDir;
		logger.trace("fullSubDir = " + fullSubDir);
		if(descInstallMap == null) {
			File dirTarget = new File(getFileLocation(), fullSubDir);
			boolean created = ensureDirCreated(dirTarget, statuses);
			if(!created){
				return false;
			}
			File dirArtifactDir = checkArtifactDir(artKeySrc, dirTarget, statuses);
			if(dirArtifactDir == null){
				return false;
			}	
			if(hasToCopy){
				IStatus stat = cpArtifactToBundlePool(artKeySrc, artifactDescriptorSrc, dirArtifactDir, statuses, mon, artifactRepository);
				if(!stat.isOK()){
					statuses.add(stat);
					return false;
				}
			}
		}
		IArtifactDescriptor descriptor = prepareArtifactDescriptor(artKeySrc, repoTargetArtifactRepository, artifactDescriptorSrc, fullSubDir);
		downloadedArtifacts.add(artKeySrc);
		artDescPrepared.add(descriptor);
		if(descInstallMap != null) {
			descInstallMap.put(artifactDescriptorSrc, descriptor);
		}
		logger.trace("EXIT prepareArtifact()");
		return true;
	}

	/**
	 * The destination gets all source properties, then its own subdir overrides the copied one.
	 */
	protected IArtifactDescriptor prepareArtifactDescriptor(IArtifactKey artKey, IArtifactRepository repoTargetArtifactRepository, IArtifactDescriptor descSrc, String strFullSubDir) {
		IArtifactDescriptor descDest = repoTargetArtifactRepository.createArtifactDescriptor(artKey);

		descDest.getProperties().putAll(descSrc.getProperties());
		descDest.getProperties().put("subdir", strFullSubDir);
		return descDest;
	}

	/**
	 * The target is dirTarget/<plugins|features|binary>. If that directory cannot be created, an
	 * ERROR is already in lstStatuses and null is returned.
	 */
	public File checkArtifactDir(IArtifactKey artKey, File dirTarget, List<IStatus> lstStatuses) {
		String artifactFolder = getArtifactFolder(artKey);

		logger.trace("checkArtifactDir()");
		logger.trace("artifactFolder  = " + artifactFolder);
		File artifactDir = new File(dirTarget, artifactFolder);

		if (!ensureDirCreated(artifactDir, lstStatuses)) {
			logger.trace("checkArtifactDir()NOT DOWNLOADING: " + artKey + " cannot create dir artifactDir = " + artifactDir);
			return null;
		}

		logger.trace("checkArtifactDir()DOWNLOADING : " + artKey + " in artifactDir = " + artifactDir);

		return artifactDir;
	}

	/**
	 * An existing file is treated as already copied and returns OK without its content being
	 * checked. Otherwise the artifact is streamed into the file and the status from getArtifact is
	 * returned. If the file cannot be opened, an ERROR goes into statuses and null is returned.
	 */
	protected IStatus cpArtifactToBundlePool(IArtifactKey artKeySrc, IArtifactDescriptor artifactDescriptorSrc, File artifactDir, List<IStatus> statuses, IProgressMonitor mon, IArtifactRepository artifactRepository) {
		File fileArtifact = new File(artifactDir, getArtifactFileName(artKeySrc));

		if (fileArtifact.exists()) {
			return new Status(IStatus.OK, getPluginId(), "Artifact " + artifactDescriptorSrc + " already in the dir: " + artifactDir);
		}

		IStatus stat = null;

		logger.trace("Downloading artifactDescriptor = " + artifactDescriptorSrc + " to: " + fileArtifact.getAbsolutePath());

		try (FileOutputStream fos = new FileOutputStream(fileArtifact);) {
			stat = artifactRepository.getArtifact(artifactDescriptorSrc, fos, mon);

			try {
				fos.flush();
			} catch (IOException e) {
				Utils.logException(e.getMessage(), e, logger);
			}

			logger.trace("Copied " + artKeySrc);
		} catch (FileNotFoundException e) {
			Utils.logException(e.getMessage(), e, logger);
			statuses.add(new Status(IStatus.ERROR, getPluginId(), "Cannot download artifact: " + artKeySrc));
		} catch (IOException e) {
			Utils.logException(e.getMessage(), e, logger);
		}

		if (stat != null)
			if (stat.isOK())
				logger.debug(stat.getMessage());
			else
				logger.warn(stat.toString());
		else
			logger.error("For some reason status for artifact copy operation is NULL!");

		return stat;
	}

	/**
	 * Drops everything up to the first separator: 'bm/p2/plugins' gives 'p2/plugins'. Without any
	 * separator, index -1 + 1 = 0 returns the whole string.
	 */
	public String getLocalSubDir(String strSubDir) {
		int iIndexOf = strSubDir.indexOf('/');

		if (iIndexOf < 0)
			iIndexOf = strSubDir.indexOf('\\');

		return strSubDir.substring(iIndexOf + 1);
	}

	/**
	 * Install directory as reported by the installer access object; it serves as the installation
	 * repository location.
	 */
	private String getDolarSag() {
		return installerAccess.getInstallDir();
	}

	/**
	 * True when the directory exists or was created; otherwise an ERROR naming it is added to
	 * lstStatuses.
	 */
	protected boolean ensureDirCreated(File dirRoot, List<IStatus> lstStatuses) {
		if (!dirRoot.exists() && !dirRoot.mkdirs()) {
			lstStatuses.add(new Status(IStatus.ERROR, getPluginId(), "Cannot create output directory: " + dirRoot.getAbsolutePath()));
			return false;
		}

		return true;
	}

	/**
	 * A null from prepareMetaArtifact means this key was already handled, which counts as OK.
	 * Otherwise the placeholder units read from the XML are resolved against the source metadata
	 * repository and limited to units whose propIU is this product's '<id>_<version>'.
	 */
	protected ResultStatus<Set<IInstallableUnit>> prepareMetaXmls(IArtifactDescriptor artifactDescriptor, String localSubDir, File dirTarget, IArtifactRepository repoTargetArtifactRepository, Set<IArtifactKey> downloadedArtifacts,
			Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, IProgressMonitor mon, ProductRepository srcRepository, Product product) {
		ResultStatus<Set<IInstallableUnit>> stat = prepareMetaArtifact(artifactDescriptor, dirTarget, repoTargetArtifactRepository, localSubDir, downloadedArtifacts, artDescPrepared, descInstallMap, mon, srcRepository.getArtifactRepository());

		if (stat == null)
			return new ResultStatus<Set<IInstallableUnit>>(IStatus.OK, getPluginId(), String.format("Artifact '%s' is downloaded", artifactDescriptor));

		Set<IInstallableUnit> dummyIus = stat.getUserObject();
		Set<IInstallableUnit> iusToPrepare = new HashSet<>();

		iusToPrepare.addAll(convertDummyIusToRealIus(dummyIus, srcRepository.getMetadataRepository(), product.getInternalId(), product.getInternalVersion(), mon).toSet());
		stat.setUserObject(iusToPrepare);

		return stat;
	}

	/**
	 * The key is rebuilt with the target repository's factory so that it equals the keys stored in
	 * downloadedArtifacts. The descriptor is then looked up in the given repository, and
	 * ProductRepositoryUtils derives the destination classifier and file name from the source
	 * classifier.
	 */
	protected ResultStatus<Set<IInstallableUnit>> prepareMetaArtifact(IArtifactDescriptor artifactDescriptor, File dirTarget, IArtifactRepository repoTargetArtifactRepository, String strLocalSubDir, Set<IArtifactKey> downloadedArtifacts,
			Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, IProgressMonitor mon, IArtifactRepository artifactRepository) {
		IArtifactKey sourceRepositoryArtifactKey = artifactDescriptor.getArtifactKey();
		IArtifactKey artKeySrc = repoTargetArtifactRepository.createArtifactKey(sourceRepositoryArtifactKey.getClassifier(), sourceRepositoryArtifactKey.getId(), sourceRepositoryArtifactKey.getVersion());

		if (downloadedArtifacts.contains(artKeySrc)) {
			logger.trace("prepareMetaArtifact() REPEATING ARTIFACT NOT DOWN: " + artKeySrc);
			return null;
		}

		ResultStatus<IArtifactDescriptor> result = RepoUtils.getArtifactDescriptor(artifactRepository, artKeySrc);

		if (!result.isOK())
			return new ResultStatus<Set<IInstallableUnit>>(result);

		IArtifactDescriptor artifactDescriptorSrc = result.getUserObject();

		String destClassifier = ProductRepositoryUtils.getMetaArtifactDestinationClassifier(sourceRepositoryArtifactKey.getClassifier());

		IArtifactKey artKeyNew = repoTargetArtifactRepository.createArtifactKey(destClassifier, sourceRepositoryArtifactKey.getId(), sourceRepositoryArtifactKey.getVersion());
		IArtifactDescriptor descDestNew = prepareArtifactDescriptor(artKeyNew, repoTargetArtifactRepository, artifactDescriptorSrc, strLocalSubDir);
		String sourceFileName = ProductRepositoryUtils.getMetaArtifactNameFromClassifier(sourceRepositoryArtifactKey.getClassifier());

		return prepareMetaArtifact(artKeySrc, artifactDescriptorSrc, descDestNew, dirTarget, sourceFileName, downloadedArtifacts, artDescPrepared, descInstallMap, mon, artifactRepository);
	}

	/**
	 * Streams the artifact through a pipe: getArtifact writes into pos on this thread while
	 * DownExtractXmlThread reads pis on its own thread. That thread extracts strFilename into
	 * fileXml and collects placeholder units. A piped stream pair needs separate reader and writer
	 * threads, otherwise a full pipe blocks. With an install map, fileXml is passed as null. On
	 * success the destination gets download.md5, download.size and artifact.size from the bytes
	 * the thread read.
	 */
	private ResultStatus<Set<IInstallableUnit>> prepareMetaArtifact(IArtifactKey artKeySrc, IArtifactDescriptor artifactDescriptorSrc, IArtifactDescriptor artifactDescriptorDest, File dirTarget, String strFilename, Set<IArtifactKey> hsDownloadedArtifacts,
			Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap, IProgressMonitor mon, IArtifactRepository artifactRepository) {
		Set<IInstallableUnit> hsDummyIus = new HashSet<>();

		File fileXml = new File(dirTarget, strFilename);

		if (hmDescInstallMap != null) {
			fileXml = null;
		} else if (fileXml.exists()) {
			Utils.logDebug("Xml file already exists: " + fileXml.getAbsolutePath());
		}

		PipedOutputStream pos = new PipedOutputStream();

		try (PipedInputStream pis = new PipedInputStream(pos);) {
			IStatus[] statDownAndExtract = new IStatus[1];
			DownExtractXmlThread thread = startDownAndExtractMetaArtifact(strFilename, artKeySrc, fileXml, pis, statDownAndExtract, hsDummyIus);

			if (thread == null)
				return new ResultStatus<Set<IInstallableUnit>>(IStatus.ERROR, getPluginId(), "Cannot start downloading of: " + artKeySrc + " due to previous exception.");

			logger.trace("prepareMetaArtifact()B4 artifactRepository.getArtifact " + artifactDescriptorSrc + " from repo: " + artifactRepository.getLocation());

			IStatus stat = artifactRepository.getArtifact(artifactDescriptorSrc, pos, mon);

			logger.trace("prepareMetaArtifact()stat = " + stat);

			// Flushing and closing pos signals the end of data to the reader. A failing close is
			// only logged at debug level.
			pos.flush();

			try {
				pos.close();
			} catch (Exception e) {
				Utils.logDebug("PRI.prepareMetaArtifact(): Exception", logger);
			}

			// Waits up to 20 seconds for the extraction, then calls finish() whether or not the
			// thread has ended.
			thread.join(20000);
			thread.finish();

			if (!stat.isOK()) {
				if (thread.isAlive()) {
					logger.trace("prepareMetaArtifact() DownExtractXmlThread is Alive interrupting it stat = " + stat);
					thread.interrupt();
				}

				logger.trace("prepareMetaArtifact()stat = " + stat);

				return new ResultStatus<Set<IInstallableUnit>>(stat);
			}

			IStatus statExtract = statDownAndExtract[0];

			if (statExtract != null && !statExtract.isOK()) {
				thread.interrupt();
				logger.trace("prepareMetaArtifact() fail statExtract: " + statExtract);
				return new ResultStatus<Set<IInstallableUnit>>(statExtract);
			}

			hsDownloadedArtifacts.add(artKeySrc);

			Map<String, String> propDest = artifactDescriptorDest.getProperties();

			BigInteger bigMd5Sum = thread.getMd5Sum();
			String strMD5 = "";

			// BigInteger.toString(16) drops leading zeros, so the stored hex can be shorter than
			// 32 characters; a missing sum stores an empty string.
			if(bigMd5Sum!=null) strMD5 = bigMd5Sum.toString(16);

			String strDownSize = String.valueOf(thread.getAllReadBytes());

			propDest.put("download.md5", strMD5);
			propDest.put("download.size", strDownSize);
			propDest.put("artifact.size", strDownSize);

			artDescPrepared.add(artifactDescriptorDest);

			if (hmDescInstallMap != null)
				hmDescInstallMap.put(artifactDescriptorSrc, artifactDescriptorDest);

			ResultStatus<Set<IInstallableUnit>> result = new ResultStatus<Set<IInstallableUnit>>(IStatus.OK, getPluginId(), String.format("Artifact '%s' is downloaded", artKeySrc));
			result.setUserObject(hsDummyIus);

			return result;
		} catch (IOException | InterruptedException e) {
			Utils.logException(e.getMessage(), e, logger);
			return new ResultStatus<Set<IInstallableUnit>>(IStatus.ERROR, "com.zallador.plm.sd.repository", "Failed download of meta artifact: " + artKeySrc + " .", e);
		}

		finally {
			FileUtils.safeClose(pos);
		}
	}

	// starts a thread that reads the artifact from the pipe and extracts it
	public DownExtractXmlThread startDownAndExtractMetaArtifact(String filename, IArtifactKey artKey, File fileXml, PipedInputStream pis, IStatus[] statDownAndExtract, Set<IInstallableUnit> dummyIus) {
		DownExtractXmlThread thread;

		// Returns null when the thread cannot be constructed; prepareMetaArtifact turns that into
		// an ERROR.
		try {
			thread = new DownExtractXmlThread(filename, artKey, fileXml, pis, statDownAndExtract, logger, dummyIus);
		} catch (Exception e) {
			Utils.logException(e.getMessage(), e);
			return null;
		}

		thread.start();

		return thread;
	}

	/**
	 * Colliding ids are mapped back first. Example: id 'org.x', version '1.0.0' and classifier
	 * osgi.bundle give 'org.x_1.0.0.jar'; classifier 'binary' gives 'org.x_1.0.0' with no
	 * extension.
	 */
	public String getArtifactFileName(IArtifactKey artKey) {
		String classifier = artKey.getClassifier();
		String id = artKey.getId();

		id = RepoUtils.convertCollidedArtifactId(id, classifier);

		String version = artKey.getVersion().toString();
		String idVer = id + "_" + version;

		return "binary".equals(classifier) ? idVer : idVer + ".jar";
	}

	/**
	 * Plain and colliding classifiers share a folder; any unknown classifier falls back to
	 * plugins.
	 */
	private String getArtifactFolder(IArtifactKey artKey) {
		String classifier = artKey.getClassifier();

		if ("osgi.bundle".equals(classifier) || "colliding.osgi.bundle".equals(classifier))
			return "plugins";
		else if ("org.eclipse.update.feature".equals(classifier) || "colliding.org.eclipse.update.feature".equals(classifier))
			return "features";
		else if ("binary".equals(classifier) || "colliding.binary".equals(classifier))
			return "binary";

		return "plugins";
	}

	// returns IUs found in repo
	public static Set<IInstallableUnit> findIusInRepo(Set<String> iuIdVers, IMetadataRepository metaRepo, IProgressMonitor mon) {
		// The id-version strings become placeholder units, which are resolved against the
		// repository. Units not found are logged as a warning and left out. The count comparison
		// assumes one match per requested string.
		logger.trace("Find following IUs in repository: " + iuIdVers);

		List<IInstallableUnit> dummyIus = new ArrayList<>(ProductRepositoryUtils.convertIdVersStringsToIus(iuIdVers));
		Set<IInstallableUnit> foundIusInRepo = convertDummyIusToRealIus(dummyIus, metaRepo, mon);

		if (dummyIus.size() != foundIusInRepo.size()) {
			dummyIus.removeAll(foundIusInRepo);
			logger.warn("Units {} are requested but not found in repository {}", dummyIus, metaRepo.getLocation());
		}

		return foundIusInRepo;
	}

	public static Set<IInstallableUnit> convertDummyIusToRealIus(Collection<IInstallableUnit> dummyIus, IMetadataRepository metaRepo, IProgressMonitor mon) {
		IQueryResult<IInstallableUnit> queryRes = ProductRepositoryUtils.queryIus(metaRepo, dummyIus, mon);

		return queryRes.toSet();
	}

	/**
	 * Resolves the placeholders, then keeps only the units whose propIU equals '<id>_<version>' of
	 * the product.
	 */
	public IQueryResult<IInstallableUnit> convertDummyIusToRealIus(Set<IInstallableUnit> lstDummyIus, IMetadataRepository metaRepo, String id, String version, IProgressMonitor mon) {
		IQueryResult<IInstallableUnit> queryRes = ProductRepositoryUtils.queryIus(metaRepo, lstDummyIus, mon);

		return queryMatchProductsOnly(queryRes, id, version, mon);
	}

	/**
	 * Example: id 'abc.prop.iu' and version '1.0.0' keep the units whose propIU is
	 * 'abc.prop.iu_1.0.0'.
	 */
	public IQueryResult<IInstallableUnit> queryMatchProductsOnly(IQueryable<IInstallableUnit> querable, String id, String version, IProgressMonitor mon) {
		return querable.query(QueryUtil.createMatchQuery("this.propIU == $0", new Object[] { String.format("%s_%s", id, version) }), mon);
	}

	/**
	 * Saves both repositories by reflection, then init() re-reads the supported platforms and
	 * release so the cached properties match what was written.
	 */
	public void save() {
		logger.trace("save() saving both repos");
		Utils.callInternalMethod("save", metadataRepository);
		Utils.callInternalMethod("save", artifactRepository);
		init();
		logger.trace("save() saved both repos");
	}

	@Override
	public String toString() {
		return "Product repository: " + location.toString();
	}

	/**
	 * Like createRepository, but tolerates existing content: only a non-directory at the location
	 * is refused. p2.index is rewritten before both repositories are created.
	 */
	void createRepositoryInNotEmptyDir(IMetadataRepositoryManager metadataRepoManager, IArtifactRepositoryManager artifactRepoManager) throws ProvisionException, OperationCanceledException {
		File dir = URIUtil.toFile(location);

		if (FileUtils.isNotNullAndExists(dir) && !dir.isDirectory())
			throw new ProvisionException(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot create local repository. Target location is not a directory."));
		try {
			createP2Index(location);
		} catch (IOException e) {
			ProvisionException provisionException = new ProvisionException(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot create p2.index file.", e));
			provisionException.initCause(e);
			throw provisionException;
		}

		metadataRepository = metadataRepoManager.createRepository(location, name, "com.zallador.plm.sd.repository.productMetadataRepository", properties);
		artifactRepository = artifactRepoManager.createRepository(location, name, "com.zallador.plm.sd.repository.productArtifactRepository", properties);
	}

	/**
	 * Queries meta.jar, meta.xml, artifacts.xml and artifacts.jar keys and takes the build name
	 * version from each id, with a trailing '.' removed. For keys that belong to one of the
	 * product's P2 module dirs, the first descriptor is kept; a key without a descriptor is
	 * logged.
	 */
	protected Set<IArtifactDescriptor> collectPropIuMetaArtifacts(Product product, IArtifactRepository artifactRepository, IProgressMonitor mon) throws URISyntaxException, ProvisionException {
		String strQ = "classifier ~= /meta.jar/ || classifier ~= /meta.xml/ || classifier ~= /artifacts.xml/ || classifier ~= /artifacts.jar/";

		IQuery<IArtifactKey> query = QueryUtil.createMatchQuery(IArtifactKey.class, strQ, new Object[] {});

		IQueryResult<IArtifactKey> res = artifactRepository.query(query, mon);

		Iterator<IArtifactKey> iterator = res.iterator();
		Set<IArtifactDescriptor> artifactKeys = new HashSet<>();

		while (iterator.hasNext()) {
			IArtifactKey artifactKey = iterator.next();

			String id = artifactKey.getId();
			String buildNameVer = RepoUtils.extractBuildNameVer(id);

			if (buildNameVer.endsWith("."))
				buildNameVer = buildNameVer.substring(0, buildNameVer.length() - 1);

			if (product.getP2BMDirs().contains(buildNameVer)) {
				IArtifactDescriptor[] artifactDescriptors = artifactRepository.getArtifactDescriptors(artifactKey);

				if (artifactDescriptors.length > 0 && artifactDescriptors[0] != null)
					artifactKeys.add(artifactDescriptors[0]);
				else
					logger.error("CANNOT GET ARTIFACT DESCRIPTOR FOR: " + artifactKey);
			}
		}

		return artifactKeys;
	}

	/**
	 * The monitor is given 1000 ticks, of which only 200 go to the module download.
	 */
	public IStatus prepareProductBms(Product p, ProductRepository repoSrc, IProgressMonitor mon) {
		String srcUrl = repoSrc.getLocation().toString();

		logger.trace("prepareProductBms()strSrcUrl = " + srcUrl);

		Set<Product> products = new HashSet<>();
		products.add(p);

		SubMonitor progress = SubMonitor.convert(mon, 1000);
		progress.beginTask("Mirror product bms ...", 1000);

		return mirrorBms(srcUrl, products, progress.newChild(200, 0));
	}

	public IStatus prepareProductJars(Product product, ProductRepository repoSrc, IProgressMonitor mon) {
		Set<Product> products = new HashSet<>();
		products.add(product);

		SubMonitor progress = SubMonitor.convert(mon, 1000);
		progress.beginTask("Mirror product jars ...", 1000);

		return mirrorJars(repoSrc, products, progress.newChild(200, 0));
	}

	/**
	 * Forces isInstalledRepo to true for the rest of this object's life, so getJarsDir and
	 * getBmsDir point into install/. For every source repository, the given products found there
	 * are converted and their modules, then their jars, are fetched. The first failure returns
	 * immediately, leaving later repositories untouched.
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

	/**
	 * Non-file URIs and strings that do not parse as URIs are not the installation repository.
	 */
	private boolean isInstallationRepo(String uriBase) {
		logger.trace("isInstallationRepo()uriBase = " + uriBase);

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
		// Remote layout: <base up to 'repository'>e2ei/11/<build name version>/bms/<module>.zip. A
		// base where 'repository' is missing or at index 0 gives null, which mirrorBms reports as
		// an ERROR. Local layout: <base>/bms/ plus the prefixed zip name.
		if (RepoUtils.isSdcRepo(baseUri)) {
			int iIndexOf = baseUri.indexOf("repository"); //$NON-NLS-1$
			if (iIndexOf > 0) {
				uri = baseUri.substring(0, iIndexOf) + "e2ei/11/" + buildNameVersion + "/bms/";
				fileName = bmName + ".zip";
			} else {
				return null;
			}
		} else if (RepoUtils.isRepoLocal(baseUri) || RepoUtils.isCceRepo(baseUri)) {
			uri = baseUri + "/bms/";
			fileName = "e2ei,11," + buildNameVersion + "," + bmName + ".zip";

		}
		try {
			bmRemoteUri = Utils.normalizeAsUri(uri);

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
		// Unlike getSrcBmUri, the parts are joined without normalization, and an installed
		// repository looks under install/bms.
		URI uriBmRemoteUri = null;
		if (RepoUtils.isSdcRepo(uriBase)) {
			int iIndexOf = uriBase.indexOf("repository"); //$NON-NLS-1$
			if (iIndexOf > 0)
				uriBmRemoteUri = URI.create(uriBase.substring(0, iIndexOf) + "e2ei/11/" + buildNameVersion + "/bms/" + bmName + ".zip"); //$NON-NLS-1$
			else
				return null;
		} else if (RepoUtils.isRepoLocal(uriBase) || RepoUtils.isCceRepo(uriBase)) {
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
		// Local and isCceRepo URIs append '.jar' to the name while remote ones do not, so a remote
		// caller must pass the full file name.
		URI uriJar = null;
		if (RepoUtils.isSdcRepo(strUriBase)) {
			int iIndexOf = strUriBase.indexOf("repository"); //$NON-NLS-1$
			if (iIndexOf >= 0)
				uriJar = URI.create(strUriBase.substring(0, iIndexOf) + "e2ei/11/" + strBuildNameVersion + "/jars/" + strJarFileName);
		} else if (RepoUtils.isCceRepo(strUriBase) || RepoUtils.isRepoLocal(strUriBase)) {
			if (isInstalledRepo()) {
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
		// Language packs of this repository that support the requested platform.
		return getLanguagePacks(getAllLanguagePacks()).stream().filter(product -> product.hasOSPlatformSupport(requestedPlatform)).collect(Collectors.toSet());
	}

	@Override
	public Set<ProductLP> getLanguagePacks(Product product) {
		return getLanguagePacks(getLanguagePack(product.getUnit(), new NullProgressMonitor()).toSet());
	}

	/**
	 * Units that do not convert to a ProductLP, including nulls, are dropped; a null collection
	 * gives an empty set.
	 */
	private Set<ProductLP> getLanguagePacks(Collection<IInstallableUnit> lpIus) {
		final Set<ProductLP> lps = new HashSet<>();

		if (lpIus != null) {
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
		// The product id without '.prop.iu' must end either parentProductCanonicalId or
		// attachedToRegexp after a '/'. For example, product 'abc.prop.iu' matches a language pack
		// whose parentProductCanonicalId ends in '/abc'. Returns null when the query fails.
		IQueryResult<IInstallableUnit> result = null;
		try {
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
		// Replaces the field without marking the repository loaded; setMetadataRepository does
		// that.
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
		// Internal and production differ only in whether the host counts as a production server;
		// both require a remote URI accepted by Utils.isUriSdcRepo.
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
		// Targets the installer's current OS platform.
		return copyProducts(source, products, includeDependencies, new String[] { installerService.getCurrentOSPlatformString() }, monitor);
	}

	/**
	 * @throws ProvisionException
	 * @throws OperationCanceledException
	 * @throws IOException
	 */
	@Override
	public IStatus copyProducts(ProductRepository source, Collection<Product> products, Collection<Product> excludeProducts, boolean includeDependencies, String[] osPlatforms, IProgressMonitor monitor) throws ProvisionException, OperationCanceledException, IOException {
		// Main copy path, in order. First it defaults and checks the platforms and refuses remote
		// targets. With dependencies, it returns early when everything is present and stops on
		// unresolved dependencies. It then mirrors p2.index, picks the products not yet present,
		// collects required units, and adds the installer and always-selected products. After
		// filtering and a disk-space check, it copies units, build modules and jars, returning at
		// once on any failure. Finally it fetches the client jar, updates supportedPlatforms,
		// saves, refreshes and records statistics.
		Utils.notNull(source, "source");
		if (osPlatforms == null || osPlatforms.length == 0) {
			osPlatforms = new String[] { getPlatform() };
		}
		// Platform mismatches with the target or the source are only logged; the copy goes on.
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
		// Dependencies missing from both repositories stop the copy, unless excludeProducts names
		// every one of them.
		if (includeDependencies) {
			// check if already mirrored
			if (alreadyMirroredProductIus(products, osPlatforms)) {
				return new Status(IStatus.OK, getPluginId(), "The IUs are already in the repo: " + products);
			}

			Set<Product> productsToBeValidated = products != null ? new HashSet<>(products) : new HashSet<>();
			Set<String> missingDependencies = validateDependencies(source, productsToBeValidated);
			if (CollectionUtils.isNotNullAndEmpty(missingDependencies)) {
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

		// Tick budget: 1 for p2.index, 300 for units, and 700 shared between build modules and
		// jars according to their sizes.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 1000);
		try {
			RepoUtils.mirrorP2IndexFile(uriSrcRepoLocation, location, this.getPlatform(), subMonitor.split(1));
		} catch (FileNotFoundException | URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), String.format("Cannot mirror p2.index file. Reason %s", e.getMessage()), e);
		}

		Collection<IInstallableUnit> srcProductIusToCopy = new HashSet<>();
		if (products != null) {
			Set<Product> notSupportedProducts = new HashSet<>();
			for (Product p : products) {
				// A product already present for all platforms is skipped. A product that lacks the
				// first platform is collected, and any such product ends the copy with an ERROR
				// listing their ids.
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
			// A failed dependency or platform check ends the copy before anything is written.
			if (!stat.isOK()) {
				return stat;
			}
			productsToInstall = stat.getIus();
			IStatus collectedStatus = null;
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

		// The backup directory is a fresh temporary directory, marked for deletion when the JVM
		// exits.
		File backupDir = FileUtils.createTempDir("sdrepobackup", "");
		backupDir.deleteOnExit();

		IStatus status = createBackup(backupDir);
		if (!status.isOK()) {
			return status;
		}

		// The latest version of the CUSTOM_INSTALL_PROP_IU unit in the source is always added,
		// whichever products were asked for.
		List<IInstallableUnit> latestInstallerProductIu = getProductIuWithLatestVersion("CustomInstall.prop.iu", source.getMetadataRepository(), new NullProgressMonitor());
		productsToInstall.addAll(latestInstallerProductIu);

		if (!isUsedForInstallation) {
			listAlwaysSelectedProducts(source.getMetadataRepository(), new NullProgressMonitor()).map(IQueryResult::toSet).ifPresent(productsToInstall::addAll);
		}

		String currentPlatform = osPlatforms[0];

		// The source repository builds the Products. Those already present here for the current
		// platform are removed, then the excluded ones, then those without support for the current
		// platform.
		Set<Product> allProductsToInstall = productsToInstall.stream().map(source::getProductFromIU).filter(p -> !contains(p, new String[] { currentPlatform }, subMonitor)).collect(Collectors.toSet());

		if (excludeProducts != null) {
			allProductsToInstall.removeAll(excludeProducts);
		}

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

		// The usable space at the target is compared with the planned operations: the download
		// size always, plus the same size again for installing when isUsedForInstallation is set.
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
		if (!status.isOK())
			return restoreFromBackup(status, backupDir);

		// ProductRepositoryUtils.calculateBmsJarsSizeRation splits the 700 ticks in proportion to
		// the module and jar sizes.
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

		// Runs after the jars are copied, so a file with that name already in the jars folder
		// makes it return early. Its outcome does not change the returned status.
		downloadDistManJarFile(allProductsToInstall, source, subMonitor);

		updateRepositorySupportedPlatforms(osPlatforms);

		// save() writes both repositories and re-runs init(); refresh then reloads them from disk.
		save();
		refresh(null);
		dumpSupportedPlatforms();
		long stopMillis = System.currentTimeMillis();

		// Statistics are recorded only for production sources. They are sent through the
		// statistics sender when Utils.isStartedFromSPM is true; otherwise they are written to a
		// file in the install directory, whose content is replaced on each run.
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

  
    
  /**
   * Sends product statistic data based on given arguments.
   * 
   * @param allProductsToInstall Collection of {@link Product} with total products to install.
   * @param source Source repository.
   * 
   * @param totalProductsSize is the total value of downloaded products.
   */
  private void sendProductStatistic (long startMillis, long stopMillis, long totalProductsSize, ProductRepository source,
      Set<Product> allProductsToInstall)
  {
    // Uses the public user from the login data for the source location. The security service is
    // fetched twice; a null service or an SdSecurityException only logs a warning.
    try {
      if (getSecurity () != null) {
        SdLoginData login = getSecurity ().getSdLoginData (source.getLocation ());
        UserCredentials publicCredentials = login.getPublic ();
        
        ProvisioningStatisticSender pss = new ProvisioningStatisticSender ();
        InstallProductStatistic ips = new InstallProductStatistic.InstallProductStatisticBuilder ()
            .user (publicCredentials.getUser ())
            .startMillis (startMillis)
            .stopMillis (stopMillis)
            .downloadBytes (totalProductsSize)
            .platform (source.getPlatform ())
            .installedProducts (ProductUtils.getProductDetails (allProductsToInstall))
            .location (source.getLocation ()).build ();
        pss.setInstallProductStatistic (ips);
        pss.sendProductStatistic ();
      }
      else {
        logger.warn ("Cannot send statistic because SdSecurityService is null.");
      }
      
    }
    catch (SdSecurityException e) {
      logger.warn ("Cannot send statistic because: ", e);
    }
    
  }

  
  /**
   * Downloads DistMan.jar into the jars folder of this repository unless it is already there.
   * 
   * @param allProductsToInstall
   * @param source ProductRepository
   * @param subMonitor
   */
  @SuppressWarnings ("unused")
  private void downloadDistManJarFile (Set<Product> allProductsToInstall,
      ProductRepository source, SubMonitor subMonitor)
  {
    // 1 check if the DistMan.jar already exist
    File destinationRepositoryJarsDir = this.getJarsDir ();
    
    // Any file with that name already in the jars folder ends the method; the file is not checked
    // further.
    if (destinationRepositoryJarsDir.exists ()) {
      File[] files = destinationRepositoryJarsDir.listFiles ();
      for (File currentFile : files) {
        if (currentFile.getName ().equals ("DistMan.jar")) {
          logger.debug (String.format ("%s already exist in %s", "DistMan.jar",
              destinationRepositoryJarsDir.getAbsolutePath ().toString ()));
          return;
        }
      }
    }
    
    // 2 if not, get CustomInstall.prop.iu
    com.zallador.plm.sd.repository.units.Product customInstall = null;
    
    try {
      // findFirst().get() throws when no product has that id. The exception is caught and logged,
      // and the method returns.
      customInstall = allProductsToInstall.stream ()
          .filter (p -> p.getUnit ().getId ().equals ("CustomInstall.prop.iu"))
          .findFirst ()
          .get ();
    }
    catch (Exception e) {
      String msg = "Cannot download %s. In all products for install %s missing CustomInstall.";
      logger.warn (String.format (msg, "DistMan.jar",
          String.join (", ",  allProductsToInstall.stream ()
              .map (p -> p.getProductName ()).collect (Collectors.toList ()))));
      return;
    }
    // 3 get it's jar path
    String sourceUri = source.getLocation ().toString ();

    // For sources accepted by RepoUtils.isSdcRepo, the file name comes from the installer
    // product's clientJar property; otherwise the fixed name is used.
    String distManJarName = RepoUtils.isSdcRepo (sourceUri) ?
      customInstall.getProperty ("clientJar") :
      "DistMan.jar";
      
    if (distManJarName == null) {
      logger.warn (String.format ("Cannot download %s. clientJar property is missing.", "DistMan.jar"));
      return;
    }
    
    IJarInfo jarInfo = ProductRepositoryUtils.getJarInfo (customInstall.getUnit (),
        distManJarName);
    
    // 4 construct and download jar
    URI uriRemoteJar = getSrcJarUri (sourceUri, distManJarName,
        ProductUtils.getBuildNameVersion (customInstall.getUnit ()),  "");
    
    Path fileLocalJarPath = new File(this.getLocation ())
        .toPath ()
        .resolve ("jars")
        .resolve ("DistMan.jar");
    File fileLocalJar = fileLocalJarPath.toFile ();
    IStatus status = downloadOrCopyJarFileFromSourceToDestination (sourceUri, uriRemoteJar,
        fileLocalJar, jarInfo, subMonitor);
    
    if (!status.isOK ()) {
      logger.debug ("Cannot download %s", "DistMan.jar");
    }
    else {
      logger.debug (String.format ("Successfully download %s in %s.", "DistMan.jar",
          destinationRepositoryJarsDir.getAbsolutePath ().toString ()));
    }
  }

  
  /**
   * Copies a collection of {@link Product} from a given source repository without excluding any
   * products.
   * 
   * @param source The {@link ProductRepository} from which to copy the installable units.
   * @param products The collection of {@link Product} to be copied.
   * @param includeDependencies If true, dependencies will be resolved and included.
   * @param osPlatforms An optional array of OS platform strings to limit copying.
   * @param monitor Progress monitor for the operation.
   * @return {@link IStatus} indicating success, failure, or cancellation.
   * @throws ProvisionException If installation or provisioning fails.
   * @throws OperationCanceledException If the operation is cancelled.
   * @throws IOException If an I/O error occurs during copying.
   */

  @Override
  public IStatus copyProducts (ProductRepository source, Collection<Product> products,
      boolean includeDependencies, String[] osPlatforms, IProgressMonitor monitor)
      throws ProvisionException, OperationCanceledException, IOException
  {
    // Passes no excluded products.
    return copyProducts(source, products, null, includeDependencies, osPlatforms, monitor);
  }

  @Override
  public Set<String> validateDependencies (ProductRepository source,
      Set<Product> products)
  {
    
    // A requirement counts as missing only if the source lacks it and, when the target is a
    // different object, the target lacks it too. Example: source missing {a_r, b_r} and target
    // missing {a_r} gives {a_r}. Only the top-level units from prepareOptimizedIIUCollection are
    // checked, and source must be a ProductRepositoryImpl.
    Set<IInstallableUnit> iusToCheck = prepareOptimizedIIUCollection (source, products);
    
    Set<String> missingRequirements = new HashSet<> ();
    if (CollectionUtils.isNotNullAndEmpty (iusToCheck)) {
      // let's check if all prop, feat, bm = dependency of each of this
      // iusToCheck is installable in merged repo
      missingRequirements = ((ProductRepositoryImpl) source).
          checkForMissingRequiredProducts (iusToCheck);
      
      if (this != source) {
        // let's check if all prop, feat, bm = dependency of each of this iusToCheck 
        // is installable in dest repo
        Set<String> missingLocalReqDeps = this.checkForMissingRequiredProducts (iusToCheck);
        missingRequirements.retainAll (missingLocalReqDeps);
      }
    }
    
    return missingRequirements;
  }

  
  /**
   * Drops units that lie in another unit's requirement closure, so each closure is checked once. A
   * closure member counts only when both its id and its version differ from those of the unit
   * whose closure it is. Example: with A 1.0 requiring B 2.0 and the set {A, B}, B is dropped,
   * leaving {A}.
   */
  private Set<IInstallableUnit> prepareOptimizedIIUCollection (ProductRepository source,
    Set<Product> products)
  {
    Set<IInstallableUnit> iusToCheck = products != null ?
                products.stream ().map (Product::getUnit).collect (Collectors.toSet ()) :
                new HashSet<> ();
    // OPTIMIZATION : INSTEAD OF CHECK dependencies for ALL product IUs LET'S CHECK ONLY
    // the units that are not required by other units of the set
    Set<IInstallableUnit> propIuDependencies = new HashSet<> ();
    for (IInstallableUnit unit : iusToCheck) {
      Set<IInstallableUnit> set = ((ProductRepositoryImpl) source).
                collectRequiredProducts (unit, null).toSet ();
      propIuDependencies.addAll (set.stream ()
          .filter (iu -> !iu.getId ().equals (unit.getId ()) &&
              !iu.getVersion ().equals (unit.getVersion ()))
          .collect (Collectors.toSet ()));
    }
    iusToCheck.removeAll (propIuDependencies);
    
    return iusToCheck;
  }

  /**
   * True when this repository has a unit with the product's id and version and every such unit
   * lists every given platform; for example a unit supporting {P1} fails for [P1, P2]. An empty
   * platform array passes any present unit.
   */
  public boolean contains (Product product, String[] osPlatforms, 
    IProgressMonitor monitor)
  {
    IQueryResult<IInstallableUnit> qres = metadataRepository.query (
        QueryUtil.createQuery ("select(x | $0.id == x.id && $0.version == x.version )", product.getUnit ()),
        monitor);
    if (qres.isEmpty ())
      return false;

    Set<IInstallableUnit> setIus = qres.toSet ();
    for (IInstallableUnit iu : setIus) {
      Set<String> suppPlatforms = ProductUtils.getSupportedOs (iu);
      
      logger.trace ("contains() -> iu = " + iu + ", suppPlatforms = " + suppPlatforms);   
      for (String platformRequired : osPlatforms) {
        if (!suppPlatforms.contains (platformRequired)) {
          logger.trace ("contains() -> iu = " + iu + ", missing platform=" +  platformRequired);
          return false;
        }
      }
    }

    return true;
  }

  private IStatus createBackup (File backupDir)
  {
    return new Status (IStatus.OK, getPluginId (),
        "Created backup for " + getLocation () + " at " + backupDir.getAbsolutePath ());
  }

  /**
   * Returns the given status unchanged; no files are restored.
   * 
   * @param reason The status that caused this operation.
   * @param backupDir The path of the backup directory.
   * @return The passed in status.
   */
  private IStatus restoreFromBackup (IStatus reason, File backupDir)
  {
    return reason;
  }

  /**
   * Delegates unit mirroring to the mirror helper; only ProvisionException is turned into an ERROR
   * status.
   */
  private IStatus copyIUs (ProductRepositoryImpl source, Set<Product> products,
      String[] osPlatforms, IProgressMonitor progress)
  {
    logger.trace ("copyIUs() units=" + 
        products.stream ()
          .map (Object::toString)
          .collect (Collectors.joining ("\n")));

    try {
      return productRepositoryMirror.mirrorIterableIusPartial (products, source,
          osPlatforms, progress);
    }
    catch (ProvisionException e) {
      return new Status (IStatus.ERROR, getPluginId (),
          "Failed to copy installable units to " + getLocation (), e);
    }
  }

  private IStatus copyBMs (ProductRepository source, Set<Product> products,
      SubMonitor progress)
  {
    return mirrorBms (source.getLocation ().toString (), products, progress);
  }

  private IStatus copyJars (ProductRepository source, Set<Product> products,
      IProgressMonitor progress)
  {
    return mirrorJars (source, products, progress);
  }

  
  /**
   * Checks the repository's platforms against the requested one through
   * validateRepoSupportedPlatforms. It then keeps product units that support that platform,
   * checked both on the unit and after conversion to a Product.
   */
  @Override
  public Set<Product> getProducts (IProgressMonitor progress)
  {
    ProductRepositoryUtils.validateRepoSupportedPlatforms (name, getSupportedPlatforms (),
        requestedPlatform);

    // find units supporting the requested platform
    return getAllProductsIUs (progress).stream ()
        .filter (unit -> ProductUtils.checkIfUnitSupportPlatform (unit, requestedPlatform))
        .map (this::getProductFromIU)
        .filter (product -> product.hasOSPlatformSupport (requestedPlatform))
          .collect (Collectors.toSet ());
    
  }

  
  @Override
  public Set<Product> getAlwaysSelectedProducts ()
  {
    ProductRepositoryUtils.validateRepoSupportedPlatforms (name, getSupportedPlatforms (),
    requestedPlatform);

    Set<IInstallableUnit> iuSet = new HashSet<> ();
    
    listAlwaysSelectedProducts (metadataRepository, null).map (IQueryResult::toSet).ifPresent (iuSet::addAll);  
    
    return iuSet.stream ().map (this::getProductFromIU)
        .filter (product -> product.hasOSPlatformSupport (requestedPlatform))
          .collect (Collectors.toSet ());
  }

  @Override
  public Set<Product> getProducts ()
  {
    return getProducts (null);
  }

  /**
   * Runs two phases on a MergeRepository for this target: prepare, then apply only if prepare
   * succeeded. Checked exceptions become an ERROR status.
   */
  @Override
  public IStatus merge (Collection<ProductRepository> lstSources,
      Collection<Product> lstProducts, IProgressMonitor progress)
  {
    try {
      MergeRepository merge =
          new MergeRepository (lstSources, lstProducts, this, installerService);

      // prepare phase
      IStatus status = merge.prepare (progress);
      if (!status.isOK ()) {
        return status;
      }

      return merge.apply (progress);
    }
    catch (ProvisionException | URISyntaxException | IOException e) {
      return new Status (IStatus.ERROR, getPluginId (), "Cannot merge " + lstProducts, e);
    }
  }

  /**
   * Saves both repositories, which also re-runs init().
   */
  @SuppressWarnings ("unused")
  IStatus applyMerge (IProgressMonitor progress)
  {
    save ();
    return new Status (IStatus.OK, getPluginId (), "Merge is done.");
  }

  
  @Override
  public String getPlatform ()
  {
    return requestedPlatform;
  }

  
  /**
   * Maps each colliding id back to its plain id with the same version and resolves those
   * placeholders in the source repository.
   */
  public static Set<IInstallableUnit> findUncollidedIus (Set<IInstallableUnit> collidedIus,
                                                         IMetadataRepository metaRepoSrc,
                                                         IProgressMonitor mon)
  {
    Set<IInstallableUnit> dummyUncolidedIus = new HashSet<> ();
    
    for (IInstallableUnit iuCollided : collidedIus) {
      String uncollidedId = RepoUtils.getUncolidedId (iuCollided.getId ());
      dummyUncolidedIus.add (new IU (uncollidedId, iuCollided.getVersion ()));
    }
    
    return convertDummyIusToRealIus (dummyUncolidedIus, metaRepoSrc, mon);
  }

  /**
   * Repositories other than the installation one are always valid; the installation one is valid
   * as long as RepoUtils.isHistoryUpdated reports no history change.
   */
  @Override
  public boolean isValidTimestamp ()
  {
    return !isInstallationRepo () ? true : !RepoUtils.isHistoryUpdated (new File (location));
  }

  
  @Override
  public void cleanup ()
  {
    try {
      for (File f : tempFiles) {
        FileUtils.deleteFile (f);
      }
    }
    catch (Exception e) {
      logger.error ("Cannot cleanup repository " + getName () + " resources. Reason " +
          e.getMessage (), e);
    }
  }

  
  @Override
  public Set<Product> getUnits (IProgressMonitor progress)
  {
    return getAllUnits (progress).stream ().map (this::getProductFromIU).collect (Collectors.toSet ());
  }

  
  @Override
  public File getFileLocation (){
    return this.fileLocation;
  }

  
  @Override
  public Set<String> getUnsupportedProducts ()
  {
    return new HashSet<> (unsupportedProducts);
  }

  
  /**
   * Opens the product's feature jar file from the features directory; a missing file is logged and
   * yields null.
   */
  private InputStream productFeatureXmlAsStream (IInstallableUnit product)
  {
    File featureJarName = ProductRepositoryUtils.
                    getFeatureJarOfProduct (getFeaturesDirectory (), product);
    
    try {
      return new FileInputStream (featureJarName);
    }
    catch (FileNotFoundException e) {
      logger.error ("Cannot find product feature jar file path=" + 
          featureJarName.getAbsolutePath (), e);
      return null;
    }
  }

 /**
  * {@inheritDoc}
  */
  @Override
  public Set<IInstallableUnit> getProductFeatures (IInstallableUnit product){

    // Parses the product's feature jar for the included features. Each entry is an 'id_version'
    // string split at its last underscore, so 'x.feature.group_1.0.0' gives 'x.feature.group' and
    // '1.0.0'. Each is looked up exactly and added when found. A missing or unparsable jar gives
    // an empty set; an entry without '_' would throw from substring.
    Set<IInstallableUnit> hsResult = new HashSet<> ();
    
    String  iuIdVer = ProductUtils.getFullUnitName (product);

    // Open feature.xml as stream
    InputStream in = productFeatureXmlAsStream (product);
    
    if (in == null) {
      logger.trace ("getProductFeatures() Cannot open feature jar for " + iuIdVer);
      return hsResult;
    }

    // Get child features of product
    Set<String> hsFeatureSet = new HashSet<> ();
    try {
      hsFeatureSet.addAll (Utils.getFeatureIusForPropIu
              (product.getId (), product.getVersion ().toString (), in));
    }
    catch (Exception e) {
      logger.error ("Cannot parse feature xml for " + iuIdVer, e);
      return hsResult;
    }
    finally {
      try {
        in.close ();
      }
      catch (IOException e) {
        // Log error, but do nothing more
        logger.error ("Failed to close feature xml input stream for " + iuIdVer, e);
      }
    }

    if (hsFeatureSet.isEmpty ()) {
      logger.trace ("getProductFeatures() No features included in " + iuIdVer);
      return hsResult;
    }
    
    // Split each feature entry into id and version and transform them
    // to IU's
    for (String strFeatureIdVer : hsFeatureSet) {
      int iIndex = strFeatureIdVer.lastIndexOf ('_');
      
      String strId = strFeatureIdVer.substring (0, iIndex);
      String strVer = strFeatureIdVer.substring (iIndex + 1);
      IQueryResult<IInstallableUnit> queryResult = 
          getMetadataRepository ().query (QueryUtil.createIUQuery (strId, RepoUtils.createVersion (strVer)), null);
      Iterator<IInstallableUnit> iter = queryResult.iterator ();
      if (iter.hasNext ()) {
        hsResult.add (iter.next ());
      }
    }

    return hsResult;
  }

  /**
   * Merges the given OS platforms into the "supportedPlatforms" property of the metadata
   * repository.
   * 
   * @param osPlatforms The OS platforms to add.
   */
  @SuppressWarnings ("unused")
  public void updateRepositorySupportedPlatforms (String[] osPlatforms) {
    // Merges the new platforms into the metadata repository's supportedPlatforms property; an
    // empty merge result leaves the property as it was. A later save() persists the change.
    String alreadySupportedPlatforms = 
        getMetadataRepository ().getProperties ().get ("supportedPlatforms");
    final Set<String> repoSupportedPlatforms =
        StringUtils.convertCSVtoSet (ProductRepositoryUtils.mergeRepoSupportedPlatforms (alreadySupportedPlatforms, osPlatforms));
    if (CollectionUtils.isNotNullAndEmpty (repoSupportedPlatforms)) {
      getMetadataRepository ().setProperty ("supportedPlatforms", 
          String.join (",", repoSupportedPlatforms));
    }
  } 

  
  /**
   * Arrays.asList over a fresh array gives a fixed-size list, so callers cannot add or remove
   * elements. Returns null when the query failed.
   */
  private List<IInstallableUnit> getListOfUnitsOrNull (IQueryResult<IInstallableUnit> units) {
    return units!=null ? Arrays.asList (units.toArray (IInstallableUnit.class)) : null;
  }

  
  /* (non-Javadoc)
   * @see com.zallador.plm.sd.repository.ProductRepository#getLastUpdateTime()
   */
  @Override
  public long getLastUpdateTime ()
  {
    // Production repositories always report -1. Others parse the p2 timestamp property; a missing
    // or non-numeric value makes parseLong throw NumberFormatException, which is logged and leaves
    // -1.
    long lastUpdatedTime = -1;

    if (!isProduction ()) {
      try {
        IMetadataRepository metaRepository = getMetadataRepository ();
        lastUpdatedTime = Long.parseLong (
            metaRepository.getProperty (IMetadataRepository.PROP_TIMESTAMP));
      }
      catch (NumberFormatException nfe) {
        logger.warn ("Cannot get p2.timestamp for {}. Reason {}",
            getLocation (), nfe.getMessage ());
      }
    }
    return lastUpdatedTime;
  }

  /** download or copy(local source repo) jar file from source empower to destination repository */
  private IStatus downloadOrCopyJarFileFromSourceToDestination (String strUri, URI uriRemoteJar,
      File fileLocalJar, IJarInfo jarInfo, SubMonitor progress)
  {
    // Local sources are copied file to file, and a missing source file gives ERROR. Remote sources
    // are downloaded through the platform's Downloader, with progress split by size. A failed
    // download becomes a WARNING with the same plugin, code, message and exception, so downJars
    // keeps going. Any exception gives ERROR.
    IStatus status = null;
    
    if (RepoUtils.isRepoLocal (strUri)) {
      File fileSrcJar = URIUtil.toFile (uriRemoteJar);
      if (!fileSrcJar.exists ()) {
        status = new ResultStatus (IStatus.ERROR, String.format (
            "Source file '%s' does not exists. Cannot copy to destination repository",
            fileSrcJar.getAbsolutePath ()));
      }
      else {
        FileUtils.copyFile (fileSrcJar, fileLocalJar);
        String msg = "Successfully copy jar file from: %s to: %s";
        status = new Status (IStatus.OK, RepoUtils.PLUGIN_ID,
            String.format (msg, fileSrcJar.toString (), fileLocalJar.toString ()));
      }
    }
    else {
      // isRepoRemote
      try (FileOutputStream fout = new FileOutputStream (fileLocalJar)) {
        Downloader downloader = Downloader.getInstance (getPlatform());
        status =
            downloader.download (uriRemoteJar, (int) jarInfo.getSize (), fout,
                progress.split ((int) jarInfo.getSize ()));
        if (!status.isOK ()) {
          String strErrorMsg = "Failed download from " + uriRemoteJar  + " to "
                  + fileLocalJar.getAbsolutePath() + ". Message: "+status.getMessage(); 
          logger.error (strErrorMsg, status.getException());
          
          status = new ResultStatus (IStatus.WARNING, status.getPlugin (),
                 status.getCode (), status.getMessage (), status.getException ());
        }
      } catch (Exception e) {
        status = new ResultStatus (IStatus.ERROR, "com.zallador.plm.sd.repository",
            "Exception during downloading jar files from " + strUri, e);
      }
    }
    
    return status;
  }

  /** A failed download is retried unless it failed with code 401 (unauthorized). */
  private boolean isRetryDownload (IStatus status)
  {
    return !status.isOK () && status.getCode () != 401;
  }
}
