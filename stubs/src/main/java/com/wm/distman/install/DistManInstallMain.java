package com.wm.distman.install;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

/**
 * Stand-in for the installer's console installation, the program the provisioning side runs from an
 * installation's install/jars/DistMan.jar as "java -cp DistMan.jar com.wm.distman.install.DistManInstallMain
 * ... -readScript &lt;script&gt;" (other options are ignored). It installs the script's products
 * (InstallProducts, comma-separated) from its image (imageFile) into InstallDir: each product's properties
 * of the image's install.prop go to install/products/&lt;product&gt;.prop, the change is recorded in
 * install/history/history.txt and the installation repository files are dropped, so the provisioning side
 * builds them again from install/products.
 */
public class DistManInstallMain {

	public static void main(String[] args) throws IOException {
		Properties script = readScript(args);
		Path installDir = Paths.get(script.getProperty("InstallDir"));
		Properties image = new Properties();
		try (ZipFile zip = new ZipFile(script.getProperty("imageFile"));
				Reader in = new InputStreamReader(zip.getInputStream(zip.getEntry("install.prop")), StandardCharsets.UTF_8)) {
			image.load(in);
		}
		for (String product : products(script)) {
			Properties props = new Properties();
			props.setProperty("product", product);
			for (String key : image.stringPropertyNames()) {
				if (key.startsWith(product + "/")) {
					props.setProperty(key, image.getProperty(key));
				}
			}
			Path file = Files.createDirectories(installDir.resolve("install/products")).resolve(name(product) + ".prop");
			try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				props.store(out, "installed from " + script.getProperty("imageFile"));
			}
			System.out.println("Installed " + product);
		}
		history(installDir, "Installed " + script.getProperty("InstallProducts"));
		for (String file : new String[] { "p2.index", "sagMetadata.xml", "sagProducts.xml" }) {
			Files.deleteIfExists(installDir.resolve(file));
		}
	}

	/** The properties of the script named by -readScript. */
	static Properties readScript(String[] args) throws IOException {
		Properties script = new Properties();
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-readScript".equals(args[i])) {
				try (Reader in = Files.newBufferedReader(Paths.get(args[i + 1]), StandardCharsets.UTF_8)) {
					script.load(in);
				}
			}
		}
		return script;
	}

	/** The script's products, e.g. "e2ei/11/WSS_10.5.0.0.12/IS/WSSplugin". */
	static List<String> products(Properties script) {
		String list = script.getProperty("InstallProducts", "").trim();
		return list.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(list.split("\\s*,\\s*"));
	}

	/** The product's name: the last segment of its id. */
	static String name(String product) {
		return product.substring(product.lastIndexOf('/') + 1);
	}

	/** Records a change in install/history/history.txt. */
	static void history(Path installDir, String line) throws IOException {
		Path history = Files.createDirectories(installDir.resolve("install/history")).resolve("history.txt");
		Files.write(history, Collections.singletonList(new Date() + " " + line), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
