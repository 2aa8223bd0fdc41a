package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.SupportedOSMap;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.internal.data.IU;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class ProductRepositoryImpl extends AbstractProductRepository {

    protected static Logger logger = LoggerFactory.getLogger(ProductRepositoryImpl.class);

    protected InstallerService installerService;

    private boolean isInstalledRepo;

    private IProvisioningCommon provCommon;


    public Set<IInstallableUnit> removeSupportedOs(Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToKeepButModified, Set<IInstallableUnit> hsIusToRemove) {
        Set<IInstallableUnit> lstIusToKeepButModified = hmIusToKeepButModified.keySet();
        File fileBmsRoot = new File(this.getFileLocation(), "bms");
        for (IInstallableUnit iu : lstIusToKeepButModified) {
            Set<String> hsSupportedOs = ProductUtils.getSupportedOs(iu);
            // This runs once per key, with the whole map, and before that key's entry is read, so
            // the build module sets read below are the ones left after it.
            this.removeOsBmsFromIus(hmIusToKeepButModified);
            Map<String, Set<String>> hmOsBms = hmIusToKeepButModified.get(iu);
            for (java.util.Map.Entry<String, Set<String>> entry : hmOsBms.entrySet()) {
                String strOs = entry.getKey();
                boolean booIsAllBmsDeleted = true;
                Set<String> hsBms = entry.getValue();
                for (String strBm : hsBms) {
                    // Gives the build name plus the version in SAG form; it matches the zip name
                    // that mirrorBms writes under "e2ei,11,".
                    String strBuildName = iu.getProperty("buildName") + "_"
                            + StringUtils.convertOsgiVersionToSag(iu.getVersion().toString());
                    File fileToDel = new File(fileBmsRoot, "e2ei,11," + strBuildName + "," + strBm + ".zip");
                    File bmFileToDel = new File(fileBmsRoot, strBm + ".contents");
                    String installDirMultiRootNo = iu.getProperty("installDirMultiRootNo");
                    if (StringUtils.isNotNullAndEmpty(installDirMultiRootNo)) {
                        // Units with a multi-root install number keep their contents file under
                        // the name "<bm>#<number>.contents".
                        bmFileToDel = new File(fileBmsRoot, strBm + "#" + installDirMultiRootNo + ".contents");
                    }
                    try {
                        FileUtils.deleteFile(fileToDel);
                        FileUtils.deleteFile(bmFileToDel);
                    } catch (RuntimeException e) {
                        logger.error("Cannot delete file: " + fileToDel.getAbsolutePath());
                        booIsAllBmsDeleted = false;
                    }
                }
                // An OS is dropped from supportedPlatforms only when every one of its build
                // modules was deleted; one failed delete keeps the OS listed.
                if (booIsAllBmsDeleted) {
                    hsSupportedOs.remove(strOs);
                }
            }
            // A unit left with no supported OS is moved to the removal set; otherwise its property
            // is rewritten with the remaining platforms as CSV.
            if (hsSupportedOs.isEmpty()) {
                hsIusToRemove.add(iu);
            } else {
                iu.getProperties().put("supportedPlatforms", StringUtils.convertListToCSV(hsSupportedOs));
            }
        }
        // This removes through the key-set view, so units headed for removal also leave the
        // caller's map.
        lstIusToKeepButModified.removeAll(hsIusToRemove);
        return lstIusToKeepButModified;
    }

    private Set<String> removeIusArtifacts(Set<IInstallableUnit> hsIusToRemoveFiltered) {
        Set<String> hsSubDirs = new HashSet<String>();
        for (IInstallableUnit iu : hsIusToRemoveFiltered) {
            Collection<IArtifactKey> lstArtifacts = iu.getArtifacts();
            for (IArtifactKey artKey : lstArtifacts) {
                IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(artKey);
                for (IArtifactDescriptor artDesc : arrArtifactDescriptors) {
                    if (artDesc != null) {
                        // The artifact location is obtained by calling getLocation reflectively on
                        // the artifact repository.
                        URI uriArtifact = (URI) RepoUtils.callMethod("getLocation", artifactRepository, new Class[]{IArtifactDescriptor.class}, new Object[]{artDesc});
                        File fileToDel = new File(uriArtifact);
                        try {
                            FileUtils.deleteFile(fileToDel);
                            // The subdir is recorded and the descriptor removed only after the
                            // file was deleted; a failed delete keeps the descriptor.
                            String strSubDir = artDesc.getProperty("subdir");
                            if (strSubDir != null) {
                                hsSubDirs.add(strSubDir);
                            }
                            artifactRepository.removeDescriptor(artDesc, null);
                        } catch (RuntimeException e) {
                            logger.error("Cannot delete artifact file: " + fileToDel.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return hsSubDirs;
    }

    /**
     * Filters out of the units to remove those that are still required by the products that stay in the
     * repository (this).
     *
     * @return the units of hsUnitsToRemove that no remaining product requires.
     */
    public Set<IInstallableUnit> filterOutSharedIus(Collection<IInstallableUnit> lstProductIus, Set<IInstallableUnit> hsUnitsToRemove, IProgressMonitor mon) {
        Set<IInstallableUnit> hsIusFiltered = new HashSet<IInstallableUnit>();
        // Selects the product units ending in .prop.iu that are not among the products being
        // removed, that is, the products that stay.
        String strQ = "select(x | x.id ~= /*.prop.iu/ && !($0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version )) )";
        IQueryResult<IInstallableUnit> qres = metadataRepository.query(QueryUtil.createQuery(strQ, new Object[]{lstProductIus}), mon);
        Set<IInstallableUnit> hsProductIusToKeep = new HashSet<IInstallableUnit>();
        Set<IInstallableUnit> lstPropIusToKeep = qres.toSet();
        hsProductIusToKeep.addAll(lstPropIusToKeep);
        Set<IInstallableUnit> featureGroupIusToKeep = this.productsFeaturesAsSet(hsProductIusToKeep);
        IQueryResult<IInstallableUnit> qresRequiredIusToKeep = this.collectRequiredIus(featureGroupIusToKeep, mon);
        Set<IInstallableUnit> lstRequiredIusSetToKeep = qresRequiredIusToKeep.toSet();
        Set<IInstallableUnit> hsIusToKeep = new HashSet<IInstallableUnit>();
        hsIusToKeep.addAll(lstRequiredIusSetToKeep);
        for (IInstallableUnit iu : hsUnitsToRemove) {
            // Units still required by a remaining product's features are kept, so removing one
            // product never strips a shared unit.
            if (!hsIusToKeep.contains(iu)) {
                hsIusFiltered.add(iu);
            }
        }
        return hsIusFiltered;
    }

    private void removeJars(Set<String> hsJarsFiltered) {
        File fileRoot = this.getFileLocation();
        fileRoot = new File(fileRoot, "jars");
        for (String strJarName : hsJarsFiltered) {
            // Jar names are stored without extension; a missing file is skipped without an error.
            File fileJar = new File(fileRoot, strJarName + ".jar");
            if (fileJar.exists()) {
                if (!fileJar.delete()) {
                    logger.error("ProductRepositoryImpl.removeJars Cannot delete jar file " + fileJar.getAbsolutePath() + ".");
                }
            }
        }
    }

    public Set<String> filterOutSharedJars(Set<String> hsJarsToFilter, Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon) {
        Set<String> hsJarsFiltered = new HashSet<String>();
        // Same query as in filterOutSharedIus: the products that remain after removal.
        String strQ = "select(x | x.id ~= /*.prop.iu/ && !$0.exists(srcIu | srcIu.id == x.id && srcIu.version == x.version ) )";
        IQueryResult<IInstallableUnit> qres = metadataRepository.query(QueryUtil.createQuery(strQ, new Object[]{lstProductIus}), mon);
        Set<String> hsSharedJars = new HashSet<String>();
        for (Iterator<IInstallableUnit> iterator = qres.iterator(); iterator.hasNext(); ) {
            IInstallableUnit iu = iterator.next();
            String strJars = iu.getProperty("jars");
            String strResJars = iu.getProperty("resourceJars");
            if (strJars != null) {
                strJars = StringUtils.trimWhiteSpaces(strJars);
                hsSharedJars.addAll(StringUtils.convertCSVtoSet(strJars));
            }
            if (strResJars != null) {
                strResJars = StringUtils.trimWhiteSpaces(strResJars);
                hsSharedJars.addAll(StringUtils.convertCSVtoSet(strResJars));
            }
        }
        for (String strJar : hsJarsToFilter) {
            // A jar stays when any remaining product lists it in jars or resourceJars; only jars
            // no remaining product names are returned for deletion.
            if (!hsSharedJars.contains(strJar)) {
                hsJarsFiltered.add(strJar);
            }
        }
        return hsJarsFiltered;
    }

    Set<IInstallableUnit> validateProductsToRemove(Collection<Product> products, IProgressMonitor mon) {
        return validatePropIusToRemove(this.productsToIus(products), mon);
    }

    /**
     * Collects the products in the repository (this) that depend on the given products.
     *
     * @return the dependent products, or an empty set if there are none.
     */
    private Set<IInstallableUnit> validatePropIusToRemove(Collection<IInstallableUnit> lstProductIus, IProgressMonitor mon) {
        // Returns the products in this repository that still depend on any of the given ones; an
        // empty result means removal has no conflicts.
        Set<IInstallableUnit> dependencyConflicts = provCommon.collectDependentProducts(metadataRepository, (IInstallableUnit[]) CollectionUtils.toArray(lstProductIus, IInstallableUnit.class));
        if (dependencyConflicts.isEmpty()) {
            logger.trace("PRI.checkForDependencyConflicts() returns empty result.");
            return Collections.emptySet();
        }
        return dependencyConflicts;
    }

    protected Collection<IInstallableUnit> productsToIus(Collection<Product> products) {
        // Collecting to a set drops products that share one unit.
        return products.stream().map(p -> p.getUnit()).collect(Collectors.toSet());
    }

    private void removeFeatureJars(Collection<IInstallableUnit> products) {
        for (IInstallableUnit product : products) {
            File featureJarFile = ProductRepositoryUtils.getFeatureJarOfProduct(this.getFeaturesDirectory(), product);
            if (featureJarFile.exists()) {
                if (!featureJarFile.delete()) {
                    logger.error("Cannot delete feature jar file " + featureJarFile.getAbsolutePath() + ".");
                }
            }
        }
    }

    /**
     * Converts a collection of products to a collection of product features instances. Thus we
     * obtain the features that are the groups of the products.
     *
     * @param products A collection of products as ius.
     * @return A collection of the features of the passed products.
     */
    private Set<IInstallableUnit> productsFeaturesAsSet(Collection<IInstallableUnit> products) {
        Set<IInstallableUnit> result = new HashSet<IInstallableUnit>();
        if (CollectionUtils.isNullOrEmpty(products)) {
            logger.trace("productsFeaturesAsSet() there no products to list features for");
            return result;
        }

        for (IInstallableUnit product : products) {
            result.addAll(this.getProductFeatures(product));
        }
        return result;
    }

    /**
     * Collects products that are not presented in the current repository.
     *
     * @return A collection of the products from the source repository that are missing on the
     * target (current) one. E.g. products that exist in source repository but are created for a
     * different platform than current file system have.
     */
    public ResultStatus<Collection<IInstallableUnit>> collectRequiredProducts(IMetadataRepository metaSrcRepo, Collection<IInstallableUnit> lstProductIus, String[] osPlatforms, boolean booRemoveIusWhenOSNotSupported, IProgressMonitor mon) {
        Set<IInstallableUnit> neededIUs = new HashSet<>();
        SubMonitor progress = SubMonitor.convert(mon, "Collect required products", 90);
        IU envIU = new IU();
        // Only the first requested platform sets the osgi.os filter for collecting source units,
        // so osPlatforms must not be empty.
        envIU.addProperty("osgi.os", SupportedOSMap.getInstance().get(osPlatforms[0]));
        Set<IInstallableUnit> srcPropIus = ProductRepositoryUtils.collectRequiredIusWithFilter(metaSrcRepo, lstProductIus, envIU, progress.newChild(30, 0));
        Set<IInstallableUnit> localIt = this.collectRequiredIus(lstProductIus, progress.newChild(31, 0)).toSet();

        SubMonitor newChildMonitor = progress.newChild(srcPropIus.size(), 0);
        int iCounter = 0;
        for (IInstallableUnit srcIU : srcPropIus) {
            boolean iuExists = false;
            for (IInstallableUnit localIU : localIt) {

                // Progress here advances by a growing counter (0, 1, 2, ...) rather than by one
                // unit per step; SubMonitor caps the amount at the child's size.
                if (!localIU.getId().equals(srcIU.getId())) {
                    newChildMonitor.worked(iCounter);
                    iCounter++;
                } else {

                    // The matching unit is taken again from this repository by id and version, so
                    // the property check uses the local copy.
                    localIU = getMatchingIu(localIU);
                    String localIUSupportedOses = localIU != null ? (String) localIU.getProperties().get("supportedPlatforms") : null;

                    if (StringUtils.isNullOrEmpty(localIUSupportedOses)) {
                        logger.error("Missing value of property supportedPlatforms for product " + localIU);
                        newChildMonitor.worked(iCounter);
                        iCounter++;
                        continue;
                    }

                    // Now we have an IU that exists in local repository
                    // and has a value for property supportedPlatforms
                    String[] localIUSupportedOsesArr = localIUSupportedOses.split(",");
                    // A local unit counts as already present only when its supportedPlatforms is
                    // exactly ALL; any list of named platforms still marks the source unit as
                    // needed.
                    if (localIUSupportedOsesArr.length == 1 && localIUSupportedOsesArr[0].equals("ALL")) {
                        iuExists = true;
                    }
                    // Only the first local unit with the same id is checked, whatever its version.
                    break;
                }
            }
            if (!iuExists) {
                neededIUs.add(srcIU);
            }

        }
        ResultStatus<Collection<IInstallableUnit>> stat = verifyAndCleanOsPlatforms(neededIUs, osPlatforms, booRemoveIusWhenOSNotSupported, progress.newChild(30, 0));
        progress.done();
        return stat;

    }


    protected IStatus mirrorBms(String srcUri, Set<Product> products, IProgressMonitor mon) {
        if (installerService == null) {
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Installer service is not set. Cannot download build modules.");
        }

        List<IStatus> statuses = new ArrayList<>();
        long totalBMSize = ProductUtils.getBuildModulesSize(products);
        // Progress is counted in kilobytes, so totals stay within int; for example 5,000,000 bytes
        // become 5000 work units.
        SubMonitor progress = SubMonitor.convert(mon, (int) (totalBMSize / 1000L));
        for (Product p : products) {
            IInstallableUnit iiu = p.getUnit();
            Set<IBuildModuleInfo> bmi = p.getBuildModuleInfos();
            if (bmi.isEmpty()) {
                continue;
            }

            File bmsDir = this.getBmsDir();
            if (!bmsDir.exists()) {
                if (!bmsDir.mkdir()) {
                    String strMessage = "ERROR in mirrorBms: Cannot create dir: " + bmsDir.getAbsolutePath();
                    logger.error(strMessage);
                    return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", strMessage);
                }
            }
            for (IBuildModuleInfo bm : bmi) {
                // A product version with no readable release is treated as 10.4.0, which takes the
                // branch that excludes p2 build modules.
                String productRelease = (String) StringUtils.getVersionFromBuild(p.getProductVersion(), false).orElse("10.4.0");
                // From 10.4.0 on, p2 build modules are skipped for every product; below 10.4.0
                // they are skipped for all products except the one named OSGI.
                boolean isOSGIExcluded = Utils.isVersionGreaterThanOrEqualTo(productRelease, "10.4.0") ? true : !"OSGI".equals(p.getProductName());
                if (bm.isP2BuildModule() && isOSGIExcluded) {
                    continue;
                }

                Downloader downloader = Downloader.getInstance(this.getPlatform());
                String buildNameVersion = ProductUtils.getBuildNameVersion(iiu);
                URI bmRemoteUri = this.getSrcBmUri(srcUri, bm.getName(), buildNameVersion);
                if (bmRemoteUri == null) {
                    // This returns at once, so statuses already gathered for earlier build modules
                    // are dropped from the result.
                    return new ResultStatus(IStatus.ERROR, "No SDC hosting of repository");
                }
                logger.info("Downloading " + bm.getName() + " with size: " + bm.getSize());
                String bmLocalFileName = "e2ei,11," + buildNameVersion + "," + bm.getName() + ".zip";
                File bmLocalFile = new File(bmsDir, bmLocalFileName);

                if (bmLocalFile.exists()) {
                    continue;
                }
                // Skipping an existing zip means a file left by an earlier interrupted run is kept
                // as is; the checksum step below is what flags it when its digest does not match.
                FileOutputStream out = null;
                FileInputStream fis = null; //only used for downloading from file system
                String localFileAbsPath = bmLocalFile.getAbsolutePath();
                try {
                    out = new FileOutputStream(bmLocalFile);
                    logger.trace("Start downloading " + bmRemoteUri + " to " + localFileAbsPath + ".");

                    if (srcUri.startsWith("file:")) {
                        File fileSrc = new File(bmRemoteUri);
                        fis = new FileInputStream(fileSrc);
                        FileUtils.copyStreamToStream(fis, out);
                    } else {
                        IStatus status = downloader.download(bmRemoteUri, (int) bm.getSize(), out, progress.split((int) (bm.getSize() / 1000L)));

                        int timesToTry = 10;
                        while (this.isRetryDownload(status) && timesToTry > 0) {
                            logger.warn("Failed download. Retries left: " + timesToTry);
                            FileUtils.safeClose(out);
                            // Each retry reopens the output stream on the same file, so the
                            // partial bytes of the failed attempt are discarded. Up to 10 retries
                            // follow the first try, one second apart, and only the first attempt
                            // reports progress.
                            out = new FileOutputStream(bmLocalFile);
                            status = downloader.download(bmRemoteUri, (int) bm.getSize(), out, null);
                            Utils.safeSleep(1000L);
                            --timesToTry;
                        }

                        if (!status.isOK()) {
                            logger.error(String.format("Download from %s to %s failed", bmRemoteUri, localFileAbsPath), status.getException());
                            statuses.add(status);
                        }
                    }

                } catch (IOException e) {
                    logger.error(String.format("Download from %s to %s failed", bmRemoteUri, localFileAbsPath), e);
                    statuses.add(new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Exception during downloading bms files: " + e.getMessage(), e));
                } finally {
                    FileUtils.safeClose(fis);
                    FileUtils.safeClose(out);
                }

                // Repositories of a release below 10.2.0 skip checksum validation and count as OK;
                // from 10.2.0 on, the file is checked against both the SHA-256 and the MD5 of the
                // build module.
                IStatus cheksumStatus = Utils.isVersionLowerThan(this.getRelease(), "10.2.0") ? new ResultStatus(IStatus.OK, "Repository validation is available for >= 10.2 releases. Current release is: " + this.getRelease()) : ChecksumValidator.verifyFileChecksum(bmLocalFile, bm.getSha256(), bm.getMd5());
                if (!cheksumStatus.isOK()) {
                    statuses.add(cheksumStatus);
                }
            }
        }

        return determineStatus(statuses, "Build modules downloaded successfully.", "Incomplete mirroring Build modules.");
    }

    @Override
    public File getBmsDir() {
        // An installed repository keeps build modules under install/bms, a plain repository under
        // bms.
        return isInstalledRepo ? new File(this.getFileLocation(), "install/bms") : new File(this.getFileLocation(), "bms");
    }

    private IInstallableUnit getMatchingIu(IInstallableUnit iuSrcProduct) {
        // Returns the first unit with exactly this id and version, or null when this repository
        // has none.
        IQueryResult<IInstallableUnit> queryResult = metadataRepository.query(QueryUtil.createIUQuery(iuSrcProduct.getId(), iuSrcProduct.getVersion()), null);
        Iterator<IInstallableUnit> iterator = queryResult.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        return iterator.next();
    }

    private IStatus mirrorJars(ProductRepository srcRepository, Set<Product> products, IProgressMonitor mon) {
        String srcUri = srcRepository.getLocation().toString();
        long totalSize = ProductUtils.getJarFilesSize(products);
        SubMonitor progress = SubMonitor.convert(mon, (int) (totalSize / 1000L));
        File dirTargetJars = this.getJarsDir();
        if (!dirTargetJars.exists()) {
            if (!dirTargetJars.mkdir()) {
                logger.error("Cannot create dir: " + dirTargetJars);
            }
        }

        Map<String, IJarInfo> latestJars = new HashMap<>();
        for (Product p : products) {
            Set<IJarInfo> allJars = p.getJarInfos();
            // getJarInfos is extended in place with the resource jars, so the product's own set
            // may grow.
            allJars.addAll(p.getResourceJarInfos());
            long productJarsSize = allJars.stream().mapToLong(IJarInfo::getSize).sum();
            try {
                ResultStatus<Map<String, IJarInfo>> status = this.downJars(dirTargetJars, p, srcUri, allJars, progress.split((int) (productJarsSize / 1000L)));
                if (status.isOK()) {
                    Map<String, IJarInfo> latestJarsMap = status.getUserObject();
                    Iterator<Map.Entry<String, IJarInfo>> iter = latestJarsMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, IJarInfo> s = iter.next();
                        String key = s.getKey();
                        IJarInfo value = s.getValue();
                        String remoteJarVersionString = value.getJarVersion();
                        // Jars without a version never take part in the unit property updates
                        // below.
                        if (remoteJarVersionString == null) {
                            continue;
                        }

                        // The lookup uses the jar name while the checks below use the map key;
                        // both must name the same jar for versions to compare.
                        IJarInfo existingJarInfo = latestJars.get(value.getJarName());
                        String existingJarVersionString = null;
                        if (existingJarInfo != null) {
                            existingJarVersionString = existingJarInfo.getJarVersion();
                        }
                        // When two products bring the same jar, the higher version wins after
                        // padding to OSGi form; equal versions keep the first one seen.
                        if (latestJars.containsKey(key) && existingJarVersionString != null) {
                            Version remoteJarVersion = RepoUtils.createVersion(StringUtils.convertVersionToOsgiWithPadding(remoteJarVersionString));
                            Version existingJarVersion = RepoUtils.createVersion(StringUtils.convertVersionToOsgiWithPadding(existingJarVersionString));
                            if (remoteJarVersion.compareTo(existingJarVersion) > 0) {
                                latestJars.put(key, value);
                            }
                        } else {
                            latestJars.put(key, value);
                        }
                    }
                } else {
                    logger.error(status.toString());
                    // The first product whose download fails stops mirroring; jar properties are
                    // then not updated for any product.
                    return status;
                }
            } catch (IOException | URISyntaxException e) {
                String message = "Failed downloading jars:'" + allJars.toString() + "' in mirrorJars strSrcUri = " + srcUri + " .";
                Utils.logException(message, e, logger);
                logger.error(message);
                Status status = new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", message, e);
                return status;
            }
        }
        List<IInstallableUnit> dstUnits = this.getAllProducts();
        for (IInstallableUnit unit : dstUnits) {
            Map<String, String> props = unit.getProperties();
            for (Map.Entry<String, IJarInfo> entry : latestJars.entrySet()) {
                IJarInfo jarInfo = entry.getValue();
                String jarName = entry.getKey();
                String jarsProps = "comps/" + jarName + "/jars/props";
                final String jarVersionProp = jarsProps + "/jar_version";
                // Only properties a unit already has are overwritten with the latest jar's data;
                // missing ones are not added.
                if (props.containsKey(jarVersionProp)) {
                    props.put(jarVersionProp, jarInfo.getJarVersion());
                }
                final String md5Prop = jarsProps + "/md5";
                if (props.containsKey(md5Prop)) {
                    props.put(md5Prop, jarInfo.getMD5());
                }
                final String sizeProp = jarsProps + "/size";
                if (props.containsKey(sizeProp)) {
                    props.put(sizeProp, Long.toString(jarInfo.getSize()));
                }
                final String timestampProp = jarsProps + "/timestamp";
                if (props.containsKey(timestampProp)) {
                    props.put(timestampProp, Long.toString(jarInfo.getTimestamp()));
                }
                final String typeProp = jarsProps + "/type";
                if (props.containsKey(typeProp)) {
                    props.put(typeProp, jarInfo.getType());
                }
                final String sha256Prop = jarsProps + "/sha256";
                if (props.containsKey(sha256Prop)) {
                    props.put(sha256Prop, jarInfo.getSHA256());
                }
            }
        }
        return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Jars downloaded successfully.");
    }

}
