/*
 * Implements a p2 artifact repository whose descriptors are kept in memory, in a set and in a map
 * keyed by artifact key. After each change, or once per batch, they are written through
 * ProductArtifactRepositoryIO to an index file: sagProducts.xml, or sagProducts.jar when
 * p2.compressed is true. getArtifact, getRawArtifact and the multi-threaded getArtifacts path all
 * fetch artifact bytes through one lazily created Downloader, locking it for each download.
 * Artifact locations are resolved by RepoUtils against the repository location. Failures there,
 * and the results of the file-size checks, go into a sorted error list that exists only after
 * setErrors has been called.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.data.ErrorEntry;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactDescriptor;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactKey;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.index.IIndex;
import org.eclipse.equinox.p2.metadata.index.IIndexProvider;
import org.eclipse.equinox.p2.metadata.index.IQueryWithIndex;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.artifact.spi.AbstractArtifactRepository;

/**
 * The descriptor set and the descriptor map must be kept in step. Every add and remove below
 * updates both before saving.
 */
@SuppressWarnings("restriction")
public class ProductArtifactRepository extends AbstractArtifactRepository implements IIndexProvider<IArtifactKey> { // NOSONAR
	/** the repository type */
	public static final String TYPE = "com.zallador.plm.sd.repository.productArtifactRepository";
	/** the repository version */
	public static final Integer VERSION = 1;
	/** The file name of the artifact index */
	public static final String FILENAME = "sagProducts";
	/**
	 * the maximum threads for downloading the artifacts
	 */
	public static final String PROP_MAX_THREADS = "eclipse.p2.max.threads";

	public static final String PROP_FORCE_THREADING = "eclipse.p2.force.threading";

	public static final String PROP_SUBDIR = "subdir";

	/**
	 * Backs contains(descriptor), removeAll, getAllArtifactDescriptors and the file-size check.
	 * Key lookups, queries and everything() use the map instead.
	 */
	private HashSet<ProductArtifactDescriptor> artifactDescriptors = new HashSet<ProductArtifactDescriptor>();

	private HashMap<IArtifactKey, ProductArtifactDescriptor> artifactDescriptorsMap = new HashMap<IArtifactKey, ProductArtifactDescriptor>();

	/**
	 * Either the default mappings from ProductRepositoryUtils or the map passed to the loading
	 * constructor. getMappingRules hands it out as is.
	 */
	private HashMap<String, String> rules;

	/**
	 * Field initializers run after the super constructor, so this copy already holds the
	 * properties given to it. From then on, getProperties, setProperty and save use this map
	 * rather than the inherited one.
	 */
	protected HashMap<String, String> properties = new HashMap<String, String>(super.getProperties());

	/**
	 * Cleared by addDescriptors so that each addDescriptor call in the batch skips writing, then
	 * set again for a single final save.
	 */
	private boolean isSaveEnabled = true;

	/**
	 * Stays null until setErrors is called. Until then, putError and addWarn only log their
	 * messages.
	 */
	private TreeSet<ErrorEntry> treeErrorsSorted;

	private Downloader downloader;

	/**
	 * Read only when the Downloader is first created, so setPlatform has to be called before the
	 * first download to take effect.
	 */
	private String platform; // NOSONAR

	/**
	 * Loading constructor. It neither checks the location scheme nor saves. The map and the rules
	 * are used by reference, so the caller's map is the live index.
	 */
	protected ProductArtifactRepository(IProvisioningAgent agent, String name, String type, String version, URI location, String description, String provider,
			Map<String, String> properties, HashSet<ProductArtifactDescriptor> hsArtifactDescriptors, HashMap<IArtifactKey, ProductArtifactDescriptor> hmArtifactDescriptors, HashMap<String, String> hmRules) {
		super(agent, name, type, version, location, description, provider, properties);
		Utils.trace("ProductArtifactRepository.ProductArtifactRepository()... ,provider ..");
		// Only the set is copied. A null set stays null, and then getAllArtifactDescriptors
		// returns null and the methods that use the set throw.
		artifactDescriptors = (hsArtifactDescriptors != null) ? new HashSet<ProductArtifactDescriptor>(hsArtifactDescriptors) : hsArtifactDescriptors;
		artifactDescriptorsMap = hmArtifactDescriptors;
		rules = hmRules;
	}

