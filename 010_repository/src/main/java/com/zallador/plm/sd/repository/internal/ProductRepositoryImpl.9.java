package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.security.SdLoginData;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.UserCredentials;
import com.zallador.plm.sd.status.ResultStatus;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Product repository handling product copying, mirroring, merging, download of jars and
 * feature handling.
 */
public class ProductRepositoryImpl extends AbstractProductRepository 
{

  protected static Logger logger = LoggerFactory.getLogger (ProductRepositoryImpl.class);

  protected InstallerService installerService;

  /** The requested platform for the current instance/session */
 private String requestedPlatform;
 
  /** Temporary files to be deleted on cleanup. */
  protected List<File> tempFiles = new ArrayList<File> ();

  private ProductRepositoryMirrorRepos productRepositoryMirror;

  private File fileLocation;

  private Set<String> unsupportedProducts = new HashSet<> ();
  
    
  /**
   * Sends product statistic data based on given arguments.
   * 
   * @param allProductsToInstall Collection of {@link Product} with total products to install.
   * @param source Source repository.
   * 
   * @param totalProductsSize is the total value of downloaded products.
   */
  private void sendProductStatistic (long startMillis, long stopMillis, long totalProductsSize, ProductRepository source,
      Set<Product> allProductsToInstall)
  {
    try {
      // Statistics are sent only when a security service exists; a missing one or a login failure
      // is logged as a warning and never stops the install.
      if (getSecurity () != null) {
        SdLoginData login = getSecurity ().getSdLoginData (source.getLocation ());
        UserCredentials publicCredentials = login.getPublic ();
        
        ProvisioningStatisticSender pss = new ProvisioningStatisticSender ();
        InstallProductStatistic ips = new InstallProductStatistic.InstallProductStatisticBuilder ()
            .user (publicCredentials.getUser ())
            .startMillis (startMillis)
            .stopMillis (stopMillis)
            .downloadBytes (totalProductsSize)
            .platform (source.getPlatform ())
            .installedProducts (ProductUtils.getProductDetails (allProductsToInstall))
            .location (source.getLocation ()).build ();
        pss.setInstallProductStatistic (ips);
        pss.sendProductStatistic ();
      }
      else {
        logger.warn ("Cannot send statistic because SdSecurityService is null.");
      }
      
    }
    catch (SdSecurityException e) {
      logger.warn ("Cannot send statistic because: ", e);
    }
    
  }

  
  /**
   * Downloads DistMan.jar into the jars folder of this repository unless it is already there.
   * 
   * @param allProductsToInstall
   * @param source ProductRepository
   * @param subMonitor
   */
  @SuppressWarnings ("unused")
  private void downloadDistManJarFile (Set<Product> allProductsToInstall,
      ProductRepository source, SubMonitor subMonitor)
  {
    // 1 check if the DistMan.jar already exist
    File destinationRepositoryJarsDir = this.getJarsDir ();
    
    // Presence is checked only by file name; a partly written or stale DistMan.jar already in the
    // folder stops any new download.
    if (destinationRepositoryJarsDir.exists ()) {
      File[] files = destinationRepositoryJarsDir.listFiles ();
      for (File currentFile : files) {
        if (currentFile.getName ().equals ("DistMan.jar")) {
          logger.debug (String.format ("%s already exist in %s", "DistMan.jar",
              destinationRepositoryJarsDir.getAbsolutePath ().toString ()));
          return;
        }
      }
    }
    
    // 2 if not, get CustomInstall.prop.iu
    com.zallador.plm.sd.repository.units.Product customInstall = null;
    
    try {
      // get() throws NoSuchElementException when no CustomInstall.prop.iu is among the products;
      // the catch below turns that into a warning and a return without download.
      customInstall = allProductsToInstall.stream ()
          .filter (p -> p.getUnit ().getId ().equals ("CustomInstall.prop.iu"))
          .findFirst ()
          .get ();
    }
    catch (Exception e) {
      String msg = "Cannot download %s. In all products for install %s missing CustomInstall.";
      logger.warn (String.format (msg, "DistMan.jar",
          String.join (", ",  allProductsToInstall.stream ()
              .map (p -> p.getProductName ()).collect (Collectors.toList ()))));
      return;
    }
    // 3 get it's jar path
    String sourceUri = source.getLocation ().toString ();

    // For an SDC source the jar name comes from the CustomInstall unit's clientJar property and
    // may be null; any other source uses the fixed name DistMan.jar.
    String distManJarName = RepoUtils.isSdcRepo (sourceUri) ?
      customInstall.getProperty ("clientJar") :
      "DistMan.jar";
      
    if (distManJarName == null) {
      logger.warn (String.format ("Cannot download %s. clientJar property is missing.", "DistMan.jar"));
      return;
    }
    
    IJarInfo jarInfo = ProductRepositoryUtils.getJarInfo (customInstall.getUnit (),
        distManJarName);
    
    // 4 construct and download jar
    URI uriRemoteJar = getSrcJarUri (sourceUri, distManJarName,
        ProductUtils.getBuildNameVersion (customInstall.getUnit ()),  "");
    
    // The jar is always stored locally as DistMan.jar, whatever name it has in the source, so the
    // early existence check on the next call finds it.
    Path fileLocalJarPath = new File(this.getLocation ())
        .toPath ()
        .resolve ("jars")
        .resolve ("DistMan.jar");
    File fileLocalJar = fileLocalJarPath.toFile ();
    IStatus status = downloadOrCopyJarFileFromSourceToDestination (sourceUri, uriRemoteJar,
        fileLocalJar, jarInfo, subMonitor);
    
    if (!status.isOK ()) {
      logger.debug ("Cannot download %s", "DistMan.jar");
    }
    else {
      logger.debug (String.format ("Successfully download %s in %s.", "DistMan.jar",
          destinationRepositoryJarsDir.getAbsolutePath ().toString ()));
    }
  }
  
