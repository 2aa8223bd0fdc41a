/*
 * Removes the management features of a set of products from the target p2 profile. doRun takes the
 * root agent and target profile and calls handleKnownRepos with false. It appends four default
 * bundle repositories to the profile's cache extension locations and loads the target folder as a
 * metadata repository. It resolves the feature groups to remove, from that repository or else from
 * the installed profile, and hands them to uninstallWithOperation, which plans and executes the
 * removal with p2's planner and engine. Each of doRun's three outcomes calls handleKnownRepos with
 * true before assigning its status.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.provisional.p2.director.PlanExecutionHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 *
 * Uninstalls the management features of the given products from the target profile
 *
 *
 */
public class UninstallFromProfileAction extends ProfileActionBase {

	/**
	 * Starts as the profile's cache extensions property, becomes that value joined by '|' with the
	 * default repository URIs, and is written back to the profile by uninstallWithOperation.
	 */
	private String m_cacheExtensionLocations;
	private IProfile m_targetProfile;
	private IProvisioningAgent m_targetAgent;

	/**
	 * Copy of the constructor's products, with null kept as null; doRun iterates it, so it must be
	 * non-null by the time the action runs.
	 */
	private Collection<Product> m_products;

	File m_fileTarget;
	protected IArtifactRepositoryManager m_artifactRepoManager;
	protected IMetadataRepositoryManager m_metadataRepoManager;

	/**
	 * The same two lists go to the handleKnownRepos call with false before the uninstall and to
	 * the call with true after it.
	 */
	protected ArrayList<URI> m_disabledMetadataRepositories;
	protected ArrayList<URI> m_disabledArtifactRepositories;

	/**
	 *
	 * @param products
	 *            Collection of the products being removed
	 * @param fileTarget
	 *            File instance of the target folder of an SD Install target
	 * @param factory
	 *            the provisioning factory
	 */
	public UninstallFromProfileAction(Collection<Product> products, File fileTarget, ProvisioningFactoryImpl factory) {
		super(null, factory);

		m_products = products != null ? new HashSet<Product>(products) : products;
		m_fileTarget = fileTarget;
		m_disabledMetadataRepositories = new ArrayList<URI>();
		m_disabledArtifactRepositories = new ArrayList<URI>();
	}

