/*
 * Merges chosen products from one source product repository into a target repository in two
 * phases. prepare() checks that every product exists in the source, then for each product
 * downloads its feature jar, meta artifacts and payload artifacts into the target's file location.
 * While doing so it fills working sets of installable units and artifact descriptors, which are
 * uncollided and registered in the target's metadata and artifact repositories only after every
 * product succeeds. apply() then hands the finishing step to the target's applyMerge, so it must
 * follow a successful prepare(). The steps share state through the instance fields, and the order
 * of calls matters: each step reads what the step before it filled.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * A product repository that writes into another repository. Its own location is a temporary
 * directory, while init() points its metadata and artifact repositories at the target's.
 */
public class MergeRepository extends ProductRepositoryImpl {

	private static Logger mergeLogger = LoggerFactory.getLogger(MergeRepository.class);

	/**
	 * Products to merge, stored as a set so duplicates passed to the constructor are dropped.
	 */
	private Collection<Product> products;

	private ProductRepositoryImpl repoTarget;
	private File fileTargetLocation;
	/**
	 * Identifier strings returned when feature jars are mirrored; prepareMetaArtifacts resolves
	 * them into installable units in the source.
	 */
	private Set<String> propFeatureIusVers;

	// downloaded content
	private HashSet<IArtifactDescriptor> artDescPrepared;
	/**
	 * Units found for the current product; it is merged into allPreparedIus only when all three
	 * product steps succeed.
	 */
	private Set<IInstallableUnit> iusToPrepare;

	/**
	 * Artifact keys already placed in the target; prepareArtifacts uses it to skip a key a second
	 * time.
	 */
	private HashSet<IArtifactKey> downloadedArtifacts;
	private Set<String> subDirs;

	private IArtifactRepository targetArtifactRepository;
	private IArtifactRepository sourceArtifactRepository;

	private AbstractProductRepository repoSource;
	private IMetadataRepository sourceMetadataRepository;
	/**
	 * Units that are finally added to the target metadata repository, after uncolliding replaces
	 * collided entries.
	 */
	private HashSet<IInstallableUnit> allPreparedIus;

	/**
	 * Collided units found for each product unit, read later by uncolideIusArts. It is created
	 * with the instance and is not reset by init(), unlike the other working sets.
	 */
	private Map<IInstallableUnit, Set<IInstallableUnit>> propIuCollidedIus = new HashMap<>();

	/**
	 * Creates a fresh temporary directory and uses its URI as this repository's own location.
	 */
	private MergeRepository(InstallerService installerService) throws ProvisionException, URISyntaxException, IOException {
		super("Merge Repository", FileUtils.createTempDir("sagmergerepo", "").toURI(), null, installerService);
	}

