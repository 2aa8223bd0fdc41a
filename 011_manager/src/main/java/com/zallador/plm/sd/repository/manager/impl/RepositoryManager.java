/*
 * Builds or updates a p2-style product repository from a sandbox of product builds.
 * sandboxP2Convertion drives the run and decides which builds to add and remove, either by
 * comparing the sandbox with the existing sagMetadata.xml or, for a new repository, by loading
 * every prop file. It then extracts or hard-links each build module's nested p2 repositories,
 * merges their units into sagMetadata.xml and their artifacts into sagProducts.xml, writes one
 * feature jar per product IU, and writes p2.index and .htaccess. Instance fields (myHmIUs,
 * myHsMergedIus, myHsMergedArtifacts, hsRemoveIus, myHmBuilds, mySBPropFiles) carry state between
 * these steps, so the steps must run in the order sandboxP2Convertion uses. When two products
 * contribute a unit or artifact with the same id and version, the later copy is renamed with the
 * owning prop IU's name and version as a prefix, and the rename is recorded in a collidingIus
 * property so a later run can remove or restore it.
 */
package com.zallador.plm.sd.repository.manager.impl;

import com.zallador.plm.sd.repository.manager.data.ArtifactKey;
import com.zallador.plm.sd.repository.manager.data.DataserveConfParser;
import com.zallador.plm.sd.repository.manager.data.IU;
import com.zallador.plm.sd.repository.manager.data.IUExisting;
import com.zallador.plm.sd.repository.manager.data.ProvidedIu;
import com.zallador.plm.sd.repository.manager.data.RequiredDependency;
import com.zallador.plm.sd.repository.manager.utils.Patterns;
import com.zallador.plm.sd.repository.manager.utils.PropFileParse;
import com.zallador.plm.sd.repository.manager.utils.PropProcessor;
import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;
import com.zallador.plm.sd.repository.manager.utils.Utils;
import com.zallador.plm.sd.repository.manager.validation.ArtifactCollision;
import com.zallador.plm.sd.repository.manager.validation.RepositoryValidator;
import com.zallador.plm.sd.repository.manager.validation.ValidateParameters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

public class RepositoryManager implements IRepositoryManager {

	private static final String PIPE = "|";

	private static final String CHILDREN = "children";

	private static final String NAMESPACE = "namespace";

	private static final String PROPERTY_NODE = "//property";

	private static final String UNIT_NODE = "//unit";

	private static final String UNITS_NODE = "//units";

	private static final String DATA = "/data";

	private static final String DATASERVE = "/dataserve";

	private static final String DATASERVE_CONF = "dataserve.conf";

	private static final String DATASERVE_PROPS = "dataserve.properties";

	private static final char UNDERSCORE_SEPARATOR = '_';

	private static final String PIPE_SEPARATOR_ESCAPED = "\\|";

	private static final String PIPE_SEPARATOR = "|";

	private static final String COLLIDING_IUS_PROP_NAME = "collidingIus";

	public static final String BUILD_MODULE_NAME_VER = "_BMV";

	public static final String P2_BUILD_MODULE_LIST = "p2_bm_list";

	public static final String P2_BM_LOCATION_LIST = "p2_bm_location_list";

	public static final String SUPPORTED_PLATFORMS = "supportedPlatforms";

	/**
	 * Captures the word between the first pair of hyphens that has one on each side:
	 * "comps/Foo-lnxamd64-1/bms" yields "lnxamd64". extractOsBms uses the captured text as the
	 * platform name.
	 */
	private static final String OS_PLATFORM_REG_EXP = ".*\\-([\\w]+)\\-.*";
	private static Pattern m_pattOsPlatformExtractRegExp = Pattern.compile(OS_PLATFORM_REG_EXP);
	private static final String COLLIDING_PREFIX = "colliding.";

	private static final String ECLIPSE_FEATURE_TYPE = "org.eclipse.update.feature";

	public static final String REPO_VERSION = "1.0.0";

	protected static String m_strProductsToSkipRegExp = "(?:.*/OSGI_.*)|(?:.*/WIR_.*)|(?:.*/TPL_.*)";

	public static final String CLASSIFIER_ATTR_NAME = "classifier";

	public static final String META_JAR_CLASSIFIER = "meta.jar";

	public static final String META_XML_CLASSIFIER = "meta.xml";
	public static final String ARTIFACTS_XML_CLASSIFIER = "artifacts.xml";
	public static final String ARTIFACTS_JAR_CLASSIFIER = "artifacts.jar";
	public static final String DOWNLOAD_MD5_ATTR_VAL = "download.md5";
	public static final String DOWNLOAD_SHA256_ATTR_VAL = "download.sha256";
	public static final String DOWNLOAD_SIZE_ATTR_VAL = "download.size";
	public static final String ARTIFACT_SIZE_ATTR_VAL = "artifact.size";

	public static final String VALUE_ATTR_NAME = "value";
	public static final String NAME_ATTR_NAME = "name";
	public static final String PROPERTY_TAG_NAME = "property";
	public static final String PROPERTIES_TAG_NAME = "properties";
	public static final String SUBDIR_PROPERTY_NAME = "subdir";
	public static final String ARTIFACT_TAG_NAME = "artifact";
	public static final String FEATURE_GROUP_SUFFIX = ".feature.group";
	public static final String FEATURE_TAG_NAME = "feature";
	public static final String ID_ATTR_NAME = "id";
	public static final String VERSION_ATTR_NAME = "version";
	public static final String INCLUDES_TAG_NAME = "includes";
	public static final String FEATURE_XML = "feature.xml";
	public static final String SOFTWARE_AG_REPOSITORY_TITLE = "Software AG Repository";
	public static final String PRODUCT_METADATA_REPOSITORY_TYPE = "com.zallador.plm.sd.repository.productMetadataRepository";

	public static final String PRODUCT_ARTIFACT_REPOSITORY_TYPE = "com.zallador.plm.sd.repository.productArtifactRepository";

	static final int UNEXPECTED_EXCEPTION_EXIT_CODE = -10;

	public static final String SIZE_ATTR_NAME = "size";

	public static final String PROP_EXT = ".prop";

	private static final String PROP_IU_ATTR_NAME = "propIu";
	private static final String GENERATE_MANIFEST_PROPERTY = "generateManifest";
	private static final String KEY_ATTR_NAME = "key";
	private static final String INSTRUCTION_KEY = "instruction";
	private static final String MANIFEST_KEY = "manifest";
	private static final String FEATURES_SUBDIR = "features";

	/**
	 * Each constant names the prop-file property that holds comma-separated id regexps and the
	 * property that holds the version expressions at the same positions, plus whether the
	 * resulting requirement is optional. resolveDeps walks every constant, so a new constant adds
	 * a new kind of dependency read from the prop files.
	 */
	public enum DependencyType {
		REQUIRES("requiresRegexp", "requiresVersionRegexp", false),
		OPTIONAL("optionalRegexp", "optionalVersionRegexp", true),
		ATTACHEDTO("attachedToRegexp", "attachedToVersionRegexp", true);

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

	/**
	 * Constant names are the platform tokens accepted in requiresPlatformExclude, and each value
	 * is the p2 filter for that platform. addRequiredDependencies ORs together the filters of
	 * every platform that is not excluded.
	 */
	public enum P2OSFilter {
		//@formatter:off
		LNXS390X("(|(osgi.os=os/390)(osgi.os=os/400)(osgi.os=z/os))"),
		SOL("(&(osgi.arch=sparc)(osgi.os=solaris))"),
		SOLAMD64("(osgi.os=solaris)"),
		HP11IT("(osgi.os=hpux)"),
		AIX("(osgi.os=aix)"),
		W64("(osgi.os=win32)"),
		LNXAMD64("(osgi.os=linux)"),
		OSX("(osgi.os=macosx)");
		//@formatter:on

		private String p2filter;

		P2OSFilter(String p2filter) {
			this.p2filter = p2filter;
		}

		String getP2filter() {
			return p2filter;
		}
	}

	protected static SimpleDateFormat myObjDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Formats a duration in milliseconds as a UTC time of day. For example, 3723004 ms becomes
	 * 01:02:03.004. Durations of 24 hours or more wrap, because only hours of the day are printed.
	 */
	public static String formatTime(long lTimeComputing) {
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Calendar instance = Calendar.getInstance(timeZone);
		Date time = instance.getTime();
		time.setTime(lTimeComputing);
		myObjDateFormat.setTimeZone(timeZone);
		return myObjDateFormat.format(time);
	}

	/**
	 * Root of the sandbox. Builds are listed below <sandbox>/e2ei/11, and dataserve property files
	 * and the validation state are read from or written to here.
	 */
	protected String myStrSandboxDir;

	protected String myStrRelativeUrl;

	protected String myStrContentTargetDir;

	protected String myStrCompositeTargetDir;

	/**
	 * Set to the content target dir, so extracted build-module directories land next to
	 * sagMetadata.xml. addXmlArtifact and trimUnzipTargetDir strip this prefix to derive artifact
	 * ids and relative subdirs.
	 */
	protected String myStrUnzipTargetDir;

	private boolean myBGenerateManifest;
	protected String myDMBuildno;

	/**
	 * Accumulated prop-file paths, each with the product group inserted before the file name and
	 * ended with CRLF. addRequiredDependencies searches this text with each dependency regexp, so
	 * every prop file must be registered through addProp before resolveDependencies runs.
	 */
	protected StringBuilder mySBPropFiles;

	protected HashSet<ArtifactKey> myHsArtifactsToRemove;

	protected HashSet<ArtifactKey> myHsFeatureJarArtifacts;

	/**
	 * Keyed by prop file name (for example "Bar.prop"), or by the unit id without its trailing
	 * ".iu" for units reloaded from existing metadata. Each list holds the IUs of that product,
	 * across builds.
	 */
	protected HashMap<String, ArrayList<IU>> myHmIUs;

	/**
	 * Keys of units already written to the new metadata: "id_version" for normal units and
	 * "prefixedId|version" for renamed colliding units. It is created in appendIusXmlToDoc, which
	 * must run before mergeContentXmls uses it.
	 */
	protected HashSet<String> myHsMergedIus;

	/**
	 * Keys of artifacts already written to sagProducts.xml. It is used to skip duplicates and to
	 * detect colliding artifacts that must be renamed.
	 */
	protected HashSet<ArtifactKey> myHsMergedArtifacts;

	/**
	 * Maps "id_version" to the artifact's key with its subdir. It is built lazily from
	 * sagProducts.xml by getArtifactIdVerSubDirs and rebuilt from the new document in
	 * addUncleanedBmRepoDirsToDel.
	 */
	protected HashMap<String, ArtifactKey> myHmAllArtifactIdVerSubDirs;

