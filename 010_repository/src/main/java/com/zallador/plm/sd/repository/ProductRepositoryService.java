/*
 * Declares the entry points for getting ProductRepository instances: creating new ones, loading
 * existing ones by location or descriptor with a SecurityToken and progress monitor, building
 * descriptors, removing repositories, and merging products from several sources into a target for
 * a platform.
 */
package com.zallador.plm.sd.repository;

import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SecurityToken;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * OSGi service that creates, loads and removes product repositories and merges products between
 * them.
 */
public interface ProductRepositoryService {

	ProductRepository create(URI location, String name, Map<String, String> properties) throws RepositoryException;

	ProductRepository create(ProductRepositoryDescriptor descriptor) throws RepositoryException;

	ProductRepository load(URI location, String name, SecurityToken access, IProgressMonitor monitor)
			throws RepositoryException;

	/**
	 * Same as the four-argument load but with an explicit platform; the descriptor form carries
	 * the platform in ProductRepositoryDescriptor.getPlatform instead.
	 */
	ProductRepository load(URI location, String platform, String name, SecurityToken access,
			IProgressMonitor monitor) throws RepositoryException;

	ProductRepository load(ProductRepositoryDescriptor descriptor, SecurityToken access, IProgressMonitor monitor)
			throws RepositoryException;

	/**
	 * Loads the repository of an installation directory.
	 */
	ProductRepository loadSAG(File location, String name, IProgressMonitor monitor) throws RepositoryException;

	ProductRepositoryDescriptor createDescriptor(String name, URI location, Map<String, String> properties)
			throws RepositoryException;

	/**
	 * Unlike the overload without a platform, this one also declares IOException and
	 * URISyntaxException.
	 */
	ProductRepositoryDescriptor createDescriptor(String name, URI location, String platform,
			Map<String, String> properties) throws RepositoryException, IOException, URISyntaxException;

	void remove(URI location, boolean delete);

	void remove(ProductRepository repository, boolean delete);

	/**
	 * The target and targetPlatform are explicit here, while ProductRepository.merge is called on
	 * the target itself.
	 */
	IStatus mergeProducts(Collection<ProductRepository> lstSources, Collection<Product> lstProducts,
			ProductRepository target, String targetPlatform, IProgressMonitor progress) throws ProvisionException;
}
