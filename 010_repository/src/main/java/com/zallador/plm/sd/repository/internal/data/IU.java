/*
 * Mutable p2 installable unit that is filled in through setters and add methods. Identity rests
 * only on id and version: compareTo, equals and hashCode ignore every other field. Filters given
 * as LDAP strings are parsed into match expressions over the unit's properties and cached per
 * instance. The Iterator and properties-size methods are empty: hasNext is always false and the
 * size is always null.
 */
package com.zallador.plm.sd.repository.internal.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.metadata.expression.IExpressionFactory;
import org.eclipse.equinox.p2.metadata.expression.IFilterExpression;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;

/**
 * IU defines installable unit.
 */
public class IU implements IInstallableUnit, IData, Iterator {
  String m_strId = null;
  Version version;
  Copyright m_copyright;
  ITouchpointType touchpointType;
  IUpdateDescriptor updateDescriptor;
  IMatchExpression<IInstallableUnit> filter;
  ArrayList<ITouchpointData> m_lstTouchpointData = new ArrayList<ITouchpointData>();
  ArrayList<IProvidedCapability> m_lstProvidedCapabilities = new ArrayList<IProvidedCapability>();
  ArrayList<IRequirement> m_lstRequirements = new ArrayList<IRequirement>();
  ArrayList<ILicense> m_lstLicenses = new ArrayList<ILicense>();
  ArrayList<IArtifactKey> m_lstArtifactKey = new ArrayList<IArtifactKey>();
  HashMap<String, String> properties = new HashMap<String, String>();
  /**
   * Cache from a parsed LDAP filter to its match expression, guarded by synchronizing on the map
   * itself because HashMap is not thread-safe.
   */
  HashMap<IFilterExpression, IMatchExpression<IInstallableUnit>> m_hsFilters =
      new HashMap<IFilterExpression, IMatchExpression<IInstallableUnit>>();
  ArrayList<IRequirement> m_lstMetaRequirements = new ArrayList<IRequirement>();
  ArrayList<IRequirement> m_lstHostRequirements = new ArrayList<IRequirement>();
  String propIU;

  /**
   * Shared template expression meaning "this.properties matches parameter 0"; parseFilter binds
   * each LDAP filter as that parameter.
   */
  private static final IExpression m_filterExpr;
  static {
    IExpressionFactory factory = ExpressionUtil.getFactory();
    m_filterExpr = factory.matches(factory.member(factory.thisVariable(), "properties"),
        factory.indexedParameter(0));
  }
  private boolean singleton;

  public IU() {}

  public IU(String strId, Version ver) {
    setId(strId);
    setVersion(ver);
  }

  public Copyright getCopyright() {
    return m_copyright;
  }

  public void setCopyright(Copyright copyright) {
    this.m_copyright = copyright;
  }

  public Version getVersion() {
    return version;
  }

  /**
   * Both this and setId are final, so the constructor's calls cannot reach a subclass override.
   */
  final void setVersion(Version version) {
    this.version = version;
  }

  @Override
  public String getId() {
    return m_strId;
  }

  final void setId(String id) {
    this.m_strId = id;
  }

  /**
   * Orders by id, then by version. Both units need a non-null id and this unit a non-null version,
   * or a NullPointerException follows. For example "a" 1.0 against "a" 2.0 ties on id, and the
   * version comparison returns a negative value.
   */
  @Override
  public int compareTo(IInstallableUnit iu) {
    int i = this.getId().compareTo(iu.getId());
    if (i == 0) {
      i = this.getVersion().compareTo(iu.getVersion());
    }
    return i;
  }

  /**
   * Accepts any IInstallableUnit, not only IU, so an IU equals another implementation with the
   * same id and version.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof IInstallableUnit)) {
      return false;
    }
    return compareTo((IInstallableUnit) obj) == 0;
  }

  /**
   * Combines the same two fields as equals and tolerates nulls: 37 * idHash + versionHash, with 0
   * for a missing part.
   */
  @Override
  public int hashCode() {
    int result = m_strId != null ? m_strId.hashCode() : 0;
    result = 37 * result + (version != null ? version.hashCode() : 0);
    return result;
  }

  @Override
  public Collection<IArtifactKey> getArtifacts() {
    return this.m_lstArtifactKey;
  }

  public void addArtifactKey(IArtifactKey artifactKey) {
    m_lstArtifactKey.add(artifactKey);
  }

  public ICopyright getCopyright(String strLocale) {
    return m_copyright;
  }

  public IMatchExpression<IInstallableUnit> getFilter() {
    return filter;
  }

  /**
   * Returns null rather than an empty collection, so callers must check before iterating.
   */
  public Collection<IInstallableUnitFragment> getFragments() {
    return null;
  }