	/**
	 * Runs the whole conversion. In incremental mode it diffs the sandbox against the existing
	 * metadata, removes units of deleted builds and loads prop files of added builds. Otherwise it
	 * loads all prop files. It then resolves dependencies, extracts repositories, writes metadata,
	 * artifacts, p2.index and .htaccess, deletes obsolete directories and finally fails if any new
	 * IU had no children.
	 */
	@Override
	public void sandboxP2Convertion(ValidateParameters params)
			throws IOException, ParserConfigurationException, SAXException, XPathExpressionException,
			NoSuchAlgorithmException, IllegalStateException {
		// The add/remove properties supply dmBuildNo, which storeP2IndexFile substitutes into
		// p2.index, and PropFileParse reads BM, jar and children data from them.
		Properties prop = RepoManUtils.loadProperties(params.getAddRemoveProperties());

		myStrSandboxDir = params.getSandboxDir();
		myStrRelativeUrl = params.getRelativeUrl();
		myStrContentTargetDir = params.getContentTargetDir();
		myStrCompositeTargetDir = params.getSandboxDir();
		myStrUnzipTargetDir = params.getContentTargetDir();
		// Only a value of "true", in any case, enables manifests. Any other value, or an unset
		// variable, makes copySubRepoIus blank every manifest instruction in merged units.
		myBGenerateManifest = Boolean.valueOf(System.getenv(GENERATE_MANIFEST_PROPERTY));
		myDMBuildno = prop.getProperty("dmBuildNo");
		setDebug(params.isDebug());
		// init must come before any loading because it replaces the collections. Calling it later
		// would discard IUs that were already loaded.
		init();

		log("#############################");
		log("### Sandbox P2 convertion ###");
		log("#############################");

		log("Sandbox dir: " + myStrSandboxDir);
		log("Relative URL: " + myStrRelativeUrl);
		log("Content target dir: " + myStrContentTargetDir);
		log("Composite target dir: " + myStrCompositeTargetDir);
		log("Unzip target dir: " + myStrUnzipTargetDir);

		// Each entry below e2ei/11 is a build directory named "<build>_<version>". These names are
		// compared with the _BMV values stored in the existing metadata.
		File dirSandBox = new File(myStrSandboxDir + File.separator + "e2ei" + File.separator + "11");
		String[] arrFiles = dirSandBox.list();

		// The repository release is taken from the WIR_ build as the first two version parts
		// joined by a dot (parts 10 and 15 give "10.15"). If several WIR_ entries exist, the last
		// one listed wins.
		for (String s : arrFiles) {
			if (s.startsWith("WIR_")) {
				String[] versionParts = RepoManUtils.extractVersionStrings(s);
				repoReleaseVersion = versionParts[0] + '.' + versionParts[1];
			}
		}

		log("Sandbox files: " + dirSandBox.getAbsolutePath() + " '" + Arrays.toString(arrFiles) + '\'');

		Document docPlatformMeta = null;

		File fileContentXml = new File(myStrContentTargetDir, "sagMetadata.xml");
		String strContentXmlFilename = fileContentXml.getAbsolutePath();

		HashSet<String> hsDirsToDel = new HashSet<>();

		// An existing sagMetadata.xml switches to incremental mode. Only the differences between
		// the stored builds and the sandbox are processed.
		if (fileContentXml.exists()) {
			docPlatformMeta = RepoManUtils.parseXml(strContentXmlFilename);

			Document docArts = loadArtifactsDoc(myStrContentTargetDir);
			Set<String> bmvsFromSagMetadata = getBMVsFromSagMetadata(docPlatformMeta);

			// Example: the metadata holds builds {A_1, B_1} and the sandbox holds {B_1, C_1}. The
			// loop leaves addProducts = {C_1} and delProducts = {A_1}. Unchanged builds appear in
			// neither set.
			Set<String> sandboxProducts = new HashSet<>(Arrays.asList(arrFiles));

			addProducts = new HashSet<>();
			delProducts = new HashSet<>(bmvsFromSagMetadata);

			for (String product : sandboxProducts) {
				if (product == null) {
					continue;
				}
				if (bmvsFromSagMetadata.contains(product)) {
					delProducts.remove(product);
				} else {
					addProducts.add(product);
				}
			}
			// Besides returning the unit keys to remove, this fills hsDirsToDel with the
			// sub-repository directories those builds used. removeDirs deletes them at the end of
			// the run.
			hsRemoveIus = loadDelBuilds(docPlatformMeta, docArts, delProducts, hsDirsToDel);

			// With nothing to add or remove, the run ends here without writing any file.
			if (hsRemoveIus.isEmpty() && addProducts.isEmpty()) {
				log("No products to add/remove exit Repository manager");
				return;
			}

			log("Add products: " + addProducts);

			// Old units must be removed from the parsed document before anything new is merged, so
			// that freshly added units with the same keys are not matched.
			removeIus(docPlatformMeta);

			processAddProducts(myStrSandboxDir, addProducts);
		} else {
			// New repository: every .prop file anywhere under e2ei/11 is loaded. docPlatformMeta
			// stays null, so loadAllPropIUs below does nothing.
			loadAllProps(myStrSandboxDir);
		}
		// Dependency resolution removes the requires/optional/attachedTo properties from each IU
		// after use, so it is meaningful only once per IU.
		resolveDependencies(myHmIUs);

		// Units of earlier builds are reloaded as IUExisting entries. The freshly generated
		// document then replaces the parsed one, so old prop units reach the output only through
		// these entries.
		loadAllPropIUs(docPlatformMeta);
		docPlatformMeta = generateMetadataXml();

		String sandboxName = params.getSandboxName();
		// A sandbox-specific "<name>_dataserve.properties" takes precedence over the shared one.
		// The parser is used only when the chosen file exists.
		File dataserveConfFile = getDataserveConfFile(sandboxName);
		DataserveConfParser dataserveConfParser = null;
		if (dataserveConfFile.exists()) {
			dataserveConfParser = new DataserveConfParser(dataserveConfFile);
			dataserveConfParser.init();
			skippedPropIusForExtract.addAll(dataserveConfParser.getComponentsToBeSkipped());
			// Fills myHmBuilds with build directories from linked sandboxes. extractZippedRepo
			// hard-links these instead of unzipping.
			findLinkedProducts(dataserveConfParser);
		}

		log("Extracting repos.....");
		log("BMs of the following component: " + skippedPropIusForExtract + " will be skipped during extract!");
		extractAndLinkFeaturesBundles(myStrUnzipTargetDir, myHmIUs);

		PropFileParse pfp = new PropFileParse(prop);
		Map<String, String> propIusChildren = new HashMap<String, String>();
		Map<String, String> propIusMissingChildren = new HashMap<>();

		log("##### Get BMs, Jar properties and Children of IU #####");
		// Collects BM, jar and children properties for each new IU. Existing IUs are skipped
		// because their properties came from the old metadata.
		for (String propIU : myHmIUs.keySet()) {
			ArrayList<IU> listIUs = myHmIUs.get(propIU);
			for (IU iu : listIUs) {
				if (iu.isExist()) {
					continue;
				}
				String bmv = iu.getBuildName();
				log(propIU + " in " + bmv);

				Properties bmsProps = pfp.getAllBMSProperties(propIU, bmv);
				Properties jarProps = pfp.getAllJarProperties(propIU, bmv);
				if (isDebug()) {
					log("BM properties: " + bmsProps);
					log("Jar properties: " + jarProps);
				}
				String children = pfp.getChildrens(propIU, bmv);
				log("Children: " + children);
				propIusChildren.put(propIU, children);
				// An IU without children is recorded as build to prop file. The run still writes
				// all outputs and only then fails with IllegalStateException.
				if (children.isEmpty()) {
					propIusMissingChildren.put(bmv, propIU);
				}
				String allJars = pfp.getAllJars(propIU, bmv);
				log("All jars : " + allJars);
				iu.addProperty(CHILDREN, children);
				iu.addProperty("jars", allJars);
				iu.addProperties(bmsProps);
				iu.addProperties(jarProps);
				log("\n");

				// A language pack records the canonical id of the product it depends on. A
				// dependency on "Bar.prop.iu" looks up the key "Bar.prop", which is the prop file
				// name used in myHmIUs. Only the first IU of that product is used, and a later
				// dependency overwrites an earlier one's value.
				if (iu.isLanguagePack() && iu.getRequiredDependencies() != null
						&& !iu.getRequiredDependencies().isEmpty()) {
					for (RequiredDependency rd : iu.getRequiredDependencies()) {
						String parentProduct = rd.getIuName().substring(0, rd.getIuName().lastIndexOf('.'));
						ArrayList<IU> ius = myHmIUs.get(parentProduct);
						if (ius == null) {
							continue;
						}
						Iterator<IU> iteratorIu = ius.iterator();
						if (!iteratorIu.hasNext()) {
							continue;
						}
						IU parentIu = iteratorIu.next();
						iu.addProperty("parentProductCanonicalId", getProductCanonicalId(parentIu));
					}

				}
			}
		}

		log("RepositoryManager.sandboxP2Convertion() appendIusXmlToDoc( docPlatformMeta");
		// The returned map from unit key to unit element is what uncollideIus searches for renamed
		// colliding units.
		HashMap<String, Element> hmUnitElements = appendIusXmlToDoc(docPlatformMeta, myHmIUs, myHsFeatureJarArtifacts);

		// Must run after appendIusXmlToDoc, because it edits the id attributes of elements already
		// in docPlatformMeta before the document is stored.
		uncollideIus(hmUnitElements);

		storeDom(strContentXmlFilename, docPlatformMeta);
		// Artifacts are generated after the metadata because dumpIuArtifacts relies on the
		// sub-repo directories registered during extraction.
		Document docArts = generateArtifactsXml(myStrUnzipTargetDir, myHmIUs, new HashMap<String, ArrayList<IU>>());

		storeP2IndexFile(myDMBuildno);
		persistHtaccessFile();

		// Uses the newly written sagProducts.xml to find which BM_ directories are still
		// referenced. Any other BM_ directory is queued for deletion.
		addUncleanedBmRepoDirsToDel(myStrContentTargetDir, hsDirsToDel, docArts);

		boolean boo = removeDirs(hsDirsToDel);
		log("Remove dirs: " + boo);
		// Collisions between validated builds are only logged as warnings and never stop the run.
		Set<ArtifactCollision> collisions = RepositoryValidator.trackCollisions(params.getValidateBuilds());
		if (!collisions.isEmpty()) {
			log(collisions.stream().map(c -> "WARNING: " + c.toString()).collect(Collectors.joining("\n")));
		}
		RepositoryValidator.persistValidationState(myStrSandboxDir);
		// The repository.properties state file next to the sandbox is backed up with a timestamp
		// suffix before the failure is raised.
		if (!propIusMissingChildren.isEmpty()) {
			String repositoryProperties = "state/repository.properties";
			File sandboxFolder = new File(myStrSandboxDir).getParentFile();
			File repositoryPropertiesFile = new File(sandboxFolder, repositoryProperties);
			if (repositoryPropertiesFile.exists()) {
				Files.copy(repositoryPropertiesFile.toPath(), new File(sandboxFolder, repositoryProperties + LocalDateTime.now()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			throw new IllegalStateException(
						"sagMetadata.xml is corrupted. "
								+ "Problems are detected for the following builds and prop files: " + System.lineSeparator()
								+ propIusMissingChildren.entrySet().stream().map(e -> e.getKey() + ':' + e.getValue()).collect(Collectors.joining("\n"))
							);
		}
	}

	/**
	 * For a sandbox named "abc" this tries <sandbox>/abc_dataserve.properties and falls back to
	 * <sandbox>/dataserve.properties. The returned file may not exist, so callers must check.
	 */
	private File getDataserveConfFile(String sandboxName) {
		File dataserveConfFile = null;
		if (sandboxName != null) {
			dataserveConfFile = new File(myStrSandboxDir, sandboxName + '_' + DATASERVE_PROPS);
		}

		if (dataserveConfFile == null || !dataserveConfFile.exists()) {
			dataserveConfFile = new File(myStrSandboxDir, DATASERVE_PROPS);
		}

		return dataserveConfFile;
	}

	/**
	 * Fills myHmBuilds from other sandboxes at <grandparent of
	 * sandbox>/dataserve<key>/data/e2ei/11. "All except" references take every build and then drop
	 * the listed names. Build references take a name, an exact "name_version", or
	 * "name_<prefix>LATEST". At the end, only builds being added and not deleted are kept.
	 */
	protected void findLinkedProducts(DataserveConfParser dcp) {
		Map<String, Set<String>> allExceptBuildRef = dcp.getAllExceptBuildRef();
		File parentFile = new File(myStrSandboxDir).getParentFile().getParentFile();
		if (!allExceptBuildRef.isEmpty()) {
			for (Map.Entry<String, Set<String>> entity : allExceptBuildRef.entrySet()) {
				File sandboxFile = new File(parentFile, "dataserve" + entity.getKey() + DATA + "/e2ei/11");
				if (!sandboxFile.exists()) {
					log("There is no sandbox: " + sandboxFile.getAbsolutePath());
					continue;
				}
				for (File build : sandboxFile.listFiles()) {
					myHmBuilds.put(build.getName(), build);
				}
				// Each build directory name is cut at its last underscore ("Foo_10.5.1" becomes
				// "Foo"), and every version of a listed name is removed.
				for (String buildName : entity.getValue()) {
					String[] arrKeys = myHmBuilds.keySet().toArray(new String[0]);
					for (int i = 0; i < arrKeys.length; i++) {
						String key = arrKeys[i];
						String buildNameKey = key.substring(0, key.lastIndexOf(UNDERSCORE_SEPARATOR));
						if (buildNameKey.equals(buildName)) {
							myHmBuilds.remove(key);
						}
					}
				}
			}
		}
		Map<String, Set<String>> buildRef = dcp.getBuildRef();
		if (!buildRef.isEmpty()) {
			for (Map.Entry<String, Set<String>> entity : buildRef.entrySet()) {
				File sandboxFile = new File(parentFile, "dataserve" + entity.getKey() + DATA + "/e2ei/11");
				if (!sandboxFile.exists()) {
					log("There is no sandbox: " + sandboxFile.getAbsolutePath());
					continue;
				}
				File[] builds = sandboxFile.listFiles();
				for (String buildNameVersion : entity.getValue()) {
					String buildName = null;
					String buildVersion = null;

					// "Foo" selects every build of Foo, "Foo_10.5.1" selects one exact build, and
					// "Foo_10.5LATEST" selects the highest build whose version starts with "10.5".
					if (buildNameVersion.lastIndexOf(UNDERSCORE_SEPARATOR) == -1) {
						buildName = buildNameVersion;
					} else {
						buildName = buildNameVersion.substring(0, buildNameVersion.lastIndexOf(UNDERSCORE_SEPARATOR));
						buildVersion = buildNameVersion.substring(buildNameVersion.lastIndexOf(UNDERSCORE_SEPARATOR) + 1);
					}
					Map<String, File> hmLatestBuilds = new HashMap<String, File>();
					for (int i = 0; i < builds.length; i++) {
						String sbBuildNameVersion = builds[i].getName();
						String sbBuildName = sbBuildNameVersion.substring(0,
								sbBuildNameVersion.lastIndexOf(UNDERSCORE_SEPARATOR));
						String sbBuildVersion = sbBuildNameVersion
								.substring(sbBuildNameVersion.lastIndexOf(UNDERSCORE_SEPARATOR) + 1);
						if (buildName.equals(sbBuildName)) {
							if (buildVersion == null) {
								myHmBuilds.put(sbBuildNameVersion, builds[i]);
							} else if (buildVersion.contains("LATEST")) {
								// Example: with builds Foo_10.5.1 and Foo_10.5.3, compareVersions
								// puts Foo_10.5.3 in the map. On equal versions the later listed
								// file wins, because of the >= comparison.
								String version = buildVersion.substring(0, buildVersion.indexOf("LATEST"));
								if (sbBuildVersion.startsWith(version)) {
									if (hmLatestBuilds.containsKey(sbBuildName)) {
										File currentLatest = hmLatestBuilds.get(sbBuildName);
										String currentLatestVersion = currentLatest.getName().substring(
												currentLatest.getName().lastIndexOf(UNDERSCORE_SEPARATOR) + 1);
										if (compareVersions(sbBuildVersion, currentLatestVersion) >= 0) {
											hmLatestBuilds.put(sbBuildName, builds[i]);
										}
									} else {
										hmLatestBuilds.put(sbBuildName, builds[i]);
									}
								}
							} else if (buildVersion.equals(sbBuildVersion)) {
								// An exact match is stored under the requested name, which is
								// identical to the directory name in this case.
								myHmBuilds.put(buildNameVersion, builds[i]);
								continue;
							}
						}
					}
					for (File file : hmLatestBuilds.values()) {
						myHmBuilds.put(file.getName(), file);
					}
				}
			}
		}

		// The keys are copied to an array first, so entries can be removed from myHmBuilds while
		// looping.
		String[] keys = myHmBuilds.keySet().toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) {
			if (addProducts != null && !addProducts.contains(keys[i])) {
				myHmBuilds.remove(keys[i]);
			}
			if (delProducts != null && delProducts.contains(keys[i])) {
				myHmBuilds.remove(keys[i]);
			}
		}
	}

	/**
	 * Compare two versions using all version blocks.
	 * 
	 * @param ver1 Version 1.
	 * @param ver2 Version 2.
	 * @return -1 if the first is older/smaller, 1-if the first is newer/larger,
	 * otherwise 0.
	 */
	protected int compareVersions(String ver1, String ver2) {
		// A numDigits of -1 never equals i + 1, so all eight numeric blocks are compared.
		return compareVersions(ver1, ver2, -1);
	}

	/**
	 * Compare two versions.
	 * 
	 * @param aVersion Version 1.
	 * @param bVersion Version 2.
	 * @param numDigits Number of digits to check: -1-full check, 0-always equal,
	 * 1-only major, 2-major and minor, ...
	 * @return -1 if the first is older/smaller, 1-if the first is newer/larger,
	 * otherwise 0.
	 */
	protected int compareVersions(String aVersion, String bVersion, int numDigits) {
		if (aVersion == null && bVersion == null) {
			return 0;
		} else if (aVersion == null) {
			return -1;
		} else if (bVersion == null) {
			return 1;
		}
		if (numDigits == 0) {
			return 0;
		}
		if (aVersion.startsWith("Version ")) {
			aVersion = aVersion.substring(8);
		}
		if (bVersion.startsWith("Version ")) {
			bVersion = bVersion.substring(8);
		}

		int[] aVersionInfo = extractVersionInfo(aVersion);
		int[] bVersionInfo = extractVersionInfo(bVersion);

		for (int i = 0; i < 8; i++) {
			if (aVersionInfo[i] < bVersionInfo[i]) {
				return -1;
			} else if (aVersionInfo[i] > bVersionInfo[i]) {
				return 1;
			} else if (numDigits == (i + 1)) {
				return 0;
			}
		}
		return 0; // Nothing different.
	}

	/**
	 * Extract numeric version info.
	 * 
	 * The returned array contains numeric values of the 8 first numeric blocks in
	 * the original version string or 0 if the corresponding block doesn't exist or
	 * is non-numeric.
	 * 
	 * @param version Version.
	 * @return Numeric version info.
	 */
	protected int[] extractVersionInfo(String version) {
		int[] retArray = new int[8];
		String[] versionStrings = RepoManUtils.extractVersionStrings(version);
		for (int i = 0; i < 8; i++) {
			try {
				retArray[i] = Integer.parseInt(versionStrings[i]);
			} catch (NumberFormatException nfe) {
				retArray[i] = 0;
			}
		}
		return retArray;
	}

	/**
	 * Written as the "release" repository property by getDefaultRepositoryProperties. It stays
	 * empty when no WIR_ build is present.
	 */
	public String repoReleaseVersion = "";
	public String repoSupportedPlatforms = "ALL";

	public static final String REPO_SUPPORTED_PLATFORMS = "ALL";

	protected File getFeaturesDirectory() {
		return new File(myStrContentTargetDir, FEATURES_SUBDIR);
	}

	protected Map<String, String> getDefaultArtifactMapping() {
		return RepoManUtils.getDefaultArtifactMapping();
	}

	/**
	 * Maps each classifier of the default artifact mapping to an output path
	 * format with %s placeholders for the sub repository dir, id and version.
	 */
	private Map<String, String> artifactRemapping = prepareArtifactRemapping();

	/**
	 * Turns each default mapping rule into a format string. A filter "(&
	 * (classifier=osgi.bundle))" becomes the key "osgi.bundle", and an output
	 * "${repoUrl}/${subdir}/plugins/${id}_${version}.jar" becomes "%s/plugins/%s_%s.jar".
	 * copySubRepoArtifacts fills it with sub-repo dir, id and version.
	 */
	protected Map<String, String> prepareArtifactRemapping() {
		Map<String, String> mapping = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : getDefaultArtifactMapping().entrySet()) {
			String key = entry.getKey().replace("(& (classifier=", "").replace("))", "");
			String value = entry.getValue().replace("${repoUrl}/${subdir}", "%s").replace("${id}", "%s")
					.replace("${version}", "%s");
			mapping.put(key, value);
		}
		return mapping;
	}

	public String getProductCanonicalId(IU iu) {
		return "e2ei/11/" + getProductBuildName(iu) + '_' + "" + ".LATEST" + '/' + getProductGroup(iu) + '/'
				+ getProductName(iu);
	}

	public String getProductBuildName(IU iu) {
		return iu.getBuildName().substring(0, iu.getBuildName().lastIndexOf(UNDERSCORE_SEPARATOR));
	}

	public String getProductGroup(IU iu) {
		String productGroup = iu.getProperty("group");
		if (productGroup == null) {
			productGroup = "";
		}
		return productGroup;
	}

	/**
	 * The IU name must contain ".prop.iu". Everything before it is the product name.
	 */
	private String getProductName(IU iu) {
		return iu.getName().substring(0, iu.getName().indexOf(".prop.iu"));
	}

	/**
	 * Renamed copies of units whose original key is being removed, and whose original no longer
	 * exists, get their original id back so the unit stays in the repository. Only prop units
	 * carrying a collidingIus property are examined. That property is rewritten without the
	 * entries that were restored.
	 */
	private void uncollideIus(HashMap<String, Element> unitElements) {
		log("##### Uncollide IUs #####");

		if (hsRemoveIus.isEmpty()) {
			log("There is nothing to remove!");
			return;
		}

		Map<String, Element> replaceUnitElements = new HashMap<>();
		Set<String> removeUnitKeys = new HashSet<>();
		for (String strPropIuIdVer : unitElements.keySet()) {
			//search properties which are created during collistions decision making only
			Matcher mat = Patterns.COLLIDING_IU_VER.matcher(strPropIuIdVer);
			if (!mat.find()) {
				continue;
			}
			Element elemPropIu = unitElements.get(strPropIuIdVer);
			log("strPropIuIdVer: " + strPropIuIdVer);
			// The map key "Bar.prop.iu_1.0.0" has the same length as the rename prefix
			// "Bar.prop.iu1.0.0_" built in copySubRepoIus, so cutting this many characters from a
			// prefixed id yields the original id.
			int iSizeOfPropIuId = strPropIuIdVer.length();
			Set<String> collidingIus = new HashSet<>();

			Element elemCollidingIusProp = getPropOfIu(COLLIDING_IUS_PROP_NAME, elemPropIu);
			if (elemCollidingIusProp == null) {
				continue;
			}
			collidingIus.addAll(Arrays.asList(elemCollidingIusProp.getAttribute(VALUE_ATTR_NAME).split(",")));

			Set<String> collidingIusToRemove = new HashSet<>();
			log("Colliding IUs: " + " " + collidingIus);

			for (String key : collidingIus) {//collidingIds are:  id|version
				if (key.isEmpty()) {
					continue;
				}
				String[] collidedUnitParts = key.split(PIPE_SEPARATOR_ESCAPED);
				if (collidedUnitParts.length != 2) {
					String errorMsg = "Collided unit must consist of 2 parts separated by + | + (unit id and unit version) but not. Collided unit is: " + key;
					log(errorMsg);
					throw new IllegalStateException(errorMsg);
				}
				// Example: "Bar.prop.iu1.0.0_org.x|2.0" splits into "Bar.prop.iu1.0.0_org.x" and
				// "2.0". The cut gives "org.x", and the original key becomes "org.x_2.0".
				String collidedId = collidedUnitParts[0].substring(iSizeOfPropIuId); //orgId.id => id
				String keyOriginal = collidedId + '_' + collidedUnitParts[1]; //(id_version)
				log("Original key: " + keyOriginal);
				// Restores the unit only when the original was scheduled for removal and no unit
				// with the original key remains in the document.
				if (hsRemoveIus.contains(keyOriginal) && unitElements.get(keyOriginal) == null) {
					Element elem = unitElements.get(collidedUnitParts[0] + UNDERSCORE_SEPARATOR + collidedUnitParts[1]);
					if (elem == null) {
						continue;
					}
					elem.setAttribute(ID_ATTR_NAME, collidedId);
					hsRemoveIus.remove(keyOriginal);
					removeUnitKeys.add(keyOriginal);
					replaceUnitElements.put(keyOriginal, elem);
					collidingIusToRemove.add(key);
				}
			}
			log("Remove colliding IUs: " + collidingIusToRemove);
			collidingIus.removeAll(collidingIusToRemove);
			if (elemCollidingIusProp != null) {
				elemCollidingIusProp.setAttribute(VALUE_ATTR_NAME, RepoManUtils.convertListToComaSepString(collidingIus));
			}

		}
		unitElements.remove(removeUnitKeys);
		unitElements.putAll(replaceUnitElements);
		log("\n");
	}

	/**
	 * getElementsByTagName matches property elements at any depth below the unit. The last match
	 * in document order is returned.
	 */
	private Element getPropOfIu(String strSearchPropName, Element elemPropIu) {
		NodeList lstNodes = elemPropIu.getElementsByTagName(PROPERTY_TAG_NAME);
		//searching elements in reverse order in order to start from LATEST (they are most probably the latest)
		int iLength = lstNodes.getLength();
		for (int i = iLength - 1; i >= 0; i--) {
			Node item = lstNodes.item(i);
			Element elemProp = (Element) item;
			if (strSearchPropName.equals(elemProp.getAttribute(NAME_ATTR_NAME))) {
				return elemProp;
			}
		}
		return null;
	}

	/**
	 * Leaves myHsMergedIus and myHmAllArtifactIdVerSubDirs untouched. They are created later by
	 * appendIusXmlToDoc and collectAllArtifactIdVerSubdirs.
	 */
	protected void init() {
		mySBPropFiles = new StringBuilder();
		myHsArtifactsToRemove = new HashSet<>();
		myHsFeatureJarArtifacts = new HashSet<>();
		myHsMergedArtifacts = new HashSet<>();
		myHmIUs = new HashMap<>();
	}

	/**
	 * A unit without a propIu attribute is a prop unit. It is removed together with its feature
	 * jar when its own key is listed. A child unit is removed only when both its parent key
	 * "propId_propVersion" and its own key are listed.
	 */
	private void removeIus(Document docMeta) throws XPathExpressionException {
		log("RepositoryManager.removeIus()hsRemoveIus = " + hsRemoveIus);
		if (hsRemoveIus.isEmpty()) { // there are no specified IUs
			return;
		}
		NodeList lstUnit = RepoManUtils.searchInXmlNode(docMeta, UNIT_NODE);

		int iLength = lstUnit.getLength();
		for (int i = 0; i < iLength; i++) {
			Element elUnitToRemove = (Element) lstUnit.item(i);
			String idToRemove = elUnitToRemove.getAttribute(ID_ATTR_NAME);
			String versionToRemove = elUnitToRemove.getAttribute(VERSION_ATTR_NAME);
			String parentPropIuVer = elUnitToRemove.getAttribute(PROP_IU_ATTR_NAME);
			String iuVerKey = idToRemove + UNDERSCORE_SEPARATOR + versionToRemove;
			if ((parentPropIuVer == null || parentPropIuVer.trim().isEmpty()) && hsRemoveIus.contains(iuVerKey)) {
				elUnitToRemove.getParentNode().removeChild(elUnitToRemove);
				deleteFeatureJar(idToRemove, versionToRemove);

				log("RepositoryManager.removeIus()REMOVED and del feature.jar of: " + iuVerKey);
			} else if (hsRemoveIus.contains(parentPropIuVer) && hsRemoveIus.contains(iuVerKey)){
				elUnitToRemove.getParentNode().removeChild(elUnitToRemove);
				log("RepositoryManager.removeIus()REMOVED : " + iuVerKey + " strParentPropIuVer = " + parentPropIuVer);
			}
		}
	}

	protected HashSet<String> loadDelBuilds(Document sagMetadata, Document sagProducts, Set<String> delProducts,
			HashSet<String> hsDirsToDel) throws ParserConfigurationException, SAXException, IOException,
					XPathExpressionException {
		log("RepositoryManager.loadDelBuilds() strDelProducts = " + delProducts);
		HashSet<String> hsRemoveIus = new HashSet<>();
		findDelIus(sagMetadata, delProducts, hsRemoveIus, sagProducts, hsDirsToDel);

		log("RepositoryManager.loadDelBuilds()hsRemoveIus = " + "\r\n" + hsRemoveIus);
		log("RepositoryManager.loadDelBuilds()hsDirsToDel = " + "\r\n" + hsDirsToDel);
		return hsRemoveIus;
	}

	private Document loadArtifactsDoc(String strContentTargetDir)
			throws ParserConfigurationException, SAXException, IOException {
		File f = new File(strContentTargetDir, "sagProducts.xml");
		if (!f.exists()) {
			return null;
		}
		return RepoManUtils.parseXml(f.getAbsolutePath());
	}

	/**
	 * Delegates to the overload that takes the removal set before the product set.
	 */
	protected void findDelIus(Document sagMetadata, Set<String> delProducts, HashSet<String> hsRemoveIus,
			Document docArts, HashSet<String> hsDirsToDel) throws ParserConfigurationException, SAXException,
					IOException, XPathExpressionException {
		findDelIus(sagMetadata, hsRemoveIus, delProducts, docArts, hsDirsToDel);
	}

	/**
	 * Each deleted product "name_version" selects the prop units whose version is the product's
	 * OSGi version and whose buildName property names the build. Their keys, their collided
	 * renames, their feature-jar includes and the units in their sub-repository content.xml files
	 * are all queued for removal.
	 */
	protected void findDelIus(Document docMeta, HashSet<String> hsRemoveIus, Set<String> delProducts, Document docArts,
			HashSet<String> hsDirsToDel) throws XPathExpressionException, ParserConfigurationException, SAXException,
					IOException {
		log("##### Find IUs for deletion #####");

		HashMap<String, String> orgIuVerCollidedIuVers = new HashMap<>();
		for (String str : delProducts) {
			if (str.isEmpty()) {
				continue;
			}
			String strXpath = "//unit[@version=\"" + RepoManUtils.extractOsgiVersion(str)
					+ "\"][properties[property[@name=\"buildName\"][@value=\"" + RepoManUtils.extractBuildName(str)
					+ "\"]]]";

			log("XPath: " + strXpath);

			NodeList lstPropIus = RepoManUtils.searchInXmlNode(docMeta, strXpath);

			int iLength = lstPropIus.getLength();
			log("Found IUs for deletion (count): " + iLength);
			for (int j = 0; j < iLength; j++) {
				Element elPropIu = (Element) lstPropIus.item(j);
				String propIuId = elPropIu.getAttribute(ID_ATTR_NAME);
				String propIuVersion = elPropIu.getAttribute(VERSION_ATTR_NAME);
				String propIuIdVer = propIuId + UNDERSCORE_SEPARATOR + propIuVersion;

				// Example: id "Bar.prop.iu" and version "1.0.0" give 11 + 5 + 1 = 17, which is the
				// length of the rename prefix "Bar.prop.iu1.0.0_".
				int iSizeOFPropIuIdPrefix = propIuId.length() + propIuVersion.length() + 1;
				orgIuVerCollidedIuVers
						.putAll(collectFromComaSepProp2CollidingIuVers(iSizeOFPropIuIdPrefix, elPropIu));

				log("Adding for removal: " + propIuIdVer);
				log("orgIuVerCollidedIuVers = " + orgIuVerCollidedIuVers);
				hsRemoveIus.add(propIuIdVer);

				addFeatureIusForPropIuToRemove(docArts, propIuId, propIuVersion, hsDirsToDel, hsRemoveIus,
						orgIuVerCollidedIuVers);
			}
		}

		log("Remove IUs: " + hsRemoveIus);

		ArrayList<String> lst = new ArrayList<>();
		// Every directory queued so far is scanned, so units from the sub-repositories of deleted
		// builds are removed even if no feature jar lists them.
		for (String strSubDir : hsDirsToDel) {
			if (strSubDir == null) {
				continue;
			}
			log("READING content.xml in strSubDir = '" + strSubDir + '\'');

			File fileContentXml = new File(myStrContentTargetDir, strSubDir + File.separator + "content.xml");
			if (fileContentXml.exists()) {
				Document docContentXml = RepoManUtils.parseXml(fileContentXml.getAbsolutePath());
				NodeList lstUnits = RepoManUtils.searchInXmlNode(docContentXml, UNIT_NODE);
				int iLength = lstUnits.getLength();
				for (int i = 0; i < iLength; i++) {
					Element elUnit = (Element) lstUnits.item(i);
					String iuVerKey = elUnit.getAttribute(ID_ATTR_NAME) + UNDERSCORE_SEPARATOR
							+ elUnit.getAttribute(VERSION_ATTR_NAME);
					log("strIuVerKey: " + iuVerKey);
					String prefixedCollidedIuVerKey = orgIuVerCollidedIuVers.get(iuVerKey);
					log("prefixedCollidedIuVerKey: " + prefixedCollidedIuVerKey);
					// A renamed colliding copy of this unit is also queued, so neither the
					// original nor its renamed copy survives.
					if (prefixedCollidedIuVerKey != null) {
						hsRemoveIus.add(prefixedCollidedIuVerKey);
					}
					hsRemoveIus.add(iuVerKey);
				}
			}
			lst.add(strSubDir);
		}

		hsDirsToDel.addAll(lst);

		log("hmOrgIuVerCollidedIuVers: " + orgIuVerCollidedIuVers);

		log("Remove IUs: " + hsRemoveIus);
		log("Dirs to del: " + hsDirsToDel);
	}

	/**
	 * Maps "id|version" to the full prefixed entry. With a prefix length of 17,
	 * "Bar.prop.iu1.0.0_org.x|2.0" maps "org.x|2.0" to itself unchanged. Entries must be at least
	 * as long as the prefix.
	 */
	private Map<String, String> collectFromComaSepProp2CollidingIuVers(int iSizeOFPropIuIdPrefix, Element elPropIu) {
		Map<String, String> result = new HashMap<>();
		log("##### Collect colliding IU Vers #####");

		Element collidingList = getPropOfIu(COLLIDING_IUS_PROP_NAME, elPropIu);
		if (collidingList == null) {
			return result;
		}

		String collidingCSV = collidingList.getAttribute(VALUE_ATTR_NAME);

		if (collidingCSV == null) {
			return result;
		}

		for (String prefixedCollidedIuVer : collidingCSV.split(",")) {
			if (prefixedCollidedIuVer.isEmpty()) {
				continue;
			}
			int iLastIndexOf = prefixedCollidedIuVer.lastIndexOf(PIPE);
			String originalKey = prefixedCollidedIuVer.substring(iSizeOFPropIuIdPrefix, prefixedCollidedIuVer.length());
			log("Collided id: " + prefixedCollidedIuVer.substring(iSizeOFPropIuIdPrefix, iLastIndexOf));
			log("Collided version: " + prefixedCollidedIuVer.substring(iLastIndexOf + 1));
			log("Original key: " + originalKey);
			result.put(originalKey, prefixedCollidedIuVer);
		}

		log("Collected colliding IU Vers = " + result);
		return result;
	}

	/**
	 * Keeps the first path segment of every artifact subdir in the new sagProducts.xml, plus the
	 * fixed top-level files and directories. Every other BM_ directory in the content dir is added
	 * to hsDirsToDel.
	 */
	private void addUncleanedBmRepoDirsToDel(String strContentTargetDir, HashSet<String> hsDirsToDel, Document docArts) {
		log("##### Add uncleaned BM repo dirs to delete #####");

		log("Content target dir: " + strContentTargetDir);

		try {
			collectAllArtifactIdVerSubdirs(docArts);
		} catch (XPathExpressionException e) {
			RepoManUtils.log("Exception while collecting subdirectories of all artifacts");
			e.printStackTrace();
		}

		Collection<ArtifactKey> artKeys = myHmAllArtifactIdVerSubDirs.values();
		ArrayList<String> remainSubDirs = new ArrayList<>();
		if (artKeys != null) {
			for (ArtifactKey strFullSubDirRepo : artKeys) {
				String strSubDir = getFirstToken(strFullSubDirRepo.getSubdir(), "/");
				remainSubDirs.add(strSubDir);
			}
		}
		remainSubDirs.add("sagMetadata.xml");
		remainSubDirs.add("sagProducts.xml");
		remainSubDirs.add(".htaccess");
		remainSubDirs.add("p2.index");
		remainSubDirs.add("features");
		remainSubDirs.add("designer");
		// Directories already queued for deletion are not protected, even if an artifact still
		// names them.
		remainSubDirs.removeAll(hsDirsToDel);
		File dirRepo = new File(strContentTargetDir);
		if (isDebug()) {
			log("Remain subdirs: " + remainSubDirs);
		}
		//Dirs to remove = all dirs which start with BM_ and which
		//are not among the remaining sub dirs
		String[] arrstrDirs = dirRepo.list(new BmFileFiler(hsDirsToDel, remainSubDirs));

		log("ALL FILES IN REPO DIR:");
		RepoManUtils.dumpArray(arrstrDirs);
		log("Uncleaned dirs added to remove: " + hsDirsToDel);
	}

	protected void dumpUnitSize(Document docMeta) throws XPathExpressionException {
		log("Units size = " + RepoManUtils.searchInXmlNode(docMeta, UNIT_NODE).getLength());
	}

	/**
	 * Paths that are empty or point to files that no longer exist are skipped. Each remaining prop
	 * file becomes an IU in myHmIUs.
	 */
	protected void processAddProducts(String strSandboxDir, Set<String> strAddProducts) throws FileNotFoundException, IOException {
		Set<String> productsPath = getPropFilesPaths(strSandboxDir, strAddProducts);
		log("RepositoryManager.processAddProducts() " + strSandboxDir);
		for (String strFilename : productsPath) {
			if (strFilename.isEmpty()) {
				continue;
			}
			File fileProp = new File(strFilename);
			if (!fileProp.exists()) {
				continue;
			}

			addIuFromPropFile(fileProp);
		}
	}

	protected Set<String> getPropFilesPaths(String strSandboxDir, Set<String> strAddProducts) {
		Utils.notNull(strSandboxDir, "strSandboxDir");
		Utils.notNull(strAddProducts, "strAddProducts");
		Set<String> productsPath = strAddProducts.stream()
			//existing product directories
			.map(product -> new File(strSandboxDir + "/e2ei/11/" + product + "/products"))
			.filter(File::exists)
			.flatMap(productDir -> new HashSet<>(Arrays.asList(productDir.listFiles())).stream()
				.map(File::getAbsolutePath))//build absolute file path
			.filter(productAbsolutePath -> productAbsolutePath.endsWith(PROP_EXT))
			.collect(Collectors.toSet());
		return productsPath;
	}

	/**
	 * Only the first path segment is used, so "BM_a_1/sub" deletes the whole BM_a_1 directory. The
	 * result is true if at least one deletion succeeded.
	 */
	protected boolean removeDirs(HashSet<String> hs) {
		boolean booRet = false;
		log("removeDirs() " + hs);
		for (String strSubDir : hs) {
			strSubDir = getFirstToken(strSubDir, "/");
			File f = new File(myStrContentTargetDir, strSubDir);
			log("removeDirs() deleting: " + f.getAbsolutePath());
			if (f.isFile()) {
				if (RepoManUtils.delFile(f)) {
					booRet = true;
				}
			} else {
				if (f.isDirectory()) { // it is directory
					if (RepoManUtils.removeDir(f)) {
						booRet = true;
						log("removeDirs() " + booRet);
					}
				}
			} //else
		} // for
		log("collectDirectoriesToRemove()FINISHED");
		return booRet;
	}

	/**
	 * Removes every unit matching both id and version anywhere in the document, not only below
	 * units.
	 */
	protected void removeIu(String strId, String strVersion, Document docMeta) throws XPathExpressionException {
		log("RepositoryManager.removeFeatureGroupIu()" + strId + ' ' + strVersion);
		String strXpath = "//unit[@id=\"" + strId + "\"][@version=\"" + strVersion + "\"]";
		NodeList lstNodes = RepoManUtils.searchInXmlNode(docMeta, strXpath);
		int iLength = lstNodes.getLength();
		for (int i = 0; i < iLength; i++) {
			Node node = lstNodes.item(i);
			Node parentNode = node.getParentNode();
			parentNode.removeChild(node);
		}
	}

	/**
	 * Reads features/<id>_<version>.jar written by createFeatureJarForIu in an earlier run. If it
	 * contains feature.xml, the included units are queued and the jar is left for deleteFeatureJar
	 * in removeIus. Without feature.xml the jar is deleted here. A missing jar only prints a stack
	 * trace.
	 */
	protected void addFeatureIusForPropIuToRemove(Document docArts, String strPropIuId, String strVersion,
			HashSet<String> hsDirsToDel, HashSet<String> hsRemoveIus, HashMap<String, String> hmOrgIuVerCollidedIuVers) {
		File dir = getFeaturesDirectory();
		if (!dir.exists()) {
			return;
		}

		String strFeatureJarFileName = strPropIuId + '_' + strVersion + ".jar";
		File fileFeatureJar = new File(dir, strFeatureJarFileName);
		try (JarInputStream jis = new JarInputStream(new FileInputStream(fileFeatureJar))) {
			ZipEntry je;
			while ((je = jis.getNextEntry()) != null) {
				if (je.getName().equals("feature.xml")) {
					addToRemoveIusFromFeatureXml(jis, strPropIuId, strVersion, docArts, hsDirsToDel, hsRemoveIus,
							hmOrgIuVerCollidedIuVers);
					return;
				}
			}

			if (!fileFeatureJar.delete()) {
				log("Cannot remove feature.xml jar: " + fileFeatureJar.getAbsolutePath());
				hsDirsToDel.add(dir + File.separator + strFeatureJarFileName);
			}
		}catch (IOException | XPathExpressionException | ParserConfigurationException | SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each includes entry of the matching feature, the "id|version" key, any collided rename
	 * of it and the subdir of its artifact are queued for removal.
	 */
	protected void addToRemoveIusFromFeatureXml(JarInputStream jis, String strPropIuId, String strPropIuVersion,
			Document docArts, HashSet<String> hsDirsToDel, HashSet<String> hsRemoveIus,
			HashMap<String, String> hmOrgIuVerCollidedIuVers)
					throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		Document docFeatures = RepoManUtils.parseInputStream(jis);

		String strXpath = "//" + FEATURE_TAG_NAME + "[@" + ID_ATTR_NAME + "=\"" + strPropIuId + "\"][@" + VERSION_ATTR_NAME + "=\"" + strPropIuVersion
				+ "\"]/" + INCLUDES_TAG_NAME;
		NodeList lstNodes = RepoManUtils.searchInXmlNode(docFeatures, strXpath);

		int iLength = lstNodes.getLength();

		for (int i = 0; i < iLength; i++) {
			Element e = (Element) lstNodes.item(i);
			String featureId = e.getAttribute(ID_ATTR_NAME);
			String featureVersion = e.getAttribute(VERSION_ATTR_NAME);
			String strIuVerKey = featureId + PIPE + featureVersion;

			String prefixedCollidedIuVerKey = hmOrgIuVerCollidedIuVers.get(strIuVerKey);
			if (prefixedCollidedIuVerKey != null) {
				hsRemoveIus.add(prefixedCollidedIuVerKey);
				int iLastIndexOf = prefixedCollidedIuVerKey.lastIndexOf(PIPE);
				String collidedFeatureVersion = prefixedCollidedIuVerKey.substring(iLastIndexOf + 1);
				String collidedFeatureId = prefixedCollidedIuVerKey.substring(0, iLastIndexOf);
				getSubDirFromArtifacts(collidedFeatureId, collidedFeatureVersion, docArts, hsDirsToDel);
			} else {
				getSubDirFromArtifacts(featureId, featureVersion, docArts, hsDirsToDel);
			}

			hsRemoveIus.add(strIuVerKey);
		}
	}

	/**
	 * Artifacts are keyed by bare id, so "org.x.feature.group" is looked up as "org.x_<version>".
	 * Unknown artifacts add nothing.
	 */
	protected void getSubDirFromArtifacts(String strId, String strVersion, Document docArts,
			HashSet<String> hsDirsToDel) throws XPathExpressionException {
		log("RepositoryManager.getSubDirFromArtifacts strId = " + strId + " strVersion = " + strVersion);
		if (strId.endsWith(FEATURE_GROUP_SUFFIX)) {
			strId = strId.substring(0, strId.length() - FEATURE_GROUP_SUFFIX.length());
		}
		getArtifactIdVerSubDirs(docArts);
		ArtifactKey artifactKey = myHmAllArtifactIdVerSubDirs.get(strId + UNDERSCORE_SEPARATOR + strVersion);
		if (artifactKey != null) {
			log("RepositoryManager.getSubDirFromArtifacts strId = " + strId + " strVersion = " + strVersion
					+ " strSubDir = " + artifactKey.getSubdir());
			hsDirsToDel.add(artifactKey.getSubdir());
		}
	}

	/**
	 * Built once per instance. Later calls reuse the map even if a different document is passed.
	 */
	private HashMap<String, ArtifactKey> getArtifactIdVerSubDirs(Document docArts) throws XPathExpressionException {
		if (myHmAllArtifactIdVerSubDirs == null) {
			collectAllArtifactIdVerSubdirs(docArts);
		}
		return myHmAllArtifactIdVerSubDirs;
	}

	/**
	 * Only the first subdir property of each artifact counts, and blank values are ignored. If two
	 * artifacts share an id and version, the later one overwrites the earlier entry.
	 */
	private void collectAllArtifactIdVerSubdirs(Document docArts) throws XPathExpressionException {
		log("##### Collect artifact subdirs #####");

		myHmAllArtifactIdVerSubDirs = new HashMap<>();
		NodeList lstArtifacts = RepoManUtils.searchInXmlNode(docArts,
				"//" + ARTIFACT_TAG_NAME + "[properties[property[@name=\"" + SUBDIR_PROPERTY_NAME + "\"]]]");

		int iLength = lstArtifacts.getLength();
		String xpathSubDir = PROPERTIES_TAG_NAME + "/" + PROPERTY_TAG_NAME + "[@" + NAME_ATTR_NAME + "=\""
				+ SUBDIR_PROPERTY_NAME + "\"]";
		for (int i = 0; i < iLength; i++) {
			Element el = (Element) lstArtifacts.item(i);
			String id = el.getAttribute(ID_ATTR_NAME);
			String version = el.getAttribute(VERSION_ATTR_NAME);
			NodeList lstSubDirNodes = RepoManUtils.searchInXmlNode(el, xpathSubDir);
			int iSubDirLength = lstSubDirNodes.getLength();
			if (iSubDirLength > 0) {
				Element e = (Element) lstSubDirNodes.item(0);
				String subDir = e.getAttribute(VALUE_ATTR_NAME);
				if (subDir != null && !subDir.trim().isEmpty()) {
					ArtifactKey artifact = new ArtifactKey(id, el.getAttribute(CLASSIFIER_ATTR_NAME), version, subDir);
					myHmAllArtifactIdVerSubDirs.put(id + UNDERSCORE_SEPARATOR + version, artifact);
				}

			}

		}
		log("RepositoryManager.collectAllArtifactIdVerSubdirs() EXIT");
	}

	/**
	 * "/BM_a_1/x" becomes "BM_a_1". A value without the delimiter comes back whole, apart from a
	 * leading slash.
	 */
	private String getFirstToken(String strSubDir, String strDelim) {
		if (strSubDir.startsWith("/")) {
			strSubDir = strSubDir.substring(1);
		}
		int iIndexOf = strSubDir.indexOf(strDelim);
		if (iIndexOf > 0) {
			return strSubDir.substring(0, iIndexOf);
		}
		return strSubDir;
	}

	protected void colectArtifactsToRemove(Node node) throws XPathExpressionException {
		NodeList lstNodes = RepoManUtils.searchInXmlNode(node, "//artifact");
		int iLength = lstNodes.getLength();
		for (int i = 0; i < iLength; i++) {
			Element item = (Element) lstNodes.item(i);
			ArtifactKey artifactKey = createArtifactKey(item);
			myHsArtifactsToRemove.add(artifactKey);
		}
	}

	/**
	 * The key has no subdir, so matching ignores which sub-repository the artifact came from.
	 */
	protected ArtifactKey createArtifactKey(Node item) {
		Element e = (Element) item;
		return new ArtifactKey(e.getAttribute(ID_ATTR_NAME), e.getAttribute(CLASSIFIER_ATTR_NAME),
				e.getAttribute(VERSION_ATTR_NAME));
	}

	protected Document generateMetadataXml() throws ParserConfigurationException {
		Document docMetadata = RepoManUtils.createMetadataEmptyDoc();
		Element repositoryElement = RepoManUtils.createRepositoryElement(docMetadata,
				PRODUCT_METADATA_REPOSITORY_TYPE);

		return RepoManUtils.populateRepositoryElement(docMetadata, repositoryElement, getDefaultRepositoryProperties());
	}

	/**
	 * The timestamp is the current time, release comes from the WIR_ build and supported platforms
	 * from repoSupportedPlatforms.
	 */
	protected Map<String, String> getDefaultRepositoryProperties() {
		Map<String, String> repositoryProperties = new HashMap<>();
		repositoryProperties.put("p2.timestamp", String.valueOf(Calendar.getInstance().getTimeInMillis()));
		repositoryProperties.put("release", repoReleaseVersion);
		repositoryProperties.put(SUPPORTED_PLATFORMS, repoSupportedPlatforms);
		return repositoryProperties;
	}

	/**
	 * Writes sagProducts.xml with a p2 artifact-repository header, the default mapping rules,
	 * feature-jar artifacts first and then the artifacts of every sub-repository of every IU. The
	 * size attribute counts only artifacts actually added.
	 */
	protected Document generateArtifactsXml(String strUnzipTargetDir, HashMap<String, ArrayList<IU>> hmIUs,
			HashMap<String, ArrayList<IU>> hmDesIUs) throws ParserConfigurationException, IOException,
					XPathExpressionException, SAXException, NoSuchAlgorithmException {
		log("RepositoryManager.generateArtifactsXml() BEGIN ");

		long startTime = System.currentTimeMillis();
		if (isDebug()) {
			log("RepositoryManager.generateArtifactsXml()hmIUs = " + hmIUs);
		}
		Document docArtifacts = RepoManUtils.newXmlDocument();
		// add processing instruction
		ProcessingInstruction processingInstruction = docArtifacts.createProcessingInstruction("artifactRepository",
				"version='1.1.0'");
		docArtifacts.appendChild(processingInstruction);

		Element rootElement = RepoManUtils.createRootElement(docArtifacts, "repository");
		rootElement.setAttribute("name", SOFTWARE_AG_REPOSITORY_TITLE);
		rootElement.setAttribute("type", PRODUCT_ARTIFACT_REPOSITORY_TYPE);
		rootElement.setAttribute("version", REPO_VERSION);
		RepoManUtils.addTimeStampProperty(docArtifacts, rootElement);
		RepoManUtils.addMapping(docArtifacts, rootElement, getDefaultArtifactMapping());

		Element elemArtifacts = docArtifacts.createElement("artifacts");
		rootElement.appendChild(elemArtifacts);
		int iCountArtifacts = 0;

		if (isDebug()) {
			log("RepositoryManager.generateArtifactsXml()m_hsFeatureJarArtifacts = " + myHsFeatureJarArtifacts);
		}
		iCountArtifacts += addFeatureArtifacts(elemArtifacts, docArtifacts, myHsFeatureJarArtifacts);

		iCountArtifacts += dumpIuArts(docArtifacts, elemArtifacts, hmIUs);

		elemArtifacts.setAttribute(SIZE_ATTR_NAME, String.valueOf(iCountArtifacts));

		// If sub-repositories contributed extra mapping rules, the mappings size is recounted. For
		// example, 4 default rules and 2 imported rules give 6.
		if (!additionalFilterOutputMapping.isEmpty()) {
			int totalFilterOutputRules = additionalFilterOutputMapping.size() + getDefaultArtifactMapping().size();
			NodeList nodeList = RepoManUtils.searchInXmlNode(docArtifacts, "/repository/mappings");
			if (nodeList.getLength() != 0) {
				((Element) nodeList.item(0)).setAttribute(SIZE_ATTR_NAME, Integer.toString(totalFilterOutputRules));
			}

		}

		storeDom(strUnzipTargetDir + File.separator + "sagProducts.xml", docArtifacts);

		log("RepositoryManager.generateArtifactsXml() PERFORMED FOR: "
				+ formatTime(System.currentTimeMillis() - startTime));

		return docArtifacts;
	}

	protected int dumpIuArts(Document xmlDocument, Element elemArtifacts, HashMap<String, ArrayList<IU>> hmIus)
			throws XPathExpressionException, ParserConfigurationException, SAXException, IOException,
					NoSuchAlgorithmException {
		log("RepositoryManager.dumpIuArts()BEGIN");
		int iCountArtifacts = 0;

		for (ArrayList<IU> listIU : hmIus.values()) {
			for (IU iu : listIU) {
				iCountArtifacts += dumpIuArtifacts(iu, elemArtifacts, xmlDocument);
			}
		}
		log("RepositoryManager.dumpIuArts()FINISHED iCountArtifacts = " + iCountArtifacts);
		return iCountArtifacts;
	}

	/**
	 * Each feature jar becomes an artifact element. The element is removed again when
	 * addFeatureArtifactProperties returns null, so the count includes only jars that were found
	 * and hashed.
	 */
	protected int addFeatureArtifacts(Element elemArtifacts, Document xmlDocument,
			HashSet<ArtifactKey> hsFeatureArtifacts) throws NoSuchAlgorithmException, IOException {
		int iCount = 0;
		for (ArtifactKey key : hsFeatureArtifacts) {
			String strId = key.getId();
			String strVersion = key.getVersion();
			Element elemArtifact = createFeatureArtifactTag(strId, strVersion, elemArtifacts, xmlDocument);
			if (addFeatureArtifactProperties(elemArtifact, strId, strVersion, xmlDocument) == null) {
				elemArtifacts.removeChild(elemArtifact);
			} else {
				iCount++;
			}
		}
		return iCount;
	}

	protected Element createFeatureArtifactTag(String strId, String strVersion, Element elemArtifacts, Document doc) {
		Element elemArtifact = doc.createElement(ARTIFACT_TAG_NAME);
		elemArtifact.setAttribute(ID_ATTR_NAME, strId);
		elemArtifact.setAttribute(VERSION_ATTR_NAME, strVersion);
		elemArtifact.setAttribute(CLASSIFIER_ATTR_NAME, ECLIPSE_FEATURE_TYPE);
		elemArtifacts.appendChild(elemArtifact);
		return elemArtifact;
	}

	protected File addFeatureArtifactProperties(Element elemArtifacts, String strId, String strVersion, Document doc)
			throws NoSuchAlgorithmException, IOException {
		String strFilename = getFeaturesDirectory().getAbsolutePath() + File.separator + strId + '_' + strVersion
				+ ".jar";
		return addArtifactProperties(strFilename, elemArtifacts, doc, null);
	}

	/**
	 * Returns null when the file is missing or the MD5 calculation fails, which callers treat as
	 * "drop this artifact". Both size properties carry the file length in bytes.
	 */
	protected File addArtifactProperties(String strFullFilename, Element elemArtifact, Document doc, String strSubDir)
			throws NoSuchAlgorithmException, IOException {
		File file = new File(strFullFilename);
		if (!file.exists()) {
			log("RepositoryManager.addArtifactProperties() MISSING ARTIFACT: " + file.getAbsolutePath());
			return null;
		}
		long lSize = file.length();
		Element elemProperties = doc.createElement("properties");
		elemArtifact.appendChild(elemProperties);

		Element elemProperty = doc.createElement(PROPERTY_TAG_NAME);
		elemProperties.appendChild(elemProperty);
		elemProperty.setAttribute(NAME_ATTR_NAME, ARTIFACT_SIZE_ATTR_VAL);
		elemProperty.setAttribute(VALUE_ATTR_NAME, String.valueOf(lSize));

		elemProperty = doc.createElement(PROPERTY_TAG_NAME);
		elemProperties.appendChild(elemProperty);
		elemProperty.setAttribute(NAME_ATTR_NAME, DOWNLOAD_SIZE_ATTR_VAL);
		elemProperty.setAttribute(VALUE_ATTR_NAME, String.valueOf(lSize));

		elemProperty = doc.createElement(PROPERTY_TAG_NAME);
		elemProperties.appendChild(elemProperty);

		String strMD5 = "";
		try {
			strMD5 = RepoManUtils.calcMD5Sum(file);
		} catch (Exception e) {
			return null;
		}

		elemProperty.setAttribute(NAME_ATTR_NAME, DOWNLOAD_MD5_ATTR_VAL);
		elemProperty.setAttribute(VALUE_ATTR_NAME, strMD5);

		String sha256 = generateSHA256(file);
		elemProperty.setAttribute(NAME_ATTR_NAME, DOWNLOAD_SHA256_ATTR_VAL);
		elemProperty.setAttribute(VALUE_ATTR_NAME, sha256);

		if (isDebug()) {
			log("RepositoryManager.addArtifactProperties() added: " + file.getAbsolutePath());
		}
		// Three property elements were created above. A subdir property makes four.
		if (strSubDir == null || strSubDir.trim().equals("")) {
			elemProperties.setAttribute(SIZE_ATTR_NAME, "3");
			return file;
		}
		addSubDirPropTag(strSubDir, elemProperties, doc);
		elemProperties.setAttribute(SIZE_ATTR_NAME, "4");
		return file;
	}

	private Set<Element> createPropertyElements(String elementName, Map<String, String> attributes,
			Document doc) {
		Set<Element> elements = new HashSet<>();

		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			Element e = doc.createElement(elementName);
			e.setAttribute(NAME_ATTR_NAME, attribute.getKey());
			e.setAttribute(VALUE_ATTR_NAME, attribute.getValue());
			elements.add(e);
		}

		return elements;
	}

	/**
	 * Copies the dependency's properties as attributes of a required element and adds a filter
	 * child only for a non-empty filter.
	 */
	private Element createRequiredElements(RequiredDependency rd, Document doc) {

		Map<String, String> attributes = rd.getElementProperties();
		Element e = doc.createElement("required");
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			e.setAttribute(attribute.getKey(), attribute.getValue());
		}
		String filter = rd.getFilter();
		if (filter != null && !filter.isEmpty()) {
			Element f = doc.createElement("filter");
			f.setTextContent(filter);
			e.appendChild(f);
		}
		return e;
	}

