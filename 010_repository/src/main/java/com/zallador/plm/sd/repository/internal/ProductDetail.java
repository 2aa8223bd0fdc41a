package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;

/**
 * This class holds information of a product detail
 */
public class ProductDetail
{
  /**
   * Group of the containing product *
   */
  private String displayGroup;

  /**
   * Name of the containing product *
   */
  private String displayName;

  /**
   * Version *
   */
  private String version;

  /**
   * Canonical ID of the product *
   */
  private String canonicalId;

  /**
   * Create a product detail
   * 
   * @param displayGroup
   *          Group of the containing product
   * @param displayName
   *          Name of the containing product
   * @param categoryId
   *          Canonical ID of the product
   * @param version
   *          Version
   */
  public ProductDetail(String displayGroup, String displayName, String categoryId, String version)
  {
    setDisplayGroup(displayGroup);
    setDisplayName(displayName);
    setCanonicalId(categoryId);
    setVersion(version);
  }

  /**
   * Set the group of the containing product
   * 
   * @param displayGroup
   *          Group
   */
  public void setDisplayGroup(String displayGroup)
  {
    this.displayGroup = displayGroup;
  }

  /**
   * Get the group of the containing product
   * 
   * @return Group
   */
  public String getDisplayGroup()
  {
    return displayGroup;
  }

  /**
   * Set the name of the containing product
   * 
   * @param displayName
   *          Name of the containing product
   */
  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  /**
   * Get the name of the containing product
   * 
   * @return Product's name containing this product detail
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Set the canonical ID of the product
   * 
   * @param categoryId
   *          Canonical ID
   */
  public void setCanonicalId(String categoryId)
  {
    this.canonicalId = categoryId;
  }

  /**
   * Get the canonical ID of the product
   * 
   * @return Product's canonical ID
   */
  public String getCanonicalId()
  {
    return canonicalId;
  }

  /**
   * Set the version
   * 
   * @param version
   *          Version
   */
  public void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * Get the version
   * 
   * @return Version
   */
  public String getVersion()
  {
    return version;
  }

  /**
   * Produces a CSV-style line, for example id,"1.0","Group > Name"; missing parts drop their side
   * of the separator.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder().append(canonicalId).append(",").append("\"").append(version).append("\",");
    String displayGroupAndName = "";
    if (StringUtils.isNotNullAndEmpty(displayGroup) && StringUtils.isNotNullAndEmpty(displayName))
    {
      displayGroupAndName = String.format("\"%s > %s\"", displayGroup, displayName);
    }
    else if (StringUtils.isNotNullAndEmpty(displayGroup))
    {
      displayGroupAndName = String.format("\"%s >\"", displayGroup);
    }
    else if (StringUtils.isNotNullAndEmpty(displayName))
    {
      displayGroupAndName = String.format("\"> %s\"", displayName);
    }
    sb.append(displayGroupAndName);
    // Trimming only matters for blank fields; with both display parts empty the line ends with a
    // trailing comma.
    return sb.toString().trim();
  }
}
