/*
 * Identifies an artifact by id, classifier, version and subdirectory; equals and hashCode both use
 * all four fields, so keys can serve as map or set entries. The two string forms leave out the
 * subdirectory, and the class has no setters.
 */
package com.zallador.plm.sd.repository.manager.data;

public class ArtifactKey {

	private String	m_strId;
	private String	m_strClassifier;
	private String	m_strVersion;
	private String	m_strSubDir	= "";

	public ArtifactKey(String id, String classifier, String version) {
		this(id, classifier, version, null);
	}

	public ArtifactKey(String id, String classifier, String version, String subDir) {

		m_strId = id;
		m_strClassifier = classifier;
		m_strVersion = version;
		// A null subdirectory becomes the empty string, so equals and hashCode can call methods on
		// it; a key built with the three-argument constructor equals one given an explicit empty
		// subdirectory.
		m_strSubDir = (subDir == null ? "" : subDir);
	}

	public ArtifactKey(ArtifactKey artifactKey) {
		this(artifactKey.getId(), artifactKey.getClassifier(), artifactKey.getVersion(), artifactKey.getSubdir());
	}

	public String getClassifier() {

		return m_strClassifier;
	}

	public String getVersion() {

		return m_strVersion;
	}

	public String getSubdir() {

		return m_strSubDir;
	}

	/**
	 * Uses multiplier 17 over the same four fields that equals compares, so equal keys hash alike;
	 * id, version and classifier must be non-null here.
	 */
	public int hashCode() {
		int iHashCode = m_strId.hashCode();
		iHashCode = 17 * iHashCode + m_strVersion.hashCode();
		iHashCode = 17 * iHashCode + m_strClassifier.hashCode();
		iHashCode = 17 * iHashCode + m_strSubDir.hashCode();

		return iHashCode;
	}

	/**
	 * Example: classifier "jar", id "core", version "1.0" gives "jar_core_1.0"; keys that differ
	 * only in subdirectory print the same.
	 */
	public String toString() {
		return m_strClassifier + "_" + m_strId + "_" + getVersion();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ArtifactKey))
			return false;
		ArtifactKey key = (ArtifactKey) obj;
		return (key.getId().equals(m_strId) && key.getVersion().equals(getVersion()) && key.getClassifier().equals(m_strClassifier) && key
				.getSubdir().equals(m_strSubDir));
	}

	public String getId() {

		return m_strId;
	}

	public String toExternalForm() {

		return m_strClassifier + "," + m_strId + "," + getVersion();
	}
}
