package com.wm.distman.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in implementation of IStartMenuPropertiesHelper: the start menu items of a product are kept
 * as its JSON description, &lt;start menu folder&gt;/&lt;product id&gt;.json.
 */
public class StartMenuPropertiesHelper implements IStartMenuPropertiesHelper {

	private String folder;

	public void setStartMenuFolder(String folder) {
		this.folder = folder;
	}

	public void createStartMenuItemsFromJson(Map<String, String> productItems) throws IOException {
		if (folder == null) {
			throw new IOException("The start menu folder is not set");
		}
		File dir = new File(folder);
		Files.createDirectories(dir.toPath());
		for (Map.Entry<String, String> items : productItems.entrySet()) {
			Files.writeString(new File(dir, items.getKey() + ".json").toPath(), items.getValue(), StandardCharsets.UTF_8);
		}
	}
}