	/**
	 * Creating constructor. It refuses any location whose scheme is not file, installs the default
	 * mapping rules and writes the empty index at once.
	 */
	protected ProductArtifactRepository(IProvisioningAgent agent, String name, String type, String version, URI location, String description, String provider,
			Map<String, String> properties) {
		super(agent, name, type, version, location, description, provider, properties);
		if (isLocal() == false) {
			throw new RuntimeException("Creating repository on http protocol not possible.");
		}
		synchronized (this) {
			initializeDefaultMappings();
		}
		save();
	}

	/**
	 * Same as the constructor above, but it uses the fixed TYPE and VERSION and does not check the
	 * location scheme before the first save.
	 */
	public ProductArtifactRepository(IProvisioningAgent agent, String repositoryName, URI location, Map<String, String> properties) {
		super(agent, repositoryName, TYPE, VERSION.toString(), location, null, null, properties);
		synchronized (this) {
			initializeDefaultMappings();
		}
		save();
	}

	/**
	 * Save the repository to disk. Check if the repository is compressed and
	 * save it accordingly.
	 */
	public final void save() {
		if (!isSaveEnabled) {
			return;
		}

		boolean booCompress = isCompressed();
		save(booCompress);
	}

	/**
	 * Return true if this repository should be compressed when saved.
	 */
	private final boolean isCompressed() {
		String strProperty = properties.get("p2.compressed");
		// Boolean.valueOf ignores case and treats null as false. For example, "TRUE" selects the
		// jar format, while a missing property or "yes" selects plain XML.
		return Boolean.valueOf("true").equals(Boolean.valueOf(strProperty));
	}

	/**
	 * @param booCompress
	 */
	private final void save(boolean booCompress) {
		OutputStream fos = null;
		try {
			// The target is the repository location plus sagProducts.jar or sagProducts.xml, as
			// built by getActualLocation.
			URI uriLocation = getActualLocation(getLocation(), booCompress);
			final File file = URIUtil.toFile(uriLocation);
			if (booCompress) {
				// In the compressed case, Utils.createCompressedOutput is given the entry name
				// sagProducts.xml, so the jar is expected to hold the XML index under that name.
				fos = Utils.createCompressedOutput(file, FILENAME + ".xml");
			} else {
				// The old index file is deleted first, and FileUtils.mkdirs is called on the
				// target before the stream is opened.
				FileUtils.deleteFile(file);
				FileUtils.mkdirs(file);
				try {
					fos = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					Utils.logFileException("Cannot save file", file, e);
					// If the file cannot be opened, save logs the failure and writes nothing. fos
					// is still null, so the finally block does nothing.
					return;
				}
			}
			// The timestamp is stored before writing, so the written index carries the time of
			// this save.
			setProperty("p2.timestamp", Long.toString(System.currentTimeMillis()));
			ProductArtifactRepositoryIO mtio = new ProductArtifactRepositoryIO(getProvisioningAgent());
			mtio.write(this, fos, new NullProgressMonitor());
		} finally {
			// Flush and close errors are only logged, so a caller of save is never told about
			// them.
			if (fos != null) {
				try {
					fos.flush();
				} catch (IOException e) {
					Utils.logException("Exception in ProductArtifactRepository: Cannot flush OutputStream", e);
				}
				try {
					fos.close();
				} catch (IOException e) {
					Utils.logException("Exception in ProductArtifactRepository: Cannot close OutputStream", e);
				}
			}
		}
	}

	/**
	 * Creates map with default mappings
	 */
	private void initializeDefaultMappings() {
		HashMap<String, String> hmRules = ProductRepositoryUtils.getDefaultMappings();
		rules = hmRules;
	}

	public boolean contains(IArtifactDescriptor descriptor) {
		// The descriptor is wrapped first, so whether it is found depends on
		// ProductArtifactDescriptor equality, not on the type passed in.
		ProductArtifactDescriptor desc = new ProductArtifactDescriptor(descriptor);
		return artifactDescriptors.contains(desc);
	}

	public boolean contains(IArtifactKey key) {
		// The key is rebuilt from its id, classifier and version. The lookup therefore relies on
		// ProductArtifactKey equality matching the keys stored by addDescriptor.
		ProductArtifactKey artifactKey = getProductArtifactKey(key);
		return artifactDescriptorsMap.containsKey(artifactKey);
	}

	public ProductArtifactKey getProductArtifactKey(IArtifactKey key) {
		return new ProductArtifactKey(key.getId(), key.getClassifier(), key.getVersion());
	}
	
