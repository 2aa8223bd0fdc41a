package com.wm.distman.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the installer's console uninstallation, the program the provisioning side runs from an
 * installation's install/jars/DistMan.jar as "java -cp DistMan.jar com.wm.distman.install.DistManUninstallMain
 * ... -readScript &lt;script&gt;" (other options are ignored). It removes the script's products
 * (InstallProducts) from InstallDir: their install/products/&lt;product&gt;.prop go, and the change is
 * recorded in install/history/history.txt.
 */
public class DistManUninstallMain {

	public static void main(String[] args) throws IOException {
		Properties script = DistManInstallMain.readScript(args);
		Path installDir = Paths.get(script.getProperty("InstallDir"));
		for (String product : DistManInstallMain.products(script)) {
			Files.deleteIfExists(installDir.resolve("install/products").resolve(DistManInstallMain.name(product) + ".prop"));
			System.out.println("Uninstalled " + product);
		}
		DistManInstallMain.history(installDir, "Uninstalled " + script.getProperty("InstallProducts"));
	}
}
