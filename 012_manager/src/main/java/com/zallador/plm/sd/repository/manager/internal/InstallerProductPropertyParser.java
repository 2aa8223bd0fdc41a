package com.zallador.plm.sd.repository.manager.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.manager.IInstallerProductPropertyParser;
import com.zallador.plm.sd.repository.manager.utils.PropFileParse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class makes the functionality of PropFileParse available to the user and
 * also simplifies the acquisition of product specific properties
 *
 */
public class InstallerProductPropertyParser implements IInstallerProductPropertyParser {

	/**
	 * The PropFileParse of the Parser
	 */
	private PropFileParse propFileParser;

	/**
	 * Contains the canonical ids of all products of this image
	 */
	private Set<String> productsCanonicalIds;

	/**
	 * Constructor which initializes the PropFileParse
	 *
	 * @param propFileParse the PropFileParse of this parser
	 */
	public InstallerProductPropertyParser(PropFileParse propFileParse) {
		this.propFileParser = propFileParse;
		init();
	}

	/**
	 * Initializes this class for product property acquisition
	 */
	private void init() {
		// The canonical id set is taken once at construction; getAllProductsCanonical reads the
		// parser again on each call.
		productsCanonicalIds = Utils.asSet(propFileParser.getAllProducts());
	}

	/**
	 * @return the names of all products
	 */
	@Override
	public Set<String> getAllProducts() {

		Set<String> result = new HashSet<>();
		String allProducts[] = propFileParser.getAllProducts();

		for (int i = 0; i < allProducts.length; i++) {
			// Products whose canonical id has no slash map to the empty string, and equal names
			// collapse into one entry.
			result.add(getProductFromCanonical(allProducts[i]));
		}

		return result;
	}

	/**
	 *
	 * @return the canonical ids of all products of this image
	 */
	public List<String> getAllProductsCanonical() {
		return Arrays.asList(propFileParser.getAllProducts());
	}

	/**
	 * @return map of product names and canonical ids
	 */
	@Override
	public Map<String, String> getProductIdCanonicalMapping() {

		Map<String, String> result = new HashMap<>();

		for (String canonical : productsCanonicalIds) {
			// When two canonical ids share a product name, the one iterated last wins.
			result.put(getProductFromCanonical(canonical), canonical);
		}

		return result;
	}

	/**
	 * @param canonicalID the ID of the package
	 * @return the children of the given package. Can contain duplicates (if build modules for given children are encrypted or not)
	 */
	public List<String> getProductChildren(String canonicalID) {
		return Arrays.asList(propFileParser.getAllChildrens(canonicalID));
	}

	/**
	 * @param canonicalID the ID of the package
	 * @return Unique children of the given product.
	 */
	private Set<String> getProductChildrenFiltered(String canonicalID) {
		// Children that differ only in the suffix from their last '-' are collapsed to one entry,
		// keeping the last seen suffix.
		return Arrays.asList(propFileParser.getAllChildrens(canonicalID)).stream().collect(new UniqueChildrenFilter());
	}

	/**
	 * @param canonicalID the id of the product
	 * @return A list of all build modules of respective products and language packs
	 */
	public List<String> getProductBuildModules(String canonicalID) {
		return getProductBuildModulesStream(canonicalID).collect(Collectors.toList());
	}

	private Stream<String> getProductBuildModulesStream(String canonicalID) {
		// Build modules are read from each child's children property and deduplicated across
		// children, dropping empty entries.
		return getProductChildren(canonicalID).stream()
				.map(children -> StringUtils.convertCSVtoStringArray(propFileParser.getProperty(canonicalID+"/"+children+"/children")))
				.flatMap(array -> Arrays.stream(array))
				.filter(input -> !input.isEmpty())
				.distinct();
	}

	/**
	 * @param canonicalID the id of the product
	 * @return A list of all jars of respective products and language packs
	 */
	public List<String> getProductJars(String canonicalID) {
		return getProductJarsStream(canonicalID).collect(Collectors.toList());
	}

