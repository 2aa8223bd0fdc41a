/*
 * Imports a packaged image zip into a local repository directory and merges it with whatever
 * repository metadata is already there. importImage first reads install.prop from the image
 * through loadPropsFromImage, which walks every product in order: it builds its properties,
 * registers an IU in myHmIUs, extracts its jars and finally merges the image properties into the
 * repository install.prop. It then checks the image platform against the existing metadata XML,
 * extracts build-module zips and p2 repositories, enriches each IU's properties, and writes the
 * metadata, artifacts and p2 index files. The state shared between these steps is m_strOSPlatform,
 * detected while product properties are parsed; the inherited IU map; and the lazily loaded jar
 * version cache. init must run before any of this, because it sets the target directories and
 * creates the extraction helper.
 */
package com.zallador.plm.sd.repository.manager.internal;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.Zip64File;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.manager.OsgiVersion;
import com.zallador.plm.sd.repository.manager.data.IU;
import com.zallador.plm.sd.repository.manager.data.RequiredDependency;
import com.zallador.plm.sd.repository.manager.impl.RepositoryManager;
import com.zallador.plm.sd.repository.manager.utils.PropFileParse;
import com.zallador.plm.sd.repository.manager.utils.PropProcessor;
import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.equinox.p2.metadata.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds on RepositoryManager and reuses its inherited fields (myHmIUs, the target directories,
 * repoReleaseVersion) and its metadata, artifact and index writers.
 */
public class ImageImporter extends RepositoryManager {
	private static final String CUSTOM_INSTALL_PROP_IU = "CustomInstall.prop.iu";
	private static final String UNITS_NODE = "//units";
	/**
	 * The image release version (taken from the WIR_ product) must compare greater than or equal
	 * to this value for DistMan.jar to be extracted.
	 */
	private static final String MIN_IMAGE_VERSION_FOR_DISTMAN_JAR = "10.3.0";
	/**
	 * Prefix that extractBmsFromImage puts before the build directory and zip name to form a BM
	 * entry name inside the image; trimImageBmFilename's regex strips the same prefix again.
	 */
	private static final String DUE_HIST_COMMA = "e2ei,11,";
	private static final String BMS = "/bms/";
	private static final String CHILDREN_KEY = "children";
	private static final String JARS_SUFFIX = "/jars";
	private static final String RESOURCE_JARS_SUFFIX = "/resourceJars";
	private static final String COMPS_PREFIX = "comps/";
	private static final String PROPS_SUFFIX = "/props";
	private static final String CHILDREN_SUFFIX = "/children";

	/**
	 * Stays null until the first CustomInstall child whose name has more than two dash-separated
	 * parts is seen; it then holds the second-to-last part. Example: "CustomInstall-Core-WNT-Any"
	 * splits into four parts, so the value is "WNT". Because of the null checks, later children
	 * never replace it.
	 */
	private String m_strOSPlatform = null;

	/**
	 * The comparison uses <= 0, so an image of exactly this version is rejected as well; only
	 * strictly higher versions are imported.
	 */
	private static final String IMAGE_MIN_VERSION = "9.8.0";

	private static Logger logger = LoggerFactory.getLogger(ImageImporter.class);

	/**
	 * Cache of jarVersions.properties, mapping a jar file name to its version; filled on first use
	 * by getJarProperties and written back by storeJarVersions.
	 */
	Properties m_propJarProperties = null;

	/**
	 * Created in init, so any extraction method called before init would meet a null helper.
	 */
	private ImageImporterHelper imageHelper;

