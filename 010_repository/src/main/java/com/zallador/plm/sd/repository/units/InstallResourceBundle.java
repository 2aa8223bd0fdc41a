/*
 * Pairs a resource name with a file through plain getters and setters. Both start null after the
 * no-argument constructor, and neither setter checks its argument.
 */
package com.zallador.plm.sd.repository.units;

import java.io.File;

public class InstallResourceBundle {

	private String m_strResourceName;
	private File m_fileResource;

	public InstallResourceBundle() {
		super();
	}

	public String getResourceName() {
		return m_strResourceName;
	}

	public void setResourceName(String resourceName) {
		m_strResourceName = resourceName;
	}

	public File getResourceFile() {
		return m_fileResource;
	}

	public void setResourceFile(File resourceFile) {
		m_fileResource = resourceFile;
	}

}
