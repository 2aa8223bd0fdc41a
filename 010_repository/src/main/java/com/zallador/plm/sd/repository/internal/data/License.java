/*
 * Holds a license's URI string and an optional body. getLocation parses the URI on each call and
 * returns null when it is unset or cannot be parsed, logging the failure, and getUUID always
 * returns null.
 */
package com.zallador.plm.sd.repository.internal.data;

import com.zallador.plm.sd.common.Utils;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.ILicense;

/**
 * License.
 */
public class License implements ILicense {
  String m_strUri;
  String m_strBody;

  /**
   * License constructor.
   */
  public License(String strUri, String strUrl) {
    m_strUri = strUri;
  }

  public void setBody(String body) {
    m_strBody = body;
  }

  @Override
  public String getBody() {
    return m_strBody;
  }

  @Override
  public URI getLocation() {
    if (m_strUri == null) {
      return null;
    }
    try {
      return new URI(m_strUri);
    } catch (Exception e) {
      Utils.logException(e.getMessage(), e);
    }
    return null;
  }

  public String getUUID() {
    return null;
  }

}
