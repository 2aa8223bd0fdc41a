/*
 * Loads sagMetadata.xml from the source repository directory once, at construction, with a StAX
 * event reader. For every unit whose id ends in ".prop.iu" it keeps the version in ius and the
 * unit's flat property list in iusProps, keyed "id_version". The convertToImageProperty methods
 * then turn Product objects into one flat Properties image whose keys start with
 * "e2ei/11/<_BMV>/<group>/<id without suffix>". They call fillBmsProps, fillChildrenProps,
 * fillProps, fillJarsProp, fillProductProperty, fillProductPanels and fillRequirements in a fixed
 * order, and all of them read iusProps and write into the same propFile. The allBms and p2Bms
 * fields are created lazily during conversion and keep growing over later conversions, and
 * getTimestamp reads what conversion stored in p2Bms.
 */
package com.zallador.plm.sd.repository;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.xml.sax.SAXException;

/**
 * Parsing info related to platform, jars and panels from sagmetadata.xml
 * 
 */
public class MetadataFileParse {

	/**
	 * Product property holding a set of flags, e.g. the flag indicating that a product is a language pack
	 **/
	private static final String FLAGS_PROPERTY = "flags";
	/** see at {@link #FLAGS_PROPERTY} **/
	private static final String LANGUAGE_PACK_TYPE = "LanguagePackType";
	/** A language pack product has the optional dependency "attachedToVersionRegexp" to the target environment **/
	private static final String ATTACHED_TO_VERSION_REGEXP = "attachedToVersionRegexp";
	private static Logger logger = LoggerFactory.getLogger(MetadataFileParse.class);
	

	/**
	 * Placeholders in the XPath templates below; nothing in this class substitutes them.
	 */
	static final String TOKEN = "{{PRODUCT}}";
	static final String TOKEN_NAME = "{{NAME}}";
	static final String TOKEN_VERSION = "{{VERSION}}";
	/**
	 * XPath template selecting the property named {{NAME}} of the unit whose id is {{PRODUCT}};
	 * the variant below also pins the unit version.
	 */
	static final String GET_XPATH_TOKEN = "/repository/units/unit[@id=\"" + TOKEN + "\"]/properties/property[@name=\""
			+ TOKEN_NAME + "\"]";
	static final String GET_XPATH_TOKEN_VERSION = "/repository/units/unit[@id=\"" + TOKEN + "\"][@version=\"" + TOKEN_VERSION
			+ "\"]/properties/property[@name=\"" + TOKEN_NAME + "\"]";
	/**
	 * XPath predicate fragment that keeps only matches whose sibling "_BMV" property has the value
	 * {{VERSION}}.
	 */
	static final String GET_XPATH_TOKEN_VER = "[../property[@name=\"_BMV\"][@value=\"" + TOKEN_VERSION + "\"]]";
	/**
	 * Same value as PROP_IU_SUFFIX; both are used interchangeably to recognise and strip product
	 * unit ids.
	 */
	protected static final String IU_SUFFIX = ".prop.iu";
	static final String GET_ALLPRODUCTS_XPATH = ("/repository/units/unit[contains(@id,\"" + IU_SUFFIX + "\")]");
	/**
	 * Prefix of every key written into the output properties, and of the id regexps built in
	 * prepareRegexpPropertyValue.
	 */
	protected static final String SUITE_VER = "e2ei/11/";
	protected static final String CHILDREN_TAG = "children";
	protected static final String GROUP_TAG = "group";
	protected static final String BMV_TAG = "_BMV";
	protected static final String BUILDNAME_TAG = "buildName";
	protected static final String P2_BM_LIST_TAG = "p2_bm_list";
	protected static final String INSTALLDIR_TAG = "installDir";

	private File sagMetadata;
	/**
	 * Unit id to unit version, for product units only; if an id occurs twice, the later version
	 * replaces the earlier one.
	 */
	private HashMap<String, String> ius;
	/**
	 * Key is id + "_" + version, e.g. "ab.prop.iu_1.0.0"; the value holds every name/value pair
	 * from that unit's properties element.
	 */
	private HashMap<String, Properties> iusProps;
	/**
	 * Entries are "bmv,buildModuleName"; stays null until the first fillBmsProps call creates it.
	 */
	private Set<String> allBms;
	/**
	 * Key is "bmv,bmName". convertToImageProperty registers each name from p2_bm_list with a null
	 * value, and fillBmProps later replaces that value with the build module properties it
	 * collected.
	 */
	private Map<String, Properties> p2Bms;
	private ProductRepository repository;
	/**
	 * Optional second repository; when set, fillRequirements also searches its metadata for
	 * required units.
	 */
	private ProductRepository targetRepository;

	/** Types of product dependencies on other products **/
	public enum DependencyType {
		REQUIRES("requiresRegexp", "requiresVersionRegexp", false),
		OPTIONAL ("optionalRegexp", "optionalVersionRegexp", true),
		ATTACHEDTO ("attachedToRegexp", "attachedToVersionRegexp", true);

		private String propertyName;
		private String versionPropertyName;
		private boolean isOptional;

		DependencyType(String propertyName, String versionPropertyName, boolean isOptional) {
			this.propertyName = propertyName;
			this.versionPropertyName = versionPropertyName;
			this.isOptional = isOptional;
		}

		String getPropertyName() {
			return propertyName;
		}

		String getVersionPropertyName() {
			return versionPropertyName;
		}

		boolean isOptional() {
			return isOptional;
		}
	}

	public static final String PROP_IU_SUFFIX = ".prop.iu";

