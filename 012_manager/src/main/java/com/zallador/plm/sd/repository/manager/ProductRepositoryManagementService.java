package com.zallador.plm.sd.repository.manager;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.ReleaseInfo;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.status.IResultStatus;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * Interface that declares methods for managing product repository collection and discover installations with SD
 * management
 * 
 */
public interface ProductRepositoryManagementService
{
	/**
	 * The service's fully qualified interface name, usable as a lookup key when the service is
	 * registered or found by name.
	 */
	String SERVICE_NAME = ProductRepositoryManagementService.class.getName();
	/**
	 * Finds all the installed products
	 * 
	 * @return Map of product releases with the related repository descriptors
	 */
	Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover() throws RepositoryException;

	/**
	 * Finds all the installed products
	 * 
	 * @param server
	 *            the repository server (host name) to discover
	 * @return Map of product releases with the related repository descriptors
	 */
	Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover( final String server )
			throws RepositoryException;

	/**
	 * Finds all the installed products
	 * 
	 * @param server
	 *            the host of the published repositories (URL server:port/allPublished/)
	 * @param port
	 *            the port of the published repositories
	 *
	 * @return Map of product releases with the related repository descriptors
	 */
	Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover( final String server, final int port )
			throws RepositoryException;

	/**
	 * Create an empty repository with the given product repository descriptor.
	 * 
	 * @param descriptor
	 * @return ProductRepository based on given descriptor without any data in it. The product repository will be added
	 *         to the managed collection.
	 */
	ProductRepository create( ProductRepositoryDescriptor descriptor );

	/**
	 * Similar to {@link #create(ProductRepositoryDescriptor)} but this method allows to set another platform for
	 * repository comparing to a platform which is set in descriptor.
	 * 
	 * @param descriptor
	 * @param platform
	 * @return ProductRepository based on given descriptor and request platform without any data in it. The product
	 *         repository will be added to the managed collection.
	 */
	ProductRepository create( ProductRepositoryDescriptor descriptor, String platform ) throws RepositoryException;
	/**
	 * Implementations that support loading with credentials must override this; the default always
	 * throws, so a caller gets a RepositoryException rather than a null repository.
	 */
	default ProductRepository loadRepository( ProductRepositoryDescriptor descriptor, SecurityToken token ) throws RepositoryException
	{
		throw new RepositoryException( "Default method from interface. Must be implemented" );
	}
	/**
	 * Default always throws a RepositoryException; unlike load(descriptor), it signals failure by
	 * exception and not by returning null.
	 */
	default ProductRepository loadRepository( ProductRepositoryDescriptor descriptor ) throws RepositoryException
	{
		throw new RepositoryException( "Default method from interface. Must be implemented" );
	}
	/**
	 * Default always throws a RepositoryException, so only implementations that know where the
	 * installation lives can serve this call.
	 */
	default ProductRepository loadInstallationRepository() throws RepositoryException
	{
		throw new RepositoryException( "Default method from interface. Must be implemented" );
	}

	/**
	 * Loads and returns a ProductRepository based on the given descriptor, returns null if the repository not found.
	 * This load method will fail if user's credentials are required for initialization to connect to the requested
	 * repository. In that case, no repository will be returned. Loaded product repositories will be added to the
	 * managed repository collection.
	 * 
	 * @param descriptor
	 *            Product Repository Descriptor
	 * @return ProductRepository
	 */
	ProductRepository load( ProductRepositoryDescriptor descriptor );


	/**
	 * Loads and returns a ProductRepository based on the given descriptor, returns null if the repository not found.
	 * This load method can be used if the user's credentials are required for accessing to the requested repository. In
	 * that case, the method allows to provide the credentials in a SecurityToken while loading the repository. Loaded
	 * product repositories will be added to the managed repository collection.
	 * 
	 * @param descriptor
	 *            Product Repository Descriptor
	 * @param token
	 *            Security Token
	 * @return ProductRepository
	 */
	ProductRepository load( ProductRepositoryDescriptor descriptor, SecurityToken token );

	/**
	 * @param repository
	 *            which has to be deleted
	 */
	void delete( ProductRepository repository );

	/**
	 * @param repository
	 *            which should be removed from the repository collection
	 */
	void remove( ProductRepository repository );

	/**
	 * @param repository
	 *            which should be removed from the repository collection
	 * @param deleteReference
	 *            should delete also the reference, thus the metadata and artifact repositories?
	 */
	void remove( ProductRepository repository, boolean deleteReference );

	/**
	 * List all the product repositories in collection
	 * 
	 * @return
	 */
	Collection<ProductRepository> list();

