package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.IInstallerAccess;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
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
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class ProductRepositoryImpl extends AbstractProductRepository {

	protected static Logger logger = LoggerFactory.getLogger(ProductRepositoryImpl.class);
	protected IInstallerAccess installerAccess;
	protected Map<String, String> properties;

	protected IArtifactDescriptor prepareArtifactDescriptor(IArtifactKey artKey, IArtifactRepository repoTargetArtifactRepository, IArtifactDescriptor descSrc, String strFullSubDir) {
		IArtifactDescriptor descDest = repoTargetArtifactRepository.createArtifactDescriptor(artKey);

		// Source properties are copied first so that the "subdir" entry overrides any value copied
		// from the source.
		descDest.getProperties().putAll(descSrc.getProperties());
		descDest.getProperties().put("subdir", strFullSubDir);
		return descDest;
	}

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

	protected IStatus cpArtifactToBundlePool(IArtifactKey artKeySrc, IArtifactDescriptor artifactDescriptorSrc, File artifactDir, List<IStatus> statuses, IProgressMonitor mon, IArtifactRepository artifactRepository) {
		File fileArtifact = new File(artifactDir, getArtifactFileName(artKeySrc));

		// An existing file counts as already copied; its size and content are not checked.
		if (fileArtifact.exists()) {
			return new Status(IStatus.OK, getPluginId(), "Artifact " + artifactDescriptorSrc + " already in the dir: " + artifactDir);
		}

		IStatus stat = null;

		logger.trace("Downloading artifactDescriptor = " + artifactDescriptorSrc + " to: " + fileArtifact.getAbsolutePath());

		// When the file cannot be opened, an error goes into statuses and null is returned; an
		// IOException while closing is only logged.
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

	public String getLocalSubDir(String strSubDir) {
		// Drops everything up to and including the first '/' (or '\' when there is no '/'):
		// "a/b/c" gives "b/c". With neither separator the whole string is returned.
		int iIndexOf = strSubDir.indexOf('/');

		if (iIndexOf < 0)
			iIndexOf = strSubDir.indexOf('\\');

		return strSubDir.substring(iIndexOf + 1);
	}

	private String getDolarSag() {
		return installerAccess.getInstallDir();
	}

	protected boolean ensureDirCreated(File dirRoot, List<IStatus> lstStatuses) {
		if (!dirRoot.exists() && !dirRoot.mkdirs()) {
			lstStatuses.add(new Status(IStatus.ERROR, getPluginId(), "Cannot create output directory: " + dirRoot.getAbsolutePath()));
			return false;
		}

		return true;
	}

	protected ResultStatus<Set<IInstallableUnit>> prepareMetaXmls(IArtifactDescriptor artifactDescriptor, String localSubDir, File dirTarget, IArtifactRepository repoTargetArtifactRepository, Set<IArtifactKey> downloadedArtifacts,
			Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, IProgressMonitor mon, ProductRepository srcRepository, Product product) {
		ResultStatus<Set<IInstallableUnit>> stat = prepareMetaArtifact(artifactDescriptor, dirTarget, repoTargetArtifactRepository, localSubDir, downloadedArtifacts, artDescPrepared, descInstallMap, mon, srcRepository.getArtifactRepository());

		if (stat == null)
			return new ResultStatus<Set<IInstallableUnit>>(IStatus.OK, getPluginId(), String.format("Artifact '%s' is downloaded", artifactDescriptor));

		// The thread returns placeholder units built only from id and version; they are swapped
		// here for the full units from the source metadata that belong to this product.
		Set<IInstallableUnit> dummyIus = stat.getUserObject();
		Set<IInstallableUnit> iusToPrepare = new HashSet<>();

		iusToPrepare.addAll(convertDummyIusToRealIus(dummyIus, srcRepository.getMetadataRepository(), product.getInternalId(), product.getInternalVersion(), mon).toSet());
		stat.setUserObject(iusToPrepare);

		return stat;
	}

	protected ResultStatus<Set<IInstallableUnit>> prepareMetaArtifact(IArtifactDescriptor artifactDescriptor, File dirTarget, IArtifactRepository repoTargetArtifactRepository, String strLocalSubDir, Set<IArtifactKey> downloadedArtifacts,
			Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap, IProgressMonitor mon, IArtifactRepository artifactRepository) {
		IArtifactKey sourceRepositoryArtifactKey = artifactDescriptor.getArtifactKey();
		// The key is rebuilt through the target repository so that set lookups and descriptor
		// lookups use the target's key type.
		IArtifactKey artKeySrc = repoTargetArtifactRepository.createArtifactKey(sourceRepositoryArtifactKey.getClassifier(), sourceRepositoryArtifactKey.getId(), sourceRepositoryArtifactKey.getVersion());

		// Keys already fetched are skipped and null is returned; prepareMetaXmls turns that null
		// into an OK status with no units.
		if (downloadedArtifacts.contains(artKeySrc)) {
			logger.trace("prepareMetaArtifact() REPEATING ARTIFACT NOT DOWN: " + artKeySrc);
			return null;
		}

		ResultStatus<IArtifactDescriptor> result = RepoUtils.getArtifactDescriptor(artifactRepository, artKeySrc);

		if (!result.isOK())
			return new ResultStatus<Set<IInstallableUnit>>(result);

		IArtifactDescriptor artifactDescriptorSrc = result.getUserObject();

		String destClassifier = ProductRepositoryUtils.getMetaArtifactDestinationClassifier(sourceRepositoryArtifactKey.getClassifier());

		// The destination key keeps the id and version and only swaps the classifier for the
		// target meta classifier.
		IArtifactKey artKeyNew = repoTargetArtifactRepository.createArtifactKey(destClassifier, sourceRepositoryArtifactKey.getId(), sourceRepositoryArtifactKey.getVersion());
		IArtifactDescriptor descDestNew = prepareArtifactDescriptor(artKeyNew, repoTargetArtifactRepository, artifactDescriptorSrc, strLocalSubDir);
		String sourceFileName = ProductRepositoryUtils.getMetaArtifactNameFromClassifier(sourceRepositoryArtifactKey.getClassifier());

		return prepareMetaArtifact(artKeySrc, artifactDescriptorSrc, descDestNew, dirTarget, sourceFileName, downloadedArtifacts, artDescPrepared, descInstallMap, mon, artifactRepository);
	}

	private ResultStatus<Set<IInstallableUnit>> prepareMetaArtifact(IArtifactKey artKeySrc, IArtifactDescriptor artifactDescriptorSrc, IArtifactDescriptor artifactDescriptorDest, File dirTarget, String strFilename, Set<IArtifactKey> hsDownloadedArtifacts,
			Set<IArtifactDescriptor> artDescPrepared, Map<IArtifactDescriptor, IArtifactDescriptor> hmDescInstallMap, IProgressMonitor mon, IArtifactRepository artifactRepository) {
		Set<IInstallableUnit> hsDummyIus = new HashSet<>();

		File fileXml = new File(dirTarget, strFilename);

		// With an install map the XML is not written to disk: the reader thread gets a null file
		// and only extracts the units.
		if (hmDescInstallMap != null) {
			fileXml = null;
		} else if (fileXml.exists()) {
			Utils.logDebug("Xml file already exists: " + fileXml.getAbsolutePath());
		}

		// The reader thread drains this pipe while getArtifact writes to it on this thread;
		// writing and reading a pipe on one thread can block forever once its buffer fills.
		PipedOutputStream pos = new PipedOutputStream();

		try (PipedInputStream pis = new PipedInputStream(pos);) {
			IStatus[] statDownAndExtract = new IStatus[1];
			DownExtractXmlThread thread = startDownAndExtractMetaArtifact(strFilename, artKeySrc, fileXml, pis, statDownAndExtract, hsDummyIus);

			if (thread == null)
				return new ResultStatus<Set<IInstallableUnit>>(IStatus.ERROR, getPluginId(), "Cannot start downloading of: " + artKeySrc + " due to previous exception.");

			logger.trace("prepareMetaArtifact()B4 artifactRepository.getArtifact " + artifactDescriptorSrc + " from repo: " + artifactRepository.getLocation());

			IStatus stat = artifactRepository.getArtifact(artifactDescriptorSrc, pos, mon);

			logger.trace("prepareMetaArtifact()stat = " + stat);

			// Flushing and then closing the writer ends the stream, so the reader thread sees end
			// of input and can finish before the join.
			pos.flush();

			try {
				pos.close();
			} catch (Exception e) {
				Utils.logDebug("PRI.prepareMetaArtifact(): Exception", logger);
			}

			// Waits at most 20 seconds for the reader to finish; after that the method goes on
			// with whatever the thread has produced so far.
			thread.join(20000);
			thread.finish();

			// A failed download takes priority over any extract status; a reader still running is
			// interrupted so it does not wait on the pipe.
			if (!stat.isOK()) {
				if (thread.isAlive()) {
					logger.trace("prepareMetaArtifact() DownExtractXmlThread is Alive interrupting it stat = " + stat);
					thread.interrupt();
				}

				logger.trace("prepareMetaArtifact()stat = " + stat);

				return new ResultStatus<Set<IInstallableUnit>>(stat);
			}

			// The reader thread reports through this one-element array; null means it set no
			// status, which is treated as success.
			IStatus statExtract = statDownAndExtract[0];

			if (statExtract != null && !statExtract.isOK()) {
				thread.interrupt();
				logger.trace("prepareMetaArtifact() fail statExtract: " + statExtract);
				return new ResultStatus<Set<IInstallableUnit>>(statExtract);
			}

			// Only marked as downloaded after both the download and the extract succeed, so a
			// failed artifact is tried again on a later call.
			hsDownloadedArtifacts.add(artKeySrc);

			Map<String, String> propDest = artifactDescriptorDest.getProperties();

			BigInteger bigMd5Sum = thread.getMd5Sum();
			String strMD5 = "";

			// The checksum is written in base 16 with no leading zeros, so it may be shorter than
			// 32 characters; without a checksum the property is an empty string.
			if(bigMd5Sum!=null) strMD5 = bigMd5Sum.toString(16);

			// The byte count read from the pipe is used for both the download size and the
			// artifact size.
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
			// Closes the writer again on every exit path, including early returns and exceptions
			// before the explicit close.
			FileUtils.safeClose(pos);
		}
	}

	// starts a thread that reads the artifact from the pipe and extracts it
	public DownExtractXmlThread startDownAndExtractMetaArtifact(String filename, IArtifactKey artKey, File fileXml, PipedInputStream pis, IStatus[] statDownAndExtract, Set<IInstallableUnit> dummyIus) {
		DownExtractXmlThread thread;

		try {
			thread = new DownExtractXmlThread(filename, artKey, fileXml, pis, statDownAndExtract, logger, dummyIus);
		} catch (Exception e) {
			Utils.logException(e.getMessage(), e);
			return null;
		}

		thread.start();

		return thread;
	}

	public String getArtifactFileName(IArtifactKey artKey) {
		String classifier = artKey.getClassifier();
		String id = artKey.getId();

		id = RepoUtils.convertCollidedArtifactId(id, classifier);

		String version = artKey.getVersion().toString();
		String idVer = id + "_" + version;

		// Binary artifacts keep a bare "<id>_<version>" file name; all other classifiers get
		// ".jar" added.
		return "binary".equals(classifier) ? idVer : idVer + ".jar";
	}

	private String getArtifactFolder(IArtifactKey artKey) {
		String classifier = artKey.getClassifier();

		if ("osgi.bundle".equals(classifier) || "colliding.osgi.bundle".equals(classifier))
			return "plugins";
		else if ("org.eclipse.update.feature".equals(classifier) || "colliding.org.eclipse.update.feature".equals(classifier))
			return "features";
		else if ("binary".equals(classifier) || "colliding.binary".equals(classifier))
			return "binary";

		// An unknown classifier is placed under "plugins", the same as bundles.
		return "plugins";
	}

	// returns IUs found in repo
	public static Set<IInstallableUnit> findIusInRepo(Set<String> iuIdVers, IMetadataRepository metaRepo, IProgressMonitor mon) {
		logger.trace("Find following IUs in repository: " + iuIdVers);

		List<IInstallableUnit> dummyIus = new ArrayList<>(ProductRepositoryUtils.convertIdVersStringsToIus(iuIdVers));
		Set<IInstallableUnit> foundIusInRepo = convertDummyIusToRealIus(dummyIus, metaRepo, mon);

		// Units that were asked for but not found are only logged; the caller gets the smaller
		// set.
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

	public IQueryResult<IInstallableUnit> convertDummyIusToRealIus(Set<IInstallableUnit> lstDummyIus, IMetadataRepository metaRepo, String id, String version, IProgressMonitor mon) {
		IQueryResult<IInstallableUnit> queryRes = ProductRepositoryUtils.queryIus(metaRepo, lstDummyIus, mon);

		return queryMatchProductsOnly(queryRes, id, version, mon);
	}

	public IQueryResult<IInstallableUnit> queryMatchProductsOnly(IQueryable<IInstallableUnit> querable, String id, String version, IProgressMonitor mon) {
		// Keeps only units whose propIU equals "<id>_<version>", for example id "abc" with version
		// "1.0" matches "abc_1.0".
		return querable.query(QueryUtil.createMatchQuery("this.propIU == $0", new Object[] { String.format("%s_%s", id, version) }), mon);
	}

	public void save() {
		logger.trace("save() saving both repos");
		Utils.callInternalMethod("save", metadataRepository);
		Utils.callInternalMethod("save", artifactRepository);
		// Re-initialises after both repositories are saved, so the state is reloaded from what was
		// written.
		init();
		logger.trace("save() saved both repos");
	}

	@Override
	public String toString() {
		return "Product repository: " + location.toString();
	}

	void createRepositoryInNotEmptyDir(IMetadataRepositoryManager metadataRepoManager, IArtifactRepositoryManager artifactRepoManager) throws ProvisionException, OperationCanceledException {
		File dir = URIUtil.toFile(location);

		// A location that exists but is a file is rejected; a missing location is allowed and is
		// created by the managers.
		if (FileUtils.isNotNullAndExists(dir) && !dir.isDirectory())
			throw new ProvisionException(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot create local repository. Target location is not a directory."));
		try {
			// The p2 index is written before the repositories are created; when writing it fails,
			// neither repository is created.
			createP2Index(location);
		} catch (IOException e) {
			ProvisionException provisionException = new ProvisionException(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot create p2.index file.", e));
			provisionException.initCause(e);
			throw provisionException;
		}

		metadataRepository = metadataRepoManager.createRepository(location, name, "com.zallador.plm.sd.repository.productMetadataRepository", properties);
		artifactRepository = artifactRepoManager.createRepository(location, name, "com.zallador.plm.sd.repository.productArtifactRepository", properties);
	}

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

			// A trailing dot is removed from the build name so it can match the entries in the
			// product's directory list.
			if (buildNameVer.endsWith("."))
				buildNameVer = buildNameVer.substring(0, buildNameVer.length() - 1);

			if (product.getP2BMDirs().contains(buildNameVer)) {
				IArtifactDescriptor[] artifactDescriptors = artifactRepository.getArtifactDescriptors(artifactKey);

				// Only the first descriptor of each matching key is kept.
				if (artifactDescriptors.length > 0 && artifactDescriptors[0] != null)
					artifactKeys.add(artifactDescriptors[0]);
				else
					logger.error("CANNOT GET ARTIFACT DESCRIPTOR FOR: " + artifactKey);
			}
		}

		return artifactKeys;
	}

	public IStatus prepareProductBms(Product p, ProductRepository repoSrc, IProgressMonitor mon) {
		String srcUrl = repoSrc.getLocation().toString();

		logger.trace("prepareProductBms()strSrcUrl = " + srcUrl);

		Set<Product> products = new HashSet<>();
		products.add(p);

		// Only 200 of the 1000 progress units go to mirroring; the rest are never reported.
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
}
