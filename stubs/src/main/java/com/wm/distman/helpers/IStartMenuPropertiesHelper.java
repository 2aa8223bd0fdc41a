package com.wm.distman.helpers;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the installer framework's IStartMenuPropertiesHelper: creates the start menu items
 * of products in the start menu folder (its implementation is the installer's).
 */
public interface IStartMenuPropertiesHelper {

	void setStartMenuFolder(String folder);

	/** Creates the start menu items that each product's JSON text (by product id) describes. */
	void createStartMenuItemsFromJson(Map<String, String> productItems) throws IOException;
}
