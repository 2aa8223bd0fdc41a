package com.zallador.plm.sd.repository.internal.data;

import com.zallador.plm.sd.repository.units.IJarInfo;

/**
 * JarInfo.
 */
public class JarInfo implements IJarInfo {

  private long timestamp;
  private String jarVersion;
  private long size;
  private String type;
  private String jarName;
  private String md5;
  private String sha256;

  /**
   * Jar Info Constructor.
   *
   * @param jarName Name and version in the form of abc - 1.0.0.555.jar
   * @param jarVersion Version in the form of 1.0.0.555
   * @param size Size in bytes
   * @param timestamp Timestamp in the form of milliseconds
   * @param type Type of jar in the form of com.ag.framework.jar.interface
   */
  public JarInfo(String jarName, String jarVersion, long size, long timestamp, String type) {
    this.jarName = jarName;
    this.jarVersion = jarVersion;
    this.size = size;
    this.timestamp = timestamp;
    this.type = type;
  }

  /**
   * jar Info Constructor.
   * 
   * @param jarName Name and version in the form of abc - 1.0.0.555.jar
   * @param jarVersion Version in the form of 1.0.0.555
   * @param size Size in bytes
   * @param timestamp Timestamp in the form of milliseconds
   * @param type Type of jar in the form of com.ag.framework.jar.interface
   * @param md5 MD5 check sum
   * @param sha256 SHA256 check sum
   */
  public JarInfo(String jarName, String jarVersion, long size, long timestamp, String type,
      String md5, String sha256) {
    // The five-argument constructor leaves md5 and sha256 null.
    this(jarName, jarVersion, size, timestamp, type);
    this.md5 = md5;
    this.sha256 = sha256;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getJarVersion() {
    return jarVersion;
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public String getJarName() {
    return jarName;
  }

  @Override
  public String getMD5() {
    return md5;
  }

  @Override
  public String getSHA256() {
    return sha256;
  }

  /**
   * Uses jarName only, matching equals. For example, a null name hashes to 31.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((jarName == null) ? 0 : jarName.hashCode());
    return result;
  }

  /**
   * Two JarInfos with the same jarName are equal even when version, size, timestamp, type or
   * checksums differ. A hash set keeps only the first of them.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    JarInfo other = (JarInfo) obj;
    if (jarName == null) {
      if (other.jarName != null) {
        return false;
      }
    } else if (!jarName.equals(other.jarName)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Leaves out timestamp and type.
    return "JarInfo [jarVersion=" + jarVersion + ", size=" + size + ", jarName=" + jarName + ", md5="
        + md5 + ", sha256=" + sha256 + "]";
  }
}
