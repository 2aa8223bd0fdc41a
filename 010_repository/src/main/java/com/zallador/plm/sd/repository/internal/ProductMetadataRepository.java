/*
 * Keeps product installable units in a map keyed by id and version, answers p2 queries from that
 * map, and writes the repository to a metadata file under its location. Each incoming unit is
 * copied into an IU. For ".prop.iu" units given an OS platform list, children that do not match
 * those platforms are dropped, along with their properties. mergeUnit folds another unit's
 * platforms, children and list-valued properties into the stored copy with the same key.
 * addInstallableUnits, removeInstallableUnits and removeAll call save after a change, while
 * addUnit and mergeUnit change only memory. File errors caught in save are recorded in a sorted
 * error set and are not thrown.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StreamUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.data.ErrorEntry;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.IRepositoryReference;
import org.eclipse.equinox.p2.repository.metadata.spi.AbstractMetadataRepository;

/**
 * Metadata repository for products.
 *
 */
public class ProductMetadataRepository extends AbstractMetadataRepository {
  /**
   * Property key for a comma-separated platform list. It is used both on units and on the
   * repository itself.
   */
  private static final String SUPPORTED_PLATFORMS = "supportedPlatforms";


  /**
   * Id suffix that marks the units to which platform filtering and merging apply.
   */
  private static final String PROP_IU = ".prop.iu";

  private static final String CHILDREN = "children";

  /**
   * Exposed read-only through getReferences.
   */
  private ArrayList<IRepositoryReference> references = new ArrayList<>();

  /**
   * Keyed by getUnitKey. Adding a unit with the same id and version replaces the stored one.
   */
  private HashMap<String, IU> units;

  public static final String TYPE = "com.zallador.plm.sd.repository.productMetadataRepository";

  public static final Integer VERSION = Integer.valueOf(1);

  /**
   * Resolves the metadata file under base: FILENAME plus ".jar" when compressed, otherwise
   * FILENAME plus ".xml".
   */
  public static URI getActualLocation(URI base, boolean compress) {
    return getActualLocation(base, compress ? ".jar" : ".xml");
  }

  public static final String FILENAME = "sagMetadata";

  private static URI getActualLocation(URI base, String extension) {
    String strFileName = FILENAME + extension;
    URI uriRet = Utils.concatUri(base, strFileName);
    return uriRet;
  }

  /**
   * The unit map is created before save, so that save and any later query find a map and not null.
   */
  public ProductMetadataRepository(IProvisioningAgent agent) {
    super(agent);
    newUnits();
    save();
  }

  private void newUnits() {
    units = new HashMap<>();
  }

  /**
   * Unlike the other constructors, this one does not call save after loading lstUnits. The units
   * stay only in memory until a later save.
   */
  public ProductMetadataRepository(IProvisioningAgent agent, URI location, String name,
      String type, String strVer, String strDesc, String strProvider,
      Map<String, String> properties,
      List<IInstallableUnit> lstUnits) {
    super(agent, name, type, strVer, location, strDesc, strProvider,
        properties);
    newUnits();
    addUnits(lstUnits);
  }

  /**
   * Add units and check if something was changed
   * 
   * @param lstUnits
   * @return true if any unit is added
   */
  private boolean addUnits(Collection<IInstallableUnit> lstUnits) {
    // The result is true for any non-empty input, even when every unit only replaced an entry with
    // the same key.
    boolean booRet = false;
    for (IInstallableUnit iu : lstUnits) {
      // Null platforms skip the platform filtering in addUnitAndOs, so units are stored with all
      // their children.
      addUnitAndOs(iu, null);
      booRet = true;
    }
    return booRet;
  }

  /**
   * Add the product unit, including industry/solution products.
   * 
   * @param iu product unit
   * @param osPlatforms specifies if the unit is added with specified supported platforms
   */
  public final void addUnit(IInstallableUnit iu, String[] osPlatforms) {
    addUnitAndOs(iu, osPlatforms);
  }

