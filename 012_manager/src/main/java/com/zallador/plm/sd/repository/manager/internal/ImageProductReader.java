package com.zallador.plm.sd.repository.manager.internal;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.Zip64File;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.api.AbstractAdapterFileFilter;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.repository.internal.ProductImage;
import com.zallador.plm.sd.repository.manager.IImageProductReader;
import com.zallador.plm.sd.repository.manager.utils.PropFileParse;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerProductProps;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class provides methods to process the information in an Install Image (Product property parsing etc.)
 *
 */
public class ImageProductReader implements IImageProductReader {

	/**
	 * The install image zip
	 */
	private File image;

	/**
	 * The parser for the product properties in the image
	 */
	private InstallerProductPropertyParser productPropParser;

	/**
	 * The install.prop properties as Properties object
	 */
	private Properties installProp;

	/**
	 * The platform of the image
	 */
	private String imagePlatform;

	/**
	 * The version of the image
	 */
	private String imageVersion = "";

	/**
	 * The products in the image
	 */
	private Set<Product> imageProducts = new HashSet<>();

	/**
	 * The language packs in the image
	 */
	private Set<ProductLP> imageLanguagePacks = new HashSet<>();

	private InstallerService installerService;

	private static Logger logger = LoggerFactory.getLogger(ImageProductReader.class);

	/**
	 * Constructor
	 *
	 * @param image the image file of the installer
	 * @throws IOException if we cannot read the image
	 */
	public ImageProductReader(File image) throws IOException {
		// The image must be set before init() runs, since init opens it as a zip and fails with
		// IOException if install.prop is missing.
		this.image = image;
		init();
	}

	/**
	 * Constructor
	 *
	 * @param image the image file of the installer
	 * @param installerService the installer service used to collect dependencies
	 * @throws IOException if we cannot read the image
	 */
	public ImageProductReader(File image, InstallerService installerService) throws IOException {
		// The installer service is assigned only after init() has finished; init never uses it,
		// but collectRequiredProducts needs it set.
		this(image);
		this.installerService = installerService;
	}

	/**
	 * Reads the install.prop and iterates over the zip entries
	 * <br>
	 * In order to obtain the platform of the image, count up how often a certain platform is found
	 * inside the zip entries. Finally the platform with the highest number is the "real" platform. In
	 * the second step the version of the image is determined
	 *
	 * @throws IOException if the image is in the wrong format
	 */
	private void init() throws IOException {

		ZipFile zipFile;
		try (ZipFile zipf = new ZipFile(image)) {
			ZipEntry installPropEntry = zipf.getEntry("install.prop");
			if (installPropEntry == null) {
				throw new IOException("Cannot find install.prop inside image file: " + image.getAbsolutePath());
			}
			InputStream is = zipf.getInputStream(installPropEntry);
			installProp = new Properties();
			installProp.load(is);
			productPropParser = new InstallerProductPropertyParser(new PropFileParse(installProp));
			// The ZipFile is only valid inside this try block; calculatePlatform must run before
			// the resource closes it.
			zipFile = zipf;
			calculatePlatform(zipFile);
			calculateVersion();
		}
	}

	private void calculateVersion() {

		// The image version comes from the first canonical id containing "WIR_"; if none exists,
		// imageVersion stays the empty string.
		String wirCanonicalId = productPropParser.getAllProductsCanonical().stream().filter(productCanonicalId -> productCanonicalId.contains("WIR_")).limit(1).findFirst().orElse("");

		String productVersion = null;
		if (StringUtils.isNotNullAndEmpty(wirCanonicalId)) {
			productVersion = StringUtils.extractVersion(StringUtils.extractBuildNameVer(wirCanonicalId));
		}

		// Version extraction can yield null or empty, in which case imageVersion keeps its
		// previous empty value.
		if (StringUtils.isNotNullAndEmpty(productVersion)) {
			imageVersion = StringUtils.getVersionFromBuild(productVersion, false).orElse("");
		}
	}