	/**
	 * A failed SHA-256 calculation is logged and yields "0", so the artifact is still written.
	 */
	private String generateSHA256(File file) {

		String sha256 = "0";
		try {
			sha256 = RepoManUtils.calcSHA256(file);
		} catch (IOException e) {
			log("There was a problem during SHA256 calculation: " + e.toString());
		}
		return sha256;
	}

	protected int dumpIuArtifacts(IU iuPropIu, Element elemArtifacts, Document doc)
			throws XPathExpressionException, ParserConfigurationException, SAXException, IOException,
					NoSuchAlgorithmException {
		if (isDebug()) {
			log("RepositoryManager.dumpIuArtifacts()BEGIN iu = " + iuPropIu);
		}
		int iCount = 0;
		ArrayList<String> lstSubRepos = iuPropIu.getLocalSubRepos();

		for (String strSubRepoDirName : lstSubRepos) {
			log("Dump IU artifacts = " + iuPropIu + "'s subrepo dir name = " + strSubRepoDirName);
			iCount += copySubRepoArtifacts(strSubRepoDirName, elemArtifacts, doc, iuPropIu);
		}

		if (isDebug()) {
			log("RepositoryManager.dumpIuArtifacts() iuPropIu = " + iuPropIu + " FINISHED iCount = " + iCount);
		}
		return iCount;
	}