  /**
   * Copies a collection of {@link Product} from a given source repository without excluding any
   * products.
   * 
   * @param source The {@link ProductRepository} from which to copy the installable units.
   * @param products The collection of {@link Product} to be copied.
   * @param includeDependencies If true, dependencies will be resolved and included.
   * @param osPlatforms An optional array of OS platform strings to limit copying.
   * @param monitor Progress monitor for the operation.
   * @return {@link IStatus} indicating success, failure, or cancellation.
   * @throws ProvisionException If installation or provisioning fails.
   * @throws OperationCanceledException If the operation is cancelled.
   * @throws IOException If an I/O error occurs during copying.
   */

  @Override
  public IStatus copyProducts (ProductRepository source, Collection<Product> products,
      boolean includeDependencies, String[] osPlatforms, IProgressMonitor monitor)
      throws ProvisionException, OperationCanceledException, IOException
  {
    // A null exclusion argument means no product is excluded from the copy.
    return copyProducts(source, products, null, includeDependencies, osPlatforms, monitor);
  }

  @Override
  public Set<String> validateDependencies (ProductRepository source,
      Set<Product> products)
  {
    
    // With a null product set this yields an empty set and an empty result is returned.
    Set<IInstallableUnit> iusToCheck = prepareOptimizedIIUCollection (source, products);
    
    Set<String> missingRequirements = new HashSet<> ();
    if (CollectionUtils.isNotNullAndEmpty (iusToCheck)) {
      // let's check if all prop, feat, bm = dependency of each of this
      // iusToCheck is installable in merged repo
      missingRequirements = ((ProductRepositoryImpl) source).
          checkForMissingRequiredProducts (iusToCheck);
      
      if (this != source) {
        // let's check if all prop, feat, bm = dependency of each of this iusToCheck 
        // is installable in dest repo
        Set<String> missingLocalReqDeps = this.checkForMissingRequiredProducts (iusToCheck);
        // A requirement counts as missing only when neither the source nor this destination
        // repository can satisfy it; the intersection keeps those found missing in both.
        missingRequirements.retainAll (missingLocalReqDeps);
      }
    }
    
    return missingRequirements;
  }
  
