/*
 * Contract for metadata holders that take string name/value properties and carry a separate
 * properties-size string.
 */
package com.zallador.plm.sd.repository.internal.data;

/**
 * IData.
 */
public interface IData {
  public void addProperty(String strName, String strVal);

  public String getProperty(String strKey);

  public void setPropertiesSize(String strPropertiesSize);

  public String getPropertiesSize();
}