	public IStatus getRawArtifact(IArtifactDescriptor descriptor, OutputStream destination, IProgressMonitor monitor) {
		// Raw and processed requests take the same download path. No processing steps are applied
		// here.
		return downloadArtifact(descriptor, destination, monitor);
	}
	
	
	@Override
	public IQueryable<IArtifactDescriptor> descriptorQueryable() {
		Utils.trace("ProductArtifactRepository.descriptorQueryable()");
		return new IQueryable<IArtifactDescriptor>() {
			public IQueryResult<IArtifactDescriptor> query(IQuery<IArtifactDescriptor> query, IProgressMonitor monitor) {
				synchronized (this) {
					Collection<ProductArtifactDescriptor> descs = artifactDescriptorsMap.values();
					// The query runs over a read-only view of the map values, so it cannot remove
					// descriptors through the iterator.
					return query.perform(Collections.<IArtifactDescriptor>unmodifiableCollection(descs).iterator());
				}
			}
		};
	}


	@Override
	public IQueryResult<IArtifactKey> query(IQuery<IArtifactKey> query, IProgressMonitor monitor) {
		Utils.trace("ProductArtifactRepository.query()");
		if (monitor != null) {
			// A total of -1 tells the monitor that the amount of work is unknown.
			monitor.beginTask(null, -1);
		}
		// Queries that can use an index get this repository as their index provider. getIndex
		// returns null for every member. All other queries iterate the keys from everything().
		IQueryResult<IArtifactKey> result = query instanceof IQueryWithIndex ? ((IQueryWithIndex<IArtifactKey>) query).perform(this) : query.perform(everything());
		if (monitor != null) {
			monitor.worked(1);
			monitor.done();
		}
		return result;
	}

	@Override
	public IStatus getArtifact(IArtifactDescriptor descriptor, OutputStream destination, IProgressMonitor monitor) {
		return downloadArtifact(descriptor, destination, monitor);

	}

	public IStatus downloadArtifact(IArtifactDescriptor descriptor, OutputStream destination, IProgressMonitor monitor) {
		// A null result means RepoUtils failed. That error has already been recorded by
		// getLocation(descriptor).
		URI uriAtrifactBaseLocation = getLocation(descriptor);
		if (uriAtrifactBaseLocation == null) {
			String mes = "Missing base location for artifact: " + descriptor;
			return new Status(IStatus.ERROR, this.getClass().getName(), mes);
		}
		return downloadArtifact(descriptor, uriAtrifactBaseLocation, destination, monitor);
	}

	public URI getLocation(IArtifactDescriptor descriptor) {
		try {
			// RepoUtils signals a problem with a runtime exception. It is turned into a null
			// location plus an error entry, so no exception reaches download callers.
			return RepoUtils.getLocation(descriptor, getLocation()); // throws
																		// runtime
																		// exception
		} catch (RuntimeException e) {
			Utils.trace("ProductArtifactRepository.getLocation() return null; e.getMessage()= " + e.getMessage());
			putError(e.getMessage());
			return null;
		}
	}

	private IStatus downloadArtifact(IArtifactDescriptor descriptor, URI uriLocation, OutputStream ous, IProgressMonitor monitor) {
		// The expected size and MD5 come from descriptor properties. The size is turned into an
		// int by Utils.integerize before it is passed to the downloader.
		String strSize = descriptor.getProperty("download.size");
		String sourceMD5 = descriptor.getProperty("download.md5");
		int size = Utils.integerize(strSize);

		String release = properties.get("release");
		Downloader transport = getTransport();
		// All download jobs share the single Downloader. Locking it keeps one request's digest
		// setup and download together and runs the downloads one at a time.
		synchronized (transport) {
			// An MD5 digest check is armed only when the release property is set and is at least
			// 10.2.0. For example, release "10.3" enables it, while "10.1" or no release skips it.
			if (StringUtils.isNotNullAndEmpty(release) && Utils.isVersionGreaterThanOrEqualTo(release, "10.2.0")) {
				transport.setDigestCalculater(stream -> ChecksumValidator.calcMD5(stream), sourceMD5);
			}

			return transport.download(uriLocation, size, ous, monitor); // NOSONAR
		}
	} 
	

	private Downloader getTransport() {
		// Created on first use from the platform value at that moment, with the repository
		// location as its base URI. Later changes to platform do not affect it.
		if (downloader == null) {
			downloader = Downloader.getInstance(platform);
			downloader.setBaseUriLocation(getLocation());
			
		}
		return downloader;
	}