	/**
	 * A product can have one or more resource jars. This method extracts all the resources jars of a product / language packs
	 *
	 * @param canonicalID the id of the product
	 * @return A set of all resource jars of respective products and language packs
	 */
	public Set<String> getResourceJars(String canonicalID) {
		return getResourceJarsStream(canonicalID).collect(Collectors.toSet());
	}

	private Stream<String> getResourceJarsStream(String canonicalID) {
		// The resourceJars property does not depend on the child, so it is read once per child and
		// deduplicated; a product without children yields no jars.
		return getProductChildren(canonicalID).stream()
				.map(children -> StringUtils.convertCSVtoStringArray(propFileParser.getProperty(canonicalID + "/props/resourceJars")))
				.flatMap(array -> Arrays.stream(array))
				.filter(jar -> !jar.isEmpty())
				.distinct();
	}

	/**
	 * A product should only have one resource bundle. This method returns the first resource bundle of a product
	 *
	 * @param canonicalID the canonical id of the product
	 * @return the first resource bundle of the product or an empty string if none
	 */
	public String getResourceBundles(String canonicalID) {
		// As with resource jars, a product without children yields the empty string even if
		// resourceBundle is set.
		return getProductChildren(canonicalID).stream()
				.map(children -> StringUtils.convertCSVtoStringArray(propFileParser.getProperty(canonicalID + "/props/resourceBundle")))
				.flatMap(array -> Arrays.stream(array))
				.findFirst()
				.orElse("");
	}

	private Stream<String> getProductJarsStream(String canonicalID) {
		String allProductJars = propFileParser.getProperty(canonicalID + "/jars");
		return Arrays.stream(StringUtils.convertCSVtoStringArray(allProductJars));
	}

	/**
	 * @param canonicalID the canonicalID of the product / language pack
	 * @return the sum of all jars of a product
	 */
	public long getJarFilesSize(String canonicalID) {
		// Jars listed as both resource and product jars are counted once; jars without a size
		// property add nothing, and a non-numeric size throws NumberFormatException.
		return Stream.concat(getResourceJarsStream(canonicalID), getProductJarsStream(canonicalID))
				.distinct()
				.filter(resJar -> !resJar.isEmpty())
				.map(resourceJar -> propFileParser.getProperty(canonicalID + "/jars/" + resourceJar + "/props/size"))
				.filter(Objects::nonNull)
				.mapToLong(Long::valueOf)
				.sum();
	}

	/**
	 * Returns the sum of the expanded sizes of the build modules of a product
	 *
	 * @param canonicalID the canonicalID of the product / language pack
	 * @return the sum of the expanded sizes of all build modules of a product
	 */
	public long getBuildModulesSize(String canonicalID) {
		// for every unique child, sum the expanded sizes of the build modules listed under it

		return getProductChildrenFiltered(canonicalID).stream()
				.mapToLong(children -> getProductBuildModulesStream(canonicalID).map(buildModule -> propFileParser.getProperty(canonicalID + "/" + children + "/" + buildModule + "/props/expanded_size"))
						.filter(Objects::nonNull)
						.mapToLong(Long::valueOf)
						.sum()
						)
				.sum();
	}

	/**
	 * This method knows the properties which contain the components in order to be displayed
	 *
	 * @param canonicalID the id of the product / language pack whose display name is wanted
	 * @return the propertyKey of the display name
	 */
	public String getDisplayNameProp(String canonicalID) {

		return propFileParser.getProperty(canonicalID + "/" + "props" + "/" + "displayName");
	}

	/**
	 * This method knows the properties which contain the components in order to be displayed
	 *
	 * @param canonicalID the id of the product / language pack whose display group is wanted
	 * @return the propertyKey of the display group
	 */
	public String getDisplayGroupProp(String canonicalID) {

		return propFileParser.getProperty(canonicalID + "/" + "props" + "/" + "displayGroup");
	}

