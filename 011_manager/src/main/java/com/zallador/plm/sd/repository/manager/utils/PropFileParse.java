package com.zallador.plm.sd.repository.manager.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PropFileParse {

	/**
	 * This is the key prefix for every suite lookup, for example "e2ei/11/" followed by a build
	 * and a group.
	 */
	private String suiteVer = "e2ei/" + "11" + '/';
	protected Properties propFile = new Properties();
	private String[] allProducts;

	/**
	 * PropFileParse over already loaded properties
	 * @param propFileFile
	 */

	public PropFileParse(Properties propFileFile) {
		// The given Properties object is kept, not copied, so later changes made by the caller
		// show up here.
		this.propFile = propFileFile;
	}

	public PropFileParse(File propFileFile) throws FileNotFoundException, IOException {
		this(RepoManUtils.loadProperties(propFileFile.getAbsolutePath()));
	}

	public PropFileParse(String propFile) throws FileNotFoundException, IOException {
		this.propFile = RepoManUtils.loadProperties(propFile);
	}

	/***
	 * getBMSProperties version
	 * @param propIU
	 * @param bmv
	 * @return
	 */
	public Properties getAllBMSProperties(String propIU, String bmv) {
		// A product matches only if it starts with the suite prefix plus bmv and ends with "/iu",
		// for example "e2ei/11/8.2.5.0.435/DES/WSSplugin".
		String[] allProducts = getAllProducts();
		Properties bmsProps = new Properties();
		if (allProducts == null) {
			RepoManUtils.log("Can't find such product");
			return bmsProps;
		}
		String iu;
		// A trailing ".prop" is removed so that "WSSplugin.prop" and "WSSplugin" find the same
		// product.
		if (propIU.endsWith(".prop"))
			iu = propIU.substring(0, propIU.lastIndexOf(".prop"));
		else
			iu = propIU;
		for (String product : allProducts) {
			// Only the first matching product is read, because of the break below.
			if (product.startsWith(suiteVer + bmv) && product.endsWith('/' + iu)) {
				String[] platforms = getAllChildrens(product);
				if (platforms == null) {
					return bmsProps;
				}
				for (String platform : platforms) {
					String[] allBMS = getAllBms(product, platform);
					if (allBMS != null) {
						for (String bms : allBMS) {
							Properties bmsProp = getBmsProperties(product, platform, bms);
							// When two BMS entries give the same key, the later platform or BMS
							// replaces the earlier value.
							bmsProps.putAll(bmsProp);
						}
					}
				}
				break;
			}
		}
		return bmsProps;
	}
	
	/**
	 * Retrieve all Jar properties for product and load it in Properties object
	 * @param propIU
	 * @param bmv
	 * @return
	 */
	public Properties getAllJarProperties(String propIU, String bmv) {
		String[] allProducts = getAllProducts();
		Properties pltJarProps = new Properties();
		if (allProducts == null) {
			RepoManUtils.log("Can't find jar properties");
			return pltJarProps;
		}
		String prop;
		if (propIU.endsWith(".prop"))
			prop = propIU.substring(0, propIU.lastIndexOf(".prop"));
		else
			prop = propIU;
		for (String product : allProducts) {
			if (product.startsWith(suiteVer + bmv) && product.endsWith('/' + prop)) {
				String[] platforms = getAllChildrens(product);
				if (platforms == null) {
					return pltJarProps;
				}

				for (String platform : platforms) {
					String[] allJars = getAllJarsPlatform(product, platform);
					// An empty jars value splits to the array {""}, so it is treated here as
					// having no jars.
					if (allJars != null && !(allJars.length == 1 && "".equals(allJars[0]))) {
						for (String jar : allJars) {
							Properties jarProp = getJarProperties(product, jar);
							pltJarProps.putAll(jarProp);
						}
					}
				}
				break;
			}
		}
		return pltJarProps;
	}

	/**
	 * Get list of all products from this properties file format:
	 * e2ei/11/{Build}/{Group}/{Product Name}
	 *
	 * @return - array of all products in file
	 */
	public String[] getAllProducts() {
		// The result is cached after the first non-null read; a null result is tried again on
		// every call.
		if (allProducts == null)
			allProducts = readProps("product");
		// If there is no flat "product" key, products are built by walking from builds to groups
		// to each group's children.
		if (allProducts == null) {
			List<String> tempProducts = new ArrayList<String>();
			List<String> allGroups = getAllGroups(getBuilds());
			for (String group : allGroups) {
				String[] propName = readProps(group + "/children");
				if (propName != null)
					for (String prop : propName) {
						tempProducts.add(group + '/' + prop);
					}
			}
			if (!tempProducts.isEmpty())
				allProducts = tempProducts.toArray(new String[tempProducts.size()]);
		}
		// A copy is returned so that callers cannot change the cached array.
		return allProducts == null ? null : allProducts.clone();
	}

	/***
	 * Get list of all builds.
	 * 
	 * @return
	 */
	public String[] getBuilds() {
		return readProps("e2ei/" + "11" + "/children");
	}

	/**
	 * Get list of all suite versions
	 * 
	 * @param builds
	 * @return
	 */
	public List<String> getAllGroups(String[] builds) {
		List<String> result = new ArrayList<String>();
		if (builds == null)
			return result;
		for (String build : builds) {
			String[] ch = readProps(suiteVer + build + "/children");
			if (ch != null)
				for (String child : ch) {
					// Each entry becomes a full group path such as "e2ei/11/<build>/<group>".
					result.addAll(Arrays.asList(new String[] { suiteVer + build + '/' + child }));
				}
		}
		return result;
	}

	/**
	 * Get all sub entries for product : platforms, bms, jars, etc
	 * 
	 * @param product
	 * @return
	 */
	public String[] getAllChildrens(String product) {
		String childrens = product + "/children";
		return readProps(childrens);
	}

	/**
	 * Get children of product from format: <product>/children
	 *
	 * @param prop product name (with or without '.prop')
	 * @param bmv  product build version
	 * @return children list separated by comma
	 */
	public String getChildrens(String prop, String bmv) {

		String[] products = getAllProducts();
		String[] children = null;
		StringBuilder ch = new StringBuilder();
		if (products == null) {
			RepoManUtils.log("Can't find childrens");
			return ch.toString();
		}
		String propIu;
		if (prop.endsWith(".prop"))
			propIu = prop.substring(0, prop.lastIndexOf(".prop"));
		else
			propIu = prop;
		for (String product : products) {
			if (product.startsWith(suiteVer + bmv) && product.endsWith('/' + propIu)) {
				children = readProps(product + "/children");
				break;
			}
		}
		if (children != null) {
			// The values are joined with commas and no trailing comma, so "a,b" goes back out as
			// "a,b"; a missing key gives "".
			int len = children.length;
			for (int i = 0; i < len; i++) {
				ch.append(children[i]);
				if (i != len - 1)
					ch.append(',');
			}
		}
		String strRet = ch.toString();

		return strRet;
	}

	/**
	 * Get list of children and return as properties format children: []
	 * 
	 * @param prop
	 * @param productVer
	 * @return
	 */
	public Properties getChildrenProps(String prop, String productVer) {
		Properties props = new Properties();
		String childrens = getChildrens(prop, productVer);
		// The key "children" is always set, and its value is "" when nothing matches.
		props.put("children", childrens);
		return props;
	}

	/**
	 * Get list of jars for product from format: <product>/jars
	 *
	 * @param propIU
	 * @param bmv
	 * @return jars separated by comma
	 */
	public String getAllJars(String propIU, String bmv) {
		String[] products = getAllProducts();
		String[] allJars = null;
		StringBuilder jars = new StringBuilder();
		if (products == null) {
			RepoManUtils.log("Can't find product " + propIU + ' ' + bmv);
			// This returns "", the same as a found product with no jars key, so the two cases
			// cannot be told apart.
			return "";
		}
		String prop;
		if (propIU.endsWith(".prop"))
			prop = propIU.substring(0, propIU.lastIndexOf(".prop"));
		else
			prop = propIU;
		for (String product : products) {
			if (product.startsWith(suiteVer + bmv) && product.endsWith('/' + prop)) {
				allJars = getAllJars(product);
				break;
			}
		}
		if (allJars != null) {
			int len = allJars.length;
			for (int i = 0; i < len; i++) {
				jars.append(allJars[i]);
				if (i != len - 1)
					jars.append(',');
			}
		}
		return jars.toString();
	}

	/**
	 * Get jars for platform in product in format : <product>/<platform>/props/jars
	 *
	 * @param product
	 * @param platform
	 * @return
	 */
	private String[] getAllJarsPlatform(String product, String platform) {
		String jarsLine = product + '/' + platform + "/props/" + "jars";
		return readProps(jarsLine);
	}

	/**
	 * Get all Jars for product in format : product/jars
	 * 
	 * @param propIU
	 * @return
	 */
	private String[] getAllJars(String propIU) {
		String jarsLine = propIU + "/jars";
		return readProps(jarsLine);
	}

	/**
	 * Get BMS list for platform in product in format: <product>/<platform>/children
	 *
	 * @param product
	 * @param platform
	 * @return
	 */
	private String[] getAllBms(String product, String platform) {
		String bmsLine = product + '/' + platform + "/children";
		return readProps(bmsLine);
	}

	/**
	 * Get properties for jar file in product in format:
	 * <product>/jars/<jar name>/props<br>
	 * We return convinient Property file for further processing
	 *
	 * @param product
	 * @param jar
	 * @return
	 */
	private Properties getJarProperties(String product, String jar) {
		Properties jarProps = new Properties();
		String jarPropsLine = product + "/jars/" + jar + "/props";
		String[] props = readProps(jarPropsLine);
		if (props == null) {
			RepoManUtils.log(
					"PropFileParse.getJarProperties MISSING PRODUCT's JAR PROPs product = " + product + " jar = " + jar);
			return jarProps;
		}
		StringBuilder sb = new StringBuilder();

		for (String prop : props) {
			// Values are stored as returned by getProperty; Properties.put throws
			// NullPointerException if a listed prop has no value.
			String property = propFile.getProperty(jarPropsLine + '/' + prop);
			jarProps.put("comps/" + jar + '/' + "jars/props/" + prop, property);
			// This props list, unlike getChildrens, ends with a trailing comma, for example
			// "a,b,".
			sb.append(prop + ',');
		}
		jarProps.put("comps/" + jar + '/' + "jars" + '/' + "props", sb.toString());

		return jarProps;
	}
	
	/**
	 * Load all BMS properties from part of prop file "product/platform/bms/props"
	 * Result: map of properties with keys
	 *  comps/<platform>/bms/<bms>/<prop>
	 *  comps/<platform>/bms/<bms>/props (list of the props separated by comma)
	 * @param product
	 * @param platform
	 * @param bms
	 * @return
	 */
	private Properties getBmsProperties(String product, String platform, String bms) {
		Properties propBms = new Properties();
		String strBmsPropKey = product + '/' + platform + '/' + bms + '/' + "props";
		String[] arrProps = readProps(strBmsPropKey);
		if (arrProps == null) {
			return propBms;
		}
		StringBuilder sb = new StringBuilder();

		for (String strPprop : arrProps) {
			// A listed prop with no value gives null here, and put then throws
			// NullPointerException.
			String property = propFile.getProperty(strBmsPropKey + '/' + strPprop);
			propBms.put("comps" + '/' + platform + '/' + "bms"+ '/' + bms + '/' + strPprop,
					property);
			sb.append(strPprop + ',');
		}
		propBms.put("comps" + '/' + platform  + '/' + "bms" + '/' + bms + '/' + "props",
				sb.toString());
		return propBms;
	}
	
	/**
	 * Return values from propFile file between ',' signs<br>
	 * For example:<br>
	 * Prop file format:<br>
	 * line=a,b,c,d<br>
	 * in return we will have String[] {"a","b","c","d"} <br>
	 *
	 * @param line
	 * @return null if the key is missing
	 */
	private String[] readProps(String line) {
		String value = propFile.getProperty(line);
		if (value == null)
			return null;
		// String.split drops trailing empty strings, so "a,b," gives {"a","b"}, while "" gives
		// {""}.
		return value.split(",");
	}

	/**
	 * @param args - property file name
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		// Exactly one argument, the properties file path, is required; otherwise the program exits
		// with 1.
		if (args.length != 1) {
			RepoManUtils.log("Pass property file as argument");
			System.exit(1);
		}
		PropFileParse pfp = new PropFileParse(args[0]);
		String[] allProducts = pfp.getAllProducts();
		RepoManUtils.log("PropFileParse.main() All products in file: " + args[0]);
		// If getAllProducts returns null, this loop throws NullPointerException.
		for (String string : allProducts) {
			RepoManUtils.log(string);
		}
		RepoManUtils.log("getAllJARS for WSS_8.2.5.0.435");
		String[] allJars = pfp.getAllJars("e2ei/11/WSS_8.2.5.0.435/DES/WSSplugin");
		for (String jars : allJars) {
			RepoManUtils.log(jars);
		}
		RepoManUtils.log("getAllPlatforms for WSS_8.2.5.0.435");
		String[] allBms = pfp.getAllChildrens("e2ei/11/WSS_8.2.5.0.435/DES/WSSplugin");
		for (String bms : allBms) {
			RepoManUtils.log(bms);
		}
		/**
		 * BMS properties
		 */
		RepoManUtils.log("getAllBMSProperties for WSSplugin");
		Properties props = pfp.getAllBMSProperties("WSSplugin", "8.2.5.0.435");

		Set keys = props.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			RepoManUtils.log("=====>" + key + '=' + props.getProperty(key));
		}

		/***
		 * Jar properties
		 */
		RepoManUtils.log("getAllJarProperties for WSSPlugin");
		Properties jarProps = pfp.getAllJarProperties("WSSplugin", "8.2.5.0.435");
		keys = jarProps.keySet();
		it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			RepoManUtils.log("=====>" + key + '=' + jarProps.getProperty(key));
		}
		/**
		 * GetChildren for product
		 */
		RepoManUtils.log("GetChildren for product CustomInstall");
		String children = pfp.getChildrens("WSSplugin", "8.2.5.0.435");
		RepoManUtils.log("=========" + children);

		/**
		 * All Jars
		 */
		RepoManUtils.log("Get all jars for product ");
		String aJars = pfp.getAllJars("WSSplugin", "8.2.5.0.435");
		RepoManUtils.log(aJars);
	}
	
	/**
	 * 
	 * @param strKey
	 * @return
	 */
	public String getProperty(String strKey) {
		return propFile.getProperty(strKey);
	}

	/**
	 * Return final properties file
	 * @return
	 */
	public Properties getProperties() {
		// The live Properties object is returned, so changes made by the caller affect this
		// parser.
		return propFile;
	}
}