  private Set<IInstallableUnit> prepareOptimizedIIUCollection (ProductRepository source,
    Set<Product> products)
  {
    Set<IInstallableUnit> iusToCheck = products != null ?
                products.stream ().map (Product::getUnit).collect (Collectors.toSet ()) :
                new HashSet<> ();
    // OPTIMIZATION : INSTEAD OF CHECK dependencies for ALL product IUs LET'S CHECK ONLY
    // the units that are not required by other units of the set
    Set<IInstallableUnit> propIuDependencies = new HashSet<> ();
    for (IInstallableUnit unit : iusToCheck) {
      Set<IInstallableUnit> set = ((ProductRepositoryImpl) source).
                collectRequiredProducts (unit, null).toSet ();
      // A unit drops out when it is a dependency of another unit in the set. The filter keeps a
      // dependency only when both its id and its version differ from the unit's, so a unit with
      // the same id or the same version as the current one is not counted.
      propIuDependencies.addAll (set.stream ()
          .filter (iu -> !iu.getId ().equals (unit.getId ()) &&
              !iu.getVersion ().equals (unit.getVersion ()))
          .collect (Collectors.toSet ()));
    }
    // Only units that no other unit of the set requires remain; checking their dependency closure
    // covers the removed ones too.
    iusToCheck.removeAll (propIuDependencies);
    
    return iusToCheck;
  }

  public boolean contains (Product product, String[] osPlatforms, 
    IProgressMonitor monitor)
  {
    IQueryResult<IInstallableUnit> qres = metadataRepository.query (
        QueryUtil.createQuery ("select(x | $0.id == x.id && $0.version == x.version )", product.getUnit ()),
        monitor);
    // A product absent from the metadata repository is not contained, whatever platforms are
    // requested.
    if (qres.isEmpty ())
      return false;

    Set<IInstallableUnit> setIus = qres.toSet ();
    for (IInstallableUnit iu : setIus) {
      Set<String> suppPlatforms = ProductUtils.getSupportedOs (iu);
      
      logger.trace ("contains() -> iu = " + iu + ", suppPlatforms = " + suppPlatforms);   
      // Every IU matching id and version must support every requested platform; one missing
      // platform makes the whole answer false. osPlatforms must not be null here.
      for (String platformRequired : osPlatforms) {
        if (!suppPlatforms.contains (platformRequired)) {
          logger.trace ("contains() -> iu = " + iu + ", missing platform=" +  platformRequired);
          return false;
        }
      }
    }

    return true;
  }

  private IStatus createBackup (File backupDir)
  {
    return new Status (IStatus.OK, getPluginId (),
        "Created backup for " + getLocation () + " at " + backupDir.getAbsolutePath ());
  }

  /**
   * Returns the given status unchanged; no files are restored.
   * 
   * @param reason The status that caused this operation.
   * @param backupDir The path of the backup directory.
   * @return The passed in status.
   */
  private IStatus restoreFromBackup (IStatus reason, File backupDir)
  {
    return reason;
  }

  private IStatus copyIUs (ProductRepositoryImpl source, Set<Product> products,
      String[] osPlatforms, IProgressMonitor progress)
  {
    logger.trace ("copyIUs() units=" + 
        products.stream ()
          .map (Object::toString)
          .collect (Collectors.joining ("\n")));

    try {
      return productRepositoryMirror.mirrorIterableIusPartial (products, source,
          osPlatforms, progress);
    }
    catch (ProvisionException e) {
      return new Status (IStatus.ERROR, getPluginId (),
          "Failed to copy installable units to " + getLocation (), e);
    }
  }

  private IStatus copyBMs (ProductRepository source, Set<Product> products,
      SubMonitor progress)
  {
    return mirrorBms (source.getLocation ().toString (), products, progress);
  }

