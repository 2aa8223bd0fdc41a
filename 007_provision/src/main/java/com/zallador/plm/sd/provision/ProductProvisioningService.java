package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Service for installing, updating and uninstalling products and for managing the repositories
 * used to resolve them.
 */
public interface ProductProvisioningService {

	/**
	 * Equals the fully qualified interface name and serves as the lookup key for the service.
	 */
	public static final String SERVICE_NAME = "com.zallador.plm.sd.provision.ProductProvisioningService";
	
	/**
	 * Removes installed products.
	 * @param units units to be uninstalled.
	 * @return status of operation.
	 */
	public IStatus uninstall(Collection<IInstallableUnit> units);

	/**
	 * Installs products.
	 * @param products products to be installed.
	 * @param repositories repositories to use for resolving dependencies.
	 * @return status of operation.
	 */	
	public IStatus installBinaries(Collection<Product> products, Collection<ProductRepository> repositories);
	
	/**
	 * Checks the selection of products to install for problems.
	 * 
	 * @param repositories repositories to use
	 * @param toInstall products that are going to be installed/updated
	 * @param installed installed products
	 * @return status of operation.
	 */
	public IStatus validateSelection(
			Collection<ProductRepository> repositories,
			Collection<Product> toInstall,
			Collection<Product> installed
			);
	
	/**
	 * 
	 * @param selectedUpdates new unit as a key and old unit as a value
	 * @return IStatus
	 */
	public IStatus update(Map<IInstallableUnit, IInstallableUnit> selectedUpdates);
	
	/** returns list of installed products */
	public Collection<Product> listLocalProducts();
	
	/**
	 * Adds a repository to the set used when resolving products.
	 */
	public void addRepository(ProductRepository repo);

	public Set<ProductRepository> listRepositories();

	public void removeRepository(ProductRepository repository);

	public ProvisioningFactory getProvisioningFactory();
	
	/**
	 * @return provisioning agent
	 */
	public ProvisioningAgent getAgent();
	
	public IFileModificationHelper getFileModificationHelper();
}