  /**
   * Copies iu into a new IU, trims platform-specific children when platforms are given, and stores
   * the copy under its id_version key.
   */
  private void addUnitAndOs(IInstallableUnit iu, String[] osPlatforms) {
    IU dstIU = new IU(iu.getId(), iu.getVersion());
    ProductRepositoryUtils.copyIuData(iu, dstIU);
    // The key depends only on id and version, so the property edits below do not change it.
    String strKey = getUnitKey(dstIU);
    // For solutions and industry products, check if platform and children properties are defined.
    // Remove the properties related to platforms that are not selected in the ise file.
    Map<String, String> properties = dstIU.getProperties();
    // The custom install unit's version is set as the repository release version.
    if (dstIU.getId().equals("CustomInstall.prop.iu") && isModifiable())
    {
	    	// For the unit with id CustomInstall.prop.iu in a file-scheme repository, the
	    	// repository's "release" property is set from the unit's version. If
	    	// getVersionFromBuild yields nothing, release is left unchanged.
	    	StringUtils.getVersionFromBuild(dstIU.getVersion().toString(), false).ifPresent(
	    			v -> setProperty("release", v));
    }
    // Filtering runs only for ".prop.iu" units that have properties and were given a platform
    // list. The list is first stored as supportedPlatforms.
    if (properties != null && osPlatforms != null && dstIU.getId().endsWith(PROP_IU)) {
      // Prepare list of specified os platform properties to be added. If they match with what is
      // defined in ise file.
      properties.put(SUPPORTED_PLATFORMS, String.join(",", osPlatforms));
      // A child is dropped when it fails the platform match for the fixed platform list. For
      // children "x,y" where only x matches, the children property becomes "x".
      List<String> children = StringUtils.convertCSVtoList(dstIU.getProperty(CHILDREN));

      // Prepare list of children to be removed.
      Set<String> childrenToBeRemoved = children.stream()
          .filter(StreamUtils.getChildrenMatchingPlatforms(Utils.fixPlatforms(osPlatforms)).negate())
          .collect(Collectors.toSet());

      // Remove the children from children property.
      properties.put(CHILDREN, String.join(",", getChildrenToBeAdded(children, childrenToBeRemoved)));

      // Remove all the children properties for which the platforms do not match those in the .ise file.
      Set<String> childrenPropertiesToBeRemoved = properties.keySet().stream()
          .filter(StreamUtils.getMatchingChildrenProperties(childrenToBeRemoved))
          .collect(Collectors.toSet());

      // Removes every property that getMatchingChildrenProperties ties to a dropped child, so no
      // settings stay behind for children that are no longer listed.
      for (String key : childrenPropertiesToBeRemoved) {
        properties.remove(key);
      }
    }
    // Only an input that is already an IU is stored. Any other type records a ClassCastException
    // in the error set, and the unit is not added.
    if (iu instanceof IU)
      units.put(strKey, dstIU);
    else
      addException(new ClassCastException(
          new StringBuilder().append("iu is not instance of ").append(IU.class)
              .append(" but is ").append(dstIU.getClass()).toString()));
  }