	/**
	 * 
	 * @param strImageFilename     - Image name eg:10-3-0-0-yyyymmdd.zip
	 * @param strContentTargetDir: - The directory to import the Image to.
	 * @param strBuildNo           - The invocation build no. To be included in the
	 *                             p2.index file
	 * @param requestedPlatform    - Operation System platform in which build will
	 *                             work.
	 */
	public void importImage(String strImageFilename, String strContentTargetDir, String strBuildNo,
			String requestedPlatform) throws RepositoryException {
		// The existence check runs before init, so a missing image leaves the importer's
		// directories and helper untouched.
		File file = new File(strImageFilename);
		if (!file.exists()) {
			throw new RepositoryException("Missing image file: " + strImageFilename);
		}

		// Must precede loadPropsFromImage: storePropFile, extractJarsFromImage and
		// extractBmsFromImage all read the directories that init assigns here.
		init(strImageFilename, strContentTargetDir);

		logger.info("Import image {} to {} with internal build no {}", strImageFilename, strContentTargetDir,
				strBuildNo);
		Date dateStart = new Date();

		// Whether this metadata file already exists decides between merging into it and generating
		// a fresh document.
		File fileContentXml = new File(strContentTargetDir, "sagMetadata.xml");
		String strContentXmlFilename = fileContentXml.getAbsolutePath();
		try {
			Document docPlatformMeta;
			// Loading the properties has side effects: it registers IUs, extracts jars, rewrites
			// install.prop and detects the image platform. All of this happens before the platform
			// checks below, so these writes are already done even when the import is then skipped.
			Properties prop = loadPropsFromImage(strImageFilename);

			if (fileContentXml.exists()) {
				docPlatformMeta = RepoManUtils.parseXml(strContentXmlFilename);

				// Records whether the existing metadata declares supportedPlatforms; when it does
				// not, the second platform check after the loop applies instead.
				boolean isCheckSupportedPlatforms = false;

				final XPath xpath = XPathFactory.newInstance().newXPath();
				XPathExpression repoPropertiesXPathExpression = xpath.compile("/repository/properties/property");
				NodeList repoPropertiesNodes = RepoManUtils.searchInXmlNode(docPlatformMeta,
						repoPropertiesXPathExpression);

				for (int i = 0; i < repoPropertiesNodes.getLength(); i++) {
					Element propertyNode = (Element) repoPropertiesNodes.item(i);

					if (propertyNode != null) {
						String nameAttribute = propertyNode.getAttribute("name");

						if (nameAttribute != null) {
							// Only the supportedPlatforms property triggers the platform merge;
							// other repository properties except p2.timestamp are left as they
							// are.
							if ("supportedPlatforms".equals(nameAttribute)) {
								isCheckSupportedPlatforms = true;

								Set<String> currentSupportedPlatforms = StringUtils
										.convertCSVtoSet(propertyNode.getAttribute("value"));
								String sourceImagePlatform = getImagePlatform();

								// Skips when a platform was requested, it differs from the image
								// platform (ignoring case), and the mirror does not already list
								// the image platform. Example: requested "W32", image "LNX",
								// mirror lists "W32": all three hold, so nothing further is
								// imported.
								if (isNoMatchBeetwenRequestedAndSourcePlatformsWhenMirrorExists(requestedPlatform,
										sourceImagePlatform, currentSupportedPlatforms)) {
									String skipMessageFormat = "Skip import image operation because source and destination platforms are different (source platform is: %s, destination platform is: %s). Current supported platforms for destination mirror are: %s";
									logger.info(String.format(skipMessageFormat, sourceImagePlatform, requestedPlatform,
											String.join(",", currentSupportedPlatforms)));

									return;
								}

								// Reached when the import goes ahead; the image platform joins the
								// mirror's list. Example: mirror "W32", image "LNX", requested
								// "LNX" gives a written value holding both W32 and LNX.
								currentSupportedPlatforms.add(sourceImagePlatform);

								propertyNode.setAttribute("value", String.join(",", currentSupportedPlatforms));
							}

							// The repository timestamp is refreshed on every import that reaches
							// this loop.
							if ("p2.timestamp".equals(nameAttribute)) {
								propertyNode.setAttribute("value", String.valueOf(System.currentTimeMillis()));
							}
						}
					}
				}

				// isCheckSupportedPlatforms will be set to true if supportedPlatforms were
				// found, which means validation against the request platform need to be done
				if (isNoMatchBeetwenRequestedAndSourcePlatformsWhenMirrorNotExists(requestedPlatform,
						isCheckSupportedPlatforms)) {
					logger.info(String.format(
							"Skip import image operation because source and destination platforms are different (source platform is: %s, destination platform is: %s).",
							getImagePlatform(), requestedPlatform));

					return;
				}

			} else {
				// With no existing metadata neither platform check runs; the document starts empty
				// of old units.
				docPlatformMeta = generateMetadataXml();
			}

			logger.debug("importImage() loaded props from image.");
			// Runs over every IU that loadPropsFromImage registered for this image.
			resolveDependencies(myHmIUs);

			logger.debug("Extracting repos.....");
			// BM zips and p2 repositories are extracted before the properties are enriched below,
			// for every IU in the map.
			this.extractAndLinkFeaturesBundles(strContentTargetDir, myHmIUs);

			Set<String> propIUs = myHmIUs.keySet();
			Iterator<String> it = propIUs.iterator();

			PropFileParse pfp = new PropFileParse(prop);
			while (it.hasNext()) {
				String propIU = it.next();
				ArrayList<IU> iUS = myHmIUs.get(propIU);
				Iterator<IU> allIUs = iUS.iterator();
				while (allIUs.hasNext()) {
					IU iu = allIUs.next();
					// IUs whose isExist returns true keep their current properties; only new IUs
					// are enriched.
					if (iu.isExist())
						continue;

					String bmv = iu.getBuildName();
					Properties bmsProps = pfp.getAllBMSProperties(propIU, bmv);
					Properties jarProps = pfp.getAllJarProperties(propIU, bmv);
					String children = pfp.getChildrens(propIU, bmv);
					String allJars = pfp.getAllJars(propIU, bmv);

					iu.addProperty(CHILDREN_KEY, children);

					StringBuilder jarsBuilder = new StringBuilder();
					// On W32 or WNT, CustomInstall IUs drop the CustomInstall-ALL-Any entry from
					// their jar list. Example: "A,CustomInstall-ALL-Any,B" becomes "A,B," with a
					// trailing comma left by the builder.
					if (isIUCustomInstallPropAndPlatformIsW32OrWNT(iu)) {
						final String[] allJarsSplitted = allJars.split(",");

						for (String s : allJarsSplitted) {
							if (!"CustomInstall-ALL-Any".equalsIgnoreCase(s)) {
								jarsBuilder.append(s).append(',');
							}
						}

						allJars = jarsBuilder.toString();
					}

					// Only an IU whose trimmed name equals CustomInstall.prop.iu exactly takes
					// part in this merge, while the check above uses contains.
					if (iu.getName().trim().equals("CustomInstall.prop.iu")) {
						XPath xpath = XPathFactory.newInstance().newXPath();
						// Reads the jar list already stored for this unit in the metadata; when
						// the unit is absent the expression yields an empty string.
						String jars = xpath.evaluate(
								"//units/unit[@id='CustomInstall.prop.iu']/properties/property[@name='jars']/@value",
								docPlatformMeta);
						Set<String> jarsFromInstallation = new HashSet<String>(StringUtils.convertCSVtoList(jars));
						jarsFromInstallation.addAll(StringUtils.convertCSVtoList(allJars));

						// Jars already installed and jars from the image are united, then trimmed,
						// and blank entries are dropped. Example: existing "A,B" and new "B,C,"
						// give A, B and C once each, joined in HashSet order.
						allJars = jarsFromInstallation.stream().map(j -> j.trim()).filter(f -> !f.isEmpty())
								.collect(Collectors.joining(","));
					}

					iu.addProperty("jars", allJars);
					iu.addProperties(bmsProps);
					iu.addProperties(jarProps);

					// Only language packs that carry required dependencies go on to get a parent
					// product reference.
					if (isNotLanguagePackIUOrDoesNotHaveRequiredDependencies(iu)) {
						continue;
					}

					for (RequiredDependency rd : iu.getRequiredDependencies()) {
						// The parent product name is the dependency's IU name with its last
						// dot-separated part removed, e.g. "Server.prop.iu" becomes "Server.prop".
						// A name with no dot makes substring throw.
						String parentProduct = rd.getIuName().substring(0, rd.getIuName().lastIndexOf('.'));
						ArrayList<IU> ius = myHmIUs.get(parentProduct);

						if (ius == null) {
							continue;
						}

						Iterator<IU> iteratorIu = ius.iterator();

						if (!iteratorIu.hasNext()) {
							continue;
						}

						// Only the first IU registered under the parent name is used; with several
						// dependencies, each one overwrites the same property, so the last one
						// with a known parent wins.
						IU parentIu = iteratorIu.next();
						iu.addProperty("parentProductCanonicalId", getProductCanonicalId(parentIu));
					}
				}
			}

			// Appends the enriched IUs and feature jar artifacts to the document before the
			// missing repository properties are added.
			appendIusXmlToDoc(docPlatformMeta, myHmIUs, myHsFeatureJarArtifacts);

			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression repoPropertiesXPathExpression = xpath.compile("/repository/properties");
			NodeList repoPropertiesNode = RepoManUtils.searchInXmlNode(docPlatformMeta, repoPropertiesXPathExpression);

			// create property elements if they don't exist
			if (!checkDomElementExists(docPlatformMeta, "/repository/properties/property[@name=\"supportedPlatforms\"]")) {
				Map<String, String> props = new HashMap<>();
				props.put("supportedPlatforms", getDefaultRepositoryProperties().get("supportedPlatforms"));
				props.entrySet().stream().forEach(e1 -> repoPropertiesNode.item(0)
						.appendChild(RepoManUtils.createPropertyElement(docPlatformMeta, e1)));
			}

			// The release property is likewise added only when absent, also from the defaults.
			if (!checkDomElementExists(docPlatformMeta, "/repository/properties/property[@name=\"release\"]")) {
				Map<String, String> props = new HashMap<>();
				props.put("release", getDefaultRepositoryProperties().get("release"));
				props.entrySet().stream().forEach(e1 -> repoPropertiesNode.item(0)
						.appendChild(RepoManUtils.createPropertyElement(docPlatformMeta, e1)));
			}

			// The metadata is written before the feature jars are loaded and before the artifacts
			// and index files are generated.
			storeDom(strContentXmlFilename, docPlatformMeta);

			loadAllFeatureJars();
			generateArtifactsXml(strContentTargetDir, myHmIUs, new HashMap<>());
			storeP2IndexFile(strBuildNo);
		} catch (IOException | XPathExpressionException | NoSuchAlgorithmException | ParserConfigurationException
				| SAXException e) {
			throw new RepositoryException(
					"Exception occured during import image to local repository, " + e.getMessage(), e);
		}
		Date dateEnd = new Date();
		long lTimeEnd = dateEnd.getTime();
		long lTimeStart = dateStart.getTime();
		// Elapsed milliseconds, wrapped in a Date only so that the shared formatter can print it.
		long lTimeout = lTimeEnd - lTimeStart;

		// myObjDateFormat is shared, so formatting happens while holding its lock.
		synchronized (myObjDateFormat) {
			String format = myObjDateFormat.format(new Date(lTimeout));
			logger.info("Import image finished for " + format);
		}
	}