	/**
	 * This method knows the properties which contain the components in order to be displayed
	 *
	 * @param canonicalID the id of the product / language pack whose description is wanted
	 * @return the propertyKey of the description
	 */
	public String getDisplayDescriptionProp(String canonicalID) {

		return propFileParser.getProperty(canonicalID + "/" + "props" + "/" + "displayDescript");
	}

	/**
	 * Return the deployable product size of the product / language pack
	 *
	 * @param canonicalID the id of the product / language pack
	 * @return the size of the product / language pack
	 */
	public long getProductSize(String canonicalID) {
		// The sum of expanded build module sizes and jar sizes, e.g. 1200 + 300 = 1500.
		return getBuildModulesSize(canonicalID) + getJarFilesSize(canonicalID);
	}

	/**
	 * Extracts the build name / version number from the canonical id of the product / language pack
	 *
	 * @param canonicalId the id of the product
	 * @return the build name and version from the product
	 */
	public String getBuildNameFromCanonical(String canonicalId) {
		return StringUtils.getGroup(canonicalId, 3);
	}

	/**
	 * @param property the property you want to get from the install properties
	 * @return the value of the key or null if none
	 */
	@Override
	public String getProperty(String property) {
		return propFileParser.getProperty(property);
	}

	/**
	 * @return a copy of all properties
	 */
	@Override
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.putAll(propFileParser.getProperties());
		return properties;
	}

	/**
	 * @return a map of the properties which are associated to the given product canonical ID (properties without the qualifier). All associated properties are found as those properties which begin with the product canonical.
	 * @param canonicalId the canonical id of the product
	 */
	public Map<String, String> getPropertiesAsMap(String canonicalId) {
		// Matching is by plain prefix, so a canonical id that is a prefix of another also picks up
		// that other product's keys; on key collisions the first value is kept.
		return propFileParser.getProperties().entrySet().stream().filter(e -> ((String)e.getKey()).startsWith(canonicalId))
				.collect(Collectors.toMap(e ->((String)e.getKey()).replace(canonicalId+"/props/", ""), e -> (String) e.getValue(), (oldKey, newKey) -> oldKey));
	}

	public static String getProductFromCanonical(String canonicalId) {

		int idx = canonicalId.lastIndexOf('/');

		if (idx == -1) {
			return "";
		}

		return canonicalId.substring(idx + 1);
	}

	private class UniqueChildrenFilter implements Collector<String, Map<String, String>, Set<String>> {

		@Override
		public Supplier<Map<String, String>> supplier() {
			return HashMap::new;
		}

		@Override
		public BiConsumer<Map<String, String>, String> accumulator() {
			return (acc, elem) -> {
				// The suffix keeps its leading '-', so finisher rebuilds the original string, e.g.
				// "core-enc" becomes name "core" with suffix "-enc".
				int encIdx = elem.lastIndexOf('-');
				String enc = "";
				String name = elem;
				if (encIdx != -1) {
					enc = elem.substring(encIdx, elem.length());
					name = elem.substring(0, encIdx);
				}
				acc.put(name, enc);
			};
		}

		@Override
		public BinaryOperator<Map<String, String>> combiner() {
			return (acc1, acc2) -> {
				// this collector does not support parallel streams
				throw new UnsupportedOperationException("Parallel stream not supported");
			};
		}

		@Override
		public Function<Map<String, String>, Set<String>> finisher() {
			return (acc) -> acc.entrySet().stream().map(e -> e.getKey() + e.getValue()).collect(Collectors.toSet());
		}

		@Override
		public Set<Collector.Characteristics> characteristics() {
			// No IDENTITY_FINISH, so the finisher always runs; the combiner throws, so this
			// collector works only on sequential streams.
			return Collections.emptySet();
		}
	}
}
