package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Class that helps to manage multiple products sharing the same local and remote install directories (same installDir) .
 * Uses {@link #INSTALL_DIR} and {@link #INSTALL_DIR_MULTI_ROOT_NO} properties from IUs.
 *    
 */
public class MultiRootHelper {
	final protected static String INSTALL_DIR_MULTI_ROOT_NO = "installDirMultiRootNo";
	final protected static String INSTALL_DIR = "installDir";
	
	private Map<String, String> installDirHashTags = new HashMap<String, String>();

	private String localInstallDir;
	private boolean isChanged;

	/**
	 * Constructs a hash table where keys are different product install directories - installDir property
	 * and values a corresponding - installDirMultiRootNo:
	 * <installDir, installDirMultiRootNo>
	 * Products with the same installDir property - have the same installDirMultiRootNo
	 * 
	 * @param localInstallDirectory the local install directory, ignored as a multi-root directory
	 * @param localProducts a collection of local installed < IInstallableUnit >
	 * @param remoteProducts a collection of available products < IInstallableUnit >
	 */
	public MultiRootHelper(String localInstallDirectory, List<IInstallableUnit> localProducts, List<IInstallableUnit> remoteProducts) {

		localInstallDir = localInstallDirectory;

		//add locally installed products:
		for (final IInstallableUnit prod : localProducts) {
			final String installDir = prod.getProperty(INSTALL_DIR);
			// The local install directory itself, and blank or missing installDir values, never
			// get a multi-root number.
			if (installDir != null && !installDir.equals(localInstallDir) && !installDir.trim().isEmpty()) {

				String multiRoot = prod.getProperty(INSTALL_DIR_MULTI_ROOT_NO);
				if (multiRoot == null || multiRoot.trim().isEmpty())
					multiRoot = grabNextMultiRootNo();

				// If two local products share an installDir with different numbers, the last one
				// read wins.
				installDirHashTags.put(installDir, multiRoot);
			}
		}

		//add remote products:
		for (final IInstallableUnit prod : remoteProducts) {
			final String installDir = prod.getProperty(INSTALL_DIR);
			if (installDir != null && !installDir.equals(localInstallDir) && !installDir.trim().isEmpty()) {

				// A local product keeps its own number, so remote products with the same
				// installDir reuse it instead of getting a new one.
				String multiRoot = getMultiRootNo(installDir); //try to take multiroot no. of a locally installed product with the same installDir

				//No locally installed product with the same install dir was found, need to take next available number:
				if (multiRoot == null || multiRoot.trim().isEmpty()) {
					multiRoot = grabNextMultiRootNo();
					installDirHashTags.put(installDir, multiRoot);
				}
			}
		}
	}

	private String getMultiRootNo(String installDir) {
		return installDirHashTags.get(installDir);
	}

	/**
	 * Computes/assigns a multi-root number for the product.
	 * installDirMultiRootNo is taken from product's properties. 
	 * If undefined, than:
	 *  -(install)Dir is taken, added to a hash table if not already there and a multi-root number is generated for it.
	 *  
	 *  
	 * @param product - product whose multi-root no will be computed.
	 * @return product's multi-root number.
	 */
	public String getMultiRootNo(Product product) {

		String multiRootNo = product.getProperty(INSTALL_DIR_MULTI_ROOT_NO); //try to take multi-root no. from products properties
		DebugLog.debug("prov> getMultiRootNo()");
		// A number already set on the product is returned as is, even if empty, and the table is
		// not updated.
		if (multiRootNo != null) {
			DebugLog.debug("prov> installDirMultiRootNo == " + multiRootNo);
			return multiRootNo;
		}

		//if undefined
		String productInstallDir = product.getProperty(INSTALL_DIR);
		DebugLog.debug("prov> productInstallDir == " + productInstallDir);
		
		// Here an installDir holding only spaces is not rejected, unlike in the constructor.
		if (productInstallDir == null || productInstallDir.isEmpty() ||
			productInstallDir.equals(localInstallDir)) {
			return null;
		}

		// The number is written into the unit's own property map, so later reads of this product
		// return it directly.
		Map<String, String> productProperties = product.getUnit().getProperties(); //the unit's own properties are modified

		//try to find multi-root no. assigned already to products with the same dir:
		multiRootNo = getMultiRootNo(productInstallDir);

		if (multiRootNo == null) {
			multiRootNo = grabNextMultiRootNo();
			installDirHashTags.put(productInstallDir, multiRootNo);
		}

		productProperties.put(INSTALL_DIR_MULTI_ROOT_NO, multiRootNo);
		DebugLog.debug("prov> getMultiRootNo returned multiRootNo: " + multiRootNo);

		return multiRootNo;

	}

	/**
	 * Finds next available multi-root num starting from 2 and increasing...
	 */
	protected String grabNextMultiRootNo() {
		DebugLog.debug("prov> grabNextMultiRootNo()");

		List<Integer> tags = new ArrayList<Integer>();
		// Every stored value must parse as an integer, or Integer.valueOf throws
		// NumberFormatException; this includes numbers read from local product properties.
		for (final String tag : installDirHashTags.values()) {
			tags.add(Integer.valueOf(tag));
		}

		Collections.sort(tags);

		// Numbering starts at 2; with no tags, or none of 2, the first gap found is 2. Example:
		// taken {2,3,5} gives 4, {3,4} gives 2, {2,3} gives 4.
		Integer free = 2;
		for (final Integer taken : tags) {
			if (Integer.valueOf(free) < Integer.valueOf(taken)) { //if there is a hole...
				return String.valueOf(free);
			}
			// Duplicate values are harmless: free just becomes taken + 1 again.
			free = taken + 1;
		}

		DebugLog.debug("prov> grabNextMultiRootNo == " + free);
		return String.valueOf(free);
	}

	public void setChanges(boolean isChanged) {
		this.isChanged = isChanged;
	}

	public boolean isChanged() {
		return isChanged;
	}
}
