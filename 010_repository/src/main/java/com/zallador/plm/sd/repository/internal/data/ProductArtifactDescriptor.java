/*
 * p2 artifact descriptor whose property map can be filled through addProperty as well as
 * setProperty. Reads and writes of single properties are synchronized on the descriptor. A null
 * value removes the key instead of storing null. The Iterator and properties-size methods are
 * empty, so hasNext is false and next and getPropertiesSize return null.
 */
package com.zallador.plm.sd.repository.internal.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;

/**
 * ProductArtifactDescriptor.
 */
public class ProductArtifactDescriptor extends ArtifactDescriptor
    implements IData, Iterator<String> {

  public ProductArtifactDescriptor(IArtifactDescriptor base) {
    super(base);
    this.properties.putAll(base.getProperties());
  }

  public ProductArtifactDescriptor(IArtifactKey key) {
    super(key);
    // Creates the map only when the superclass left it null, so later setProperty calls have a map
    // to write into.
    if (properties == null) {
      properties = new HashMap<String, String>();
    }
  }

  @Override
  public void addProperty(String strName, String strVal) {
    setProperty(strName, strVal);
  }

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public String next() {
    return null;
  }

  @Override
  public void remove() {
  }

  @Override
  public void setPropertiesSize(String strPropertiesSize) {
  }

  @Override
  public String getPropertiesSize() {
    return null;
  }

  /**
   * Returns the inherited map itself, not a copy, so changes made through it bypass the
   * descriptor's lock.
   */
  @Override
  public synchronized Map<String, String> getProperties() {
    return properties;
  }

  public synchronized void setProperty(String key, String value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

  @Override
  public synchronized String getProperty(String key) {
    return properties.get(key);
  }

  /**
   * addProperties.
   */
  public void addProperties(Map<String, String> hmProperties) {
    properties.putAll(hmProperties);
  }

  @Override
  public String toString() {
    return "ArtifactDescriptor: '" + getArtifactKey() + "'\r\n properties = " + properties;
  }
}