  /**
   * Merges a unit into the repository.
   * 
   * @param iuSrc - product unit to be copied
   * @param osPlatforms - platform specified in ISE file
   */
  public void mergeUnit(IInstallableUnit iuSrc, String[] osPlatforms) {
	  // Merging applies only to ".prop.iu" units that have a platform list and a non-empty
	  // children property. Any other unit leaves the repository unchanged.
	  String childrenProperty = iuSrc.getProperty(CHILDREN);
      if(osPlatforms == null || !iuSrc.getId().endsWith(PROP_IU) || StringUtils.isNullOrEmpty(childrenProperty)) 
    	    return;
      // The target is the stored unit with the same id and version. It must already be in units,
      // because its properties are read below.
      IU iuDest = getUnit(iuSrc);
      Map<String, String> mergedProps = new HashMap<>();
      // This fixes and adds platform props selected in ISE
      Map<String, String> mergedPlatforms = mergePlatforms(iuSrc, iuDest, osPlatforms);
      // The merged supportedPlatforms value is the first entry of the result map.
      mergedProps.putAll(mergedPlatforms);
      
      // Fix repository supported platforms for merging
      Set<String> currentSupportedPlatforms = StringUtils.convertCSVtoSet(this.getProperty(SUPPORTED_PLATFORMS));
      // The repository-level supportedPlatforms becomes the union of its current list and the
      // merged unit list. For example, "A,B" merged with "B,C" holds A, B and C.
      StringUtils.convertCSVtoSet(mergedPlatforms.get(SUPPORTED_PLATFORMS)).stream().forEach(p -> currentSupportedPlatforms.add(p));
      setProperty(SUPPORTED_PLATFORMS, String.join(",", currentSupportedPlatforms));  
      
      // Works on a copy of the source properties, so iuSrc itself is not changed by the filtering
      // below.
      Map<String, String> properties = new HashMap<>(iuSrc.getProperties());
      
      // Children are filtered against the fixed platforms in the same way as in addUnitAndOs.
      List<String> children = StringUtils.convertCSVtoList(childrenProperty);

      // Prepare list of children to be removed.
      Set<String> childrenToBeRemoved = children.stream()
          .filter(StreamUtils.getChildrenMatchingPlatforms(Utils.fixPlatforms(osPlatforms)).negate())
          .collect(Collectors.toSet());

      // Remove the children from children property.
      properties.put(CHILDREN, String.join(",", getChildrenToBeAdded(children, childrenToBeRemoved)));
      
      // Prepare list of children properties to be added and merged
      Set<String> childrenPropertiesToBeAdded = properties.keySet().stream()
              .filter(StreamUtils.getMatchingChildrenProperties(childrenToBeRemoved).negate())
              .filter(StreamUtils.getMergeMatchingChildrenProperties(iuDest.getProperties())).collect(Collectors.toSet());

      // Add missing children properties
      for (String key : childrenPropertiesToBeAdded) {
    	  // Only properties not tied to a dropped child, and accepted by
    	  // getMergeMatchingChildrenProperties against the target's properties, are carried over.
    	  // Their source values override target values for the same keys when applied at the end.
    	  mergedProps.put(key, properties.get(key));
      }
      // The filtered children value from above is merged with the destination children list.
      Set<String> mergedChildren = new HashSet<>(StringUtils.convertCSVtoSet(properties.get(CHILDREN)));
      // The children list becomes the union of the filtered source children and the target's
      // children. Source "x" and target "y,z" give x, y and z with no duplicates.
      mergedChildren.addAll(StringUtils.convertCSVtoSet(iuDest.getProperty(CHILDREN)));
      mergedProps.put(CHILDREN, StringUtils.convertListToCSV(mergedChildren));
      // Merge the "/allBMS" and "/allPlatforms" properties
      Map<String, String> propDest = iuDest.getProperties();
      // Only keys already present on the target that end in "/allBMS" or "/allPlatforms" get their
      // comma lists unioned with the source values.
      for (String strKey : propDest.keySet()) {
        if (strKey.endsWith("/allBMS") || strKey.endsWith("/allPlatforms")) {
          mergedProps.putAll(mergeProps(strKey, iuSrc, iuDest));
        }
      }
      propDest.putAll(propDest);
      // Puts all merged values into the map returned by iuDest.getProperties(), replacing any
      // values there with the same keys.
      propDest.putAll(mergedProps);
  }
  
  /**
   * Filters the children of a unit during merging.
   * 
   * @param children
   * @param childrenToBeRemoved
   * @return the remaining children
   */
  private Set<String> getChildrenToBeAdded(List<String> children, Set<String> childrenToBeRemoved) {
	  // Removes entries from the caller's list in place, then copies the rest into a set, so the
	  // result has no duplicates and no order.
	  children.removeAll(childrenToBeRemoved);
	  return new HashSet<>(children);
  }