	@Override
	protected void doRun() throws ProvisioningException {
		Utils.trace("UninstallFromProfileAction.doRun()BEGIN");
		// The agent and profile are set here rather than in the constructor;
		// uninstallWithOperation reads both fields, so it depends on this step having run.
		m_targetAgent = getRootAgent();
		m_targetProfile = getTargetProfile(m_targetAgent);

		m_artifactRepoManager = Utils.safeCast(m_targetAgent.getService(IArtifactRepositoryManager.SERVICE_NAME), IArtifactRepositoryManager.class);
		m_metadataRepoManager = Utils.safeCast(m_targetAgent.getService(IMetadataRepositoryManager.SERVICE_NAME), IMetadataRepositoryManager.class);

		IProgressMonitor monitor = new NullProgressMonitor();

		// Known repositories are handled with false before the uninstall and again with true after
		// a planned uninstall or an early return.
		this.handleKnownRepos(m_disabledMetadataRepositories, m_disabledArtifactRepositories, m_metadataRepoManager,
				m_artifactRepoManager, false);

		Map<String, String> profileProperties = m_targetProfile.getProperties();
		if (profileProperties != null) {
			m_cacheExtensionLocations = profileProperties.get(PROP_CACHE_EXTENSIONS);
		}

		StringBuilder mCacheExtensionLocationsBuilder = new StringBuilder();
		if (m_cacheExtensionLocations != null) {
			mCacheExtensionLocationsBuilder.append(m_cacheExtensionLocations);
		}
		File dirCommonRuntimeBundles = new File(m_fileTarget, "common/runtime/bundles");
		ArrayList<URI> lstSrcRepos = new ArrayList<URI>();
		List<String> lststrManagementFeatures = new ArrayList<String>();
		for (Product product : m_products) {
			extractManagmentFeatures(product, lststrManagementFeatures);
		}
		// The target folder is the only source repository; it is loaded here and later given to
		// the plan context.
		URI uriSrcRepo = m_fileTarget.toURI();
		lstSrcRepos.add(uriSrcRepo);
		ArrayList<URI> lstHardcodedRepoUris = new ArrayList<URI>();
		getDefaultRepos(lstHardcodedRepoUris, dirCommonRuntimeBundles);
		for (URI uriRepo : lstHardcodedRepoUris) {
			// Example: an existing value A yields A|u1|u2|u3|u4 for the four default URIs; with no
			// existing value, the separator is skipped before u1.
			if (mCacheExtensionLocationsBuilder.length() > 0) {
				mCacheExtensionLocationsBuilder.append('|');
			}
			mCacheExtensionLocationsBuilder.append(uriRepo.toString());
		}
		m_cacheExtensionLocations = mCacheExtensionLocationsBuilder.toString();
		IMetadataRepository repoMetaSrc = loadMetaRepoAndClean(this.m_artifactRepoManager, this.m_metadataRepoManager,
				monitor, uriSrcRepo, lstSrcRepos);
		HashSet<IInstallableUnit> hsManagementSpmPluginsIus = new HashSet<IInstallableUnit>();
		// An id not ending in .group, such as x, becomes x.feature.group and is looked up among
		// installed units. Ids that already end in .group are not queried here.
		for (String featureId : lststrManagementFeatures) {
			if (!featureId.endsWith(".group")) {
				featureId = featureId + ".feature.group";
				IQueryResult<IInstallableUnit> query = m_targetProfile.query(QueryUtil.createIUQuery(featureId),
						monitor);
				if (!query.isEmpty()) {
					hsManagementSpmPluginsIus.addAll(query.toSet());
				}
			}

		}
		Collection<IInstallableUnit> lstIusToUninstall = this.queryIus(repoMetaSrc, lststrManagementFeatures, monitor)
				.toUnmodifiableSet();
		// The source repository result wins; the installed groups found above are used only when
		// it finds nothing.
		if (lstIusToUninstall.isEmpty()) {
			lstIusToUninstall = hsManagementSpmPluginsIus;
		}
		// Features named but none resolved gives a WARNING; no features named at all gives OK with
		// a warning log; otherwise the uninstall runs.
		if (lstIusToUninstall.isEmpty() && !lststrManagementFeatures.isEmpty()) {
			String strMessage = "Haven't found features to uninstall";
			Utils.trace("UninstallFromProfileAction.doRun()FINISHED BAD ERROR: " + strMessage);

			ResultStatus stat = new ResultStatus(IStatus.WARNING, strMessage);
			this.handleKnownRepos(m_disabledMetadataRepositories, m_disabledArtifactRepositories,
					m_metadataRepoManager, m_artifactRepoManager, true);

			assignResult(stat);
			return;
		} else if (lststrManagementFeatures.isEmpty()) {
			String msg = "There are no management features to uninstall";
			Utils.warn(msg);
			this.handleKnownRepos(m_disabledMetadataRepositories, m_disabledArtifactRepositories,
					m_metadataRepoManager, m_artifactRepoManager, true);
			assignResult(new ResultStatus(IStatus.OK, msg));
			return;
		} else {
			Utils.trace("UninstallFromProfileAction.doRun()Creating an operation toUninstall = " + lstIusToUninstall);
			HashSet<IInstallableUnit> hsIusToUninstallUpgrade = new HashSet<IInstallableUnit>();
			// The target folder repository is unloaded from both managers before planning, while
			// its URI still reaches the plan context through lstSrcRepos.
			unloadSrcRepo(this.m_artifactRepoManager, this.m_metadataRepoManager, uriSrcRepo);
			unloadSrcRepo(this.m_artifactRepoManager, this.m_metadataRepoManager, m_fileTarget.toURI());
			IStatus stat = this.uninstallWithOperation(lstSrcRepos, lstIusToUninstall, hsIusToUninstallUpgrade,
					monitor);
			Utils.trace("UninstallFromProfileAction.doRun() uninstallWithOperation lstIusToUninstall stat = " + stat);

			Utils.dumpStatus(stat);
			this.handleKnownRepos(m_disabledMetadataRepositories, m_disabledArtifactRepositories,
					m_metadataRepoManager, m_artifactRepoManager, true);
			if (!stat.isOK()) {
				assignResult(stat);
				return;
			}
			assignResult(stat);
		}
		Utils.trace("DeployPushArchiveToCurrentProfileAction.doRun()FINISHED");

	}

