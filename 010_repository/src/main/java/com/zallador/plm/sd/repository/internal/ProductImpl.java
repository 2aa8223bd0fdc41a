/*
 * Wraps a p2 installable unit as a product, deriving its names, code, group, version and
 * dependency prefixes from the unit's id and properties at construction. The constructor also
 * resolves the build modules and jars that apply to the source repository's platform and adds up
 * their sizes into one total. On demand, findBMContent fills a map from build module name to a
 * contents text. Each text is a name, version and timestamp header followed by file lines, read
 * either from a comment entry inside each module's zip or by listing the files in p2 module
 * folders on disk. Building the header walks the unit's properties to pick the child component
 * that holds a module for a platform, falls back to a -ALL-Any child, and throws
 * RepositoryException when nothing fits. Equality, hashing and ordering depend only on the unit id
 * and version.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StreamUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.internal.data.BuildModuleInfo;
import com.zallador.plm.sd.repository.internal.data.JarInfo;
import com.zallador.plm.sd.repository.units.Feature;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.InstallResourceBundle;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

public class ProductImpl extends AbstractProduct implements Product{

	/**
	 * Placeholder returned for display name, description and product name when no real value is
	 * available.
	 */
	public static final String MISSING_RESOURCE = "{MissingResource}";
	protected static final String PROP_KEY_GROUP = "group";
	protected static final String PROP_KEY_CODE = "sagProductCode";
	protected static final String IU_ID_SUFFIX = ".prop.iu";
	protected static final String PROP_KEY_PARENT_PRODUCT_CANONICAL = "parentProductCanonicalId";
	/**
	 * Used only after the zip comment lines in unzipBmContents; header lines and the p2 file
	 * listing always end with '\n'.
	 */
	private static final String LINE_END = System.getProperty("line.separator");
	private IInstallableUnit unit;
	protected Map<String, String> unitProps;
	protected String unitId; 
	protected String unitVersion;
	protected String displayGroup;
	protected String displayName;
	protected String displayDescr;
	protected String productGroup;
	protected String productName;
	protected String productCode;
	protected String productVersion;
	protected InstallResourceBundle installResourceBundle;

	boolean isInstalled; 
	boolean isSupported = true;

	/**
	 * Maps a platform key (or "ALL") to a comma-separated list of build module names; filled in
	 * the constructor before initBuildModulesInfo reads it.
	 */
	private Map<String, String> osBms; 
	/**
	 * Build module name to contents text; null until findBMContent runs, so getP2ContentsModules
	 * returns null before that.
	 */
	private Map<String, String> bmContents; 
	protected ProductRepository repoSrc;
	private Set<IBuildModuleInfo> buildModulesInfo = new HashSet<IBuildModuleInfo>();
	private Set<IJarInfo> jarFilesInfo = new HashSet<IJarInfo>();
	private Set<IJarInfo> resourceJarFilesInfo = new HashSet<IJarInfo>();
	
	private Set<String> p2BMDirs = new HashSet<String>();
	/**
	 * Sum of compressed build module sizes plus jar and resource jar sizes, computed once during
	 * construction.
	 */
	private long totalProductSize;

	private Set<String> requiresRegexp = new HashSet<>();
	private Set<Feature> features = new HashSet<Feature>();
	
	/**
	 * Leaves unit, unitProps, osBms and repoSrc null, so methods that read them need an object
	 * built by the other constructor.
	 */
	public ProductImpl() {
		// default constructor
	}

	/**
	 * 
	 * @param unit
	 * @param displayName
	 * @param displayDescription
	 * @param displayGroup
	 * @param srcRepo
	 */
	public ProductImpl(IInstallableUnit unit, String displayName, String displayDescription, String displayGroup, ProductRepository srcRepo) {
		super();
	
		// repoSrc is assigned first because getJars, called later through initJarsInfo, reads its
		// platform.
		this.repoSrc= srcRepo;
		this.unit = unit;
		this.unitId = unit.getId();
		this.unitVersion = unit.getVersion().toString();
		this.unitProps = unit.getProperties();
		
		// Null display values fall back to MISSING_RESOURCE; an empty or null group falls back to
		// "/".
		this.displayName = displayName == null? MISSING_RESOURCE : displayName;
		this.displayDescr = displayDescription == null? MISSING_RESOURCE : displayDescription;
		this.displayGroup = (displayGroup == null || "".equals(displayGroup)) ? "/" : displayGroup;
	
		this.productGroup = unit.getProperty(PROP_KEY_GROUP);
		if(productGroup == null) {
			productGroup = "/";
		}

		// The unit id must contain ".prop.iu": "foo.prop.iu" gives "foo", but without the suffix
		// indexOf returns -1 and substring throws.
		this.productName = unitId.substring(0, unitId.indexOf(IU_ID_SUFFIX));
		
		// Dashes become dots, so version "1-2-3" turns into product version "1.2.3".
		this.productVersion = unitVersion.replace('-', '.');
		// When the code property is absent, the product name doubles as the code.
		this.productCode = unitProps.get(PROP_KEY_CODE);
		if(productCode == null) {
			productCode = productName;
		}
		
		requiresRegexp.addAll(collectRequirements(unit));
		
		initProperties(unit);		
		
		// This object is passed while osBms, the module and jar info and the size total are still
		// empty, so getFeature sees only the fields set above.
		this.features = srcRepo.getFeature(this);
		
		// osBms must be set here, before initBuildModulesInfo, which reads it without a null
		// check.
		this.osBms = ProductRepositoryUtils.extractOsBms(this.unit);
		
		initBuildModulesInfo();
		initJarsInfo();
		initResourceJarsInfo();
		
		// A product whose name appears in the repository's unsupported list is marked unsupported;
		// otherwise the true default stays.
		this.isSupported = !srcRepo.getUnsupportedProducts().contains(productName);
	}

	/**
	 * Picks the build module list for the repository's platform and records each module's info,
	 * compressed size and p2 directory. For example, platform "LNX" with osBms {"ALL":"a,b"} finds
	 * no "LNX" entry, falls back to "ALL", and adds modules a and b with their sizes summed.
	 */
	private void initBuildModulesInfo() {
		if(repoSrc == null) {
			return;
		}

		String strOsBuildModules;
		String repoSrcPlatform = repoSrc.getPlatform();
		strOsBuildModules = this.osBms.get(repoSrcPlatform);
		
		// A missing or blank list for the exact platform falls back to the "W32" entry for "WNT"
		// and to the "ALL" entry for any other platform.
		if(strOsBuildModules == null || strOsBuildModules.trim().isEmpty()) {
			if("WNT".equals(repoSrcPlatform)) {
				strOsBuildModules = this.osBms.get("W32"); // TODO: workaround
			}else {
				strOsBuildModules = this.osBms.get("ALL");
			}
		}
		
		if(strOsBuildModules != null && !strOsBuildModules.trim().isEmpty()) {
			Set<String> currPlatformBms = StringUtils.convertCSVtoSet(strOsBuildModules);
			
			for(String buildModule: currPlatformBms) {
				BuildModuleInfo bmi = ProductRepositoryUtils.getBuildModuleInfo(this.unit, buildModule);
				this.totalProductSize += bmi.getCompressedSize();
				this.buildModulesInfo.add(bmi);
				
				String p2DirName = bmi.getP2DirName();
				// Only p2 build modules that carry a directory name add to p2BMDirs; every module
				// still counts toward the size.
				if(bmi.isP2BuildModule() && p2DirName != null) {
					this.p2BMDirs.add(p2DirName);
				}
			}
		}else {
			Utils.logWarn(String.format("Cannot find build modules for product %s_%s for platform %s", this.unitId, this.unitVersion, repoSrcPlatform));
		}
	}
	
	private void initJarsInfo() {
		genericInitJarsInfo(getJars(), this.jarFilesInfo);
	}

	private void initResourceJarsInfo() {
		genericInitJarsInfo(getResourceJars(), this.resourceJarFilesInfo);
	}

	/**
	 * Shared by jar and resource jar setup: null or blank names are skipped, and each remaining
	 * jar's info goes into the given set while its size adds to the total.
	 */
	private void genericInitJarsInfo(Set<String> jars, Set<IJarInfo> jarFilesContainer) {
		if(jars == null) {
			return;
		}
		for(String jarName: jars) {
			if(jarName != null && !jarName.trim().isEmpty())  {
				JarInfo jarInfo = ProductRepositoryUtils.getJarInfo(this.unit, jarName);
				this.totalProductSize += jarInfo.getSize();
				jarFilesContainer.add(jarInfo);
			}
		}
	}
	
	@Override
	public long getProductSize() {
		return this.totalProductSize;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#hashCode() 
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same two fields that equals compares, so equal products land in the same hash
		// bucket.
		result = prime * result + ((unitId == null) ? 0 : unitId.hashCode());
		result = prime * result
				+ ((unitVersion == null) ? 0 : unitVersion.hashCode());
		return result;
	}
	

	/**
	 * 
	 * {@inheritDoc}
	 * @see java.lang.Object#equals(Object) 
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof means a subclass instance never equals a plain
		// ProductImpl, even with the same id and version.
		if (getClass() != obj.getClass())
			return false;
		ProductImpl other = (ProductImpl) obj;
		if (unitId == null) {
			if (other.unitId != null)
				return false;
		} else if (!unitId.equals(other.unitId))
			return false;
		if (unitVersion == null) {
			if (other.unitVersion != null)
				return false;
		} else if (!unitVersion.equals(other.unitVersion))
			return false;
		return true;
	}

	@Override
	public IInstallableUnit getUnit() {
		return unit;
	}

	@Override
	public String getInternalId() {
		return unitId;
	}
	
	@Override
	public String getId() {
		return unitId;
	}

	@Override
	public String getInternalVersion() {
		return unitVersion;
	}

	@Override
	public String getVersion() {
		return unitVersion;
	}
	
	@Override
	public Set<String> supportedOSPlatforms() {
		// Tries the unit's declared OS list first, then falls back to the osBms keys that have a
		// non-null value; W32 support also implies WNT. Any exception is logged, and whatever set
		// was assigned by then is returned.
		Set<String> supportedPlatforms = new HashSet<>();
		try {
			supportedPlatforms = ProductUtils.getSupportedOs(this.unit);

			if(supportedPlatforms.isEmpty()) {
				supportedPlatforms = osBms.entrySet().stream()
						.map(Map.Entry::getKey)
						.filter(os -> osBms.get(os) != null)
						.collect(Collectors.toSet());
			}
			
			if(supportedPlatforms.contains("W32")) {
				supportedPlatforms.add("WNT");
			}
		} catch (Exception e) {
			Utils.logException("Cannot find oses for :" + this.unit, e);
		}
		return supportedPlatforms;
	}

	@Override
	public boolean hasOSPlatformSupport(String platform) {
		Utils.notNull(platform, "platform");
		Set<String> supported = supportedOSPlatforms();
		for(String cpl : supported) {
			// Matching ignores case, and an "ALL" entry in the supported set matches any requested
			// platform.
			if(cpl.equalsIgnoreCase(platform) || "ALL".equalsIgnoreCase(cpl)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<String> getBuildModules(String strOsPlatform) {
		// Queries the module lists for this one platform only; the result is null when that
		// platform has no entry or the lookup throws.
		Set<String> hsOses = new HashSet<String>();
		hsOses.add(strOsPlatform);
		
		try {
			Map<String, String> hmOsBms = ProductRepositoryImpl.listProductBms(this.unit, hsOses);
			String strComaSepBms = hmOsBms.get(strOsPlatform);
			
			return strComaSepBms != null? StringUtils.convertCSVtoSet(strComaSepBms) : null;
		} catch (Exception e) {
			Utils.logException("Cannot find bms for :" + this.unit + " and os:" + strOsPlatform, e);
		}
		return null;
	}
	
	@Override
	public Set<String> getJars() {
		//TODO: adjust for the specific platform only if not all have this info
		String jars = unitProps.get("jars");
		// A missing "jars" property is only logged, and processing goes on with the CSV conversion
		// of null.
		if(jars == null) {
			Utils.logWarn(String.format("No jars exists for product %s_%s", this.unitId, this.unitVersion));
		}
		Set<String> jarsSet = StringUtils.convertCSVtoSet(jars);
		// Keeps only the jars whose names match the repository's platform; if none match, the full
		// unfiltered set is returned, so platform-neutral lists still work.
		Set<String> jarsSetMatchingPlatforms = jarsSet.stream().filter(StreamUtils.getChildrenMatchingPlatforms(Utils.fixPlatforms(this.repoSrc.getPlatform()))).collect(Collectors.toSet());
		return jarsSetMatchingPlatforms.isEmpty() ? jarsSet : jarsSetMatchingPlatforms;
	}
	
	@Override
	public Set<String> getResourceJars() {
		String resourceJars = unitProps.get("resourceJars");
		// Returns null rather than an empty set when the property is absent; genericInitJarsInfo
		// tolerates that.
		return resourceJars != null ? StringUtils.convertCSVtoSet(resourceJars) : null;
	}

	@Override
	public InstallResourceBundle getInstallResourceBundle() {
		return this.installResourceBundle;
	}
	
	void setInstallResourceBundle(InstallResourceBundle installResourceBundle) {
		this.installResourceBundle = installResourceBundle;
	}
	
	@Override
	public String toString() {
		return unit.toString() + " Name: " + displayName + " installed:" + isInstalled;
	}
	
	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getDisplayDescription() {
		return displayDescr;
	}

	@Override
	public String getDisplayGroup() {
		return displayGroup;
	}
	
	@Override
	public String getGroup() {
		// Returns the display group, not productGroup; use getProductGroup for the unit's own
		// group property.
		return displayGroup;
	}
	
	@Override
	public String getName() {
		return displayName;
	}
	
	@Override
	public String getDescription() {
		return displayDescr;
	}
	
	@Override
	public String getProductCanonicalId() {
		// Built from the build name property, the product group and the product name, each
		// separated by '/'.
		return "e2ei/11/" + getProductBuildName() + '/' + getProductGroup() + '/' + getProductName();
	}
	
	@Override
	public String getProductGroup() {
		return this.productGroup;
	}
	
	@Override
	public String getProductName() {
		return productName != null ? productName : MISSING_RESOURCE;
	}
	
	@Override
	public String getProductBuildName() {
		return getUnit().getProperty("_BMV");
	}
	
	@Override
	public String getProductVersion() {
		return productVersion;
	}
	
	@Override
	public String getProductCode() {
		return productCode;
	}
	
	@Override
	public Map<String, String> getP2ContentsModules() {
		return bmContents;
	}
	
	@Override
	public boolean isInstalled() {
		return isInstalled;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see Product#setInstalled(boolean) 
	 */
	@Override
	public void setInstalled(boolean booInstalled) {
		this.isInstalled = booInstalled;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see Product#getProperty(String) 
	 */
	@Override
	public String getProperty(String key) {
		return getUnit().getProperty(key);		
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see Product#compareTo(Product) 
	 */
	@Override
	public int compareTo(Product other) {
		// A null other sorts before this product. Otherwise ids are compared case-insensitively
		// first, and the unit versions decide only when the ids are identical.
		if (other == null) {
			return 1;
		}
		if (equals(other)) {
			return 0;
		}
		if (!other.getUnit().getId().equals(this.getUnit().getId())) {
			return this.getUnit().getId().compareToIgnoreCase(other.getUnit().getId());
		}

		if (!other.getUnit().getVersion().equals(this.getUnit().getVersion())) {
			return this.getUnit().getVersion().compareTo(other.getUnit().getVersion());
		}

		return 0;
	}

	/**
	 * Looks up the all-modules list in three steps: "comps/<id without suffix>/allBMS", then
	 * "comps/<buildName>/allBMS", then the first key in map iteration order that starts with
	 * "comps/" and ends with "allBMS". For example, id "foo.prop.iu" tries "comps/foo/allBMS"
	 * first.
	 */
	protected String getAllBMS() {
		String allBms = unitProps.get(String.format("comps/%s/allBMS", getIdWithoutSuffix()));
		if(allBms == null) {
			String bName = unitProps.get("buildName");
			allBms = unitProps.get(String.format("comps/%s/allBMS", bName != null? bName : ""));
		}
		if(allBms == null) {
			// still fails use some extra fallback logic
			Set<Map.Entry<String, String>> allProps = unitProps.entrySet();
			for(Map.Entry<String, String> prop : allProps) {
				String key = prop.getKey();	
				if(key.startsWith("comps/") && key.endsWith("allBMS")) {
					allBms = prop.getValue();
					break;
				}
			}
		}
		return allBms;
	}
	
	private String getIdWithoutSuffix() {
		// Uses lastIndexOf, so the unit id must contain ".prop.iu" or substring throws.
		return getInternalId().substring(0, getInternalId().lastIndexOf(IU_ID_SUFFIX));
	}
	
	private StringBuilder getBMContentName(String bmName, String platform, Map<String, String> hmOsBms) throws RepositoryException {
		StringBuilder sb = new StringBuilder(); 
		// The group comes straight from the unit property here, not from productGroup with its "/"
		// default, so a missing group appears as "null".
		sb.append("name=").append("e2ei/11/").append(unitProps.get("_BMV")).append('/').append(unitProps.get(PROP_KEY_GROUP)).append('/').append(getIdWithoutSuffix()).append('/').append(getChild(platform, bmName, hmOsBms)).append('/').append(bmName);
		return sb;
	}

	/**
	 * Finds the child component that contains build module p2BM for the platform. It tries the
	 * child named for the platform, then the -ALL-Any child, and throws if neither lists the
	 * module. For example, with children "X-LNX-Any,X-ALL-Any", platform LNX and module b:
	 * comps/X-LNX-Any/bms="a" fails, then comps/X-ALL-Any/bms="a,b" returns X-ALL-Any.
	 */
	private String getChild(String strPlatform, String p2BM, Map<String, String> hmOsBms) throws RepositoryException {
		Set<String> bmsForPlatform = new HashSet<>();
	
		Set<String> buildModules = getBuildModules(strPlatform);
		if(buildModules != null) {
			bmsForPlatform.addAll(buildModules);
		}

		// The W32 substitution also changes which hmOsBms entry searchForBMs falls back to later.
		if("WNT".equals(strPlatform) && bmsForPlatform.isEmpty()) {
			strPlatform = "W32"; // TODO: workaround
		}
		
		String childrens = unitProps.get("children");
		if(childrens == null) {
			// no children tag: guess the child from the component property keys
			String strChild = findChildByScan(strPlatform, p2BM);
			
			if(strChild == null) {
				//Invalid repo
				throw new RepositoryException("Tag children doesn't exists for " + getInternalId());
			}
			return strChild;
		}
		String[] aChildren = childrens.split(",");
		String strChild = "";
		for(String child : aChildren) {
			// The first child whose name contains "-<platform>-Any" or "-<platform>-Domestic"
			// wins, in the order the property lists them.
			if(child.contains('-' + strPlatform + "-Any") || child.contains('-' + strPlatform + "-Domestic")) {
				strChild = child;
				break;
			}
		}
		if(strChild.isEmpty()) {
			// When no platform child exists, this yields the -ALL-Any child, or leaves the empty
			// string so the lookup key becomes "comps//bms".
			strChild = searchForAllAnyChild(aChildren, strChild);
		}
		
		String strBMsNames = searchForBMs(strPlatform, hmOsBms, strChild);
		String[] aBms = strBMsNames.split(",");
		for(String bm: aBms) {
			if(bm.equals(p2BM)) {
				return strChild;
			}
		}
		
		// the platform child doesn't contain the build module, so fall back to the -ALL-Any child
		strChild = searchForAllAnyChild(aChildren, strChild);
		// searchForBMs may return the getAllBMS or platform list rather than a per-child list, so
		// this second check can succeed for the same reason as the first.
		String strBMsNamesFallback = searchForBMs(strPlatform, hmOsBms, strChild);
		String[] aBmsFallback = strBMsNamesFallback.split(",");
		for(String bm: aBmsFallback) {
			if(bm.equals(p2BM)) {
				return strChild;
			}
		}
		throw new RepositoryException("p2BM " + p2BM + " is not part of children: " + strChild + " for ID: " + getInternalId());
	}

	/**
	 * Returns the first child containing "-ALL-Any", or the passed value unchanged when none does.
	 */
	private String searchForAllAnyChild(String[] aChildren, String strChild) {
		for(String child : aChildren) {
			if(child.contains("-ALL-Any")) {
				strChild = child;
				return strChild;
			}
		}
		return strChild;
	}

	private String searchForBMs(String strPlatform, Map<String, String> hmOsBms, String strChild)
			throws RepositoryException {
		// Module list sources in order: the child's own "comps/<child>/bms" property, the
		// product-wide all-modules list, then the caller's per-platform map; a RepositoryException
		// follows only if all three are missing.
		String strBMsNamesFallback = unitProps.get("comps/"+strChild+"/bms");
		if(strBMsNamesFallback == null) {
			strBMsNamesFallback = getAllBMS();
		}
		if(strBMsNamesFallback == null) {
			strBMsNamesFallback = hmOsBms.get(strPlatform);
		}
		if(strBMsNamesFallback == null) {
			throw new RepositoryException("Cannot find BMs for child: "+ strChild + " for ID: " + getInternalId());
		}
		return strBMsNamesFallback;
	}

	/**
	 * Used when the unit has no children property. It scans keys for a "/<bm>/" segment and takes
	 * the path segment just before it: "comps/X-LNX-Any/b/ts" with module b yields "X-LNX-Any". It
	 * returns the first such child that names the platform, in map iteration order, or null.
	 */
	private String findChildByScan(String platform, String strBm) {
		Utils.trace("ProductInstallImpl.findChildByScan("+platform+" , " +strBm);
		String child = null;
		for(Map.Entry<String, String> entry : unitProps.entrySet()) {
			String key = entry.getKey();
			int indexOf = key.indexOf('/' + strBm + '/');
			// Requiring a position above zero skips keys that start with the module segment, which
			// have no child segment before them.
			if(indexOf > 0) {
				int iLastIndexOf = key.lastIndexOf('/', indexOf -1);
				child = key.substring(iLastIndexOf + 1, indexOf);
				if(child.contains('-'+platform+"-Any") || child.contains('-'+platform+"-Domestic")) {
					Utils.trace("ProductInstallImpl.findChildByScan()strChild = "+child);
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Appends three '\n'-terminated lines: name, version and timestamp. Any of the lookups behind
	 * them can throw RepositoryException, which can leave sb partly written.
	 */
	public void addContentsFileHeader(String platform, Map<String, String> hmOsBms, String strBm, StringBuilder sb) throws RepositoryException {
		sb.append(getBMContentName(strBm, platform, hmOsBms)).append('\n');
		sb.append("version=").append(getBmVersion()).append('\n');
		sb.append("timestamp=").append(getTimestamp(strBm)).append('\n');
	}

	private String getBmVersion() throws RepositoryException {
		String bmvTag = unitProps.get("_BMV");
		if(bmvTag == null) {
			throw new RepositoryException("Mandatory tag "+"_BMV"+" is empty");
		}
		// The version is whatever follows the last underscore of the _BMV value, for example
		// "X_105" gives "105".
		int idx = bmvTag.lastIndexOf('_');
		if(idx == -1) {
			throw new RepositoryException("Cannot retrieve version from _BMV tag " + bmvTag);
		}
		return bmvTag.substring(idx +1);
	}
	
	private String getTimestamp(String bmName) throws RepositoryException {
		Set<String> keys = unitProps.keySet();
		for(String key: keys) {
			// Takes the first non-empty value, in map iteration order, whose key starts with
			// "comps/" and ends with "<bm>/timestamp"; it throws when none is found.
			if(key.startsWith("comps/") && key.endsWith(bmName+"/timestamp")) {
				String ts = unitProps.get(key);
				if(StringUtils.isNotNullAndEmpty(ts)) {
					return ts;
				}
			}
		}
		throw new RepositoryException("Cannot find timestamp for buildmodule: " + bmName);		
	}

	/**
	 * Writes the header for the module, then appends every line after the first three of the zip's
	 * "___comment_block" entry. The result is stored in bmContents under the module name, so
	 * bmContents must already exist, as findBMContent ensures.
	 */
	private void unzipBmContents(Map<String, String> hmOsBms, String strOs, File dirBmFolder, String strBmVersion, String strBm) throws RepositoryException{
		StringBuilder sb = new StringBuilder(); 
		addContentsFileHeader(strOs, hmOsBms, strBm, sb);
		
		// The zip is expected in the modules folder under the name "e2ei,11,<module
		// version>,<module>.zip".
		File fileZip = new File(dirBmFolder, "e2ei," + "11" + ',' + strBmVersion + ',' + strBm +".zip");
		BufferedReader bufferedReader = null;
		
		try(ZipFile zf = new ZipFile(fileZip)) {
						
			ZipEntry ze = zf.getEntry("___comment_block");
			InputStream in = zf.getInputStream(ze); 
			bufferedReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String strReadLine;
			// skip the header
			for(int i = 0; i <3; ++i) {
				strReadLine = bufferedReader.readLine();
				if(strReadLine == null) {
					Utils.warn("Premature end of comment block file in zip: " + fileZip.getAbsolutePath());
					// A comment block shorter than three lines leaves this module out of
					// bmContents without raising an error.
					return;
				}
			}

			while( (strReadLine = bufferedReader.readLine()) != null) {
				sb.append(strReadLine).append(LINE_END); 
			}

			bmContents.put(strBm, sb.toString());
		} catch (IOException e) {
			String strMessage = "Exception when reading: " + strBm;
			Utils.logException(strMessage, e);
			throw new RepositoryException(strMessage, e);
		} finally {
			// The ZipFile is closed by try-with-resources; the reader is closed here, and a
			// failure while closing is only logged.
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Utils.logException(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Collects the contents of the product's build modules for the given platform.
	 * @param platform the target platform
	 * @param skipP2Bms whether p2 build modules are skipped when extracting the build modules
	 * @throws RepositoryException 
	 */
	protected void findBMContent(String platform, boolean skipP2Bms) throws RepositoryException {
		// The map is replaced on every call, so contents from an earlier platform do not survive;
		// a remote repository leaves it empty.
		bmContents = new HashMap<>();
		
		if(!repoSrc.isLocal()) {
			// only local for now
			Utils.trace("ProductInstallImpl.findBMContent()This is remote repo.");
			return;
		}
		
		Map<String, String> hmOsBms = ProductRepositoryUtils.extractOsBms(this.getUnit(), skipP2Bms);
		// Zip-based contents are read first; a p2 entry recorded below under the same module name
		// replaces them.
		processInstalledRepoBms(hmOsBms, platform);
		
		File dirSrcRepo = repoSrc.getFileLocation();
		
		File dirBmFolder = null;
		
      	// go over all p2_bm_list entries of this product and record the contents of each
        String strP2BmList = unitProps.get("p2_bm_list");
        // Without a p2 module list, only the zip-based contents from the step above remain.
        if(StringUtils.isNullOrEmpty(strP2BmList)) {
        	return;
        }
        
        String[] arrP2bmList = strP2BmList.split(",");
		for(String strP2Bm:arrP2bmList){
			// An entry applies when its name contains "-<platform>-" or "-ALL-", for example
			// "X-LNX-Any" for platform LNX.
			if((strP2Bm.contains('-' + platform + '-')) || strP2Bm.contains("-ALL-")){
				if(dirBmFolder == null){
					// The folder is "<entry>_<unit version>" under the repository root and is
					// derived only while dirBmFolder is null; see the reset below.
					dirBmFolder = new File(dirSrcRepo, strP2Bm + '_' + this.getInternalVersion());
				}
				String[] osgiBundlesRepos = null;
				Set<File> dirBmFolders = new HashSet<File>();
				if( dirBmFolder.exists()){
					dirBmFolders.add(dirBmFolder);
				} else {
					// When the module folder is missing, the unit's bundle repositories under
					// common/runtime/bundles are listed instead, and only the ones that exist are
					// used.
					osgiBundlesRepos = RepoUtils.getP2RepositoryDirs(this.getUnit());
				} 
				if(osgiBundlesRepos != null) {
					for(String repo: osgiBundlesRepos) {
						File repoFolder = new File(dirSrcRepo, "common/runtime/bundles/" + repo);
						if(repoFolder.exists()) {
							dirBmFolders.add(repoFolder);
						}	
					}
				}
				if(!dirBmFolders.isEmpty()){
					List<File> allFiles = new ArrayList<>();
					for(File bmFolder:dirBmFolders) {
						allFiles.addAll(FileUtils.collectAllFiles(bmFolder, true));
					}
					
					StringBuilder sb = new StringBuilder(); 
					addContentsFileHeader(platform, hmOsBms, strP2Bm, sb);
					String installDirProp = unitProps.get("installDir");
					if(installDirProp == null) {
						installDirProp = "";
					}else {
						if(installDirProp.endsWith("/")) {
							installDirProp = installDirProp.substring(0, installDirProp.length() -1);
						}
					}
					for(File file:allFiles) {
						// Each path is made relative to the repository root with forward slashes,
						// and the installDir prefix is then removed. For example, root /r, file
						// /r/inst/lib/a.jar and installDir "inst/" give "lib/a.jar", written as
						// "0755 lib/a.jar"; directories are written without the mode.
						String lineToAppend = file.getAbsolutePath().substring(dirSrcRepo.getAbsolutePath().length() + 1).replace("\\", "/");
						if(!installDirProp.isEmpty()) {
							lineToAppend = lineToAppend.substring(installDirProp.length() + 1);
						}
						if(file.isDirectory()){
							sb.append(lineToAppend).append('\n');	
						}else{
							sb.append("0755 ").append(lineToAppend).append('\n');
						}
					}
					bmContents.put(strP2Bm, sb.toString());

					// For an installation repository, the folder derived from the first recorded
					// entry is kept and reused for later entries; otherwise it is cleared so each
					// entry derives its own.
					if(!this.repoSrc.isInstallationRepo()) {
						dirBmFolder = null;
					}
				}
			}
		}
	}

	private void processInstalledRepoBms(Map<String, String> hmOsBms, String strRequiredOs)
			throws RepositoryException {
		File dirBmFolder = null;
		try {
			// A MalformedURLException from resolving the modules directory becomes a
			// RepositoryException.
			dirBmFolder = repoSrc.getBmsDir();
		} catch (MalformedURLException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
		
		// retrieve the list of bms of product
		String strBmVersion = unitProps.get("_BMV");
		String strBmList = null;
		strBmList = hmOsBms.get(strRequiredOs);
		
		// No module list for the requested OS means no zip-based contents; this is not an error.
		if( StringUtils.isNullOrEmpty(strBmList)){
			Utils.trace("ProductInstallImpl.processInstalledRepoBms()Finished with strBmList==null strRequiredOs = "+strRequiredOs);
			return;
		}
        String[] arrBm = strBmList.split(",");
        for(String strBm:arrBm){
        	unzipBmContents(hmOsBms, strRequiredOs, dirBmFolder, strBmVersion, strBm);
        }
	}
	
	@Override
	public boolean isProvisioned() {
		return this.isProvisioned;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see com.zallador.plm.sd.repository.units.Product#getBuildModuleInfos()
	 */
	@Override
	public Set<IBuildModuleInfo> getBuildModuleInfos(){
		// Returns a copy, so callers changing it leave this product's set intact; the same holds
		// for the jar, resource jar and p2 directory getters below.
		return buildModulesInfo != null ? new HashSet<>(buildModulesInfo) : buildModulesInfo;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see com.zallador.plm.sd.repository.units.Product#getJarInfos()
	 */
	@Override
	public Set<IJarInfo> getJarInfos(){
		return jarFilesInfo != null ? new HashSet<>(jarFilesInfo) : jarFilesInfo;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 * @see com.zallador.plm.sd.repository.units.Product#getResourceJarInfos()
	 */
	@Override
	public Set<IJarInfo> getResourceJarInfos(){
		return resourceJarFilesInfo != null ? new HashSet<>(resourceJarFilesInfo) : resourceJarFilesInfo;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * @see com.zallador.plm.sd.repository.units.Product#getP2BMDirs()
	 */
	@Override
	public Set<String> getP2BMDirs(){
		return p2BMDirs != null ? new HashSet<>(p2BMDirs) : p2BMDirs;
	}

	/**
	 * Retrieve the text (non binary files) paths, for example corresponding to NoModify BM
	 * @see  com.zallador.plm.sd.repository.units.Product#getTextNoModifyProp()
	 */
	@Override
	public String[] getTextNoModifyProp() {
		return StringUtils.convertCSVtoStringArray( getUnit().getProperty("textFileNoModify"));
	}

	@Override
	public boolean isSupported() {
		return isSupported;
	}

	@Override
	public Set<String> getRequiresRegexp() {
		return new HashSet<>(requiresRegexp);
	}
	
	/**
	 * Keeps the part before ".prop.iu" of each requirement's first match parameter, so
	 * "foo.prop.iu" gives "foo" and parameters without the suffix are ignored. A requirement with
	 * no parameters or a null first parameter ends the scan, and later requirements are not
	 * examined.
	 */
	private Set<String> collectRequirements(IInstallableUnit unit) {
		Collection<IRequirement> unitRequirements = unit.getRequirements();
		Set<String> requiresRegexp = new HashSet<>();
		
		if(unitRequirements == null) {
			return requiresRegexp;
		}
		
		for(IRequirement req: unitRequirements) {
			IMatchExpression<IInstallableUnit> matches = req.getMatches();
			if(matches == null || matches.getParameters() == null || matches.getParameters().length == 0) {
				return requiresRegexp;
			}
			String parameter = (String) matches.getParameters()[0];
			if(parameter == null) {
				return requiresRegexp;
			}
			
			int indexOfPropIu = parameter.indexOf(IU_ID_SUFFIX);
			if(indexOfPropIu != -1) {
				requiresRegexp.add(parameter.substring(0, indexOfPropIu));
			}
		}
		return requiresRegexp;
	}

	@Override
	public Set<Feature> getFeatures() {
		return new HashSet<>(features);
	}

	@Override
	public Set<String> getPlainP2Repositories() {
		// Both this and getP2Features turn a comma-separated unit property into a set;
		// getP2ProfileName returns its property unsplit.
		return StringUtils.convertCSVtoSet(this.unitProps.get("plainP2Repositories"));
	}

	/**
	 * @see Product#getP2Features()
	 */
	@Override
	public Set<String> getP2Features() {
		return StringUtils.convertCSVtoSet(this.unitProps.get("P2Features"));
	}
	
	/**
	 * @see Product#getP2ProfileName()
	 */
	@Override
	public String getP2ProfileName() {
		return this.unitProps.get("osgiProfileNames");
	}
}
