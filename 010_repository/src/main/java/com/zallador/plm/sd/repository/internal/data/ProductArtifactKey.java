/*
 * Artifact key made of a classifier, an id and a version, fixed at construction either directly or
 * by copying another IArtifactKey. Equality is checked against any IArtifactKey on all three
 * parts, and hashCode mixes the same three.
 */
package com.zallador.plm.sd.repository.internal.data;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * ProductArtifactKey.
 */
public class ProductArtifactKey implements IArtifactKey {

  private String m_strId;
  private String m_strClassifier;
  private Version m_objVersion;

  /**
   * ProductArtifactKey.
   */
  public ProductArtifactKey(String id, String classifier, Version version) {
    m_strId = id;
    m_strClassifier = classifier;
    m_objVersion = version;
  }

  /**
   * ProductArtifactKey.
   */
  public ProductArtifactKey(IArtifactKey artifactKey) {
    m_strClassifier = artifactKey.getClassifier();
    m_strId = artifactKey.getId();
    m_objVersion = artifactKey.getVersion();
  }

  @Override
  public String getClassifier() {
    return m_strClassifier;
  }

  @Override
  public Version getVersion() {
    return m_objVersion;
  }

  /**
   * Computed as (idHash * 17 + versionHash) * 17 + classifierHash, so all three fields must be
   * non-null.
   */
  @Override
  public int hashCode() {
    int iHashCode = m_strId.hashCode();
    iHashCode = iHashCode * 17 + m_objVersion.hashCode();
    iHashCode = iHashCode * 17 + m_strClassifier.hashCode();
    return iHashCode;
  }

  @Override
  public String toString() {
    return m_strClassifier + "_" + m_strId + "_" + getVersion();
  }

  /**
   * Calls the other key's getters first, so that key's id, version and classifier must be
   * non-null.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof IArtifactKey)) {
      return false;
    }

    IArtifactKey key = (IArtifactKey) obj;
    return key.getId().equals(m_strId) && key.getVersion().equals(getVersion())
        && key.getClassifier().equals(m_strClassifier);
  }

  @Override
  public String getId() {
    return m_strId;
  }

  /**
   * Comma-separated form: classifier osgi.bundle, id org.foo and version 1.0.0 give
   * osgi.bundle,org.foo,1.0.0, while toString uses underscores instead.
   */
  public String toExternalForm() {
    return m_strClassifier + "," + m_strId + "," + getVersion();
  }
}
