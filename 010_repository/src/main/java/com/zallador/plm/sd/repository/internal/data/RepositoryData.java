/*
 * Repository-level metadata: name, type, version, description and provider are fixed at
 * construction, alongside a mutable string property map and a properties-size string.
 */
package com.zallador.plm.sd.repository.internal.data;

import java.util.HashMap;

/**
 * RepositoryData.
 */
public class RepositoryData implements IData {
  private String name;
  private String type;
  private String version;
  private String description;
  private String provider;
  private HashMap<String, String> properties = new HashMap<String, String>();
  /**
   * Starts as "0" and changes only through setPropertiesSize. addProperty does not update it, so
   * it can differ from the map's actual size.
   */
  private String propertiesSize = "0";

  /**
   * RepositoryData.
   */
  public RepositoryData(String name, String type, String version, String description,
      String provider) {
    super();
    this.name = name;
    this.type = type;
    this.version = version;
    this.description = description;
    this.provider = provider;
  }

  /**
   * A repeated name replaces the earlier value; HashMap also accepts null names and values.
   */
  @Override
  public void addProperty(String name, String val) {
    properties.put(name, val);
  }

  @Override
  public String getProperty(String name) {
    return properties.get(name);
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getVersion() {
    return version;
  }

  public String getDescription() {
    return description;
  }

  public String getProvider() {
    return provider;
  }

  /**
   * Returns the live map, so callers' changes show up in getProperty.
   */
  public HashMap<String, String> getProperties() {
    return properties;
  }

  @Override
  public void setPropertiesSize(String propertiesSize) {
    this.propertiesSize = propertiesSize;
  }

  @Override
  public String getPropertiesSize() {
    return propertiesSize;
  }
}