  public Collection<ILicense> getLicenses() {
    return m_lstLicenses;
  }

  public Collection<ILicense> getLicenses(String strLocale) {
    return getLicenses();
  }

  public Collection<IRequirement> getMetaRequirements() {
    return this.m_lstMetaRequirements;
  }

  public void addMetaRequirement(IRequirement req) {
    m_lstMetaRequirements.add(req);
  }

  /**
   * Returns the live map, so changes made by callers are seen by getProperty.
   */
  public Map<String, String> getProperties() {
    return properties;
  }

  public String getProperty(String strKey) {
    return properties.get(strKey);
  }

  public String getProperty(String strKey, String strLocale) {
    return getProperty(strKey);
  }

  public Collection<IProvidedCapability> getProvidedCapabilities() {
    return m_lstProvidedCapabilities;
  }

  public Collection<IRequirement> getRequirements() {
    return m_lstRequirements;
  }

  /**
   * The add overloads pick the target list by argument type: requirements, provided capabilities,
   * licenses or touchpoint data.
   */
  public boolean add(IRequirement e) {
    return m_lstRequirements.add(e);
  }

  public boolean add(IProvidedCapability e) {
    return m_lstProvidedCapabilities.add(e);
  }

  public boolean add(ILicense e) {
    return m_lstLicenses.add(e);
  }

  public Collection<ITouchpointData> getTouchpointData() {
    return m_lstTouchpointData;
  }

  public boolean add(ITouchpointData e) {
    return m_lstTouchpointData.add(e);
  }

  public ITouchpointType getTouchpointType() {
    return touchpointType;
  }

  public void setTouchpointType(ITouchpointType touchpointType) {
    this.touchpointType = touchpointType;
  }

  @Override
  public IUpdateDescriptor getUpdateDescriptor() {
    return this.updateDescriptor;
  }

  public void setUpdateDescriptor(IUpdateDescriptor updateDescriptor) {
    this.updateDescriptor = updateDescriptor;
  }

  /**
   * Always false, and unresolved returns this same unit.
   */
  public boolean isResolved() {
    return false;
  }

  @Override
  public boolean isSingleton() {
    return this.singleton;
  }

  public void setSingleton(boolean singleton) {
    this.singleton = singleton;
  }

  public boolean satisfies(IRequirement requirement) {
    return requirement.isMatch(this);
  }

  public IInstallableUnit unresolved() {
    return this;
  }

  @Override
  public void addProperty(String strName, String strVal) {
    properties.put(strName, strVal);
  }

  public void setFilter(IMatchExpression<IInstallableUnit> filter) {
    this.filter = filter;
  }

  public void setFilter(String strFilter) {
    setFilter(parseFilter(strFilter));
  }

  /**
   * parseFilter.
   */
  public IMatchExpression<IInstallableUnit> parseFilter(String strFilter) {
    // A null result from parseLDAP is passed through, so setFilter(String) then clears the filter.
    IFilterExpression filter = ExpressionUtil.parseLDAP(strFilter);
    if (filter == null) {
      return null;
    }
    IMatchExpression<IInstallableUnit> matchExpr;
    // Lookup and insert happen under one lock, so two threads parsing the same filter end up
    // sharing a single stored expression.
    synchronized (m_hsFilters) {
      if ((matchExpr = m_hsFilters.get(filter)) != null) {
        return matchExpr;
      }
      // Binds the parsed filter as parameter 0 of the shared template. The result is cached under
      // the parsed filter, so filters that compare equal on this unit reuse one expression.
      matchExpr = ExpressionUtil.getFactory().matchExpression(m_filterExpr, new Object[] {filter});
      m_hsFilters.put(filter, matchExpr);
      return matchExpr;
    }
  }

  @Override
  public String toString() {
    return m_strId + " " + version;
  }

  @Override
  public void setPropertiesSize(String strPropertiesSize) {}

  @Override
  public String getPropertiesSize() {
    return null;
  }

  @Override
  public boolean hasNext() {
    return false;
  }

  /**
   * hasNext is always false, so this always throws NoSuchElementException.
   */
  @Override
  public Object next() throws NoSuchElementException {
    if (!hasNext()) {
      throw new NoSuchElementException("");
    }
    return null;
  }

  @Override
  public void remove() {
  }

  public void addHostRequirement(IRequirement req) {
    m_lstHostRequirements.add(req);
  }

  public Collection<IRequirement> getHostRequirements() {
    return m_lstHostRequirements;
  }

  /**
   * setPropIU
   * @param propIU propIU
   */
  public void setPropIU(String propIU) {
    this.propIU = propIU;
  }

  public String getPropIU() {
    return this.propIU;
  }
}
