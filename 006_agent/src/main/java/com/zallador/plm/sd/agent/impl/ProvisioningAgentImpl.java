/*
 * Drives Eclipse p2 to install features into OSGi profiles, to remove single units from a profile,
 * and to create new p2 profiles. One way of using it is stateful: createAgent, then selectProfile,
 * then the repository adders and init helpers; uninstall then works on the shared fields p2Agent,
 * the two repository managers, profileRegistry and targetProfile. install and createP2Profile
 * instead build a fresh agent for the profile's own p2 directory on each call. install finds the
 * profile and the requested units, then installWithOperation runs three plans in turn (profile
 * properties only, the install itself, restoring properties), waiting for the profile lock before
 * the last two. Static helpers delete directory trees, match units by id and version, and sort out
 * product repositories.
 */
package com.zallador.plm.sd.agent.impl;

import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.agent.AgentUtils;
import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.internal.provisional.p2.director.PlannerStatus;
import org.eclipse.equinox.internal.provisional.p2.director.RequestStatus;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IPhaseSet;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.VersionedId;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;

/**
 * Registered as a Declarative Services component that offers ProvisioningAgent. The agent
 * provider, location, provisioning common service and profiles factory are injected through the
 * annotated setters below. getAgent and createP2Profile use agentProvider without a null check, so
 * it must be bound before they run; createAgent returns an error status when it is missing.
 */
@Component(service = {ProvisioningAgent.class})

public class ProvisioningAgentImpl implements ProvisioningAgent {

    // install folder key under which installWithOperation reads the profile's current install
    // folder; the last path segment of that folder becomes the profile directory name under the
    // install root.
    private static final String EQUINOX_P2_INSTALL_FOLDER = "org.eclipse.equinox.p2.installFolder"; //$NON-NLS-1$    
    // File names that mark a file-scheme directory as a product repository in isProductRepo; names
    // are compared ignoring case.
    private static final String SAG_METADATA_JAR = "sagMetadata.jar"; //$NON-NLS-1$
    private static final String SAG_METADATA_XML = "sagMetadata.xml"; //$NON-NLS-1$
    // URI scheme that must match before a repository location is treated as a local directory.
    private static final String FILE = "file"; //$NON-NLS-1$

	static final String CURRENT_PROFILE_PROPERTY = "sd.profile.name"; //$NON-NLS-1$
	// Profile property holding extra artifact cache locations as one string with '|' between
	// entries; addArtifactsRepo and getCacheExtensions both append to it.
	private static final String PROP_CACHE_EXTENSIONS = "org.eclipse.equinox.p2.cache.extensions"; //$NON-NLS-1$
	
	private IProvisioningAgentProvider agentProvider;
	// Created once by createAgent and reused by selectProfile, initInstallerAgent and uninstall;
	// install and createP2Profile work with separate agents of their own.
	private IProvisioningAgent p2Agent;
	// Replaced by createAgent and again by createP2Profile, so the most recent of those calls
	// decides it; addMetadataRepo, initAndConfigIus and the root queries behind createP2Profile
	// read the current value.
	private IMetadataRepositoryManager metadataManager;
	private IArtifactRepositoryManager artifactManager;
	private IProfileRegistry profileRegistry;
	// Set by selectProfile when the registry already has the profile, otherwise by
	// initSysProperties once it has created it.
	private IProfile targetProfile;
	// Non-null only after selectProfile was asked for a profile the registry lacks; it holds the
	// properties initSysProperties uses to create that profile, and addArtifactsRepo extends its
	// cache extension entry.
	private Map<String, String> profileProperties;
		
	// Profile id remembered by selectProfile; initSysProperties creates the profile under it,
	// uninstall looks it up, and initInstallerAgent registers it.
	private String m_strTargetProfileName;
	private List<IInstallableUnit> extraIUs;

	// Each URI string passed to addArtifactsRepo or addMetadataRepo is appended here before it is
	// parsed or loaded, so entries that then fail stay in these lists.
	ArrayList<String> srcArtRepoUris = new ArrayList<String>();
	ArrayList<String> srcMetaRepoUris = new ArrayList<String>();
	private IOSGiProfilesFactory osgiFactory;

	/* services */
	private IProvisioningCommon provisioningCommon;
	// Repositories given to createP2Profile, appended on every call and never removed here; once
	// non-empty, root queries run against these locations instead of the whole metadata manager.
	private final List<URI> metadataRepositoryLocations = new ArrayList<URI>();
	// Argument that selects every group IU; parseIUsArgument compares it ignoring case and tests
	// it before the prefix rule, so "q:group" never becomes a raw expression.
	private static final String LIST_GROUPS_SHORTCUT = "Q:GROUP"; //$NON-NLS-1$
	// Prefix that marks an argument as a raw p2 query expression; both cases are accepted and
	// exactly two characters are cut off.
	private static final String QUERY_SEPARATOR = "Q:"; //$NON-NLS-1$
	private static final String QUERY_SEPARATOR_SMALL = "q:"; //$NON-NLS-1$
	// Serves as the plugin id of each Status built in install and as the service name under which
	// initInstallerAgent registers this object.
	public static final String SERVICE_NAME = ProvisioningAgent.class.getName();
	private Logger logger;
	// Injected framework location; getLocation uses it only as a factory for per-profile lock
	// locations.
	private Location location;

	public ProvisioningAgentImpl() {
		super();
		logger = LoggerFactory.getLogger(ProvisioningAgentImpl.class);
	}

    @org.osgi.service.component.annotations.Reference
    public void setLocation(Location location) {
        this.location = location;
    }
    
