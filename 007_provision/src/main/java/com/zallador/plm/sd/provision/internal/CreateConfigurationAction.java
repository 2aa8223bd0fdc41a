/*
 * Builds installer configuration archives for a set of products and places the combined archive in
 * the SPM inbound templates folder under the install root. For each product it reads the saved
 * configuration properties. It then either prepares a product-specific configuration or folds the
 * properties into an update configuration for the product's container, and afterwards prepares one
 * "-update" configuration per container. When the shared ProductsConfigurationsFactory reports
 * prepared products, the factory fills a timestamped copy of ProductsConfigurations.zip. Scratch
 * subdirectories are then cleared, the copy is moved to the deploy folder, and the factory's
 * statuses become the result.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.ProvisioningUtil;
import com.zallador.plm.sd.provision.internal.data.ProductsConfigurationsFactory;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * ConfigurationsInstaller action.
 * 
 *
 */
public class CreateConfigurationAction extends ProvisioningActionBase {
	
	private static final String CONTAINER_PRODUCT_ID = "containerProductId";
	private static final String UPDATE_TEMPLATE_SUFFIX = "-update";

	 private static final String NO_PRODUCTS_TO_CONFIGURE = "There are no products to configure.";
	
    private Set<Product> products;
    
    private static final String PRODUCTS_CONFIGURATIONS = "ProductsConfigurations";
    private static final String SPM_DEPLOY_DIR = "profiles/SPM/templates/inbound";
	private static final String ZIP_EXT = ".zip";
	private static final String INSTALL_CONFIGURATIONS_DIR = "install/configurations/";
	
    /**
     * Static, so each constructor call and each setProductsConfigurationsFactory call replaces the
     * factory used by all instances; the last assignment before doRun is the one used.
     */
    private static ProductsConfigurationsFactory configurationsFactory;
    private static IInstallerAccess installerAccess;
    private Logger logger;
    
    /**
     * CreateConfigurationAction Constructor.
     * @param Set<Product> products The products to be configured
     * @param productProvisioningServiceImpl productProvisioningService
     * @param IProgressMonitor monitor
     */
    public CreateConfigurationAction(Set<Product> products,
    		ProductProvisioningServiceImpl productProvisioningService, 
    		IProgressMonitor monitor) throws ProvisioningException {
    	super();
    	// The set is copied so later changes to the caller's set do not change which products are
    	// configured; null stays null.
    	this.products = products != null ? new HashSet<>(products) : products;
    	logger = LoggerFactory.getLogger(CreateConfigurationAction.class);
    	try {
			configurationsFactory = ProductsConfigurationsFactory.getInstance(
				productProvisioningService.getInstallerTools().getTools(),  
				productProvisioningService.getInstallerTools().getVarsSubstitute());
		} catch (ToolException e) {
			throw new ProvisioningException(e);
		}
    	installerAccess = productProvisioningService.getInstallerService().getInstallerAccess(); 	
    }
    