	/**
	 * A missing, non-directory or unreadable sub-repo throws. Otherwise content.xml or content.jar
	 * becomes a metadata artifact, and the first artifacts.xml or artifacts.jar found adds its own
	 * artifact plus every artifact it lists. Which index file wins depends on directory listing
	 * order.
	 */
	protected int copySubRepoArtifacts(String strSubRepoDirName, Element elemArtifacts, Document docTarget, IU iuPropIu)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException,
					NoSuchAlgorithmException {
		int iCount = 0;
		log("RepositoryManager.copySubRepoArtifacts()strRepoDirName = " + strSubRepoDirName);
		File dir = new File(strSubRepoDirName);
		boolean isExists = dir.exists();
		boolean isDir = dir.isDirectory();
		boolean isReadable = dir.canRead();
		boolean isAbsolute = dir.isAbsolute();
		String dirAbsolutePath = dir.getAbsolutePath();
		if (!isExists) {
			throw new FileNotFoundException("Directory doesn't exists: " + dirAbsolutePath);
		}

		if (!isDir) {
			throw new FileNotFoundException("Given path is not directory: " + dirAbsolutePath);
		}

		if (!isReadable) {
			throw new IOException("Doesn't have read permissions for dir: " + dirAbsolutePath);
		}

		File[] files = Objects.requireNonNull(dir.listFiles(), "Cannot list files in directory...." + dirAbsolutePath);

		log("Subrepo dir name = " + dirAbsolutePath + " isAbsolute: " + isAbsolute);
		boolean isArtifactXMLProccessed = false; 
		for (File f : files) {
			String fileName = f.getName();
			String fullFilename = f.getAbsolutePath();
			log("Processing '" + fullFilename + '\'');
			if (fileName.equals("content.xml")) {
				processMetaXML(f, strSubRepoDirName, elemArtifacts, docTarget);
				iCount++;
			} else if (fileName.equals("content.jar")) {
				addXmlArtifact(fullFilename, strSubRepoDirName, elemArtifacts, docTarget, META_JAR_CLASSIFIER);
				iCount++;
			} else if (fileName.equals(ARTIFACTS_XML_CLASSIFIER) && !isArtifactXMLProccessed) {
				iCount += processArtifactXML(f, strSubRepoDirName, elemArtifacts, docTarget, iuPropIu);
				isArtifactXMLProccessed = true;
			} else if (fileName.equals(ARTIFACTS_JAR_CLASSIFIER) && !isArtifactXMLProccessed) {
				int processedArtifacts = processArtifactJAR(f, strSubRepoDirName, elemArtifacts, docTarget, iuPropIu);
				// -1 means artifacts.jar had no artifacts.xml. The remaining files of this
				// sub-repo are then not examined.
				if(processedArtifacts == -1) {
					return iCount;
				}
				isArtifactXMLProccessed = true;
			}
		}
		return iCount;
	}
	
