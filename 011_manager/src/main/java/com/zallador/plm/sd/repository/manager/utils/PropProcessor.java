package com.zallador.plm.sd.repository.manager.utils;

import com.zallador.plm.sd.repository.manager.data.IU;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * Functionalities for retrieving info from files with extension props
 *
 */
public class PropProcessor {
	public final static String ZIP_SUFFIX = ".zip";
	//only props, which are direct descendants
	private final static String PROPS_SUFFIX = "/props";
	private final static String CHILDREN_SUFFIX = "/children";
	private final static String DEFINE_PREPROCESOR_NAME = "define";
	// excluded props, should not be added to the build.xml 
	private static final ArrayList<String> m_arrlstExcludedPropsRegExps = new ArrayList<String>();
	static{
		m_arrlstExcludedPropsRegExps.add(DEFINE_PREPROCESOR_NAME);
	}
	
	private static final String BUILDMODULES_REG_EXP = "comps(\\/.*\\/)buildmodules";
	private PropProcessor() {
	}

	/**
	 * Writes all the properties current prop of iu to the parent element elemParent
	 * 
	 * @param iu
	 *            - current prop
	 * @param elemParent
	 *            - the parent element, whose 'property'-subelements to be augmented with new property subelement
	 * @param doc
	 *            - the document, which element subelements will be created
	 * @return number of added properties
	 */
	public static int processProps(IU iu, Element elemParent, Document doc) {
		Properties prop = iu.getProperties();
		int iCount = 0;
		Set<Object> setKeys = prop.keySet();
		// Sorting the keys makes the property elements come out in natural key order, whatever
		// order the Properties hash table holds them in.
		TreeSet<Object> setSorted = new TreeSet<Object>(setKeys);
		Iterator<Object> iteratorKeys = setSorted.iterator();
		while (iteratorKeys.hasNext()) {
			String strKey = (String) iteratorKeys.next();
			// Excluded keys are skipped before counting, so the returned count covers only the
			// elements actually appended.
			if (isExcluded(strKey)) {
				continue;
			}
			String strVal = (String) prop.get(strKey);
			iCount++;
			Element elemProp = doc.createElement("property");
			elemParent.appendChild(elemProp);
			// change $(comps/name/buildmodules) to $(comps/name/bms)
			strKey = changeToBmsProp(strKey);
			elemProp.setAttribute("name", strKey);
			elemProp.setAttribute("value", strVal);
		}
		return iCount;
	}

	/**
	 * Replaces in @param strKey $(comps/name/buildmodules) to $(comps/name/bms)
	 * 
	 * @param strKey
	 *            - current property key
	 * @return the property key with 'buildmodules' part turned to 'bms' word
	 */
	public static String changeToBmsProp(String strKey) {
		// Only the first match is rewritten; the group keeps everything between "comps" and
		// "buildmodules", e.g. "comps/abc/buildmodules" becomes "comps/abc/bms". The ".*" is
		// greedy, so with two "buildmodules" segments it stretches to the last one.
		String strBmmKey = strKey.replaceFirst(BUILDMODULES_REG_EXP, "comps$1bms");
		return strBmmKey;
	}

