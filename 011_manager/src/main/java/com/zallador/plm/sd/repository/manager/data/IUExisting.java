/*
 * Builds a unit from a p2 unit XML element rather than from a properties file. It copies the
 * element's properties except a fixed excluded set, records bms and allBMS values through
 * PropProcessor, turns required elements into dependencies, sets name and version, and derives a
 * prop file path under the sandbox data. It then scans the sandbox repository for p2
 * sub-repositories. Because the protected base constructor skips init, the platform stays at its
 * default and no provideFeatures are parsed.
 */
package com.zallador.plm.sd.repository.manager.data;

import com.zallador.plm.sd.repository.manager.utils.PropProcessor;
import com.zallador.plm.sd.repository.manager.utils.RepoManUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is for wrapping an existing in data OSGi Bundle (product).
 *
 */
public class IUExisting extends IU {

	// properties that are not copied from the unit element
	enum ExcludedProperties { 
		collidingIus("collidingIus"), 
		com_zallador_target("com.zallador.target"), 
		org_eclipse_equinox_p2_description("org.eclipse.equinox.p2.description"), 
		org_eclipse_equinox_p2_name("org.eclipse.equinox.p2.name"); 
		
		private String value; 
		ExcludedProperties(String value) { 
			this.value = value; 
		} 
		
		 /**
		  * Matches against each constant's stored value rather than its name, so
		  * "com.zallador.target" is excluded even though the constant is spelled
		  * com_zallador_target.
		  */
		 public static boolean contains(String value) { 
		        ExcludedProperties[] allValues = values(); 
		        for (int i = 0; i < allValues.length; i++) { 
		            if (allValues[i].value.equals(value)) { 
		                return true; 
		            } 
		        } 
		        
		        return false; 
		    } 
	}

	// repository directory inside the sandbox data
	private String sandboxRepositoryDir;

	public IUExisting(Element unitElement, String sandboxData) {
		String name = unitElement.getAttribute("id");
		String version = unitElement.getAttribute("version");

		NodeList propertiesNodes = unitElement.getElementsByTagName("property");
		for (int i = 0; i < propertiesNodes.getLength(); i++) {
			Element property = (Element) propertiesNodes.item(i);
			String propName = property.getAttribute("name");
			String propValue = property.getAttribute("value");

			// excluded properties are not added here
			if(!ExcludedProperties.contains(propName)) { 
				addProperty(propName, propValue);

				// Only names ending in "/bms" or "allBMS" contribute build-module zips, which
				// addP2Subdirs later walks.
				if (propName.endsWith("/bms") || propName.endsWith("allBMS")) {
					PropProcessor.addProvidedCompBmZips(propValue, this);
				}
			}
		}

		// The provided-feature set is empty here, so addRequiredDependency filters nothing and
		// every required element is kept.
		fillRequired(unitElement);

		setName(name);
		setVersion(version);

		// getBuildName reads the copied _BMV property; for example, sandbox "/sb", _BMV "B_1" and
		// name "X" give "/sb/e2ei/11/B_1/products/X".
		Path fullPropFilePath = Paths.get(sandboxData, "e2ei", "11", getBuildName(), "products", getName());
		m_strFullPropFileName = fullPropFilePath.toString();

		this.sandboxRepositoryDir = sandboxData + File.separator + "repository";
		// Must run after the repository dir is set and the bms zips have been collected, because
		// it reads both.
		addP2Subdirs();

		//TODO: explore if it should be set to true at this point. 
		this.isExists = true;
	}

	/**
	 * getElementsByTagName matches all descendants, so nested required elements count too. A
	 * missing optional attribute reads as "", which parseBoolean treats as false, and the filter
	 * is the text of the first filter element's first child.
	 */
	private void fillRequired(Element unitElement) {
		NodeList propertiesNodes = unitElement.getElementsByTagName("required");
		for (int i = 0; i < propertiesNodes.getLength(); i++) {
			Element requiredElement = (Element) propertiesNodes.item(i);
			String requiredName = requiredElement.getAttribute("name");
			String requiredRange = requiredElement.getAttribute("range");
			String requiredOptional = requiredElement.getAttribute("optional");

			String requiredFilter = null;
			NodeList filterNodes = requiredElement.getElementsByTagName("filter");
			if (filterNodes != null && filterNodes.getLength() > 0) {
				Element filterElement = (Element) filterNodes.item(0);
				NodeList filters = filterElement.getChildNodes();
				if (filters != null && filters.getLength() > 0)
					requiredFilter = filters.item(0).getTextContent();
			}

			addRequiredDependency(requiredName, 
							 requiredRange, 
							 Boolean.parseBoolean(requiredOptional),
							 requiredFilter);
		}
	}

	private void addP2Subdirs() {

		ArrayList<String> allBuildModules = getProvidedCompBmZips();
		for (String bmDir : allBuildModules) {
			// The last four characters are cut, so entries are expected to end in ".zip";
			// "comp.zip" at version "1.0" gives directory "comp_1.0".
			bmDir = bmDir.substring(0, bmDir.length() - ".zip".length());
			File buildModuleDir = new File(this.sandboxRepositoryDir, bmDir + "_" + getVersion());
			if (buildModuleDir.exists()) {
				// Each content.xml or content.jar marks its parent directory as a local
				// sub-repository; the set stores a directory holding both files only once.
				List<File> lstFileSearch = RepoManUtils.recourseDirFileSearch(".*\\/content\\.(xml|jar)",
						buildModuleDir);
				for (File f : lstFileSearch) {
					String strSubRepoDir = f.getParentFile().getAbsolutePath();
					RepoManUtils.log("IUExisting.addAllSubdirs() Adding SubRepoDir: " + strSubRepoDir);
					addLocalSubRepo(strSubRepoDir);
				}
			}
		}
	}
}