	/**
	 * True means the IU gets no parentProductCanonicalId: it is not a language pack, or its
	 * dependency list is null or empty.
	 */
	private boolean isNotLanguagePackIUOrDoesNotHaveRequiredDependencies(IU iu) {
		return !iu.isLanguagePack() || iu.getRequiredDependencies() == null
				|| iu.getRequiredDependencies().isEmpty();
	}

	/**
	 * Matches any IU name containing CustomInstall.prop.iu; while the image platform is still null
	 * the result is false.
	 */
	private boolean isIUCustomInstallPropAndPlatformIsW32OrWNT(IU iu) {
		return iu.getName().contains(CUSTOM_INSTALL_PROP_IU)
				&& ("W32".equalsIgnoreCase(m_strOSPlatform) || "WNT".equalsIgnoreCase(m_strOSPlatform));
	}

	/**
	 * Used only when the mirror metadata has no supportedPlatforms; the requested platform must
	 * then equal the image platform, ignoring case.
	 */
	private boolean isNoMatchBeetwenRequestedAndSourcePlatformsWhenMirrorNotExists(String requestedPlatform,
			boolean isCheckSupportedPlatforms) {
		return requestedPlatform != null && !isCheckSupportedPlatforms
				&& !requestedPlatform.equalsIgnoreCase(getImagePlatform());
	}

	/**
	 * All three conditions must hold: a platform was requested, it differs from the image
	 * platform, and the mirror does not yet list the image platform.
	 */
	private boolean isNoMatchBeetwenRequestedAndSourcePlatformsWhenMirrorExists(String requestedPlatform,
			String sourceImagePlatform, Set<String> currentSupportedPlatforms) {
		return requestedPlatform != null && !requestedPlatform.equalsIgnoreCase(sourceImagePlatform)
				&& !currentSupportedPlatforms.contains(sourceImagePlatform);
	}

	/**
	 * 
	 * @param strImageFilename     - Image name eg:10-3-0-0-yyyymmdd.zip
	 * @param strContentTargetDir: - The directory to import the Image to.
	 * @param strBuildNo           - The invocation build no. To be included in the
	 *                             p2.index file
	 */
	public void importImage(String strImageFilename, String strContentTargetDir, String strBuildNo)
			throws RepositoryException {
		// Passing null as the platform disables both skip checks, so the image is always imported.
		this.importImage(strImageFilename, strContentTargetDir, strBuildNo, null);
	}

	/**
	 * The XPath is evaluated on the whole document; any match counts as existing.
	 */
	private boolean checkDomElementExists(Document doc, String xpath) throws XPathExpressionException {
		return RepoManUtils.searchInXmlNode(doc, xpath).getLength() > 0;
	}