  /**
   * Merge properties. For example value prop1=x,y is new value, and x,z is old value, it creates
   * merged value prop1=x,y,z
   *
   * @param propName
   * @param iuSrc
   * @param iuDest
   * @return new value with old and new values
   */
  public Map<String, String> mergeProps(String propName, IInstallableUnit iuSrc, IU iuDest) {
	  // Builds a single-entry map for propName with the merged value.
	  Map<String, String> mergedProps = new HashMap<String, String>(); 
     
	  String destProp = iuDest.getProperty(propName);
      String srcProp = iuSrc.getProperty(propName);
      
      // With no target value, the source value is taken unchanged and may be null. Otherwise both
      // comma lists are unioned: target "x,z" and source "x,y" give x, y and z.
      if (destProp == null) {
        destProp = srcProp;
      } else {
          Set<String> hsOs = new HashSet<>();
          hsOs.addAll(StringUtils.convertCSVtoSet(destProp));
          hsOs.addAll(StringUtils.convertCSVtoSet(srcProp));
          destProp = StringUtils.convertListToCSV(hsOs);
      }
      mergedProps.put(propName, destProp);

      return mergedProps;
  }
  
  
  /**
   * Merge iuSrc and iuDest platform properties and return as map.
   * 
   * @param iuSrc
   * @param iuDest
   * @param osPlatforms
   * @return mergedProps containing merged platform properties
   */
  public Map<String, String> mergePlatforms(IInstallableUnit iuSrc, IU iuDest, String[] osPlatforms) {
    // Merge properties
    Map<String, String> hmMergedProps = new HashMap<String, String>();
    // Merge SupportedPlatforms
    String propName = SUPPORTED_PLATFORMS;
    String destProp = iuDest.getProperty(propName);
    String srcProp = iuSrc.getProperty(propName);
    
    Utils.logDebug(new StringBuilder().append("ProductMetadataRepository.mergeProps()")
            .append(" product=").append(iuDest)
            .append("; propName=").append(propName)
            .append(", oldValue=").append(destProp)
            .append(", newValue=").append(srcProp)
            .toString());
    // With no target value, the source list is used and osPlatforms is ignored. Otherwise each
    // osPlatforms entry other than "ALL" is added to the target set, so target "A" with platforms
    // {ALL, B} gives A and B.
    if (destProp == null) {
    	destProp = srcProp;
    } else {
        HashSet<String> hsOs = new HashSet<>();
        hsOs.addAll(StringUtils.convertCSVtoSet(destProp));
        for (String os : osPlatforms) {
            if(!os.equals("ALL")) {
            	if(!hsOs.contains(os))
            		hsOs.add(os);
            }
        }
    	destProp = StringUtils.convertListToCSV(hsOs);
    }
    hmMergedProps.put(propName, destProp);
    
    return hmMergedProps;
  }

  /**
   * Returns null when no unit with the same id and version is stored.
   */
  public IU getUnit(IInstallableUnit iu) {
    return units.get(getUnitKey(iu));
  }

  public IU getUnit(String strKey) {
    return units.get(strKey);
  }

  public final String getUnitKey(IInstallableUnit iu) {
    // Joins the id and the version's string form with '_'. Id "foo" with version 1.2.0 gives
    // "foo_1.2.0".
    return iu.getId() + '_' + iu.getVersion();
  }

  public ProductMetadataRepository(IProvisioningAgent agent, URI location, IProgressMonitor monitor) {
    // The location string doubles as the repository name.
    super(agent, location.toString(), TYPE, VERSION.toString(), location, null, null, null);
    newUnits();
    save();
  }

  public ProductMetadataRepository(IProvisioningAgent agent, URI location, String name,
      Map<String, String> properties) {
    super(agent, name, TYPE, VERSION.toString(), location, null, null, properties);

    newUnits();
    save();
  }

  public Collection<IRepositoryReference> getReferences() {
    Utils.trace("ProductMetadataRepository.getReferences()");
    return Collections.unmodifiableCollection(references);
  }

  public IQueryResult<IInstallableUnit> query(IQuery<IInstallableUnit> query,
      IProgressMonitor monitor) {
    // Queries run over a read-only view of the stored units, so a query cannot change the map
    // through its iterator.
    return query.perform(Collections.<IInstallableUnit>unmodifiableCollection(units.values()).iterator());
  }

  /**
   * Only logs the given state. Nothing from it is stored.
   */
  public void initialize(RepositoryState state) {
    Utils.debug("ProductMetadataRepository.initialize() -> Enter");

    Utils.trace(
        new StringBuilder().append("ProductMetadataRepository.initialize() -> state.Location=")
            .append(state.Location.toString()).toString());
    Utils.trace("ProductMetadataRepository.initialize() -> state.Type=" + state.Type);
    Utils.trace("ProductMetadataRepository.initialize() -> state.Name=" + state.Name);
    Utils.trace("ProductMetadataRepository.initialize() -> state.Provider=" + state.Provider);

    Utils.debug("ProductMetadataRepository.initialize() -> Exit");
  }

  public void addInstallableUnits(Collection<IInstallableUnit> lstIus) {
    Utils.debug("ProductMetadataRepository.addInstallableUnits() -> Enter");
    // Checks that the repository can be modified before any unit is added. This path saves, unlike
    // addUnit.
    assertModifiable();
    boolean booIsChanged = addUnits(lstIus);
    if (booIsChanged) {
      save();
    }
  }