	public IArtifactDescriptor[] getArtifactDescriptors(IArtifactKey key) {
		// This returns a one-element array, or an empty array when the key is not in the map.
		ProductArtifactDescriptor desc = artifactDescriptorsMap.get(key);
		return desc == null ? new IArtifactDescriptor[0] : new IArtifactDescriptor[] { desc };
	}

	public IStatus getArtifacts(IArtifactRequest[] requests, IProgressMonitor monitor) {
		MultiStatus overallStatus = new MultiStatus(TYPE, IStatus.OK, null, null);
		// The job count is the smaller of the request count and the thread limit. For example, 5
		// requests with eclipse.p2.max.threads=3 give 3 jobs, and 2 requests with a limit of 3
		// give 2.
		int max = Math.min(requests.length, getMaximumThreads());
		// Even when several threads are allowed, a file-scheme repository is served sequentially
		// unless eclipse.p2.force.threading is "true".
		if ((max <= 1) || (!isForceThreading() && isLocal())) {
			// execute requests in a single thread
			NullProgressMonitor nullMonitor = new NullProgressMonitor();
			for (int i = 0; i < requests.length; i++) {
				// Only non-OK results are added, so an empty MultiStatus with OK severity means
				// every request succeeded. This path ignores the caller's monitor.
				IStatus result = getArtifact(requests[i], nullMonitor);
				if (!result.isOK()) {
					overallStatus.add(result);
				}
			}
		} else {
			// execute in multiple threads
			try {
				ProductArtifactDownloadJob[] jobs = new ProductArtifactDownloadJob[max];
				LinkedList<IArtifactRequest> requestsPending = new LinkedList<>(Arrays.asList(requests));
				for (int i = 0; i < max; i++) {
					jobs[i] = new ProductArtifactDownloadJob("ProductArtifactDownloadJob" + i);
					// All jobs share one LinkedList that holds every request, and all jobs
					// add into the shared overall status.
					jobs[i].initialize(this, requestsPending, monitor, overallStatus);
					jobs[i].schedule();
				}
				// wait for the jobs to complete
				try {
					// Waits for every job in the download family. An interrupt ends the wait
					// early, and the statuses collected so far are returned.
					Job.getJobManager().join(ProductArtifactDownloadJob.getFamily(), null);
				} catch (InterruptedException e) {
					// ignore
				}
			} finally {
				// Called unconditionally on the multi-threaded path, so a null monitor is only
				// accepted on the sequential path.
				monitor.done();
			}
		}
		return overallStatus;
	}

	private boolean isForceThreading() {
		// Matches the value of PROP_FORCE_THREADING. Unlike p2.compressed, only the exact
		// lowercase "true" counts.
		return "true".equals(getProperties().get("eclipse.p2.force.threading"));
	}

	private boolean isLocal() {
		// The scheme comparison ignores case. A location without a scheme counts as not local.
		return "file".equalsIgnoreCase(getLocation().getScheme());
	}

	/**
	 * Returns the maximum number of threads this repository should use
	 */
	private int getMaximumThreads() {
		try {
			// A missing value gives 1, and zero or a negative value is raised to 1. For example,
			// "4" gives 4, "0" gives 1 and "abc" is logged and gives 1.
			Object object = getProperties().get(ProductArtifactRepository.PROP_MAX_THREADS);
			if (object == null) {
				return 1;
			}
			String strMaxThreads = (String) object;
			return Math.max(1, Integer.parseInt(strMaxThreads));
		} catch (NumberFormatException nfe) {
			// we print the number format error and return 1
			Utils.logDebug("ProductArtifactRepository.getMaximumThreads(): " + nfe.getMessage());
			return 1;
		}
	}

	/**
	 * Any exception from the request is logged, and an error status is returned in place of a status.
	 */
	IStatus getArtifact(IArtifactRequest request, IProgressMonitor monitor) {
		IStatus result = null;
		try {
			// The request calls back into this repository, normally reaching
			// getArtifact(descriptor, ...). Its result is then read from the request.
			request.perform(this, monitor);
			result = request.getResult();
		} catch (Exception e) {
			Utils.logException(e.getMessage(), e);
			result = new Status(IStatus.ERROR, TYPE, e.getMessage(), e);
		}
		return result;
	}