	public void storeDom(String strTargetXmlFileName, Document doc) throws FileNotFoundException, IOException {
		final File file = new File(strTargetXmlFileName);
		// Creates any missing parent directories so that writing the first metadata file into a
		// new target directory succeeds.
		file.getParentFile().mkdirs();

		try (final FileOutputStream fos = new FileOutputStream(file)) {
			storeDom(fos, doc);
		}
	}

	/**
	 * Transformer errors are logged and not rethrown, so this method returns normally after a
	 * failed transformation.
	 */
	public void storeDom(OutputStream os, Document doc) {
		try {
			XMLUtils.transformDom(doc, os);
		} catch (final TransformerFactoryConfigurationError | TransformerException e) {
			ImageImporter.logger.error("Exception during storing xml file: " + e.getMessage(), e);
		}
	}

	@Override
	protected void generateSupportedPlatform(IU iu) {
		// Keeps a supportedPlatforms value that came with the image properties; the superclass
		// computes one only when it is null or empty.
		if (StringUtils.isNullOrEmpty((iu.getProperty("supportedPlatforms")))) {
			// If the property does not exists calculate it
			super.generateSupportedPlatform(iu);
		}
	}

	/**
	 * The image path is stored as the sandbox directory, and extractBmsFromImage later reopens the
	 * image from there. The content, composite and unzip directories are all set to the same
	 * target.
	 */
	public void init(String strImageFilename, String strContentTargetDir) {
		myStrSandboxDir = strImageFilename;
		myStrContentTargetDir = strContentTargetDir;
		myStrCompositeTargetDir = strContentTargetDir;

		myStrUnzipTargetDir = strContentTargetDir;
		RepoManUtils.setLogger(logger);
		this.imageHelper = new ImageImporterHelper();
		init();
	}

	/**
	 * Load the install prop
	 * 
	 * @param strImageFilename
	 * @throws IOException
	 */
	protected Properties loadPropsFromImage(String strImageFilename) throws IOException {
		// Reads install.prop from the image, then hands the open zip to loadProductPropsFile,
		// which does the per-product work before this method returns the loaded properties.
		EntryInputStream in = null;
		Zip64File zip64File = null;
		Properties prop = null;
		try {
			zip64File = new Zip64File(strImageFilename);
			in = zip64File.openEntryInputStream("install.prop");
			prop = new Properties();
			RepoManUtils.loadPropertiesFileLikeText(in, prop);
			loadProductPropsFile(zip64File, prop);
		} finally {
			// Both closes are attempted, and a failure in either is only logged at debug, so it
			// never hides an exception from the try block.
			if (zip64File != null) {
				try {
					zip64File.close();
				} catch (Exception e) {
					logger.debug("loadPropsFromImage(): IOException" + e.getMessage());
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					logger.debug("loadPropsFromImage(): IOException" + e.getMessage());
				}
			}
		}

		return prop;
	}

	/**
	 * Collects the provided props for each CompU and BM
	 * 
	 * @param incomingProps The props file which we are collecting the props from
	 * @param productKey    productKey
	 * @param suffix        - '/jars' or '/children' suffix
	 * @param isBM          isBm
	 * @return
	 */
	protected Properties collectProductProperties(Properties incomingProps, String productKey, String suffix,
			boolean isBM) {
		// Collects properties for the components listed under productKey+suffix. Example:
		// "P/jars"="a", "P/jars/a/props"="jar_version" and "P/jars/a/props/jar_version"="1.0" give
		// "comps/a/jars/props/jar_version"="1.0". When the list key is absent the result is empty.
		final Properties props = new Properties();
		final String attribute = productKey + suffix;
		final String paramFromIncomingProps = incomingProps.getProperty(attribute);
		logger.trace("Values for " + attribute + " = " + paramFromIncomingProps);

		if (paramFromIncomingProps == null) {
			return props;
		}

		// For a non-BM children list, the raw comma-separated list is also kept under the plain
		// children key.
		if (!isBM && CHILDREN_SUFFIX.equals(suffix)) {
			props.setProperty(CHILDREN_KEY, paramFromIncomingProps);
		}

		final String[] splittedParams = paramFromIncomingProps.split(",");
		for (String splittedParam : splittedParams) {
			// Detects the platform the same way as loadProductPropsFile, and only while it is
			// still unset.
			if (!isBM && CHILDREN_SUFFIX.equals(suffix) && productKey.endsWith("CustomInstall")
					&& m_strOSPlatform == null) {
				String[] split = splittedParam.split("-");
				if (split.length > 2) {
					m_strOSPlatform = split[split.length - 2];
				}
			}
			final String propsKey = attribute + '/' + splittedParam + PROPS_SUFFIX;
			final String incomingPropsValues = incomingProps.getProperty(propsKey);
			logger.trace("Values for " + propsKey + " = " + incomingPropsValues);

			if (incomingPropsValues != null) {
				final String[] incomingPropsValue = incomingPropsValues.split(",");
				for (String val : incomingPropsValue) {
					final String propKey = propsKey + '/' + val;
					logger.trace("PropKey = " + propKey);

					final String valueToSet = incomingProps.getProperty(propKey);
					final String keyToSet = COMPS_PREFIX + splittedParam + suffix + PROPS_SUFFIX + '/' + val;

					logger.trace("Set property: Key = " + keyToSet + " : propVal = " + valueToSet);
					// Names listed in a props list that have no value of their own are skipped
					// instead of being stored as empty.
					if (valueToSet == null) {
						logger.trace("propVal = null");
					} else {
						props.setProperty(keyToSet, valueToSet);
					}
				}
			}
		}
		return props;
	}