	/**
	 * Constructor for MetadataFileParse. Make initial initialization on all
	 * class variables and HashMaps.
	 * 
	 * @param repository ProductRepository containing sagMetadata.xml
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * 
	 */
	public MetadataFileParse(ProductRepository repository) throws ParserConfigurationException, SAXException, IOException {
		this(repository, null);
	}


	/**
	 * Constructor for MetadataFileParse. Make initial initialization on all
	 * class variables and HashMaps.
	 * 
	 * 
	 * @param sourceRepository ProductRepository will contain all imported files
	 * @param targetRepository ProductRepository will contain all extracted files
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * 
	 */
	public MetadataFileParse(ProductRepository sourceRepository, ProductRepository targetRepository) throws ParserConfigurationException, SAXException, IOException {
		// Only the source repository supplies sagMetadata.xml; the target repository is used
		// solely in fillRequirements.
		this.repository = sourceRepository;
		File repoPath = repository.getFileLocation().getAbsoluteFile();

		// The metadata file must sit directly in the repository directory; if it is absent, init's
		// FileInputStream throws FileNotFoundException, an IOException.
		sagMetadata = new File(repoPath, "sagMetadata.xml");

		this.targetRepository = targetRepository;

		// Parsing happens here, so ius and iusProps are filled before any getter or conversion
		// method runs.
		init();
	}

	 private void init() throws ParserConfigurationException, SAXException, IOException {
		// Try-with-resources closes the stream even when parsing fails.
		try (InputStream is = new FileInputStream(sagMetadata)) {
			initIUmaps(is);
		}
		
	 }

	/**
	 * Returns the live map, so callers' changes affect later conversions.
	 */
	public Map<String, String> getAllIu() {
		return ius;
	}

	public Map<String, Properties> getIUProps() {
		return iusProps;
	}

	/**
	 * Builds keys the same way as iusProps; a product with no parsed unit gets a null value in the
	 * result rather than being left out.
	 */
	public Map<String, Properties> getIUProps(Product[] products) {
		Map<String, Properties> result = new HashMap<>();
		for (Product product : products) {
			String id = product.getInternalId();
			String ver = product.getInternalVersion();
			String idVer = id + "_" + ver;
			result.put(idVer, iusProps.get(idVer));
		}
		
		return result;
	}

