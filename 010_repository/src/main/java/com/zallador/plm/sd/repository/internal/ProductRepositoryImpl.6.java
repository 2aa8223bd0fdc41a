package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.ServiceAccess;
import com.zallador.plm.sd.common.TeePipeOutputStream;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.status.ResultStatus;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ProductRepositoryImpl extends AbstractProductRepository {
	protected static Logger logger = LoggerFactory.getLogger(ProductRepositoryImpl.class);

	@Override
	public void refreshRepo(URI uri) throws ProvisionException {
		// Metadata and artifact repositories are refreshed one after the other from the same URI;
		// a failure in the first leaves the artifact repository as it was.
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

	private SdSecurityService getSecurity() {
		// The security service is looked up through the Downloader class each time and never
		// cached.
		return (SdSecurityService) ServiceAccess.instance().get(Downloader.class, SdSecurityService.class);
	}
	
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
			// A missing "subdir" puts the artifact directly in the root directory.
			if(fullSubRepoDir == null)
				fullSubRepoDir = "";
			// Both separator kinds are mapped to the platform one, so "a/b\\c" becomes a path
			// under $SAG on any OS.
			fullSubRepoDir = fullSubRepoDir.replace('/', File.separatorChar);
			fullSubRepoDir = fullSubRepoDir.replace('\\', File.separatorChar);
			File dirTarget = new File(dirRoot, fullSubRepoDir);
			logger.trace("dirTarget = " +dirTarget.getAbsolutePath());
			boolean created = ensureDirCreated(dirTarget, lstStatuses);
			if(!created) {
				logger.trace("NOT DOWNLOADING: " + artKeyDest + " dirTarget = " + dirTarget);
				continue;
			}
			// Descriptors with a meta.xml or artifacts.xml classifier are rebuilt from their jar
			// form; all others are copied as-is into the bundle pool.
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
		// Descriptors are added to the target repository only when every entry copied; one failure
		// adds none of them.
		if(determineStatus.isOK()) {
			Collection<IArtifactDescriptor> lstArtDescPrepared = hmDescInstallMap.values();
			IArtifactDescriptor[] arrArtDescs = lstArtDescPrepared.toArray(new IArtifactDescriptor[lstArtDescPrepared.size()]);
			repoArt.addDescriptors(arrArtDescs, mon);
		}
		logger.trace("EXIT copyPreparedArtifacts()");
		return determineStatus;
	}

	
	private IStatus copyMetaXml(IArtifactKey artKeySrc, IArtifactDescriptor descSrc, IArtifactDescriptor descDest, File dirTarget, ProductRepository repoRootProducts, List<IStatus> statuses, IProgressMonitor mon) {
		IArtifactRepository repoTargetArtifactRepository = repoRootProducts.getArtifactRepository();
		String metaArtifactId = artKeySrc.getId();
		String version = artKeySrc.getVersion().toString();
		String srcJarFilename;
		String srcClassifier = artKeySrc.getClassifier();
		String newClassifier;
		// meta.jar maps to content.jar with an xml classifier and artifacts.jar to itself; any
		// other classifier is left alone and gives null.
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
		// A null status, as returned for other classifiers, is neither recorded nor treated as a
		// failure.
		if(stat != null) {
			if(!stat.isOK())
				statuses.add(stat);
		}
		return stat;
	}
	
	
	private IStatus processFeatureJarForPrepare(IInstallableUnit propIu, List<IStatus> lstStatuses, Set<String> hsFeatureIusVers, Set<IArtifactDescriptor> hsArtDescPrepared,
			IArtifactRepository repoTargetArtifactRepository, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, IProgressMonitor mon) throws IOException {
		logger.trace("ENTER processFeatureJarForPrepare()");
		logger.trace("propIu = " + propIu + " hmDescInstallMap = " + descInstallMap);
		// The unit must exist in this metadata repository with the same id and version before its
		// feature artifact is looked for.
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
		// Only the first matching feature artifact key is used, and only its first descriptor
		// further down.
		IArtifactKey artFeatureJar = iterator.next();
		logger.trace("artFeatureJar = " + artFeatureJar);
		IArtifactDescriptor[] arrFeatureJarArtifactDescriptors = artifactRepository.getArtifactDescriptors(artFeatureJar);
		if(arrFeatureJarArtifactDescriptors.length <= 0) {
			return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Artifact descriptor of feature artifact of propIu: " + propIu + " not found.");
		}
		IArtifactDescriptor descSrcFeatureJar = arrFeatureJarArtifactDescriptors[0];
		logger.trace("descFeatureJar = " + descSrcFeatureJar);
		File fileFeatureJar = new File(getFeaturesDirectory(), id + '_' + strVersion + ".jar");
		// With no install map the jar is written under the features directory, so that directory
		// must exist first; with a map nothing goes to disk and the check is skipped.
		if((descInstallMap == null) && (!ensureDirCreated(getFeaturesDirectory(), lstStatuses)))
			return determineStatus(lstStatuses, "", "Failed creating features output directory.");
		logger.trace("DOWNLOADING INTO: " + fileFeatureJar.getAbsolutePath());
		FileOutputStream outputStream = null;
		TeePipeOutputStream ous = null;
		try {
			if(descInstallMap == null)
				outputStream = new FileOutputStream(fileFeatureJar);
			// When a map is given nothing is written to disk, so the tee gets a null first stream
			// and only the parsing thread consumes the bytes.
			ous = new TeePipeOutputStream(outputStream);
			// The parser thread reads the second stream of the tee while getArtifact writes into
			// it, so it must start before the download or the pipe has no reader.
			Thread thread = startParsingFeatureXmlThread(id, strVersion, hsFeatureIusVers, ous.getSecondStream());
			logger.trace("startParsingFeatureXmlThread thread.start();");
			IStatus stat = artifactRepository.getArtifact(descSrcFeatureJar, ous, mon);
			logger.trace("artifactRepository.getArtifact descFeatureJar = " + descSrcFeatureJar + "stat = " + stat);
			// Closing the tee ends the pipe so the parser thread sees end of input; join below
			// would otherwise wait forever.
			ous.close();
			if(outputStream != null)
				outputStream.close();
			if(!stat.isOK()) {
				// On a failed download the parser may still be blocked or working on partial data,
				// so it is interrupted instead of joined.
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
			// Source properties such as "subdir" are copied so the target descriptor points to the
			// same location.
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
			// The streams may already be closed on the normal path; here they are closed again on
			// any exit.
			if(outputStream != null)
				outputStream.close();
			if(ous != null)
				ous.close();
		}
		IArtifactDescriptor descPropIuFeatureJarArtifactDescriptor = repoTargetArtifactRepository.createArtifactDescriptor(artFeatureJar);
		hsArtDescPrepared.add(descPropIuFeatureJarArtifactDescriptor);
		logger.trace("EXIT processFeatureJarForPrepare()");
		// This success path returns a status of severity ERROR even though the message says the
		// artifact was downloaded.
		return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + propIu + " was downloaded.");
	}

	@Override
	public File getFeaturesDirectory() {
		return new File(getFileLocation(), "features");
	}

	private IStatus processMetaArtifacts(Product product, Set<String> hsSubDirs, List<IStatus> lstStatuses, Set<String> hsFeatureIusVers, 
			Set<IInstallableUnit> hsIusToPrepare, Set<IArtifactKey> hsDownloadedArtifacts, Set<IArtifactDescriptor> hsArtDescPrepared, 
			Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap, IProgressMonitor mon) {
		logger.trace("processMetaArtifacts()");

		IInstallableUnit iuPropIu = product.getUnit();
		// The parameter is replaced by a new set, so units added to it here never reach the
		// caller's set.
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
			// The product install dir, when set, is put in front of the local subdir with a '/'
			// separator.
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
			// The first meta artifact that fails ends the loop, so later subdirs are not recorded.
			if(!stat.isOK())
				return new Status(IStatus.ERROR, getPluginId(), "Feature artifact of propIu: " + iuPropIu + " cannot be downloaded. Status: " + stat);
			Set<IInstallableUnit> result = stat.getUserObject();
			if(result != null)
				hsIusToPrepare.addAll(result);
			hsSubDirs.add(subDir);
		}
		return new Status(IStatus.OK, getPluginId(), "Meta artifacts of propIu: " + iuPropIu + " was downloaded. ");
	}
	

	private IStatus prepareArtifacts(Product product, Set<IInstallableUnit> iusToPrepare, Set<IArtifactKey> downloadedArtifacts, 
			IArtifactRepository repoTargetArtifactRepository, Set<IArtifactDescriptor> hsArtDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap, IProgressMonitor mon) {
		IInstallableUnit propIu = product.getUnit();
		logger.trace("prepareArtifacts()propIu = " + propIu + " iusToPrepare = " + iusToPrepare);
		List<IStatus> statuses = new ArrayList<IStatus>();
		String installDir = ProductUtils.getInstallDirFormatted(product);
		String propIuId = propIu.getId();
		logger.trace("prepareArtifacts()installDir = " + installDir);
		// The "collidingIus" property is a comma list; blanks and empty entries are dropped, so "
		// a , ,b" gives {"a","b"}.
		String collidingIuVers = propIu.getProperty("collidingIus");
		logger.trace("downloadArtifacts()collidingIuVers = " + collidingIuVers);
		Set<String> hsCollidingIuVers = new HashSet<String>();
		if(collidingIuVers != null) {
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
				// Collided artifacts live under a key prefixed with the product unit id and a
				// "colliding." classifier, e.g. id "a" in product "p" becomes "p_a" with
				// "colliding.<classifier>".
				IArtifactKey artifactKeyCollided = artifactRepository.createArtifactKey(convertClassifierToCollided(artKey), propIuId + "_" + artKey.getId() , artKey.getVersion());
				IArtifactDescriptor[] srcCollidedArtifactDescriptors = artifactRepository.getArtifactDescriptors(artifactKeyCollided);
				if(srcCollidedArtifactDescriptors.length > 0) {
					if(srcCollidedArtifactDescriptors[0] != null) {
						boolean isDown = prepareArtifact(installDir, artifactKeyCollided, downloadedArtifacts, 
								product.getP2BMDirs(), repoTargetArtifactRepository, hsArtDescPrepared, hmDescInstallMap,  statuses, mon, true);
						if(isDown) {
							// The original key, not the collided one, is marked as done so the
							// loop over units below skips it.
							downloadedArtifacts.add(artKey);
							continue;
						}
						// The first collided artifact that fails stops all preparation; statuses
						// collected so far decide the result.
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
		// Collided units are added only after every regular artifact succeeded; an early return
		// leaves the caller's set unchanged.
		iusToPrepare.addAll(collidedIus);
		logger.trace("downloadArtifacts()FINISHED");
		return determineStatus(statuses, strOkMessage, strFailMessage);
	}

	/**
	 * Keeps the prefix from being doubled: "colliding.osgi.bundle" stays as it is and
	 * "osgi.bundle" gets the prefix.
	 */
	protected String convertClassifierToCollided(IArtifactKey artKey) {
		String strClassifier = artKey.getClassifier();
		return strClassifier.startsWith("colliding.")? strClassifier : "colliding." + strClassifier;
	}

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
		// Assumes "subdir" is set and holds a separator; the text before the first '/' (or '\' if
		// no '/') is taken as the build module version. E.g. "bm_1.0/lib" gives "bm_1.0". A null
		// subdir or one without either separator throws here.
		int iIndexOf = subDir.indexOf('/');
		if(iIndexOf < 0)
			iIndexOf = subDir.indexOf('\\');
		final String artifactBmv = subDir.substring(0, iIndexOf);
		logger.trace("artifactBmv = " + artifactBmv);
		// artifacts of build modules outside the product are skipped
		if(!p2BuildModuleVers.contains(artifactBmv)) {
			return true;
		}
		String fullSubDir = getLocalSubDir(subDir);		
		if(!installDir.isEmpty())
			fullSubDir = installDir + '/' +  fullSubDir;
		logger.trace("fullSubDir = " + fullSubDir);
		// A non-null install map means the copy is deferred: the descriptor is only recorded, and
		// copyPreparedArtifacts later does the copying.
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
	
}
