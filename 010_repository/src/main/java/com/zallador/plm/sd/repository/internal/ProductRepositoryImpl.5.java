package com.zallador.plm.sd.repository.internal;
import com.zallador.plm.sd.common.CollectedStatus;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.factories.ProductFactory;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class ProductRepositoryImpl extends AbstractProductRepository { 

	protected static Logger logger = LoggerFactory.getLogger(ProductRepositoryImpl.class);

	protected Map<String, String> properties;

	final void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	void createRepository(IMetadataRepositoryManager metadataRepoManager,
			IArtifactRepositoryManager artifactRepoManager)
			throws ProvisionException, OperationCanceledException {
		File dir = URIUtil.toFile(this.location);
		// Only an existing non-directory enters this block, so the inner isDirectory test always
		// throws. An existing directory, even a non-empty one, is never rejected here.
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
			// p2.index is written before the metadata and artifact repositories are created. If it
			// cannot be written, neither repository is created.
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

	static void createRepositoryLocation(URI location)
			throws ProvisionException {
		// The location must pass ensureClean first. Otherwise nothing is written and creation is
		// refused.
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

	@Override
	public IStatus validateOsPlatforms(
			ProductRepository sourceRepository,
			Iterator<IInstallableUnit> iterProducts,
			String[] osPlatforms, IProgressMonitor mon) {
		try {
			// A load failure is only logged, and validation still runs against whatever is already
			// loaded.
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
		final Set<String> lstPlatforms = new HashSet<String>(
				Arrays.asList(osPlatforms));
		// Windows platform names are normalised before checking. The set also removes duplicate
		// entries.
		RepoUtils.fixWindowsPlatforms(lstPlatforms);
		if (mon != null)
			mon.beginTask("Validating Os platforms for " + iterProducts
					+ " platforms: " + lstPlatforms, 100);
		final List<IStatus> lstStatuses = new ArrayList<IStatus>();
		final List<IInstallableUnit> lstProducts = new ArrayList<IInstallableUnit>();
		while (iterProducts.hasNext()) {
			final IInstallableUnit iuProduct = iterProducts.next();
			final String strProductIuId = iuProduct.getId();
			// Only ids ending in "prop.iu" count as products. Every counted product adds an ERROR
			// status: a message from listProductBms if it throws, or otherwise the generic "not
			// supporting" status. So the OK result is reached only when no product IU was seen.
			if (!strProductIuId.endsWith("prop.iu"))
				continue;
			lstProducts.add(iuProduct);
			try {
				listProductBms(iuProduct, lstPlatforms);
			} catch (Exception e) {
				logger.trace("PRI.validateOsPlatforms() " + e.getMessage());
				lstStatuses.add(new Status(IStatus.ERROR,
						"com.zallador.plm.sd.repository", e.getMessage()));
				continue;
			}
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
		// An empty input set returns OK at once with the same (empty) collection attached.
		if (setIus.isEmpty()) {
			ResultStatus<Collection<IInstallableUnit>> resultStatus = new ResultStatus<Collection<IInstallableUnit>>(
					IStatus.OK, "com.zallador.plm.sd.repository",
					"There isn't specified IUs to validate.");
			logger.debug("verifyOsPlatforms()" + "resultStatus = "
					+ resultStatus);
			resultStatus.setIus(setIus);
			return resultStatus;
		}
		
		// With no OS requested, everything passes unchecked.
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
			// Only product IUs (ids ending in ".prop.iu") are checked. Every other IU passes
			// untouched and is never removed.
			if (!strId.endsWith(strPropIuSuffix))
				continue;
			strId = StringUtils.removePropIUSuffix(strId);
			
			Map<String, String> hsIuSupportedOses = ProductRepositoryUtils.extractOsBms(unit);
			// A comps/<id>-ALL-{Domestic|Export|Any}/bms property marks the product as supporting
			// all platforms.
			if (findOsInComps(unit, strId, "ALL"))
				continue;
			
			String strAllPlatforms = unit.getProperty("comps/" + strId + "/allPlatforms");
			if(strAllPlatforms != null){
				// True when "ALL" is one of the comma-separated entries, for example "AIX,ALL,LNX"
				// or "ALL". Such a product supports every requested OS, so it is skipped.
				String regex = "(?:.*,ALL,.*)|(?:^ALL,.*$)|(?:^.*[,]*ALL$)";
				if (strAllPlatforms.matches(regex)){
					continue;
				}
			}

			ArrayList<String> lstMissingOs = new ArrayList<String>();
			for (String strOs : arrOsPlatforms) {	

				// Each OS either passes or gets added to lstMissingOs. The returned allPlatforms
				// value is carried into the next OS, so a value found by scanning the properties
				// is reused instead of scanning again.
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
				// This mutates the caller's collection. A collection that does not support removal
				// throws here.
				setIus.removeAll(hmMissingOs.keySet());
			}
		}
		ResultStatus<Collection<IInstallableUnit>> resultStatus = new ResultStatus<Collection<IInstallableUnit>>(
				IStatus.OK, "com.zallador.plm.sd.repository",
				"All installable units support all of specified OS");
		resultStatus.setIus(setIus);
		return resultStatus;
	}
	
	private String validateOsAndFindMissing(String strOs, IInstallableUnit unit, String strId, Map<String, String> hsIuSupportedOses, String strAllPlatforms, List<String> lstMissingOs){
		
		if (strOs == null)
			return strAllPlatforms;
		
		// The order is cheap map lookups first, then comps property probes, and finally
		// allPlatforms parsing. WNT and W32 are accepted as each other in both directions.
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
		// "/allPlatforms" is checked. Each non-matching value appends strOs to lstMissingOs
		// through processAllPlatforms. Then strOs is appended once more, even if a match was
		// found, so the same OS can appear several times.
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
								lstMissingOs)) {
							// After a match, the whitespace-free entries are stored as keys of
							// hsIuSupportedOses. A later call for another OS then returns early on
							// the containsKey checks.
							strAllPlatforms = strAllPlatforms.replaceAll(
									"\\s", ""); 
							String[] arrSupportedOsPlatforms = strAllPlatforms
									.split(","); 
							
							for (String str : arrSupportedOsPlatforms) {
								hsIuSupportedOses.put(str, "");
							}
						}
					}
				}
			}
		} else {
			// A single allPlatforms value that does not match has already appended strOs inside
			// processAllPlatforms. Falling through appends it a second time.
			if (processAllPlatforms(strAllPlatforms, strOs, lstMissingOs)) {
				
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
		// Builds a pattern that is true when strOs is a whole comma-separated entry in
		// strAllPlatforms: in the middle, first, or last. strOs is spliced in unescaped, so regex
		// metacharacters in it change the match. When there is no match, strOs is appended to
		// lstMissingOs as a side effect.
		String strRegExp = "(?:.*," + strOs + ",.*)|(?:^" + strOs + ",.*$)|(?:^.*[,]*" + strOs + "$)";
		boolean booMatches = strAllPlatforms.matches(strRegExp); 

		if (!booMatches) { 
			lstMissingOs.add(strOs);
		}
		return booMatches;
	}

	
	protected Map<String, String> extractLPOsBms(
			IInstallableUnit iu, ProductRepository productRepository) {
		Map<String, String> hmIUSupportedOs = new HashMap<String, String>();
		
		Set<String> suppPlatforms = new HashSet<String>();
		IQuery<IInstallableUnit> query = QueryUtil.createLatestQuery(QueryUtil
				.createIUQuery(iu.getId(), iu.getVersion()));
		IQueryResult<IInstallableUnit> result = productRepository
				.getMetadataRepository().query(query, new NullProgressMonitor());
		// Only the last query result is kept. createLatestQuery makes that at most one IU, and no
		// result leaves the set empty, so the map stays empty.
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
					// A child id containing "-ALL-" maps every supported platform to its bms
					// value.
					if (child.contains("-ALL-") || child.contains("-" + platform + "-")) {
						String bms = iu.getProperty("comps/" + child + "/bms");
						// Without a per-child bms, the value falls back to the last "/allBMS"
						// property seen while iterating. That value may still be null.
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

	private boolean findOsInComps(IInstallableUnit unit, String strId,
			String strOs) {
		// The probed keys have the form comps/<id>-<os>-Domestic/bms, -Export/bms or -Any/bms. Any
		// one being present counts as support.
		final String commonPrefix = "comps/" + strId + '-' + strOs;
		return unit.getProperty(commonPrefix + "-Domestic/bms") != null
				|| unit.getProperty(commonPrefix + "-Export/bms") != null
				|| unit.getProperty(commonPrefix + "-Any/bms") != null;
	}

	@Override
	public Product getProductFromIU(IInstallableUnit iu) {
		try {
			return getProductFromIU(iu, null);
		} catch (RepositoryException e) {
			logger.warn("Cannot get Product for IU: " + iu, e);
			return null;
		}
	}

	@Override
	public Product getProductFromIU(IInstallableUnit iu, String platform)
			throws RepositoryException {
		if (iu == null)
			throw new IllegalArgumentException("Installable unit cannot be null");
		String desc = null, group = null, name = null;

		// Display texts are resolved only when the jars directory exists or the repository is
		// remote. Otherwise name, description and group stay null.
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
				// The version is merged into the name only when a format, a version and a name are
				// all present. displayVersionAfterWord picks the word index to insert before, and
				// without it the version is appended.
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

	protected String overrideVersionDisplay(String version,
			String displayNameVersionFormat) {
		// Placeholder %i becomes the i-th version part. The loop stops before the last part, so
		// the last part is never substituted. Example: parts [10,5,0,0] with format "%1.%2 SP%3"
		// gives "10.5 SP0", and SP0 is then stripped, leaving "10.5". Note that %1 also matches
		// the start of %10 or higher.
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
		// Sections wrapped in pipes, "|.0|" and "|0|", are dropped entirely, and any remaining
		// pipes are removed.
		displayNameVersionFormat = displayNameVersionFormat.replaceAll(
				"\\|\\.0\\|", "");
		displayNameVersionFormat = displayNameVersionFormat.replaceAll(
				"\\|0\\|", "");
		displayNameVersionFormat = displayNameVersionFormat.replaceAll("\\|",
				"");
		displayNameVersionFormat = displayNameVersionFormat.trim();
		return displayNameVersionFormat;
	}

	protected String constructDisplayNameWithVersionAfterWord(String name,
			String displayVersionAfterWord, String version) {
		String[] words = name.split(" ");
		String displayName = "";
		// A non-numeric value throws NumberFormatException. An index of words.length or more never
		// inserts the version. Example: "Integration Server" with index 1 and version "10.5" gives
		// "Integration 10.5 Server".
		int intValueDisplayVersionAfterWord = Integer
				.parseInt(displayVersionAfterWord);
		for (int i = 0; i < words.length; i++) {
			if (i == intValueDisplayVersionAfterWord)
				displayName += version + " ";
			displayName += words[i] + " ";
		}
		return displayName.trim();
	}

	protected String getVal(ResourceBundle props, String id,
			IInstallableUnit iu) {
		String key = iu.getProperty(id);
		// When the IU lacks the property, the property id itself is used as the bundle key.
		if (StringUtils.isNullOrEmpty(key)) {
			logger.trace("Missing mandatory property " + id);
			key = id;
		}
		return Utils.getResourceBundleValue(props, key);
	}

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
		// Jars whose URL cannot be formed are dropped. The bundle is looked up from the jars that
		// remain, even after a failed download.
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
	
	void loadAllResourceJars(IProgressMonitor mon) {
		List<IInstallableUnit> ius = getAllProducts();
		Utils.notNull(ius, "List with products cannot be null");
		ProductJarsDownloader.Builder builder = ProductJarsDownloader.builder()
				.fromRepository(this)
				.toDirectory(FileUtils.constructTempResourceDirPath().toPath())
				.withUnits(ius);
		ProductJarsDownloader downloader = builder.build();
		IStatus result = downloader.downloadResourceJars();
		// If the default download type fails, it is retried with type 2. A second failure is only
		// logged.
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

	@Override
	public Set<Product> getProducts(final String id,
			final String version, final IProgressMonitor monitor) {
		final String PROPIU_SUFFIX = ".prop.iu";
		SubMonitor progress = SubMonitor.convert(monitor, "Get products", 100);
		// With both id and version null, every non-language-pack product is returned. This relies
		// on the one-argument getProductFromIU never returning null here, because it returns null
		// on RepositoryException.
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
		// The ".prop.iu" suffix is added only when it is missing, so "x" and "x.prop.iu" name the
		// same product.
		if (!s.endsWith(PROPIU_SUFFIX))
			s = id + PROPIU_SUFFIX;
		String strVersionInput = StringUtils.convertVersionToOsgi(version);
		IQuery<IInstallableUnit> unitQuery = null;
		// A version range selects only the latest matching IU, while an exact version selects that
		// IU.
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
		// The result is sorted by Product's natural ordering and is unmodifiable. Products that
		// compare as equal collapse into one entry.
		SortedSet<Product> sortedSet = new TreeSet<Product>(list);
		return Collections.unmodifiableSortedSet(sortedSet);
	}

}
