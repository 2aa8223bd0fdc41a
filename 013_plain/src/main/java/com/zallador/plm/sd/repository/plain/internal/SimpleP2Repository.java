/*
 * Wraps one p2 location as a pair of metadata and artifact repositories, obtained through the
 * managers of a provisioning agent, and copies units between two such wrappers. init loads the
 * location if its directory has content, or creates simple repositories there otherwise. The query
 * methods and mirror call init first while isLoaded is false. mirror widens the requested units to
 * their requirement closure, builds one mirror request per artifact and runs them all in a single
 * transfer from this artifact repository. It then adds to the destination metadata only the units
 * whose artifacts all arrived.
 */
package com.zallador.plm.sd.repository.plain.internal;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.plain.ISimpleP2Repository;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class SimpleP2Repository implements ISimpleP2Repository {

	/**
	 * Package-visible and set only by createSimpleP2Repository; both stay null until init has run
	 * once.
	 */
	IMetadataRepository metadataRepository;
	IArtifactRepository artifactRepository;

	private IMetadataRepositoryManager metadataRepoManager;
	private IArtifactRepositoryManager artifactRepoManager;
	
	private URI location;
	private boolean isLoaded;
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	// selects the given units ($0) and everything they transitively require
	public static final String REQUIRED_IUS_QUERY = "select(x | "
			+ "$0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) ).traverse(set(), _, { rqCache, parent | "
			+ "parent.requirements.unique(rqCache).collect(rc | select(iu | iu ~= rc)).flatten()})";

	/**
	 * Only fetches the two repository managers from the agent; no repository is touched until
	 * init, so construction declares no ProvisionException.
	 */
	SimpleP2Repository(URI location, IProvisioningAgent agent) {

		this.location = location;

		metadataRepoManager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);

		artifactRepoManager = (IArtifactRepositoryManager) agent
				.getService(IArtifactRepositoryManager.SERVICE_NAME);
	}

	@Override
	public void init() throws ProvisionException {

		// isLoaded is cleared first and set only after creation returns, so if loading throws, the
		// wrapper stays unloaded and the next query or mirror call retries init.
		isLoaded = false;
		createSimpleP2Repository(location);
		isLoaded = true;
	}

	@Override
	public URI getLocation() {
		return location;
	}

	@Override
	public Set<IInstallableUnit> getAllFeatures(IProgressMonitor monitor) throws ProvisionException {

		if (!isLoaded) {

			init();
		}

		// Boolean.toString(true) yields "true", so only units whose group property holds exactly
		// that string match.
		IQuery<IInstallableUnit> featureQuery = QueryUtil.createIUPropertyQuery("org.eclipse.equinox.p2.type.group", Boolean.toString(true));

		return metadataRepository.query(featureQuery, monitor).toUnmodifiableSet();
	}
	
	@Override
	public Set<IInstallableUnit> getAllUnits(IProgressMonitor monitor) throws ProvisionException {

		if (!isLoaded) {

			init();
		}
		

		return metadataRepository.query(QueryUtil.createIUAnyQuery(), monitor).toUnmodifiableSet();
	}

	@Override
	public IStatus mirror(ISimpleP2Repository destinationRepository, Set<IInstallableUnit> unitsToMirror, IProgressMonitor monitor)
			throws ProvisionException {

		// A null monitor is swapped for a no-op one so that the queries and the transfer below
		// always get a usable monitor.
		IProgressMonitor progressMonitor = (monitor == null ? new NullProgressMonitor() : monitor);

		if (!isLoaded) {
		
			init();
		}

		// Initializing the destination loads or creates its repositories, which makes its artifact
		// repository available as the target of the mirror requests built below.
		if (!destinationRepository.isLoaded()) {

			destinationRepository.init();
		}

		// unitsToMirror must not be null. An empty set means the whole repository; otherwise the
		// given units are replaced by their requirement closure in this repository, e.g. a feature
		// whose only requirements are two bundles that require nothing yields a set of three
		// units.
		if (unitsToMirror.isEmpty()) {

			unitsToMirror = getAllUnits(progressMonitor);
			
		} else {

			unitsToMirror = getRequirements(unitsToMirror, progressMonitor);
		}
		
		// Each unit maps to its own one-entry map of mirror requests, and the reduction merges
		// them into the HashMap passed as identity, keyed by unit so that each unit's requests can
		// later be checked together.
		Map<IInstallableUnit, Collection<IArtifactRequest>> requestMap = unitsToMirror.stream()
				.map(iu -> getIInstallableUnitRequestArtifacts(iu, destinationRepository.getArtifactRepository()))
				.reduce(new HashMap<IInstallableUnit, Collection<IArtifactRequest>>(),
						(Map<IInstallableUnit, Collection<IArtifactRequest>> sum,
								Map<IInstallableUnit, Collection<IArtifactRequest>> p) -> {
									sum.putAll(p);
							return sum;
						});

		// All requests are flattened into one array so that the source artifact repository
		// performs every transfer in a single getArtifacts call; each request keeps its own
		// result, which the filter below reads.
		IArtifactRequest[] artifactsToMirror = requestMap.values().stream().flatMap(Collection::stream)
				.toArray(IArtifactRequest[]::new);
		
		// This status covers the whole transfer and is returned to the caller unchanged, even when
		// only some units are added to the destination metadata.
		IStatus status = artifactRepository.getArtifacts(artifactsToMirror, progressMonitor);

		IMetadataRepository dstMetadataRepository = destinationRepository.getMetadataRepository();

		// Only units whose every request finished OK get their metadata written; a unit with no
		// artifacts has an empty request list and therefore always passes.
		Set<IInstallableUnit> unitsWithArtifacts = requestMap.entrySet().stream().filter(getSuccessMirroredPredicate())
				.map(entry -> entry.getKey()).collect(Collectors.toSet());


		dstMetadataRepository.addInstallableUnits(unitsWithArtifacts);
		
		return status;
	}
	
	@Override
	public boolean isLoaded() {
		return isLoaded;
	}

	@Override
	public IArtifactRepository getArtifactRepository() {
		return artifactRepository;
	}

	@Override
	public IMetadataRepository getMetadataRepository() {
		return metadataRepository;
	}

	/**
	 * Returns a single-entry map from the unit to one mirror request per artifact key, each
	 * targeting the destination artifact repository and carrying properties copied from this
	 * repository's descriptor for that key.
	 */
	private Map<IInstallableUnit, Collection<IArtifactRequest>> getIInstallableUnitRequestArtifacts(
			IInstallableUnit iu, IArtifactRepository dstArtifactRepository) {

		Map<IInstallableUnit, Collection<IArtifactRequest>> result = new HashMap<>();

		result.put(iu, iu.getArtifacts().stream().map(artifact -> artifactRepoManager.createMirrorRequest(artifact,
				dstArtifactRepository, getArtifactDescriptorProperties(artifact), null)).collect(Collectors.toList()));

		return result;
	}

	private Predicate<Map.Entry<IInstallableUnit, Collection<IArtifactRequest>>> getSuccessMirroredPredicate() {

		return new Predicate<Map.Entry<IInstallableUnit, Collection<IArtifactRequest>>>() {

			@Override
			public boolean test(Map.Entry<IInstallableUnit, Collection<IArtifactRequest>> t) {

				// Starts true and is only ever cleared, so one failed request excludes the unit
				// while every request is still logged.
				boolean isSuccess = true;
				for (IArtifactRequest request : t.getValue()) {

					if (request.getResult().isOK()) {

						logger.trace(String.format("Successfully mirrored IU '%s' with artifact '%s'", t.getKey(),
								request.getArtifactKey()));
					} else {

						logger.error(String.format("Failed to mirrored IU '%s' with artifact '%s. Reason: '%s''", t.getKey(),
								request.getArtifactKey(), request.getResult()));
						isSuccess = false;
					}
				}

				return isSuccess;
			}
		};
	}

	@SuppressWarnings("unchecked")
	private Set<IInstallableUnit> getRequirements(Collection<IInstallableUnit> units, IProgressMonitor monitor) {

		// The given units are bound to $0 of REQUIRED_IUS_QUERY, and matches are drawn from this
		// metadata repository only, so given units or requirements it does not contain are absent
		// from the result.
		return metadataRepository.query(QueryUtil.createQuery(REQUIRED_IUS_QUERY, units), monitor).toUnmodifiableSet();
	}

	/**
	 * Copies the properties of the first descriptor this repository holds for the key, or returns
	 * null when it holds none; the result feeds createMirrorRequest.
	 */
	private Map<String, String> getArtifactDescriptorProperties(IArtifactKey key) {

		IArtifactDescriptor[] srcDescriptors = artifactRepository.getArtifactDescriptors(key);

		Map<String, String> props = null;

		if (srcDescriptors.length > 0) {

			props = new HashMap<String, String>();
			props.putAll(srcDescriptors[0].getProperties());
		}

		return props;
	}

	// loads an existing repository at the location, or creates a new simple one
	void createSimpleP2Repository(URI location) throws ProvisionException {

		// File(URI) accepts only file-scheme URIs, so the location must be local. listFiles
		// returns null for a missing or non-directory path, which, like an empty directory, leads
		// to creation.
		File repositoryDir = new File(location);

		File[] repositoryContents = repositoryDir.listFiles();
		if (repositoryContents != null && repositoryContents.length > 0) {

			// refresh is true so that a location the managers already know is re-read rather than
			// served from their cache.
			metadataRepository = loadMetadataRepository(location, true);
			artifactRepository = loadArtifactRepository(location, true);
		} else {

			// Stale manager entries for a location whose directory no longer exists or is empty are
			// dropped first, so that creating the repository there can go ahead.
			metadataRepoManager.removeRepository(location);
			artifactRepoManager.removeRepository(location);

			// Both repositories share the location and are named after it, e.g. the location
			// file:/tmp/r gives "file:/tmp/r - metadata", each with an empty property map.
			metadataRepository = metadataRepoManager
					.createRepository(location, location.toString() + " - metadata",
							"org.eclipse.equinox.p2.metadata.repository.simpleRepository", new HashMap<String, String>());

			artifactRepository = artifactRepoManager
					.createRepository(location, location.toString() + " - artifacts",
							"org.eclipse.equinox.p2.artifact.repository.simpleRepository", new HashMap<String, String>());
		}
	}

	IMetadataRepository loadMetadataRepository(URI location, boolean refresh) throws ProvisionException {

		IMetadataRepository repository;
		// refreshRepository is used only when the manager already knows the location; otherwise
		// loadRepository adds it. No monitor is passed.
		if (refresh && metadataRepoManager.contains(location)) {

			repository = metadataRepoManager.refreshRepository(location, null);
		} else {

			repository = metadataRepoManager.loadRepository(location, null);
		}

		return repository;
	}

	IArtifactRepository loadArtifactRepository(URI location, boolean refresh) throws ProvisionException {

		IArtifactRepository repository;

		// Same choice as loadMetadataRepository, applied to the artifact manager.
		if (refresh && artifactRepoManager.contains(location)) {

			repository = artifactRepoManager.refreshRepository(location, null);
		} else {

			repository = artifactRepoManager.loadRepository(location, null);
		}

		return repository;
	}
}