  @Override
  public boolean removeInstallableUnits(Collection<IInstallableUnit> installableUnits) {
    // Notifies the base class first, then updates the local map. The result comes from removeUnits
    // and is true for any non-empty input, even if none of the keys were stored.
    super.removeInstallableUnits(installableUnits);
    boolean booIsChanged = removeUnits(installableUnits);
    if (booIsChanged) {
      save();
    }
    return booIsChanged;
  }

  public boolean removeUnits(Collection<IInstallableUnit> lstIus) {
    boolean booIsChanged = false;
    for (IInstallableUnit iu : lstIus) {
      String strUnitKey = getUnitKey(iu);
      units.remove(strUnitKey);
      booIsChanged = true;
    }
    return booIsChanged;
  }

  @Override
  public void removeAll() {
    super.removeAll();
    // The size is taken before the map is replaced, so save runs only when there was something to
    // remove.
    int iSize = units.size();
    newUnits();
    if (iSize > 0) {
      save();
    }
  }

  public boolean isModifiable() {
    // Only file-scheme locations count as modifiable, so the release update for the custom install
    // unit happens only in local repositories.
    return isLocal();
  }

  private boolean isLocal() {
    return "file".equalsIgnoreCase(getLocation().getScheme());
  }

  public final void save() {
    // The output format follows the repository's p2.compressed property, which matches "true"
    // ignoring case.
    boolean booCompress = isCompressed();
    save(booCompress);
  }

  final boolean isCompressed() {
    String strProperty = getProperty("p2.compressed");
    return "true".equalsIgnoreCase(strProperty);
  }

  /**
   * Compressed output goes through createCompressedOutput with an inner entry named FILENAME plus
   * ".xml". Plain output deletes any existing file, prepares directories and opens a new stream.
   */
  private void save(boolean booCompress) {
    OutputStream fos = null;
    URI uriLocation = getActualLocation(getLocation(), booCompress);
    File file = URIUtil.toFile(uriLocation);
    Utils.logDebug(new StringBuilder().append("ProductMetadataRepository.save() file = ")
        .append(file).toString());
    if (booCompress) {
      fos = Utils.createCompressedOutput(file, FILENAME + ".xml");
    } else {
      FileUtils.deleteFile(file);
      FileUtils.mkdirs(file);
      try {
        fos = new FileOutputStream(file);
      } catch (FileNotFoundException e) {
        addException(e);
        String strMessage = "Cannot write in file";
        Utils.logFileException(strMessage, file, e);
        // If the file cannot be opened, the error is recorded and logged, and save returns without
        // writing.
        return;
      }
    }
    // The timestamp is set before writing, so the written metadata carries the time of this save.
    setProperty("p2.timestamp", Long.toString(System.currentTimeMillis()));
    new ProductMetaRepositoryIO(getProvisioningAgent()).write(this, fos, new NullProgressMonitor());
    try {
      fos.flush();
    } catch (IOException e) {
      addException(e);
      Utils.logFileException("[ERROR] Cannot flush repository metadata file: ", file, e);
    } finally {
      // Closing happens in finally, so the stream is closed even when flush fails. Each failure is
      // recorded separately.
      try {
        fos.close();
      } catch (IOException e) {
        addException(e);
        Utils.logFileException("[ERROR] Cannot close repository metadata file: ", file, e);
      }
    }
  }

  /**
   * Sorted by ErrorEntry's ordering. It stays null until the first recorded error or a call to
   * setErrors.
   */
  private TreeSet<ErrorEntry> treeErrorsSorted;

  public void setErrors(TreeSet<ErrorEntry> treeSet) {
    // Both the setter and the getter copy the set, so callers cannot change the internal set. Null
    // passes through as null.
    this.treeErrorsSorted = treeSet != null ? new TreeSet<>(treeSet) : treeSet;
  }

  public TreeSet<ErrorEntry> getErrors() {
    return treeErrorsSorted != null ? new TreeSet<>(treeErrorsSorted) : treeErrorsSorted;
  }

  private void addException(Throwable e) {
    if (treeErrorsSorted == null) {
      treeErrorsSorted = new TreeSet<>();
    }
    // Records the exception with its message and level 0, creating the set on first use.
    treeErrorsSorted.add(new ErrorEntry(e.getMessage(), 0, e));
  }

  @Override
  public String toString() {
    return "Metadata product repo url: " + getLocation();
  }
}