	/**
	 * Create a repository used for merge products from multiple
	 * ProductRepository into one target ProductRepository
	 *
	 * @param lstSrcRepositories,
	 *            at the moment only one source is possible
	 * @param lstSrcProducts
	 * @param targetRepo
	 * @param installerService
	 *
	 * @throws ProvisionException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public MergeRepository(Collection<ProductRepository> lstSrcRepositories, Collection<Product> lstSrcProducts, ProductRepositoryImpl targetRepo,
			InstallerService installerService) throws ProvisionException, URISyntaxException, IOException {
		this(installerService);

		// Registers the temporary location in the inherited tempFiles collection together with the
		// other temporary files.
		this.tempFiles.add(getFileLocation());

		// A null product collection stays null; otherwise the copy removes duplicates.
		this.products = lstSrcProducts != null ? new HashSet<>(lstSrcProducts) : lstSrcProducts;
		this.repoTarget = targetRepo;

		this.targetArtifactRepository = this.repoTarget.getArtifactRepository();
		fileTargetLocation = this.repoTarget.getFileLocation();

		// TODO: m_repoSource - support multiple source repositories
		if (lstSrcRepositories.isEmpty()) {
			throw new IllegalArgumentException("You must add at least one source repository");
		}
		// Only the first source repository is used, and it must be an AbstractProductRepository or
		// the cast throws ClassCastException.
		this.repoSource = (AbstractProductRepository) lstSrcRepositories.iterator().next();
	}

	@Override
	void init() {
		this.propFeatureIusVers = new HashSet<>();

		// data which will be downloaded
		this.artDescPrepared = new HashSet<>();// mirror + download
		this.iusToPrepare = new HashSet<>();// mirror
		this.downloadedArtifacts = new HashSet<>();// download
		this.subDirs = new HashSet<>();// download
		this.allPreparedIus = new HashSet<>(); // download collided ius
		// Binding the inherited repositories to the target means code using
		// this.metadataRepository, such as the query in uncolideIusArts, searches the target and
		// not the source.
		this.metadataRepository = this.repoTarget.getMetadataRepository();
		this.artifactRepository = this.repoTarget.getArtifactRepository();
	}

	/**
	 * Returns the first non-OK status it meets. The target repositories are changed only at the
	 * end, after every product has prepared successfully.
	 */
	public IStatus prepare(IProgressMonitor progress) throws IOException {
		init();
		// The source repositories are fetched here because checkAllProductsAvailable queries
		// sourceMetadataRepository.
		this.sourceMetadataRepository = this.repoSource.getMetadataRepository();
		this.sourceArtifactRepository = this.repoSource.getArtifactRepository();

		File featuresDir = this.repoTarget.getFeaturesDirectory();
		if (!featuresDir.exists()) {
			if (!featuresDir.mkdirs()) {
				return new Status(IStatus.ERROR, getPluginId(), "Cannot create features output directory: " + featuresDir.getAbsolutePath());
			}
		}
		IStatus stat = checkAllProductsAvailable(this.products, progress);
		if (!stat.isOK()) {
			return stat;
		}

		for (Product p : this.products) {
			stat = prepareProduct(p, progress);
			if (!stat.isOK()) {
				return stat;
			}
		}

		// Reached only when every product prepared without error.
		addIusAndArtifactsInTargetRepo(progress);
		return new Status(IStatus.OK, getPluginId(), "Products prepared merge to " + this.repoTarget.getLocation() + ':' + this.products);
	}

	private void addIusAndArtifactsInTargetRepo(IProgressMonitor progress) {
		// Uncolliding runs first, so allPreparedIus and artDescPrepared already hold the
		// uncollided replacements when they are added to the target.
		uncolideIusArts(progress);
		IArtifactRepository artRepo = this.repoTarget.getArtifactRepository();
		// Units are added for the current OS platform only, passed as a one-element array.
		String[] arrstrOs = { this.repoTarget.getInstaller().getCurrentOSPlatformString() };
		addIusToRepo(this.allPreparedIus, arrstrOs);

		IArtifactDescriptor[] arrDescs = this.artDescPrepared.toArray(new IArtifactDescriptor[0]);
		artRepo.addDescriptors(arrDescs, progress);
	}

	public IStatus apply(IProgressMonitor progress) {
		// Assumes prepare() has already filled the target; this class adds nothing itself at this
		// point.
		return this.repoTarget.applyMerge(progress);
	}

	/**
	 * The three steps depend on each other: the feature jar step fills propFeatureIusVers, the
	 * meta step turns those into units in iusToPrepare, and the artifact step copies the artifacts
	 * of those units.
	 */
	private IStatus prepareProduct(Product product, IProgressMonitor progress) throws IOException {
		try {
			IStatus stat = prepareFeatureJar(product, progress);
			if (!stat.isOK()) {
				return stat;
			}
			stat = prepareMetaArtifacts(product, progress);
			if (!stat.isOK()) {
				return stat;
			}
			stat = prepareArtifacts(product, progress, null);
			if (!stat.isOK()) {
				return stat;
			}
			// The product's own unit is added together with its prepared units only on full
			// success.
			this.allPreparedIus.addAll(this.iusToPrepare);
			this.allPreparedIus.add(product.getUnit());
		} finally {
			// Runs after every product, whether it succeeded, failed or threw.
			cleanup();
		}
		return new Status(IStatus.OK, getPluginId(), "Product " + product + " preapared for merge to " + this.repoTarget.getLocation());
	}

	/**
	 * Check if all products to be merged are available in the source
	 * repository.
	 *
	 * @param products
	 * @param progress
	 * @return IStatus.OK if all are available, ERROR otherwise
	 */
	protected IStatus checkAllProductsAvailable(Collection<Product> products, IProgressMonitor progress) {
		// Matches a source unit with the same id and version as the product's unit.
		String strQ = "select(x | x.id == $0.id && x.version == $0.version )";
		for (Product p : products) {
			IQueryResult<IInstallableUnit> qres = this.sourceMetadataRepository.query(QueryUtil.createQuery(strQ, p.getUnit()), progress);
			if (qres.isEmpty()) {
				return new Status(IStatus.ERROR, getPluginId(), "Missing product " + p);
			}
		}
		return new Status(IStatus.OK, getPluginId(), "All products are available.");
	}