	@Override
	public OutputStream getOutputStream(IArtifactDescriptor descriptor) throws ProvisionException {
		// For a non-local repository, null is returned instead of an exception.
		if (isLocal() == false) {
			return null;
		}
		// A null location means RepoUtils could not resolve the descriptor. The reason has been
		// recorded as an error entry.
		URI uriArtifactLocation = createLocation(descriptor);
		if (uriArtifactLocation == null) {
			String strMess = "Problem creating URI for artifact descriptor: " + descriptor;
			Utils.logDebug(strMess);
			throw new ProvisionException(new Status(IStatus.ERROR, TYPE, strMess));
		}
		File file = URIUtil.toFile(uriArtifactLocation);
		// FileUtils.mkdirs is called on the target before it is opened. The caller receives the
		// open stream and is responsible for closing it.
		FileUtils.mkdirs(file);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			return fos;
		} catch (FileNotFoundException e) {
			String strMess = "Cannot find output file: " + uriArtifactLocation;
			Utils.logFileException(strMess, file, e);
			throw new ProvisionException(strMess, e);
		}
	}

	public synchronized URI createLocation(IArtifactDescriptor descriptor) {
		return getLocation(descriptor);
	}

	public static URI getActualLocation(URI base, boolean compress) {
		// For example, compress=true gives the base URI joined with sagProducts.jar, and false
		// gives sagProducts.xml.
		return getActualLocation(base, compress ? ".jar" : ".xml");
	}

	private static URI getActualLocation(URI base, String extension) {
		String strFileName = FILENAME + extension;
		return Utils.concatUri(base, strFileName);
	}

	@Override
	public IArtifactDescriptor createArtifactDescriptor(IArtifactKey key) {
		return new ProductArtifactDescriptor(key);
	}
	
	@Override
	public String toString() {
		return "Repo Name: " + getName() + " Repo Version: " + getVersion() + "\r\nRepo Location: " + getLocation();
	}

	/*
	 * a repository is writable if it is local.
	 */
	public boolean isModifiable() {
		// Writable exactly when the location uses the file scheme.
		return isLocal();
	}

	public void addDescriptor(IArtifactDescriptor descriptor) {
		addDescriptor(descriptor, new NullProgressMonitor());
	}

	@Override
	public void addDescriptor(IArtifactDescriptor descriptor, IProgressMonitor monitor) {
		assertModifiable();
		if (descriptor == null) {
			return;
		}
		// if descriptor is in repository I remove it
		if (artifactDescriptors.contains(descriptor)) {
			artifactDescriptors.remove(descriptor);
		}
		if (descriptor instanceof ProductArtifactDescriptor) {
			// The map entry for the same artifact key is overwritten, which keeps one descriptor
			// per key.
			artifactDescriptorsMap.put(descriptor.getArtifactKey(), (ProductArtifactDescriptor) descriptor);
			artifactDescriptors.add((ProductArtifactDescriptor) descriptor); // NOSONAR
			save();
		} else {
			// A foreign descriptor is converted into a ProductArtifactDescriptor before it is
			// stored, so both collections hold only that type.
			ProductArtifactDescriptor desc = new ProductArtifactDescriptor(descriptor);
			IArtifactKey artifactKey = desc.getArtifactKey();
			artifactDescriptorsMap.put(artifactKey, desc);
			artifactDescriptors.add(desc);
			save();
		}
	}

	public void addDescriptors(IArtifactDescriptor[] descriptors) {
		addDescriptors(descriptors, new NullProgressMonitor());
	}

	@Override
	public void addDescriptors(IArtifactDescriptor[] descriptors, IProgressMonitor monitor) {
		assertModifiable();
		if (descriptors == null) {
			return;
		}
		// Saving is paused for the loop and turned back on afterwards, so the whole batch causes a
		// single write.
		isSaveEnabled = false;
		for (IArtifactDescriptor desc : descriptors) {
			addDescriptor(desc);
		}
		isSaveEnabled = true;
		save();
	}

	public void removeDescriptor(IArtifactDescriptor descriptor) {
		assertModifiable();
		if (descriptor == null) {
			return;
		}
		// Removal from the set uses the given descriptor's own equality, without wrapping it as
		// contains(descriptor) does.
		artifactDescriptorsMap.remove(descriptor.getArtifactKey());
		artifactDescriptors.remove(descriptor);
		save();
	}

	public void removeDescriptor(IArtifactKey key) {
		assertModifiable();
		if (key == null) {
			return;
		}
		// The descriptor removed from the map is the one removed from the set. An unknown key
		// changes nothing and does not save.
		ProductArtifactDescriptor desc = artifactDescriptorsMap.remove(key);
		if (desc == null) {
			return;
		}
		artifactDescriptors.remove(desc);
		save();
	}

	public void removeAll() {
		// An empty repository returns before assertModifiable, so the call does nothing even on a
		// read-only repository.
		if (artifactDescriptors.isEmpty()) {
			return;
		}
		assertModifiable();
		// New collections replace the old ones. A map shared through the loading constructor is
		// therefore no longer the live index.
		artifactDescriptors = new HashSet<ProductArtifactDescriptor>();
		artifactDescriptorsMap = new HashMap<IArtifactKey, ProductArtifactDescriptor>();
		save();
	}

	public HashSet<ProductArtifactDescriptor> getAllArtifactDescriptors() {
		return (artifactDescriptors != null) ? (new HashSet<ProductArtifactDescriptor>(artifactDescriptors)) : artifactDescriptors;
	}

	public HashMap<String, String> getMappingRules() {
		// The live rules map is returned. Changes made by the caller affect this repository.
		return rules;
	}

	@Override
	public IIndex<IArtifactKey> getIndex(String memberName) {
		return null;
	}

	public Iterator<IArtifactKey> everything() {
		// Iterates the live key set of the map. Changing descriptors while iterating can fail.
		return artifactDescriptorsMap.keySet().iterator();
	}

	@Override
	public Object getManagedProperty(Object client, String memberName, Object key) {
		return null;
	}

	public void setErrors(TreeSet<ErrorEntry> treeSet) {
		if (treeSet == null) {
			return;
		}
		// A null argument is ignored and the current list is kept. Otherwise, entries are
		// collected into a copy of the given set.
		treeErrorsSorted = new TreeSet<ErrorEntry>(treeSet);
	}

	public TreeSet<ErrorEntry> getErrors() {
		if (treeErrorsSorted != null) {
			// A copy is returned, so callers cannot change the recorded entries.
			return new TreeSet<ErrorEntry>(treeErrorsSorted);
		}
		return new TreeSet<ErrorEntry>();
	}

	public void validateArtifactsFileSizes() {
		if (isLocal() == false) {
			return;
		}
		// For each descriptor: a missing location or missing file is an error, and a missing size
		// is a warning. A size that differs from the file length is an error, and an unparseable
		// size is a warning.
		for (ProductArtifactDescriptor desc : artifactDescriptors) {
			URI uri = getLocation(desc);
			String strArtifactSize = desc.getProperty("download.size");
			if (uri == null) {
				putError("Uri is null for descriptor:" + desc + " .");
				continue;
			}
			File file = URIUtil.toFile(uri);
			if (file.exists() == false) {
				putError("File: " + file.getAbsolutePath() + " is missing.");
				continue;
			}
			if (strArtifactSize == null) {
				addWarn("File: " + file.getAbsolutePath() + " is missing download.size property");
				continue;
			}
			try {
				// Sizes are parsed as int. For example, "1024" against a 1000-byte file records an
				// error. A size above Integer.MAX_VALUE cannot be parsed and only produces a
				// warning.
				int iSize = Integer.parseInt(strArtifactSize);
				long length = file.length();
				if (length != iSize) {
					putError("File: " + file.getAbsolutePath() + " has wrong size. From xml: " + strArtifactSize + " real file size: " + length);
				}
			} catch (NumberFormatException e) {
				addWarn("File: " + file.getAbsolutePath() + " has non parseable value for download.size property");
			}
		}
	}

	/**
	 * Helper method for putting error entries.
	 * 
	 * @param strMess
	 */
	protected void putError(String strMess) {
		Utils.logDebug("putError : " + strMess);
		if (treeErrorsSorted != null) {
			// Errors are stored with level 0 and warnings (see addWarn) with level 1.
			treeErrorsSorted.add(new ErrorEntry(strMess, 0));
		}
	}

	/**
	 * Helper method for adding warn entries.
	 * 
	 * @param strMess
	 */
	protected void addWarn(String strMess) {
		Utils.logDebug("addWarn : " + strMess);
		if (treeErrorsSorted != null) {
			treeErrorsSorted.add(new ErrorEntry(strMess, 1));
		}
	}

	@Override
	public synchronized Map<String, String> getProperties() {
		// The live map is returned, the same one that save, getMaximumThreads and downloads read.
		return properties;
	}

	public final synchronized String setProperty(String key, String value) {
		// Returns the previous value for the key, or null if there was none.
		return properties.put(key, value);
	}

	public synchronized String getProperty(String key) {
		return properties.get(key);
	}

	public void setPlatform(String platform) {
		// Has to be set before the first download, because the Downloader is created once and
		// cached.
		this.platform = platform;

	}

}
