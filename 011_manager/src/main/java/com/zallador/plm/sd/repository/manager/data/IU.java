/*
 * Models an installable unit whose metadata is a Properties set, either read from a properties
 * file or handed in by the caller. init fixes version and name, adopts the properties, parses
 * provideFeatures, derives build-name entries from the file path and chooses the target platform.
 * Callers then fill the unit's dependency, provided-unit, sub-repository, bms-zip and
 * colliding-unit collections. Equality and hashing use only name and version.
 */
package com.zallador.plm.sd.repository.manager.data;

import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class IU {

	public static final String DESIGNER_TARGET_PLATFORM	= "designer";
	public static final String PLATFORM_TARGET_PLATFORM	= "platform";

	private String m_strName;
	private String m_strVersion;
	/**
	 * Protected so IUExisting can set it; setBuildName and the language-pack parent search both
	 * derive paths from it.
	 */
	protected String m_strFullPropFileName;
	/**
	 * Starts as platform; initTargetPlatform or initLPTargetPlatform may switch it to designer.
	 */
	private String m_strTargetPlatform = PLATFORM_TARGET_PLATFORM;
	/**
	 * Replaced by setProperties during init; only the protected constructor path keeps and fills
	 * this initial empty instance.
	 */
	private Properties m_objProperties = new Properties();
	private ArrayList<RequiredDependency> m_lstRequiredDependencies = new ArrayList<RequiredDependency>();
	/**
	 * A set, so repeated name and version pairs collapse through ProvidedIu equality.
	 */
	private Set<ProvidedIu> m_hsProvidedIus = new HashSet<ProvidedIu>();
	private HashSet<String> m_hsLocalSubRepos = new HashSet<String>();
	/**
	 * A list kept duplicate-free by addProvidedCompBmZip, so entries stay in first-added order.
	 */
	private ArrayList<String> m_lstProvidedCompBmZips = new ArrayList<String>(); // bms or allBMS content
	private HashSet<String> m_hsProvideFeatures = new HashSet<String>();
	private HashSet<String> m_hsCollidingIus = new HashSet<String>();
	private boolean isLanguagePack = false;
	/**
	 * Protected so the subclass can set it; units built by the public constructors leave it false.
	 */
	protected boolean isExists = false;

	public IU(String strName, String strVersion, Properties objProperties, String strFullPropFileName) {

		init(strName, strVersion, objProperties, strFullPropFileName);
	}

	public IU(File propFile) throws FileNotFoundException, IOException {

		String strName = propFile.getName();
		// Stored before the version is extracted, since extractOsgiVersion reads this absolute
		// path.
		m_strFullPropFileName = propFile.getAbsolutePath();
		String strVersion = RepoManUtils.extractOsgiVersion(m_strFullPropFileName);
		Properties objProperties = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(propFile);
			RepoManUtils.loadPropertiesFileLikeText(is, objProperties);
		} finally {
			// The stream is closed even when loading fails; a failed close is ignored, while open
			// or read errors propagate to the caller.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		init(strName, strVersion, objProperties, m_strFullPropFileName);
	}

	// for wrapper class IUExisting
	protected IU() {

	}

	/**
	 * Order matters: the path must be stored before setBuildName and the language-pack search read
	 * it, and setProperties must come before setBuildName, which writes buildName and _BMV into
	 * the object the caller supplied.
	 */
	public void init(String strName, String strVersion, Properties objProperties, String strFullPropFileName) {

		this.m_strFullPropFileName = strFullPropFileName;

		setVersion(strVersion);

		strName = RepoManUtils.getIuName(strName);
		setName(strName);

		setProperties(objProperties);

		setProvideFeatures(objProperties);

		setBuildName();

		initTargetPlatform();
	}

	/**
	 * For file-based units this is the value setBuildName derived from the path; for IUExisting it
	 * is whatever _BMV property was copied from the unit element.
	 */
	public String getBuildName() {
		return m_objProperties.getProperty("_BMV");
	}

	private void setBuildName() {
		String strBuildName = RepoManUtils.extractBuildNameFromPath(m_strFullPropFileName);
		m_objProperties.setProperty("buildName", strBuildName);

		String strBuildNameVer = RepoManUtils.extractBuildNameVer(m_strFullPropFileName);
		m_objProperties.setProperty("_BMV", strBuildNameVer);
	}

	/**
	 * Splits on commas without trimming, so "a, b" stores " b" and isProvidingFeature must then
	 * match that exact string.
	 */
	private void setProvideFeatures(Properties objProperties) {
		String strProvideFeatures = objProperties.getProperty("provideFeatures");
		if (strProvideFeatures == null)
			return;
		String[] arrstrProvideFeatures = strProvideFeatures.split(",");
		for (String strFeatureId : arrstrProvideFeatures) {
			m_hsProvideFeatures.add(strFeatureId);
		}
	}

	/**
	 * Designer is chosen when group is DES in any case, or useDesignerBulkInstaller is "true",
	 * except for the unit named DesignerSharedLib.prop.iu; Boolean.valueOf gives false for a
	 * missing value. Language packs are flagged by group or by a LanguagePackType flag, and their
	 * parents can still switch the platform.
	 */
	private void initTargetPlatform() {
		String strGroup = m_objProperties.getProperty("group");
		String flags = m_objProperties.getProperty("flags", "");
		boolean isDesignerBulkInstaller = Boolean.valueOf(m_objProperties.getProperty("useDesignerBulkInstaller")).booleanValue();

		if (("DES".equalsIgnoreCase(strGroup) || isDesignerBulkInstaller) && !m_strName.equals("DesignerSharedLib.prop.iu"))
			m_strTargetPlatform = DESIGNER_TARGET_PLATFORM;
		if (("LanguagePack".equalsIgnoreCase(strGroup) || flags.contains("LanguagePackType"))) {
			this.setLanguagePack(true);
			this.initLPTargetPlatform();
		}
	}

	/**
	 * Finds the parent product of a language pack and switches to designer if a version-matching
	 * parent belongs to group DES. Without attachedToRegexp, or with no '/' in it, no parent files
	 * are searched and the platform stays as it is.
	 */
	private void initLPTargetPlatform() {
		// TODO check if this is DES or ADMIN/RepoSrv component
		String parent = m_objProperties.getProperty("attachedToRegexp");
		if (parent == null || parent.isEmpty())
			return;
		int idx = parent.lastIndexOf('/');
		String attachedProd = null;
		if (idx != -1)
			attachedProd = parent.substring(idx + 1);
		String parentVer = m_objProperties.getProperty("attachedToVersionRegexp");
		String attachedVer = null;
		if (parentVer != null && !parentVer.isEmpty())
			attachedVer = parentVer;
		ArrayList<File> parents = new ArrayList<>();
		if (attachedProd != null) {
			// Climbs three directories from the prop file; for example "/d/a/b/c.prop" gives "/d",
			// which is then searched recursively for "<product>.prop" files.
			File dataDir = new File(this.m_strFullPropFileName).getParentFile().getParentFile().getParentFile();
			parents = RepoManUtils.recourseDirFileSearch(".*/" + attachedProd + "\\.prop", dataDir);
		}

		String lowerVer = ""; // include with eq
		boolean lowerStrict = false;
		String higherVer = ""; // include with eq
		boolean higherStrict = false;

		if (attachedVer != null) {
			// Only the first comma-separated clause is used. Example: "gte10.5&&lt10.7" gives a
			// lower bound of 10.5, inclusive, and an upper bound of 10.7, exclusive.
			attachedVer = attachedVer.split(",")[0]; // TODO handle complex version restrictions
			String[] aVers = attachedVer.split("&&");
			// higherVer receives the gte or gt value, the floor for parent versions, and lowerVer
			// the lte or lt value, the ceiling. With two parts, the first must be the floor and
			// the second the ceiling; any other order leaves that bound empty.
			if (aVers.length == 2) {
				if (aVers[0].startsWith("gte"))
					higherVer = aVers[0].replace("gte", "");
				else if (aVers[0].startsWith("gt")) {
					higherVer = aVers[0].replace("gt", "");
					higherStrict = true;
				}
				if (aVers[1].startsWith("lte"))
					lowerVer = aVers[1].replace("lte", "");
				else if (aVers[1].startsWith("lt")) {
					lowerVer = aVers[1].replace("lt", "");
					lowerStrict = true;
				}

			} else if (aVers.length == 1) {
				if (aVers[0].startsWith("gte"))
					higherVer = aVers[0].replace("gte", "");
				else if (aVers[0].startsWith("gt")) {
					higherVer = aVers[0].replace("gt", "");
					higherStrict = true;
				} else if (aVers[0].startsWith("lte"))
					lowerVer = aVers[0].replace("lte", "");
				else if (aVers[0].startsWith("lt")) {
					lowerVer = aVers[0].replace("lt", "");
					lowerStrict = true;
				}
			}
		}

		// Example with "gte10.5&&lt10.7": a parent at 10.7 compares equal to the strict ceiling
		// and is skipped, while one at 10.5 equals the inclusive floor and is kept.
		for (File file : parents) {
			String ver1 = RepoManUtils.extractVersion(file.getAbsolutePath());
			boolean match = true;
			if (!lowerVer.equals("")) {
				int res = RepoManUtils.compareSagVersion(ver1, lowerVer);
				// Since && binds tighter than ||, a parent fails when it is above the ceiling, or
				// equal to it while the ceiling is strict.
				if (lowerStrict && res == 0 || res > 0)
					match = false;
			}
			if (!higherVer.equals("")) {
				int res = RepoManUtils.compareSagVersion(ver1, higherVer);
				if (higherStrict && res == 0 || res < 0)
					match = false;
			}
			if (!match)
				continue;
			// Parents are read with the plain Properties.load; a read failure is printed and
			// leaves props empty, so that parent simply cannot match DES.
			Properties props = new Properties();
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				props.load(is);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			String group = props.getProperty("group");
			// The first matching DES parent ends the search, so the result follows the order of
			// the list returned by recourseDirFileSearch.
			if ("DES".equalsIgnoreCase(group)) {
				this.setTargetPlatform(DESIGNER_TARGET_PLATFORM);
				break;
			}
		}
	}

	/**
	 * Only name and version are compared; properties, platform and all collections are ignored,
	 * matching hashCode.
	 */
	public boolean equals(Object obj) {
		IU iu = (IU) obj;
		return (m_strName.equals(iu.getName()) && m_strVersion.equals(iu.getVersion()));
	}

	public int hashCode() {
		return Objects.hash(m_strName, m_strVersion);
	}

	public String toString() {
		return m_strName + "_" + m_strVersion;
	}

	public boolean isProvidingFeature(String strFeatureId) {
		return m_hsProvideFeatures.contains(strFeatureId);
	}

	public String getFullPropFileName() {
		return m_strFullPropFileName;
	}

	public void addRequiredDependency(String strIuName, String strRange) {

		addRequiredDependency(strIuName, strRange, false);
	}

	public void addRequiredDependency(String strIuName, String strRange, boolean optional) {

		addRequiredDependency(strIuName, strRange, optional, null);
	}

	/**
	 * Requirements naming a feature this unit provides are dropped, so provideFeatures must
	 * already be parsed; for units built through init this happens before any dependency is added.
	 */
	public void addRequiredDependency(String strIuName, String strRange, boolean optional, String filter) {

		if (isProvidingFeature(strIuName)) {
			// We skip here required dependencies that are features provided in this bms
			return;
		}

		m_lstRequiredDependencies.add(new RequiredDependency(strIuName, strRange, optional, filter));
	}

	/**
	 * Returns the internal list, so changes made by the caller change the unit.
	 */
	public ArrayList<RequiredDependency> getRequiredDependencies() {

		return m_lstRequiredDependencies;
	}

	public void addProvidedIu(String strIuName, String strVersion) {

		this.m_hsProvidedIus.add(new ProvidedIu(strIuName, strVersion));
	}

	/**
	 * Returns a new list in set iteration order rather than insertion order; editing it does not
	 * affect the unit.
	 */
	public ArrayList<ProvidedIu> getProvidedIu() {

		ArrayList<ProvidedIu> arrLst = new ArrayList<ProvidedIu>();
		arrLst.addAll(this.m_hsProvidedIus);
		return arrLst;
	}

	public String getName() {

		return m_strName;
	}

	public void setName(String strName) {

		this.m_strName = strName;
	}

	public String getVersion() {

		return m_strVersion;
	}

	public void setVersion(String strVersion) {

		this.m_strVersion = strVersion;
	}

	public void addProperty(String strKey, String strVal) {

		this.m_objProperties.put(strKey, strVal);
	}

	public void addProperties(Properties objProperties) {

		this.m_objProperties.putAll(objProperties);
	}

	/**
	 * Keeps the given object itself, so later property writes also reach the caller's Properties.
	 */
	public void setProperties(Properties objProperties) {

		this.m_objProperties = objProperties;
	}

	public Properties getProperties() {

		return m_objProperties;
	}

	public String getTargetPlatform() {

		return m_strTargetPlatform;
	}

	public void setTargetPlatform(String m_strTargetPlatform) {

		this.m_strTargetPlatform = m_strTargetPlatform;
	}

	public void addLocalSubRepo(String strLocalSubRepo) {

		this.m_hsLocalSubRepos.add(strLocalSubRepo);
	}

	public ArrayList<String> getLocalSubRepos() {

		ArrayList<String> arrLst = new ArrayList<String>();
		arrLst.addAll(this.m_hsLocalSubRepos);
		return arrLst;
	}

	public Set<File> getLocalSubReposFile() {
		Set<File> localSubrepos = new HashSet<>();
		for (String subRepo : this.m_hsLocalSubRepos) {
			localSubrepos.add(new File(subRepo));
		}
		return localSubrepos;
	}

	/**
	 * The linear contains check keeps the list unique without reordering it.
	 */
	public void addProvidedCompBmZip(String str) {

		if (!m_lstProvidedCompBmZips.contains(str)) {
			m_lstProvidedCompBmZips.add(str);
		}
	}

	public ArrayList<String> getProvidedCompBmZips() {

		return m_lstProvidedCompBmZips;
	}

	public String getProperty(String str) {

		return m_objProperties.getProperty(str);
	}

	public boolean isDesigner() {

		return this.m_strTargetPlatform.equals(IU.DESIGNER_TARGET_PLATFORM);
	}

	/**
	 * Null, empty and whitespace-only keys are ignored; other keys are stored untrimmed.
	 */
	public void addCollidingIu(String strIuKey) {

		if (strIuKey == null || strIuKey.trim().equals("")) {
			return;
		} else {
			m_hsCollidingIus.add(strIuKey);
		}
	}

	public HashSet<String> getCollidingIus() {
		return m_hsCollidingIus;
	}

	/**
	 * Returns the same flag as isLanguagePack.
	 */
	public boolean isLP() {
		return this.isLanguagePack;
	}

	public boolean isExist() {
		return this.isExists;
	}

	public boolean isLanguagePack() {
		return isLanguagePack;
	}

	public void setLanguagePack(boolean isLanguagePack) {
		this.isLanguagePack = isLanguagePack;
	}

	/**
	 * True when any of the three keys is present; a properties object set to null gives false.
	 */
	public boolean hasP2Repositories() {
		return m_objProperties == null ? false : 
			m_objProperties.containsKey("osgiBundlesDir")
					|| m_objProperties.containsKey("osgiBundlesRepos")
					|| m_objProperties.containsKey("installOSGiDir");
	}
}