	// The p2 agent is built only on the first successful call, rooted at the absolute metadata
	// directory; later calls reuse it and only fetch the metadata manager, artifact manager and
	// engine again. The engine is looked up just to confirm the agent offers one, and the first
	// missing service ends the call with an error status.
	@Override
	public IStatus createAgent(File agentMetadataDir, File agentRepositoryDir) {
		URI agentLocation = agentMetadataDir.getAbsoluteFile().toURI();
		if (p2Agent == null) {
			if (agentProvider == null) {
				return AgentUtils.error("Cannot obtain agent provider.");
			}
			String agentLocationString = agentLocation.toString();
			try {
				p2Agent = agentProvider.createAgent(agentLocation);
				if (p2Agent == null)
					return AgentUtils.error("Cannot create provisioning agent for " + agentLocationString);
			} catch (ProvisionException e) {
				return AgentUtils.error("Cannot create provisioning agent for " + agentLocationString, e);
			}
		}
		metadataManager = (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		if (metadataManager == null)
			return AgentUtils.error("Cannot get service:" + IMetadataRepositoryManager.SERVICE_NAME);
		artifactManager = (IArtifactRepositoryManager) p2Agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
		if (artifactManager == null)
			return AgentUtils.error("Cannot get service:" + IArtifactRepositoryManager.SERVICE_NAME);
		IEngine engine = (IEngine) p2Agent.getService(IEngine.SERVICE_NAME);
		if (engine == null)
			return AgentUtils.error("Cannot get service: " + IEngine.SERVICE_NAME);
		return AgentUtils.ok();
	}

	@Override
	public IStatus selectProfile(String profileName, String profileLocation) {
		if (p2Agent == null)
			return AgentUtils.error("Provisioning agent must be initialized.");
		profileRegistry = (IProfileRegistry) p2Agent.getService(IProfileRegistry.SERVICE_NAME);
		if (profileRegistry == null)
			return AgentUtils.error("Cannot get service " + IProfileRegistry.SERVICE_NAME + ".");
		// An existing profile is only loaded. For a missing one nothing is created yet: the
		// properties built here, with roaming off and the configuration folder under
		// profileLocation, wait until initSysProperties adds the profile. Needs createAgent first.
		if (profileRegistry.containsProfile(profileName)) {
			targetProfile = profileRegistry.getProfile(profileName);
		} else {
			 profileProperties = new HashMap<String, String>();
			 profileProperties.put(IProfile.PROP_INSTALL_FOLDER, profileLocation);
			 profileProperties.put(IProfile.PROP_CONFIGURATION_FOLDER, profileLocation + "/configuration");
			 profileProperties.put(IProfile.PROP_ROAMING, Boolean.FALSE.toString());
			 profileProperties.put(IProfile.PROP_ENVIRONMENTS, getEnvironmentsProperty(profileRegistry));
		}
		m_strTargetProfileName = profileName;
		return AgentUtils.ok();
	}

	// Builds the environments value from the running platform, lower-casing only the OS and fixing
	// the locale to en_US. For a platform reporting OS "Linux", window system "gtk" and
	// architecture "x86_64" the result is
	// "osgi.os=linux,osgi.nl=en_US,osgi.ws=gtk,osgi.arch=x86_64".
	protected String getEnvironmentsProperty(IProfileRegistry registry) {
		PlatformId platformId = Utils.currentPlatformId();		
		String osName = platformId.getOS();
		String arch = platformId.getArchitecture();
		String winSys = platformId.getWindowSystem();
		String template = "osgi.os=%s,osgi.nl=en_US,osgi.ws=%s,osgi.arch=%s";
		return String.format(template, osName.toLowerCase(), winSys, arch);
	}
	
	@Override
	public IStatus addMetadataRepo(String strRepoURI) {
		srcMetaRepoUris.add(strRepoURI);
		URI repoURI = null;
		try {
			repoURI = new URI(strRepoURI);
		} catch (URISyntaxException e) {
			return AgentUtils.error("Provisioning repository URI is not valid: " + strRepoURI, e);
		}
		// The URI is parsed before the manager is checked, so a malformed URI gives the URI error
		// even when createAgent has not run yet.
		if (metadataManager == null) {
			return AgentUtils.error("You have to create a provisioning agent first.");
		}
		IMetadataRepository metadataRepo = null;
		try {
			// A load failure or cancellation becomes an error status carrying the cause instead of
			// an exception.
			metadataRepo = metadataManager.loadRepository(repoURI, new NullProgressMonitor());
		} catch (ProvisionException | OperationCanceledException e) {
			return AgentUtils.error("Cannot load metadata repository from: " + repoURI, e);
		}
		if (metadataRepo == null) {
			return AgentUtils.error("Cannot load metadata repository from: " + repoURI
					+ ". Repositoy manager returns null.");
		}
		return AgentUtils.ok();
	}

	@Override
	public IStatus addArtifactsRepo(String strRepoURI) {
		srcArtRepoUris.add(strRepoURI);
		URI repoURI = null;
		try {
			repoURI = new URI(strRepoURI);
		} catch (URISyntaxException e) {
			return AgentUtils.error("Provisioning repository URI is not valid: " + strRepoURI, e);
		}
		if (artifactManager == null) {
			return AgentUtils.error("You have to create a provisiong agent first.");
		}
		IArtifactRepository artifactRepo = null;
		try {
			artifactRepo = artifactManager.loadRepository(repoURI, new NullProgressMonitor());
		} catch (ProvisionException e) {
			return AgentUtils.error("Cannot load artifact repository from: " + repoURI, e);
		}
		if (artifactRepo == null) {
			return AgentUtils.error("Cannot load artifact repository from: " + repoURI
					+ ". Repositoy manager returns null.");
		}
		// Only when selectProfile prepared a new profile, the raw URI string is appended to its
		// pipe-separated cache extensions; e.g. existing "file:/a/" plus "file:/b/" gives
		// "file:/a/|file:/b/". An already existing profile is not changed here.
		if (profileProperties != null) {
			StringBuilder builder = new StringBuilder();
			String current = profileProperties.get(PROP_CACHE_EXTENSIONS);
			if (current != null) {
				builder.append(current).append('|');
			}
			builder.append(strRepoURI);
			profileProperties.put(PROP_CACHE_EXTENSIONS, builder.toString());
		}
		return AgentUtils.ok();
	}

	@Override
	public IStatus install(List<Feature> featuresToInstall, List<URI> sourceRepositories, String profileName, IProgressMonitor monitor) {
		
		// A null or empty feature list yields an OK status without touching any agent or
		// repository.
		if ((featuresToInstall == null) || (featuresToInstall.isEmpty())) {
            return new Status(IStatus.OK, SERVICE_NAME, "There are no features to install!"); //$NON-NLS-1$
        }
		/*
		 * Currently loaded metadata and artifact repositories (base locations)
		 */
        List<URI> loadedMetadataRepo = new ArrayList<>();
        List<URI> loadedArtifactRepo = new ArrayList<>();
		IStatus status = null;
		IMetadataRepositoryManager profileMetadataManager = null;
		IArtifactRepositoryManager profileArtifactManager = null;
		try {
			// getAgent creates a new agent for the profile's own p2 directory on every call, so
			// this install works on that profile's registry rather than on p2Agent.
			IProvisioningAgent profileAgent = getAgent(profileName);
			IProfileRegistry profileRegistry = (IProfileRegistry) profileAgent.getService(IProfileRegistry.SERVICE_NAME);
			if (profileRegistry == null)
	            throw new ProvisionException(String.format("Canonot get service '%s'", IProfileRegistry.SERVICE_NAME));			
			
			// Takes the first registered profile whose install folder ends in a directory named
			// like profileName; e.g. folder "/opt/inst/profiles/ABC" matches "ABC". A profile
			// without install folder met during the search, or no match at all, throws
			// IllegalStateException, which the catch below does not handle and which reaches the
			// caller.
			IProfile targetProfile = Arrays.stream(profileRegistry.getProfiles())
					.filter(profile -> {
						String profileInstallFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
						Utils.debug(String.format("Checking profile '%s' with installation directory '%s' against destination profile '%s'", profile.getProfileId(),
								profileInstallFolder, profileName));
						if (profileInstallFolder == null) {
							Utils.debug("Profile is not consistent. All profile properties" + profile.getProperties());
							throw new IllegalStateException(String.format("Profile '%s' does not have '%s' property set", profile.getProfileId(), IProfile.PROP_INSTALL_FOLDER)); 
						}
						return new File(profileInstallFolder).getName().equals(profileName);
					})
					.findFirst().orElseThrow(() -> new IllegalStateException(String.format("Cannot find profile with name '%s'", profileName)));
			
			profileMetadataManager = Utils.safeCast(profileAgent.getService(IMetadataRepositoryManager.SERVICE_NAME), IMetadataRepositoryManager.class);
			profileArtifactManager = Utils.safeCast(profileAgent.getService(IArtifactRepositoryManager.SERVICE_NAME), IArtifactRepositoryManager.class);
			// Called with false before the source repositories are loaded and with true on the
			// return paths below; the same two lists go to every call, so whatever the first call
			// puts in them is what the later calls receive.
			provisioningCommon.enableKnownRepos(loadedMetadataRepo, loadedArtifactRepo, profileMetadataManager, profileArtifactManager, false);
			List<String> featuresIds = featuresToInstall.stream().map(Feature::getName).collect(Collectors.toList()); 
			
			Utils.logDebug("ProvisioningAgentImpl install(): sourceRepositories: " + sourceRepositories.toString());
			// Source repositories are loaded through the profile agent's metadata manager and
			// combined into one queryable, so the feature names are looked up across all of them
			// at once.
			List<IQueryable<IInstallableUnit>> loadedRepositories = provisioningCommon.loadRepositories(profileMetadataManager, sourceRepositories, monitor);
			IQueryable<IInstallableUnit> srcRepoQuery = QueryUtil.compoundQueryable(loadedRepositories);
			
			IQueryResult<IInstallableUnit> unitsToInstall = provisioningCommon.queryIus(srcRepoQuery, featuresIds, monitor);
			Set<IInstallableUnit> allUnitsToInstall = new HashSet<IInstallableUnit>(unitsToInstall.toSet());
	        // An empty result means nothing is installed; the repositories are re-enabled and an
	        // OK status names the requested features.
	        if (allUnitsToInstall.isEmpty()) {
	            provisioningCommon.enableKnownRepos(loadedMetadataRepo, loadedArtifactRepo, profileMetadataManager, profileArtifactManager, true);
	            return new Status(IStatus.OK, SERVICE_NAME,
	                    String.format("Selected units '%s' are already installed or newer version exists in profile '%s'", featuresIds.toString(), profileName));
	        }
			status = installWithOperation(sourceRepositories, allUnitsToInstall, profileAgent, targetProfile, monitor);
			// Repositories are re-enabled here on the normal path; a ProvisionException thrown
			// before here re-enables them in the catch block.
			provisioningCommon.enableKnownRepos(loadedMetadataRepo, loadedArtifactRepo, profileMetadataManager, profileArtifactManager, true);
            // Success is checked against the profile rather than taken from the plan status: units
            // still missing turn the result into a WARNING that keeps the children of the
            // execution status, which are none when that status is not a MultiStatus.
            Set<IInstallableUnit> notInstalled = provisioningCommon.checkInstalled(targetProfile, unitsToInstall.toSet(), monitor);
            if (notInstalled.isEmpty()) {
                return status;
            }
            return new MultiStatus(
                SERVICE_NAME, IStatus.WARNING,
                status.getChildren(),
                String.format("Units '%s' are not installed", notInstalled),
                null
            );
		} catch (ProvisionException pe) {
			// The manager is still null when the failure came before it was fetched, e.g. from
			// getAgent or a missing profile registry; then no repositories were touched.
			if (profileMetadataManager != null)
				provisioningCommon.enableKnownRepos(loadedMetadataRepo, loadedArtifactRepo, profileMetadataManager, profileArtifactManager, true);
			return new Status(IStatus.ERROR, SERVICE_NAME, String.format("Exception occured %s", pe.getMessage()), pe);
		}
	}
	// Appends each repository URI to the profile's current cache extensions with '|' between
	// entries, with no separator in front of the first entry when the string is empty. Existing
	// "a" plus [r1, r2] gives "a|r1|r2"; no property and no repositories give "", which
	// installWithOperation turns into removing the property.
	protected String getCacheExtensions(List<URI> repositories, IProfile profile) {
		StringBuilder cacheExtensionLocations = new StringBuilder();				        
        String cacheExtensionLocation = profile.getProperty(PROP_CACHE_EXTENSIONS) == null ? "": profile.getProperty(PROP_CACHE_EXTENSIONS);
        cacheExtensionLocations.append(cacheExtensionLocation);    
        for (URI uriRepo: repositories) {
            if (cacheExtensionLocations.length() > 0) {
            	cacheExtensionLocations.append('|');
            }
            cacheExtensionLocations.append(uriRepo.toString());
        }                    
        return cacheExtensionLocations.toString();
    }

	/**
	 * Install IUs from src repository to a profile in local OSGi installation.
	 * Similar to eclipse p2 Installation operation.
	 *
	 * @param srcRepoUris  The source repository URIs
	 * @param lstIusToInstall   List of IUs to be installed
	 * @param targetAgent   Agent for the target OSGi installation
	 * @param targetProfile Target OSGi profile for the installation
	 * @param monitor       Progress monitor
	 * @return the status of the installation
	 */
	private IStatus installWithOperation(List<URI> srcRepoUris, Collection<IInstallableUnit> lstIusToInstall, IProvisioningAgent targetAgent, IProfile targetProfile, IProgressMonitor monitor) {
		Utils.trace("ProvisioningAgentImpl.doRun()" + "lstSrcRepos =" + srcRepoUris);

		IProfileRegistry profileRegistry = Utils.safeCast(targetAgent.getService(IProfileRegistry.SERVICE_NAME), IProfileRegistry.class);
		// A profile that is not current is only traced, and a missing or locked one only logged;
		// the install continues in both cases.
		try {
			if (!profileRegistry.isCurrent(targetProfile))
					Utils.trace("ProvisioningAgentImpl.doRun()" + " target profile is not current -> " + targetProfile);
		} catch (IllegalStateException e) {
			Utils.logException("Cannot perform provisioning operations - target profile is missing or locked.", e);			
		}
		
		IPlanner planner = (IPlanner)targetAgent.getService(IPlanner.SERVICE_NAME);
		IEngine engine = (IEngine)targetAgent.getService(IEngine.SERVICE_NAME);
		
		Map<String, String> targetProfileProperties = targetProfile.getProperties();

		// backup some properties
		String propCacheBackedUp = targetProfileProperties.get(IProfile.PROP_CACHE);
		String propInstallFolderBackedUp = targetProfileProperties.get(IProfile.PROP_INSTALL_FOLDER);
		String propRoamingBackedUp = targetProfileProperties.get(IProfile.PROP_ROAMING);
		
		// One change request serves both plans: its property changes are first applied on their
		// own, then the IUs are added to the same request and it is planned again with those
		// property changes still in it.
		IProfileChangeRequest request = planner.createChangeRequest(targetProfile);
		
        String cacheExtensionLocation = getCacheExtensions(srcRepoUris, targetProfile);	        
        if (cacheExtensionLocation.isEmpty()) {
        	request.removeProfileProperty(PROP_CACHE_EXTENSIONS);	        
        } else {
        	request.setProfileProperty(PROP_CACHE_EXTENSIONS, cacheExtensionLocation);
        }
        Utils.logDebug("ProvisioningAgentImpl installWithOperation(): cacheExtensionLocation: " + cacheExtensionLocation);	        
		
		request.setProfileProperty(IProfile.PROP_ROAMING, "false"); //$NON-NLS-1$
		String installRootProperty = System.getProperty("com.zallador.install.root");
		// With the install root property set and not blank, the profile's install folder and cache
		// point below it during the install; e.g. root "/opt/inst" and install folder "/data/ABC"
		// give "/opt/inst/profiles/ABC".
		if ((installRootProperty != null) && (!installRootProperty.trim().isEmpty())) {
			// point the profile to its directory below the install root
			Utils.logDebug("ProvisioningAgentImpl installWithOperation(): installRootProperty: " + installRootProperty);
			File installRootAbsolute = new File(installRootProperty.toString()).toPath().normalize().toFile();
			Utils.logDebug("ProvisioningAgentImpl installWithOperation(): installRootAbsolute: " + installRootAbsolute.getAbsolutePath());

			String installFolder = targetProfileProperties.get(EQUINOX_P2_INSTALL_FOLDER);
			String profileName = new File(installFolder).getName();
			String newProfileInstallDir = installRootAbsolute.getAbsolutePath() + "/profiles/" + profileName;
			Utils.logDebug("ProvisioningAgentImpl installWithOperation(): newProfileInstallDir: " + newProfileInstallDir);
			request.setProfileProperty(IProfile.PROP_INSTALL_FOLDER, newProfileInstallDir);
			request.setProfileProperty(IProfile.PROP_CACHE, newProfileInstallDir);
		}						
		// The first plan has no repositories and runs only the property phase, so it applies the
		// profile property changes without fetching or installing anything.
		ProvisioningContext context = new ProvisioningContext(targetAgent);		
		context.setMetadataRepositories(new URI[0]);
		context.setArtifactRepositories(new URI[0]);
		
		IProvisioningPlan result = planner.getProvisioningPlan(request, context, monitor);		
    	IPhaseSet phaseSet = PhaseSetFactory.createPhaseSetIncluding(new String[] {PhaseSetFactory.PHASE_PROPERTY});	   	    
    	IStatus stat = PlanExecutionHelper.executePlan(result, engine, phaseSet, context, monitor);
		
		Utils.trace("ProvisioningAgentImpl.installWithOperation()" + "PlanExecutionHelper.executePlan stat:" + stat);
		Utils.dumpStatus(stat);
		// A failed property phase is returned at once, before any IU is requested.
		if (!stat.isOK())
			return stat;
		context = new ProvisioningContext(targetAgent);		
			
		// The default repositories are appended to the caller's srcRepoUris list itself, and the
		// combined list serves as both metadata and artifact repositories of the install context.
		srcRepoUris.addAll(provisioningCommon.getDefaultRepos());
		
		URI[] uriSrcRepositories = srcRepoUris.toArray(new URI[srcRepoUris.size()]);
		Utils.logDebug("ProvisioningAgentImpl installWithOperation(): arruriSrcRepositories: " + Arrays.toString(uriSrcRepositories));
		context.setMetadataRepositories(uriSrcRepositories);
		context.setArtifactRepositories(uriSrcRepositories);
	
		IQueryResult<IInstallableUnit> qresAllInstalledIus = targetProfile.query(QueryUtil.createIUAnyQuery(), monitor);
		Set<IInstallableUnit> setAllInstalledIus = qresAllInstalledIus.toSet();	
		Utils.trace("ProvisioningAgentImpl.installWithOperation()" + "setAllInstalledIus = " + setAllInstalledIus);
	
		Utils.trace("ProvisioningAgentImpl.installWithOperation()" + "lstIusToInstall = " + lstIusToInstall);
		// Group IUs not yet in the profile are marked as profile roots; IUs already present keep
		// their existing profile properties.
		for (IInstallableUnit iu : lstIusToInstall) {			
			String strGroupProp = iu.getProperty(QueryUtil.PROP_TYPE_GROUP);
			if ((strGroupProp != null) && strGroupProp.trim().equals("true") && (!setAllInstalledIus.contains(iu))) {
				request.setInstallableUnitProfileProperty(iu, IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString());
			}
		}

		request.addAll(lstIusToInstall);
		Utils.logDebug("ProvisioningAgentImpl installWithOperation(): request: " + request.toString());

		// plan the installation
		result = planner.getProvisioningPlan(request, context, monitor);
	    // The planner's explanation is only logged. A planning problem does not stop execution
	    // here; the executed status decides what is returned.
	    if (result.getStatus() instanceof PlannerStatus) {
	    	PlannerStatus plannerStatus = (PlannerStatus) result.getStatus();
	    	RequestStatus requestStatus = plannerStatus.getRequestStatus();
	    	if (requestStatus != null && requestStatus.getExplanationDetails() != null) {
	    		Utils.logDebug("ProvisioningAgentImpl installWithOperation(): ProvisioningPlan: " + requestStatus.getExplanationDetails());
	    	}
	    }
	    
		stat = result.getStatus();
		if (!stat.isOK())
			Utils.dumpStatus(stat);
					
		// Before each of the last two plan runs the method waits for the profile's lock to be
		// released, for about 18 seconds at most.
		waitToUnlockProfile(targetAgent, targetProfile);
		stat = PlanExecutionHelper.executePlan(result, engine, context, monitor);
		Utils.dumpStatus(stat);

		if (!stat.isOK())
			return stat;
		
		// The backed-up properties are written back with a separate plan. A failing restore
		// replaces the install status as return value; otherwise the install status is returned.
		IProfileChangeRequest requestRestore = planner.createChangeRequest(targetProfile);		
		requestRestore.setProfileProperty(IProfile.PROP_CACHE, propCacheBackedUp);
		requestRestore.setProfileProperty(IProfile.PROP_INSTALL_FOLDER, propInstallFolderBackedUp);
		requestRestore.setProfileProperty(IProfile.PROP_ROAMING, propRoamingBackedUp);
		
		result = planner.getProvisioningPlan(requestRestore, context, monitor);
		IStatus statusRestore = result.getStatus();
		if (!statusRestore.isOK())
			Utils.dumpStatus(statusRestore);			
		
		waitToUnlockProfile(targetAgent, targetProfile);
		statusRestore = PlanExecutionHelper.executePlan(result, engine, context, monitor);		
		if (!statusRestore.isOK()) {
			return statusRestore;
		}
		
		return stat;
	}
    // Polls the profile's lock. timeToWait starts at 19 and is decremented before each test, so
    // the loop runs at most 18 times, each time checking the lock and then sleeping one second.
    // Afterwards it only logs the last state and never fails. An I/O error while checking is
    // logged and ignored, and without a location nothing is waited for.
    void waitToUnlockProfile(IProvisioningAgent agent, IProfile profile) {
    	getLocation(agent, profile).ifPresent(location -> {    	
    		try {
				boolean isLocked = location.isLocked();
				int timeToWait = 19;
				while (isLocked && --timeToWait > 0) {				
					isLocked = location.isLocked();
					Utils.safeSleep(1000);				
				}
				Utils.logDebug(String.format("Profile '%s' is locked '%s'", location.getURL(), isLocked));				
			} catch (IOException e) {
				Utils.logException("Can't check if profiles is locked. Continue operation", e);
			}
    	});
    }
    
    // Builds a lock location for <engine data area>/profileRegistry/<profileId>.profile with lock
    // file name ".lock", using the injected framework location as factory. A null agent throws
    // IllegalStateException. A failure to create or set the location is logged and gives an empty
    // Optional.
    Optional<Location> getLocation(IProvisioningAgent agent, IProfile profile) {
    	Optional<Location> result = Optional.empty();    	
    	if (agent == null)
			throw new IllegalStateException("Profile Registry inialization failed: Agent Location is not available");

    	IAgentLocation agentLocation = (IAgentLocation) agent.getService(IAgentLocation.SERVICE_NAME);
		java.net.URI engineDataArea = agentLocation.getDataArea("org.eclipse.equinox.p2.engine"); //$NON-NLS-1$
		java.net.URI registryURL = URIUtil.append(engineDataArea, "profileRegistry"); //$NON-NLS-1$
		File registryDirectory = new File(registryURL);
		File profileDir = new File(registryDirectory, profile.getProfileId() + ".profile"); //$NON-NLS-1$			
		try {
			Location profileLocation = location.createLocation(null, profileDir.toURI().toURL(), false);			
			profileLocation.set(profileDir.toURI().toURL(), false, ".lock");
			result = Optional.of(profileLocation);			
		} catch (IllegalStateException | IOException e) {
			Utils.logException("Cannot create location at " + profileDir, e);
		}			
		return result;	
    }
    
    // Resolves the profile directory and creates a new p2 agent in its "p2" subdirectory; nothing
    // is cached, so each call yields a separate agent.
    protected IProvisioningAgent getAgent(String profileName) throws ProvisionException {
    	Path profileDirectory;
        if (profileName != null) {
            try {
            	// A named profile must be among the instance profiles reported by the profiles
            	// factory and is resolved below their profiles directory; a name not listed throws
            	// ProvisionException.
            	IOSGiUtils osgiUtils = osgiFactory.getOSGiUtils();
            	Path profilesDir = osgiUtils.getProfilesDir().toPath();        	
    			List<String> lstProfiles = osgiUtils.getInstanceProfiles();    			
    			profileDirectory = lstProfiles.stream().filter(profileName::equals).map(profilesDir::resolve).findFirst().orElse(null);
    			if (profileDirectory == null) {
    				throw new ProvisionException(String.format("Cannot find profile with name '%s' in folder '%s'", profileName, profilesDir));
    			}    			
			} catch (ToolException e2) {
				// When the profiles factory fails, the profile is looked for as a sibling of the
				// OSGi install area; e.g. install area "/opt/inst/profiles/X" and name "ABC" give
				// "/opt/inst/profiles/ABC", which must exist.
				Utils.logException(String.format("Cannot get osgi utils. Try to get profile directory by name. Reason '%s'", e2.getMessage()), e2);
				Bundle bundle = FrameworkUtil.getBundle(this.getClass());
				String osgiInstall = bundle.getBundleContext().getProperty("osgi.install.area");
				profileDirectory = Paths.get(osgiInstall).getParent().resolve(profileName);				
				if (!Files.exists(profileDirectory)) {
    				throw new ProvisionException(String.format("Cannot find profile with name '%s' in folder '%s'", profileName, profileDirectory.toString()), e2);
    			}					
			}
        } else {        	
        	try {
        		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
        		BundleContext bundleContext = bundle.getBundleContext();
        		// Without a name, the OSGi install area, read as a URI string, is itself the
        		// profile directory.
        		String installArea = bundleContext.getProperty("osgi.install.area");
				profileDirectory = URIUtil.toFile(URIUtil.fromString(installArea)).toPath();					
			} catch (URISyntaxException e) {
				throw new ProvisionException(String.format("Cannot create file. Reason '%s'", e.getMessage()), e);
			}
            
        }
        profileDirectory = profileDirectory.resolve("p2");
        Utils.debug("Created Agent in: " + profileDirectory.toString());
        return agentProvider.createAgent(profileDirectory.toUri());                
    }

	public List<IInstallableUnit> getExtraIUs() {
		// Returns a copy, or a new empty list when unset, so callers cannot change the stored
		// list.
		return extraIUs == null ? new ArrayList<IInstallableUnit>() : new ArrayList<IInstallableUnit>(extraIUs);
	}

	// Returns null on success and the first error status otherwise. It prepares an empty install
	// repository, makes sure the target profile exists, then gives the context every repository
	// known to the two managers. arrInstallRepoUri needs at least one slot, which receives the
	// install repository URI.
	protected IStatus initAndConfigIus(
			HashSet<IInstallableUnit> hsIusToInstall, 
			ProvisioningContext context, 
			URI[] arrInstallRepoUri) {
		IStatus statInitInstallRepo = initInstallRepo(arrInstallRepoUri);
		if (statInitInstallRepo != null)
			return statInitInstallRepo;
		IStatus statInitSysProperties = initSysProperties();
		if (statInitSysProperties != null) {
			Utils.logStatus(statInitSysProperties);
			return statInitSysProperties;
		}			
		URI[] repos = metadataManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		context.setMetadataRepositories(repos);
		repos = artifactManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		context.setArtifactRepositories(repos);
		return null;
	}

	protected void initInstallerAgent() {
		// Requires createAgent to have run and the agent to offer an installer agent service; the
		// selected profile id and this object are registered on that installer agent.
		IProvisioningAgent installerAgent = (IProvisioningAgent)p2Agent.getService("org.eclipse.equinox.p2.installer.agent");
	    // register the profile id to be used by the installer
		installerAgent.registerService("org.eclipse.equinox.p2.installer.profile.id", m_strTargetProfileName);
		// register this agent with the installer agent
		installerAgent.registerService(SERVICE_NAME, this);
	}

	/**
	 * initInstallRepo
	 * @param arrInstallRepoUri receives the URI of the install repository at index 0
	 */
	protected IStatus initInstallRepo(URI[] arrInstallRepoUri) {
		URI uriConfArea;
		try {
			uriConfArea = new URI(System.getProperty("osgi.configuration.area"));
		} catch (URISyntaxException e) {
			Utils.logException(e.getMessage(), e);
			return AgentUtils.error("Cannot find system property: osgi.configuration.area");
		}
		try {
			// The repository directory is a sibling of the OSGi configuration area, e.g.
			// ".../configuration/" gives ".../repository". An existing one is deleted with all its
			// contents and recreated empty on every call; null is returned on success.
			File repoDir = new File(new File(uriConfArea).getParentFile(), "repository").getCanonicalFile();
			if (repoDir.exists()) {
				if (!delete(repoDir)) {
					return AgentUtils.error("Cannot cleanup repository at " + repoDir.getAbsolutePath());
				}
			}
			if (!repoDir.mkdir())
				return AgentUtils.error("Cannot create repository directory at " + repoDir.getAbsolutePath());
			arrInstallRepoUri[0] = repoDir.toURI();  
		} catch (IOException e) {
			Utils.logException(e.getMessage(), e);
			return AgentUtils.error("Cannot create installation repository.", e);
		}		
		return null;
	}

	// Returns null on success. The base directory comes from the install root property, or "../.."
	// relative to the working directory when unset, and must exist. The profile is created only
	// when selectProfile found none, with eclipse.p2.data.area set just before to the base
	// directory joined with the profile's install folder and "p2".
	protected IStatus initSysProperties() {
    	File baseDir = null;
		try {
			baseDir = new File(System.getProperty("com.zallador.install.root", "../..")).getCanonicalFile();
		} catch (IOException e) {
			Utils.logException(e.getMessage(), e);
			return AgentUtils.error("Base directory cannot be obtained.", e);
		}
	    if (baseDir == null || (!baseDir.exists())) {
			return AgentUtils.error("Base directory cannot be obtained.");
		}
		if (profileRegistry == null) {
			return AgentUtils.error("You have to select target profile first.");
		}
	    if (targetProfile == null && profileProperties != null) {
			try {				
				System.setProperty("eclipse.p2.data.area", baseDir + "/" + profileProperties.get(IProfile.PROP_INSTALL_FOLDER) + "/p2");
				targetProfile = profileRegistry.addProfile(m_strTargetProfileName, profileProperties);
			} catch (ProvisionException e) {
				Utils.logException(e.getMessage(), e);
				return AgentUtils.error("Cannot create profile " + m_strTargetProfileName, e);
			}
	    }
	    return null;
	}
	
	@Override
	public IStatus uninstall(String iuId, String iuVersion) {
		// The IU is removed from the profile chosen by selectProfile, planned and run as install does.
		IProfile profile = profileRegistry == null ? null : profileRegistry.getProfile(m_strTargetProfileName);
		// install changes the profile through an agent of its own: isCurrent makes the registry read it again
		if (profile != null && !profileRegistry.isCurrent(profile))
			profile = profileRegistry.getProfile(m_strTargetProfileName);
		// Matches the exact id and version; everything found is removed in one request and planned
		// and executed through p2Agent's planner and engine.
		IQueryResult<IInstallableUnit> ius = profile == null ? null : profile.query(QueryUtil.createIUQuery(iuId, Version.create(iuVersion)), null);
		if (ius == null || ius.isEmpty())
			return AgentUtils.error("Cannot find " + iuId + "/" + iuVersion + " in profile " + m_strTargetProfileName);
		IPlanner planner = (IPlanner) p2Agent.getService(IPlanner.SERVICE_NAME);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		request.removeAll(ius.toUnmodifiableSet());
		ProvisioningContext context = new ProvisioningContext(p2Agent);
		IProvisioningPlan plan = planner.getProvisioningPlan(request, context, new NullProgressMonitor());
		return PlanExecutionHelper.executePlan(plan, (IEngine) p2Agent.getService(IEngine.SERVICE_NAME), context, new NullProgressMonitor());
	}

	@Override
	public IProvisioningAgentProvider getP2AgentProvider() {
		return agentProvider;
	}	
	
	@org.osgi.service.component.annotations.Reference
	public void setP2AgentProvider(IProvisioningAgentProvider agentProvider) {
		this.agentProvider = agentProvider;
	}

	@org.osgi.service.component.annotations.Reference
	public void setProvisioningCommon(IProvisioningCommon provisioningCommon) {
		this.provisioningCommon = provisioningCommon;
	}
	

	// Unbinding clears the field; install uses provisioningCommon without a check, so it needs the
	// service bound.
	public void unsetProvisioningCommon(IProvisioningCommon provisioningCommon) {
		this.provisioningCommon = null;
	}
	

	public void unsetP2AgentProvider(IProvisioningAgentProvider agentProvider) {
		this.agentProvider = null;
	}

	@org.osgi.service.component.annotations.Reference
	 public void setOSGiProfilesFactoryService(IOSGiProfilesFactory osgiFactory) {
		 this.osgiFactory = osgiFactory;
	 }
	 
	 public void unsetOSGiProfilesFactoryService(IOSGiProfilesFactory osgiFactory) {
		 this.osgiFactory = null;
	 }	 

	// Deletes a file or a whole directory tree; null throws IllegalArgumentException and a missing
	// file counts as deleted. A plain delete is tried first, which covers files and empty
	// directories; only a directory that resisted it is emptied recursively and deleted again. The
	// first entry that cannot be removed ends the call with false.
	public static boolean delete(File file) throws IOException {
		    if (file == null) {
		    	throw new IllegalArgumentException("Given file or directory to delete must not be null");
		    }
		    if (!file.exists()) {
		      return true; //we are already good
		    }
		    file = file.getCanonicalFile();
		    if (file.delete()) {
		      return true;
		    }
		    //if its a directory, recursively clean it out and try delete again
		    if (!file.isDirectory()) {
		      return false;
		    }
		    
		    if (!deleteFiles(file.listFiles())) {
		    	return false;
		    }
		    return file.delete();
	}
	
  	// Deletes each entry through delete and returns false at the first failure without trying the
  	// remaining ones.
  	public static boolean deleteFiles(File[] files) throws IOException, IllegalArgumentException {
	    int length = files.length;
	    for (int i = 0; i < length; i++) {
	      if (!delete(files[i])) {
	        return false;
	      }
	    }
	    return true;
	}
	
	public static IQueryResult<IInstallableUnit> queryIus(
			IQueryable<IInstallableUnit> queryable,
			Collection<IInstallableUnit> lstSrcIus,
			IProgressMonitor mon) {		
		// Selects every IU whose id and version both equal those of some IU in lstSrcIus, which is
		// passed as query parameter $0; no other property is compared.
		String strQ = "select(x | $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )"; //$NON-NLS-1$
		return queryable.query(QueryUtil.createQuery(strQ, lstSrcIus), mon);
	}

	// Walks all known metadata repositories. Sandbox, repository and product repositories are
	// enabled, then removed from the manager and recorded in lstDisabledReposUris. Separately, any
	// file URI whose directory does not exist is recorded but stays known, so one URI can be
	// recorded twice.
	public static void cleanProductRepos(IMetadataRepositoryManager metaManager, 
			List<URI> lstDisabledReposUris) {
			Utils.notNull(metaManager, "metaManager");
			Utils.notNull(lstDisabledReposUris, "lstDisabledReposUris");
			URI[] arruriKnownRepositories = metaManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
			for (URI uri: arruriKnownRepositories) {
				String strUri = uri.toString();	
				Utils.trace("ProvisioningAgentImpl.cleanProductRepos()" + "uri = " + strUri);			
				if (Utils.isUriSdcSandbox(strUri)	|| 
					Utils.isUriSdcRepo(strUri)		||
					isProductRepo(strUri)) {
					metaManager.setEnabled(uri, true);	
					metaManager.removeRepository(uri);
					lstDisabledReposUris.add(uri);
				}
				String strScheme = uri.getScheme();
				if (FILE.equals(strScheme)) {
					File dir = new File(uri);
					if (!dir.exists()) {
						lstDisabledReposUris.add(uri);
					}
				}
			}
	}

	// A repository counts as a product repository when its URI has the file scheme and names a
	// directory holding one of the two metadata files. Other schemes give false, while an
	// unparsable URI is logged and counted as a product repository.
	public static boolean isProductRepo(String strUri) {
		Utils.trace("ProvisioningAgentImpl.isProductRepo()" + "strUri = " + strUri);
		//@TODO find better way to find if the repo is with product IU or not
		try {
			URI uri = new URI(strUri);
			String strScheme = uri.getScheme();
			if (!FILE.equals(strScheme))
				return false;
			File dirRepo = new File(uri);
			String[] arrFiles = dirRepo.list(new FilenameFilter() {						
				@Override
				public boolean accept(File dir, String name) {
							return SAG_METADATA_XML.equalsIgnoreCase(name) || SAG_METADATA_JAR.equalsIgnoreCase(name);
						}
					});
			// File.list returns null when the path is not a readable directory, which gives false
			// here.
			return (arrFiles != null) && (arrFiles.length > 0);
		} catch (OperationCanceledException | URISyntaxException e) {
			Utils.logException(e.getMessage(), e);
			return true;
		}
	}

    // Creates or reuses a profile in its own agent under destination/p2 and installs the requested
    // features with a p2 InstallOperation. The shared manager fields are replaced by this agent's
    // managers and the repositories are appended to metadataRepositoryLocations; collectRoots
    // reads both.
    @Override
	public IStatus createP2Profile(Set<String> features, File destination, String profileName, Set<URI> repositories, IProgressMonitor monitor) throws ProvisionException {
        IProvisioningAgent profileAgent = agentProvider.createAgent(new File(destination, "p2").toURI());
        ProvisioningSession ps = new ProvisioningSession(profileAgent);
        ProvisioningContext context = new ProvisioningContext(profileAgent);
        context.setMetadataRepositories(repositories.toArray(new URI[repositories.size()]));
        context.setArtifactRepositories(repositories.toArray(new URI[repositories.size()]));
        IProfileRegistry productsProfileRegistry = (IProfileRegistry) profileAgent.getService(IProfileRegistry.SERVICE_NAME);
        if (productsProfileRegistry == null)
            throw new ProvisionException(String.format("Cannot get service '%s'",IProfileRegistry.SERVICE_NAME));
        
        metadataManager = (IMetadataRepositoryManager) profileAgent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        artifactManager = (IArtifactRepositoryManager) profileAgent.getService(IArtifactRepositoryManager.SERVICE_NAME);
        // Each repository is added and loaded in both managers. The first load failure or
        // cancellation is logged and rethrown, and repositories handled before it stay registered.
        for (URI uri : repositories) {            
            metadataRepositoryLocations.add(uri);
            metadataManager.addRepository(uri);
            artifactManager.addRepository(uri);
            try {
                metadataManager.loadRepository(uri, monitor);
                artifactManager.loadRepository(uri, monitor);
            } catch (ProvisionException | OperationCanceledException e) {
                logger.error("Cannot create p2 profile. There is a problem while adding repository " + uri.toString() + ". Reason: " + e.getMessage(), e);
                throw e;
            }
        }

        Map<String, String> properties = prepareProfileProperties(destination, profileName);
        // An existing profile keeps its own properties; prepareProfileProperties only matters for
        // a newly added one.
        IProfile productTargetProfile = productsProfileRegistry.containsProfile(profileName) ? productsProfileRegistry.getProfile(profileName)
                : productsProfileRegistry.addProfile(profileName, properties);

        Collection<IInstallableUnit> featureIus = collectRoots(productTargetProfile, parseIUsArgument(features));
        logger.info("Collected installable units: " + Arrays.toString(featureIus.toArray()));
        InstallOperation io = new InstallOperation(ps, featureIus);
        io.setProfileId(profileName);
        io.setProvisioningContext(context);
        // The resolve status is logged; the provisioning job is run whenever resolution yields one.
        IStatus resolveModal = io.resolveModal(monitor);
        logger.info("Resolving status: " + resolveModal.getMessage());
        logger.info("Resolution details: " + io.getResolutionDetails());

        ProvisioningJob job;
        job = io.getProvisioningJob(monitor);
        // No job means resolution produced nothing to run; the resolve status is returned instead.
        if (job == null)
            return resolveModal;
        IStatus status = job.runModal(monitor);
        return status;
    }

    // Profiles created here are roaming and use the destination as both install folder and cache,
    // with the configuration folder below it.
    private Map<String, String> prepareProfileProperties(File destination, String profileName) {
    	Map<String, String> properties = new HashMap<String, String>();
        String destinationPath = destination.getAbsolutePath();
        properties.put(IProfile.PROP_INSTALL_FOLDER, destinationPath);
        properties.put(IProfile.PROP_NAME, profileName);                
        properties.put(IProfile.PROP_CACHE, destinationPath);
        properties.put(IProfile.PROP_ROAMING, Boolean.TRUE.toString());
        properties.put(IProfile.PROP_CONFIGURATION_FOLDER, destinationPath + "/configuration");
        properties.put(IProfile.PROP_ENVIRONMENTS, getEnvironmentProperty());
        return properties;
    }

    // OS, window system and architecture are each included only when known, and with none known
    // the result is null. Key order follows HashMap iteration and is not fixed, e.g.
    // "osgi.os=linux,osgi.arch=x86_64,osgi.ws=gtk".
    private String getEnvironmentProperty() {
        String os = Utils.currentOS();
        String ws = Utils.currentWindowSystem();
        String arch = Utils.currentArchitecture();
        
        HashMap<String, String> values = new HashMap<String, String>();
        if (os != null)
            values.put("osgi.os", os);
        if (ws != null)
            values.put("osgi.ws", ws);
        if (arch != null)
            values.put("osgi.arch", arch);
        return values.isEmpty() ? null : toStringValues(values);
    }
    
	// Joins entries as key=value separated by commas, e.g. {osgi.os=win32} gives "osgi.os=win32";
	// an empty map gives "".
	private String toStringValues(Map<String, String> context) {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : context.entrySet()) {
			if (result.length() > 0)
				result.append(',');
			result.append(entry.getKey());
			result.append('=');
			result.append(entry.getValue());
		}
		return result.toString();
	}    
    
    
    // For each root query the latest matching IU per id is taken from the repositories. Only when
    // nothing is found there is the plain query run against the profile, without the latest
    // filter. Results go into one set, so an IU matched by several queries appears once.
    private Collection<IInstallableUnit> collectRoots(IProfile profile, List<IQuery<IInstallableUnit>> rootNames) {
        Set<IInstallableUnit> allRoots = new HashSet<IInstallableUnit>();
        for (IQuery<IInstallableUnit> rootQuery : rootNames) {
            IQueryResult<IInstallableUnit> roots = null;
            roots = collectRootIUs(QueryUtil.createLatestQuery(rootQuery));
            if ((roots == null || roots.isEmpty()) && profile != null)
                roots = profile.query(rootQuery, new NullProgressMonitor());
            if (roots != null)
                allRoots.addAll(roots.toSet());
        }
        return allRoots;
    }
    
