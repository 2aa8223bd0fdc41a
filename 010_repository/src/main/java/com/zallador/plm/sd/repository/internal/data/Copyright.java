package com.zallador.plm.sd.repository.internal.data;

import com.zallador.plm.sd.common.Utils;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.ICopyright;

/**
 * Copyright.
 */
public class Copyright implements ICopyright {
  String m_strUri;
  String m_strUrl;
  String m_strBody;

  /**
   * Copyright constructor.
   */
  public Copyright(String strUri, String strUrl) {
    m_strUri = strUri;
    m_strUrl = strUrl;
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

  /**
   * Returned as given; unlike the URI it is never parsed.
   */
  public String getUrl() {
    return m_strUrl;
  }

  @Override
  public String toString() {
    return "Copyright " + m_strUri + " , " + m_strUrl + " : " + m_strBody;
  }
}
