package com.zallador.install.osgi.profiles;

import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in implementation of IOSGiProfile: a profile folder with configuration/profile.properties
 * (its settings), configuration/features.properties (its installed features), bin/ (its start
 * script, which keeps the running process ID in bin/profile.pid) and logs/.
 */
class OSGiProfile implements IOSGiProfile {

	private final File dir;
	private final String name;
	private OSGiProperties properties;

	OSGiProfile(File dir, String name) throws OSGiException {
		this.dir = dir;
		this.name = name;
		File file = propertiesFile();
		properties = new OSGiProperties(file.isFile() ? read(file) : new Properties());
	}

	public String getName() {
		return name;
	}

	public File getProfileDir() {
		return dir;
	}

	public File getConfigDir() {
		return new File(dir, "configuration");
	}

	public File getBinDir() {
		return new File(dir, "bin");
	}

	public IOSGiProperties getProperties() {
		return properties;
	}

	public IOSGiProperties loadConfiguration() throws OSGiException {
		if (!propertiesFile().isFile()) {
			return null;
		}
		properties = new OSGiProperties(read(propertiesFile()));
		return properties;
	}

	public void storeConfiguration() throws OSGiException {
		write(properties.props, propertiesFile());
	}

	public boolean stop() {
		File pidFile = new File(getBinDir(), "profile.pid");
		if (!pidFile.isFile()) {
			return true;
		}
		try {
			long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
			ProcessHandle process = ProcessHandle.of(pid).orElse(null);
			if (process != null) {
				process.destroy();
				process.onExit().get(60, TimeUnit.SECONDS);
			}
			Files.delete(pidFile.toPath());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void installMainFeature(ProfileType type, String[] features, File[] artifactRepositories,
			File[] metadataRepositories) throws ToolException {
		for (File sub : new File[] { getConfigDir(), getBinDir(), new File(dir, "logs") }) {
			if (!sub.isDirectory() && !sub.mkdirs()) {
				throw new OSGiException("Cannot create " + sub);
			}
		}
		Properties installed = listInstalledFeatures(false);
		for (String feature : features) {
			installed.setProperty(feature, type.name());
		}
		write(installed, featuresFile());
	}

	public void uninstallMainFeature(ProfileType type, String[] features, File[] artifactRepositories,
			File[] metadataRepositories) throws ToolException {
		Properties installed = listInstalledFeatures(false);
		installed.keySet().removeAll(Arrays.asList(features));
		write(installed, featuresFile());
	}

	public Properties listInstalledFeatures(boolean rootsOnly) throws ToolException {
		return featuresFile().isFile() ? read(featuresFile()) : new Properties();
	}

	public void delete() throws ToolException {
		InstallerToolsFactory.getTools(null).delete(dir);
	}

	private File propertiesFile() {
		return new File(getConfigDir(), "profile.properties");
	}

	private File featuresFile() {
		return new File(getConfigDir(), "features.properties");
	}

	static Properties read(File file) throws OSGiException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			throw new OSGiException("Cannot read " + file, e);
		}
		return props;
	}

	static void write(Properties props, File file) throws OSGiException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			throw new OSGiException("Cannot write " + file, e);
		}
	}
}
