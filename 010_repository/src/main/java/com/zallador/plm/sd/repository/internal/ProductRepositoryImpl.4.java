package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Settings;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactDescriptor;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactKey;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ProductRepositoryImpl extends AbstractProductRepository {

	protected static Logger logger = LoggerFactory.getLogger(ProductRepositoryImpl.class);
	private boolean isUsedForInstallation;
	private IProvisioningCommon provCommon;

	private ResultStatus<Map<String, IJarInfo>> downJars(final File dirTargetJars, Product product, final String strUri, final Set<IJarInfo> jarInfos,
			IProgressMonitor mon) throws IOException, URISyntaxException {

		final List<IStatus> failedJarsStatus = new ArrayList<IStatus>();
		final long productJarsSize = jarInfos.stream().mapToLong(IJarInfo::getSize).sum();
		IInstallableUnit iuProduct = product.getUnit();
		// Progress ticks are counted in thousands of bytes, so jars totalling 2,500,000 bytes give
		// 2500 ticks. Narrowing the long sum to int is only accurate while the total is below
		// about 2 TB.
		final SubMonitor progress = SubMonitor.convert(mon, (int) (productJarsSize / 1000));

		Map<String, IJarInfo> latestJarInfos = new HashMap<>();
		for (IJarInfo jarInfo : jarInfos) {
			final String jar = jarInfo.getJarName();
			final String strJarFileName = jar + ".jar"; //$NON-NLS-1$
			final File fileLocalJar = new File(dirTargetJars, strJarFileName);

			// first attempt to copy from tmp
			if (product.getResourceJarInfos().contains(jarInfo)) {
				File fileTmpJarPath = FileUtils.constructTempResourceFilePath(jar, iuProduct.getProperty("_BMV"));
				if (fileTmpJarPath.exists()) {
					if (fileLocalJar.exists()) {
						// Versions come from each jar's implementation version. The copy is
						// skipped when the temp jar is the same age or older than the local one.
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
			// An existing local jar is reused unless the product metadata says a newer jar is
			// available.
			if (fileLocalJar.exists() && !ProductRepositoryUtils.isJarFileNewer(iuProduct, jar, fileLocalJar, null)) {
				logger.trace(String.format("Newer/same version of jar file '%s' is already downloaded", jar));

				latestJarInfos.put(jar, ProductRepositoryUtils.getJarInfo(fileLocalJar, jarInfo, jarInfo.getType()));
				continue;
			}

			// The entry from the repository is recorded before the download, so a jar that fails
			// to download still appears in the returned map.
			latestJarInfos.put(jar, jarInfo);

			final URI uriRemoteJar = getSrcJarUri(strUri, strJarFileName, ProductUtils.getBuildNameVersion(iuProduct));
			IStatus status = downloadOrCopyJarFileFromSourceToDestination(strUri, uriRemoteJar, fileLocalJar, jarInfo, progress);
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
			
			
			// Releases below 10.2.0 skip checksum checks and always report OK. A checksum mismatch
			// is recorded as a failure, but the loop carries on.
			IStatus checksumStatus = Utils.isVersionLowerThan(getRelease(), "10.2.0") ?
					//repository validation is supported only for releases >= 10.2
					new ResultStatus<>(IStatus.OK, String.format("Repository validation is available for >= 10.2 releases. Current release is: %s", getRelease())) :
					ChecksumValidator.verifyFileChecksum(fileLocalJar, jarInfo.getSHA256(), jarInfo.getMD5());
			if (!checksumStatus.isOK()) {
				failedJarsStatus.add(checksumStatus);
			}
		}
		// The returned status is built from the collected failures. The map of jars is attached
		// even when the status is not OK.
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
		for (IInstallableUnit iuSrc : hsIusToMirror) {
			// The metadata repository is called through reflection. This assumes it offers
			// getUnit, mergeUnit and addUnit with these exact parameter types.
			IU iuDest = (IU) RepoUtils.callMethod("getUnit", metadataRepository, new Class[] { IInstallableUnit.class }, new Object[] { iuSrc });
			// put install date for IU
			if (this.isUsedForInstallation) {
				// The install timestamp is written into the source IU's own property map before it
				// is merged or added.
				iuSrc.getProperties().put("installDate", String.valueOf(System.currentTimeMillis()));
			}
			// An IU already present is merged with the given platforms, and a new one is added.
			if (iuDest != null) {
				RepoUtils.callMethod("mergeUnit", metadataRepository, new Class[] { IInstallableUnit.class, osPlatforms.getClass() },
						new Object[] { iuSrc, osPlatforms });
			} else {
				RepoUtils.callMethod("addUnit", metadataRepository, new Class[] { IInstallableUnit.class, new String[0].getClass() },
						new Object[] { iuSrc, osPlatforms });
			}
		}
	}

	@SuppressWarnings("cast")
	public IStatus downIusArtifacts(IInstallableUnit iuSrc, final Set<IInstallableUnit> hsPropIusToMirror, List<IArtifactDescriptor> lstArtifactDescriptors,
			IArtifactRepository srcArtRepo, IArtifactRepository destAtrifactRepo, Map<IArtifactKey, IArtifactDescriptor> downloadedOrFailedArtifacts,
			IProgressMonitor mon) throws ProvisionException {

		// Failures return early from inside the loop and are never added here.
		List<IStatus> statuses = new ArrayList<IStatus>();

		Collection<IArtifactKey> iuArtifactKeys = iuSrc.getArtifacts();
		int artSize = iuArtifactKeys.size();
		if (iuArtifactKeys.isEmpty()) {
			String strMessage = String.format("No artifacts to mirror for IU %s_%s", iuSrc.getId(), iuSrc.getVersion());
			logger.trace(strMessage);
			return new Status(IStatus.OK, getPluginId(), strMessage);
		}
		final SubMonitor progress = SubMonitor.convert(mon, artSize);
		IStatus[] statRet = new IStatus[1];
		final String srcIuId = iuSrc.getId();
		// A non-null result means the IU id is in the collided form. Its prefix, minus the
		// separator character, is the prop IU id used to build the colliding artifact key.
		final String uncollidedSrcId = RepoUtils.getUncolidedId(srcIuId);
		String propIuId = "";
		if (uncollidedSrcId != null) {
			// For example, an id "p_x" with uncollided part "x" (length 1) gives 3 - 1 - 1 = 1
			// character, so the prop IU id is "p".
			propIuId = srcIuId.substring(0, srcIuId.length() - uncollidedSrcId.length() - 1);
		}

		for (IArtifactKey artKeySrc : iuArtifactKeys) {

			// if the artifact is colliding we need to ensure that we look for the prop IU to
			// which the artifact belongs to
			IArtifactKey artKeySrcToDown = artKeySrc;
			// Collided IUs first look up the artifact under the colliding key, "colliding." plus
			// the classifier and "<propIu>_<id>". If that key is not found, the plain key is
			// tried.
			if (uncollidedSrcId != null) {
				final String collidingClassifier = "colliding." + artKeySrc.getClassifier();
				final String collidingAtrId = propIuId + "_" + artKeySrc.getId();
				final Version version = artKeySrc.getVersion();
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
			// An artifact already handled for another IU is skipped if it lands in the same
			// subdir. Otherwise it is copied within the destination repository from the earlier
			// download.
			if (downloadedOrFailedArtifacts.containsKey(artKeySrc)) {
				IArtifactDescriptor dwnArtifactDescriptor = downloadedOrFailedArtifacts.get(artKeySrc);
				String alreadyDwnLocation = dwnArtifactDescriptor.getProperty("subdir");
				String dwnLocation = srcArtDescriptor.getProperty("subdir");
				// This throws a NullPointerException if the earlier descriptor has no "subdir"
				// property.
				if (alreadyDwnLocation.equals(dwnLocation)) {
					continue;
				}
				dstDownloadDesc = downArtifact(dwnArtifactDescriptor, destAtrifactRepo, destAtrifactRepo, statRet, progress.split(1), srcArtDescriptor);
			} else {
				// The slot is cleared so that a failed download returns this attempt's status and
				// not a status left over from an earlier artifact.
				statRet[0] = null;
				dstDownloadDesc = downArtifact(srcArtDescriptor, srcArtRepo, destAtrifactRepo, statRet, progress.split(1));
				if (dstDownloadDesc == null) {
					return statRet[0];
				}

				// check whether destination artifact is same name as another artifact in the
				// (destination) repo
				dstDownloadDesc = convertToCollidedArtifactDescriptorIfNeeded(iuSrc, dstDownloadDesc, destAtrifactRepo);
				// Results are keyed by the possibly colliding key, while the lookup above uses the
				// plain key. For collided IUs, therefore, a later call does not find this entry.
				downloadedOrFailedArtifacts.put(artKeySrcToDown, dstDownloadDesc);
			}

			// add artifact to the new IU
			lstArtifactDescriptors.add(dstDownloadDesc);
			// Passing iuSrc back in means a collision conversion carries over to the following
			// artifacts in the loop.
			iuSrc = convertToCollidedIUIfNeeded(iuSrc, mon);
			hsPropIusToMirror.add(iuSrc);
		}

		// The statuses list is never filled, so reaching this point always gives the success
		// status.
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
		// Keys that already start with "colliding" are never renamed again. This stops repeated
		// conversion of the same artifact.
		if (artifactRepository.contains(artifactDescriptor) && !destinationArtifactKey.getClassifier().startsWith("colliding")) {
			// provision the same artifact from a different IU or platform repository.
			String collidedArtifactId = RepoUtils.convertIdToCollided(((IU) iu).getPropIU(), destinationArtifactKey.getId());
			IArtifactKey artifactKeyCollided = artifactRepository.createArtifactKey(convertClassifierToCollided(destinationArtifactKey), collidedArtifactId,
					destinationArtifactKey.getVersion());
			IArtifactDescriptor collidedArtifactDescriptor = artifactRepository.createArtifactDescriptor(artifactKeyCollided);
			Map<String, String> propSrc = artifactDescriptor.getProperties();
			if (propSrc != null) {
				// Properties are copied so the collided descriptor keeps the subdir and checksum
				// data of the download.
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
		// The IU is only renamed if it is already in this repository's metadata and its id does
		// not already carry the prefix derived from its prop IU.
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

		int numRetries = Settings.getRepositoryLoadRetryAttempts();
		IStatus stat = null;
		URI artifactUri = RepoUtils.getLocation(descDest, getLocation());
		// in case the file already exists return status ok
		if (RepoUtils.isExistFileByUri(artifactUri)) {
			String msg = "File %s already exists.";
			statRet[0] = new Status(IStatus.OK, RepoUtils.PLUGIN_ID, String.format(msg, artifactUri.toString()));
			return (ArtifactDescriptor) descDest;
		}
		// Loops until one attempt returns an OK status or the retry budget is spent. If the
		// setting is zero or less, nothing is fetched and null is returned. An IOException leaves
		// stat unchanged, so that attempt counts as failed and the loop tries again.
		while ((stat == null || !stat.isOK()) && numRetries > 0) {
			numRetries--;
			try (OutputStream outputStream = destArtifactRepo.getOutputStream(descDest)) {
				stat = srcRepo.getArtifact(descSrc, outputStream, mon);
				if (!stat.isOK()) {
					logger.trace("downArtifact()" + "stat is not ok: " + stat); //$NON-NLS-1$ //$NON-NLS-2$
					Utils.logStatus(stat, logger);
					statRet[0] = stat;
				}
				// The last attempt's status is always stored, so the caller sees either the OK
				// status or the final failure.
				statRet[0] = stat;

			} catch (IOException e) {
				Utils.logException(e.getMessage(), e);
			}
		}

		// A null return means every attempt failed. The caller takes the reason from statRet[0],
		// which stays null if every attempt ended in an IOException.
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
		String strId = iu.getId();
		// Creates the list on first use, so every id maps to all IUs added under it, in the order
		// they were added.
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
		return ProductRepositoryUtils.extractBMS(iuProduct, hsRequiredPlatforms, ProductRepositoryUtils.extractOsBms(iuProduct, skipP2Bms), skipP2Bms);
	}

	@Override
	public Map<String, String> listProductLPBMS(IInstallableUnit iu, Set<String> hsRequiredPlatforms, boolean skipP2Bms,
			ProductRepository productRepository) throws Exception {
		return ProductRepositoryUtils.extractBMS(iu, hsRequiredPlatforms, extractLPOsBms(iu, productRepository), skipP2Bms);
	}

	@Override
	@Deprecated
	public IQueryResult<IInstallableUnit> collectRequiredProducts(String id, String version) {

		// This applicability array is built but not passed to the query below.
		IRequirement[] applicability = { MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "*.prop.iu",
				null, null, false, false) };

		IQueryResult<IInstallableUnit> iuResult = metadataRepository.query(QueryUtil.createIUQuery(id, RepoUtils.createVersion(version)), new NullProgressMonitor());
		Iterator<IInstallableUnit> iter = iuResult.iterator();

		if (iter.hasNext()) {
			return collectRequiredProducts(iter.next());
		} else {
			// An empty result is returned when no IU matches the id and version.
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

	public Set<String> checkForMissingRequiredProducts(Set<IInstallableUnit> products) {
		if (products == null) {
			logger.trace("checkForMissingRequiredProducts() parameter is null");
			return Collections.emptySet();
		}

		IRequirement[] applicability = { MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "*.prop.iu",
				null, null, false, false) };

		// First gathers the given units and everything they require transitively. It then collects
		// each mandatory requirement (min '1') that applies to this platform and that no unit in
		// the repository meets.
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
			// Entries are reported as "<name>_<versionRange>", and duplicates collapse in the set.
			String reqString = missingDepName + '_' + missingDepVersion;

			// check for exclusions
			Map<String, Set<String>> mapping = ProductRepositoryUtils.readProductPlatformMapping();

			Set<String> productSupportedPlatforms = mapping.getOrDefault(missingDepName, new HashSet<>());
			// A dependency restricted to other platforms is not reported. A dependency with no
			// entry in the mapping is always reported.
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

	void setMetadataRepository(IMetadataRepository metaRepository) {
		this.metadataRepository = metaRepository;
		// Setting the metadata repository marks this repository as loaded. The artifact repository
		// setter does not do this.
		this.isLoaded = true;
	}

	void setArtifactRepository(IArtifactRepository artRepository) {
		this.artifactRepository = artRepository;
	}

}
