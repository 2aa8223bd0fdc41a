package com.zallador.plm.sd.repository.manager.data;

/**
 * Id and version of a unit, as read from the includes of a feature.xml.
 */
public class UnitData {

	private String m_strId;
	private String m_strVersion;

	/**
	 * Both values are stored as given; neither is checked for null.
	 */
	public UnitData(String strId, String strVersion) {

		this.m_strId = strId;
		this.m_strVersion = strVersion;
	}

	public String getId() {

		return m_strId;
	}

	public String getVersion() {

		return m_strVersion;
	}
}