    private IQueryResult<IInstallableUnit> collectRootIUs(IQuery<IInstallableUnit> query) {
        IProgressMonitor nullMonitor = new NullProgressMonitor();
        // With no recorded locations the whole metadata manager is queried; otherwise a compound
        // of one LocationQueryable per recorded location, each loading its repository only when
        // queried.
        return metadataRepositoryLocations.isEmpty() ? getInstallableUnits(null, query, nullMonitor) : QueryUtil.compoundQueryable(metadataRepositoryLocations.stream().map(repositoryLocation -> new LocationQueryable(repositoryLocation)).collect(Collectors.toList())).query(query, nullMonitor);
    }
    
    IQueryResult<IInstallableUnit> getInstallableUnits(URI location, IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
        Object o = null;
        try {
        	// A null location queries the metadata manager as a whole, which is itself queryable;
        	// otherwise that one repository is loaded and queried.
        	o = (location == null) ? metadataManager : metadataManager.loadRepository(location, monitor);
        } catch (ProvisionException e) {
        	// repository cannot be loaded, an empty result is returned
        }
        return o != null ? ((IQueryable<IInstallableUnit>) o).query(query, monitor) : (IQueryResult<IInstallableUnit>) Collector.<IInstallableUnit>emptyCollector();
    }
    