  private IStatus copyJars (ProductRepository source, Set<Product> products,
      IProgressMonitor progress)
  {
    return mirrorJars (source, products, progress);
  }
  
  @Override
  public Set<Product> getProducts (IProgressMonitor progress)
  {
    // Validation runs before the query so a platform the repository does not support is reported
    // before any units are read.
    ProductRepositoryUtils.validateRepoSupportedPlatforms (name, getSupportedPlatforms (),
        requestedPlatform);

    // find units supporting the requested platform
    return getAllProductsIUs (progress).stream ()
        .filter (unit -> ProductUtils.checkIfUnitSupportPlatform (unit, requestedPlatform))
        .map (this::getProductFromIU)
        .filter (product -> product.hasOSPlatformSupport (requestedPlatform))
          .collect (Collectors.toSet ());
    
  }
  
  @Override
  public Set<Product> getAlwaysSelectedProducts ()
  {
    ProductRepositoryUtils.validateRepoSupportedPlatforms (name, getSupportedPlatforms (),
    requestedPlatform);

    Set<IInstallableUnit> iuSet = new HashSet<> ();
    
    // When no always-selected query result is present the set stays empty and an empty product set
    // is returned.
    listAlwaysSelectedProducts (metadataRepository, null).map (IQueryResult::toSet).ifPresent (iuSet::addAll);  
    
    return iuSet.stream ().map (this::getProductFromIU)
        .filter (product -> product.hasOSPlatformSupport (requestedPlatform))
          .collect (Collectors.toSet ());
  }

  @Override
  public Set<Product> getProducts ()
  {
    return getProducts (null);
  }

  @Override
  public IStatus merge (Collection<ProductRepository> lstSources,
      Collection<Product> lstProducts, IProgressMonitor progress)
  {
    try {
      MergeRepository merge =
          new MergeRepository (lstSources, lstProducts, this, installerService);

      // prepare phase
      IStatus status = merge.prepare (progress);
      // Apply runs only after a fully OK prepare; a warning or error from prepare is returned as
      // is.
      if (!status.isOK ()) {
        return status;
      }

      return merge.apply (progress);
    }
    catch (ProvisionException | URISyntaxException | IOException e) {
      return new Status (IStatus.ERROR, getPluginId (), "Cannot merge " + lstProducts, e);
    }
  }

  @SuppressWarnings ("unused")
  IStatus applyMerge (IProgressMonitor progress)
  {
    save ();
    return new Status (IStatus.OK, getPluginId (), "Merge is done.");
  }
  
  @Override
  public String getPlatform ()
  {
    return requestedPlatform;
  }
  
  public static Set<IInstallableUnit> findUncollidedIus (Set<IInstallableUnit> collidedIus,
                                                         IMetadataRepository metaRepoSrc,
                                                         IProgressMonitor mon)
  {
    Set<IInstallableUnit> dummyUncolidedIus = new HashSet<> ();
    
    for (IInstallableUnit iuCollided : collidedIus) {
      String uncollidedId = RepoUtils.getUncolidedId (iuCollided.getId ());
      // Uncollided ids are wrapped in placeholder IUs carrying the collided unit's version, then
      // resolved against the source metadata repository.
      dummyUncolidedIus.add (new IU (uncollidedId, iuCollided.getVersion ()));
    }
    
    return convertDummyIusToRealIus (dummyUncolidedIus, metaRepoSrc, mon);
  }

  @Override
  public boolean isValidTimestamp ()
  {
    // Repositories that are not installation repositories always count as valid; an installation
    // repository is valid while its history is not updated.
    return !isInstallationRepo () ? true : !RepoUtils.isHistoryUpdated (new File (location));
  }
  
  @Override
  public void cleanup ()
  {
    try {
      // A failure on one file stops deletion of the remaining temp files; the error is only
      // logged.
      for (File f : tempFiles) {
        FileUtils.deleteFile (f);
      }
    }
    catch (Exception e) {
      logger.error ("Cannot cleanup repository " + getName () + " resources. Reason " +
          e.getMessage (), e);
    }
  }
  
