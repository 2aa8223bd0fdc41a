package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SecurityToken;
import com.wm.distman.install.ProvisioningException;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Client context for all the provisioning operations
 *
 */
public interface ProvisioningClient {

	/**
	 * connects to an endpoint. once connected a session object can be created.
	 * @param endpoint
	 * @param accessToken
	 * @return a connected {@link ProvisioningConnection}
	 * @throws ProvisioningException
	 */
	public ProvisioningConnection connect(ProvisioningEndpoint endpoint, SecurityToken accessToken) throws ProvisioningException;
	
	/**
	 * Starts a provisioning session within the given connection.
	 * @param connection
	 * @return the started {@link ProvisioningSession}
	 * @throws ProvisioningException
	 */
	public ProvisioningSession begin(ProvisioningConnection connection) throws ProvisioningException;

	/**
	 * Returns products to select from the given repositories for the target; the monitor reports
	 * progress.
	 */
	public Collection<Product> findProductsToBeSelected(Collection<Product> products, Collection<ProductRepository> repositories,
			ProductRepository target, IProgressMonitor monitor);

	
}