	/**
	 * Counts the package platform of every zip entry and picks the most frequent one, skipping
	 * ALL, UNIX and unknown platform codes; W32 entries are counted as WNT.
	 */
	void calculatePlatform (ZipFile zipFile) {
		Map<String, Integer> platformHash = new HashMap<>();
		String platform = null;
		logger.debug("calcPlatform (), num image entries: " + zipFile.size());
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			final String entry = entries.nextElement().getName();
			String pkgOS = DistManUtils.pkgOS(entry);
			logger.trace("calcPlatform> check " + entry);
			if (pkgOS == null) {
				continue;
			}
			if (pkgOS.equals("ALL")) {
				continue;
			} else if (pkgOS.equals("UNIX")) {
				continue;
			} else if (pkgOS.equals("W32")) {
				// W32 is folded into WNT so both Windows variants share one counter.
				pkgOS = "WNT"; // can have both
			}
			// check that platform string maps back to human readable string
			String platformString = DistManUtils.getPlatformDescription(pkgOS);
			if (platformString == null) {
				logger.warn("calPlatform: ignoring unknown platform string "+pkgOS);
				continue;
			}
			incrementIntHash(platformHash, pkgOS);
		}

		// Sort out platform if apply
		int maxCount = -1;
		// WNT and W32 are excluded from the vote, so any other platform with at least one package
		// wins over Windows regardless of counts.
		Iterator<String> keyIterator = platformHash.keySet().iterator();
		while (keyIterator.hasNext()) {
			String hashPlatform = keyIterator.next();
			if (hashPlatform.equals("WNT")) // ignore, can have both W32 and WNT
				continue;
			if (hashPlatform.equals("W32")) // ignore, can have both W32 and WNT
				continue;
			Integer count = platformHash.get(hashPlatform);
			// A strict greater-than keeps the first platform seen on a tie, and HashMap iteration
			// order decides which that is.
			if (count > maxCount) { // more packages, which is what this install image is
				maxCount = count;
				platform = hashPlatform;
				logger.info("IIV> calcPlatform: found " + maxCount + " packages of platform " + platform);
				continue;
			}
		}
		if (platform != null) {
			logger.info("IIR> calcPlatform: found " + maxCount + " " + platform + " packages in image, is " + platform
					+ " image");
			imagePlatform = platform;
			return;
		}

		// Only reached when no non-Windows platform was counted; imagePlatform then becomes
		// "Unknown" or "WNT".
		Integer intW32 = platformHash.get("W32");
		Integer intWNT = platformHash.get("WNT");
		if (intW32 == null && intWNT == null) {
			logger.warn("IIR> could not figure out platform of install image " + image.getAbsolutePath());
			imagePlatform = "Unknown";
			return;
		}

