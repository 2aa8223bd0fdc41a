package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Stand-in for the installer framework's InstallerProductProps: the product properties the
 * installer knows, keyed by canonical product id ("e2ei/11/&lt;build&gt;/&lt;group&gt;/&lt;product&gt;")
 * as in install.prop: "&lt;id&gt;/children" and "&lt;id&gt;/props/&lt;name&gt;". The installed products
 * are the prop files in install/products of the installation.
 */
public class InstallerProductProps {

	private final Properties props = new Properties();

	/** Starts with no product properties. */
	public void initInstallerProductProps() {
		props.clear();
	}

	/** Adds the properties of the products installed in installDir (install/products/*.prop). */
	public void populateLocalInstallerProductProps(String installDir) {
		File[] files = new File(installDir, "install/products").listFiles((dir, name) -> name.endsWith(".prop"));
		if (files == null) {
			return;
		}
		for (File file : files) {
			Properties product = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				product.load(in);
			} catch (IOException e) {
				continue;
			}
			props.putAll(product);
		}
	}

	/** Sets the children (comma-separated) of the product or component at path. */
	public void setChildren(String path, String children) {
		props.setProperty(path + "/children", children);
	}

	/** Sets the property name of the product or component at path. */
	public void setProp(String path, String name, String value) {
		props.setProperty(path + "/props/" + name, value);
	}

	/**
	 * @return the products among candidates that the product requires (its "requiresRegexp"
	 *         property: comma-separated patterns of canonical ids), null when it requires nothing
	 */
	public String[] getTargetDependProducts(String[] candidates, String canonicalId) {
		String requires = props.getProperty(canonicalId + "/props/requiresRegexp");
		if (requires == null || requires.trim().isEmpty()) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (String regexp : requires.split(",")) {
			if (regexp.trim().isEmpty()) {
				continue;
			}
			Pattern pattern = Pattern.compile(regexp.trim());
			for (String candidate : candidates) {
				if (!candidate.equals(canonicalId) && !result.contains(candidate) && pattern.matcher(candidate).matches()) {
					result.add(candidate);
				}
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * @return the segments begin to end (inclusive; negative counts from the last, -1) of the
	 *         '/'-separated path, e.g. subPath("e2ei/11/b/g/IS", -1, -1) is "IS"
	 */
	public String subPath(String path, int begin, int end) {
		String[] segments = path.split("/");
		int from = begin < 0 ? segments.length + begin : begin;
		int to = end < 0 ? segments.length + end : end;
		return String.join("/", java.util.Arrays.copyOfRange(segments, from, to + 1));
	}

	/** @return the canonical ids of the products the properties hold (installed ones, as populated) */
	public java.util.Set<String> getLocalProductsSet() {
		java.util.Set<String> result = new java.util.TreeSet<>();
		for (String key : props.stringPropertyNames()) {
			String[] segments = key.split("/");
			if (segments.length > 5) {
				result.add(String.join("/", java.util.Arrays.copyOfRange(segments, 0, 5)));
			}
		}
		return result;
	}
}
