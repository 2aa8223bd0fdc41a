/*
 * Mirrors a set of products from a source product repository into a destination
 * ProductRepositoryImpl. mirrorIterableIusPartial drives the run in this order: collect the
 * product units and mirror their feature jars, mirror collided units under their uncollided ids,
 * download the provided units and their requirements, copy subrepo metadata artifacts, then
 * register the gathered descriptors and units in the destination. init resets the maps shared
 * across these phases, and it throws unless setProvisioningCommon was called first. Earlier phases
 * fill allSrcIus, allRequirements and propIuCollidedIus, and later phases read them;
 * downloadedOrFailedArtifacts records artifact keys already handled during the run.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactKey;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ProductRepositoryMirrorRepos {

  private static Logger logger = LoggerFactory.getLogger(ProductRepositoryMirrorRepos.class);

  /**
   * Maps each product's unit to the source units named in that product's "collidingIus" property.
   * extractCollidedIus fills it during collection, and mirrorCollidedIusAndUncollideIus walks it.
   */
  private Map<IInstallableUnit, Set<IInstallableUnit>> propIuCollidedIus;
  
  private ProductRepositoryImpl destinationRepository;

  /**
   * Artifact keys handled in the current run, mapped to the descriptor that was used for each.
   * mirrorFeature checks it so the same feature jar is not mirrored twice, and it is handed to
   * downIusArtifacts. It stays null until init runs.
   */
  private HashMap<IArtifactKey,IArtifactDescriptor> downloadedOrFailedArtifacts = null;

  /**
   * Required units keyed as "id_version", kept only when their propIU without the trailing
   * "_suffix" is a key of allSrcIus. checkMirrorOriginalArtifact reads it.
   */
  private Map<String, IInstallableUnit> allRequirements;

  /**
   * Source units grouped by id through destinationRepository.addIu. It is set from the collection
   * result and then extended with newly downloaded features, so mirrorProvided can look up
   * provided ids in it.
   */
  private Map<String, ArrayList<IInstallableUnit>> allSrcIus;

  /**
   * Must be injected through setProvisioningCommon before any mirror call; init rejects null.
   * mirrorRequiredIus uses it for requirement queries.
   */
  private IProvisioningCommon provCommon;
  
  public ProductRepositoryMirrorRepos(ProductRepositoryImpl destinationRepository) {
    this.destinationRepository = destinationRepository;
  }

  /**
   * Creates fresh maps on each run so that a reused instance does not carry keys from an earlier
   * run. The null check comes after the maps are built, so a failed call still leaves them empty.
   */
  private void init() {
    downloadedOrFailedArtifacts = new HashMap<>();
    propIuCollidedIus = new HashMap<IInstallableUnit,Set<IInstallableUnit>>();
    allRequirements = new HashMap<>();
    
    if (this.provCommon == null) {
      throw new IllegalStateException("IProvisioningCommon service is not set");
    }
  }
  /**
   * Delegates directly to mirrorIterableIusPartial; prodSize is not passed on.
   */
  public IStatus mirrorIterableIus(Set<Product> products, int prodSize,
      ProductRepositoryImpl sourceProductRepo, String[] filterConfig, IProgressMonitor mon)
          throws ProvisionException {
    return mirrorIterableIusPartial(products, sourceProductRepo, filterConfig, mon);
  }

  /**
   * Returns the first non-OK status of a phase, or an OK status once the units have been added to
   * the destination. mirrorProvided and downIusArtifacts can also throw ProvisionException, and
   * that exception ends the run.
   */
  public IStatus mirrorIterableIusPartial(Set<Product> products, ProductRepositoryImpl srcRepo,
      String[] filterConfig, IProgressMonitor monitor) throws ProvisionException {

    logger.trace("mirrorIterableIusPartial() -> Enter");
    
    // Must come before collection, because collectSrcProductIus and extractCollidedIus write into
    // the maps created here.
    init();
    
    // Starts as the product units and later grows with remaining collided units and new feature
    // groups; the final set is what gets added to the destination.
    Set<IInstallableUnit> propIusToMirror = products.stream().map(Product::getUnit).collect(Collectors.toSet());
   
    List<String> providedIus = new ArrayList<>();
    List<IArtifactDescriptor> lstArtifactDescriptors = new ArrayList<IArtifactDescriptor>();

    // The budget of 100 is split 10/10/60/20 across collection, the collided phase, the provided
    // phase and the subrepo XML phase.
    SubMonitor progress = SubMonitor.convert(monitor, 100);
    
    Set<IInstallableUnit> collidedIus = new HashSet<IInstallableUnit>();
    
    ResultStatus<Map<String, ArrayList<IInstallableUnit>>> resultStatus =
        collectSrcProductIus(products, srcRepo, providedIus, lstArtifactDescriptors, progress.split(10));

    // Assigned before the status check so that the partially built map is kept even when
    // collection fails.
    allSrcIus = resultStatus.getUserObject();
    if (!resultStatus.isOK()) {
      return resultStatus;
    }

    // Merges the collided sets of all products into one set; a unit shared by two products appears
    // once.
    for (Set<IInstallableUnit> iius : this.propIuCollidedIus.values()) {
      collidedIus.addAll(iius);
    }

    logger.trace("allSrcIus = " + allSrcIus);
    logger.trace("propIusToMirror= " + propIusToMirror);
    logger.trace("providedIus= " + providedIus);
    logger.trace("collidedIus= " + collidedIus);

    IMetadataRepository metaSrcRepo = srcRepo.getMetadataRepository();

    // Checked only after collection, which does nothing on an empty product set; an empty set then
    // yields an ERROR status naming the source location.
    if (propIusToMirror.isEmpty()) {
      String strMessage = "No products exists in repository: " + metaSrcRepo.getLocation();
      logger.trace("mirrorIterableIusPartial()status strMessage = " + strMessage);
      return new org.eclipse.core.runtime.Status(IStatus.ERROR,
          "com.zallador.plm.sd.repository",
          strMessage);
    }

    // providedIus holds the "id_version" strings returned by mirrorProductFeatureJar for each
    // product.
    Set<IInstallableUnit> lstIusProvided = ProductRepositoryUtils.convertIdVersStringsToIus(providedIus);
    
    // Keeps a requirement only when its propIU has an underscore and the text before the last one
    // is a collected id. For example, "a.prop.iu_1.0" gives "a.prop.iu", and the unit is stored
    // under its own "id_version" key.
    for (IInstallableUnit iInstallableUnit : ProductRepositoryUtils.collectRequiredIus(metaSrcRepo, lstIusProvided, null)) {
    	String iiuPropIU = ((IU)iInstallableUnit).getPropIU();
    	if (StringUtils.isNotNullAndEmpty(iiuPropIU) && iiuPropIU.contains("_")) {
    		if (allSrcIus.containsKey(iiuPropIU.substring(0,iiuPropIU.lastIndexOf('_')))) {
    			allRequirements.put(String.format("%s_%s", iInstallableUnit.getId(), iInstallableUnit.getVersion()), iInstallableUnit);
    		}
    	}
    }
    logger.debug("All requirements = " + allRequirements.keySet());

    // Units already reachable from the destination's products; they are not re-listed for download
    // and are not re-added as feature groups at the end.
    Set<IInstallableUnit> setAvailableLocalIus = ProductRepositoryUtils
        .collectRequiredIus(destinationRepository.getMetadataRepository(),
            destinationRepository.getAllProducts(), null).toSet();

    logger.trace("setAvailableLocalIus = " + setAvailableLocalIus);

    IQueryResult<IInstallableUnit> queryIus =
        ProductRepositoryUtils.queryIus(metaSrcRepo, lstIusProvided, null);
    
    logger.info("### Downloading the following features: ###");
    for (IInstallableUnit iu : queryIus) {
    	if (!setAvailableLocalIus.contains(iu)) {
    		logger.info(iu.toString());
    		// Records each new unit into allSrcIus, so that mirrorProvided can find the provided
    		// ids and versions by lookup.
    		destinationRepository.addIu(allSrcIus, iu);
    	}
    }
    
    logger.trace("allSrcIus = " + allSrcIus);

    List<IStatus> lstStatuses = new ArrayList<IStatus>();


    // Runs before mirrorProvided. It can move units from collidedIus into propIusToMirror when it
    // replaces them with uncollided copies.
    IStatus stat = mirrorCollidedIusAndUncollideIus(collidedIus, srcRepo, propIusToMirror,
        progress.split(10));

    logger.trace("mirrorCollidedIusAndUncollideIus status = ");
    Utils.logStatus(stat, logger);

    if (!stat.isOK()) {
      return stat;
    }
    lstStatuses.add(stat);



    stat = mirrorProvided(providedIus, propIusToMirror, srcRepo, lstArtifactDescriptors,
        progress.split(60));
    logger.trace("mirrorIterableIusPartial()mirrorProvided status = ");
    Utils.logStatus(stat, logger);
    if (!stat.isOK()) {
      return stat;
    }
    lstStatuses.add(stat);

	// Requirements that are not product units, not provided units and not prop units are
	// downloaded here. Their statuses are only logged, so a failure at this step does not stop the
	// run.
	Set<IInstallableUnit> notDownloadedRequirements = new HashSet<>();

	for (IInstallableUnit iiu : allRequirements.values()) {
		if (!propIusToMirror.contains(iiu) && !lstIusProvided.contains(iiu) && !iiu.getId().contains(".prop.iu")) {
			notDownloadedRequirements.add(iiu);
		}
	}

	for (IInstallableUnit iu : notDownloadedRequirements) {
		IStatus status = destinationRepository.downIusArtifacts(iu, propIusToMirror, lstArtifactDescriptors,
				srcRepo.getArtifactRepository(), destinationRepository.getArtifactRepository(),
				downloadedOrFailedArtifacts, null);
		logger.trace("Status after downIusArtifacts : " + status);
	}
	
    // Copies the meta and artifacts XML/jar artifacts that lie under the products' subrepo root
    // directories.
    stat = mirrorSubRepoXmls(products, srcRepo.getArtifactRepository(), destinationRepository.getArtifactRepository(),
        lstArtifactDescriptors, progress.split(20));

    logger.trace("mirrorIterableIusPartial()mirrorSubRepoXmls status = ");
    Utils.logStatus(stat, logger);

    if (!stat.isOK()) {
      return stat;
    }

    // Descriptors gathered by every phase are registered together in one addDescriptors call,
    // after all downloads have finished.
    IArtifactDescriptor[] arrArtifactDescriptors =
        lstArtifactDescriptors.toArray(new IArtifactDescriptor[lstArtifactDescriptors.size()]);

    destinationRepository.getArtifactRepository().addDescriptors(arrArtifactDescriptors,  null);


    // Only collided units that were not replaced by uncollided copies are still in collidedIus.
    // The next call writes their ids back into their parent prop units' "collidingIus" property.
    propIusToMirror.addAll(collidedIus);
    addCollidingArtifactsToIU(propIusToMirror, collidedIus);
    
    // Adds new feature groups, identified by the ".feature.group" id suffix, that the destination
    // does not already reach.
    for (IInstallableUnit iiu : queryIus) {
      if (!setAvailableLocalIus.contains(iiu)
          && iiu.getId().endsWith(".feature.group")) {
        propIusToMirror.add(iiu);
      }
    }

    destinationRepository.addIusToRepo(propIusToMirror,  filterConfig);

    logger.trace("mirrorIterableIusPartial()FINISHED");

    return new org.eclipse.core.runtime.Status(IStatus.OK, "com.zallador.plm.sd.repository",
        "Mirrored ius and artifacts successfully");
  }



  /**
   * Groups collided ids under their parent prop unit and writes each group as CSV into that
   * parent's "collidingIus" property, replacing any earlier value. Ids without "prop.iu", or that
   * end with ".prop.iu", are skipped. Example: "a.prop.iu.b" has index 2, so its parent is "a" +
   * ".prop.iu", and the entry "a.prop.iu.b|1.0.0" is added under "a.prop.iu".
   */
  private void addCollidingArtifactsToIU(Set<IInstallableUnit> ius,
      Set<IInstallableUnit> collidedIus) {

    Map<String, List<String>> collidedIdIuMap = new HashMap<String, List<String>>();
    for (IInstallableUnit collidedUnit : collidedIus) {
      String collidedId = collidedUnit.getId();
      int idx = collidedId.indexOf("prop"+"."+"iu");
      if (idx == -1 || collidedId.endsWith(".prop.iu") ) {
        continue;
      }
      String parentId = collidedId.substring(0, idx - 1) + ".prop.iu";
      List<String> iuCollidedArts = collidedIdIuMap.get(parentId);
      if (iuCollidedArts == null) {
        iuCollidedArts = new ArrayList<String>();
        collidedIdIuMap.put(parentId, iuCollidedArts);
      }
      iuCollidedArts.add(String.format("%s|%s", collidedId, collidedUnit.getVersion()));
    }

    // Only units in ius whose id equals a computed parent id are changed; all others are left
    // untouched.
    for (IInstallableUnit iu : ius) {
      if (collidedIdIuMap.containsKey(iu.getId())) {
        iu.getProperties().put("collidingIus",
            StringUtils.convertListToCSV(collidedIdIuMap.get(iu.getId())));
      }
    }
  }

  /**
   * Consumes one progress tick per product. For each collided unit it derives the uncollided id
   * through RepoUtils and mirrors it, returning the first non-OK status at once; hsCollidedIus and
   * hsIusToMirror are changed in place.
   */
  private IStatus mirrorCollidedIusAndUncollideIus(Set<IInstallableUnit> hsCollidedIus,
      ProductRepository sourceProductRepo, Set<IInstallableUnit> hsIusToMirror, IProgressMonitor mon)
          throws ProvisionException {
    logger.trace("mirrorCollidedIusAndUncollideIus() ENTER");


    SubMonitor submonitor = SubMonitor.convert(mon, propIuCollidedIus.size());
    Set<IInstallableUnit> hsUncollidedIus = new HashSet<>();

    for (Map.Entry<IInstallableUnit, Set<IInstallableUnit>> entr : propIuCollidedIus
        .entrySet()) {
      submonitor.split(1);
      IInstallableUnit iuPropIu = entr.getKey();
      
      logger.trace("Uncollide: " + iuPropIu);
      
      Set<IInstallableUnit> collidedPerPropIu = entr.getValue();
      for (IInstallableUnit iuCollided : collidedPerPropIu) {
        String uncollidedId = RepoUtils.getUncolidedId(iuCollided.getId());
        logger.trace("Collided id = " + iuCollided + " | Uncollided id = " +uncollidedId);
        IStatus stat = this.mirrorUncollidedIuAndArtifacts(uncollidedId, iuCollided,
            sourceProductRepo.getArtifactRepository(), hsIusToMirror, iuPropIu, hsUncollidedIus,
            hsCollidedIus, null);
        logger.trace("Status= " + Utils.dumpStatusToString(stat));
        if (!stat.isOK()) {
          return stat;
        }
      }
    }



    return new ResultStatus<IArtifactDescriptor>(IStatus.OK,
        "Collided ius and arts mirror success.");
  }

  /**
   * Adds every product unit to the returned map keyed by id. Only products whose internal id ends
   * with "prop.iu" get their feature jar mirrored and their collided units extracted. On the first
   * failure it returns that status with the map built so far; progress ticks are used only by
   * those prop products.
   */
  ResultStatus<Map<String, ArrayList<IInstallableUnit>>> collectSrcProductIus(
      Collection<Product> products, ProductRepositoryImpl sourceProductRepo,
      List<String> lstProvidedIus, List<IArtifactDescriptor> lstArtifactDescriptors,
      IProgressMonitor loopProgress) throws ProvisionException {

    Map<String, ArrayList<IInstallableUnit>> hmAllSrcIus = new HashMap<String, ArrayList<IInstallableUnit>>();

    ResultStatus<Map<String, ArrayList<IInstallableUnit>>> resultStatus = new ResultStatus<>(IStatus.OK, "Status is OK");

    SubMonitor subMonitor = SubMonitor.convert(loopProgress, products.size());

    for (Product product : products) {
      destinationRepository.addIu(hmAllSrcIus, product.getUnit());

      if (!product.getInternalId().endsWith("prop"+"."+"iu")) {
    	  continue;
      }
      logger.trace("collectSrcProductIus adding IU = " + product);
      
      IStatus stat = mirrorFeature(product, sourceProductRepo, lstProvidedIus,
          lstArtifactDescriptors, subMonitor.split(1));
      
      if (!stat.isOK()) {
        resultStatus = new ResultStatus<Map<String, ArrayList<IInstallableUnit>>>(stat);
        resultStatus.setUserObject(hmAllSrcIus);
        return resultStatus;
      }

      // Runs only after a successful feature mirror, so products that fail earlier never get an
      // entry in propIuCollidedIus.
      this.extractCollidedIus(product, sourceProductRepo.getMetadataRepository(), null);
    }
    resultStatus.setUserObject(hmAllSrcIus);
    return resultStatus;
  }

  /**
   * Each entry is "id_version" and is split at the last underscore, so "x.y_1.2.3" becomes id
   * "x.y" and version "1.2.3". An unknown id, or no unit with exactly that version string, throws
   * ProvisionException instead of returning a status. Each entry gets 200 ticks: 100 for the
   * download and 100 for its requirements.
   */
  private IStatus mirrorProvided(List<String> lstProvidedIus, Set<IInstallableUnit> propIusToMirror,
      ProductRepository sourceProductRepo, List<IArtifactDescriptor> lstArtifactDescriptors,
      IProgressMonitor mon) throws ProvisionException {
    logger.trace("mirrorProvided() ENTER");

    List<IStatus> lstStauses = new ArrayList<>();
    SubMonitor progress = SubMonitor.convert(mon, lstProvidedIus.size() * 200);

    for (String strIdVer : lstProvidedIus) {
      int iIndexOf = strIdVer.lastIndexOf('_');
      String id = strIdVer.substring(0, iIndexOf);
      String version = strIdVer.substring(iIndexOf + 1);
      logger.trace(id + " ver: " + version);
      List<IInstallableUnit> lst = this.allSrcIus.get(id);
      if (lst == null) {
        String strMessage = "Missing provided IU:" + strIdVer;
        logger.error("mirrorProvided() throw message = " + strMessage);
        throw new ProvisionException(strMessage);
      }

      boolean booFound = false;
      for (IInstallableUnit iu : lst) {
        String versionProvided = iu.getVersion().toString();
        if (versionProvided.equals(version)) {
          IStatus stat = destinationRepository.downIusArtifacts(iu, propIusToMirror,
              lstArtifactDescriptors, sourceProductRepo.getArtifactRepository(), destinationRepository.getArtifactRepository(),
              this.downloadedOrFailedArtifacts, progress.split(100));
          logger.trace("Download status = " + stat);
          // A null status from downIusArtifacts is treated as success here.
          if (stat != null && !stat.isOK()) {
            return stat;
          }


          booFound = true;

          // Only the first unit whose version string matches is mirrored, along with its
          // requirements; the break skips any later matches.
          stat = mirrorRequiredIus(iu, propIusToMirror, sourceProductRepo,
              destinationRepository.getArtifactRepository(), lstArtifactDescriptors, progress.split(100));
          // Severity 0 is IStatus.OK, so any warning or error from the requirement phase ends this
          // method.
          if (0 != stat.getSeverity()) {
            return stat;
          }

          break;
        }
      }
      if (!booFound) {
        String strMessage = "Not found provided IU:" + strIdVer;
        logger.trace("mirrorProvided() throw strMessage = " + strMessage);
        throw new ProvisionException(strMessage);
      }
    }

    String strOkMess = "Mirrored provided IUs successfull.";
    String strFailMess = "Failed mirroring provided IUs successfull.";
    return destinationRepository.determineStatus(lstStauses, strOkMess, strFailMess);
  }

  /**
   * Finds the source units that meet iu's requirements and downloads their artifacts. Units with
   * no requirements return OK right away.
   */
  private IStatus mirrorRequiredIus(IInstallableUnit iu, Set<IInstallableUnit> hsIusToMirror,
      ProductRepository sourceProductRepo, IArtifactRepository destArtifactRepo,
      List<IArtifactDescriptor> artifactDescriptors, IProgressMonitor mon) throws ProvisionException {
    List<IStatus> lstStatuses = new ArrayList<>();
    Collection<IRequirement> requirements = iu.getRequirements();
    
    if (requirements.isEmpty()) {
      String strMess= "This IU " + iu + " has no requirements.";
      logger.trace(strMess);
      return new Status(IStatus.OK, "com.zallador.plm.sd.repository", strMess);
    }

    IQueryResult<IInstallableUnit> queryReqResult = null;
    // A propIU that splits into exactly two parts on '_' scopes the query to that prop unit and
    // version: "a.prop.iu_1.0" gives "a.prop.iu" and "1.0". A propIU with more underscores uses
    // the general query.
    if (iu instanceof IU && ((IU) iu).getPropIU() != null) {
      String propIU = ((IU) iu).getPropIU();
      String[] arrSpl = propIU.split("_");
      if (arrSpl.length == 2) {
        queryReqResult = provCommon.queryRequirementForIU(
                             requirements, arrSpl[0], arrSpl[1], sourceProductRepo.getMetadataRepository(), null); 
      }
    }
    if (queryReqResult == null) {
    	queryReqResult = this.provCommon.queryRequirements(requirements, sourceProductRepo.getMetadataRepository(), null);
    }

    // An empty result is reported through requirementsNotFound; the loop that follows then has
    // nothing to do.
    if (queryReqResult.isEmpty()) {
      destinationRepository.requirementsNotFound(requirements);
    }

    for (Iterator<IInstallableUnit> iter = queryReqResult.iterator(); iter.hasNext();) {
      IInstallableUnit iuReq = iter.next();
      
      if (iuReq instanceof IU) {
        String propIU = ((IU) iuReq).getPropIU();
        if (propIU != null) {
          // Skips a requirement that belongs to a prop unit not being mirrored. "a.prop.iu_1.0"
          // has index 2, so the name is "a" + ".prop.iu", and it is checked against allSrcIus.
          int idx = propIU.indexOf("prop.iu" + "_");
          if (idx != -1) {
            String propIUName = propIU.substring(0, idx-1) + ".prop.iu";
            if (!this.allSrcIus.containsKey(propIUName)) {
              continue;
            }
          }
        }
      }
      
      IStatus stat = destinationRepository.downIusArtifacts(iuReq, hsIusToMirror, artifactDescriptors,
          sourceProductRepo.getArtifactRepository(), destArtifactRepo, this.downloadedOrFailedArtifacts,
          mon);

      // Code 1 from downIusArtifacts only logs a warning and moves to the next requirement; any
      // other non-OK severity is returned.
      if (stat.getCode() == 1) {
    	logger.warn(String.format("Missig artifact descriptors in source repository '%s'", artifactDescriptors.toString()));
    	continue;
      } else if (stat.getSeverity() != 0) {
        return stat;
      }
    }

    String strOkString = "Mirrored successfully required IUs: " + requirements;
    String strFailString = "Failed mirroring of required IUs: " + requirements;
    return destinationRepository.determineStatus(lstStatuses, strOkString, strFailString);
  }


  /**
   * Resolves the product's feature jar key and returns OK without copying if the key was handled
   * earlier in the run. Otherwise it mirrors the jar and appends the returned "id_version" strings
   * to lstProvidedIus. The destination descriptor is queued for the final addDescriptors call and
   * the key is recorded as done.
   */
  private IStatus mirrorFeature(Product product, ProductRepositoryImpl srcRepo,
      List<String> lstProvidedIus, List<IArtifactDescriptor> lstArtifactDescriptors, IProgressMonitor mon) throws ProvisionException {

    logger.trace("mirrorFeature() iu: " + product + " " +srcRepo.getLocation());

    ResultStatus<IArtifactKey> status = srcRepo.getArtifactKeyFeatureJar(product, null);
    if (!status.isOK()) {
      return status;
    }

    IArtifactKey key = status.getUserObject();
    
    if (downloadedOrFailedArtifacts.containsKey(key)) {
      return new Status(IStatus.OK, "com.zallador.plm.sd.repository", String.format("Artifact '%s' is already downloaded", key));
    }
    
    ResultStatus<Collection<String>> mirrorStatus = srcRepo.mirrorProductFeatureJar(destinationRepository, product, key, mon);
    
    if (!status.isOK()) {
      return status;
    } 

    if (!mirrorStatus.isOK()) {
      return mirrorStatus;
    }

    lstProvidedIus.addAll(mirrorStatus.getUserObject());

    ResultStatus<IArtifactDescriptor> artDescStatus = RepoUtils.getArtifactDescriptor(srcRepo.getArtifactRepository(), key);

    if (!artDescStatus.isOK()) {
      return artDescStatus;
    }

    IArtifactDescriptor dstDescFeatureJar = RepoUtils.createArtifactDescriptor(destinationRepository.getArtifactRepository(), artDescStatus.getUserObject());

    lstArtifactDescriptors.add(dstDescFeatureJar);
    downloadedOrFailedArtifacts.put(key, dstDescFeatureJar);

    return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Mirrored feature successfully.");
  }

  /**
   * Mirrors the meta.jar, meta.xml, artifacts.xml and artifacts.jar artifacts, but only those
   * whose "subdir" root is one of the products' P2BM directories.
   */
  private IStatus mirrorSubRepoXmls(Set<Product> products, IArtifactRepository srcRepo, IArtifactRepository destAtrifactRepo, List<IArtifactDescriptor> lstArtifactDescriptors,
      IProgressMonitor mon) throws ProvisionException {

    Set<String> hsP2BmsVerSubRepoRootDirs = new HashSet<String>();
    for (Product p : products) {
      hsP2BmsVerSubRepoRootDirs.addAll(p.getP2BMDirs()); 
    }
    

    String strArtKeyClassfier = "artifactKey.classifier";
    String strOr = "/ || ";
    String strEquals = " ~= /";

    // Builds a p2 match expression of four classifier pattern tests joined by "||", one for each
    // metadata file name.
    String strExpr = strArtKeyClassfier + strEquals + "meta.jar" + strOr + strArtKeyClassfier
        + strEquals + "meta.xml" + strOr + strArtKeyClassfier + strEquals + "artifacts.xml" + strOr
        + strArtKeyClassfier + strEquals + "artifacts.jar" + "/";

    List<IStatus> lstStatuses = new ArrayList<>();
    IQueryResult<IArtifactDescriptor> result =
        srcRepo.descriptorQueryable().query(
            QueryUtil.createMatchQuery(IArtifactDescriptor.class, strExpr), mon);

    IStatus[] arrStatRet = new IStatus[1];

    // The query result is turned into a set only to size the progress monitor.
    SubMonitor progress = SubMonitor.convert(mon, result.toSet().size());
    for(IArtifactDescriptor desc : result) {
      
      progress.split(1);
      String strSubDir = desc.getProperty("subdir");

      // The root is the text before the first '/', or before the first '\' when there is no '/',
      // or the whole subdir. For example, "foo/bar/x" gives "foo".
      int iIndexOf = strSubDir.indexOf('/');
      if (iIndexOf < 0) {
        iIndexOf = strSubDir.indexOf('\\');
      }

      String strSubDirRoot = iIndexOf < 0 ? strSubDir : strSubDir.substring(0, iIndexOf);

      if (!hsP2BmsVerSubRepoRootDirs.contains(strSubDirRoot)) {
        continue;
      }
      // A null descriptor ends the phase, returning whatever status was placed in arrStatRet.
      desc = this.mirrorArtifact(desc.getArtifactKey(), srcRepo, destAtrifactRepo, arrStatRet, null);
      if (desc == null) {
        return arrStatRet[0];
      }

      lstArtifactDescriptors.add(desc);
    }


    String strOkMessage = "Mirroring subrepo xml artifacts successfull.";
    String strFailMessage = "Failed mirroring subrepo xml artifacts ";

    return destinationRepository.determineStatus(lstStatuses, strOkMessage, strFailMessage);
  }

  /**
   * Copies the first source descriptor of the key through downArtifact, which reports its status
   * in arrStatRet. Returns null without a download when the source has no descriptor for the key.
   */
  private ArtifactDescriptor mirrorArtifact(IArtifactKey artKeySrc,
      IArtifactRepository srcRepo, IArtifactRepository destArtifactRepo, IStatus[] arrStatRet,
      IProgressMonitor mon) throws ProvisionException {

      
      
      IArtifactDescriptor[] artifactDescriptors = srcRepo.getArtifactDescriptors(artKeySrc);
      if (artifactDescriptors.length <= 0) {
        logger.error("mirrorArtifact()artifactDescriptors.length <= 0 artifactId="
            + artKeySrc.getId() + ", artifactVersion=" + artKeySrc.getVersion().toString());
        return null;
      }


		IArtifactDescriptor descSrc = artifactDescriptors[0];
      
    if (descSrc == null) {
      logger.error("mirrorArtifact()descriptor == null artifactId=" + artKeySrc.getId()
          + ", artifactVersion=" + artKeySrc.getVersion().toString());
      return null;
    }

    return destinationRepository.downArtifact(descSrc, srcRepo, destArtifactRepo, arrStatRet, mon);
  }

  /**
   * Builds a copy of the collided unit under uncollidedId with the same version. It then copies
   * each of its "colliding." artifacts into the destination under the plain artifact key, and
   * decides which unit, collided or uncollided, gets mirrored.
   */
  private IStatus mirrorUncollidedIuAndArtifacts(String uncollidedId, IInstallableUnit iuCollided, IArtifactRepository srcArtRepo,
      Set<IInstallableUnit> hsIusToMirror, IInstallableUnit propIu, Set<IInstallableUnit> hsUncollidedIus, Set<IInstallableUnit> hsCollidedIus,IProgressMonitor mon)
          throws ProvisionException {

    logger.trace("mirrorUncollidedIuAndArtifacts()BEGIN " + "uncollidedId=" + uncollidedId+" iuCollided = "+iuCollided);

    Version verCollided = iuCollided.getVersion();
    IU iuUncolided = new IU(uncollidedId, verCollided);
    ProductRepositoryUtils.copyIuData(iuCollided, iuUncolided);
    String collidedId = iuCollided.getId();
    // Strips the uncollided id and one separator from the end: "a.prop.iu.b" with "b" gives
    // "a.prop.iu".
    String propIuId = collidedId.substring(0, collidedId.length() - uncollidedId.length() - 1);

    boolean isOriginalExists = checkMirrorOriginalArtifact(iuUncolided);

    logger.trace("mirrorUncollidedIuAndArtifacts()" + "propIuId = " + propIuId + " propIu = "+propIu+" collidedId = " + collidedId + " uncollidedId = " + uncollidedId);
    
    for (IArtifactKey artKeyNonCollided : iuCollided.getArtifacts()) {

      logger.trace("mirrorUncollidedIuAndArtifacts()iuCollided = "+iuCollided+" working on artKeyNonCollided = "+artKeyNonCollided);
      
      // The source stores a collided artifact under "propIuId_artifactId" with a "colliding."
      // prefix on the classifier, e.g. "a.prop.iu_b" and "colliding.osgi.bundle".
      ProductArtifactKey artKeyCollided = new ProductArtifactKey(propIuId + '_' + artKeyNonCollided.getId(), "colliding." + artKeyNonCollided.getClassifier(), artKeyNonCollided.getVersion());

      IArtifactDescriptor[] arrArtifactDescriptorsCollided =
          srcArtRepo.getArtifactDescriptors(artKeyCollided);


      if (arrArtifactDescriptorsCollided == null || arrArtifactDescriptorsCollided.length == 0) {
          continue;
      }

      IArtifactDescriptor descSrc = arrArtifactDescriptorsCollided[0];
      if (descSrc == null) {
 
        logger.trace("mirrorUncollidedIuAndArtifacts()Cannot downArtifact NO DESC for artKeyCollided = "
            + artKeyCollided + " srcArtRepo.getLocation() = " + srcArtRepo.getLocation());

        continue;
      }

      IStatus[] arrStatRet = new IStatus[1];
      // The destination descriptor uses the non-collided key but carries the source descriptor's
      // properties.
      IArtifactDescriptor destDescript =  destinationRepository.getArtifactRepository().createArtifactDescriptor(artKeyNonCollided);
      destDescript.getProperties().putAll(descSrc.getProperties());
    
	  
	  ArtifactDescriptor descDownloaded = destinationRepository.downArtifact(descSrc, srcArtRepo,  destinationRepository.getArtifactRepository(),
	              arrStatRet, mon, destDescript);
      
      // A null status is turned into an ERROR, and a non-OK status is returned as it is. Either
      // way the remaining artifacts of this unit are not processed.
      if (arrStatRet[0] == null) {
        logger.trace(
            "mirrorUncollidedIuAndArtifacts()Cannot downArtifact srcArtRepo = "
                + srcArtRepo.getLocation() + " destDescript = " + destDescript);
        return new ResultStatus<IArtifactDescriptor>(IStatus.ERROR,
            "Cannot downArtifact srcArtRepo = " + srcArtRepo + " destDescript = " + destDescript);
      } else if (!arrStatRet[0].isOK()) {
    	  return arrStatRet[0];
      } else {
    	   
    	  // If the original is also required, the collided descriptor is registered as well;
    	  // otherwise only the first uncollided copy registers the downloaded descriptor, and
    	  // later copies register the collided one.
    	  if (isOriginalExists) {
    	      destinationRepository.getArtifactRepository().addDescriptor(descSrc, mon);
    		  this.downloadedOrFailedArtifacts.put(artKeyCollided, descSrc);
    	  }
    	  
    	  if (!isOriginalExists && !hsUncollidedIus.contains(iuUncolided)) {
    		  this.downloadedOrFailedArtifacts.put(artKeyNonCollided, descDownloaded);
    		  destinationRepository.getArtifactRepository().addDescriptor(descDownloaded, mon);
    	  }
    	  
    	  if (!isOriginalExists && hsUncollidedIus.contains(iuUncolided)) {
    		  destinationRepository.getArtifactRepository().addDescriptor(descSrc, mon);
    		  this.downloadedOrFailedArtifacts.put(artKeyCollided, descSrc);
    	  }
      }
    }

    // If neither set holds the uncollided unit, the destination lacks that id and version, and no
    // original is required, the uncollided unit replaces the collided one. It is removed from
    // hsCollidedIus and from the prop unit's "collidingIus", in "id|ver" or "id_ver" form.
    // Otherwise the collided unit itself is mirrored.
    if (!hsUncollidedIus.contains(iuUncolided) && !hsIusToMirror.contains(iuUncolided)) {

    	IQueryResult<IInstallableUnit> qres = destinationRepository.getMetadataRepository().query(
    			QueryUtil.createIUQuery(uncollidedId, verCollided), mon);

    	if (qres.isEmpty() && !isOriginalExists) {
    		hsIusToMirror.add(iuUncolided);
    		hsCollidedIus.remove(iuCollided);
    		hsUncollidedIus.add(iuUncolided);
    		Set<String> hsCollidingIuVers =
    				StringUtils.convertCSVtoSet(propIu.getProperty("collidingIus"));

    		if (!hsCollidingIuVers.remove(collidedId+'|'+verCollided.toString())) {
    			hsCollidingIuVers.remove(collidedId+'_'+verCollided.toString());
    		}
    		propIu.getProperties().put("collidingIus",StringUtils.convertListToCSV(hsCollidingIuVers));
    	} else {
    		hsIusToMirror.add(iuCollided);
    	}
    }


    return new ResultStatus<IArtifactDescriptor>(IStatus.OK,
        "Collided iu " + iuCollided +" and arts mirror success.");

  }


  /**
   * Reads the product's "collidingIus" CSV and resolves the entries in the source metadata. A
   * product without the property records nothing, and a repeated unit replaces its earlier entry.
   */
  private void extractCollidedIus(Product product,
      IMetadataRepository metaSrcRepo, IProgressMonitor mon) {
    logger.trace("extractCollidedIus()iiu ="+product);

    String strComaSep = product.getProperty("collidingIus");
    if (strComaSep == null) {
      return;
    }
    
    Set<String> collidingIuVers = StringUtils.convertCSVtoSet(strComaSep);
    
    this.propIuCollidedIus.put(product.getUnit(), ProductRepositoryImpl.findIusInRepo(collidingIuVers, metaSrcRepo, mon));
  }

  /**
   * True only when the unit's "id_version" is a recorded requirement whose propIU names a
   * collected prop unit, and the part after that name and '_' equals the version of the first unit
   * listed for it. Example: "a.prop.iu_2.0" gives name "a.prop.iu" and version substring(10) =
   * "2.0".
   */
  private boolean checkMirrorOriginalArtifact(IInstallableUnit collidedIU) {
    String idVer = String.format("%s_%s", collidedIU.getId(), collidedIU.getVersion());
    IInstallableUnit requirement = this.allRequirements.get(idVer);
    
    if (requirement == null) {
      return false;
    }
    
    if (requirement instanceof IU) {
      String propIU = ((IU) requirement).getPropIU();
      if (propIU != null) {
        int idx = propIU.indexOf("prop.iu" + "_");
        if (idx != -1) {
          String propIUName = propIU.substring(0, idx-1) + ".prop.iu";
          String propIUVersion = propIU.substring(propIUName.length() + 1);
          if (this.allSrcIus.containsKey(propIUName)) {
            List<IInstallableUnit> ius = this.allSrcIus.get(propIUName);
            if (!ius.isEmpty() && propIUVersion.equals(ius.get(0).getVersion().toString())) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public void setProvisioningCommon(IProvisioningCommon provCommon) {
    this.provCommon = provCommon;
  }

}