  @Override
  public Set<Product> getUnits (IProgressMonitor progress)
  {
    return getAllUnits (progress).stream ().map (this::getProductFromIU).collect (Collectors.toSet ());
  }
  
  @Override
  public File getFileLocation (){
    return this.fileLocation;
  }
  
  @Override
  public Set<String> getUnsupportedProducts ()
  {
    // A copy is returned so callers cannot change the internal set.
    return new HashSet<> (unsupportedProducts);
  }
  
  private InputStream productFeatureXmlAsStream (IInstallableUnit product)
  {
    File featureJarName = ProductRepositoryUtils.
                    getFeatureJarOfProduct (getFeaturesDirectory (), product);
    
    try {
      return new FileInputStream (featureJarName);
    }
    catch (FileNotFoundException e) {
      logger.error ("Cannot find product feature jar file path=" + 
          featureJarName.getAbsolutePath (), e);
      return null;
    }
  }

 /**
  * {@inheritDoc}
  */
  @Override
  public Set<IInstallableUnit> getProductFeatures (IInstallableUnit product){

    Set<IInstallableUnit> hsResult = new HashSet<> ();
    
    String  iuIdVer = ProductUtils.getFullUnitName (product);

    // Open feature.xml as stream
    InputStream in = productFeatureXmlAsStream (product);
    
    // A missing feature jar yields an empty set rather than an error, so callers cannot tell it
    // from a product without features.
    if (in == null) {
      logger.trace ("getProductFeatures() Cannot open feature jar for " + iuIdVer);
      return hsResult;
    }

    // Get child features of product
    Set<String> hsFeatureSet = new HashSet<> ();
    try {
      hsFeatureSet.addAll (Utils.getFeatureIusForPropIu
              (product.getId (), product.getVersion ().toString (), in));
    }
    catch (Exception e) {
      logger.error ("Cannot parse feature xml for " + iuIdVer, e);
      return hsResult;
    }
    finally {
      // The stream is closed in every case, including after a parse failure that already returned.
      try {
        in.close ();
      }
      catch (IOException e) {
        // Log error, but do nothing more
        logger.error ("Failed to close feature xml input stream for " + iuIdVer, e);
      }
    }

    if (hsFeatureSet.isEmpty ()) {
      logger.trace ("getProductFeatures() No features included in " + iuIdVer);
      return hsResult;
    }
    
    // Split each feature entry into id and version and transform them
    // to IU's
    for (String strFeatureIdVer : hsFeatureSet) {
      // Feature entries take the form id_version, split at the last underscore because ids may
      // hold underscores. An entry with no underscore gives -1 here and substring throws.
      int iIndex = strFeatureIdVer.lastIndexOf ('_');
      
      String strId = strFeatureIdVer.substring (0, iIndex);
      String strVer = strFeatureIdVer.substring (iIndex + 1);
      IQueryResult<IInstallableUnit> queryResult = 
          getMetadataRepository ().query (QueryUtil.createIUQuery (strId, RepoUtils.createVersion (strVer)), null);
      Iterator<IInstallableUnit> iter = queryResult.iterator ();
      // Only the first match is taken; a feature with no matching IU in the metadata repository is
      // skipped silently.
      if (iter.hasNext ()) {
        hsResult.add (iter.next ());
      }
    }

    return hsResult;
  }

  /**
   * Merges the given OS platforms into the "supportedPlatforms" property of the metadata
   * repository.
   * 
   * @param osPlatforms The OS platforms to add.
   */
  @SuppressWarnings ("unused")
  public void updateRepositorySupportedPlatforms (String[] osPlatforms) {
    String alreadySupportedPlatforms = 
        (String) getMetadataRepository ().getProperties ().get ("supportedPlatforms");
    final Set<String> repoSupportedPlatforms =
        StringUtils.convertCSVtoSet (ProductRepositoryUtils.mergeRepoSupportedPlatforms (alreadySupportedPlatforms, osPlatforms));
    // The property is written only when the merged set is non-empty, so an existing value is never
    // cleared to an empty string.
    if (CollectionUtils.isNotNullAndEmpty (repoSupportedPlatforms)) {
      getMetadataRepository ().setProperty ("supportedPlatforms", 
          String.join (",", repoSupportedPlatforms));
    }
  } 
  