	/**
	 * Load product properties. Iterates over all product plus their children to
	 * extract required properties
	 * 
	 * @param zip64File  - the zip file we are reading from
	 * @param prop       - the properties of the zip file we are reading from
	 * @throws IOException
	 */
	private void loadProductPropsFile(Zip64File zip64File, Properties prop) throws IOException {
		// The image must have a product property; it is split without a null check, as is each
		// product's /jars value below.
		String productsList = prop.getProperty("product");
		String[] productKeys = productsList.split(",");
		String imageReleaseVersion = "";
		for (String strProductKey : productKeys) {
			String _bmv = RepoManUtils.extractBuildNameVer(strProductKey);
			String productVersion = StringUtils.extractVersion(_bmv);

			// A product whose build name starts with WIR_ defines the release version. With
			// several of them the last one wins, and if there is none imageReleaseVersion stays
			// empty.
			if (_bmv.startsWith("WIR_")) {
				repoReleaseVersion = StringUtils.getVersionFromBuild(productVersion, false).orElse("");
				imageReleaseVersion = productVersion;
				// Example: "9.8.0" compares equal to the minimum and throws; "10.1.0" passes.
				if (Utils.compareVersions(productVersion, IMAGE_MIN_VERSION) <= 0) {
					throw new UnsupportedOperationException(
							String.format("Image version is %s. You can import images from %s and higher",
									productVersion, IMAGE_MIN_VERSION));
				}
			}
		}
		// The second pass builds each product's own property set, then registers it as an IU and
		// extracts its jars.
		for (String productKey : productKeys) {
			Properties propProduct = new Properties();
			String key = "";

			String productJarsKey = productKey + JARS_SUFFIX;
			String productJarsPropVal = prop.getProperty(productJarsKey);

			logger.trace("Jars key = " + productJarsKey);
			logger.trace("Jars property value = " + productJarsPropVal);

			String[] arrJars = productJarsPropVal.split(",");
			for (String jarName : arrJars) {
				String jarsPropsKey = productJarsKey + '/' + jarName + PROPS_SUFFIX;
				String jarPropsVal = prop.getProperty(jarsPropsKey);

				if (jarPropsVal != null) {
					String[] jarProps = jarPropsVal.split(",");
					for (String strJarProp : jarProps) {
						String jarPropKey = jarsPropsKey + '/' + strJarProp;
						String jarPropVal = prop.getProperty(jarPropKey);
						// Jar properties are renamed from the product-scoped key to
						// comps/<jar>/jars/props/<prop>, e.g. "P/jars/a/props/x" becomes
						// "comps/a/jars/props/x".
						key = COMPS_PREFIX + jarName + JARS_SUFFIX + PROPS_SUFFIX + '/' + strJarProp;

						logger.trace("Jar property key = " + jarPropKey);
						logger.trace("Set property: key = " + key + ", Jar property value = " + jarPropVal);

						if (jarPropVal == null) {
							logger.trace("loadProductPropsFile()if (jarPropVal == null)");
						} else {
							propProduct.setProperty(key, jarPropVal);
						}
					}
				}
			}

			String productChildrenProp = productKey + CHILDREN_SUFFIX;
			logger.trace("Product children property value = " + productChildrenProp);

			String productChildrenPropsVal = prop.getProperty(productChildrenProp);
			if (productChildrenPropsVal != null) {

				logger.trace("Set children property = " + productChildrenPropsVal);
				propProduct.setProperty(CHILDREN_KEY, productChildrenPropsVal);

				String[] childrenEnc = productChildrenPropsVal.split(",");
				for (String childEnc : childrenEnc) {
					// The platform comes from the children of the first product whose key ends
					// with CustomInstall and has a child with enough dash-separated parts.
					if (productKey.endsWith("CustomInstall") && m_strOSPlatform == null) {
						String[] split = childEnc.split("-");
						if (split.length > 2) {
							m_strOSPlatform = split[split.length - 2];
						}
					}
					logger.trace("Child = " + childEnc);

					String childProps = productKey + "/" + childEnc + PROPS_SUFFIX;
					String childEncPropVal = prop.getProperty(childProps);

					logger.trace("Child properties field = " + childProps);
					logger.trace("Child properties = " + childEncPropVal);

					if (childEncPropVal != null) {
						String[] props = childEncPropVal.split(",");
						for (String strProp : props) {
							key = childProps + "/" + strProp;
							String value = prop.getProperty(key);

							logger.trace("Key = " + key);
							logger.trace("Value = " + value);

							if (value == null) {
								continue;
							}

							logger.trace("Set property = " + strProp + " | value = " + productChildrenPropsVal);
							// A child's properties are stored as comps/<child>/<prop>; the trace
							// above prints the children list, not this value.
							propProduct.setProperty(COMPS_PREFIX + childEnc + "/" + strProp, value);
						}
					}

					logger.trace("Child properties field = " + childProps);

					// The children of each child (BMs) are looked up under product/child/children;
					// each BM's raw props list and each of its values go under
					// comps/<child>/bms/<bm>/.
					String bmNamesChildChildren = productKey + "/" + childEnc + CHILDREN_SUFFIX;
					String bmNamesChildChildrenVal = prop.getProperty(bmNamesChildChildren);

					logger.trace("bmNamesChildChildren = " + bmNamesChildChildren);
					logger.trace("bmNamesChildChildrenVal  = " + bmNamesChildChildrenVal);

					if (bmNamesChildChildrenVal != null) {
						String[] childEncChildren = bmNamesChildChildrenVal.split(",");
						for (String bmChildEncChildren : childEncChildren) {
							String childEncChildrenProps = productKey + "/" + childEnc + "/" + bmChildEncChildren
									+ PROPS_SUFFIX;
							String childEncChildrenPropsVal = prop.getProperty(childEncChildrenProps);

							logger.trace("Children props = " + childEncChildrenProps);
							logger.trace("Children props values = " + childEncChildrenPropsVal);

							if (childEncChildrenPropsVal != null) {
								key = COMPS_PREFIX + childEnc + BMS + bmChildEncChildren + PROPS_SUFFIX;
								logger.trace("Key = " + key);
								propProduct.setProperty(key, childEncChildrenPropsVal);

								String[] arrBmProps = childEncChildrenPropsVal.split(",");
								for (String strBmProps : arrBmProps) {
									String strBmZipPropertyVal = prop
											.getProperty(childEncChildrenProps + "/" + strBmProps);
									logger.trace("Jar property value = " + strBmZipPropertyVal);

									if (strBmZipPropertyVal != null) {
										key = COMPS_PREFIX + childEnc + BMS + bmChildEncChildren + "/" + strBmProps;
										logger.trace("Set property: Key = " + key + ", Jar property value = "
												+ strBmZipPropertyVal);
										propProduct.setProperty(key, strBmZipPropertyVal);
									}
								}
							}
						}
					}
				}
			}

			// Product Property
			loadProductPropsIu(zip64File, prop, productKey, propProduct);
		}
		// Runs once, after all products, so install.prop on disk gets the full image property set
		// in one merge.
		this.storePropFile(prop);

		// Extract DistMan.jar from release images of version 10.3.0 and higher
		if (Utils.compareVersions(imageReleaseVersion, MIN_IMAGE_VERSION_FOR_DISTMAN_JAR) >= 0) {
			extractDistManJar(zip64File, myStrContentTargetDir);
		}
	}

