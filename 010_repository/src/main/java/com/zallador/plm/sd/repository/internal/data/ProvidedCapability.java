/*
 * Capability a unit provides, given by a name within a namespace at a version, all set once by the
 * constructor. Equality is not overridden, so two instances with the same three values remain
 * distinct objects. getProperties returns the m_properties field as it stands.
 */
package com.zallador.plm.sd.repository.internal.data;

import java.util.Map;

import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * ProvidedCapability.
 */
public class ProvidedCapability implements IProvidedCapability {

  String m_strName;
  String m_strNamespace;
  Version m_objVersion;
  Map<String, Object> m_properties;

  /**
   * ProvidedCapability.
   */
  public ProvidedCapability(String strName, String strNamespace, Version version) {
    m_strName = strName;
    m_strNamespace = strNamespace;
    m_objVersion = version;
  }

  @Override
  public String getName() {
    return m_strName;
  }

  @Override
  public String getNamespace() {
    return m_strNamespace;
  }

  @Override
  public Version getVersion() {
    return m_objVersion;
  }

  public Map<String, Object> getProperties() {
    return m_properties;
  }
}