	/**
	 * Plans and executes the removal of the given group units from the target profile and returns
	 * the execution status. It needs m_targetAgent, m_targetProfile and m_cacheExtensionLocations,
	 * which doRun sets.
	 */
	public IStatus uninstallWithOperation(List<URI> lstSrcRepoUris, Collection<IInstallableUnit> lstIusToUninstall,
			Set<IInstallableUnit> hsIusToUninstallUpgrade, IProgressMonitor monitor) {
		Utils.trace("UninstallFromProfileAction.uninstallWithOperation()lstIusToUninstall = " + lstIusToUninstall);
		String strTargetProfileName = this.getTargetProfileName();
		IProvisioningAgent mInstallerAgent = (IProvisioningAgent) m_targetAgent
				.getService("org.eclipse.equinox.p2.installer.agent");
		// Registers the target profile name on the installer agent under the profile id key before
		// any planning.
		mInstallerAgent.registerService("org.eclipse.equinox.p2.installer.profile.id", strTargetProfileName);
		Utils.trace("UninstallFromProfileAction.doRun()lstSrcRepos =" + lstSrcRepoUris);
		IProfileRegistry profileRegistry = Utils
				.safeCast(m_targetAgent.getService(IProfileRegistry.SERVICE_NAME), IProfileRegistry.class);
		try {
			// A profile that is not current, or an IllegalStateException from this check, is only
			// traced or logged; planning continues either way.
			if (!profileRegistry.isCurrent(m_targetProfile)) {
				Utils.trace("UninstallFromProfileAction.doRun() target profile is not current -> " + m_targetProfile);

			}
		} catch (IllegalStateException e) {
			Utils.logException("Cannot perform provisioning operations - target profile is missing or locked.", e);
		}

		IPlanner planner = (IPlanner) m_targetAgent.getService(IPlanner.SERVICE_NAME);
		IEngine engine = (IEngine) m_targetAgent.getService(IEngine.SERVICE_NAME);

		IProfileChangeRequest request = planner.createChangeRequest(m_targetProfile);
		// A null value removes the property; after doRun the field always holds at least the
		// default URIs, so that run takes the set branch.
		if (m_cacheExtensionLocations == null) {
			request.removeProfileProperty(PROP_CACHE_EXTENSIONS);
		} else {
			request.setProfileProperty(PROP_CACHE_EXTENSIONS, m_cacheExtensionLocations);
		}

		// force no roaming
		request.setProfileProperty(IProfile.PROP_ROAMING, Boolean.FALSE.toString());
		ProvisioningContext context = new ProvisioningContext(m_targetAgent);
		context.setMetadataRepositories(new URI[0]);
		context.setArtifactRepositories(new URI[0]);

		// the context used for the plan only sees the source repositories
		context = new ProvisioningContext(m_targetAgent);
		// The same URIs serve as both the metadata and the artifact repositories that the plan may
		// use.
		URI[] arruriSrcRepositories = lstSrcRepoUris.toArray(new URI[lstSrcRepoUris.size()]);
		context.setMetadataRepositories(arruriSrcRepositories);
		context.setArtifactRepositories(arruriSrcRepositories);
		IQueryResult<IInstallableUnit> qresAllInstalledGroups = m_targetProfile
				.query(QueryUtil.createIUGroupQuery(), null);
		Set<IInstallableUnit> setAllInstalledGroups = qresAllInstalledGroups.toSet();
		Utils.trace("UninstallFromProfileAction.uninstallWithOperation()setAllInstalledIus = " + setAllInstalledGroups);
		ArrayList<IInstallableUnit> lstAllIusToUninstall = new ArrayList<IInstallableUnit>();

		// Only units whose group type property is "true" and which are currently installed as
		// groups go into the request; any other unit in the collection is dropped without notice.
		for (IInstallableUnit iu : lstIusToUninstall) {
			String strGroupProp = iu.getProperty(QueryUtil.PROP_TYPE_GROUP);
			if (strGroupProp != null && strGroupProp.trim().equals("true")) {
				if (setAllInstalledGroups.contains(iu)) {// to avoid trying to remove non-installed features
					lstAllIusToUninstall.add(iu);
				}

			}
		}
		request.removeAll(lstAllIusToUninstall);
		IProvisioningPlan result2 = planner.getProvisioningPlan(request, context, new NullProgressMonitor());

		IStatus stat = PlanExecutionHelper.executePlan(result2, engine, context, new NullProgressMonitor());
		Utils.trace("UninstallFromProfileAction.uninstallWithOperation()PlanExecutionHelper.executePlan stat:" + stat);
		Utils.dumpStatus(stat);
		if (!stat.isOK()) {
			return stat;
		}

		return stat;
	}

	/**
	 * Appends four URIs under the given bundles folder, in the order ext, spm, sd, sagprov, each
	 * followed by /eclipse; for target T the first is T/common/runtime/bundles/ext/eclipse.
	 */
	public void getDefaultRepos(List<URI> lstSrcRepos, File dirCommonRuntimeBundles) {
		lstSrcRepos.add(new File(dirCommonRuntimeBundles, "ext/eclipse").toURI());
		lstSrcRepos.add(new File(dirCommonRuntimeBundles, "spm/eclipse").toURI());
		lstSrcRepos.add(new File(dirCommonRuntimeBundles, "sd/eclipse").toURI());
		lstSrcRepos.add(new File(dirCommonRuntimeBundles, "sagprov/eclipse").toURI());
	}

}