	private void extractDistManJar(Zip64File zip64File, String myStrContentTargetDir) throws IOException {
		String distManJarName = "DistMan.jar";
		// Copies the entry in 8 KB chunks until read returns a negative count; any IOException,
		// whether the entry is missing or the write fails, is reported as the jar being missing.
		try (final EntryInputStream eis = zip64File.openEntryInputStream(distManJarName)) {
			try (final FileOutputStream fos = new FileOutputStream(
					new File(myStrContentTargetDir + "/jars/" + distManJarName))) {
				final byte[] buffer = new byte[8192];
				int iRead = eis.read(buffer);
				while (iRead >= 0) {
					fos.write(buffer, 0, iRead);
					iRead = eis.read(buffer);
				}
				logger.debug("Extract jar {}", distManJarName);
			}
		} catch (IOException e) {
			logger.error("{} missing in image", distManJarName);
			throw new IOException(String.format("%s missing in image.", distManJarName), e);
		}
	}

	/**
	 * Get and set the product properties
	 * 
	 * @param zip64File   - Zip file we get properties from
	 * @param properties  - - Zip properties
	 * @param productKey  - product
	 * @param propProduct - The prop file information
	 * @throws IOException
	 */
	private void loadProductPropsIu(Zip64File zip64File, Properties properties, String productKey,
			Properties propProduct) throws IOException {
		// Each product must have a /props list, as it is split without a null check. Each listed
		// value is stored under the name that PropProcessor.changeToBmsProp maps it to.
		String prop = productKey + PROPS_SUFFIX;
		String propsVal = properties.getProperty(prop);

		String[] props = propsVal.split(",");
		for (String suffix : props) {
			String propKey = prop + '/' + suffix;
			String propVal = properties.getProperty(propKey);
			if (propVal != null) {
				suffix = PropProcessor.changeToBmsProp(suffix);
				propProduct.setProperty(suffix, propVal);
			}
		}
		String propName = productKey + ".prop";
		String fullPropFileName = propName;
		// The IU name is the last path segment plus .prop. Example: "dir/Core" gives "Core.prop",
		// while fullPropFileName stays "dir/Core.prop"; a slash at index 0 is kept because the
		// check is > 0.
		int lastIndexOf = propName.lastIndexOf('/');
		if (lastIndexOf > 0) {
			propName = propName.substring(lastIndexOf + 1);
		}

		String version = OsgiVersion.extract(productKey);
		IU iu = new IU(propName, version, propProduct, fullPropFileName);
		// Registers the IU, then extracts its jars. This repeats once per product.
		this.addIuFromImage(productKey + ".prop", propName, iu, properties);

		this.extractJarsFromImage(productKey, zip64File, properties);
	}

	protected String trimUnzipTargetDir(String strSubRepoDirName) {
		// Expects the path to begin with the unzip directory, whose length is cut off by position.
		// Example: directory "/r" and path "/r/sub/x" give "sub/x" after the leading slash is
		// dropped.
		String subDir = strSubRepoDirName.substring(myStrUnzipTargetDir.length());
		subDir = subDir.replaceAll("\\x5c", "/");	// Slashes not File.separatorChar		
		if(subDir.startsWith("/")) {
			subDir = subDir.substring(1);
		}
		return subDir;
	}

