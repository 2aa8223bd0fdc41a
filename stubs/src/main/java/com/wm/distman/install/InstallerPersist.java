package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the installer framework's InstallerPersist: the settings the installer keeps for
 * an installation, in one properties file. Values set by plug-ins are stored as
 * "persist.&lt;scope&gt;.&lt;key&gt;", a product's configuration (e.g. its registered start and
 * stop commands) as "product.&lt;product&gt;.&lt;key&gt;".
 */
public class InstallerPersist {

	private static final String PERSIST = "persist.";
	private static final String PRODUCT = "product.";

	private final File file;

	public InstallerPersist(File file) {
		this.file = file;
	}

	/** Stores a value under the key in the given scope; a null value removes the key. */
	public synchronized void setPersist(long scope, String key, String value) throws InstallerPersistException {
		setPersist(PERSIST + scope + "." + key, value);
	}

	/** @return the configuration stored for the product (empty when it has none) */
	public synchronized Properties getProductConfiguration(String product) throws InstallerPersistException {
		Properties result = new Properties();
		String prefix = PRODUCT + product + ".";
		Properties props = load();
		for (String name : props.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				result.setProperty(name.substring(prefix.length()), props.getProperty(name));
			}
		}
		return result;
	}

	/** Sets one configuration value of the product; a null value removes it. */
	public synchronized void setProductConfiguration(String product, String key, String value) throws InstallerPersistException {
		setPersist(PRODUCT + product + "." + key, value);
	}

	/** Removes the whole configuration of the product. */
	public synchronized void removeProductConfiguration(String product) throws InstallerPersistException {
		Properties props = load();
		props.keySet().removeIf(k -> ((String) k).startsWith(PRODUCT + product + "."));
		store(props);
	}

	private void setPersist(String name, String value) throws InstallerPersistException {
		Properties props = load();
		if (value == null) {
			props.remove(name);
		} else {
			props.setProperty(name, value);
		}
		store(props);
	}

	private Properties load() throws InstallerPersistException {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new InstallerPersistException("Cannot read " + file, e);
			}
		}
		return props;
	}

	private void store(Properties props) throws InstallerPersistException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "installer settings");
		} catch (IOException e) {
			throw new InstallerPersistException("Cannot write " + file, e);
		}
	}
}
