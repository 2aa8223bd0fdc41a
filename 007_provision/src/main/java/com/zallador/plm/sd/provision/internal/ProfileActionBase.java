/*
 * Sets up a p2 provisioning agent, its target profile and both repository managers for
 * provisioning actions, and offers shared helpers for repository handling and installable-unit
 * queries. A subclass builds it with a profile name and factory, then must call init before it
 * uses any protected field. init resolves the profile directory to an agent, then reads the target
 * profile and the repository managers from that same agent. The helpers work on those managers:
 * handleKnownRepos disables and later restores known repositories, loadMetaRepoAndClean and
 * unloadSrcRepo add and drop a source repository, and the query methods run p2 QL over a
 * queryable.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.ProvisioningUtil;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.FrameworkUtil;

public abstract class ProfileActionBase extends ProvisioningActionBase 
{
	protected static final String PROP_CACHE_EXTENSIONS = "org.eclipse.equinox.p2.cache.extensions";

	/**
	 * p2 QL: starts from feature-group IUs (id matching *.feature.group, group property 'true')
	 * whose id and version equal an IU in $0, then follows requirements transitively, keeping only
	 * feature groups at each step, so the walk never passes through a plain bundle IU.
	 */
	public static final String REQUIRED_FEATURE_GROUP_IUS_QUERY =
			"select(x | x.id ~= /*.feature.group/ && "
					+ "(x.properties['org.eclipse.equinox.p2.type.group'] == 'true') && $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )"
					+ ".traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu ~= rc && iu.id ~= /*.feature.group/ "
					+ "&& (iu.properties['org.eclipse.equinox.p2.type.group'] == 'true') )).flatten()})";

	/**
	 * Same start set, but the traversal follows required IUs of any kind and filters to feature
	 * groups only at the end, so a feature group reached through a non-group IU is also returned.
	 */
	public static final String REQUIRED_FEATURE_GROUP_IUS_NO_JAR_QUERY =
			"select(x | x.id ~= /*.feature.group/ && "
					+ "(x.properties['org.eclipse.equinox.p2.type.group'] == 'true') && $0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )"
					+ ".traverse(set(), _, { rqCache, parent | parent.requirements.unique(rqCache).collect(rc | select(iu | iu ~= rc  )).flatten()})"
					+ ".select(iuFin | iuFin.id ~= /*.feature.group/ "
					+ "&& (iuFin.properties['org.eclipse.equinox.p2.type.group'] == 'true'))";

	/**
	 * Matches a filter term such as (org.eclipse.update.install.features=true), with optional
	 * whitespace around the equals sign and optional quotes around true.
	 */
	Pattern m_pattFindNotInstallableIus = Pattern.compile("\\(org\\.eclipse\\.update\\.install.features[\\s]*=[\\s]*['\"]*true['\"]*\\)");


	protected IArtifactRepositoryManager artifactRepoManager;
	protected IMetadataRepositoryManager metadataRepoManager;
	/**
	 * Filled by handleKnownRepos with enable false, recording exactly the URIs it disabled so a
	 * later call with enable true re-enables only those.
	 */
	protected ArrayList<URI> disabledMetadataRepositories = new ArrayList<URI>();
	protected ArrayList<URI> disabledArtifactRepositories = new ArrayList<URI>();
	protected IProvisioningAgent targetAgent;
	/**
	 * init sets this to an empty string when the profile has no properties or lacks the key, so it
	 * is never null after init.
	 */
	protected String cacheExtensionLocations;
	protected IProfile targetProfile;
	protected String agentProfileName;
	protected ProvisioningFactoryImpl m_factory;

	public ProfileActionBase(String profileName, ProvisioningFactoryImpl factory)
	{
		super();
		this.agentProfileName = profileName;
		this.m_factory = factory;
	}

	/**
	 * The agent must be resolved first because the profile and both managers are taken from it; a
	 * missing profile directory or profile throws ProvisioningException.
	 */
	public void init() throws ProvisioningException {
		this.targetAgent = getRootAgent(this.agentProfileName);
		this.targetProfile = getTargetProfile(this.targetAgent);
		this.artifactRepoManager = Utils.safeCast(
				this.targetAgent.getService(IArtifactRepositoryManager.SERVICE_NAME), 
				IArtifactRepositoryManager.class);
		this.metadataRepoManager = Utils.safeCast(
				this.targetAgent.getService(IMetadataRepositoryManager.SERVICE_NAME), 
				IMetadataRepositoryManager.class);
		final Map<String, String> profileProperties = this.targetProfile.getProperties();
		if (profileProperties != null) {
			this.cacheExtensionLocations = profileProperties.get(PROP_CACHE_EXTENSIONS);
		}
		if (this.cacheExtensionLocations == null) {
			this.cacheExtensionLocations = "";
		}
	}


	/**
	 * With a name, it must exactly equal one of the instance profiles and is resolved under the
	 * profiles directory; if the OSGi utils throw ToolException, the name is taken as a child of
	 * osgi.install.area and must exist on disk. With null, osgi.install.area is parsed as a URI,
	 * so file:/opt/inst/ gives /opt/inst. Either way the agent is opened on the p2 subfolder, e.g.
	 * /opt/inst/p2.
	 */
	protected IProvisioningAgent getRootAgent(final String profileName) throws ProvisioningException {
		Path profileDirectory;
		IOSGiProfilesFactory profileService = this.m_factory.getCompoment().getOSGiProfileFactoryService();
		if (profileName != null)
		{
			try
			{
				IOSGiUtils osgiUtils = profileService.getOSGiUtils();
				Path profilesDir = osgiUtils.getProfilesDir().toPath();
				List<String> lstProfiles = osgiUtils.getInstanceProfiles();
				profileDirectory = lstProfiles
						.stream()
						.filter(profileName::equals)
						.map(profilesDir::resolve)
						.findFirst().orElse(null)
						;
				if (profileDirectory == null) 
				{
					throw new ProvisioningException(String.format("Cannot find profile with name '%s' in folder '%s'",
							profileName, 
							profilesDir
							));
				}
			} catch (ToolException e2)
			{
				Utils.logException(String.format("Cannot get osgi utils. Try to get profile directory by name. Reason '%s'", 
						e2.getMessage()),
						e2);
				// Unlike the null-name branch, the property string is used directly as a parent
				// path rather than parsed as a URI.
				profileDirectory = new File(FrameworkUtil.getBundle(this.getClass()).getBundleContext().getProperty("osgi.install.area"), profileName).toPath();
				if (!(Files.exists(profileDirectory))) 
				{
					throw new ProvisioningException(String.format("Cannot find profile with name '%s' in folder '%s'", 
							profileName,
							profileDirectory.toString()));
				}
			}
		}
		else
		{
			try
			{
				profileDirectory = Paths.get(new URI(FrameworkUtil.getBundle(this.getClass()).getBundleContext().getProperty("osgi.install.area")));
			} catch (URISyntaxException e)
			{
				throw new ProvisioningException(e.getMessage(), e);
			}
		}
		profileDirectory = profileDirectory.resolve("p2");
		Utils.debug(profileDirectory.toString());
		return ProvisioningUtil.getAgent(profileDirectory.toAbsolutePath().toString(), true, this.m_factory.getCompoment().getAgent());
	}

	protected IProvisioningAgent getRootAgent() throws ProvisioningException {
		return(getRootAgent(null));
	}

	protected IProfile getTargetProfile(final IProvisioningAgent p2Agent) throws ProvisioningException {
		Utils.notNull(p2Agent, "p2Agent");
		final IProfileRegistry profileRegistry = Utils.safeCast(p2Agent.getService(IProfileRegistry.SERVICE_NAME), IProfileRegistry.class);
		return readProfile(getTargetProfileName(), profileRegistry);
	}

	protected String getTargetProfileName() {
		return(ProvisioningUtil.getCurrentProfileEclipseId());
	}

	/**
	 * Checks containsProfile before getProfile and throws ProvisioningException naming the profile
	 * when absent, so callers never get null from here.
	 */
	public IProfile readProfile(final String profileName, final IProfileRegistry profileRegistry) throws ProvisioningException {
		Utils.notNull(profileRegistry, "profileRegistry");

		if (profileRegistry.containsProfile(profileName))
		{
			return(profileRegistry.getProfile(profileName));
		}
		throw new ProvisioningException(String.format("Unable to find profile with name/id '%s'.", profileName));
	}

	protected String getCurrentProfileName() throws ProvisioningException {
		return ProvisioningUtil.getCurrentProfileName(true);
	}
	
	/**
	 * With enable false, each currently enabled metadata and artifact repository is disabled,
	 * appended to the given list and traced; a second disable call finds none enabled and records
	 * nothing. With enable true, only the recorded URIs are re-enabled and both lists are cleared,
	 * so a disable/enable pair restores the earlier state.
	 */
	protected void handleKnownRepos(List<URI> disabledMetadataRepositories, List<URI> disabledArtifactRepositories, IMetadataRepositoryManager metadataRepoManager, IArtifactRepositoryManager artifactRepoManager, boolean enable) {
		if (enable) {
			for (URI repoURI: disabledMetadataRepositories) {
				metadataRepoManager.setEnabled(repoURI, true);
			}
			disabledMetadataRepositories.clear();
			for (URI repoURI: disabledArtifactRepositories) {
				artifactRepoManager.setEnabled(repoURI, true);
			}
			disabledArtifactRepositories.clear();
		} else {
			URI[] knownMetaRepositories = metadataRepoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
			Utils.trace("Enabled metadata repositories:");
			for (int i=0; i<knownMetaRepositories.length; i++) {
				URI repoURI = knownMetaRepositories[i];
				if (metadataRepoManager.isEnabled(repoURI)) {
					disabledMetadataRepositories.add(repoURI);
					metadataRepoManager.setEnabled(repoURI, false);
					Utils.trace(repoURI.toString());
				}
			}

			URI[] knownArtiRepositories = artifactRepoManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
			Utils.trace("Enabled artifact repositories:");
			for (int i=0; i<knownArtiRepositories.length; i++) {
				URI repoURI = knownArtiRepositories[i];
				if (artifactRepoManager.isEnabled(repoURI)) {
					disabledArtifactRepositories.add(repoURI);
		        	artifactRepoManager.setEnabled(repoURI, false); 
					Utils.trace(repoURI.toString());
				}
			}
		}
	}

	/**
	 * Reads ManagementFeature1, then ManagementFeature2 up to ManagementFeature99. A missing
	 * ManagementFeature1 is just skipped, but from 2 on the first missing number stops the loop:
	 * with 1, 2 and 4 set, only 1 and 2 are added; with only 2 and 3 set, both are added.
	 */
	protected void extractManagmentFeatures(Product product, List<String> lstManagementFeatures) 
	{
		String strPropName = "ManagementFeature1";
		String strManagementFeature = product.getProperty(strPropName);
		if (strManagementFeature != null)
		{
			lstManagementFeatures.add(strManagementFeature);
		}
		String strPropPrefix = strPropName.substring(0, (strPropName.length() - 1));
		for (int i=2; i < 100; i++)
		{
			strManagementFeature = product.getProperty(strPropPrefix + i);
			if (strManagementFeature == null)
			{
				break;
			}
			else
			{
				lstManagementFeatures.add(strManagementFeature);
			}
		}
	}


	/**
	 * The source repository is loaded before cleanProductRepos runs, and the loaded repository is
	 * returned. A ProvisionException or cancellation is logged and rethrown as
	 * ProvisioningException naming the source URI.
	 */
	protected IMetadataRepository loadMetaRepoAndClean(IArtifactRepositoryManager artiManager,
			IMetadataRepositoryManager metaManager, IProgressMonitor monitor, URI uriSrcRepo,
			List<URI> lstDisabledReposUris) throws ProvisioningException 
	{
		try
		{
			IMetadataRepository repoMetaSrc = metaManager.loadRepository(uriSrcRepo, monitor);
			ProvisioningUtil.cleanProductRepos(metaManager, artiManager, lstDisabledReposUris);
			Utils.trace("DeployPushArchiveToCurrentProfileAction.doRun()"
					+ "lstDisabledReposUris = " + lstDisabledReposUris);
			return repoMetaSrc;
		} catch (ProvisionException | OperationCanceledException e1)
		{
			Utils.logException(e1.getMessage(), e1);
			throw new ProvisioningException("failed to load m_fileSource artifact repository from " + uriSrcRepo.toString(), e1);
		}
	}

	/**
	 * Passes the IUs to install as $0, returning their feature groups plus every feature group
	 * they transitively require.
	 */
	protected IQueryResult<IInstallableUnit> collectRequiredFeatureGroupNOJARIus(
			IQueryable<IInstallableUnit> queryable, 
			Collection<IInstallableUnit> lstIusToInstall, 
			IProgressMonitor mon)
	{
		Collection<IInstallableUnit> lstQueries = lstIusToInstall;
		return 		queryable.query(QueryUtil.createQuery(REQUIRED_FEATURE_GROUP_IUS_NO_JAR_QUERY, lstQueries), mon);
	}


	/**
	 * Selects IUs whose id is in the collection at any version, so several versions of one id all
	 * match.
	 */
	public static IQueryResult<IInstallableUnit> queryIus(IMetadataRepository metaRepo, Collection<String> lstIuIds, IProgressMonitor mon)
	{
		String strQ = "select(x | $0.exists(srcId | srcId == x.id ) )";
		return metaRepo.query(QueryUtil.createQuery(strQ, lstIuIds), mon);
	}


	/**
	 * Each manager re-enables the URI before removing it; a URI the metadata manager still knows
	 * afterwards is only traced, not reported to the caller.
	 */
	protected void unloadSrcRepo(IArtifactRepositoryManager artiManager,
			IMetadataRepositoryManager metaManager, URI uriSrcRepo) 
	{
		artiManager.setEnabled(uriSrcRepo, true);
		artiManager.removeRepository(uriSrcRepo);

		metaManager.setEnabled(uriSrcRepo, true);
		metaManager.removeRepository(uriSrcRepo);

		if (metaManager.contains(uriSrcRepo))
		{
			Utils.trace("DeployPushArchiveToCurrentProfileAction.doRun()"
					+ "REPO NOT REMOVED: " + uriSrcRepo);
		}
	}
}
