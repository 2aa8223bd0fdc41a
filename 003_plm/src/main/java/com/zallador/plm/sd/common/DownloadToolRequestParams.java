/*
 * Holds the query parameters and the target URI for a DownloadTool request; the constructor
 * preloads default parameters, and the setters add or overwrite single keys.
 * DownloadTool(DownloadToolRequestParams) takes only the location, and setRequestParams copies the
 * parameters. A PlainRepositoryHelper is built from the location the constructor receives.
 */
package com.zallador.plm.sd.common;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownloadToolRequestParams
{
  private Map<String, String> parameters;
  private URI location;
  private PlainRepositoryHelper type;
  private String platform;
  
  public DownloadToolRequestParams (URI location)
  {
    super();
    parameters = new HashMap<String, String>();
    Utils.notNull (location, "location");
    this.location = location;
    
    // Defaults that callers can overwrite through setParameter with the same key.
    parameters.put ("locale", "en_US");
    parameters.put ("encryption", "Domestic");
    parameters.put ("compressProp", "true");
    parameters.put ("file", "install.prop");
    initLocation();
  }
  private void initLocation()
  {
    type = new PlainRepositoryHelper (location);
  }
  public void setBuildNumber (String buildNo)
  {
    parameters.put ("buildNo", buildNo);
  }

  public void setUserName (String username)
  {
    // Lowercasing with a fixed locale gives the same result on any default locale; for example,
    // "Admin" is sent as "admin".
    parameters.put ("str1", username.toLowerCase (Locale.ENGLISH));
  }

  public void setUserPassword (String encodedPassword)
  {
    parameters.put ("str2", encodedPassword);
  }
  public void setPlatform (String platform)
  {
    this.platform = platform;
    // A null platform is stored as a null value, which DownloadTool's encoder skips, so no
    // platform parameter is sent.
    parameters.put ("platform", platform != null ? platform.toUpperCase(Locale.US) : null);
  }

  public void setIsCredentialsCheckOnly (boolean isCheckOnly)
  {
    parameters.put ("credential_check_only", isCheckOnly ? "1" : "0");
  }

  public void setParameter (String key, String value)
  {
    parameters.put (key, value);
  }

  public URI getLocation()
  {
    return location;
  }

  public void setLocation (URI location)
  {
    this.location = location;
  }

  public PlainRepositoryHelper getLocationInfo()
  {
    return type;
  }

  public Map<String, String> getParameters()
  {
    // Callers get a read-only view, so changes must go through the setters.
    return Collections.unmodifiableMap (parameters);
  }

  public String getPlatform()
  {
    return platform;
  }
}
