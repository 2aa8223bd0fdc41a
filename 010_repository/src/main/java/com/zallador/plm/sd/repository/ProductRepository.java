/*
 * Declares what a product repository offers its callers: queries over its installable units,
 * products, features and language packs, collection of required products, mirroring, copying,
 * merging and removal of products between repositories, and access to its p2 metadata and artifact
 * repositories and its folders on disk. Several operations come in deprecated and current
 * overloads side by side. LegacyProductJarsDownloader uses getLocation, getJarsDir and getPlatform
 * together. The location decides between a local copy and a download, the jars folder is the local
 * source, and the platform selects the Downloader instance.
 */
package com.zallador.plm.sd.repository;

import com.zallador.plm.sd.repository.units.Feature;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.zallador.plm.sd.status.ResultStatus;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * A product repository: a p2 metadata repository ({@code sagMetadata.xml}) and a p2 artifact
 * repository ({@code sagProducts.xml}) at one location, whose product units ({@code *.prop.iu})
 * are offered as {@link Product}s, together with the build modules ({@link #getBmsDir()}) and
 * jars ({@link #getJarsDir()}) of these products. Instances are created and loaded by the
 * {@link ProductRepositoryService}.
 */
public interface ProductRepository {

	boolean isLoaded();

	String getName();

	URI getLocation();

	void setCachePolicy(boolean append);

	boolean getCachePolicy();

	IQueryResult<IInstallableUnit> listProducts();

	IQueryResult<IInstallableUnit> listUnits();

	Set<Feature> getFeature(String featureId, IProgressMonitor mon);

	Set<Feature> getFeature(Product product);

	/**
	 * The metadata repository to search is passed in, so it need not be the one returned by
	 * getMetadataRepository.
	 */
	List<IInstallableUnit> getProductIuWithLatestVersion(String productId, IMetadataRepository metaRepository, IProgressMonitor mon);

	List<IInstallableUnit> getAllProducts();

	List<IInstallableUnit> getAllUnits();

	/**
	 * All six mirror overloads take the source as a ProductRepository. They differ only in whether
	 * a product subset, an includeDeps flag, target OS platforms or a progress monitor is passed.
	 */
	IStatus mirror(ProductRepository sourceRepository);

	IStatus mirror(ProductRepository sourceRepository, IProgressMonitor monitor);

	IStatus mirror(ProductRepository sourceRepository, Collection<IInstallableUnit> products);

	IStatus mirror(ProductRepository sourceRepository, Collection<IInstallableUnit> products, boolean includeDeps);

	IStatus mirror(ProductRepository sourceRepository, Collection<IInstallableUnit> products, IProgressMonitor monitor);

	IStatus mirror(ProductRepository repoSrc, Collection<IInstallableUnit> products, String[] osPlatforms, IProgressMonitor monitor);

	Set<String> getSupportedPlatforms();

	String getRelease();

	boolean isInstallationRepo();

	/**
	 * Declares MalformedURLException, which is an IOException, so LegacyProductJarsDownloader
	 * handles it in its IOException catch. That class calls this only for a local location and
	 * looks up each jar as <name>.jar inside the returned folder.
	 */
	File getJarsDir() throws MalformedURLException;

	IStatus removeProducts(Collection<Product> productsToRemove, Collection<String> osPlatforms, IProgressMonitor mon);

	/**
	 * Deprecated form of removeProducts that takes raw units and an array of platforms instead of
	 * Product objects and a collection.
	 */
	@Deprecated
	IStatus removeProducts(Collection<IInstallableUnit> lstProductIus, String[] osPlatforms, IProgressMonitor mon);

	File getBmsDir() throws MalformedURLException;

	Map<String, String> listProductLPBMS(IInstallableUnit iu, Set<String> hsRequiredPlatforms, boolean skipP2Bms, ProductRepository productRepository) throws Exception;

	/**
	 * Three collectRequiredProducts overloads are deprecated: this one by id and version, the one
	 * without a monitor, and the one taking an array of OS platforms that returns a ResultStatus.
	 */
	@Deprecated
	IQueryResult<IInstallableUnit> collectRequiredProducts(String id, String version);

	@Deprecated
	IQueryResult<IInstallableUnit> collectRequiredProducts(IInstallableUnit product);

	IQueryResult<IInstallableUnit> collectRequiredProducts(IInstallableUnit product, IProgressMonitor mon);

	IQueryResult<IInstallableUnit> collectFirstLevelRequiredProductsForRemoteProduct(Collection<IInstallableUnit> remoteIu, IProgressMonitor mon);

	Set<Product> collectRequiredProducts(Set<Product> products, IProgressMonitor mon);

	IQueryResult<IInstallableUnit> collectRequiredProductsIus(Collection<Product> lstProductsSelected, IProgressMonitor mon);

	ProductRepositoryDescriptor getDescriptor();

	IStatus validateOsPlatforms(ProductRepository sourceRepository, Iterator<IInstallableUnit> iterProducts, String[] osPlatforms, IProgressMonitor mon);

	@Deprecated
	ResultStatus collectRequiredProducts(IInstallableUnit product, String[] arrOsPlatforms, IProgressMonitor mon);

	Product getProductFromIU(IInstallableUnit iu);

	/**
	 * Only this platform-specific form declares RepositoryException; the one-argument form
	 * declares no checked exception.
	 */
	Product getProductFromIU(IInstallableUnit iu, String platform) throws RepositoryException;

	IQueryResult<IInstallableUnit> collectRequiredIus(Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon);

	Set<Product> getProducts(String id, String version, IProgressMonitor monitor);

	void refreshRepo(URI uri) throws ProvisionException;

	IMetadataRepository getMetadataRepository();

	IArtifactRepository getArtifactRepository();

	File getFeaturesDirectory();

	/**
	 * The deprecated language pack lookups take a monitor and return Collection<Product>, while
	 * the current ones return Set<ProductLP> and take no monitor.
	 */
	@Deprecated
	Collection<Product> getLanguagePacks(Product product, IProgressMonitor mon);

	@Deprecated
	Collection<Product> getLanguagePacks(IProgressMonitor monitor);

	Set<ProductLP> getLanguagePacks();

	Set<ProductLP> getLanguagePacks(Product product);

	boolean isLocal();

	boolean isManagedNodeRepo();

	boolean isInternal();

	boolean isPublished();

	boolean isProduction();

	/**
	 * The second copyProducts overload has no excludeProducts argument. Both declare the unchecked
	 * OperationCanceledException alongside the checked ProvisionException and IOException.
	 */
	IStatus copyProducts(ProductRepository source, Collection<Product> products, Collection<Product> excludeProducts, boolean includeDependencies, String[] osPlatforms, IProgressMonitor monitor) throws ProvisionException, OperationCanceledException, IOException;

	IStatus copyProducts(ProductRepository source, Collection<Product> products, boolean includeDependencies, String[] osPlatforms, IProgressMonitor monitor) throws ProvisionException, OperationCanceledException, IOException;

	Set<String> validateDependencies(ProductRepository source, Set<Product> products);

	Set<Product> getProducts(IProgressMonitor progress);

	Set<Product> getAlwaysSelectedProducts();

	Set<Product> getProducts();

	/**
	 * Takes only sources and products, whereas ProductRepositoryService.mergeProducts also takes
	 * the target repository and its platform as arguments.
	 */
	IStatus merge(Collection<ProductRepository> lstSources, Collection<Product> lstProducts, IProgressMonitor progress);

	String getPlatform();

	boolean isValidTimestamp();

	void cleanup();

	Set<Product> getUnits(IProgressMonitor progress);

	File getFileLocation();

	Set<String> getUnsupportedProducts();

	Set<IInstallableUnit> getProductFeatures(IInstallableUnit product);

	long getLastUpdateTime();
}
