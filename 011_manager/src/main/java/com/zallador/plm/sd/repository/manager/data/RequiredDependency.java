/*
 * Describes a requirement on another unit by name and version range, with an optional flag and a
 * filter. getElementProperties turns it into attribute values for a p2 required entry.
 */
package com.zallador.plm.sd.repository.manager.data;

import java.util.HashMap;
import java.util.Map;

public class RequiredDependency {

	private String iuName;
	private String range;
	private boolean optional;
	private String filter;
	
	public String getIuName() {
		return iuName;
	}

	public void setIuName(String iuName) {
		this.iuName = iuName;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public RequiredDependency(String iuName, String range) {
		this(iuName, range, false);
	}

	public RequiredDependency(String iuName, String range, boolean optional) {
		this(iuName, range, optional, null);
	}
	
	public RequiredDependency(String iuName, String range, boolean optional, String filter) {
		this.iuName = iuName;
		this.range = range;
		this.optional = optional;
		this.filter = filter;
	}

	/**
	 * The namespace is fixed to the p2 unit namespace, and "optional" is added only when true. The
	 * filter is not included, and a null name or range is stored as a null value.
	 */
	public Map<String, String> getElementProperties() {
		Map<String, String> properties = new HashMap<>();
		properties.put("namespace", "org.eclipse.equinox.p2.iu");
		properties.put("name", getIuName());
		properties.put("range", getRange());
		if (isOptional()) {
			properties.put("optional", "true");
		}
		return properties;
	}

	public String getFilter() {
		return filter;
	}
	
	@Override
	public String toString() {
		// The filter is not part of this text, so two dependencies differing only by filter print
		// the same.
		return "RequiredDependency [m_strIuName=" + iuName + ", m_strRange=" + range + ", optional=" + optional + "]";
	}
	
}