	/**
	 * Mirror P2 repositories from source to destination for .units with the given platform
	 * 
	 * @param src
	 *            Source in this case of type FILE
	 * @param dst
	 *            Destination product repository
	 * @param pl
	 *            Platform that needed to be mirrored
	 * @param units
	 *            Product units which should be mirrored
	 * @param monitor
	 *            Object which allows to monitor the process
	 * @return status of mirroring
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	IStatus mirror( ProductRepository src, ProductRepository dst, String[] pl, Collection<Product> units,
			IProgressMonitor monitor ) throws RepositoryException;

	/**
	 * Mirror P2 repositories from source to destination for .units with the given platform
	 * 
	 * @param src
	 * @param dst
	 * @param units
	 * @param monitor
	 *            which should be
	 * @return status of mirroring
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	IStatus mirror( ProductRepository src, ProductRepository dst, Collection<Product> units, IProgressMonitor monitor )
			throws RepositoryException;
	/**
	 * Mirror P2 repositories from source to destination for the given production units and language pack units
	 * @see mirror(), which can be used for a simple scenario when mirroring has to be done among *.units
	 * @param src
	 * 	Source in this case of type FILE
	 * @param dst
	 * 	Destination product repository
	 * @param units
	 * 	Product units which should be mirrored
	 * @param lpUnits
	 * 	Language pack units which should be mirrored
	 * @param monitor
	 * 	Object which allows to monitor the process
	 * @return
	 * 	status of mirroring
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	IStatus mirror( ProductRepository src, ProductRepository dst, Collection<Product> units,
			Collection<Product> lpUnits, IProgressMonitor monitor ) throws RepositoryException, ProvisionException, IOException;

	/**
	 * perform simple mirroring without any file comparison
	 * 
	 * @param src
	 *            Source
	 * @param dst
	 *            Destination
	 * @param pl
	 *            Platform of repositories which should be mirrored
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	IStatus mirrorFull( ProductRepository src, ProductRepository dst, String[] pl, IProgressMonitor monitor )
			throws RepositoryException;

	/** perform simple mirroring without any file comparison, assuming platform of source and destination is the same
	 * @param src
	 * @param dst
	 * @throws RepositoryException
	 */
	IStatus mirrorFull( ProductRepository src, ProductRepository dst, IProgressMonitor monitor ) throws RepositoryException;

	/**
	 * Full mirroring for all platforms and language packs, where destination will be found in root by security token
	 * 
	 * @param src
	 * @param token
	 * @param dst
	 * @return
	 */
	IStatus mirrorFull( ProductRepository src, SecurityToken token, ProductRepository dst );

	/**
	 * Read the .sdi file from the provided root in file system and unzip it into .sdi folder, then import all the files
	 * from .sdi folder.
	 * 
	 * @param location
	 * @param destinationRepository
	 */
	void importImage( URI location, String destinationRepository ) throws RepositoryException;

	/**
	 * Importing image using product repository descriptor
	 * 
	 * @param source
	 * @param destinationRepository
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	void importImage( ProductRepository source, String destinationRepository ) throws RepositoryException;

	/**
	 * Export an image
	 * 
	 * @param source
	 * @param products
	 *            Name of products which have to be mirrored
	 * @param platform
	 *            the platform of the image
	 * @param image
	 *            the image file to write
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	void exportImage( ProductRepository source, Collection<String> products, String platform,
			String image ) throws RepositoryException;

	/**
	 * Export an image
	 * 
	 * @param source
	 * @param products
	 *            Products which have to be mirrored
	 * @param platform
	 *            the platform of the image
	 * @param image
	 *            the image file to write
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	void exportImage( ProductRepository source, List<Product> products, String platform,
			String image ) throws RepositoryException;

	/**
	 * Export an image
	 * 
	 * @param source
	 *            Destination of choosen platform
	 * @param config
	 *            Destination configurator
	 * @param products
	 *            Products which have to be mirrored
	 * @param platform
	 *            the platform of the image
	 * @param image
	 *            the image file to write
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	void exportImage( ProductRepository source, ProductRepository config, List<Product> products,
			String platform, String image ) throws RepositoryException;

	/**
	 * List the products from the image.
	 * 
	 * @param image
	 *            Destination path to image
	 * @throws RepositoryException
	 *             identifies the exception during the operation, not status code
	 */
	@Deprecated
	List<Product> listImageProducts( File image ) throws RepositoryException;
	
	/**
	 * Returns a reader over the products inside the given image file; an IOException is thrown
	 * when the image cannot be read.
	 */
	IImageProductReader getImageReader( File image ) throws IOException;
	
	/**
	 * Checks that the products can be taken from source into dest with all their dependencies;
	 * missing ones are reported on the returned status, not thrown.
	 */
	IResultStatus validate(ProductRepository source, ProductRepository dest, Set<Product> products);
	
	/**
	 * Same dependency check as the repository variant, but the source is an image file whose
	 * products are combined with those already in dest.
	 */
	IResultStatus validate(File image, ProductRepository dest, Set<Product> products);
		
	/**
	 * Looks up the named products in the repository's own metadata and reports both names that
	 * were not found and unmet dependencies of the found products.
	 */
	IResultStatus validate(ProductRepository repository, Set<String> products, IProgressMonitor monitor);

	/**
	 * Checks that the named products exist in the image and that their requirements are met by
	 * other products in the same image.
	 */
	IResultStatus validate(File image, Set<String> products);

	/**
	 * Validate the already mirrored repository:
	 * 1. Verify the checksums of the jars and product files
	 * 2. Verify the checksums of the p2 artifacts
	 * If some checksum is wrong will return error, otherwise OK status or not applicable in case of installation repository
	 * @param productRepository
	 * @return
	 */
	@Deprecated
	IResultStatus validateRepositoryContent(ProductRepository productRepository);
	/**
	 * Same checks as the deprecated overload, but reports progress through the given monitor.
	 */
	IResultStatus validateRepositoryContent(ProductRepository productRepository, IProgressMonitor monitor);

}