	/**
	 * Finds the product's feature jar key and descriptor in the source and writes the jar into the
	 * target features directory. It records the identifiers returned by the mirror and a target
	 * descriptor for the jar.
	 */
	private IStatus prepareFeatureJar(Product product, IProgressMonitor mon) throws IOException {
		mergeLogger.trace("MergeRepository.prepareFeatureJar() ENTER");
		IInstallableUnit propIu = product.getUnit();
		ResultStatus<IArtifactKey> status = this.repoSource.getArtifactKeyFeatureJar(product, mon);
		if (!status.isOK()) {
			return status;
		}
		IArtifactKey artFeatureJar = status.getUserObject();
		ResultStatus<IArtifactDescriptor> statusDesc = RepoUtils.getArtifactDescriptor(this.sourceArtifactRepository, artFeatureJar);
		if (!statusDesc.isOK()) {
			return statusDesc;
		}
		IArtifactDescriptor descSrcFeatureJar = statusDesc.getUserObject();

		mergeLogger.trace("Artifact key: " + artFeatureJar);
		// The jar is named after the product's full unit name, and an existing file of that name
		// is overwritten.
		File fileFeatureJar = new File(this.repoTarget.getFeaturesDirectory(), ProductUtils.getFullUnitName(product) + ".jar");
		mergeLogger.info("Downloading " + fileFeatureJar.getAbsolutePath());
		try (FileOutputStream outputStream = new FileOutputStream(fileFeatureJar)) {
			ResultStatus<Collection<String>> result = this.repoSource.mirrorProductFeatureJar(outputStream, product, artFeatureJar, mon);
			if (!result.isOK()) {
				return result;
			}
			// FIXME mark iu which depends on propIu
			this.propFeatureIusVers.addAll(result.getUserObject());
			// A target-side copy of the source descriptor is queued and is registered later in
			// addIusAndArtifactsInTargetRepo.
			IArtifactDescriptor descDestFeatureJar = RepoUtils.createArtifactDescriptor(this.targetArtifactRepository, descSrcFeatureJar);
			this.artDescPrepared.add(descDestFeatureJar);
		} catch (IOException | ProvisionException e) {
			Utils.logException(e.getMessage(), e, mergeLogger);
			return new Status(IStatus.ERROR, String.format("Feature artifact of product '%s' cannot be downloaded '%s'", propIu, e.getMessage()), getPluginId(), e);
		}
		mergeLogger.trace("MergeRepository.prepareFeatureJar() EXIT");
		return new Status(IStatus.OK, "Feature artifact of propIu: " + propIu + " was downloaded.", getPluginId());
	}

