/*
 * Represents a product image as a Product and ProductLP whose identity comes from its canonical ID
 * rather than from an installable unit. The constructor splits the canonical ID via
 * StringUtils.getGroup and derives the internal ID, product name, build tag, product code,
 * internal version and group. Display texts, size, build modules, locale and parent ID are filled
 * in later through setters. Equality and hashing use the build tag, product code and product name,
 * while compareTo orders by internal ID and then version. getUnit returns null, and several other
 * interface methods return fixed values such as null, false or an empty array.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.data.BuildModuleInfo;
import com.zallador.plm.sd.repository.units.Feature;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.InstallResourceBundle;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class ProductImage extends AbstractProduct implements ProductLP
{
  /**
   * Filled by addBuildModule; getBuildModuleInfos returns this set itself, not a copy.
   */
  private Set<IBuildModuleInfo> buildModuleInfos = new HashSet<>();

  private long totalProductSize;

  private String displayGroup;

  private String displayName;

  private String displayDescription;

  private String internalID;

  private String internalVersion;

  private String group;

  private String bmvTag;

  private String productCode;

  private String productName;

  private String canonicalID;

  /**
   * Defaults to empty rather than null, so getLPFullID never contains "null"; with both locale and
   * parent unset it yields "$".
   */
  private String localeID = ""; //$NON-NLS-1$

  private String parentProductCanonicalID = ""; //$NON-NLS-1$

  private Set<String> requiresRegexp;

  public ProductImage(String canonicalID, Map<String, String> productProperties)
  {
    this.canonicalID = canonicalID;
    // Group 5 of the canonical ID serves as the product name and, with ".prop.iu" appended, as
    // both the internal ID and getId.
    internalID = StringUtils.getGroup(canonicalID, 5) + ".prop.iu";
    productName = StringUtils.getGroup(canonicalID, 5);
    bmvTag = StringUtils.getGroup(canonicalID, 3);
    requiresRegexp = new HashSet<>();
    // Splits the build tag at its last underscore, e.g. "ABC_10.5" gives product code "ABC" and
    // version "10.5". Without an underscore both stay null, which compareTo treats as a null
    // version. bmvTag must be non-null here, or lastIndexOf throws NullPointerException.
    int idx = bmvTag.lastIndexOf('_');
    if (idx != -1)
    {
      internalVersion = bmvTag.substring(idx + 1);
      productCode = bmvTag.substring(0, idx);
    }
    group = StringUtils.getGroup(canonicalID, 4);
    // initProperties runs last, after every derived field is set.
    initProperties(productProperties);

  }

  /**
   * Orders by internal ID ignoring case, then by version; a null version sorts before a non-null
   * one.
   */
  @Override
  public int compareTo(Product other)
  {

    if (other == null)
    {
      return 1;
    }
    // equals compares the build tag, code and name, so images matching on those compare as 0 even
    // if other fields differ.
    if (equals(other))
    {
      return 0;
    }
    // other must return a non-null internal ID, or this line throws NullPointerException.
    if (!(other.getInternalId().equals(getInternalId())))
    {
      return (getInternalId().compareToIgnoreCase(other.getInternalId()));
    }

    if (!Objects.equals(other.getInternalVersion(), getInternalVersion()))
    {
      if (getInternalVersion() == null || other.getInternalVersion() == null)
        return getInternalVersion() == null ? -1 : 1;
      // Utils.compareVersions decides the order only once both versions are non-null and differ.
      return Utils.compareVersions(getInternalVersion(), other.getInternalVersion());
    }
    return 0;

  }

  @Override
  public String toString()
  {
    return "ProductImage [totalProductSize=" + totalProductSize + ", displayGroup=" + displayGroup + ", displayName="
        + displayName + ", displayDescription=" + displayDescription + "]";
  }

  @Override
  public IInstallableUnit getUnit()
  {
    return null;
  }

  @Override
  public String getInternalId()
  {
    return internalID;
  }

  @Override
  public String getInternalVersion()
  {
    return internalVersion;
  }

  @Override
  public String getId()
  {
    return internalID;
  }

  @Override
  public String getVersion()
  {
    return internalVersion;
  }

  @Override
  public String getProductCanonicalId()
  {
    return canonicalID;
  }

  @Override
  public String getProductGroup()
  {
    return group;
  }

  @Override
  public String getProductName()
  {
    return productName;
  }

  @Override
  public String getProductVersion()
  {
    return internalVersion;
  }

  @Override
  public String getProductCode()
  {
    return productCode;
  }

  @Override
  public String getProductBuildName()
  {
    return bmvTag;
  }

  @Override
  public String getDisplayGroup()
  {
    return displayGroup;
  }

  public void setDisplayGroup(String displayGroup)
  {
    this.displayGroup = displayGroup;
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayDescription()
  {
    return displayDescription;
  }

  public void setDisplayDescription(String displayDescription)
  {
    this.displayDescription = displayDescription;
  }

  /**
   * getGroup, getName and getDescription return the display texts, whereas getProductGroup and
   * getProductName return values derived from the canonical ID.
   */
  @Override
  public String getGroup()
  {
    return displayGroup;
  }

  @Override
  public String getName()
  {
    return displayName;
  }

  @Override
  public String getDescription()
  {
    return displayDescription;
  }

  @Override
  public Set<String> supportedOSPlatforms()
  {
    return null;
  }

  @Override
  public boolean hasOSPlatformSupport(String platform)
  {
    return false;
  }

  @Override
  public Set<String> getBuildModules(String osPlatform)
  {
    return null;
  }

  @Override
  public Map<String, String> getP2ContentsModules()
  {
    return null;
  }

  @Override
  public Set<String> getJars()
  {
    return null;
  }

  @Override
  public Set<String> getResourceJars()
  {
    return null;
  }

  @Override
  public InstallResourceBundle getInstallResourceBundle()
  {
    return null;
  }

  @Override
  public boolean isInstalled()
  {
    return false;
  }

  @Override
  public void setInstalled(boolean booIsInstalled)
  {

  }

  @Override
  public boolean isProvisioned()
  {
    return false;
  }

  @Override
  public String getProperty(String key)
  {
    return null;
  }

  @Override
  public long getProductSize()
  {
    return totalProductSize;
  }

  public void setProductSize(long size)
  {
    totalProductSize = size;
  }

  @Override
  public Set<IBuildModuleInfo> getBuildModuleInfos()
  {
    return buildModuleInfos;
  }

  public void addBuildModule(String name, long size, long compressedSize, String md5, String sha256)
  {
    buildModuleInfos.add(new BuildModuleInfo(name, size, compressedSize, md5, sha256, false));
  }

  @Override
  public Set<IJarInfo> getJarInfos()
  {
    return null;
  }

  @Override
  public Set<IJarInfo> getResourceJarInfos()
  {
    return null;
  }

  @Override
  public Set<String> getP2BMDirs()
  {
    return null;
  }

  @Override
  public String[] getTextNoModifyProp()
  {
    return new String[0];
  }

  @Override
  public boolean isSupported()
  {
    return true;
  }

  public void setParentProductCanonicalID(String parentProductCanonicalID)
  {
    this.parentProductCanonicalID = parentProductCanonicalID;
  }

  @Override
  public String getParentProductCanonicalID()
  {
    return parentProductCanonicalID;
  }

  public void setLocaleID(String localeID)
  {
    this.localeID = localeID;
  }

  @Override
  public String getLocaleID()
  {
    return localeID;
  }

  @Override
  public String getLPFullID()
  {
    // Example: locale "de" and parent "X" give "de$X".
    return getLocaleID() + '$' + getParentProductCanonicalID();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the same three fields that equals compares, so equal images share a hash code;
    // display fields, size and locale are left out of both.
    result = prime * result + ((bmvTag == null) ? 0 : bmvTag.hashCode());
    result = prime * result + ((productCode == null) ? 0 : productCode.hashCode());
    result = prime * result + ((productName == null) ? 0 : productName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match, so an instance of a subclass is never equal to a
    // ProductImage.
    if (getClass() != obj.getClass())
      return false;
    ProductImage other = (ProductImage) obj;
    if (bmvTag == null)
    {
      if (other.bmvTag != null)
        return false;
    }
    else if (!bmvTag.equals(other.bmvTag))
      return false;
    if (productCode == null)
    {
      if (other.productCode != null)
        return false;
    }
    else if (!productCode.equals(other.productCode))
      return false;
    if (productName == null)
    {
      if (other.productName != null)
        return false;
    }
    else if (!productName.equals(other.productName))
      return false;
    return true;
  }

  @Override
  public Set<String> getRequiresRegexp()
  {
    // The getter and the setter both copy the set, so outside changes never reach the stored one;
    // passing null to setRequiresRegexp throws NullPointerException from the HashSet constructor.
    return new HashSet<>(requiresRegexp);
  }

  public void setRequiresRegexp(Set<String> requiresRegexp)
  {
    this.requiresRegexp = new HashSet<>(requiresRegexp);
  }

  @Override
  public Set<Feature> getFeatures()
  {
    return null;
  }
}
