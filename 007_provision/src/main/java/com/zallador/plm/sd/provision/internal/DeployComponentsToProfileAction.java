/*
 * Installs the features of selected products into the OSGi profiles of the product instances those
 * features target. init must run before doRun: it rejects a non-installation repository and
 * resolves the install directory, its common/runtime/bundles folder and the OSGi utilities. doRun
 * keeps products that have features and pass ProductUtils.isAlwaysInstallFeaturesFlag. It turns
 * each such product into agent features, bundle source URIs and target profile names, then calls
 * the provisioning agent once per profile and merges every returned status into one MultiStatus
 * result.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.osgi.profiles.IOSGiProfilesFactory;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.agent.impl.FeatureImpl;
import com.zallador.plm.sd.agent.unit.Feature;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.ProvisioningActionContext;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.MultiStatus;

public class DeployComponentsToProfileAction extends ProvisioningActionBase
{
	private ProductRepository installationRepository;
	ProvisioningAgent provisioningAgent;
	IOSGiUtils osgiUtils;
	File installDir;
	File bundlesDir;
	private IOSGiProfilesFactory osgiProfilesFactory;
	private Logger logger = LoggerFactory.getLogger(DeployComponentsToProfileAction.class);

	private Set<Product> selectedForInstall;

	public DeployComponentsToProfileAction(ProductRepository installationRepository, Set<Product> selectedToInstall, ProvisioningFactoryImpl factory)
	{
		this.installationRepository = installationRepository;
		// Copying requires a non-null set; later changes to the caller's set do not affect the
		// action.
		this.selectedForInstall = new HashSet<>(selectedToInstall);
		osgiProfilesFactory = factory.getCompoment().getOSGiProfileFactoryService();
		provisioningAgent = factory.getCompoment().getAgent();
	}

	@Override
	public void init(ProvisioningActionContext context) throws ProvisioningException
	{
		super.init(context);
		if(!installationRepository.isInstallationRepo())
		{
			throw new ProvisioningException("Destination repository is not installation " + installationRepository);
		}
		installDir = installationRepository.getFileLocation();
		bundlesDir = new File(installDir, "common/runtime/bundles");
		try
		{
			osgiUtils = osgiProfilesFactory.getOSGiUtils();
		}
		catch(ToolException e)
		{
			throw new ProvisioningException(e);
		}
	}

	@Override
	protected void doRun() throws ProvisioningException
	{
		logger.debug("Start execute action " + DeployComponentsToProfileAction.class.getName());
		List<Product> installableComponents = getProductsWithInstallableFeatures();
		// MultiStatus.merge raises this status's severity to the worst merged child, so the fixed
		// message does not mean every install succeeded.
		MultiStatus status = new MultiStatus(DeployComponentsToProfileAction.class.getName(), 0, "Succesfully installed", null);
		for(Product product : installableComponents)
		{
			logger.info("Installing features of component {}", product.getInternalId());
			List<URI> srcRepositories = getSourceRepositories(product);
			List<Feature> instFeatures = getAgentInstallableFetures(product);
			// A ToolException while resolving profiles ends the whole run, so products after the
			// failing one are not processed and no result is assigned.
			try
			{
				List<String> targetProfiles = getProfilesToInstallInto(product);
				for(String targetProfile : targetProfiles)
				{
					logger.info("Installing feature(s) '{}' into '{}'", instFeatures, targetProfile);
					// All features of the product are installed into each target profile, even
					// when only some of its features named that profile's product.
					status.merge(provisioningAgent.install(instFeatures, srcRepositories, targetProfile, null));
				}
			}
			catch(ToolException e)
			{
				logger.error("Cannot get product profiles", e);
				throw new ProvisioningException(e);
			}
		}
		assignResult(status);
		logger.debug("End execute action " + DeployComponentsToProfileAction.class.getName());
	}

	List<URI> getSourceRepositories(Product product)
	{
		// Each bundle repository name maps to an "eclipse" folder under bundlesDir; e.g.
		// repository "core" gives <installDir>/common/runtime/bundles/core/eclipse as a file URI.
		return ProductUtils.getAllBundleRepos(product).stream().map(repoName -> new File(bundlesDir, repoName)).map(repoDir -> new File(repoDir, "eclipse")).map(File::toURI).collect(Collectors.toList());
	}

	Set<String> getProductTargetProfiles(String productID) throws ToolException
	{
		// Profile names are collected into a set, so several instances sharing one profile yield
		// it once.
		return osgiUtils.getProductInstances(productID).stream().map(IProductInstance::getProfileName).collect(Collectors.toSet());
	}

	List<Product> getProductsWithInstallableFeatures()
	{
		return selectedForInstall.stream().filter(product -> !product.getFeatures().isEmpty()).filter(ProductUtils.isAlwaysInstallFeaturesFlag()).collect(Collectors.toList());
	}

	List<String> getProfilesToInstallInto(Product product) throws ToolException
	{
		List<String> targetProfiles = new ArrayList<>();
		Set<com.zallador.plm.sd.repository.units.Feature> features = product.getFeatures();
		for(com.zallador.plm.sd.repository.units.Feature feature : features)
		{
			Set<String> targetProducts = feature.getTargetProducts();
			for(String productID : targetProducts)
			{
				// Results are appended to a list, so a profile reached through more than one
				// feature or target id is listed each time.
				targetProfiles.addAll(getProductTargetProfiles(productID));
			}
		}
		return targetProfiles;
	}

	List<Feature> getAgentInstallableFetures(Product product)
	{
		Set<com.zallador.plm.sd.repository.units.Feature> features = product.getFeatures();
		List<Feature> mappedFeatures = new ArrayList<>();
		for(com.zallador.plm.sd.repository.units.Feature feature : features)
		{
			// Only the id and version carry over to the agent feature.
			mappedFeatures.add(new FeatureImpl(feature.getId(), feature.getVersion()));
		}
		return mappedFeatures;
	}
}
