/*
 * Works out which required products are missing, for products that come from a repository pair, a
 * single repository or an image file. Each validate overload gathers the products that can satisfy
 * requirements, from repositories, the provisioning query or the manager's image reader. It
 * returns a ResultStatus carrying the set of missing names. For the image-based checks,
 * validateRequirements follows each product's requirement names transitively through a
 * name-to-product map. Missing dependencies are reported in the missing set while the severity
 * stays OK; ERROR is used only for absent inputs or a failed image read.
 */
package com.zallador.plm.sd.repository.manager.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StreamUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.status.ResultStatus;
import com.zallador.plm.status.IResultStatus;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class DependenciesValidator
{
	private static final Logger log = LoggerFactory.getLogger( DependenciesValidator.class );
	private ProductRepositoryManagementServiceImpl productRepositoryManager;
	private IProvisioningCommon provisioningCommon;

	public DependenciesValidator( final ProductRepositoryManagementServiceImpl productRepositoryManager,
			IProvisioningCommon provisioningCommon )
	{
		this.productRepositoryManager = productRepositoryManager;
		this.provisioningCommon = provisioningCommon;
	}
	
	public IResultStatus validate( ProductRepository source, ProductRepository destination, Set<Product> prods )
	{
		// Returned unchanged, with no missing set, when prods is null or empty.
		ResultStatus<IInstallableUnit> result = new ResultStatus<IInstallableUnit>( IStatus.OK,
				"There are no missing dependencies." );

		if ( CollectionUtils.isNullOrEmpty( prods ) )
		{
			return result;
		}

		Set<String> missingDependencies = null;

		if ( source != null && destination != null )
		{
			// The dependency check itself is delegated to the destination repository, with the
			// source and the requested products.
			missingDependencies = destination.validateDependencies( source, prods );
		}
		else
		{
			result = new ResultStatus<IInstallableUnit>( IStatus.ERROR,
					"Source and/or destination repository is not provided!" );
		}

		// When source or destination is null, the ERROR status receives a null missing set.
		result.setMissingDependencies( missingDependencies );
		return result;
	}
	
	public IResultStatus validate( ProductRepository repository, Set<String> products, IProgressMonitor monitor )
	{
		// The entry's key holds the units the query found, which are turned into products below;
		// its value is added directly to the missing set.
		AbstractMap.SimpleEntry<Set<IInstallableUnit>, Set<String>> resultQuery = this.provisioningCommon
				.queryProducts(repository.getMetadataRepository(), products, monitor);

		Set<Product> foundProducts = resultQuery.getKey().stream()
				.map(repository::getProductFromIU)
				.collect(Collectors.toSet());

		Set<String> missingProducts = new HashSet<>();
		// The same repository is passed as both source and destination of the dependency check.
		missingProducts.addAll(repository.validateDependencies(repository, foundProducts));
		missingProducts.addAll(resultQuery.getValue());
		
		ResultStatus<IInstallableUnit> result = new ResultStatus<IInstallableUnit>( IStatus.OK,
				"There are no missing dependencies." );
		result.setMissingDependencies(missingProducts);

		return result;
	}

	public IResultStatus validate( final File image, final Set<String> requestedProducts )
	{
		if ( FileUtils.isNullOrDoesntExist( image ) )
		{
			// Prevent a crash when a wrong path to the sdi file is provided
			return new ResultStatus<IInstallableUnit>( IStatus.ERROR,
					"Given image file " + image + " does not exists" );
		}
		
		// check if all platform dependencies are fulfiled inside image productIds
		Set<String> mappedProducts = requestedProducts.stream().map( StreamUtils.mapToProductId() ).collect( Collectors.toSet() );
		Set<Product> imageProducts;
		try
		{
			// Copied into a new set, so the removals and lookups below leave the image reader's
			// collection untouched.
			imageProducts = new HashSet<Product>( productRepositoryManager.getImageReader( image ).getAllProducts() );
		}
		catch (IOException e)
		{
			String errorMsg = "Error occurs while retrieving products from image! "+e.getMessage();
			log.error( errorMsg, e );
			return new ResultStatus<Product>( IStatus.ERROR, errorMsg );
		}

		Set<String> missingProducts = new HashSet<>();
		Set<Product> availableProducts = new HashSet<>();
		for ( Product imageProduct: imageProducts )
		{
			String prodId = imageProduct.getInternalId();
			// remove both tests for the id and consumes it. For requested ids {A, B} and an image
			// holding only A, A becomes available and B is left as missing. A second image product
			// with id A is not added again.
			if ( mappedProducts.remove( prodId ) )
			{
				availableProducts.add( imageProduct );
			} 
		}
		missingProducts.addAll( mappedProducts );
		// Missing products in image are all products which are not found in image by ID, but possibly might be found by requirements
		// as product could depend on some product from installation image, which is still not possible to check in current binary implementation
		missingProducts.addAll( validateRequirements( availableProducts, imageProducts ) );
		ResultStatus<Product> status = new ResultStatus<Product>( IStatus.OK, "There are no missing dependencies" );
		status.setMissingDependencies( missingProducts );
		return status;
	}
	
	public IResultStatus validate( final File image, ProductRepository dest, Set<Product> units )
	{
		ResultStatus<?> status = new ResultStatus<Product>( IStatus.OK, "There are no missing dependencies." );
		
		if ( CollectionUtils.isNullOrEmpty( units ) )
		{
			return status;
		}

		if ( !FileUtils.isNullOrDoesntExist( image ) && dest != null )
		{
			// Image products are added to the set returned by the destination, so a requirement
			// can be met by either the installation or the image.
			Set<Product> productsInImageAndInstallation = dest.getProducts();
			try
			{
				productsInImageAndInstallation.addAll( productRepositoryManager.getImageReader( image ).getAllProducts() );
			}
			catch (IOException e)
			{
				String errorMsg = "Error occurs while retrieving products from image!\n" + e.getMessage();
				log.error( errorMsg, e );
				return new ResultStatus<Product>( IStatus.ERROR, errorMsg );
			}

			// Only the requirements of units are checked; the units themselves need not be in the
			// combined set.
			Set<String> missingDependencies = validateRequirements( units, productsInImageAndInstallation );
			status.setMissingDependencies( missingDependencies );
		}
		else
		{
			return new ResultStatus<Product>( IStatus.ERROR,
					"Source and/or destination repository is not provided!" );
		}

		return status;
	}
	
	private Set<String> validateRequirements( Set<Product> productsToValidate, Set<Product> availableProducts )
	{
		Map<String, Product> productsMap = new HashMap<>();
		// Keyed by product name; when two products share a name, the one met later in iteration
		// wins.
		productsMap.putAll( availableProducts.stream().collect(
				Collectors.toMap( Product::getProductName, Function.identity(), ( oldValue, newValue ) -> newValue ) ) );
		
		Set<String> missingDependencies = new HashSet<>();
		
		for ( Product p: productsToValidate )
		{
			// A fresh processed set for each product, so each product's requirement tree is walked
			// on its own.
			missingDependencies.addAll( recursiveRequirements( getProductRequirements( p ), new HashSet<>(), productsMap ) );
		}
		return missingDependencies;
	}
	
	private Set<String> recursiveRequirements( Set<String> reqRegexp, Set<String> processedRegexps, Map<String, Product> productsMap )
	{
		Set<String> notAvailableRequirements = new HashSet<>();
		if ( CollectionUtils.isNullOrEmpty( reqRegexp ) ) {
			return notAvailableRequirements;
		}
		// Each requirement is looked up as an exact map key, not as a pattern. If A requires B, B
		// requires C and C is absent, the result is {C}.
		for (String s : reqRegexp) {
			if (!processedRegexps.contains(s)) {
				Product p = productsMap.get(s);
				if (p == null) {
					// An unmatched name is not marked as processed, but the result set still holds
					// it only once.
					notAvailableRequirements.add(s);
				} else {
					// Marked before recursing, so a cycle such as B requiring D and D requiring B
					// stops the second time B is reached.
					processedRegexps.add(s);
					notAvailableRequirements.addAll(recursiveRequirements(getProductRequirements(p), processedRegexps, productsMap));
				}
			}
		}
		return notAvailableRequirements;
	}

	private static Set<String> getProductRequirements ( Product p ) 
	{
		// Null or empty entries are dropped, and each remaining entry keeps only the text after
		// its last '/': "x/y/Core" becomes "Core", and a value with no '/' stays whole.
		return p.getRequiresRegexp().stream()
			.filter( StringUtils::isNotNullAndEmpty )
			.map( r -> r.substring( r.lastIndexOf('/') + 1 ) )
			.collect( Collectors.toSet() );
	}
}