		// this is just an arbitrary choice since can have both W32 and WNT
		logger.debug("IIV> calcPlatform: found W32 and/or WNT packages in image, is WNT image");
		imagePlatform = "WNT";
	}

	/**
	 * This method increments the integer value which is stored for the passed key by one. If no value is stored into the map, the key is stored with value "1"
	 *
	 * @param intHash The hashmap where the integer values are stored
	 * @param key The key for which the value should be incremented
	 */
	private void incrementIntHash(Map<String, Integer> intHash, String key) {

		Integer existInt = intHash.get(key);

		if (existInt == null) {
			existInt = 1;
		} else {
			existInt = existInt + 1;
		}

		intHash.put(key, existInt);
	}

	/**
	 * @return all products inside the image
	 */
	@Override
	public List<Product> getAllProducts() {

		// Unlike getProducts, this includes language packs and is rebuilt on every call.
		List<Product> allProducts = new ArrayList<>();
		List<String> allProductsCanonical = productPropParser.getAllProductsCanonical();
		for (String canonicalProduct : allProductsCanonical) {
			ProductImage product = generateProduct(canonicalProduct);
			allProducts.add(product);
		}
		return allProducts;
	}

	public ProductImage generateProduct(String canonicalProduct) {

		// Each call reads the image again to load the resource bundle, so product creation is
		// expensive.
		ProductImage product = new ProductImage(canonicalProduct, productPropParser.getPropertiesAsMap(canonicalProduct));

		product.setProductSize(productPropParser.getProductSize(canonicalProduct));
		String productFlags = productPropParser.getProperty(String.format("%s/props/flags", canonicalProduct));

		product.setLocaleID(StringUtils.getLocale(productFlags).orElse(""));

		// regular expression needed for dependencies
		setRequiresRegexp(canonicalProduct, product);

		// Obtain resource bundle of the product
		ResourceBundle bundle = getResourceBundle(canonicalProduct);

		// A missing bundle is logged but the product is still returned, with display name, group
		// and description unset.
		if (bundle == null) {
			logger.error("Cannot load resource bundle for " + canonicalProduct);

		} else {

			product.setDisplayDescription(Utils.getResourceBundleValue(bundle, productPropParser.getDisplayDescriptionProp(canonicalProduct)));
			product.setDisplayGroup(Utils.getResourceBundleValue(bundle, productPropParser.getDisplayGroupProp(canonicalProduct)));
			product.setDisplayName(Utils.getResourceBundleValue(bundle, productPropParser.getDisplayNameProp(canonicalProduct)));
		}

		return product;
	}

	private void setRequiresRegexp(String canonicalProduct, ProductImage product) {

		// Language packs get no requiresRegexp; their parent link is set from attachedToRegexp in
		// getLanguagePacks instead.
		if (product.isLanguagePack()) {
			return;
		}

		String requiresRegexp = productPropParser.getProperty(String.format("%s/props/requiresRegexp", canonicalProduct));
		product.setRequiresRegexp(StringUtils.convertCSVtoSet(requiresRegexp));
	}

	/**
	 * @return the products inside the image
	 */
	@Override
	public Set<Product> getProducts() {

		// The result is cached; an empty set counts as not cached, so an image without products is
		// recomputed every call. A copy is returned so callers cannot alter the cache.
		if (CollectionUtils.isNotNullAndEmpty(imageProducts)) {
			return new HashSet<>(imageProducts);
		}

		Function<String, ProductImage> mapper = p -> generateProduct(p);
		imageProducts = mapCanonicalToProduct(productPropParser.getAllProductsCanonical(), mapper);

		return new HashSet<>(imageProducts);
	}

	private Set<Product> mapCanonicalToProduct(Collection<String> source, Function<? super String, ? extends ProductImage> mapper) {
		// Excludes language packs, identified by their props/flags value.
		return source.stream()
				.filter(p -> !StringUtils.isLanguagePack(productPropParser.getProperty(String.format("%s/props/flags", p))))
				.map(mapper)
				.collect(Collectors.toSet());
	}

	/**
	 * @return all the language packs of the image
	 */
	@Override
	public Set<ProductLP> getLanguagePacks() {

		// Cached the same way as getProducts; an empty result is recomputed on each call.
		if (CollectionUtils.isNotNullAndEmpty(imageLanguagePacks)) {
			return new HashSet<>(imageLanguagePacks);
		}

		imageLanguagePacks = productPropParser.getAllProductsCanonical().stream()
				.filter(p -> StringUtils.isLanguagePack(productPropParser.getProperty(String.format("%s/props/flags", p))))
				.map(p -> {

					ProductImage product = new ProductImage(p, productPropParser.getPropertiesAsMap(p));
					product.setLocaleID(StringUtils.getLocale(productPropParser.getProperty(String.format("%s/props/flags", p))).orElse(""));
					product.setParentProductCanonicalID(productPropParser.getProperty(String.format("%s/props/attachedToRegexp", p)));

					return product;
				})
				.collect(Collectors.toSet());

		return new HashSet<>(imageLanguagePacks);
	}

	/**
	 * @return language packs which can be installed for the given product
	 */
	@Override
	public Set<ProductLP> getLanguagePacks(Product product) {

		return getLanguagePacks().stream().filter(lp -> {

			String lpParent = lp.getParentProductCanonicalID();

			// The parent canonical id must contain a slash; only its last segment is compared to
			// the product name, e.g. parent "a/b/XYZ" matches product name "XYZ".
			if ((product == null) || StringUtils.isNullOrEmpty(product.getProductName()) || StringUtils.isNullOrEmpty(lpParent) || !lpParent.contains("/")) {
				return false;
			}

			return product.getProductName().equals(lpParent.substring(lpParent.lastIndexOf('/') + 1));

		}).collect(Collectors.toSet());
	}

	@Override
	public String getImagePlatform() {
		return imagePlatform;
	}

	@Override
	public String getImageVersion() {
		return imageVersion;
	}

	@Override
	public Set<Product> collectRequiredProducts(Set<Product> products) {

		Set<Product> imageDependentProducts = new HashSet<>();

		if (CollectionUtils.isNullOrEmpty(products)) {
			logger.debug("No dependencies to collect!");
			return imageDependentProducts;
		}

		Function<? super Product, ? extends String> logMapper = p -> (p.getProductName() + ' ' + p.getProductVersion() + "\n");
		logger.debug("Dependencies for the following products should be collected: " + products.stream().map(logMapper).collect(Collectors.joining()));

		// This props object is filled with the image's install.prop entries below; backedProps
		// holds a fresh copy of the local install dir props that is set on the installer access
		// afterwards.
		InstallerProductProps installerProps = installerService.getInstallerAccess().getInstallerProductProps();

		InstallerProductProps backedProps = new InstallerProductProps();
		backedProps.initInstallerProductProps();
		backedProps.populateLocalInstallerProductProps(installerService.getInstallerAccess().getInstallDir());

		//loading image product props
		Zip64File zip64File = null;
		Properties prop = null;
		try {
			zip64File = new Zip64File(image);
			//opening image's install.prop
			try(EntryInputStream entryStream = zip64File.openEntryInputStream("install.prop")) {
				prop = new Properties();
				prop.load(entryStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zip64File != null) {
				try {
					zip64File.close();
				} catch (Exception e) {
					logger.debug("loadPropsFromImage(): IOException" + e.getMessage(), e);
				}
			}
		}

		// If loading install.prop failed, prop is still null and this loop throws
		// NullPointerException.
		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			String s = (String) entry.getKey();
			int sIndexOfSlash = s.lastIndexOf('/');
			int sNextIndexAfterSlash = sIndexOfSlash + 1;
			// split the key into its parent path and its last segment
			if (s.contains("/") && (s.length() >= sNextIndexAfterSlash)) {
				String tmp = s.substring(0, sIndexOfSlash);
				if (!tmp.contains("/")) {
					continue;
				}
				String firstPart = tmp.substring(0, tmp.lastIndexOf('/'));
				String secondPart = s.substring(sNextIndexAfterSlash);
				String value = (String) entry.getValue();
				// A "children" key is stored under its full parent path, every other key under the
				// grandparent path with the last segment as property name.
				if ("children".equals(secondPart)) {
					installerProps.setChildren(tmp, value);
				} else {
					installerProps.setProp(firstPart, secondPart, value);
				}
			}
		}


		List<String> allProductsCanonical = productPropParser.getAllProductsCanonical();
		Set<Product> dependencies = new HashSet<>();
		// the calculated dependencies will be stored into dependencies
		imageDependentProducts.addAll(calculateDependencies(products, installerProps, allProductsCanonical, dependencies));

		try {
			// Replaces the installer's product props with backedProps, discarding the image
			// entries merged in above.
			installerService.getInstallerAccess().setInstallerProductProps(backedProps);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		logger.debug("Collected dependencies for the following products: " + products.stream().map(logMapper).collect(Collectors.joining()));

		return imageDependentProducts;
	}

	/**
	 * Collects transitive dependencies into the shared set; recursion happens only when a level
	 * added new products, which stops cycles from looping forever.
	 */
	Set<Product> calculateDependencies(Set<Product> products, InstallerProductProps installerProps, List<String> allProductsCanonical, Set<Product> dependencies) {

		// we loop over all products to get the product version
		for (Product p : products) {
			String[] requiredProducts = installerProps.getTargetDependProducts(allProductsCanonical.toArray(new String[allProductsCanonical.size()]), p.getProductCanonicalId());

			if (requiredProducts != null) {
				Function<String, ProductImage> mapper = pr -> generateProduct(pr);
				// Language packs are filtered out of the dependencies by mapCanonicalToProduct.
				Set<Product> calculatedDependencies = mapCanonicalToProduct(Arrays.asList(requiredProducts), mapper);
				// check if any new dependencies were collected
				int dCount = dependencies.size();
				dependencies.addAll(calculatedDependencies);
				if (dCount < dependencies.size()) {
					// if they were, call recursively to collect next level dependencies
					calculateDependencies(calculatedDependencies, installerProps, allProductsCanonical, dependencies);
				}
			}
		}
		return dependencies;
	}

	/**
	 * Obtains the resource bundle for the given product
	 *
	 * @param canonicalID the canonical the gets the resource bundle.
	 * @return the bundle or null
	 */
	ResourceBundle getResourceBundle(String canonicalID) {

		ResourceBundle bundle = null;
		String resourceBundle = productPropParser.getResourceBundles(canonicalID);
		// Resource jar names get a ".jar" suffix so they match file names when unzipping.
		Set<String> resourceJars = productPropParser.getResourceJars(canonicalID).stream()
				.map(jar -> (jar+".jar"))
				.collect(Collectors.toSet());

		Path tempDir = null;
		try {
			tempDir = Files.createTempDirectory("temp");

			// Only the product's resource jars are extracted into a fresh temp directory, which is
			// always deleted in the finally block.
			FileUtils.unzip(image, tempDir.toFile(), new AbstractAdapterFileFilter() {
				public FilenameFilter getFileFilter() {
					return (dir, name) -> resourceJars.contains(name);
				}
			});

			try (Stream<Path> directoryStream = Files.list(tempDir)) {

				List<URL> lstJarURLs = directoryStream
						.map(resource -> {

							URL path = null;
							try {
								path = resource.toUri().toURL();
							} catch (MalformedURLException me) {
								Utils.logException("Cannot convert path to url:" + resource.toString(), me);
							}
							return path;
						})
						.filter(urls -> (urls != null))
						.collect(Collectors.toList());

				// The bundle is loaded from the extracted jar URLs; a missing bundle surfaces as
				// MissingResourceException and null is returned.
				bundle = Utils.getResourceBundle(lstJarURLs, resourceBundle);
			}
		} catch (IOException ioe) {
			logger.error(String.format("Cannot retrieve resource bundle '%s' or resource jars '%s' for '%s'", resourceBundle, resourceJars, canonicalID));
			Utils.logException("", ioe);
		} catch (MissingResourceException mre) {
			logger.warn(String.format("Cannot get resource bundle '%s' for '%s'. Reason '%s'", resourceBundle, canonicalID, mre.getMessage()));
		} finally {
			if (tempDir != null) {
				Utils.deleteAllInDir(tempDir.toFile());
			}
		}

		return bundle;
	}

	/**
	 * @return the InstallerProductPropertyParser
	 */
	public InstallerProductPropertyParser getProductPropertyParser() {
		return productPropParser;
	}

	@Override
	public long getLastUpdateTime() {
		return image.lastModified();
	}
}