	@Override
	protected void doRun() throws ProvisioningException {
		String installRoot = ProvisioningUtil.getInstallRoot();
		File installRootDir = new File(installRoot);
		File configurationsDir = new File(installRootDir, INSTALL_CONFIGURATIONS_DIR);
		Map<String, Properties> updateInstancesConfigurations = new HashMap<>();
		//create temp configuration
		for (Product p : products) {
			String productName = p.getProductName();
			Properties productProperties = getProductConfiguration(productName);
			
			String containerProductId = p.getProperty(CONTAINER_PRODUCT_ID);
			if (containerProductId != null && !containerProductId.trim().isEmpty()) {
				// Each container gets an entry even when the product has no properties, so its
				// "-update" configuration is still prepared below, possibly from empty properties.
				updateInstancesConfigurations.putIfAbsent(containerProductId, new Properties());
				if (!productProperties.isEmpty()) {
					Properties containerProductProps = updateInstancesConfigurations.get(containerProductId);
					// An absent key is copied, an equal value is left as is, and a different value
					// is appended after a comma. For example, existing "a" and new "b" give "a,b",
					// while "a" and "a" stay "a".
					for (Entry<Object, Object> e: productProperties.entrySet()) {
						String key = (String) e.getKey(), value = (String) e.getValue();
						String propValue = containerProductProps.getProperty(key);
						if (propValue == null) {
							containerProductProps.setProperty(key, value);
						} else if (!value.equals(propValue)) {
							containerProductProps.setProperty(key, (propValue + "," + value));
						}
					}
				}
				File updateTemplateFile = new File(configurationsDir, containerProductId + UPDATE_TEMPLATE_SUFFIX + ZIP_EXT);
				// The merge above happens before this check, so a product that still gets its own
				// configuration below also adds to its container's update configuration.
				if (isEligibleForUpdateConfiguration(p, updateTemplateFile)) {
					continue;
				}
			}
			configurationsFactory.prepareConfiguration(productName, productProperties, configurationsDir);
		}
		//prepare update configurations for all container products
		for (Entry<String, Properties> containerProduct: updateInstancesConfigurations.entrySet()) {
			String containerProductId = containerProduct.getKey();
			logger.info("Prepare configuration for: " + containerProductId);
			configurationsFactory.prepareConfiguration(containerProductId + UPDATE_TEMPLATE_SUFFIX, containerProduct.getValue(), configurationsDir);
		}
		
		// When nothing was prepared, the run ends with an OK status carrying a message, without
		// touching any zip or the deploy folder.
		if (configurationsFactory.getSuccessfullyPreparedProducts().isEmpty()) {
			//no products to configure - stop this action
			assignResult(new Status(IStatus.OK, "com.zallador.plm.sd.platform.repository",NO_PRODUCTS_TO_CONFIGURE));
			return;
		}
		
		
		File allConfigurationsZipFile = new File(configurationsDir, PRODUCTS_CONFIGURATIONS + ZIP_EXT);
		File allConfigurationsTempZipFile;
		try {
			// Work proceeds on a copy whose name inserts the current time in milliseconds after
			// "ProductsConfigurations", e.g. ProductsConfigurations.zip becomes
			// ProductsConfigurations<millis>.zip; a file already holding that name is overwritten.
			allConfigurationsTempZipFile = Files.copy(allConfigurationsZipFile.toPath(),
			                                          new File(allConfigurationsZipFile.getAbsolutePath()
			                                          .replace(PRODUCTS_CONFIGURATIONS, PRODUCTS_CONFIGURATIONS + System.currentTimeMillis())).toPath(),
			                                          StandardCopyOption.REPLACE_EXISTING).toFile();
		} catch (IOException e) {
			throw new ProvisioningException(String.format("Exception while trying to create temp configuration zip file. Reason: %s", e.getMessage()));
		}
		

		configurationsFactory.copyFilesToMainConfiguration(allConfigurationsTempZipFile);
		
		
		//cleanup temp directories
		
		File[] tempFiles = configurationsDir.listFiles();
		// listFiles returns null when the path is not a readable directory, hence the check. Only
		// subdirectories are passed to Utils.deleteAllInDir; plain files such as the timestamped
		// zip are left for the copy below.
		if (tempFiles != null) {
			for (File f : tempFiles) {
				if (f.isDirectory()) {
					Utils.deleteAllInDir(f);
				}
			}
		}
		
		//prepare deploy folder
		File spmDeployDir = new File(installRootDir, SPM_DEPLOY_DIR);
		// mkdirs returns false when the folder already exists, so success is judged by exists()
		// afterwards instead.
		spmDeployDir.mkdirs();
		if (!spmDeployDir.exists()) {
			throw new ProvisioningException("Cannot create SPM deploy folder!");
		}
		//copy configuration ZIP
		try {
			Files.copy(allConfigurationsTempZipFile.toPath()
					, spmDeployDir.toPath().resolve(allConfigurationsTempZipFile.getName())
					, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ProvisioningException(String.format("Cannot copy configuration file into the SPM deploy folder!. Reason: %s", e.getMessage()));
		}
		// The timestamped copy is deleted only after it has been copied into the deploy folder
		// under the same name.
		FileUtils.deleteFile(allConfigurationsTempZipFile);
			
		//parse the status for the ConfigurationsFactory and set the result
			
		IStatus multiStatus = configurationsFactory.getConfigurationsStatuses();
		assignResult(multiStatus);
	}
	
	public ProductsConfigurationsFactory getProductsConfigurationsFactory() {
		return configurationsFactory;
	}
	
	public void setProductsConfigurationsFactory(ProductsConfigurationsFactory productsConfigurationsFactory) {
		CreateConfigurationAction.configurationsFactory = productsConfigurationsFactory;
	}
	
	
	/**
	 * Reads the product's saved configuration through the installer persistence API; an
	 * InstallerPersistException becomes a ProvisioningException that carries only its message.
	 */
	private Properties getProductConfiguration(String productName) throws ProvisioningException {
		try {
			Properties productProperties = installerAccess.getInstallerPersist().getProductConfiguration(productName);	
		    return productProperties;
		} catch (InstallerPersistException e) {
			throw new ProvisioningException(String.format("Cannot get products configurations from Installer API. Reason: %s",e.getMessage()));
		}
	}

	/**
	 * True only when the product is not of provisioning configuration type and the container's
	 * update template exists. A missing template is logged, and the product then falls back to its
	 * own configuration.
	 */
	private boolean isEligibleForUpdateConfiguration(Product p, File updateTemplate) {
		if (!p.isProvisioningConfigurationType()) {
			if (updateTemplate.exists()) {
				return true;
			} else {
				logger.error(updateTemplate.getAbsolutePath()
						+ " is missing and it will be impossible to add the properties to the update template configuration. A product-specific template configuration will be used.");
			}
		}
		return false;
	}
}