  private List<IInstallableUnit> getListOfUnitsOrNull (IQueryResult<IInstallableUnit> units) {
    // Returns null, not an empty list, when there is no query result.
    return units!=null ? Arrays.asList (units.toArray (IInstallableUnit.class)) : null;
  }
  
  /* (non-Javadoc)
   * @see com.zallador.plm.sd.repository.ProductRepository#getLastUpdateTime()
   */
  @Override
  public long getLastUpdateTime ()
  {
    long lastUpdatedTime = -1;

    // Production repositories always report -1; a missing or non-numeric p2 timestamp also leaves
    // -1.
    if (!isProduction ()) {
      try {
        IMetadataRepository metaRepository = getMetadataRepository ();
        lastUpdatedTime = Long.parseLong (
            metaRepository.getProperty (IMetadataRepository.PROP_TIMESTAMP));
      }
      catch (NumberFormatException nfe) {
        logger.warn ("Cannot get p2.timestamp for {}. Reason {}",
            getLocation (), nfe.getMessage ());
      }
    }
    return lastUpdatedTime;
  }

  /** download or copy(local source repo) jar file from source empower to destination repository */
  private IStatus downloadOrCopyJarFileFromSourceToDestination (String strUri, URI uriRemoteJar,
      File fileLocalJar, IJarInfo jarInfo, SubMonitor progress)
  {
    IStatus status = null;
    
    if (RepoUtils.isRepoLocal (strUri)) {
      File fileSrcJar = URIUtil.toFile (uriRemoteJar);
      if (!fileSrcJar.exists ()) {
        status = new ResultStatus (IStatus.ERROR, String.format (
            "Source file '%s' does not exists. Cannot copy to destination repository",
            fileSrcJar.getAbsolutePath ()));
      }
      else {
        FileUtils.copyFile (fileSrcJar, fileLocalJar);
        String msg = "Successfully copy jar file from: %s to: %s";
        status = new Status (IStatus.OK, RepoUtils.PLUGIN_ID,
            String.format (msg, fileSrcJar.toString (), fileLocalJar.toString ()));
      }
    }
    else {
      // isRepoRemote
      try (FileOutputStream fout = new FileOutputStream (fileLocalJar)) {
        Downloader downloader = Downloader.getInstance (getPlatform());
        status =
            downloader.download (uriRemoteJar, (int) jarInfo.getSize (), fout,
                progress.split ((int) jarInfo.getSize ()));
        if (!status.isOK ()) {
          String strErrorMsg = "Failed download from " + uriRemoteJar  + " to "
                  + fileLocalJar.getAbsolutePath() + ". Message: "+status.getMessage(); 
          logger.error (strErrorMsg, status.getException());
          
          // A failed remote download is downgraded to a warning with the same plugin, code,
          // message and exception, so callers can go on with other jars.
          status = new ResultStatus (IStatus.WARNING, status.getPlugin (),
                 status.getCode (), status.getMessage (), status.getException ());
        }
      } catch (Exception e) {
        // Any exception, including a failing file open, becomes an ERROR status rather than
        // propagating.
        status = new ResultStatus (IStatus.ERROR, "com.zallador.plm.sd.repository",
            "Exception during downloading jar files from " + strUri, e);
      }
    }
    
    return status;
  }

  /** A failed download is retried unless it failed with code 401 (unauthorized). */
  private boolean isRetryDownload (IStatus status)
  {
    // Code 401 is treated as final since repeating the request with the same credentials cannot
    // succeed; any other non-OK status is retried.
    return !status.isOK () && status.getCode () != 401;
  }
}