	/**
	 * Rebuilds both maps from scratch, then walks every event and hands each "unit" start element
	 * to parseUnitElement, which consumes that unit's events itself.
	 */
	private void initIUmaps(InputStream sagMetadataInputStream) throws IOException {

		ius = new HashMap<>();
		iusProps = new HashMap<>();

		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities and DTD processing are both switched off before the reader is
			// created.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLEventReader  nonFilteredEventReader = factory.createXMLEventReader(sagMetadataInputStream);
			XMLEventReader xmlEventReader = factory.createFilteredReader(nonFilteredEventReader, new MetadataRemovalFilter());

			while (xmlEventReader.hasNext()) {
				XMLEvent xmlEvent = xmlEventReader.nextEvent();
				if ( xmlEvent.isStartElement() ) {
					StartElement startElement = xmlEvent.asStartElement();
					QName elementName = startElement.getName();

					// The match is on the local name only, so a namespace prefix on "unit" does
					// not prevent it from matching.
					if (("unit".equals(elementName.getLocalPart()))) {
						parseUnitElement(startElement, xmlEventReader);
					}
				}
			}
		} catch (Exception e) {
			String errorMsg = "Cannot parse sagMetadata.xml correctly.";
			logger.error(errorMsg);
			throw new IOException(errorMsg, e);
		}
		// An empty result is only logged; the parser is still created and later lookups return
		// nothing.
		if (ius.isEmpty()) {
			logger.error("No IU found");
		}
	}

	/**
	 * Units whose id lacks the ".prop.iu" suffix, or that have no version attribute, are skipped
	 * without reading further events.
	 */
	private void parseUnitElement(StartElement startElement, XMLEventReader xmlEventReader) throws XMLStreamException {
		Attribute idAttributeValue = startElement.getAttributeByName(new QName("id"));
		if (idAttributeValue != null && idAttributeValue.getValue() != null &&
				idAttributeValue.getValue().endsWith(PROP_IU_SUFFIX)) {

			String iuName = idAttributeValue.getValue();
			Attribute versionAttr = startElement.getAttributeByName(new QName("version"));
			if (versionAttr == null || versionAttr.getValue() == null) {
				return;
			}
			String iuVer = versionAttr.getValue();

			// The id is recorded before its properties are read, so ius and iusProps gain the unit
			// together in one call.
			ius.put(iuName, iuVer);

			Properties resultProps = new Properties();

			// Reads forward from the unit's start tag and collects every "property" start element
			// until the first closing "properties" tag; if that tag never comes, the rest of the
			// document is consumed here.
			while (xmlEventReader.hasNext()) {
				XMLEvent internalXmlEvent = xmlEventReader.nextEvent();

				if ( internalXmlEvent.isStartElement() ) {
					StartElement internalStartElement = internalXmlEvent.asStartElement();
					QName elementName = internalStartElement.getName();
					if (("property".equals(elementName.getLocalPart()))) {
						// A property element missing its name or value attribute makes
						// getAttributeByName return null and this line throws.
						String nameAttr = internalStartElement.getAttributeByName(new QName("name")).getValue();
						String valueAttr = internalStartElement.getAttributeByName(new QName("value")).getValue();
						resultProps.put(nameAttr, valueAttr);
					}
				} else if (internalXmlEvent.isEndElement()) {
					EndElement endElement = internalXmlEvent.asEndElement();
					QName elementEndName = endElement.getName();
					if (("properties".equals(elementEndName.getLocalPart()))) {
						break;
					}
				}
			}
			// Example: a unit with id "ab.prop.iu" and version "1.0.0" is stored under
			// "ab.prop.iu_1.0.0".
			iusProps.put(iuName + "_" + iuVer, resultProps);
		}
	}

	/**
	 * Fill in properties related to the jars for the given product
	 * 
	 * @param product
	 * @param propFile
	 */
	public void fillJarsProp(Product product, Properties propFile) {

		String iu = product.getInternalId();
		String version = product.getInternalVersion();

		String iuVer = iu + "_" + version;

		Properties prop = iusProps.get(iuVer);

		if (prop == null) {
			logger.error("Cannot find properties for: " + iu + "_" + version);
			return;
		}
		// The jar names come from the Product object, not from the metadata; the metadata only
		// supplies each jar's property list.
		Set<String> allJars = getAllJars(Arrays.asList(product));

		// Both early returns leave the product's "/jars" key unwritten.
		if (allJars.isEmpty()) {
			logger.error("There is no jars for: " + iu + "_" + version);
			return;

		} else {

			for (String jarName : allJars) {
				// The metadata value at this key is a comma list of property names, which
				// fillJarProp then reads one by one.
				String jarKey = "comps/" + jarName + "/jars/props";
				String jarProps = prop.getProperty(jarKey);

				if (jarProps == null) {
					logger.debug("There are no jar props for jarKey: " + jarKey + " , " + product);
					continue;
				}
				fillJarProp(iu, version, jarName, jarProps.split(","), propFile);
			}
		}

		// Example: with _BMV "10.5", group "core" and id "ab.prop.iu", this writes
		// "e2ei/11/10.5/core/ab/jars" with the CSV of all jar names.
		String propKey = SUITE_VER + prop.getProperty(BMV_TAG) + "/" + prop.getProperty(GROUP_TAG) + "/"
				+ iu.substring(0, iu.indexOf(IU_SUFFIX)) + "/jars";
		propFile.put(propKey, StringUtils.convertListToCSV(allJars));

	}

	/**
	 * Fill in properties related to the specified jar
	 * 
	 * @param id      Component id
	 * @param ver     Component version
	 * @param jarName Jar name
	 * @param props   Jar properties
	 * @param propFile
	 */
	private void fillJarProp(String id, String ver, String jarName, String[] props, Properties propFile) {
		// Callers only get here after fillJarsProp found this entry, so prop is not null.
		Properties prop = iusProps.get(id + "_" + ver);

		String iu = removeIuSuffix(id);
		String propKey = SUITE_VER + prop.getProperty(BMV_TAG) + "/" + prop.getProperty(GROUP_TAG) + "/" + iu
				+ "/jars/" + jarName + "/props";

		StringBuilder sb = new StringBuilder();

		int propsLen = props.length;
		// Example: props ["a","b"] with only a present in metadata writes ".../jars/x.jar/props/a"
		// and sets ".../jars/x.jar/props" to "a,"; the list keeps its trailing comma.
		for (int i = 0; i < propsLen; i++) {
			String key = propKey + "/" + props[i];
			String value = prop.getProperty("comps/" + jarName + "/jars/props/" + props[i]);

			if (value != null) {
				propFile.put(key, value);
				sb.append(props[i]).append(',');
			}
		}

		propFile.put(propKey, sb.toString());

	}

	/**
	 * Collect all jars for products list
	 * 
	 * @param products
	 * @return set with the jars
	 */
	public Set<String> getAllJars(List<Product> products) {
		logger.trace("ENTER: MetadataFileParse.getAllJars() per products");

		// Flattens every product's jar collection into one set, so a jar shared by two products
		// appears once.
		Set<String> jars = products.stream().map(Product::getJars).flatMap(Collection::stream).collect(Collectors.toSet());

		logger.trace("EXIT: MetadataFileParse.getAllJars() " + jars);
		return jars;
	}

	/**
	 * Collects all panels for component
	 * 
	 * @param iu  Component id
	 * @param ver Component version
	 * @return HashMap with panels and their properties
	 */
	private HashMap<String, HashMap<String, String>> getAllPanels(String iu, String ver) {
		// Callers must have checked that the entry exists; a missing one makes keySet throw.
		Properties props = iusProps.get(iu + "_" + ver);
		Set<Object> keys = props.keySet();
		HashMap<String, HashMap<String, String>> allPanels = new HashMap<>();

		for (Object key : keys) {
			String sKey = (String) key;
			// Keys look like "panels/<panel>/<property>". Example: "panels/p1/title" becomes {p1:
			// {title: value}}; "panels/p1" has too few segments and is skipped, and segments
			// beyond the third are ignored.
			if (sKey.startsWith("panels/")) {
				String[] parts = sKey.split("/");
				if (parts.length >= 3) {
					String pName = parts[1];
					String pProperty = parts[2];
					String pValue = props.getProperty(sKey);

					if (allPanels.containsKey(pName)) {
						HashMap<String, String> pProps = allPanels.get(pName);
						pProps.put(pProperty, pValue);
					} else {
						HashMap<String, String> temp = new HashMap<>();
						temp.put(pProperty, pValue);
						allPanels.put(pName, temp);
					}
				}
			}
		}

		return allPanels;
	}

	/**
	 * Collects all properties from children tag for particular component
	 * (installable unit)
	 * 
	 * @param iu       Component id
	 * @param ver      Component version
	 * @param children
	 * @return
	 */
	private HashMap<String, HashMap<String, String>> getAllChildrenProps(String iu, String ver, String children) {
		// The result has at most one outer entry, keyed by the children argument itself.
		Properties prop = iusProps.get(iu + "_" + ver);

		HashMap<String, HashMap<String, String>> childrenProps = new HashMap<>();

		Set<Object> keys = prop.keySet();
		for (Object key : keys) {
			String sKey = (String) key;
			StringBuilder allProperties = new StringBuilder();

			// Build module keys are excluded here because fillBmsProps handles them separately.
			if (sKey.startsWith("comps/" + children) && !sKey.contains("/bms")) {
				// Only the last path segment is kept. For example, "comps/c1/jars" yields "jars",
				// and "comps/c1/x/y" yields "y", so deeper keys with the same last segment
				// overwrite one another.
				String chProperty = sKey.substring(sKey.lastIndexOf('/') + 1, sKey.length());
				String chValue = prop.getProperty(sKey);

				logger.trace("children property: " + chProperty);
				logger.trace("children value: " + chValue);

				allProperties.append(chProperty).append(',');

				if (childrenProps.containsKey(children)) {
					HashMap<String, String> chProp = childrenProps.get(children);
					chProp.put(chProperty, chValue);
				} else {
					HashMap<String, String> temp = new HashMap<>();
					temp.put(chProperty, chValue);
					childrenProps.put(children, temp);
				}
			}
		}

		return childrenProps;
	}

	/**
	 * Getter method to retrieve internal variable allBms.
	 * 
	 * @return HashSet object containing list of all Build Modules
	 */
	public Set<String> getAllBms() {
		// Returns a copy, so callers cannot change the accumulated set; before any fillBmsProps
		// call it returns null.
		return (allBms != null) ? new HashSet<>(allBms) : allBms;
	}

	public Map<String, Properties> getP2Bms() {
		// Live map; null until the first convertToImageProperty call reaches the mandatory-tag
		// branch.
		return p2Bms;
	}

	/**
	 * Collects all jars for component children
	 * 
	 * @param iu
	 * @param ver
	 * @param platform Platform name
	 * @return String with all found jars
	 */
	public String getAllChildrenJars(String iu, String ver, String platform) {
		String iuVer = iu + "_" + ver;

		Properties prop = iusProps.get(iuVer);

		// The platform-specific jar list is tried first, then "comps/<iu>/allJars"; the result is
		// null if neither key exists.
		String key = "comps/" + platform + "/jars";
		String allJars = prop.getProperty(key);
		if (allJars == null) {
			key = "comps/" + iu + "/allJars";
			allJars = prop.getProperty(key);
		}

		return allJars;
	}

	/**
	 * Retrieve data related to BMS (BuildId, Timestamp, BuildLabel, etc...)
	 * 
	 * @param p The product to be parsed.
	 * @param platform Platform name
	 * @param propFile
	 */
	public void fillBmsProps(Product p, String platform, Properties propFile) {

		// convertToImageProperty passes a child name, not a platform, as the platform argument, so
		// all keys here are read under "comps/<child>/bms/".
		String product = p.getInternalId();
		String version = p.getInternalVersion();

		String iuVer = product + "_" + version;

		if (allBms == null) {
			allBms = new HashSet<>();
		}

		Properties iuProps = this.iusProps.get(iuVer);

		if (iuProps == null) {
			logger.warn("iusProps is empty for: " + iuVer);
			return;
		}
		String bmv = iuProps.getProperty("_BMV");

		String key = "comps/" + platform + "/bms/";
		StringBuilder sb = new StringBuilder();

		Set<IBuildModuleInfo> bmis = p.getBuildModuleInfos();

		// Each build module is added to allBms even when its metadata props are missing, and bmv
		// must be present or trim throws.
		for (IBuildModuleInfo bmi : bmis) {
			String propKey = key + bmi.getName();

			allBms.add(bmv.trim() + "," + bmi.getName());
			String bmsProps = iuProps.getProperty(propKey + "/props");

			if (!StringUtils.isNullOrEmpty(bmsProps)) {
				// Example: child "c-W64-x" and build module "bm1" read
				// "comps/c-W64-x/bms/bm1/props" and write under
				// "e2ei/11/<bmv>/<group>/<id>/c-W64-x/bm1/props".
				fillBmProps(product, version, platform, bmsProps.split(","), propFile, bmi.getName());
				sb.append(bmi.getName()).append(',');
			} else {
				logger.error("Missing bms props -> " + bmi);
			}
		}
		// Lists the build modules that had props, with a trailing comma, e.g.
		// ".../ab/c-W64-x/children" = "bm1,".
		String keyToWrite = SUITE_VER + iuProps.getProperty(BMV_TAG) + "/" + iuProps.getProperty(GROUP_TAG) + "/"
				+ removeIuSuffix(product) + "/" + platform + "/children";

		propFile.put(keyToWrite, sb.toString());
	}

	/**
	 * Fill in properties from bms/props.
	 * 
	 * @param id
	 * @param ver
	 * @param children
	 * @param props
	 * @param propFile
	 * @param bmName
	 */
	private void fillBmProps(String id, String ver, String children, String[] props, Properties propFile, String bmName) {
		// p2Bms must already exist; convertToImageProperty creates it before reaching this method.
		Properties iuProps = this.iusProps.get(id + "_" + ver);

		String bmv = iuProps.getProperty(BMV_TAG);

		int propsLen = props.length;

		Properties prop = new Properties();

		String iu = removeIuSuffix(id);
		String propKey = SUITE_VER + bmv + "/" + iuProps.getProperty(GROUP_TAG) + "/" + iu + "/" + children + "/"
				+ bmName;
		String bmsKey = "comps/" + children + "/bms/" + bmName;
		StringBuilder allProps = new StringBuilder(propsLen);

		// Every property found is copied into propFile. It is also copied into the side Properties
		// when this build module was named in p2_bm_list, which shows up as a "bmv,bmName" key
		// already present in p2Bms.
		for (int i = 0; i < propsLen; i++) {
			String key = bmsKey + "/" + props[i];
			String value = iuProps.getProperty(key);
			if (value != null) {
				allProps.append(props[i]).append(',');
				propFile.put(propKey + "/props/" + props[i], value);

				if (this.p2Bms.containsKey(bmv + "," + bmName)) {
					prop.put(propKey + "/props/" + props[i], value);
				}
			} else {
				logger.warn("Missing property " + props[i] + " for " + id + "_" + ver);
			}
		}
		propFile.put(propKey + "/props", allProps.toString());

		// Replaces the null placeholder for a listed build module with its props plus "osgiVer",
		// the unit version, which getTimestamp later searches.
		if (!prop.isEmpty()) {
			prop.put("osgiVer", ver);
			this.p2Bms.put(bmv + "," + bmName, prop);
			logger.debug("P2BMS: " + this.p2Bms);
		}

	}

	/**
	 * Return all components from <b>sagMetadata</b> file.
	 * 
	 * @param platform
	 * @return Map with all components
	 */
	public Map<String, Properties> getPropIus(String product, String version, String platform) {
		// Returns the whole iusProps map, the same one getIUProps() returns, without filtering by
		// the arguments.
		return iusProps;
	}


	/**
	 * Fill in the properties file and return the final product
	 * 
	 * @param products  Products to convert
	 * @param platform
	 * @return The final product in form of properties name
	 */
	public Properties convertToImageProperty(List<Product> products, String platform) {
		// One Properties object is shared by all products, so keys like "product" accumulate
		// across the list.
		Properties propFile = new Properties();

		for (Product product : products) {
			convertToImageProperty(product, propFile, platform);
		}
		return propFile;
	}

	/**
	 * Retrieve the timestamp from the properties with bm name
	 * 
	 * @param bm Combination of BMV and BM name
	 * @return
	 */
	public String getTimestamp(String bm) {
		// bm has the form "bmv,bmName", e.g. "10.5,bm1"; the method returns the value of the first
		// key ending in "bm1/props/timestamp", or "" when there is no entry, no comma or no such
		// key.
		Properties props = p2Bms.get(bm);
		String result = "";

		if (props == null) {
			logger.warn("Cannot find properties for: " + bm);
			return result;
		}
		String[] bmParts = bm.split(",");
		if (bmParts.length >= 2) {
			String bmName = bmParts[1];
			Set<Object> keys = props.keySet();

			// Several keys can match when the same bmName appears under more than one child; the
			// first one in hash order wins.
			for (Object key : keys) {
				if (((String) key).endsWith(bmName + "/props/timestamp")) {
					result = props.getProperty((String) key);

					if (result != null) {
						return result;
					}
				}
			}
		}
		return result;
	}

	public Properties convertToImageProperty(List<Product> products) {
		// A null platform makes convertToImageProperty process every child without filtering.
		return convertToImageProperty(products, null);
	}

	/**
	 * Transfer data from InstallableUnit objects into {@link Properties}.
	 * 
	 * @param product
	 * @param propFile
	 * @param platform
	 */
	protected void convertToImageProperty(Product product, Properties propFile, String platform) {
		logger.trace("convertToImageProperty() ENTER");

		Set<String> bmsForPlatform = new HashSet<>();

		if (product.getBuildModules(platform) != null) {
			bmsForPlatform.addAll(product.getBuildModules(platform));
		}

		// Example: platform "WNT" with no build modules for it falls back to "W32", and the W32
		// value is then used to filter children below.
		if (("WNT".equals(platform) && (bmsForPlatform.isEmpty()))) {
			platform = "W32";
			logger.debug("Platform for product " + product.getProductName() + " changed to W32!");
		}

		String iu = product.getInternalId();
		String version = product.getInternalVersion();

		String iuVer = iu + "_" + version;

		logger.debug("Convert metadata info for product: " + iuVer);

		Properties iuProp = iusProps.get(iuVer);

		if (iuProp == null) {
			logger.warn("Cannot find properties for product: " + iuVer);
			return;
		}

		String bmv = iuProp.getProperty(BMV_TAG);
		String group = iuProp.getProperty(GROUP_TAG);
		String children = iuProp.getProperty(CHILDREN_TAG);
		String installDir = iuProp.getProperty(INSTALLDIR_TAG);
		if (installDir != null) {
			// The parsed map is changed in place, so "localInstallDir" stays in iusProps and
			// fillProps emits it as a top-level property.
			iuProp.setProperty("localInstallDir", installDir);
		}
		StringBuilder childrenPlatformDependant = new StringBuilder();

		// _BMV, group and children must all exist, or nothing is written for this product.
		if ((bmv != null) && (group != null) && (children != null)) {

			String canonicalName = SUITE_VER + bmv + "/" + group + "/" + removeIuSuffix(iu);

			if (p2Bms == null) {
				p2Bms = new HashMap<>();
			}

			String p2_bms = iuProp.getProperty(P2_BM_LIST_TAG);
			if ((p2_bms != null) && !p2_bms.isEmpty()) {
				String[] p2_bm = p2_bms.split(",");

				// Registers each listed build module with a null value so that fillBmProps
				// recognises it and stores its props.
				for (String bm : p2_bm) {
					this.p2Bms.put(bmv + "," + bm, null);
					logger.debug("Added p2BMS: " + bmv + "," + bm);
				}

			}

			String[] childs = children.split(",");

			int childsLen = childs.length;
			for (int i = 0; i < childsLen; i++) {
				String ch = childs[i];
				if ((platform != null) && !platform.isEmpty()) {
					// A child matches when its name contains the platform or ALL between hyphens,
					// e.g. "c-W64-x" or "c-ALL-x" for "W64".
					if (ch.contains("-" + platform + "-") || ch.contains("-ALL-")) {

						fillBmsProps(product, childs[i], propFile);

						fillChildrenProps(product, childs[i], propFile);
						childrenPlatformDependant.append(childs[i] + ",");

					}
				} else {

					fillBmsProps(product, childs[i], propFile);

					fillChildrenProps(product, childs[i], propFile);
				}
			}
			if ((platform != null) && !platform.isEmpty()) {
				// drop the trailing comma, if any child matched the platform
				propFile.put(canonicalName + "/" + CHILDREN_TAG, childrenPlatformDependant.length() > 0
						? childrenPlatformDependant.substring(0, childrenPlatformDependant.length() - 1) : "");
			} else {
				// Without a platform, the children list from the metadata is copied unchanged.
				propFile.put(canonicalName + "/" + CHILDREN_TAG, children);
			}

			// fillProps must run before fillRequirements, because fillRequirements splits the
			// ".../props" list that fillProps writes and a missing key would make that split
			// throw.
			fillProps(iu, iuProp, propFile);
			fillJarsProp(product, propFile);
			fillProductProperty(iu, version, propFile);
			fillProductPanels(iu, version, propFile);
			fillRequirements(product, propFile);
			logger.trace("convertToImageProperty() EXIT");

		} else {
			logger.warn("Cannot find mandatory tags for product: " + iuVer);
		}

	}

	/**
	 * Retrieve all children (comps) for this installable unit(iu).
	 * 
	 * @param iu - IU (or component) name.
	 * @param ver - IU Version.
	 * @return String Array.
	 */
	protected String[] getAllChildren(String iu, String ver) {
		// Callers must ensure the entry exists; a missing children tag gives an empty array rather
		// than null.
		Properties prop = this.iusProps.get(iu + "_" + ver);
		String children = prop.getProperty(CHILDREN_TAG);

		logger.debug("Found children for: " + iu + "_" + ver + " : " + children);

		if (children == null) {
			logger.error("Cannot find children for: " + iu + "_" + ver);
			return new String[] {};
		}
		return children.split(",");
	}

	/**
	 * Collects all panels for particular product
	 * 
	 * @param iu
	 * @param ver Product version
	 * @param propFile
	 */
	private void fillProductPanels(String iu, String ver, Properties propFile) {

		String iuVer = iu + "_" + ver;

		Properties prop = this.iusProps.get(iuVer);

		if (prop == null) {
			logger.error("Cannot find properties for: " + iuVer);
			return;
		}
		// Writes ".../<id>/panels" as a comma list of panel names, and for each panel a
		// ".../panels/<panel>/props" list plus one key per panel property; every list has a
		// trailing comma.
		String keyToWrite = SUITE_VER + prop.getProperty(BMV_TAG) + "/" + prop.getProperty(GROUP_TAG) + "/"
				+ removeIuSuffix(iu) + "/panels";

		HashMap<String, HashMap<String, String>> panelProps = getAllPanels(iu, ver);
		Set<String> panels = panelProps.keySet();
		StringBuilder allPanels = new StringBuilder();

		for (String panel : panels) {
			HashMap<String, String> props = panelProps.get(panel);
			Set<String> keyProperties = props.keySet();
			StringBuilder sb = new StringBuilder();
			for (String key : keyProperties) {
				sb.append(key).append(',');
				propFile.setProperty(keyToWrite + "/" + panel + "/props/" + key, props.get(key));
			}
			allPanels.append(panel).append(',');
			propFile.setProperty(keyToWrite + "/" + panel + "/props", sb.toString());

		}

		propFile.setProperty(keyToWrite, allPanels.toString());

	}

	/**
	 * Collects all properties for the children from the component.
	 * 
	 * @param product
	 * @param children
	 * @param propFile
	 */
	private void fillChildrenProps(Product product, String children, Properties propFile) {

		String iu = product.getInternalId();
		String version = product.getInternalVersion();

		String iuVer = iu + "_" + version;
		Properties prop = this.iusProps.get(iuVer);

		if (prop == null) {
			logger.error("Cannot find properties for: " + iuVer);
			return;
		}
		String keyToWrite = SUITE_VER + prop.getProperty(BMV_TAG) + "/" + prop.getProperty(GROUP_TAG) + "/"
				+ removeIuSuffix(iu) + "/" + children + "/props";

		HashMap<String, HashMap<String, String>> childrenProps = getAllChildrenProps(iu, version, children);

		Set<String> props = childrenProps.keySet();
		StringBuilder propsBuilder = new StringBuilder();

		String jarsKey = keyToWrite + "/jars";

		// When the child has no metadata properties, it gets a "jars" list built from the
		// product's own jars, as long as the product has any.
		if (props.isEmpty()) {
			Set<String> jars = getAllJars(Arrays.asList(product));

			if (!jars.isEmpty()) {
				propFile.put(jarsKey, StringUtils.convertListToCSV(jars));
				propFile.setProperty(keyToWrite, "jars");
			}
		} else {
			for (String property : props) {
				HashMap<String, String> childProperties = childrenProps.get(property);

				Set<Map.Entry<String, String>> chProperties = childProperties.entrySet();
				for (Map.Entry<String, String> chProperty : chProperties) {
					propFile.setProperty(keyToWrite + "/" + chProperty.getKey(), chProperty.getValue());
					propsBuilder.append(chProperty.getKey()).append(',');
				}

			}
			propFile.setProperty(keyToWrite, propsBuilder.toString());
		}

		// Whichever branch ran, the list of property names is normalised: if it lacks "jars" it is
		// replaced by just "jars"; otherwise it is kept as is.
		Set<String> propsForChildren = StringUtils.convertCSVtoSet(propFile.getProperty(keyToWrite, ""));

		if (!propsForChildren.contains("jars")) {
			propsForChildren.clear();
			propsForChildren.add("jars");
		}

		// When the CSV at the jars key yields no entries, the product's own jars are used, so a
		// product with jars always ends up with a jars list here.
		Set<String> childrenJars = StringUtils.convertCSVtoSet(propFile.getProperty(jarsKey));

		if (childrenJars.isEmpty()) {
			childrenJars.addAll(getAllJars(Arrays.asList(product)));
		}
		propFile.put(keyToWrite, StringUtils.convertListToCSV(propsForChildren));
		propFile.put(jarsKey, StringUtils.convertListToCSV(childrenJars));
	}

	/**
	 * Retrieve all properties related to IU from sagMetadata.xml.
	 * 
	 * @param iu - The installable unit to be parsed.
	 * @param ver - IU version.
	 * @param propFile.
	 */
	private void fillProductProperty(String iu, String ver, Properties propFile) {

		String iuVer = iu + "_" + ver;

		Properties prop = this.iusProps.get(iuVer);

		if (prop == null) {
			return;
		}

		String bmv = prop.getProperty(BMV_TAG);
		String group = prop.getProperty(GROUP_TAG);

		// Canonical product name, e.g. "e2ei/11/10.5/core/ab".
		String value = SUITE_VER + bmv + "/" + group + "/" + removeIuSuffix(iu);
		String productValueStr = propFile.getProperty("product");

		// The first converted product creates the "product" key; later products sharing propFile
		// are appended after a comma, e.g. "e2ei/11/10.5/core/ab,e2ei/11/10.5/core/cd".
		if (productValueStr == null) {
			propFile.put("product", value);
		} else {
			StringBuilder productValue = new StringBuilder(productValueStr);
			if ((productValue.indexOf(value) == -1) || (productValue.indexOf(value + ",") == -1)) {
				productValue.append(',').append(value);
				propFile.put("product", productValue.toString());
			}
		}
	}

	/**
	 * Retrieve all properties related to IU from sagMetadata.xml.
	 * 
	 * @param iu - The installable unit to be parsed.
	 * @param prop - Properties object to append.
	 * @param propFile.
	 */
	private void fillProps(String iu, Properties prop, Map<Object, Object> propFile) {
		StringBuilder sb = new StringBuilder();

		String group = prop.getProperty(GROUP_TAG);
		String bmv = prop.getProperty(BMV_TAG);

		if ((group == null) || (bmv == null)) {
			return;

		}

		String key = SUITE_VER + bmv + "/" + group + "/" + removeIuSuffix(iu) + "/props";

		Set<Object> propKeys = prop.keySet();

		// Only top-level properties (names without "/") with non-empty values are copied; each
		// becomes ".../props/<name>", and their names form the ".../props" list with a trailing
		// comma.
		for (Object pKey : propKeys) {
			String sKey = (String) pKey;
			if (!sKey.contains("/")) {
				String sValue = prop.getProperty(sKey);
				if (!sValue.isEmpty()) {
					sb.append(sKey).append(',');

					propFile.put(key + "/" + sKey, sValue);
				}
			}
		}
		propFile.put(key, sb.toString());

	}


	/**
	 * Fill P2 requirements for the product into properties by following rules:
	 * <ul>
	 * <li>Mandatory requirements are written in "requiresRegexp" property</li>
	 * <li>Optional requirements are:
	 * <ul>
	 * <li>Written in "attachedToRegexp" property if product is a language pack (see
	 * {@link MetadataFileParse#isLanguagePack(Properties)})</li>
	 * <li>Written in "optionalRegexp" property otherwise</li>
	 * </ul>
	 * <li>Version regular expressions are written only for "attachedToRegexp" requirements, e.g.:
	 * <ul>
	 * <li>attachedToRegexp = e2ei/11/.*\/.*\/ab
	 * <li>attachedToVersionRegexp = gte21.1
	 * </ul>
	 * </ul>
	 * 
	 * @param product
	 * @param propFile
	 */
	private void fillRequirements(Product product, Properties propFile) {
		String iu = product.getInternalId();
		String version = product.getInternalVersion();

		Properties iuProp = iusProps.get(iu + "_" + version);

		// A set of queryables so that the source and target metadata can be searched as one
		// compound repository.
		Set<IQueryable<IInstallableUnit>> loadedRepositories = new HashSet<>();
		loadedRepositories.add(repository.getMetadataRepository());
		if (targetRepository != null) {
			loadedRepositories.add(targetRepository.getMetadataRepository());
		}

		IQueryable<IInstallableUnit> srcRepoQuery = QueryUtil.compoundQueryable(loadedRepositories);
		// Selects every unit whose id matches "*.prop.iu", so requirements resolve only to product
		// units.
		IQueryResult<IInstallableUnit> allProductIus = srcRepoQuery.query(
				QueryUtil
						.createQuery("select(x | x.id ~= /*" + IU_SUFFIX + "/)",
								new Object[] {}),
				new NullProgressMonitor());

		logger.debug("==============================");
		logger.debug("Requirements for: " + iu + '_' + version + " :");
		Map<DependencyType, Map<String, String>> requirementsMap = new HashMap<>();
		// For a language pack, optional requirements are filed under ATTACHEDTO, otherwise under
		// OPTIONAL; the map for the other optional type is never created.
		Map<String, String> optionalSubtypeRequirements = isLanguagePack(iuProp) ?
				putSubmapToRequirementsMap(requirementsMap, DependencyType.ATTACHEDTO) :
				putSubmapToRequirementsMap(requirementsMap, DependencyType.OPTIONAL);
		Map<String, String> requiresRequirements =  putSubmapToRequirementsMap(requirementsMap, DependencyType.REQUIRES);

		for (IRequirement ir : product.getUnit().getRequirements()) {
			Map<String, String> requirementsBasedOnCardinality =
					(ir.getMin() == 0) ? optionalSubtypeRequirements : requiresRequirements;

			IQueryResult<IInstallableUnit> requirementsIu = allProductIus.query(QueryUtil.createMatchQuery(ir.getMatches()), null);

			// An unmatched mandatory requirement is dropped. For an unmatched optional one, the
			// first two space-separated tokens of its string form are used as the id and version.
			if (requirementsIu.isEmpty()) {
				String[] requirementComponents = ir.toString().split(" ");
				if (ir.getMin() > 0 || requirementComponents == null || requirementComponents.length < 2) {
					continue;
				}
				optionalSubtypeRequirements.put(prepareRegexpPropertyValue(requirementComponents[0]),
						prepareVersionRegexp(requirementComponents[1]));
			}
			for (IInstallableUnit iiu : requirementsIu) {
				requirementsBasedOnCardinality
						.put(prepareRegexpPropertyValue(iiu.getId()), prepareVersionRegexp(iiu.getVersion().toString()));
			}
		}


		logger.debug("==============================");

		// The literal prefix equals SUITE_VER, so this is the same ".../props" key that fillProps
		// wrote, and its existing list is extended here.
		String keyToWrite = String.format("e2ei/11/%s/%s/%s/props",
				iuProp.getProperty(BMV_TAG), iuProp.getProperty(GROUP_TAG), removeIuSuffix(iu));
		Set<String> propertiesSet = new HashSet<>();
		Collections.addAll(propertiesSet, propFile.getProperty(keyToWrite).split(","));
		for (DependencyType dt : DependencyType.values()) {
			Map<String, String> requirementsTypeMap = requirementsMap.get(dt);
			if (requirementsTypeMap != null && !requirementsTypeMap.isEmpty()) {
				propertiesSet.add(dt.getPropertyName());
				// The property value is the comma-joined id regexps. Since both the set and the
				// maps are hash-based, the order of names in these lists is not fixed.
				propFile.put(keyToWrite + "/"+ dt.getPropertyName(), String.join(",", requirementsTypeMap.keySet()));
				for (String versionValue : requirementsTypeMap.values()) {
					String versionPropertyName = dt.getVersionPropertyName();
					// only the "attachedToVersionRegexp" version property is written
					if (!versionValue.isEmpty() && ATTACHED_TO_VERSION_REGEXP.equalsIgnoreCase(versionPropertyName)) {
						propertiesSet.add(versionPropertyName);
						// Each non-empty version overwrites the previous one, so with several
						// attached-to targets the value iterated last is kept.
						propFile.put(keyToWrite + "/" + versionPropertyName, versionValue);
					}
				}
			}
		}

		propFile.put(keyToWrite, String.join(",", propertiesSet));
	}

	/**
	 * Get-or-create; the returned map is the one stored in requirementsMap, so entries put into it
	 * appear there.
	 */
	private Map<String, String> putSubmapToRequirementsMap(Map<DependencyType, Map<String, String>> requirementsMap, DependencyType dependencyType) {
		Map<String, String> requirementsSubmap = requirementsMap.get(dependencyType);
		if (requirementsSubmap == null) {
			requirementsSubmap = new HashMap<>();
			requirementsMap.put(dependencyType, requirementsSubmap);
		}
		return requirementsSubmap;
	}

	protected String removeIuSuffix(String s) {
		if ((s != null) && s.endsWith(PROP_IU_SUFFIX)) {
			// Cuts at the first occurrence, e.g. "ab.prop.iu" gives "ab"; ids without the suffix
			// and null are returned unchanged.
			int idx = s.indexOf(PROP_IU_SUFFIX);
			if (idx != -1) {
				return s.substring(0, idx);
			}
		}
		return s;
	}

	protected ProductRepository getProductRepository() {
		return this.repository;
	}

	private String prepareRegexpPropertyValue(String propIu) {
		return "e2ei/11/.*/.*/" + removeIuSuffix(propIu);
	}

	private String prepareVersionRegexp(String version) {
		// Keeps major and minor, e.g. "2.3.0" gives "gte2.3"; a version with fewer than two
		// dot-separated parts gives null.
		String[] versions = version.split("\\.");
		String versionRegexp = null;
		if (versions.length >= 2) {
			versionRegexp = "gte" + versions[0] + '.' + versions[1];
		}
		return versionRegexp;
	}

	/** Examine product properties to see if a product is a language pack */
	private boolean isLanguagePack(Properties properties){
		// True only when the "flags" list contains "LanguagePackType" as a whole entry.
		return StringUtils.convertCSVtoList(properties.getProperty(FLAGS_PROPERTY)).contains(LANGUAGE_PACK_TYPE);
	}
}