    // Defers loading a repository to query time by delegating to the enclosing instance's
    // getInstallableUnits, so it uses whatever metadataManager is current then. A null location
    // fails the assertion in the constructor.
    class LocationQueryable implements IQueryable<IInstallableUnit> {

        private URI location;

        public LocationQueryable(URI location) {
            this.location = location;
            Assert.isNotNull(location);
        }

        public IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query, IProgressMonitor monitor) {
            return getInstallableUnits(location, query, monitor);
        }
    }
    
    // Turns each argument into a query. "Q:GROUP" in any case selects all group IUs, and a "Q:" or
    // "q:" prefix passes the rest as a p2 query expression. Anything else is parsed as an id with
    // an optional version, exact when a version is given and any version otherwise; e.g.
    // "org.a/1.2.0" matches only 1.2.0, "org.a" every version.
    private List<IQuery<IInstallableUnit>> parseIUsArgument(Set<String> args) {
        List<IQuery<IInstallableUnit>> vnames = new ArrayList<IQuery<IInstallableUnit>>();
        for (String root: args) {
            if (root.equalsIgnoreCase(LIST_GROUPS_SHORTCUT)) {
                vnames.add(QueryUtil.createIUGroupQuery());
            } else if (root.startsWith(QUERY_SEPARATOR) || root.startsWith(QUERY_SEPARATOR_SMALL)) {
                String queryString = root.substring(2);
                vnames.add(QueryUtil.createQuery(queryString));
            } else {
                IVersionedId vId = VersionedId.parse(root);
                Version v = vId.getVersion();
                IQuery<IInstallableUnit> query = QueryUtil.createIUQuery(vId.getId(), (Version.emptyVersion.equals(v)) ? VersionRange.emptyRange : new VersionRange(v, true, v, true));
                vnames.add(query);
            }
        }
        return vnames;
    }
}
