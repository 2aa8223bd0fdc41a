/*
 * Static helpers that read string properties from a product's p2 installable unit, or from
 * Product.getProperty, and turn them into sets, names, flags and totals. Most comma-separated
 * properties are parsed with StringUtils.convertCSVtoSet. Every flag predicate re-parses the
 * "flags" property each time it is tested. The size and name helpers stream over collections of
 * products, and getProductDetails maps products to ProductDetail values. The class holds no state
 * and cannot be instantiated.
 */
package com.zallador.plm.sd.repository.utils;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.ProductDetail;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.Product;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ProductUtils {

	private ProductUtils() {}

	private static final String OSGI_BUNDLES_REPOS = "osgiBundlesRepos";
	private static final String OSGI_BUNDLES_DIR = "osgiBundlesDir";
	private static final String CUSTOM_INSTALL = "CustomInstall";


	public static final String DOT_ZIP = ".zip";

	/**
	 * Prefix of the full build-module name that getFullBmName builds.
	 */
	public static final String E2EI_11 = "e2ei,11,";

	/**
	 * Appended to CustomInstall to form the unit id that getInstallDirFormatted checks for.
	 */
	public static final String PROP_IU_SUFFIX =  ".prop.iu";

	public static final String JARS_PROP_NAME = "jars";

	private static final String P2_PROVISIONING_FLAG = "p2Provisioning";

	private static final String PROVISIONING_DOWNLOAD_FLAG = "ProvisioningDownload";

	private static final String START_MENU_ITEM_CREATION_FLAG = "StartMenuItemCreation";

	/**
	 * Adds the osgiBundlesDir values into the set parsed from osgiBundlesRepos and returns that
	 * set. The addAll needs that set to accept additions, and a name present in both properties
	 * appears once.
	 */
	public static Set<String> getAllBundleRepos(Product p) {
		IInstallableUnit unit = p.getUnit();
		Set<String> osgiBundlesDir = StringUtils.convertCSVtoSet(unit.getProperty(OSGI_BUNDLES_DIR));
		Set<String> osgiBundlesRepos = StringUtils.convertCSVtoSet(unit.getProperty(OSGI_BUNDLES_REPOS));
		osgiBundlesRepos.addAll(osgiBundlesDir);
		return osgiBundlesRepos;
	}

	/**
	 * Returns the unit's installDir property, or "" when it is absent. The unit whose id is
	 * CustomInstall.prop.iu always gets common/runtime instead.
	 */
	public static String getInstallDirFormatted(Product p) {
		String installDir = p.getUnit().getProperty("installDir");
		String id = p.getUnit().getId();
		if (id.equals(CUSTOM_INSTALL + PROP_IU_SUFFIX)) {
			installDir = "common/runtime";
		}
		return installDir != null ? installDir : "";
	}

	/**
	 * 
	 * 
	 * @param p
	 * @return e2ei,11,[BMVERSION],[BMNAME].zip
	 */
	public static String getFullBmName(Product p, String bm) {
		// For example, a _BMV of 5 with bm core gives e2ei,11,5,core.zip; a missing _BMV puts the
		// text null in that position.
		return E2EI_11 + p.getUnit().getProperty("_BMV") + ',' + bm + DOT_ZIP;
	}

	public static String getFullUnitName(Product p) {
		return getFullUnitName(p.getUnit());
	}

	public static String getFullUnitName(IInstallableUnit unit) {
		// Joins id and version with an underscore, so id a.b at version 1.0.0 gives a.b_1.0.0.
		return unit.getId() + '_' + unit.getVersion().toString();
	}

	public static Set<String> getSupportedOs(IInstallableUnit unit) {
		return StringUtils.convertCSVtoSet(unit.getProperty("supportedPlatforms"));
	}

	public static boolean checkIfUnitSupportPlatform(IInstallableUnit unit, String platform) {
		Utils.notNull(platform, "platform");
		Set<String> supportedPlatforms = getSupportedOs(unit);
		// A unit listing W32 also counts as supporting WNT. The entry goes into the freshly parsed
		// set, not into the unit's property.
		if (supportedPlatforms.contains("W32")) {
			supportedPlatforms.add("WNT");
		}
		for (String currentPlatform : supportedPlatforms) {
			// Matching ignores case, and an ALL entry accepts any platform; a unit listing only
			// W32 matches wnt and w32 but not LNX.
			if (currentPlatform.equalsIgnoreCase(platform) || "ALL".equalsIgnoreCase(currentPlatform)) {
				return true;
			}
		}
		return false;
	}

	public static String getBuildNameVersion(IInstallableUnit unit) {
		return unit.getProperty("_BMV");
	}

	public static String getBuildName(IInstallableUnit unit) {
		return unit.getProperty("buildName");
	}

	public static Set<String> getJars(IInstallableUnit unit) {
		return StringUtils.convertCSVtoSet(unit.getProperty(JARS_PROP_NAME));
	}



	/**
	 * Each returned predicate parses the product's flags property again on every test rather than
	 * caching the result.
	 */
	public static Predicate<Product> isAlwaysInstallFeaturesFlag() {
		return product -> extractProductFlags(product).contains("AlwaysInstallFeatures");
	}

	public static Predicate<Product> isHaveProvisioningDownloadFlag() {
		return product -> extractProductFlags(product).contains(PROVISIONING_DOWNLOAD_FLAG);
	}

	/**
	 * True only when the parsed flags contain neither ProvisioningDownload nor p2Provisioning;
	 * either flag alone makes it false.
	 */
	public static Predicate<Product> isWithoutInstallationFlag() {
		return product -> extractProductFlags(product).stream()
				.noneMatch(f -> f.equals(PROVISIONING_DOWNLOAD_FLAG) || f.equals(P2_PROVISIONING_FLAG));
	}

	public static Predicate<Product> isHaveP2ProvisioningFlag() {
		return product -> extractProductFlags(product).contains(P2_PROVISIONING_FLAG);
	}

	public static Predicate<Product> isHaveStartMenuItemCreationFlag() {
		return product -> extractProductFlags(product).contains(START_MENU_ITEM_CREATION_FLAG);
	}

	public static Set<String> extractProductFlags(Product product) {
		String flag = product.getProperty("flags");
		return StringUtils.convertCSVtoSet(flag);
	}

	public static Set<String> getAlternates(Product product) {
		final String alternatesProp = product.getProperty("alternateRegexp");
		Set<String> result = new HashSet<>();

		// When the property fails this check, the result stays an empty modifiable set.
		if (StringUtils.isNotNullAndEmpty(alternatesProp)) {
			// alternateRegexp contains an ant-pattern (slash followed by asterisk) and needs
			// mapping into a regex pattern (slash followed by simple dot and asterisk).

			String alternates = alternatesProp.replaceAll("/\\*", "/.*");

			result.addAll(Arrays.asList(alternates.split(",")));

		}
		return result;
	}

	/**
	 * @return all build modules sizes
	 */
	public static long getBuildModulesSize(Collection<Product> products) {
		// Adds up the compressed sizes, not the plain sizes, of every build module of every
		// product; an empty collection gives 0.
		return products.stream()
				.map(Product::getBuildModuleInfos)
				.flatMap(Collection::stream)
				.mapToLong(IBuildModuleInfo::getCompressedSize)
				.sum();
	}

	/**
	 * @return all jar files sizes
	 */
	public static long getJarFilesSize(Collection<Product> products) {
		// Sums only getJarInfos, leaving getResourceJarInfos out; an empty collection gives 0.
		return products.stream()
				.map(Product::getJarInfos)
				.flatMap(Collection::stream)
				.mapToLong(IJarInfo::getSize)
				.sum();
	}

	public static Set<String> convertAndGetProductNames(Collection<Product> products) {
		// A null or empty input yields a new modifiable set. Otherwise, products that share a
		// product name contribute one entry.
		if (CollectionUtils.isNullOrEmpty(products)) {
			return new HashSet<>();
		}
		return products.stream()
				.map(Product::getProductName)
				.collect(Collectors.toSet());

	}


	public static boolean isExcludedProductsContainsAllMissingDependencies(Set<String> excludeProducts, Set<String> missingDependencies) {
		// Returns false as soon as missingDependencies has more entries than excludeProducts,
		// before any name is shortened.
		if (missingDependencies.size() > excludeProducts.size()) {
			return false;
		}

		Set<String> missingDependenciesWithoutVersion = new HashSet<>();
		// Each dependency is passed through the StringUtils cut at its last underscore and then
		// the prop-iu suffix removal, so the comparison below uses the shortened names.
		for (String currentDependency : missingDependencies) {
			String newName = StringUtils.getSubstringFromStringFromStartToLastIndexOfByGivenCharacter(currentDependency, '_');
			newName = StringUtils.removePropIUSuffix(newName);
			missingDependenciesWithoutVersion.add(newName);
		}

		// Every shortened name must equal some excluded name once both sides are trimmed. An empty
		// set of missing dependencies gives true.
		return missingDependenciesWithoutVersion.stream()
				.allMatch(m -> excludeProducts.stream()
						.anyMatch(e -> m.trim().equals(e.trim())));
	}


	public static boolean isExistAtLeastOneEqualsProductInBothCollections(Collection<Product> firstCollection, Collection<Product> secondCollection) {
		// Compares with Product.equals, so the result follows the implementations' notion of
		// equality; an empty collection on either side gives false.
		return firstCollection.stream().anyMatch(mirrorProduct -> secondCollection.stream().anyMatch(excludeProduct -> excludeProduct.equals(mirrorProduct)));
	}

	public static Set<ProductDetail> getProductDetails(Collection<Product> products) {
		// The HashSet keeps one entry per distinct ProductDetail, as judged by its equals and
		// hashCode, so products with matching details collapse.
		Set<ProductDetail> productDetails = new HashSet<>();
		for (Product product : products) {
			productDetails.add(new ProductDetail(product.getDisplayGroup(),
					product.getDisplayName(), product.getProductCanonicalId(),
					product.getProductVersion()));
		}

		return productDetails;
	}
}