	/**
	 * Merge the image properties into the repository install.prop, appending
	 * children properties
	 * 
	 * @param imageProperties
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void storePropFile(Properties imageProperties) throws FileNotFoundException, IOException {
		Properties repoProperties = new Properties();
		File repoPropFile = new File(myStrContentTargetDir + File.separator + "install.prop");

		FileOutputStream out = null;
		try {
			// With no install.prop in the repository, the image properties are written as they are
			// and the method returns.
			if (!repoPropFile.exists()) {
				out = new FileOutputStream(myStrContentTargetDir + File.separator + "install.prop");
				imageProperties.store(out, null);
				return;
			} else {
				FileInputStream inStream = null;
				try {
					inStream = new FileInputStream(repoPropFile);
					RepoManUtils.loadPropertiesFileLikeText(inStream, repoProperties);
				} finally {
					FileUtils.safeClose(inStream);
				}

				out = new FileOutputStream(myStrContentTargetDir + File.separator + "install.prop");
				// An existing but empty install.prop is replaced by the image properties.
				if (repoProperties.isEmpty() || repoProperties.size() == 0) {
					imageProperties.store(out, null);
				} else {
					for (String key : imageProperties.stringPropertyNames()) {
						String value = imageProperties.getProperty(key);
						// Merge rules per image key: a new key is added; an equal value is kept;
						// for a children list not ending in -Export, -Domestic or -Any children,
						// the image value is put in front; any other difference lets the image
						// value win. Example: repo "P/children"="A" and image "B" give "B,A".
						if (null == repoProperties.getProperty(key)) {
							repoProperties.setProperty(key, value);
						} else if (repoProperties.getProperty(key).equals(value)) {
							continue;
						} else if (key.endsWith(CHILDREN_SUFFIX) && !key.endsWith("-Export" + CHILDREN_SUFFIX)
								&& !key.endsWith("-Domestic" + CHILDREN_SUFFIX)
								&& !key.endsWith("-Any" + CHILDREN_SUFFIX)) {
							repoProperties.setProperty(key, value + "," + repoProperties.getProperty(key));
						} else {
							repoProperties.setProperty(key, value);
						}
					}
					repoProperties.store(out, null);
				}
			}
		} finally {
			FileUtils.safeClose(out);
		}
	}

	/**
	 * Extract JARs component
	 * 
	 * @param strProductKey
	 * @param zip64File
	 * @param prop
	 * @throws IOException
	 */
	private void extractJarsFromImage(String strProductKey, Zip64File zip64File, Properties prop) throws IOException {
		// The jars directory is created for every product, even one that lists no jars.
		File dirJars = new File(myStrUnzipTargetDir, "jars");
		RepoManUtils.mkdir(dirJars);

		String jarsPropKey = strProductKey + JARS_SUFFIX;
		String jars = prop.getProperty(jarsPropKey);
		// A missing, empty or literal "null" jar list means the product has no jars to extract.
		if (StringUtils.isNullOrEmpty(jars) || "null".equalsIgnoreCase(jars.trim())) {
			return;
		}
		String resourceJars = prop.getProperty(strProductKey + PROPS_SUFFIX + RESOURCE_JARS_SUFFIX);

		// Resource jars from props/resourceJars are merged into the same set, so a name listed in
		// both is handled once.
		Set<String> productJars = StringUtils.convertCSVtoSet(jars);
		productJars.addAll(StringUtils.convertCSVtoSet(resourceJars));

		for (String jar : productJars) {
			String filename = jar + ".jar";

			String jarVerKey = jarsPropKey + '/' + jar + PROPS_SUFFIX + "/jar_version";
			String jarVer = prop.getProperty(jarVerKey);
			jarVer = StringUtils.extractVersion(jarVer);

			File file = resolveInsideDir(dirJars, filename);

			// When the properties give no jar_version, the version is read from the jar inside the
			// image; if that fails too, the import stops with an IllegalStateException.
			if (jarVer == null) {
				jarVer = Utils.getJarImplVer(zip64File.openEntryInputStream(filename), filename);
			}
			if (jarVer == null) {
				throw new IllegalStateException(String.format("Jar file %s does not have version", file));
			}

			String localJarVer = Version.createOSGi(0, 0, 0).toString();

			if (file.exists()) {
				localJarVer = Utils.getJarImplVer(file);
			}

			// An existing local jar with the same or a higher version is kept and not extracted
			// again.
			if (file.exists() && isLocalJarNewer(localJarVer, jarVer)) {
				continue;
			}

			try {
				logger.debug("Extract jar {} with version {}", filename, jarVer);
				imageHelper.extractFileFromImage(filename, zip64File, file);
				addJarVersionToProps(filename, jarVer);
			} catch (FileNotFoundException e) {
				logger.debug("FileNotFound: " + filename);
			}
		}
		// The whole version cache is written after each product, so earlier products' entries are
		// kept.
		storeJarVersions();
	}