	/**
	 * The count starts at 1 for the artifacts.jar artifact itself. That artifact is added before
	 * the jar is checked, so it stays even when -1 is returned.
	 */
	protected int processArtifactJAR(File artifactJar, String subRepoName, Element elemArtifacts, Document docTarget,
			IU iuPropIu) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException,
					NoSuchAlgorithmException {
		int count = 1;
		
		addXmlArtifact(artifactJar.getAbsolutePath(), subRepoName, elemArtifacts, docTarget, ARTIFACTS_JAR_CLASSIFIER);
		
		try (ZipFile zf = new ZipFile(artifactJar.getAbsolutePath())) {
			ZipEntry ze = zf.getEntry(ARTIFACTS_XML_CLASSIFIER);
			
			if(ze == null) {
				log(String.format ("Repository '%s' is wrong. Can't find '%s' in '%s'", subRepoName, ARTIFACTS_XML_CLASSIFIER, artifactJar.getAbsolutePath() ));
				return -1;
			}
			
			InputStream in = zf.getInputStream(ze);
			Document docSubRepo = RepoManUtils.parseInputStream(in);

			count += copySubRepoArtifacts(elemArtifacts, docSubRepo, docTarget, subRepoName, iuPropIu);
			in.close();
		}
		
		return count;
	}

	/**
	 * Outside OSGi the index is rewritten as a jar next to the XML and registered with the jar
	 * classifier. If the transform fails, the XML itself is registered. The +1 counts that index
	 * artifact.
	 */
	protected int processArtifactXML(File artifactXML, String subRepoName, Element elemArtifacts, Document docTarget,
			IU iuPropIu) throws IOException, ParserConfigurationException, SAXException, NoSuchAlgorithmException,
					XPathExpressionException {
		Document docSubRepo;
		docSubRepo = RepoManUtils.parseXml(artifactXML.getAbsolutePath());
		if (RepoManUtils.isExecutedInOsgi()) {
			addXmlArtifact(artifactXML.getAbsolutePath(), subRepoName, elemArtifacts, docTarget, ARTIFACTS_XML_CLASSIFIER);
		} else {
			try {
				String strJarFullFilename = storeXmlToJar(docSubRepo, artifactXML);

				addXmlArtifact(strJarFullFilename, subRepoName, elemArtifacts, docTarget, ARTIFACTS_JAR_CLASSIFIER);
			} catch (javax.xml.transform.TransformerException e) {
				addXmlArtifact(artifactXML.getAbsolutePath(), subRepoName, elemArtifacts, docTarget, ARTIFACTS_XML_CLASSIFIER);
			}
		}
		return copySubRepoArtifacts(elemArtifacts, docSubRepo, docTarget, subRepoName, iuPropIu) + 1;
	}

	/**
	 * Same conversion as processArtifactXML for content.xml. It falls back to registering the XML
	 * when the jar cannot be written.
	 */
	protected void processMetaXML(File artifactXML, String subRepoDirName, Element elemArtifacts, Document docTarget)
			throws NoSuchAlgorithmException, IOException, ParserConfigurationException, SAXException {
		if (RepoManUtils.isExecutedInOsgi()) {
			addXmlArtifact(artifactXML.getAbsolutePath(), subRepoDirName, elemArtifacts, docTarget, META_XML_CLASSIFIER);
		} else {
			try {
				String strJarFullFilename = storeXMLToJar(artifactXML);

				addXmlArtifact(strJarFullFilename, subRepoDirName, elemArtifacts, docTarget, META_JAR_CLASSIFIER);
			} catch (javax.xml.transform.TransformerException e) {
				addXmlArtifact(artifactXML.getAbsolutePath(), subRepoDirName, elemArtifacts, docTarget, META_XML_CLASSIFIER);
			}
		}
	}

	protected String storeXMLToJar(File file) throws IOException, ParserConfigurationException, SAXException,
			javax.xml.transform.TransformerException {
		Document docSubRepo = RepoManUtils.parseXml(file.getAbsolutePath());
		return storeXmlToJar(docSubRepo, file);
	}

	/**
	 * The jar path comes from the XML path, and its single entry keeps the XML file's name, so
	 * readers that look up "content.xml" or "artifacts.xml" inside the jar find it.
	 */
	protected String storeXmlToJar(Document docSubRepo, File file)
			throws IOException, javax.xml.transform.TransformerException {
		RepoManUtils.adaptXMLForSave(docSubRepo);
		String outAbsolutePath = RepoManUtils.convertXmlFileNameToJarFileName(file.getAbsolutePath());
		transformDomInJar(docSubRepo, file.getName(), outAbsolutePath);
		return outAbsolutePath;
	}

	protected void transformDomInJar(Document docSubRepo, String strEntryName, String strOutAbsolutePath)
			throws FileNotFoundException, IOException, javax.xml.transform.TransformerException {

		try (FileOutputStream fos = new FileOutputStream(strOutAbsolutePath);
				JarOutputStream jos = new JarOutputStream(fos)) {
			jos.putNextEntry(new ZipEntry(strEntryName));
			storeDom(jos, docSubRepo);
			jos.closeEntry();

		}
	}

	/**
	 * The id is the sub-repo path relative to the content dir with separators turned into dots:
	 * content dir "/repo" and sub-repo "/repo/BM_a_1/sub" give "BM_a_1.sub". The version comes
	 * from the file name. A key already merged is skipped.
	 */
	protected void addXmlArtifact(String fullFileName, String subRepoDirName, Element elemArtifacts, Document docTarget,
			String classifier) throws NoSuchAlgorithmException, IOException {
		log("##### Add XML artifact #####");

		String id = subRepoDirName.substring(myStrContentTargetDir.length() + 1);
		id = id.replaceAll("/", ".");
		id = id.replaceAll("\\\\", ".");
		String version = RepoManUtils.extractOsgiVersion(fullFileName);
		ArtifactKey artKey = new ArtifactKey(id, classifier, version);
		if (myHsMergedArtifacts.contains(artKey)) {
			return;
		}

		log("ID: " + id);
		log("Full file name: " + fullFileName);
		log("Subrepo Dir: " + subRepoDirName);
		log("Classifier: " + classifier);

		Element elemArtifact = docTarget.createElement(ARTIFACT_TAG_NAME);
		elemArtifact.setAttribute(ID_ATTR_NAME, id);
		elemArtifact.setAttribute(VERSION_ATTR_NAME, version);
		elemArtifact.setAttribute(CLASSIFIER_ATTR_NAME, classifier);

		elemArtifacts.appendChild(elemArtifact);
		addArtifactProperties(fullFileName, elemArtifact, docTarget, subRepoDirName);
		myHsMergedArtifacts.add(artKey);
	}

	/**
	 * Copies artifacts from a sub-repo index into the target. An artifact already merged is
	 * renamed: "org.x" 2.0 with classifier osgi.bundle inside "Bar.prop.iu" 1.0.0 becomes id
	 * "Bar.prop.iu1.0.0_org.x" with classifier "colliding.osgi.bundle". If that renamed key is
	 * also merged, the artifact is dropped.
	 */
	protected int copySubRepoArtifacts(Element elemArtifacts, Document docSubRepo, Document docTarget,
			String strSubRepoDirName, IU iuPropIu) throws XPathExpressionException {
		if (docSubRepo == null) {
			return 0;
		}
		int iCount = 0;
		Element documentElement = docSubRepo.getDocumentElement();
		NodeList nodeList = RepoManUtils.searchInXmlNode(documentElement, "//artifact");
		int iLength = nodeList.getLength();
		for (int i = 0; i < iLength; i++) {
			Node node = nodeList.item(i);
			Element elem = (Element) node;
			String id = elem.getAttribute(ID_ATTR_NAME);
			if (isArtifactToRemove(node)) {
			} else {
				String classifier = elem.getAttribute(CLASSIFIER_ATTR_NAME);
				String version = elem.getAttribute(VERSION_ATTR_NAME);
				String originalId = elem.getAttribute(ID_ATTR_NAME);
				ArtifactKey artKey = new ArtifactKey(id, classifier, version);
				if (myHsMergedArtifacts.contains(artKey)) {
					classifier = COLLIDING_PREFIX + classifier;
					String propIuIdName = iuPropIu.getName();
					id = propIuIdName + iuPropIu.getVersion() + '_' + id;
					artKey = new ArtifactKey(id, classifier, version);
				}

				if (!myHsMergedArtifacts.contains(artKey)) {
					elem.setAttribute(CLASSIFIER_ATTR_NAME, classifier);
					elem.setAttribute(ID_ATTR_NAME, id);
					// adoptNode moves the element out of the sub-repo document, so it can be
					// appended to the target without cloning.
					docTarget.adoptNode(elem);
					elemArtifacts.appendChild(elem);
					// The file path uses the original id, so the SHA-256 is computed over the real
					// file on disk, not over the renamed id.
					File filePath = new File(String.format(artifactRemapping.get(classifier), strSubRepoDirName,
							originalId, version));
					addSubDirProperty(strSubRepoDirName, node, docTarget, filePath);
					myHsMergedArtifacts.add(artKey);
					iCount++;
				}
			}
		}
		addAdditionalMappingRules(documentElement, docTarget);
		return iCount;
	}

	private Map<String, String> additionalFilterOutputMapping = new HashMap<>();

	/**
	 * Imports mapping rules whose filter is neither a default rule nor already imported, inserting
	 * ${subdir} after ${repoUrl}: "${repoUrl}/binary/${id}" becomes
	 * "${repoUrl}/${subdir}/binary/${id}". The first output seen for a filter wins. Nothing is
	 * imported when the target has no mappings element.
	 */
	private void addAdditionalMappingRules(Element sourceArtifactRepoElement, Document targetArtifactRepo)
			throws XPathExpressionException {
		NodeList nodeList = RepoManUtils.searchInXmlNode(sourceArtifactRepoElement, "//rule");

		NodeList mappingNodes = RepoManUtils.searchInXmlNode(targetArtifactRepo, "/repository/mappings");
		Element mappingElement = null;
		if (mappingNodes.getLength() != 0) {
			mappingElement = (Element) mappingNodes.item(0);
		}

		int nodeLength = nodeList.getLength();

		for (int i = 0; i < nodeLength; i++) {
			Element element = (Element) nodeList.item(i);
			String filter = element.getAttribute("filter");
			String output = element.getAttribute("output");
			if (!getDefaultArtifactMapping().containsKey(filter) && !additionalFilterOutputMapping.containsKey(filter)
					&& mappingElement != null) {
				Element importedEl = (Element) targetArtifactRepo.importNode(element, true);
				importedEl.setAttribute("output", output.replace("${repoUrl}", "${repoUrl}/${subdir}"));
				mappingElement.appendChild(importedEl);

				additionalFilterOutputMapping.put(filter, output);
			}
		}
	}

	protected boolean isArtifactToRemove(Node node) {
		return myHsArtifactsToRemove.contains(createArtifactKey(node));
	}

	/**
	 * Appends subdir and SHA-256 properties to the artifact, creating a properties element when
	 * none exists. The existing size attribute is read with a blank value treated as 0.
	 */
	protected void addSubDirProperty(String strSubRepoDirName, Node nodeArtifact, Document docTarget, File filePath) {
		Node nodeProperties = null;
		NodeList childNodes = nodeArtifact.getChildNodes();
		int iLength = childNodes.getLength();
		for (int i = 1; i < iLength; i++) { // i = 1, because the first child node is text
			Node item = childNodes.item(i); // searching for properties
			if (item.getNodeName().equals(PROPERTIES_TAG_NAME)) {
				nodeProperties = item; // properties was found
				break;
			}
		}
		if (nodeProperties == null) { // PROPERTIES WAS NOT FOUND NODE
			log("RepositoryManager.addSubDirProperty() NO node properties");
			nodeProperties = docTarget.createElement(PROPERTIES_TAG_NAME);
			nodeArtifact.appendChild(nodeProperties);
		}
		addSubDirPropTag(strSubRepoDirName, nodeProperties, docTarget);
		nodeProperties.appendChild(addSha256PropTag(filePath, docTarget));

		Element elemProperties = (Element) nodeProperties;
		String strSize = elemProperties.getAttribute(SIZE_ATTR_NAME);
		if (strSize == null || strSize.equals("")) {
			strSize = "0";
		}
		int iSize = Integer.parseInt(strSize);
		try {
			iSize = Integer.parseInt(strSize);
		} catch (NumberFormatException e) {
			iSize = 0;
		}
		iSize++;
		elemProperties.setAttribute(SIZE_ATTR_NAME, String.valueOf(iSize));
	}

	protected void addSubDirPropTag(String strSubRepoDirName, Node nodeProperties, Document docTarget) {
		Element elemProperty = docTarget.createElement(PROPERTY_TAG_NAME);
		elemProperty.setAttribute(NAME_ATTR_NAME, SUBDIR_PROPERTY_NAME);
		// Stored relative to the unzip target dir, so the mapping output
		// "${repoUrl}/${subdir}/..." resolves inside this repository.
		elemProperty.setAttribute(VALUE_ATTR_NAME, trimUnzipTargetDir(strSubRepoDirName));
		nodeProperties.appendChild(elemProperty);
	}

	protected Element addSha256PropTag(File filePath, Document docTarget) {
		Element elemProperty = docTarget.createElement(PROPERTY_TAG_NAME);
		elemProperty.setAttribute(NAME_ATTR_NAME, DOWNLOAD_SHA256_ATTR_VAL);
		elemProperty.setAttribute(VALUE_ATTR_NAME, generateSHA256(filePath));
		return elemProperty;
	}

	/**
	 * Merges the units of every sub-repo of every prop IU not yet merged into the first units
	 * element. The run's end time replaces p2.timestamp.
	 */
	protected int mergeContentXmls(Document doc, HashMap<String, ArrayList<IU>> hmIus)
			throws XPathExpressionException, IOException, ParserConfigurationException, SAXException {
		Date dateStart = new Date();
		log("##### Merge content xmls #####");
		int iCount = 0;

		NodeList nodeList = RepoManUtils.searchInXmlNode(doc, UNITS_NODE);
		Element elemUnits = (Element) nodeList.item(0);
		for (ArrayList<IU> listIU : hmIus.values()) {
			for (IU iuPropIu : listIU) {
				if (myHsMergedIus.contains(iuPropIu.getName() + UNDERSCORE_SEPARATOR + iuPropIu.getVersion())) {
					continue;
				} // if
				iCount += mergeIuLocalSubReposDom(iuPropIu, elemUnits, doc);
			} // for IU
		} // for PROP PROPFILE
		elemUnits.setAttribute("size", String.valueOf(iCount));
		Date dateEnd = new Date();
		log("WAS STARTED AT: " + dateStart);
		log("FINISHED AT: " + dateEnd);
		updateTimeStamp(doc, dateEnd);
		log("PERFOMED FOR: " + formatTime(dateEnd.getTime() - dateStart.getTime()));
		return iCount;
	}

	protected void updateTimeStamp(Document doc, Date dateEnd) throws XPathExpressionException {
		long lEnd = dateEnd.getTime();
		String str = "/repository/properties/property[@name=\"p2.timestamp\"]";
		NodeList lst = RepoManUtils.searchInXmlNode(doc, str);
		if (lst.getLength() > 0) {
			Element e = (Element) lst.item(0);
			e.setAttribute(VALUE_ATTR_NAME, String.valueOf(lEnd));
		}
	}

	/**
	 * The output stream is opened before the parent directories are created, so the parent
	 * directory must already exist.
	 */
	protected void storeDom(String strTargetXmlFileName, Document doc) throws FileNotFoundException, IOException {
		File file = new File(strTargetXmlFileName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			file.getParentFile().mkdirs();
			storeDom(fos, doc);
		}
	}

	/**
	 * Transform failures are only logged, so callers continue with whatever bytes were written.
	 */
	protected void storeDom(OutputStream os, Document doc) throws FileNotFoundException {
		try {
			RepoManUtils.transformDom(doc, os);
		} catch (javax.xml.transform.TransformerException e) {
			log("RepositoryManager.storeDom() TOO BAD CANNOT TRANSFORM THE DOM EXCEPTION:" + e.getMessage());
			e.printStackTrace();
		}
	}

	protected int mergeIuLocalSubReposDom(IU iuPropIu, Element elemUnits, Document doc)
			throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		int iCount = 0;
		for (String subRepoDirName : iuPropIu.getLocalSubRepos()) {
			iCount += copySubRepoIus(subRepoDirName, elemUnits, doc, iuPropIu);
		}
		return iCount;
	}

	/**
	 * The first content.xml or content.jar in the listing decides. A jar without content.xml, or a
	 * document that cannot be parsed, contributes 0 units.
	 */
	protected int copySubRepoIus(String strSubRepoDirName, Element elemUnits, Document docTarget, IU iuPropIu)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		File dir = new File(strSubRepoDirName);
		File[] arrFiles = dir.listFiles();
		if (arrFiles == null) {
			return 0;
		}
		Document docSubRepo;
		if (isDebug()) {
			log("##### COPY SUBREPO IUS #####");
		}

