/*
 * Holds a provided unit's name and version as a value pair. Equality and hashing use both fields,
 * with nulls allowed, so sets of these collapse duplicates.
 */
package com.zallador.plm.sd.repository.manager.data;

public class ProvidedIu {

	private String m_strName;
	private String m_strVersion;

	public ProvidedIu(String strName, String strVersion) {

		this.m_strName = strName;
		this.m_strVersion = strVersion;
	}

	public String getName() {

		return m_strName;
	}

	public String getVersion() {

		return m_strVersion;
	}

	@Override
	public String toString() {

		// Example: name "a" and version "1.0" give "a_1.0"; a null field prints as "null".
		return String.format("%s_%s", m_strName, m_strVersion);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0, matching equals, where two nulls count as equal.
		result = prime * result + ((m_strName == null) ? 0 : m_strName.hashCode());
		result = prime * result + ((m_strVersion == null) ? 0 : m_strVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		ProvidedIu other = (ProvidedIu) obj;
		if (m_strName == null) {
			if (other.m_strName != null)
				return false;
		} else if (!m_strName.equals(other.m_strName))
			return false;
		if (m_strVersion == null) {
			if (other.m_strVersion != null)
				return false;
		} else if (!m_strVersion.equals(other.m_strVersion))
			return false;
		return true;
	}

}