	private IStatus prepareMetaArtifacts(Product product, IProgressMonitor mon) {
		IInstallableUnit iuPropIu = product.getUnit();

		// feature ius
		this.iusToPrepare.addAll(findIusInRepo(this.propFeatureIusVers, this.sourceMetadataRepository, mon));

		// prepared for insert to partial ius
		Set<IArtifactDescriptor> hsPropIuMetaArtifacts;
		try {
			hsPropIuMetaArtifacts = collectPropIuMetaArtifacts(product, this.sourceArtifactRepository, mon);
		} catch (ProvisionException | URISyntaxException e) {
			Utils.logException(e.getMessage(), e, mergeLogger);
			return new Status(IStatus.ERROR, getPluginId(),
					"Feature artifact of propIu: " + iuPropIu + " cannot be downloaded. Cannot get meta artifacts for: " + iuPropIu);
		}

		String installDir = ProductUtils.getInstallDirFormatted(product);
		// Subdirectories starting with "common", "/common" or "\common" are kept as they are and
		// never prefixed. Others are mapped through getLocalSubDir and then prefixed with the
		// install directory unless it is empty. For example, with install dir "inst", "common/x"
		// stays "common/x", while any other subdir becomes "inst/" plus its local form.
		for (IArtifactDescriptor artifactDescriptor : hsPropIuMetaArtifacts) {
			String subDir = artifactDescriptor.getProperty("subdir");
			String localSubDir = subDir;
			if (!subDir.startsWith("common") && !subDir.startsWith("/common") && !subDir.startsWith("\\common")) {
				localSubDir = getLocalSubDir(subDir);
			}
			String fullLocalSubDir = localSubDir;
			if (!subDir.startsWith("common") && !subDir.startsWith("/common") && !subDir.startsWith("\\common") && !"".equals(installDir)) {
				fullLocalSubDir = installDir + '/' + fullLocalSubDir;
			}

			// The path is resolved under the target's file location, not under this repository's
			// temporary directory.
			File dirTarget = new File(this.fileTargetLocation, fullLocalSubDir);
			if (!dirTarget.exists()) {
				if (!dirTarget.mkdirs()) {
					return new Status(IStatus.ERROR, getPluginId(), "Cannot create directory: " + dirTarget);
				}
			}

			// Shares the downloadedArtifacts and artDescPrepared sets with prepareMetaXmls; any
			// units it returns join iusToPrepare.
			ResultStatus<Set<IInstallableUnit>> stat = prepareMetaXmls(artifactDescriptor, fullLocalSubDir, dirTarget, this.targetArtifactRepository,
					this.downloadedArtifacts, this.artDescPrepared, null, mon, this.repoSource, product);
			if (!stat.isOK()) {
				return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository",
						"Feature artifact of propIu: " + iuPropIu + " cannot be downloaded. Status: " + stat);
			}
			Set<IInstallableUnit> result = stat.getUserObject();
			if (result != null) {
				this.iusToPrepare.addAll(result);
			}
			// Records the raw subdir property, before it is mapped or prefixed.
			this.subDirs.add(subDir);
		}
		String strMess = "Meta artifacts of propIu: " + iuPropIu + " was downloaded. ";
		return new Status(IStatus.OK, "com.zallador.plm.sd.repository", strMess);
	}

	/**
	 * Called with a null skip list from prepareProduct, so hasToCopy stays true there.
	 */
	private IStatus prepareArtifacts(Product product, IProgressMonitor mon, Collection<IInstallableUnit> lstRemoteProductIusToSkipBundlePool) {
		IInstallableUnit iuPropIu = product.getUnit();
		ArrayList<IStatus> lstStatuses = new ArrayList<>();
		String installDir = ProductUtils.getInstallDirFormatted(product);
		String propIuId = iuPropIu.getId();
		String propIuVersion = iuPropIu.getVersion().toString();

		// Drops one trailing slash so joining with '/' gives no double slash, for example "inst/"
		// becomes "inst".
		if (installDir.endsWith("/")) {
			installDir = installDir.substring(0, installDir.length() - 1);
		}
		mergeLogger.trace("prepareArtifacts()installDir = " + installDir);

		boolean hasToCopy = true;
		// When the product matches a unit in the skip list by id and version, its files are not
		// copied but its descriptors are still prepared.
		if (lstRemoteProductIusToSkipBundlePool != null) {
			for (Iterator<IInstallableUnit> iterator = lstRemoteProductIusToSkipBundlePool.iterator(); iterator.hasNext();) {
				IInstallableUnit iInstallableUnit = iterator.next();
				if (iInstallableUnit.getId().equals(iuPropIu.getId()) && iInstallableUnit.getVersion().equals(iuPropIu.getVersion())) {
					hasToCopy = false;
				}
			}
		}
		// The product unit's "collidingIus" property is a comma-separated list of unit
		// identifiers.
		Set<String> collidingIuVers = StringUtils.convertCSVtoSet(iuPropIu.getProperty("collidingIus"));

		String strInstallDir = installDir;
		Set<IInstallableUnit> collidedIus = findIusInRepo(collidingIuVers, this.sourceMetadataRepository, mon);
		// Stored for uncolideIusArts, which later swaps these units for uncollided ones.
		this.propIuCollidedIus.put(iuPropIu, collidedIus);
		for (IInstallableUnit iuCollided : collidedIus) {
			Collection<IArtifactKey> artifactKeys = iuCollided.getArtifacts();
			for (IArtifactKey artKey : artifactKeys) {
				// The collided artifact id joins the product id, version and artifact id. For
				// product "p" at "1.0.0" and artifact "a" it is "p1.0.0_a". When the collided
				// unit's id contains "prop.iu_", the version is left out, giving "p_a".
				String collidedArtifactId = (propIuId + propIuVersion) + '_' + artKey.getId();
				if(iuCollided.getId().contains("prop.iu_")){
					collidedArtifactId = propIuId + '_' + artKey.getId();
				}
				IArtifactKey artifactKeyCollided = this.sourceArtifactRepository.createArtifactKey(convertClassifierToCollided(artKey), collidedArtifactId,
						artKey.getVersion());
				IArtifactDescriptor[] srcCollidedArtifactDescriptors = this.sourceArtifactRepository.getArtifactDescriptors(artifactKeyCollided);
				// If the source has no descriptor under the collided key, the plain key is used
				// instead.
				if (srcCollidedArtifactDescriptors.length <= 0 || srcCollidedArtifactDescriptors[0] == null) {
					artifactKeyCollided = artKey;
				}

				boolean isDownloaded = prepareArtifact(strInstallDir, artifactKeyCollided, product.getP2BMDirs(), lstStatuses, mon, hasToCopy);
				if (isDownloaded) {
					this.downloadedArtifacts.add(artifactKeyCollided);
				}
			}
		}

		// Copies artifacts of the units found so far, skipping keys already placed by the collided
		// loop or by an earlier product.
		for (IInstallableUnit iu : this.iusToPrepare) {
			Collection<IArtifactKey> lstArtifacts = iu.getArtifacts();
			for (IArtifactKey artKey : lstArtifacts) {
				if (this.downloadedArtifacts.contains(artKey)) {
					// TODO: keep also in IU pool for conflicting names ???
					continue;
				}
				mergeLogger.trace("Prepare artifact of iu = " + iu);
				prepareArtifact(installDir, artKey, product.getP2BMDirs(), lstStatuses, mon, hasToCopy);
			}
		}

		// consider collided iu as prepared
		this.iusToPrepare.addAll(collidedIus);

		return determineStatus(lstStatuses, "Artifacts downloaded", "Failed to download artifacts");
	}

	/**
	 * Returns true only when a target descriptor was queued. A false return adds an error status,
	 * except when the artifact's build module version is not one of the product's.
	 */
	private boolean prepareArtifact(String strInstallDir, IArtifactKey artKeySrc, Set<String> hsP2BuildModuleVers, ArrayList<IStatus> lstStatuses, IProgressMonitor mon,
			boolean hasToCopy) {
		mergeLogger.trace("Artifact key = " + artKeySrc);

		IArtifactDescriptor[] arrArtifactDescriptors = this.sourceArtifactRepository.getArtifactDescriptors(artKeySrc);
		// Only the first source descriptor of the key is used.
		IArtifactDescriptor artifactDescriptorSrc = arrArtifactDescriptors.length > 0 ? arrArtifactDescriptors[0] : null;
		if (arrArtifactDescriptors.length > 0 && artifactDescriptorSrc != null) {

			mergeLogger.trace("Downloading " + artKeySrc + " artifactDescriptorSrc = " + artifactDescriptorSrc);
			String subDir = artifactDescriptorSrc.getProperty("subdir");
			mergeLogger.trace("subDir = " + subDir);

			String localSubDir = subDir;
			// For a non-common subdir, the build module version is the text before the first '/',
			// or before the first '\' if there is no '/'. For example "bmv1/plugins" gives "bmv1".
			if (!subDir.startsWith("common") && !subDir.startsWith("/common") && !subDir.startsWith("\\common")) {
				int iIndexOf = subDir.indexOf('/');
				if (iIndexOf < 0) {
					iIndexOf = subDir.indexOf('\\');
				}
				String artifactBmv = subDir.substring(0, iIndexOf);
				mergeLogger.trace("bmv = " + artifactBmv);

				// Artifacts built by a module version the product does not list are skipped
				// silently, with no status added.
				if (!hsP2BuildModuleVers.contains(artifactBmv)) {
					return false;
				}
				localSubDir = getLocalSubDir(subDir);
			}
			// build.mvn.rel/common
			String fullSubDir = localSubDir;
			if (!fullSubDir.startsWith("common") && !subDir.startsWith("/common") && !subDir.startsWith("\\common") && !"".equals(strInstallDir)) {
				fullSubDir = strInstallDir + '/' + fullSubDir;
			}
			mergeLogger.trace("fullSubDir = " + fullSubDir);

			File dirTarget = new File(this.fileTargetLocation, fullSubDir);
			// On failure these helpers add their own status to lstStatuses, so this method just
			// returns false.
			if (!ensureDirCreated(dirTarget, lstStatuses)) {
				return false;
			}

			File dirArtifactDir = checkArtifactDir(artKeySrc, dirTarget, lstStatuses);
			if (dirArtifactDir == null) {
				return false;
			}

			// When copying is turned off, no file is written, but the descriptor below is still
			// registered and the key is marked as downloaded.
			if (hasToCopy) {
				IStatus stat = cpArtifactToBundlePool(artKeySrc, artifactDescriptorSrc, dirArtifactDir, lstStatuses, mon, this.sourceArtifactRepository);
				if (!stat.isOK()) {
					lstStatuses.add(stat);
					return false;
				}
			}

			// The target descriptor carries fullSubDir, which ties the descriptor to the directory
			// the file was written to.
			IArtifactDescriptor iaDescriptor = prepareArtifactDescriptor(artKeySrc, this.targetArtifactRepository, artifactDescriptorSrc, fullSubDir);

			this.downloadedArtifacts.add(artKeySrc);
			this.artDescPrepared.add(iaDescriptor);
			return true;
		} else {
			String strMessage = "Cannot get artifact descriptors of: " + artKeySrc;
			mergeLogger.trace("prepareArtifact()" + strMessage + " m_sourceArtifactRepository= " + this.sourceArtifactRepository.getLocation());
			lstStatuses.add(new ResultStatus(IStatus.ERROR, strMessage));
			return false;
		}
	}

	/**
	 * Uncollide collided Ius.<br>
	 * If collided Ius are with attached installationCommand do:<br>
	 * <ul>
	 * <li>Check if uncolided Ius are present in m_repoMetadata for each
	 * collided:</li>
	 * <ul>
	 * <li>if an updated version is present - check according ArtifactDescriptor
	 * subdir - if the one in partial repo is updated leave it as it is</li>
	 * <li>if uncollided version is not present - it will be present in partial
	 * repo</li>
	 * </ul>
	 *
	 */
	private void uncolideIusArts(IProgressMonitor mon) {
		// collided ius are added once
		mergeLogger.trace("uncolideIusArts()m_hmPropIuCollidedIus = " + this.propIuCollidedIus);
		// Each product's collided units are handled on their own, against that product's unit.
		for (Map.Entry<IInstallableUnit, Set<IInstallableUnit>> entr : this.propIuCollidedIus.entrySet()) {
			IInstallableUnit iuPropIu = entr.getKey();
			Set<IInstallableUnit> hsCollidedIus = entr.getValue();
			uncolideIusArts(iuPropIu, hsCollidedIus, mon);
		}
	}

	/**
	 * Batch query selection
	 *
	 * @param metaRepo
	 * @param lstIuIds
	 * @param mon
	 * @return subset found
	 */
	public IQueryResult<IInstallableUnit> queryIus(IQueryable<IInstallableUnit> metaRepo, Set<IInstallableUnit> lstIuIds, IProgressMonitor mon) {
		// Selects every unit whose id and version match some unit in the given set; units absent
		// from the repository are simply missing from the result.
		String strQ = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )";
		return metaRepo.query(QueryUtil.createQuery(strQ, lstIuIds), mon);
	}

	/**
	 * For collided units whose uncollided form is neither in the target nor already prepared, it
	 * adds the uncollided unit in place of the collided one. It swaps each queued collided
	 * artifact descriptor for one under the plain key, and removes the unit from the product's
	 * "collidingIus" property.
	 */
	private void uncolideIusArts(IInstallableUnit iuPropIu, Set<IInstallableUnit> hsCollidedIus, IProgressMonitor mon) {
		if (hsCollidedIus.isEmpty()) {
			return;
		}

		String strPropIuId = iuPropIu.getId();
		Set<IInstallableUnit> hsUncollidedIus = ProductRepositoryImpl.findUncollidedIus(hsCollidedIus, this.sourceMetadataRepository, mon);
		mergeLogger.trace("uncolideIusArts() found all hsUncollidedIus = " + hsUncollidedIus);
		// this.metadataRepository is the target's after init(), so this finds which uncollided
		// units the target already holds.
		Set<IInstallableUnit> foundIusInRepository = queryIus(this.metadataRepository, hsUncollidedIus, mon).toSet();
		// If the target already holds all of them, nothing is changed.
		if (foundIusInRepository.size() < hsUncollidedIus.size()) {
			for (IInstallableUnit iiu : hsCollidedIus) {
				IU iuUncolided = new IU(RepoUtils.getUncolidedId(iiu.getId()), iiu.getVersion());

				// extra search not necessary
				if (!foundIusInRepository.contains(iuUncolided) && !this.allPreparedIus.contains(iuUncolided)) {
					// iu is not found in m_repoMetadata add it

					ProductRepositoryUtils.copyIuData(iiu, iuUncolided);
					this.allPreparedIus.add(iuUncolided);
					this.allPreparedIus.remove(iiu);

					// extract from m_partialRepo the collided IArtifactDescriptor
					if (iuUncolided.getArtifacts().isEmpty()) {
						// TODO: this should never happen !!!
						mergeLogger.warn("Cannot find artifact keys for " + iiu.getId());
					}

					// uncollide artifact keys
					for (IArtifactKey iak : iuUncolided.getArtifacts()) {
						// Built the same way as in prepareArtifacts, so the key matches the
						// descriptor queued there.
						String collidedArtifactId = strPropIuId + iuPropIu.getVersion().toString() + '_' + iak.getId();
						if(iiu.getId().contains("prop.iu_")){
							collidedArtifactId = strPropIuId + '_' + iak.getId();
						}
						IArtifactKey artifactKeyCollided = this.sourceArtifactRepository.createArtifactKey(convertClassifierToCollided(iak), collidedArtifactId,
								iak.getVersion());

						IArtifactDescriptor descDestArtifactDescriptor = this.targetArtifactRepository.createArtifactDescriptor(iak);

						// Built only for comparison, to locate the queued collided descriptor in
						// artDescPrepared.
						IArtifactDescriptor iadToBeRemoved = this.targetArtifactRepository.createArtifactDescriptor(artifactKeyCollided);
						boolean isFound = false;
						for (Iterator<IArtifactDescriptor> iadIterator = this.artDescPrepared.iterator(); iadIterator.hasNext();) {
							IArtifactDescriptor iad = iadIterator.next();
							if (iad.equals(iadToBeRemoved)) {
								isFound = true;
								// Carries over the queued descriptor's properties, such as its
								// subdir, so the uncollided descriptor points at the same file.
								descDestArtifactDescriptor.getProperties().putAll(iad.getProperties());
								iadIterator.remove();
								break;
							}
						}
						if (!isFound) {
							mergeLogger.warn("The collided artifact is not found in the partial repo (m_hsArtDescPrepared), artifact id: "
									+ iadToBeRemoved.getArtifactKey().getId());
						}
						// Added even when no collided descriptor was found, in which case it has
						// no copied properties.
						this.artDescPrepared.add(descDestArtifactDescriptor);
					}

					// uncollide iu property
					Set<String> alreadyCollidedIusSet = StringUtils.convertCSVtoSet(iuPropIu.getProperty("collidingIus"));
					if (CollectionUtils.isNotNullAndEmpty(alreadyCollidedIusSet)) {
						// Entries are removed by full unit name, so the names in the property must
						// use that same format.
						alreadyCollidedIusSet.remove(ProductUtils.getFullUnitName(iiu));
						if (CollectionUtils.isNullOrEmpty(alreadyCollidedIusSet)) {
							// When the last entry is removed, the property itself is dropped
							// rather than left as an empty string.
							iuPropIu.getProperties().remove("collidingIus");
						} else {
							iuPropIu.getProperties().put("collidingIus", String.join(",", alreadyCollidedIusSet));
						}
					}
				}
			}
		}
	}

	public Set<IArtifactDescriptor> getArtDescPrepared() {
		// Returns a copy, so callers cannot change the working set.
		return new HashSet<>(this.artDescPrepared);
	}

	public Set<IArtifactKey> getDownloadedArtifacts() {
		return new HashSet<>(this.downloadedArtifacts);
	}

	public Set<IInstallableUnit> getAllPreparedIus() {
		return new HashSet<>(this.allPreparedIus);
	}

}