		for (File f : arrFiles) {
			String fileName = f.getName();
			if (fileName.equals("content.xml")) {
				docSubRepo = RepoManUtils.parseXml(f.getAbsolutePath());
				if (docSubRepo == null) {
					log("RepositoryManager.copySubRepoIus()REPO is wrong (Cannot be parsed): '" + strSubRepoDirName + '\'');
					return 0;
				}
				return copySubRepoIus(elemUnits, docSubRepo, docTarget, iuPropIu);
			} else if (fileName.equals("content.jar")) {
				docSubRepo = null;
				try (ZipFile zf = new ZipFile(f)) {
					ZipEntry ze = zf.getEntry("content.xml");
					if (ze == null) {
						log("RepositoryManager.copySubRepoIus()REPO is wrong (missing content.xml in the content.jar): '" + strSubRepoDirName +'\'');
						return 0;
					}
					try (InputStream in = zf.getInputStream(ze)) {
						docSubRepo = RepoManUtils.parseInputStream(in);
						if (docSubRepo == null) {
							log("RepositoryManager.copySubRepoIus()REPO is wrong (Cannot be parsed): '" + strSubRepoDirName +'\'');
							return 0;
						}
					}
				}
				return copySubRepoIus(elemUnits, docSubRepo, docTarget, iuPropIu);
			}
		} // for
		return 0;
	}

	/**
	 * Copies each unit as a clone tagged with propIu "Bar.prop.iu_1.0.0", which removeIus later
	 * compares against removal keys. A unit whose "id_version" is already merged is renamed:
	 * "org.x" 2.0 becomes id "Bar.prop.iu1.0.0_org.x" with key "Bar.prop.iu1.0.0_org.x|2.0", and
	 * that key is recorded as colliding on the IU. The return value is the number of units read,
	 * whether copied or not.
	 */
	protected int copySubRepoIus(Element elemUnits, Document docSubRepo, Document docTarget, IU iuPropIu)
			throws XPathExpressionException {
		if (docSubRepo == null) {
			return 0;
		}
		Element documentElement = docSubRepo.getDocumentElement();
		NodeList nodeList = RepoManUtils.searchInXmlNode(documentElement, UNIT_NODE);
		int iLength = nodeList.getLength();
		for (int i = 0; i < iLength; i++) {
			Element elemUnit = (Element) nodeList.item(i);
			String id = elemUnit.getAttribute(ID_ATTR_NAME);
			String version = elemUnit.getAttribute(VERSION_ATTR_NAME);
			String iuKey = id + UNDERSCORE_SEPARATOR + version;
			boolean isColliding = false;

			String propIuId = iuPropIu.getName();
			String propIuVersion = iuPropIu.getVersion();

			if (myHsMergedIus.contains(iuKey)) {
				id = propIuId + propIuVersion + UNDERSCORE_SEPARATOR + id;
				String newIuKey = id + PIPE + version;
				log("COLLIDING IU changed from: " + iuKey + " to: " + newIuKey);
				iuKey = newIuKey;
				isColliding = true;
			}
			// The renamed key is already present when the same prop IU version was merged before,
			// so the unit is skipped instead of being added twice.
			if (myHsMergedIus.contains(iuKey)) { // iu has to be removed
				log("REPEATED/REMOVED IU: " + iuKey);
			} else {
				Element cloneElement = (Element) elemUnit.cloneNode(true);
				cloneElement.setAttribute(ID_ATTR_NAME, id);
				cloneElement.setAttribute(PROP_IU_ATTR_NAME, propIuId + UNDERSCORE_SEPARATOR + propIuVersion);
				if (!myBGenerateManifest) {
					NodeList tpData = cloneElement.getElementsByTagName(INSTRUCTION_KEY);
					int itpLength = tpData.getLength();
					for (int j = 0; j < itpLength; j++) {
						Element elemInstruction = (Element) tpData.item(j);
						if (elemInstruction != null && elemInstruction.getAttribute(KEY_ATTR_NAME).equals(MANIFEST_KEY)) {
							elemInstruction.setTextContent("");
						}
					}
				}
				docTarget.adoptNode(cloneElement);
				elemUnits.appendChild(cloneElement);
				myHsMergedIus.add(iuKey);
				RepositoryValidator.addUnitToTrack(iuKey, iuPropIu);

				if (isColliding) {
					iuPropIu.addCollidingIu(iuKey);
					RepositoryValidator.addCollidedUnit(iuKey);
				}
			}
		}
		return iLength;
	}

	/**
	 * Example: unzip dir "/repo" and sub-repo "/repo/BM_a_1/sub" give "BM_a_1/sub". The argument
	 * must start with the unzip dir.
	 */
	protected String trimUnzipTargetDir(String strSubRepoDirName) {
		String strSubDir = strSubRepoDirName.substring(myStrUnzipTargetDir.length());
		if (strSubDir.startsWith("/")) {
			strSubDir = strSubDir.substring(1);
		}
		return strSubDir;
	}

	protected void appendLocationChild(Element elemKids, Document xmlDocument, String strRelativeUrl,
			String strSubRepoDirName) {
		Element elemChild = xmlDocument.createElement("child");
		elemChild.setAttribute("location", concatUrl(strRelativeUrl, strSubRepoDirName));
		elemKids.appendChild(elemChild);
	}

	protected String concatUrl(String strRelativeUrl, String strSubRepoDirName) {
		if (strRelativeUrl == null) {
			return strSubRepoDirName;
		}
		String strSubRepo = strSubRepoDirName;
		if (strRelativeUrl.endsWith("/") && strSubRepo.startsWith("/")) {
			strSubRepo = strSubRepo.substring(1);
			return strRelativeUrl + strSubRepo;
		}
		if (!strRelativeUrl.endsWith("/") && !strSubRepo.startsWith("/")) {
			return strRelativeUrl + '/' + strSubRepo;
		}
		return strRelativeUrl + strSubRepo;
	}

	/**
	 * Skipped here: designer and language-pack IUs, a few named components, components listed by
	 * the dataserve configuration, and IUs without p2 repositories, except CustomInstall.prop.iu.
	 */
	protected void extractAndLinkFeaturesBundles(String strTargetDir, HashMap<String, ArrayList<IU>> hm)
			throws ZipException, IOException, ParserConfigurationException, SAXException, XPathExpressionException {
		long start = System.currentTimeMillis();
		int repoCount = 0;
		for (ArrayList<IU> arrayList : hm.values()) {
			for (IU iu : arrayList) {

				String iuName = iu.getName();
				if (iu.isDesigner() || iu.isLanguagePack() || iuName.equals("PLS_MWS.prop.iu")
						|| iuName.equals("WSRCommon.prop.iu") || iuName.equals("MwsInternalTestComponents.prop.iu")
						|| skippedPropIusForExtract.contains(iuName)
						|| (!iu.hasP2Repositories() && !iuName.equals("CustomInstall.prop.iu"))) {
					log("BMs of the following component: " + iu + " will be skipped during extract!");
					continue;
				}
				repoCount++;
				extractAndLinkFeaturesBundles(iu, strTargetDir);

			}
		}
		long lMilis = System.currentTimeMillis() - start;
		log("RepositoryManager.extractAndLinkFeaturesBundles()Executed for lMilis = " + lMilis);
		log("RepositoryManager.extractAndLinkFeaturesBundles()RepoCount: " + repoCount);
	}

	/**
	 * IUs reloaded from existing metadata already have their sub-repos, so only new IUs extract
	 * their build-module zips.
	 */
	protected void extractAndLinkFeaturesBundles(IU iu, String strTargetDir) throws ZipException, IOException,
			ParserConfigurationException, SAXException, XPathExpressionException {
		if (iu.isExist()) {
			return;
		}

		File[] listFiles = null;
		listFiles = getBmZipFiles(iu);
		for (File fileZip : listFiles) {
			extractRepoFromZip(fileZip, iu, strTargetDir);
		}
	}

	/**
	 * Zips are looked up in the bms directory two levels above the prop file:
	 * build/products/x.prop leads to build/bms/<zip>. The files may not exist, and isValidRepoZip
	 * filters them.
	 */
	protected File[] getBmZipFiles(IU iu) {
		String strFullPropFileName = iu.getFullPropFileName();
		File file = new File(strFullPropFileName);
		File dirBuildRoot = file.getParentFile().getParentFile();
		File dirBms = new File(dirBuildRoot, "bms");
		int iIndex = 0;
		ArrayList<String> lstProvidedCompBmZips = iu.getProvidedCompBmZips();
		File[] arrFiles = new File[lstProvidedCompBmZips.size()];
		for (String strZipFileName : lstProvidedCompBmZips) {
			File f = new File(dirBms, strZipFileName);
			arrFiles[iIndex] = f;
			iIndex++;
		} // for
		return arrFiles;
	}

	/**
	 * The target directory is the zip name without its extension plus "_" and the IU version:
	 * "BM_Foo-lnx.zip" with version 1.0 gives <target>/BM_Foo-lnx_1.0.
	 */
	protected boolean extractRepoFromZip(File fileZip, IU iu, String strTargetDir) throws ZipException, IOException,
			ParserConfigurationException, SAXException, XPathExpressionException {
		
		if(!isValidRepoZip(fileZip)) {
			return false;
		}
		
		boolean result = false;
		try (ZipFile zf = new ZipFile(fileZip)) {
			String strBuildModuleFileName = fileZip.getName();
			strBuildModuleFileName = trimExtension(strBuildModuleFileName);
			File dirTargetBmDir = new File(strTargetDir, strBuildModuleFileName);
			String strTargetBmZipDir = dirTargetBmDir.getAbsolutePath() + '_' + iu.getVersion();

			result = extractZippedRepo(fileZip, iu, zf, strTargetBmZipDir);
		} catch (IOException e) {
			log("IOException: " + e.getMessage() + " file: " + fileZip + " iu: " + iu + " targetDir: " + strTargetDir);
			throw e;
		}
		return result;
	}

	/**
	 * The source is <build>/../../../repository/<same directory name> in the linked sandbox. The
	 * build must be present in myHmBuilds.
	 */
	protected Set<File> hardlinkRepo(IU iu, String strTargetBmZipDir) throws IOException {
		File fileTargetBmZipDir = new File(strTargetBmZipDir);
		fileTargetBmZipDir.mkdirs();
		File build = myHmBuilds.get(iu.getBuildName());
		File fileSrcSandbox = build.getParentFile().getParentFile().getParentFile();
		File fileSrcBmZipDir = new File(new File(fileSrcSandbox, "repository"), fileTargetBmZipDir.getName());
		return linkFiles(fileSrcBmZipDir.listFiles(), fileTargetBmZipDir);
	}

	/**
	 * Recreates the directory tree and hard-links each file, replacing existing targets.
	 * Files.createLink works only within one file system. The returned set holds every directory
	 * that received content.xml or content.jar, which is a sub-repository root.
	 */
	protected Set<File> linkFiles(File[] files, File fileTargetDir) throws IOException {
		Set<File> result = new HashSet<>();
		if (files == null) {
			return result;
		}
		for (File f : files) {
			String fileName = f.getName();
			File newFile = new File(fileTargetDir, fileName);
			if (f.isDirectory()) {
				newFile.mkdirs();
				result.addAll(linkFiles(f.listFiles(), newFile));
			} else {
				if (newFile.exists()) {
					newFile.delete();
				}
				Files.createLink(newFile.toPath(), f.toPath());
				if (fileName.equals("content.xml") || fileName.equals("content.jar")) {
					result.add(fileTargetDir);
				}
			}
		}
		return result;
	}

	/**
	 * Missing zips and the OSGiAgent/OSGiMigration build modules are never extracted.
	 */
	protected boolean isValidRepoZip(File fileZip) {

		if (!fileZip.exists()) {
			return false;
		}

		if (fileZip.getName().startsWith("BM_OSGiAgent-") || fileZip.getName().startsWith("BM_OSGiMigration-")) {
			log("Skip extracting OSGi BM from " + fileZip.getAbsolutePath());
			return false;
		}
		return true;	
	}

	/**
	 * If the first entry recognised by isRepoContent is repository content, the whole zip is one
	 * repository; it is hard-linked from a linked sandbox when possible and unzipped otherwise.
	 * Otherwise the first nested .zip holding repository content is extracted into a subdirectory
	 * named after it. Only one nested repository per zip is used.
	 */
	protected boolean extractZippedRepo(File fileZip, IU iuPropIu, ZipFile zf, String strTargetBmZipDir)
			throws FileNotFoundException, IOException, ParserConfigurationException, SAXException,
					XPathExpressionException {
		boolean result = false;
		Enumeration<ZipEntry> enumZe = (Enumeration<ZipEntry>) zf.entries();
		while (enumZe.hasMoreElements()) {
			ZipEntry ze = enumZe.nextElement();

			String strZipEntryFileName = ze.getName();
			if (RepoManUtils.isRepoContent(strZipEntryFileName)) { // the whole zip is repo
				Set<File> repoDirs = new HashSet<>();
				if (myHmBuilds != null && myHmBuilds.containsKey(iuPropIu.getBuildName())) {
					repoDirs = hardlinkRepo(iuPropIu, strTargetBmZipDir);
				}
				// An empty set means no build was linked or the link produced no repository root,
				// so the zip is unpacked instead.
				if (repoDirs.isEmpty()) {
					try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip))) {
						repoDirs = extractZipInputStream(zis, "", strTargetBmZipDir);
						log("RepositoryManager.extractZippedRepo()iuPropIu = " + iuPropIu + " strRepoDirName = "
								+ repoDirs);
					}
				}

				addLocalSubRepos(repoDirs, iuPropIu);
				return true;
			} else {// extract zip from zip
				if (strZipEntryFileName.endsWith(".zip")) {
					ZipInputStream zis = null;
					try {
						zis = new ZipInputStream(zf.getInputStream(ze));
						if (isZippedRepo(zis)) {
							// isZippedRepo consumed part of the stream, so the entry is opened
							// again before extracting from its start.
							zis = new ZipInputStream(zf.getInputStream(ze));
							String strSubDirFileName = trimExtension(strZipEntryFileName);
							Set<File> strRepoDirName = extractZipInputStream(zis, strSubDirFileName, strTargetBmZipDir);
							log("RepositoryManager.extractZippedRepo()2 iuPropIu = " + iuPropIu + " strRepoDirName = "
									+ strRepoDirName);
							addLocalSubRepos(strRepoDirName, iuPropIu);
							return true;
						}

					} // try
					finally {
						if (zis != null) {
							zis.close();
						}
					} // finally
				} // if
				else {
					continue;
				}
			}
		} // while
		return result;
	}

	/**
	 * Each sub-repo is recorded on the IU, and its feature groups become provided IUs that later
	 * appear as includes in the feature jar.
	 */
	protected void addLocalSubRepos(Set<File> repositories, IU iuPropIu)
			throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		for (File subRepo : repositories) {
			String subRepoPath = subRepo.getAbsolutePath();
			iuPropIu.addLocalSubRepo(subRepoPath);
			addSubRepoIus(subRepoPath, iuPropIu);
		}
	}

	/**
	 * Drops the last four characters, assuming a three-letter extension: "BM_a.zip" becomes
	 * "BM_a". Names shorter than four characters throw.
	 */
	protected String trimExtension(String strBuildModuleFileName) {
		File file = new File(strBuildModuleFileName);
		strBuildModuleFileName = file.getName();
		if (strBuildModuleFileName == null || strBuildModuleFileName.equals("")) {
			return "";
		}
		return strBuildModuleFileName.substring(0, strBuildModuleFileName.length() - 4);
	}

	protected Set<File> extractZipInputStream(ZipInputStream zis, String strSubDirFileName, String strTargetDir)
			throws IOException {
		File dirNewTargetDir = new File(strTargetDir, strSubDirFileName);
		if (!dirNewTargetDir.exists() && !dirNewTargetDir.mkdirs()) {
			log("CANNOT CREATE DIR:'" + dirNewTargetDir + '\'');
		}
		return RepoManUtils.extractP2BMs(zis, dirNewTargetDir);
	}

	/**
	 * Scans entries until one is repository content. The stream is then left inside that entry,
	 * which is why callers reopen it.
	 */
	protected boolean isZippedRepo(ZipInputStream zis) throws IOException {
		while (true) {
			ZipEntry ze = zis.getNextEntry();
			if (ze == null) {
				return false;
			}
			String strFileName = ze.getName();
			if (RepoManUtils.isRepoContent(strFileName)) {
				return true;
			}
			zis.closeEntry();
		}
	}

	/**
	 * The first content.xml or name ending in content.jar decides. A directory that cannot be
	 * listed is logged and skipped.
	 */
	protected void addSubRepoIus(String strRepoDirName, IU iuPropIu)
			throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
		File dir = new File(strRepoDirName);
		Document doc;
		File[] files = dir.listFiles();
		if (files == null) {
			log("Problem with generating installation repo: " + iuPropIu + " : " + strRepoDirName + '\n');
			return;
		}
		File[] arrFiles = dir.listFiles();
		for (File f : arrFiles) {
			String strFileName = f.getName();
			if (strFileName.equals("content.xml")) {
				doc = null;
				doc = RepoManUtils.parseXml(f.getAbsolutePath());
				addSubRepoIus(iuPropIu, doc);
				return;
			} else if (strFileName.endsWith("content.jar")) {
				doc = null;
				try (ZipFile zf = new ZipFile(f)) {
					ZipEntry ze = zf.getEntry("content.xml");
					try (InputStream in = zf.getInputStream(ze)) {
						doc = RepoManUtils.parseInputStream(in);
					}
				}
				addSubRepoIus(iuPropIu, doc);
				return;
			}
		}
	}

	/**
	 * Only units whose id ends with ".feature.group" are registered. Plain bundles are not listed
	 * as includes.
	 */
	protected void addSubRepoIus(IU iuPropIu, Document doc) throws XPathExpressionException {
		NodeList lst = RepoManUtils.searchInXmlNode(doc, UNIT_NODE);
		int iLength = lst.getLength();
		for (int i = 0; i < iLength; i++) {
			Element elem = (Element) lst.item(i);
			String strId = elem.getAttribute(ID_ATTR_NAME);
			if (strId.endsWith(".feature.group")) {
				String strVersion = elem.getAttribute(VERSION_ATTR_NAME);
				iuPropIu.addProvidedIu(strId, strVersion);
			}
		} // for
	}

	private Map<String, String> getElementAttributes(NodeList nodeList, String... ids) {
		Map<String, String> elements = new HashMap<>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elem = (Element) nodeList.item(i);
			for (String id : ids) {
				elements.put(id, elem.getAttribute(id));
			}
		}
		return elements;
	}

	/**
	 * Seeds myHsMergedIus with the units already in the document, merges all sub-repo units, then
	 * appends one prop unit per IU. An IU whose key already has a unit merges the old properties
	 * into the IU, and the old unit is removed. The units size becomes the old size plus the
	 * merged count plus one per IU.
	 */
	protected HashMap<String, Element> appendIusXmlToDoc(Document doc, HashMap<String, ArrayList<IU>> hmPropIus,
			HashSet<ArtifactKey> hsFeatureArtifacts) throws ParserConfigurationException, IOException,
					XPathExpressionException, SAXException {
		Element elemUnits = null;
		int iCountUnits = 0;
		NodeList units = RepoManUtils.searchInXmlNode(doc, UNITS_NODE);
		HashMap<String, Element> existingUnitElements = new HashMap<>();
		if (units.getLength() > 0) {
			elemUnits = (Element) units.item(0);
			String size = elemUnits.getAttribute("size");
			if (size != null && !size.trim().isEmpty()) {
				iCountUnits = Integer.parseInt(size);
			}
			NodeList lstUnitChildNodes = elemUnits.getChildNodes();
			int iLength = lstUnitChildNodes.getLength();
			for (int i = 0; i < iLength; i++) {
				Node item = lstUnitChildNodes.item(i);
				if (item.getNodeName().equals("unit")) {
					Element elemUnit = (Element) item;
					String strKey = elemUnit.getAttribute(ID_ATTR_NAME) + UNDERSCORE_SEPARATOR
							+ elemUnit.getAttribute(VERSION_ATTR_NAME);
					existingUnitElements.put(strKey, elemUnit);
				} // if
			} // for i
		} else { // rootElement not existing
			elemUnits = RepoManUtils.addUnitsElement(doc);
		}
		log("RepositoryManager.appendIusXmlToDoc hmExistingUnitElements = " + existingUnitElements.toString());
		myHsMergedIus = new HashSet<>();
		myHsMergedIus.addAll(existingUnitElements.keySet());

		iCountUnits += mergeContentXmls(doc, hmPropIus);
		log("##### Append IUs XML to doc #####");
		for (ArrayList<IU> arrayList : hmPropIus.values()) {
			for (IU iuPropIu : arrayList) {
				String strUnitKey = iuPropIu.getName() + UNDERSCORE_SEPARATOR + iuPropIu.getVersion();
				log("Unit key = " + strUnitKey);
				// if unit exist, it has to be mergered
				Element elemOldUnit = existingUnitElements.get(strUnitKey);
				if (elemOldUnit != null) {
					mergeIu(iuPropIu, elemOldUnit);
					removeIu(iuPropIu.getName(), iuPropIu.getVersion(), doc);
				} else {
					generateSupportedPlatform(iuPropIu);
				}
				Element elemNewUnit = dumpIu(iuPropIu, elemUnits, doc, hsFeatureArtifacts);
				existingUnitElements.put(strUnitKey, elemNewUnit);
				iCountUnits++;
			} // for
		} // for

		log("RepositoryManager.appendIusXmlToDoc()iCountUnits = " + iCountUnits);
		if (isDebug()) {
			log("RepositoryManager.appendIusXmlToDoc()hm = " + hmPropIus);
			log("RepositoryManager.appendIusXmlToDoc()lst = " + hsFeatureArtifacts);
			log("RepositoryManager.appendIusXmlToDoc RETURNING hmExistingUnitElements = "
					+ existingUnitElements.toString());
		}
		elemUnits.setAttribute("size", String.valueOf(iCountUnits));
		return existingUnitElements;
	} // method

	/**
	 * Merges the stored properties of an old prop unit into the IU. New values win on shared keys,
	 * children become the union of both lists, build-module lists are combined, and supported
	 * platforms are merged. Both the old unit and the IU must have a children property.
	 */
	protected void mergeIu(IU iu, Element elemOldUnit) throws XPathExpressionException {
		HashMap<String, String> hmOldProps = loadPropsFromXmlElem((Element) elemOldUnit.cloneNode(true));
		Map properties = iu.getProperties();
		String strOldP2BmList = hmOldProps.get(P2_BUILD_MODULE_LIST);
		String strNewP2BmList = (String) properties.get(P2_BUILD_MODULE_LIST);
		String strNewSupportedPlatform = (String) properties.get(SUPPORTED_PLATFORMS);
		String strOldSupportedPlatform = hmOldProps.get(SUPPORTED_PLATFORMS);
		log(String.format("Merging supported platforms for %s. New supported platforms %s old supported platforms %s",
				iu, strNewSupportedPlatform, strOldSupportedPlatform));
		HashSet<String> children = new HashSet<>();
		children.addAll(Arrays.asList(hmOldProps.get(CHILDREN).split(",")));
		children.addAll(Arrays.asList(((String) properties.get(CHILDREN)).split(",")));
		// After both putAll calls the IU's properties hold every old and new key, with the new
		// value on shared keys.
		hmOldProps.putAll(properties);
		properties.putAll(hmOldProps);
		// Example: old children "a,b" and new "b,c" give a, b and c in set order.
		properties.put(CHILDREN, children.stream().collect(Collectors.joining(",")));
		if (strOldP2BmList == null) {
			properties.put(P2_BUILD_MODULE_LIST, strNewP2BmList);
		}
		if (strNewP2BmList == null) {
			strNewP2BmList = getP2BuildModules(iu);
			if (strOldP2BmList != null && !strOldP2BmList.equals("")) { // merge Build Module lists
				strNewP2BmList = mergeComaSepLists(strNewP2BmList, strOldP2BmList);
			}
		}
		properties.put(P2_BUILD_MODULE_LIST, strNewP2BmList);
		if (strOldSupportedPlatform == null) {
			HashMap<String, String> hmOsBms = extractOsBms(hmOldProps);
			if (!hmOsBms.isEmpty()) {
				strOldSupportedPlatform = RepoManUtils.convertListToComaSepString(hmOsBms.keySet());
			}
		}
		// If no platform can be derived from the new properties, the method returns before
		// merging, and supported platforms keep their current value.
		if (strNewSupportedPlatform == null) {
			Map<String, String> props = properties;
			HashMap<String, String> hmOsBms = extractOsBms(props);
			if (hmOsBms.isEmpty()) {
				return;
			}
			strNewSupportedPlatform = RepoManUtils.convertListToComaSepString(hmOsBms.keySet());
		}
		if (strOldSupportedPlatform != null) {
			strNewSupportedPlatform = mergeComaSepLists(strNewSupportedPlatform, strOldSupportedPlatform);
		}
		log(String.format("Storing supported platforms for %s - %s", iu, strNewSupportedPlatform));
		properties.put(SUPPORTED_PLATFORMS, strNewSupportedPlatform);
	}

	protected void generateSupportedPlatform(IU iu) {
		String supportedPlatforms = extractOsBms(iu);
		if (!supportedPlatforms.isEmpty()) {
			log(String.format("Generated supported platforms for IU %s - %s", iu, supportedPlatforms));
			iu.getProperties().put(SUPPORTED_PLATFORMS, supportedPlatforms);
		}
	}

	/**
	 * Set union of two comma-separated lists: "aix,w64" and "w64,osx" give aix, w64 and osx in set
	 * order.
	 */
	public String mergeComaSepLists(String strNewComaSepList, String strOldComaSepList) {
		HashSet<String> hsOs = new HashSet<>();
		hsOs.addAll(Arrays.asList(strNewComaSepList.split(",")));
		hsOs.addAll(Arrays.asList(strOldComaSepList.split(",")));
		return RepoManUtils.convertListToComaSepString(hsOs);
	}

	/**
	 * For each child, the key "comps/<child>/bms" supplies the OS token through the platform regex
	 * and its build modules. All "/allBMS" values joined together are the fallback. Children
	 * without a word between hyphens produce no entry.
	 */
	private HashMap<String, String> extractOsBms(Map<String, String> props) {
		log("##### Extract OS bms #####");

		HashMap<String, String> hmIuSupportedOsBms = new HashMap<>();
		String strChildren = props.get(CHILDREN);
		if (strChildren == null) {
			return hmIuSupportedOsBms;
		}
		String strAllBms = null;

		for (String key : props.keySet()) {
			if (key.endsWith("/allBMS")) {
				String strBms = props.get(key);
				if (strAllBms != null) {
					if (strBms != null) {
						strAllBms = strAllBms + ',' + strBms;
					}
				} else if (strBms != null) {
					strAllBms = strBms;
				}
				log("allBms = " + strAllBms);
			}
		}

		log("Children = " + strChildren);
		String[] arrChildren = strChildren.split(",");
		for (String strChild : arrChildren) {
			String strKey = "comps/" + strChild + "/bms";
			String strOsBms = props.get(strKey);
			if (strOsBms == null) {
				strOsBms = strAllBms;
			}
			Matcher matcher = m_pattOsPlatformExtractRegExp.matcher(strKey);
			if (matcher.find()) {
				String strOs = matcher.group(1);
				hmIuSupportedOsBms.put(strOs, RepoManUtils.trimWhiteSpaces(strOsBms));
			}
		}
		log("SupportedOsBms = " + hmIuSupportedOsBms);
		return hmIuSupportedOsBms;
	}

	/**
	 * Collects the platform tokens of all children, using the key "comps/<child>/buildmodules" as
	 * text for the platform regex. Example: children "Foo-w64-1,Foo-aix-1" give "w64,aix" in set
	 * order.
	 */
	protected String extractOsBms(IU iu) {
		StringBuilder supportedPlatforms = new StringBuilder();
		String strChildren = iu.getProperty(CHILDREN);
		if (strChildren == null) {
			return supportedPlatforms.toString();
		}
		String strAllBms = null;

		for (Object key : iu.getProperties().keySet()) {
			if (((String) key).endsWith("/allBMS")) {
				String strBms = (String) iu.getProperties().get(key);
				if (strAllBms != null) {
					if (strBms != null) {
						strAllBms = strAllBms + ',' + strBms;
					}
				} else if (strBms != null) {
					strAllBms = strBms;
				}
				log("RepositoryManager.extractOsBms()allBms = " + strAllBms);
			}
		}

		log("RepositoryManager.extractOsBms()strChildren = " + strChildren);
		Set<String> allSupportedPlatforms = new HashSet<>();
		String[] arrChildren = strChildren.split(",");
		for (String strChild : arrChildren) {
			String strKey = "comps/" + strChild + "/buildmodules";
			String strOsBms = (String) iu.getProperties().get(strKey);
			if (strOsBms == null) {
				strOsBms = strAllBms;
			}
			Matcher matcher = m_pattOsPlatformExtractRegExp.matcher(strKey);
			if (matcher.find()) {
				String strOs = matcher.group(1);
				allSupportedPlatforms.add(strOs);
			}
		}

		for (Iterator<String> it = allSupportedPlatforms.iterator(); it.hasNext();) {
			supportedPlatforms.append(it.next());
			if (it.hasNext()) {
				supportedPlatforms.append(',');
			}
		}
		log("RepositoryManager.extractOsBms()supportedPlatforms = " + supportedPlatforms);
		return supportedPlatforms.toString();
	}

	/**
	 * Builds a prop unit with an update range below its own version, properties, three provided
	 * capabilities, one required element per dependency and a single feature artifact. It also
	 * writes the matching feature jar. Version 1.2.0 gives the update range "[0.0.0,1.2.0)".
	 */
	protected Element dumpIu(IU iuPropIu, Element elemUnits, Document xmlDocument,
			HashSet<ArtifactKey> hsFeatureArtifacts) throws ParserConfigurationException, IOException {
		Element elemUnit = xmlDocument.createElement(UNIT_NODE.substring(2));
		elemUnits.appendChild(elemUnit);
		String strId = iuPropIu.getName();
		elemUnit.setAttribute(ID_ATTR_NAME, strId);
		String strVersion = iuPropIu.getVersion();
		elemUnit.setAttribute(VERSION_ATTR_NAME, strVersion);
		Element elemUpdate = xmlDocument.createElement("update");
		elemUnit.appendChild(elemUpdate);
		elemUpdate.setAttribute(ID_ATTR_NAME, strId);
		elemUpdate.setAttribute("range", "[0.0.0," + strVersion + ')');
		Element elemProps = xmlDocument.createElement(PROPERTIES_TAG_NAME);
		elemUnit.appendChild(elemProps);
		int iSize = dumpProperties(iuPropIu, elemProps, xmlDocument);

		Element elemProvides = xmlDocument.createElement("provides");
		iSize = dumpProvides(iuPropIu, elemProvides, xmlDocument);
		if (iSize != 0) {
			elemUnit.appendChild(elemProvides);
			elemProvides.setAttribute("size", String.valueOf(iSize));
		}

		Element elemRequires = xmlDocument.createElement("requires");
		
		// Collected into a HashSet, so the order of required elements in the output is not fixed.
		Set<Element> reqElements = iuPropIu.getRequiredDependencies().stream().map(r -> createRequiredElements(r, xmlDocument)).collect(Collectors.toSet());
		reqElements.stream().forEach(elemRequires::appendChild);
		elemRequires.setAttribute("size", String.valueOf(reqElements.size()));
		
		elemUnit.appendChild(elemRequires);

		Element elemArtifacts = xmlDocument.createElement("artifacts");
		elemUnit.appendChild(elemArtifacts);
		createFeatureArtifactTag(strId, strVersion, elemArtifacts, xmlDocument);
		elemArtifacts.setAttribute(SIZE_ATTR_NAME, "1");
		createFeatureJarForIu(iuPropIu, hsFeatureArtifacts);
		return elemUnit;
	}

	/**
	 * Always appends the IU, feature and feature-type capabilities and returns 3.
	 */
	protected int dumpProvides(IU iu, Element elem, Document xmlDocument) {
		int iCount = 0;
		Element elemProvided = xmlDocument.createElement("provided");
		elem.appendChild(elemProvided);
		elemProvided.setAttribute(NAMESPACE, "org.eclipse.equinox.p2.iu");
		elemProvided.setAttribute(NAME_ATTR_NAME, iu.getName());
		elemProvided.setAttribute(VERSION_ATTR_NAME, iu.getVersion());
		iCount++;

		elemProvided = xmlDocument.createElement("provided");
		elem.appendChild(elemProvided);
		elemProvided.setAttribute(NAMESPACE, "org.eclipse.update.feature");
		elemProvided.setAttribute(NAME_ATTR_NAME, iu.getName());
		elemProvided.setAttribute(VERSION_ATTR_NAME, iu.getVersion());
		iCount++;

		elemProvided = xmlDocument.createElement("provided");
		elem.appendChild(elemProvided);
		elemProvided.setAttribute(NAMESPACE, "org.eclipse.equinox.p2.eclipse.type");
		elemProvided.setAttribute(NAME_ATTR_NAME, "feature");
		elemProvided.setAttribute(VERSION_ATTR_NAME, "1.0.0");
		iCount++;

		return iCount;
	}

	/**
	 * Writes features/<name>_<version>.jar with a feature.xml that includes every provided IU,
	 * registers its artifact key for generateArtifactsXml, and returns the number of includes. A
	 * later run reads this jar in addFeatureIusForPropIuToRemove.
	 */
	protected int createFeatureJarForIu(IU iu, HashSet<ArtifactKey> hsFeatureArtifacts)
			throws ParserConfigurationException, IOException {
		File dir = getFeaturesDirectory();
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				log("CAN'T CREATE DIR: '" + dir.getAbsolutePath() + '\'');
			}
		}
		int iCount = 0;
		String strFeatureJarFileName = iu.getName() + '_' + iu.getVersion() + ".jar";
		try (JarOutputStream jos = new JarOutputStream(
				new FileOutputStream(new File(dir, strFeatureJarFileName)))) {
			JarEntry je = new JarEntry(FEATURE_XML);
			jos.putNextEntry(je);
			Document docFeature = RepoManUtils.newXmlDocument();
			Element rootFeatureElement = docFeature.createElement("feature");
			rootFeatureElement.setAttribute(ID_ATTR_NAME, iu.getName());
			rootFeatureElement.setAttribute(VERSION_ATTR_NAME, iu.getVersion());
			docFeature.appendChild(rootFeatureElement);
			for (ProvidedIu childIu : iu.getProvidedIu()) {
				Element elemIncludes = docFeature.createElement(INCLUDES_TAG_NAME);
				elemIncludes.setAttribute(ID_ATTR_NAME, childIu.getName());
				elemIncludes.setAttribute(VERSION_ATTR_NAME, childIu.getVersion());
				rootFeatureElement.appendChild(elemIncludes);
				iCount++;
			}

			ArtifactKey artifactKey = new ArtifactKey(iu.getName(), ECLIPSE_FEATURE_TYPE, iu.getVersion());
			log("Create feature jar = " + artifactKey);
			hsFeatureArtifacts.add(artifactKey);
			storeDom(jos, docFeature);
		}
		return iCount;
	}

	/**
	 * The build-module list is stored on the IU before PropProcessor runs, so it is written with
	 * the other properties. The fixed properties, the location list and any colliding units
	 * follow. The result is the number of property elements added.
	 */
	protected int dumpProperties(IU iuPropIu, Element elem, Document xmlDocument) {
		String strNewP2BmList = getP2BuildModules(iuPropIu);
		iuPropIu.addProperty(P2_BUILD_MODULE_LIST, strNewP2BmList);
		int iCount = PropProcessor.processProps(iuPropIu, elem, xmlDocument);

		Element elemProp = xmlDocument.createElement(PROPERTY_TAG_NAME);
		elem.appendChild(elemProp);
		elemProp.setAttribute(NAME_ATTR_NAME, "com.zallador.target");
		elemProp.setAttribute(VALUE_ATTR_NAME, iuPropIu.getTargetPlatform());
		iCount++;

		elemProp = xmlDocument.createElement(PROPERTY_TAG_NAME);
		elem.appendChild(elemProp);
		elemProp.setAttribute(NAME_ATTR_NAME, "org.eclipse.equinox.p2.name");
		elemProp.setAttribute(VALUE_ATTR_NAME, iuPropIu.getName());
		iCount++;

		elemProp = xmlDocument.createElement(PROPERTY_TAG_NAME);
		elem.appendChild(elemProp);
		elemProp.setAttribute(NAME_ATTR_NAME, "org.eclipse.equinox.p2.description");
		elemProp.setAttribute(VALUE_ATTR_NAME, iuPropIu.getName());
		iCount++;

		String p2BmLocationList = RepoManUtils.getP2BmLocationList(iuPropIu);
		if (!p2BmLocationList.trim().isEmpty()) {
			elemProp = xmlDocument.createElement(PROPERTY_TAG_NAME);
			elem.appendChild(elemProp);
			elemProp.setAttribute(NAME_ATTR_NAME, P2_BM_LOCATION_LIST);
			elemProp.setAttribute(VALUE_ATTR_NAME, p2BmLocationList);
			iCount++;
		}

		HashSet<String> hsCollidingIus = iuPropIu.getCollidingIus();
		if (!hsCollidingIus.isEmpty()) {
			String strComaSepString = RepoManUtils.convertListToComaSepString(hsCollidingIus);
			strComaSepString = strComaSepString.trim();
			if (strComaSepString.isEmpty()) {
				return iCount;
			}
			elemProp = xmlDocument.createElement(PROPERTY_TAG_NAME);
			elem.appendChild(elemProp);
			elemProp.setAttribute(NAME_ATTR_NAME, COLLIDING_IUS_PROP_NAME);
			elemProp.setAttribute(VALUE_ATTR_NAME, strComaSepString);
			iCount++;
			log("RepositoryManager.dumpProperties()COLLIDING_IUS_PROP_NAME strComaSepString = " + strComaSepString);
		}
		return iCount;
	}

	private Pattern myPattP2BuildModule = Pattern.compile("(BM_[\\w\\-_]+)_[\\d\\.]+");

	/**
	 * Example: sub-repo "/repo/BM_Foo-lnx_1.0/x" gives "BM_Foo-lnx". Duplicate names across
	 * sub-repos appear once.
	 */
	public String getP2BuildModules(IU iu) {
		List<String> localSubReposDirs = iu.getLocalSubRepos();
		Set<String> hsP2Bms = new HashSet<>();
		for (String dirName : localSubReposDirs) {
			log("RepositoryManager.dumpProperties()strDirName = " + dirName);
			Matcher matcher = myPattP2BuildModule.matcher(dirName);
			if (matcher.find()) {
				// keep only the build module name without its version
				dirName = matcher.group(1);
				hsP2Bms.add(dirName);
			} // if
		} // for dirName
		return RepoManUtils.convertListToComaSepString(hsP2Bms);
	}

	protected void resolveDependencies(HashMap<String, ArrayList<IU>> hm) {
		log("##### RESOLVE DEPENDENCIES #####");
		for (ArrayList<IU> arrayList : hm.values()) {
			for (IU iu : arrayList) {
				resolveDeps(iu);
			}
		}
	}

	protected void resolveDeps(IU iu) {
		Properties prop = iu.getProperties();
		for (DependencyType dt : DependencyType.values()) {
			addRequiredDependencies(iu, prop, dt);
		}
	}

	private String[] getPropertyValues(Properties propFile, String propertyName) {
		String propertyValues = propFile.getProperty(propertyName);
		String[] separatedPropertyValues = null;
		if (propertyValues != null) {
			separatedPropertyValues = propertyValues.split(",");
		}
		return separatedPropertyValues;
	}

	/**
	 * Each id regexp is wrapped as "(<regexp>.prop)" and searched in the accumulated prop-file
	 * paths. The captured file name, or the raw regexp plus ".prop" when nothing matches, becomes
	 * the required IU name. The version expression at the same position becomes the range,
	 * defaulting to 0.0.0.
	 */
	private void addRequiredDependencies(IU iu, Properties prop, DependencyType dependencyType) {
		String[] regexp = getPropertyValues(prop, dependencyType.getPropertyName());
		if (regexp == null) {
			return;
		}
		String[] versionRegexp = getPropertyValues(prop, dependencyType.getVersionPropertyName());
		String[] requiresPlatformExclude = getPropertyValues(prop, "requiresPlatformExclude");

		if (isDebug()) {
			log("RepositoryManager.addRequiredDependencies() " + iu.getName() + ' ' + Arrays.toString(regexp) + ' '
					+ Arrays.toString(versionRegexp) + ' ' + dependencyType.isOptional());
		}

		for (int i = 0; i < regexp.length; i++) {
			if (regexp[i].trim().isEmpty()) {
				continue;
			}
			// id
			String reqRegExp = regexp[i];
			reqRegExp = adjustEricsRegExp(reqRegExp);
			String strRegExp = new StringBuilder().append('(').append(reqRegExp).append(PROP_EXT).append(')')
					.toString();

			Pattern patt = Pattern.compile(strRegExp);
			Matcher matcher = patt.matcher(mySBPropFiles);
			boolean booFind = matcher.find();
			String strCaptured = regexp[i] + PROP_EXT;

			if (booFind) {
				strCaptured = matcher.group(1);
			}

			// A regexp that spans directories captures a path. Only the part after the last slash
			// is the file name that getIuName turns into an IU name.
			int iLastIndexOf = strCaptured.lastIndexOf('/');
			String strPropFileName = strCaptured.substring(iLastIndexOf + 1);

			// range
			String strRange = "0.0.0";
			if (versionRegexp != null && versionRegexp.length > i) {

				if (!versionRegexp[i].trim().isEmpty()) {
					strRange = processVersionRegExp(versionRegexp[i]);
				}
			}
			String filter = null;
			Set<String> filters = new HashSet<>();

			Set<String> excludedPlatforms = new HashSet<>();
			// Platform exclusions apply only when there is exactly one exclusion entry per regexp,
			// and each entry lists platform names separated by colons.
			if (requiresPlatformExclude != null && regexp.length == requiresPlatformExclude.length) {

				String excludePlatforms = requiresPlatformExclude[i];
				if (excludePlatforms != null && !excludePlatforms.isEmpty()) {

					for (String platform : excludePlatforms.trim().split(":")) {

						String p = platform.trim();
						excludedPlatforms.add(p);
					}

				}
				// Example: excluding "W64:AIX" leaves six platform filters, which are joined into
				// "(|...)". A single remaining filter is used as it is.
				if (!excludedPlatforms.isEmpty()) {
					for (P2OSFilter p2OSFilter : P2OSFilter.values()) {
						if (!excludedPlatforms.contains(p2OSFilter.name())) {

							filters.add(p2OSFilter.getP2filter());
						}

					}
					if (!filters.isEmpty()) {
						if (filters.size() > 1) {
							filter = "(|" + filters.stream().collect(Collectors.joining()) + ')';
						}
						else {
							filter = filters.iterator().next();
						}
					}
				}
			}

			iu.addRequiredDependency(RepoManUtils.getIuName(strPropFileName), strRange, dependencyType.isOptional(),
					filter);
		}
		// The consumed properties are removed, so resolving the same IU again adds no duplicate
		// requirements.
		prop.remove(dependencyType.getPropertyName());
		prop.remove(dependencyType.getVersionPropertyName());
		log(iu.getName() + "\n" + "Dependencies = " + iu.getRequiredDependencies().stream()
				.map(RequiredDependency::toString).collect(Collectors.joining(",")));
	}

	/**
	 * Build directory name mapped to directory for builds found in linked sandboxes. It is filled
	 * by findLinkedProducts and read during extraction.
	 */
	private Map<String, File> myHmBuilds = new HashMap<>();
	private Set<String> addProducts;
	private Set<String> delProducts;
	/**
	 * Unit keys scheduled for removal. uncollideIus removes entries it restores.
	 */
	private Set<String> hsRemoveIus = new HashSet<>();
	private Set<String> skippedPropIusForExtract = new HashSet<>();
	private boolean isDebug;

	private static String adjustEricsRegExp(String strReqRegExp) {
		Matcher matcher = Patterns.ERICS_PATTERN.matcher(strReqRegExp);
		if (!matcher.find()) {
			return strReqRegExp;
		}
		return matcher.replaceAll("\\.\\*/"); // .*/
	}

	/**
	 * Turns a version expression into an OSGi range: a leading "gte" becomes "[", "gt" becomes
	 * "(", the LTE and LT matches get "]" and ")", and "&&" becomes a comma. A "gte" expression
	 * whose start version matches returns only that converted version.
	 */
	protected String processVersionRegExp(String strVersionRegExp) {
		String strRange = strVersionRegExp.replaceFirst("gte", "[");
		if (strVersionRegExp.startsWith("gte")) {
			Matcher match = Patterns.START_VER.matcher(strRange);
			if (match.find()) {
				return matchAndConvertToOsgiVersion(match);
			}
		}
		strRange = strRange.replaceFirst("gt", "(");
		Matcher m = Patterns.LTE.matcher(strRange);
		strRange = m.replaceFirst((m.find() ? m.group(1) : "") + "\\]");
		m = Patterns.LT.matcher(strRange);
		strRange = m.replaceFirst((m.find() ? m.group(1) : "") + "\\)");
		strRange = strRange.replaceAll("&&", ",");
		char chLastChar = strRange.charAt(strRange.length() - 1);

		if ('0' <= chLastChar && chLastChar <= '9' && (strRange.startsWith("(") || strRange.startsWith("["))) {
			Matcher match = Patterns.START_VER.matcher(strRange);
			if (match.find()) {
				String strStartVer = matchAndConvertToOsgiVersion(match);
				strRange = strRange.replaceFirst("([\\d\\.\\-]+)", strStartVer);
			}
			// An open lower bound gets an exclusive upper bound two majors higher: "(10.5" with a
			// captured major of 10 becomes "(10.5,12)". A non-numeric major, or no match, leaves
			// the range open as ",)".
			Matcher matcher = Patterns.RANGE_FROM.matcher(strRange);
			if (matcher.find()) {
				String strMajor = matcher.group(1);
				try {
					int iMajor = Integer.parseInt(strMajor);
					if (iMajor + 2 < Integer.MAX_VALUE) {
						strRange += "," + (iMajor + 2) + ")";
					} else {
						strRange += "," + Integer.MAX_VALUE + ")";
					}
				} catch (Exception e) { // In case if Major is not integer
					strRange += ",)";
				}
			} else {
				strRange += ",)";
			}
		}
		char chFirstChar = strRange.charAt(0);
		// An upper bound alone gets a zero lower bound: "2.0)" becomes "(0.0.0,2.0)".
		if ('0' <= chFirstChar && chFirstChar <= '9' && (strRange.endsWith(")") || strRange.endsWith("]"))) {
			strRange = "(0.0.0," + strRange;
		}
		return strRange;
	}

	private String matchAndConvertToOsgiVersion(Matcher match) {
		String strStartVer = match.group(1);
		if (isDebug()) {
			log("RepositoryManager.processVersionRegExp()strStartVer = " + strStartVer);
		}
		strStartVer = RepoManUtils.convertVersionToOsgi(strStartVer);
		if (isDebug()) {
			log("RepositoryManager.processVersionRegExp()strStartVer = " + strStartVer);
		}
		return strStartVer;
	}

	/**
	 * Reloads every unit of the old metadata whose id ends with ".prop.iu", keyed as "Foo.prop"
	 * for id "Foo.prop.iu". This matches the prop-file-name keys, so a reloaded unit and a freshly
	 * loaded prop file share one list.
	 */
	void loadAllPropIUs(Document doc)
			throws XPathExpressionException, ParserConfigurationException, SAXException, IOException {
		if (doc == null) {
			return;
		}
		NodeList lstUnits = RepoManUtils.searchInXmlNode(doc, UNIT_NODE);
		for (int i = 0; i < lstUnits.getLength(); i++) {
			Element unit = (Element) lstUnits.item(i);
			String unitId = unit.getAttribute(ID_ATTR_NAME);
			if (!unitId.endsWith(".prop.iu")) {
				continue;
			}
			int idx = unitId.lastIndexOf(".iu");
			if (idx != -1) {
				unitId = unitId.substring(0, idx);
			}
			IU iu = new IUExisting(unit, myStrSandboxDir);
			addLocalSubRepos(iu.getLocalSubReposFile(), iu);
			addIU(unitId, iu, myHmIUs);
		}
	}

	protected IU addIuFromPropFile(File fileProp) throws FileNotFoundException, IOException {
		return addIu(null, fileProp.getAbsolutePath(), fileProp.getName(), new IU(fileProp));
	}

	/**
	 * A non-null removal set skips IUs whose "id_version" it contains. Otherwise provided
	 * components are read, the prop path is added to mySBPropFiles and the IU is registered.
	 */
	protected IU addIu(HashSet<String> hsRemoveIus, String strFullPropFileName, String strPropFileName, IU iu)
			throws IOException {
		String strId = iu.getName();
		String strVersion = iu.getVersion();
		String strKey = strId + UNDERSCORE_SEPARATOR + strVersion;
		if (hsRemoveIus != null && hsRemoveIus.contains(strKey)) {
			return iu;
		}
		Properties prop = iu.getProperties();
		PropProcessor.addProvidedComponents(strFullPropFileName, prop, iu);
		addProp(strFullPropFileName, prop);
		addIU(strPropFileName, iu, myHmIUs);
		return iu;
	}

	/**
	 * Inserts the product group before the file name: "/sb/e2ei/11/Foo_1/products/Bar.prop" with
	 * group "G" becomes "/sb/e2ei/11/Foo_1/products/G/Bar.prop". A missing group inserts "null".
	 */
	protected void addProp(String strFullPropFileName, Properties prop) {
		String strProp = strFullPropFileName;
		String strGroup = prop.getProperty("group");
		int iLastIndexOf = strProp.lastIndexOf("/");
		strProp = strFullPropFileName.substring(0, iLastIndexOf) + '/' + strGroup
				+ strFullPropFileName.substring(iLastIndexOf, strFullPropFileName.length());
		mySBPropFiles.append(strProp);
		mySBPropFiles.append("\r\n");
	}

	/**
	 * The list for a key is created on first use. An IU equal to one already in the list is not
	 * added again.
	 */
	protected void addIU(String strPropFileName, IU objIU, HashMap<String, ArrayList<IU>> hm) {
		ArrayList<IU> arrayList = hm.get(strPropFileName);
		if (arrayList == null) {
			arrayList = new ArrayList<>();
			hm.put(strPropFileName, arrayList);
		}
		if (arrayList.contains(objIU)) {
			return;
		} else {
			arrayList.add(objIU);
		}
	}

	/**
	 * Copies the p2.index resource with the metadata file names and the build number filled in.
	 * The build number must not be null, and replaceAll treats "$" and "\" in it as replacement
	 * syntax.
	 */
	protected void storeP2IndexFile(String strBuildNo) throws IOException {
		String outputFile = myStrUnzipTargetDir + File.separator + "p2.index";
		InputStream source = RepositoryManager.class.getClassLoader().getResourceAsStream("p2.index");
		
		String replacedContent = RepoManUtils.convertStreamToString(source);
		replacedContent = replacedContent.replaceAll("\\{\\{SAG_ARTIFACTS_XML\\}\\}", "sagProducts.xml");
		replacedContent = replacedContent.replaceAll("\\{\\{SAG_CONTENT_XML\\}\\}", "sagMetadata.xml");
		replacedContent = replacedContent.replaceAll("\\{\\{DM_BUILD_NO\\}\\}", strBuildNo);
		
		File file = new File(outputFile);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
		
		out.write(replacedContent);
		
		if (out != null) {
			out.flush();
			out.close();
		}
		if (source != null) {
			source.close();
		}
	}

	protected void persistHtaccessFile() throws IOException {
		String outputFile = myStrUnzipTargetDir + File.separator + ".htaccess";
		InputStream source = RepositoryManager.class.getClassLoader().getResourceAsStream(".htaccess");
		
		String content = RepoManUtils.convertStreamToString(source);
		
		File file = new File(outputFile);
		file.createNewFile();

		BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));

		out.write(content);
		out.close();
		source.close();
	}

	protected void loadAllFeatureJars()
			throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		log("RepositoryManager.loadAllFeatureJars()BEGIN");
		convertIusToFeatureArtifacts(myHmIUs, myHsFeatureJarArtifacts);
	}

	private void convertIusToFeatureArtifacts(HashMap<String, ArrayList<IU>> hmIUs, HashSet<ArtifactKey> hsFeaturesArt) {
		for (Map.Entry<String, ArrayList<IU>> entry : hmIUs.entrySet()) {
			ArrayList<IU> lstIus = entry.getValue();
			for (IU iu : lstIus) {
				String strId = iu.getName();
				String strVersion = iu.getVersion();
				ArtifactKey artifactKey = new ArtifactKey(strId, ECLIPSE_FEATURE_TYPE, strVersion);
				hsFeaturesArt.add(artifactKey);
			}
		}
	}

	/**
	 * A failed delete is retried once after 100 ms. A second failure is ignored.
	 */
	private void deleteFeatureJar(String strId, String strVersion) {
		String strFeatureJarFileName = strId + UNDERSCORE_SEPARATOR + strVersion + ".jar";
		File file = new File(getFeaturesDirectory(), strFeatureJarFileName);
		if (!file.exists()) {
			return;
		}
		if (!RepoManUtils.delFile(file)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			RepoManUtils.delFile(file);
		}
	}

	protected void log(String str) {
		RepoManUtils.log(str);
	}

	/**
	 * Every property named _BMV in the document counts, one value per stored build "name_version".
	 */
	private Set<String> getBMVsFromSagMetadata(Document docPlatformMeta) throws XPathExpressionException {

		Set<String> buildsFromSagMetadata = new HashSet<>();
		String strXpathUnits = PROPERTY_NODE + "[@name=\"" + BUILD_MODULE_NAME_VER + "\"]";
		NodeList lstUnits = RepoManUtils.searchInXmlNode(docPlatformMeta, strXpathUnits);

		for (int i = 0; i < lstUnits.getLength(); i++) {
			Element unit = (Element) lstUnits.item(i);
			buildsFromSagMetadata.add(unit.getAttribute(VALUE_ATTR_NAME));
		}
		return buildsFromSagMetadata;
	}

	/**
	 * Searches e2ei/11 recursively for files ending in ".prop" and registers each as a new IU.
	 */
	protected void loadAllProps(String strSandboxDir) throws FileNotFoundException, IOException {
		log("RepositoryManager.loadAllProps()BEGIN");

		Path sandboxProductDir = new File(strSandboxDir).toPath().resolve("e2ei").resolve("11");
		ArrayList<File> listFiles = RepoManUtils.recourseDirFileSearch(".*\\" + PROP_EXT, sandboxProductDir.toFile());
		for (File propFile : listFiles) {
			addIuFromPropFile(propFile);
		}
		log("RepositoryManager.loadAllProps()FINISHED ");
	}

	/**
	 * A property name that appears more than once keeps its last value.
	 */
	protected HashMap<String, String> loadPropsFromXmlElem(Element elemOldUnit) throws XPathExpressionException {
		NodeList lstPropsNodes = RepoManUtils.searchInXmlNode(elemOldUnit, PROPERTY_NODE);
		HashMap<String, String> hmOldProps = new HashMap<>();
		int iLength = lstPropsNodes.getLength();
		log("RepositoryManager.mergeIu()iLength = " + iLength);

		for (int i = 0; i < iLength; i++) {
			Element elemProp = (Element) lstPropsNodes.item(i);
			String strName = elemProp.getAttribute(NAME_ATTR_NAME);
			String strValue = elemProp.getAttribute(VALUE_ATTR_NAME);
			hmOldProps.put(strName, strValue);
		} // for i
		return hmOldProps;
	}

	/**
	 * Accepts directories whose names start with BM_ and are not among the remaining subdirs. Each
	 * accepted name is also added to the shared hsDirsToDel set.
	 */
	class BmFileFiler implements FilenameFilter {

		private HashSet<String> hsDirsToDel;
		private Collection<String> lstRemainSubDirs;

		// hsDirsToDel are uncelaned builds
		private BmFileFiler(HashSet<String> hsDirsToDel, Collection<String> lstRemainSubDirs) {
			this.hsDirsToDel = hsDirsToDel;
			this.lstRemainSubDirs = lstRemainSubDirs;
		}

		@Override
		public boolean accept(File f, String strName) {
			if (f.isDirectory() && strName.startsWith("BM_") && !lstRemainSubDirs.contains(strName)) {
				hsDirsToDel.add(strName);
				return true;
			}
			return false;
		}
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}
}
