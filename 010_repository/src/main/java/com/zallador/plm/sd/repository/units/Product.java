/*
 * Defines the read view of a product that is backed by a p2 installable unit. The view covers
 * identity and display strings, supported OS platforms, build modules, jars, features, several
 * type flags and a keyed string property lookup. The installed flag is the only state with a
 * setter. Because products are Comparable with each other, they can be sorted or kept in sorted
 * collections. The three p2-related default methods return empty values, so an implementer
 * overrides them only when it has p2 content.
 */
package com.zallador.plm.sd.repository.units;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public interface Product extends Comparable<Product> {

	/**
	 * These property keys are meant for getProperty; ProductUtils reads the two bundle keys
	 * directly from the unit under the same strings.
	 */
	public static final String PROPERTY_KEY_PROFILES = "osgiProfileNames";
	public static final String PROPERTY_KEY_BUNDLES_DIR = "osgiBundlesDir";
	public static final String PROPERTY_KEY_BUNDLES_REPOS = "osgiBundlesRepos";

	public static final String PROPERTY_KEY_MANAGEMENT_FEATURE = "ManagementFeature1";

	IInstallableUnit getUnit();

	String getInternalId();

	String getInternalVersion();

	String getId();

	String getVersion();
	
	String getProductCanonicalId();
	String getProductGroup();
	String getProductName();
	String getProductVersion();
	String getProductCode();
	String getProductBuildName();
	String getDisplayGroup();
	String getDisplayName();
	String getDisplayDescription();
	
	String getGroup();

	String getName();

	String getDescription();

	Set<String> supportedOSPlatforms();

	boolean hasOSPlatformSupport(String platform);

	Set<String> getBuildModules(String platform);

	Map<String,String> getP2ContentsModules();
	
	Set<String> getJars();

	Set<String> getResourceJars();

	InstallResourceBundle getInstallResourceBundle();

	boolean isInstalled();

	void setInstalled(boolean installed);

	boolean isLanguagePack();

	boolean isProvisioned();

	boolean isAlwaysSelectedType();

	boolean isProvisioningConfigurationType();

	String getProperty(String key);

	/**
	 * @return the product size
	 */
	long getProductSize();

	/**
	 * @return set of all related build modules details
	 */
	Set<IBuildModuleInfo> getBuildModuleInfos();

	/**
	 * @return set of all related jars details
	 */
	Set<IJarInfo> getJarInfos();

	/**
	 * @return set of all related resource jars details
	 */
	Set<IJarInfo> getResourceJarInfos();

	/**
	 * @return the P2 build module directories
	 */
	Set<String> getP2BMDirs();

	/**
	 * @return the values of the text no modify property
	 */
	String[] getTextNoModifyProp();


	boolean isSupported();

	boolean isPlatformManagerComponent();

	Set<String> getRequiresRegexp();

	public Set<Feature> getFeatures();

	/**
	 * The default returns an immutable empty set, so a caller must not add to the result unless
	 * the implementation overrides this method.
	 */
	public default Set<String> getPlainP2Repositories() {
		return Collections.emptySet();
	}

	public default Set<String> getP2Features() {
		return Collections.emptySet();
	}

	/**
	 * The default is an empty string rather than null, so a caller can concatenate or compare it
	 * without a null check.
	 */
	public default String getP2ProfileName() {
		return "";
	}
}
