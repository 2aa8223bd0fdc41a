/*
 * Sorts the products to install by the way they will be installed: a provisioning-download group
 * (flagged products plus required products not yet in place), a p2-provisioning group, and a group
 * without flags. Callers construct the filter, call initializeFiltering, then read the three
 * getters; before that the getters return empty sets. The fill steps run in a fixed order because
 * each later step skips products already placed by earlier ones. Each step logs a header and then
 * one internalId_internalVersion entry per line.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningUtil;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

public class ProvisioningProductsFilter {

	private ProductRepository srcRepo;
	private ProductRepository targetRepo;
	/**
	 * Copied into new HashSets in the constructor, so later changes to the caller's sets do not
	 * affect filtering.
	 */
	private Set<Product> allProductsToInstall;
	private Set<Product> alreadyInstalledProducts;
	
	/**
	 * Result sets, filled only by initializeFiltering; the getters return unmodifiable views of
	 * these same sets.
	 */
	private Set<Product> provisioningDownloadFlagProducts;
	private Set<Product> p2ProvisioningFlagProducts;
	private Set<Product> productsWithoutFlag;
	
	private static final String INSTALL_WAY_PRODUCTS_MSG_TEMPLATE = "Products to install with %s way are:";

	private static final Logger logger = LoggerFactory.getLogger(ProvisioningProductsFilter.class);

	public ProvisioningProductsFilter(ProductRepository srcRepo, ProductRepository targetRepo,
			Set<Product> allProductsToInstall, Set<Product> alreadyInstalledProducts) {
		this.srcRepo = srcRepo;
		this.targetRepo = targetRepo;
		this.allProductsToInstall = new HashSet<Product>(allProductsToInstall);
		this.alreadyInstalledProducts = new HashSet<Product>(alreadyInstalledProducts);
		this.provisioningDownloadFlagProducts = new HashSet<Product>();
		this.p2ProvisioningFlagProducts = new HashSet<Product>();
		this.productsWithoutFlag = new HashSet<Product>();
	}

	public void initializeFiltering() {
		Utils.notNull(allProductsToInstall, "allProductsToIntall");
		Utils.notNull(alreadyInstalledProducts, "alreadyInstalledProducts");
		// targetRepo must be set; srcRepo may be null and is then skipped when collecting
		// dependencies.
		Utils.notNull(targetRepo, "targetRepo");

		// Order matters: the p2 step excludes provisioning-download products, and the without-flag
		// step excludes both earlier groups.
		fillProvisioningDownloadFlagProductsCollection();
		fillP2ProvisioningFlagProductsCollection();
		fillProductsWithoutFlagCollection();
		
	}

	public Set<Product> getProvisioningDownloadFlagProducts() {
		return Collections.unmodifiableSet(provisioningDownloadFlagProducts);
	}

	public Set<Product> getP2ProvisioningFlagProducts() {
		return Collections.unmodifiableSet(p2ProvisioningFlagProducts);
	}

	public Set<Product> getProductsWithoutFlag() {
		return Collections.unmodifiableSet(productsWithoutFlag);
	}

	private void fillProvisioningDownloadFlagProductsCollection() {
		Set<Product> productsWithProvisioningDownloadFlag = allProductsToInstall.stream()
				.filter(ProductUtils.isHaveProvisioningDownloadFlag()).collect(Collectors.toSet());

		Set<Product> provisioningDownloadDependencies = new HashSet<Product>();
		// Without a source repository only the target repository is asked for required products.
		if (srcRepo != null) {
			provisioningDownloadDependencies = srcRepo
					.collectRequiredProducts(productsWithProvisioningDownloadFlag, null);
		}
		provisioningDownloadDependencies
				.addAll(targetRepo.collectRequiredProducts(productsWithProvisioningDownloadFlag, null));

		// Built with the platform separator, e.g. on Linux <install root>/common/runtime/bundles.
		String rootBundleDir = ProvisioningUtil.getInstallRoot() + File.separator + "common" + File.separator
				+ "runtime" + File.separator + "bundles";

		// Skip dependencies that are already installed and whose bundle repositories are all present
		Iterator<Product> iter = provisioningDownloadDependencies.iterator();
		while (iter.hasNext()) {
			Product product = iter.next();

			// Installed status is matched by internal id only, so an installed product with
			// another version still counts as installed here.
			if (alreadyInstalledProducts.stream()
					.anyMatch(p -> p.getInternalId().equals(product.getInternalId()))
					&& isProductHaveP2Repository(product, rootBundleDir)) {
				iter.remove();
			}
		}

		// Dependencies without an installation flag go to the without-flag group instead of the
		// provisioning-download group.
		Set<Product> provisioningDownloadDependenciesWithoutFlags = provisioningDownloadDependencies.stream()
				.filter(ProductUtils.isWithoutInstallationFlag()).collect(Collectors.toSet());
		productsWithoutFlag.addAll(provisioningDownloadDependenciesWithoutFlags);
		provisioningDownloadDependencies.removeAll(provisioningDownloadDependenciesWithoutFlags);

		provisioningDownloadFlagProducts.addAll(productsWithProvisioningDownloadFlag);
		provisioningDownloadFlagProducts.addAll(provisioningDownloadDependencies);

		logger.info(String.format(INSTALL_WAY_PRODUCTS_MSG_TEMPLATE, "provisioning download"));
		logger.info(provisioningDownloadFlagProducts.stream()
				.map(p -> p.getInternalId() + "_" + p.getInternalVersion())
				.collect(Collectors.joining(System.lineSeparator())));
	}

	private void fillP2ProvisioningFlagProductsCollection() {
		// A product carrying both flags stays only in the provisioning-download group because of
		// this exclusion.
		p2ProvisioningFlagProducts.addAll(allProductsToInstall.stream().filter(ProductUtils.isHaveP2ProvisioningFlag())
				.filter(p -> !provisioningDownloadFlagProducts.contains(p)).collect(Collectors.toSet()));

		logger.info(String.format(INSTALL_WAY_PRODUCTS_MSG_TEMPLATE, "p2 provisioning"));
		logger.info(p2ProvisioningFlagProducts.stream()
				.map(p -> p.getInternalId() + "_" + p.getInternalVersion())
				.collect(Collectors.joining(System.lineSeparator())));
	}

	private void fillProductsWithoutFlagCollection() {
		// Whatever remains of allProductsToInstall is added here, on top of the unflagged
		// dependencies already placed by the first step.
		productsWithoutFlag.addAll(allProductsToInstall.stream()
				.filter(p -> !provisioningDownloadFlagProducts.contains(p))
				.filter(p -> !p2ProvisioningFlagProducts.contains(p)).collect(Collectors.toSet()));

		logger.info(String.format(INSTALL_WAY_PRODUCTS_MSG_TEMPLATE, "without flags"));
		logger.info(productsWithoutFlag.stream().map(p -> p.getInternalId() + "_" + p.getInternalVersion())
				.collect(Collectors.joining(System.lineSeparator())));
	}

	private boolean isProductHaveP2Repository(Product product, String rootBundleDir) {
		Set<String> repos = ProductUtils.getAllBundleRepos(product);

		// Each repo name is resolved under rootBundleDir, e.g. repo x is checked at
		// rootBundleDir/x; allMatch is true for an empty stream, so a product with no bundle
		// repositories counts as present.
		return repos.stream().allMatch(repo -> new File(rootBundleDir + File.separator + repo).exists());
	}
}