	private static File resolveInsideDir(File baseDir, String name) throws IOException {
		final File file = new File(baseDir, name);
		// The separator appended to the base path stops a sibling such as "jars2" from passing as
		// inside "jars". A name like "../x.jar" resolves outside the directory and throws.
		final String basePath = baseDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException(String.format("Entry %s resolves outside of %s", name, baseDir));
		}
		return file;
	}

	private void storeJarVersions() {
		String jarVersions = getJarVersionFileName();

		try (FileOutputStream out = new FileOutputStream(jarVersions)) {
			getJarProperties().store(out, "");
		} catch (IOException e) {
			// A failed write is logged and not thrown, so the extraction that was already done
			// stands.
			Utils.logException(e.getMessage(), e);
		}
	}

	private void addJarVersionToProps(String filename, String jarVer) {
		Properties props = getJarProperties();
		// Keys are jar file names with the .jar suffix, e.g. "a.jar" maps to its version string.
		props.put(filename, jarVer);
	}

	private Properties getJarProperties() {
		if (m_propJarProperties == null) {
			loadJarProperties();
		}
		return m_propJarProperties;
	}

	private void loadJarProperties() {
		String strJarVersions = getJarVersionFileName();
		try {
			m_propJarProperties = RepoManUtils.loadProperties(strJarVersions);
		} catch (FileNotFoundException e) {
			m_propJarProperties = new Properties();
		} catch (IOException e) {
			logger.debug("ImageImporter.loadJarProperties(): IOException" + e.getMessage());
		}
	}

	public String getJarVersionFileName() {
		return myStrUnzipTargetDir + File.separator + "jars" + File.separator + "jarVersions.properties";
	}

	/**
	 * Returns true when the local version is greater than or equal to the image version; if either
	 * is empty it returns false, so the jar is extracted.
	 */
	private boolean isLocalJarNewer(String jarVersion, String strVersion) {
		if (jarVersion.isEmpty() || strVersion.isEmpty()) {
			return false;
		}
		return (Utils.compareVersions(jarVersion, strVersion) >= 0);
	}

	/**
	 * Extract the BMs of every IU and link their feature and bundle jars
	 * 
	 * @param strTargetDir
	 * @param hm
	 * @throws ZipException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 */
	@Override
	protected void extractAndLinkFeaturesBundles(String strTargetDir, HashMap<String, ArrayList<IU>> hm)
			throws ZipException, IOException, ParserConfigurationException, SAXException, XPathExpressionException {

		// Visits every IU under every key of the map in map iteration order.
		final Set<String> keySet = hm.keySet();
		final Iterator<String> iterKeys = keySet.iterator();

		while (iterKeys.hasNext()) {
			String strKey = iterKeys.next();
			ArrayList<IU> arrayList = hm.get(strKey);
			for (IU iu : arrayList) {
				extractAndLinkFeaturesBundles(iu, strTargetDir);
			}
		} // while key iterator
	}

	protected void extractAndLinkFeaturesBundles(IU iu, String targetDir) throws ZipException, IOException,
			ParserConfigurationException, SAXException, XPathExpressionException {

		// BM zips are extracted for every IU, designer IUs included; only the linking below is
		// skipped for designers.
		File[] listFiles = this.extractBmsFromImage(iu, targetDir);

		// designer IUs are not linked
		if (iu.isDesigner()) {
			return;
		}

		// A BM zip counts as a p2 repository when its trimmed name is listed in p2_bm_list or the
		// helper detects p2 content in it.
		Set<String> setP2BMS = StringUtils.convertCSVtoSet(iu.getProperty("p2_bm_list"));
		for (File fileZip : listFiles) {
			String buildModuleFileName = trimImageBmFilename(fileZip.getName());

			if (setP2BMS.contains(buildModuleFileName) || imageHelper.isP2BuildModule(fileZip)) {
				// p2 feature found inside one of the BM zips
				File targetBmDir = new File(targetDir, buildModuleFileName);
				// The target directory is <targetDir>/<bm>_<IU version>, so different versions of
				// the same BM sit side by side.
				String targetBmZipDir = targetBmDir.getAbsolutePath() + '_' + iu.getVersion();

				if (extractRepoFromZip(fileZip, iu, targetBmZipDir)) {
					// delete the extracted zip and its comment block
					FileUtils.delFile(fileZip);
					FileUtils.delFile(new File(targetBmZipDir, "___comment_block"));
				}
			}
		}

	}

	protected boolean extractRepoFromZip(File fileZip, IU iu, String strTargetDir)
			throws ZipException, IOException, ParserConfigurationException, SAXException, XPathExpressionException {

		// Invalid zips return false, so the caller keeps the zip file.
		if (!isValidRepoZip(fileZip)) {
			logger.debug("ImageImporter.extractRepoFromZip() NOT FOUND BM ZIP FILE: " + fileZip.getAbsolutePath());
			return false;
		}

		// The ZipFile is closed after extraction, whatever the outcome.
		try (final ZipFile zf = new ZipFile(fileZip)) {
			logger.debug("Target BM zip dir: " + strTargetDir);
			return extractZippedRepo(fileZip, iu, zf, strTargetDir);
		}
	}

	private String trimImageBmFilename(String strBuildModuleFileName) {
		// Strips the BM entry prefix and the .zip suffix. Example: "e2ei,11,Build_1.0,core-bm.zip"
		// becomes "core-bm"; names that do not match the pattern are returned unchanged.
		String strTrimmedFilename = strBuildModuleFileName.replaceAll("e2ei,11,[\\w\\.]*,([\\w\\.-]*)\\.zip", "$1");
		return strTrimmedFilename;
	}

	/**
	 * Extract the BM zips of the IU from the image
	 * 
	 * @param iu
	 * @param strTargetDir
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected File[] extractBmsFromImage(IU iu, String strTargetDir) throws FileNotFoundException, IOException {
		logger.debug("Extracting BMs for {}", iu);
		// extract main zip contents from image
		String imageFilename = myStrSandboxDir;
		ArrayList<String> providedCompBmZips = iu.getProvidedCompBmZips();
		File[] files = new File[providedCompBmZips.size()];

		Zip64File zip64File = null;
		try {
			zip64File = new Zip64File(imageFilename);
			File dirBms = new File(myStrUnzipTargetDir, "bms");

			if (!dirBms.exists())
				RepoManUtils.mkdir(dirBms);

			String buildDir = iu.getProperty("_BMV");
			int iIndex = 0;
			for (String zipFileName : providedCompBmZips) {
				// Example: _BMV "B1" and zip "core.zip" give the entry and local file name
				// "e2ei,11,B1,core.zip".
				zipFileName = DUE_HIST_COMMA + buildDir + ',' + zipFileName;

				final File f = resolveInsideDir(dirBms, zipFileName);
				imageHelper.extractFileFromImage(zipFileName, zip64File, f);
				files[iIndex] = f;
				iIndex++;
			}
		} finally {
			if ((zip64File != null)) {
				zip64File.close();
			}
		}
		// The array keeps the order of getProvidedCompBmZips; an IU with no provided BM zips
		// yields an empty array.
		for (File file : files) {
			if (file != null)
				return files;
		}
		return new File[0];

	}

	/**
	 * Read the install prop file of the product, parse it and add the resulting
	 * instance to the most current list of IUs
	 * 
	 * @throws IOException
	 */
	protected IU addIuFromImage(String fullPropFileName, String propFileName, IU iu, Properties prop)
			throws IOException {

		// The provided components found by PropProcessor are merged into the IU's own properties
		// before the IU is stored under its property file name.
		Properties propBMs = PropProcessor.addProvidedComponentsFromImage(fullPropFileName, prop, iu);
		Properties properties = iu.getProperties();
		properties.putAll(propBMs);
		this.addProp(fullPropFileName, prop);
		this.addIU(propFileName, iu, myHmIUs);
		return iu;
	}

	public void log(String str) {
		Utils.logTrace(str, logger);
	}

	public String getImagePlatform() {
		// Null while no CustomInstall child with more than two dash-separated parts has been
		// parsed; importImage then treats the image platform as unknown.
		return m_strOSPlatform;
	}

	@Override
	protected Map<String, String> getDefaultRepositoryProperties() {
		// Sets the inherited repoSupportedPlatforms to the image platform before delegating, so
		// the default supportedPlatforms added in importImage is the image's platform.
		repoSupportedPlatforms = getImagePlatform();
		logger.trace("ImageImporter repoSupportedPlatforms: " + repoSupportedPlatforms);
		return super.getDefaultRepositoryProperties();
	}

}