	/**
	 * Checks whether the properties described with key @param strKey are to be excluded in the build.xml
	 * 
	 * @param strKey
	 *            - the key to be checked for exclusion or not
	 * @return true if the property @param strKey is to be excluded, false otherwise
	 */
	private static boolean isExcluded(String strKey) {
		for (String strRegExp : m_arrlstExcludedPropsRegExps) {
			// String.matches needs the whole key to match, so "define" excludes only a key equal
			// to "define", not keys that merely start with it.
			if (strKey.matches(strRegExp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces keys in properties and values in @param prop according to definitions in file with @param
	 * strFullPropFileName
	 * 
	 * @param strFullPropFileName
	 *            - props file with define definitions
	 * @param prop
	 *            - properties to be replaced
	 * @param iu
	 *            downloaded unit, which props file to be processed to retrieve information about its zip components
	 * @throws IOException
	 *             - if error occures during reading from @param strFullPropFileName
	 */
	public static void addProvidedComponents(String strFullPropFileName, Properties prop, IU iu) throws IOException {
		HashMap<String, String> hm = parsePreprocessorDefines(strFullPropFileName);
		String[] arrstrKeys = hm.keySet().toArray(new String[hm.size()]);
		// sort the keys in natural order; they are applied in reverse order
		Arrays.sort(arrstrKeys);
		// Define values are expanded among themselves first, so the properties below are rewritten
		// with fully expanded values.
		replaceValues(hm, arrstrKeys);

		replaceProperties(prop, hm, arrstrKeys);
		// Each "comps/" value is expanded once more after replaceProperties before being split
		// into zip names.
		Enumeration enumKeys = prop.keys();
		while (enumKeys.hasMoreElements()) {
			String strKey = (String) enumKeys.nextElement();
			if (!strKey.startsWith("comps/")) {
				continue;
			}
			String strVal = prop.getProperty(strKey);
			strVal = replaceDefines(strVal, hm, arrstrKeys);
			addProvidedCompBmZips(strVal, iu); // after replacement with defined
												// values
		}
	}

	/**
	 * Replaces keys and values in properties :param prop according to patterns defined in param hm, applied in the
	 * order described in param arrstrKeys
	 * 
	 * @param prop
	 *            - properties to be replaced
	 * @param hm
	 *            - define definitions, (where are declarations of replacements)
	 * @param arrstrKeys
	 *            - the sorted Keys of param hm
	 */
	private static void replaceProperties(Properties prop, HashMap<String, String> hm, String[] arrstrKeys) {
		// stringPropertyNames returns a snapshot, so removing and adding entries inside the loop
		// does not disturb the iteration.
		for (String strKey : prop.stringPropertyNames()) {
			String strVal = prop.getProperty(strKey);
			strVal = replaceDefines(strVal, hm, arrstrKeys);
			String strNewKey = replaceDefines(strKey, hm, arrstrKeys);
			// The old key is removed before the new one is set, so an unchanged key is rewritten
			// in place. Two keys that expand to the same name leave only the last one written.
			prop.remove(strKey);
			prop.setProperty(normalize(strNewKey), normalize(strVal));
		}
	}
	
	/**
	 *  if strVal is null, returns empty string.
	 *  Removes leading and trailing spaces from strVal
	 * @param strVal
	 * @return normalized string
	 */
	private static String normalize(String strVal){
		if(strVal == null){
			return "";
		}
		return strVal.trim();
	}
	
	/**
	 * replaces in map hm the values by replacing the patterns (keys provided in param hm) with values specified in the keys part
	 * keys order is described in parameter arrstrKeys (sorted, applied in reverse order)
	 * 
	 * The process is repeated twice, for tackling patterns which appear in already replaced values.
	 * 
	 * If the value is null, it is replaced with empty string
	 * @param hm - map with keys - values to be replaced
	 * @param arrstrKeys
	 */
	private static void replaceValues(HashMap<String, String> hm, String[] arrstrKeys) {
		HashMap<String, String> hmNew = new HashMap<String, String>();
		// Expanded values are collected in hmNew and merged after the loop, so hm is not
		// structurally changed while its key set is iterated; null values are only overwritten,
		// which keeps the key set unchanged.
		for (String strKey : hm.keySet()) {
			String strVal = hm.get(strKey);
			if (strVal == null) {
				strVal = "";
				hm.put(strKey, strVal);
				continue;
			}
			// Expanding twice resolves defines that refer to other defines up to two levels deep;
			// deeper chains stay partly unexpanded.
			strVal = replaceDefines(strVal, hm, arrstrKeys);
			strVal = replaceDefines(strVal, hm, arrstrKeys);
			hmNew.put(strKey, strVal);
		}
		hm.putAll(hmNew);
	}
	
	
	/**
	 * Adds the zips defined in param strVal (all of them defined after the component value ( $(comps/name))),
	 * to the param 'iu'
	 * 
	 * @param strVal
	 *            - string containing zips separated with comma ',' defined after the component value ( $(comps/name))
	 * @param iu
	 *            - the IU to be augmented with provided components
	 */
	public static void addProvidedCompBmZips(String strVal, IU iu) {
		// Every comma-separated piece gets ".zip" appended without trimming; an empty value still
		// yields one entry, ".zip".
		String[] arrstr = strVal.split(",");
		for (String strZipFileName : arrstr) {
			iu.addProvidedCompBmZip(strZipFileName + ZIP_SUFFIX);
		}
	}

	/**
	 * @param str
	 *            - string, which defines definitions to be expanded by param hm
	 * @param hm
	 *            - map with definitions defined in a form Key = pattern, Value = value to be replaced with
	 * @param arrstrKeys
	 *            - array with the Keys in map hm
	 * @return - the string param str with all defined patterns replaced if there are any found, the same string
	 *         otherwise
	 */
	private static String replaceDefines(String str, HashMap<String, String> hm, String[] arrstrKeys) {
		for (int i = arrstrKeys.length - 1; i >= 0; i--) {
			String strKey = arrstrKeys[i];
			String strVal = hm.get(strKey);
			if (strVal == null) {
				strVal = "";
			}
			// A null mapping removes the pattern by replacing it with an empty string. The
			// replacement is literal text, not a regex.
			str = str.replace(strKey, strVal);
		}
		return str;
	}

	/**
	 * Every string acceptable as definition should start with "define" key word (case insensitive). Leading and
	 * trailing spaces of a line are removed.
	 * 
	 * If there are spaces in the value part of the definition, they are replaced with comma ','
	 * 
	 * example. : define $loc com.pmi.gui$ext
	 * - hm[$loc] = com.pmi.gui$ext
	 * @param strFullPropFileName
	 *            - the prop file containing definitions to parse
	 * @return map with definitions contained within @param strFullPropFileName
	 * @throws IOException
	 */
	public static HashMap<String, String> parsePreprocessorDefines(String strFullPropFileName) throws IOException {

		HashMap<String, String> hm = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(strFullPropFileName));) {
			String str = reader.readLine();
			// extract all the defined keys and values
			while (str != null) {
				str = str.trim();
				// Keys are "$" followed by letters, digits, "_" or "-"; exactly one whitespace
				// character must separate "define", the key and the value. The match ignores case.
				Pattern p = Pattern
						.compile("^define\\s(\\$[-_\\d\\w]+)\\s(.*)$", Pattern.CASE_INSENSITIVE);
				Matcher matcher = p.matcher(str);

				// if an occurrence if a pattern was found in the given string...
				if (matcher.matches()) {
					String strKey = matcher.group(1);
					String strVal = matcher.group(2);
					// Inner spaces become commas so the value has the same shape as a comma list,
					// e.g. "a b" becomes "a,b". Multiple spaces give empty items.
					strVal = strVal.trim().replace(' ', ',');
					hm.put(strKey, strVal);
				}
				str = reader.readLine();
			}
		}
		return hm;
	}

	/**
	 * collects the components provided for the product with key @param strProductKey from the properties prop
	 * 
	 * @param strProductKey
	 *            - product key, optionally ending with ".prop"
	 * @param prop
	 *            - properties to read the product's panels and children from
	 * @param iu
	 *            - downloaded unit, which is augmented with its provided build module zips
	 * @return properties with the collected components
	 * @throws IOException
	 */
	public static Properties addProvidedComponentsFromImage(String strProductKey, Properties prop, IU iu)
			throws IOException {

		Properties propComponents = new Properties();

		String strSuffix = ".prop";
		String strProductKeyPrefix = strProductKey;
		String strChildKey = strProductKeyPrefix + CHILDREN_SUFFIX;

		// A trailing ".prop" is dropped, so "x.prop" and "x" read the same "x/panels" and
		// "x/children" keys.
		if (strProductKey.endsWith(strSuffix)) {
			strProductKeyPrefix = strProductKey.substring(0, strProductKey.length() - strSuffix.length());
			strChildKey = strProductKeyPrefix + CHILDREN_SUFFIX;
		}

		String strPanelsPropKey = strProductKeyPrefix + "/panels";
		String strKeys = prop.getProperty(strPanelsPropKey);
		// Panels are collected even when the product has no children entry.
		addPanelsProps(strKeys, strPanelsPropKey, prop, propComponents);

		strKeys  = prop.getProperty(strChildKey);
		if (strKeys == null) {
			return propComponents;
		}
		String strBmsPropName = "/bms";
		// strKeys contains the directory names separated by commas
		String[] arrstrKeys = strKeys.split(",");
		String strChildrenKey;
		String strPropsKey;

		String strBuildModulesTrimmed = "";
		for (String strKey : arrstrKeys) {
			strChildrenKey = strProductKeyPrefix + '/' + strKey + CHILDREN_SUFFIX;
			strPropsKey = strProductKeyPrefix + '/' + strKey + PROPS_SUFFIX;
			addPropsFromImage(strPropsKey, strKey, prop, propComponents, "comps/");

			RepoManUtils.log("PropProcessor.addProvidedComponentsFromImage()" + "strKey = " + strKey);
			String strBuildModules = prop.getProperty(strChildrenKey);
			String strKeyBms = "comps/" + strKey + strBmsPropName;
			RepoManUtils.log("PropProcessor.addProvidedComponentsFromImage()" + "strKeyBms = " + strKeyBms);
			if (strBuildModules != null) {
				// This trimmed value is never reset inside the loop, but the null check on the
				// next line keeps a stale value from earlier children from being used.
				strBuildModulesTrimmed = strBuildModules.trim();
			}
			if (strBuildModules != null && !"".equals(strBuildModulesTrimmed)) {
				// The untrimmed list is stored and split, so spaces around commas end up in the
				// zip names.
				propComponents.put(strKeyBms, strBuildModules);
				RepoManUtils.log("PropProcessor.addProvidedComponentsFromImage()" + "strBuildModules = "
						+ strBuildModules);
				String[] arrstrBuildModules = strBuildModules.split(",");

				for (String strBuildModule : arrstrBuildModules) {
					iu.addProvidedCompBmZip(strBuildModule + ZIP_SUFFIX);
				}
			}
		}
		return propComponents;
	}

	private static void addPanelsProps(String strKeys, String strPanelsPropKey, Properties prop,
			Properties propComponents) {
		if (strKeys == null) {
			return;
		}
		// strKeys contains the panel names separated by commas
		String[] arrstrKeys = strKeys.split(",");
		RepoManUtils.log("PropProcessor.addPanelsProps()" + "strKeys = " + strKeys);
		for (String strPanelName : arrstrKeys) {
			String strPanelPropsKey = strPanelsPropKey + '/' + strPanelName + PROPS_SUFFIX;
			RepoManUtils.log("PropProcessor.addPanelsProps()" + "strPanelPropsKey = " + strPanelPropsKey);
			addPropsFromImage(strPanelPropsKey, strPanelName, prop, propComponents, "panels/");
		}
	}

	private static void addPropsFromImage(String strPropsKey, String strKey, Properties prop, Properties propComponents,
			String strPrefix) {
		RepoManUtils.log("PropProcessor.addJarsProps()");
		String strPropsVal  = prop.getProperty(strPropsKey);
		if(strPropsVal == null){
			return;
		}
		String[] arrstrKeys = strPropsVal.split(",");
		RepoManUtils.log("PropProcessor.addJarsProps(" + "strPropsKey = " + strPropsKey
				+ " strKey = " + strKey + " strPropsVal = " + strPropsVal);
		String strCompsKey;
		for (String strKeyVal : arrstrKeys) {
			String strProperty = prop.getProperty(strPropsKey + '/' + strKeyVal);
			strCompsKey = strPrefix + strKey + '/' + strKeyVal;
			RepoManUtils.log("PropProcessor.addJarsProps()" + "strCompsKey = " + strCompsKey + " = "
					+ strProperty);
			// Properties.put rejects null, so a listed entry without a "<propsKey>/<name>"
			// property in prop is skipped.
			if (strProperty == null) {
				continue;
			}
			propComponents.put(strCompsKey, strProperty);
		}

	}

}
