package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.internal.data.ProductArtifactKey;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.status.ResultStatus;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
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

    public ResultStatus<Collection<IInstallableUnit>> handleProductsList(Collection<IInstallableUnit> productIus, String[] osPlatforms,
            SubMonitor progress, IMetadataRepository repoMetaSrc) {

        // A null monitor is replaced so that newChild below never fails with a null reference.
        progress = (progress != null) ? progress : SubMonitor.convert(new NullProgressMonitor());

        logger.trace("ENTER handleProductsList()");
        ResultStatus<Collection<IInstallableUnit>> stat = new ResultStatus<>(IStatus.OK, "OK from ProductRepositoryImpl.handleProductsList");
        boolean removeIusWhenOSNotSupported = false;
        // A null or empty product list means mirroring every product in the source. In that case,
        // products that do not support the requested platforms are removed from the list in place.
        if (CollectionUtils.isNullOrEmpty(productIus)) {
            // query all products and clean ALL not supported osPlatforms
            removeIusWhenOSNotSupported = true;

            productIus = new ArrayList<>();
            // A new mutable list is built so that verifyAndCleanOsPlatforms can remove IUs from
            // it.
            productIus.addAll(provCommon.queryAllProducts(repoMetaSrc, progress).toSet());

            ResultStatus<Collection<IInstallableUnit>> status = verifyAndCleanOsPlatforms(productIus, osPlatforms, removeIusWhenOSNotSupported,
                    progress);
            Map<IInstallableUnit, ArrayList<String>> missing = status.getMissingOs();
            if (missing != null && !missing.isEmpty()) {
                logger.debug("Missing products " + missing + " for platforms: " + Arrays.asList(osPlatforms));
            }

            stat.setIus(productIus);

            logger.debug("Mirroring ALL products = " + productIus);
        } else {
            // In this branch removeIusWhenOSNotSupported is always false, so products missing a
            // platform are reported rather than dropped.
            stat = collectRequiredProducts(repoMetaSrc, productIus, // input param
                    osPlatforms, removeIusWhenOSNotSupported, progress.newChild(100, SubMonitor.SUPPRESS_NONE));

            String loggerMsg;
            // An INFO severity is not counted as a failure when choosing the log message.
            if (!stat.isOK() && stat.getSeverity() != IStatus.INFO) {
                loggerMsg = "FAILED mirroring products = " + productIus;
            } else {
                loggerMsg = "Mirroring Ius = " + stat.getIus();
            }
            logger.debug(loggerMsg);
        }

        logger.trace("EXIT handleProductsList()");

        return stat;
    }

    /**
     * Saves the metadata repository.
     */
    public void saveMetaRepo() {
        try {
            logger.trace("mirrorProducts() CALLING SAVE METHOD");
            // The save runs through a method called by name. Failures are only logged, so the
            // caller never learns that the save did not happen.
            Utils.callInternalMethod("save", metadataRepository);
            logger.trace("mirrorProducts() OK CALLED SAVE METHOD");
        } catch (Exception e) {
            Utils.logException(e.getMessage(), e);
        }

    }

    /**
     * Check if this repository is an install repository (SAG/install).
     * 
     * @return if this repository is an install repository.
     */
    @Override
    public boolean isInstallationRepo() {
        return isURIInstallationRepo(getLocation());
    }

    /**
     * Check if the given location is the install repository (SAG/install).
     * 
     * @return if the location is the install repository.
     */
    private boolean isURIInstallationRepo(URI uriSrcRepoLocation) {

        // Only file URIs can be the local install directory. Any other scheme returns false
        // straight away.
        if (!"file".equals(uriSrcRepoLocation.getScheme())) {
            return false;
        }

        String strDolarSag = getDolarSag();
        File fileDolarSag = new File(strDolarSag);
        // If canonicalizing fails, the path as built is used anyway, so the comparison may miss
        // aliases such as symlinks.
        try {
            fileDolarSag = fileDolarSag.getCanonicalFile();
        } catch (IOException e) {
            Utils.logException("Cannot getCanonicalFile " + strDolarSag, e);
        }

        File fileToCheck = new File(uriSrcRepoLocation);
        try {
            fileToCheck = fileToCheck.getCanonicalFile();
        } catch (IOException e) {
            Utils.logException("Cannot getCanonicalFile " + fileToCheck.getAbsolutePath(), e);
        }
        return fileDolarSag.equals(fileToCheck);
    }

    @Override
    public File getJarsDir() {
        // In the installation layout the jars sit under "install/jars" beneath the repository
        // root.
        return isInstalledRepo ? new File(getFileLocation(), "install/jars") : new File(getFileLocation(), "jars");
    }


    private boolean alreadyMirroredProductIus(Collection<Product> products, String[] requiredOsPlatforms) {
        if (products == null) {
            return false;
        }

        Set<IInstallableUnit> ius = ProductRepositoryUtils.queryIus(metadataRepository,
                products.stream().map(p -> p.getUnit()).collect(Collectors.toSet()), new NullProgressMonitor()).toSet();

        // If the query returns fewer IUs than there are products, at least one product is not in
        // the repository yet.
        if (ius.isEmpty() || products.size() > ius.size()) {
            return false;
        }

        for (IInstallableUnit iu : ius) {
            Set<String> supportedPlatforms = ProductUtils.getSupportedOs(iu);

            logger.trace("alreadyMirroredProductIus()iu = " + iu + " supportedPlatforms = " + supportedPlatforms);

            // Every IU must support every required platform. A single gap means the products still
            // need mirroring.
            for (String platformRequired : requiredOsPlatforms) {
                if (!supportedPlatforms.contains(platformRequired)) {
                    return false;
                }
            }
        }

        return true;
    }


    private void dumpSupportedPlatforms() {
        // Returns early so the whole repository is not queried when debug output would be thrown
        // away anyway.
        if (!logger.isDebugEnabled()) {
            return;
        }

        Collection<IInstallableUnit> products = metadataRepository.query(QueryUtil.createIUAnyQuery(), null).toSet();
        StringBuilder debugMsg = new StringBuilder("mirrorProducts() Local products/platforms: ");
        for (IInstallableUnit dbgProduct : products) {
            String strId = dbgProduct.getId();
            // Only ".prop.iu" units carry the supportedPlatforms property that is being dumped.
            if (!strId.endsWith(".prop.iu")) {
                continue;
            }
            String dbgPlatforms = dbgProduct.getProperty("supportedPlatforms");

            debugMsg.append(dbgProduct).append('/');

            if (dbgPlatforms == null) {
                debugMsg.append("[SUPPORTED PLATFORMS IS MISSING!]");
            } else {
                debugMsg.append(dbgPlatforms);
            }

            debugMsg.append(", ");
        }
        logger.debug(debugMsg.toString());
    }

    @Override
    public IStatus removeProducts(Collection<Product> productsToRemove, Collection<String> osPlatforms, IProgressMonitor mon) {

        logger.trace("PRI.removeProducts(Collection<Product>, Set<String>, IProgressMonitor) -> Enter");

        if (CollectionUtils.isNullOrEmpty(productsToRemove)) {
            return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "No products to be removed.");
        }

        Set<String> platformsToRemove = null;
        // A null or empty platform collection defaults to every platform known to the installer
        // service. The resulting set is used only in the error message.
        if (CollectionUtils.isNullOrEmpty(osPlatforms)) {
            logger.trace("PRI.removeProducts() No osPlatforms specified - default to all platforms.");
            platformsToRemove = new HashSet<>(Arrays.asList(installerService.getKnownOSPlatformStrings()));
        } else {
            logger.trace("PRI.removeProducts() osPlatforms:" + osPlatforms.toString());
            platformsToRemove = new HashSet<>(osPlatforms);
        }

        // Before doing anything, verify that the requested products can be safely removed:
        // 1. Do not remove composite repos;
        // 2. Do not remove products that are needed by others;
        // Note that point 2 implies point 1 ($PLM product that is composite needs osgi bundles from products in
        // $SAG/install).
        Set<IInstallableUnit> dependencyConflicts = validateProductsToRemove(productsToRemove, mon);

        if (!dependencyConflicts.isEmpty()) {
            // There exist dependencies for at least one of the products to be removed, i.e. given the
            // specified platforms cannot be successfully removed. Return an ERROR status with a message that
            // lists all of the dependencies.
            String depConfilicts = dependencyConflicts.stream().map(unit -> unit.getId() + ' ' + unit.getVersion())
                    .collect(Collectors.joining(","));
            // The conflict list is passed as a second argument and is not joined into the message
            // text.
            logger.warn("PRI.removeProducts() There are dependency conflicts: ", depConfilicts);
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot remove products: " + productsToRemove
                    + " for platforms: " + platformsToRemove + ". The following products require one or more of the selected: " + depConfilicts);
        }

        logger.trace("PRI.removeProducts(Collection<Product>, Set<String>, IProgressMonitor) -> Exit");
        // This overload only validates the request and reports success. It deletes no units, jars
        // or artifacts.
        return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Products removed successfully.");
    }


    @Override
    @Deprecated
    public IStatus removeProducts(Collection<IInstallableUnit> lstProductIus, String[] osPlatforms, IProgressMonitor mon) {

        logger.trace("PRI.removeProducts() -> Enter");

        // The monitor is split into four 25-unit children: validate, collect required IUs, filter
        // shared IUs, and filter shared jars.
        SubMonitor progress = SubMonitor.convert(mon);
        progress.beginTask("Removing products", 100);

        if (CollectionUtils.isNullOrEmpty(lstProductIus)) {
            return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "No products to be removed.");
        }

        Set<String> platforms = null;
        // A null or empty platform array means every platform known to the installer service.
        if (osPlatforms == null || osPlatforms.length == 0) {
            logger.trace("PRI.removeProducts() No osPlatforms specified - default to all platforms.");
            platforms = new HashSet<>(Arrays.asList(installerService.getKnownOSPlatformStrings()));
        } else {
            platforms = new HashSet<>(Arrays.asList(osPlatforms));
        }

        Iterator<IInstallableUnit> iter = lstProductIus.iterator();
        Set<Product> products = new HashSet<>();
        Set<String> jars = new HashSet<>();

        while (iter.hasNext()) {
            IInstallableUnit unit = iter.next();
            Product product = getProductFromIU(unit);
            products.add(product);
            jars.addAll(ProductUtils.getJars(unit));
        }

        Utils.trace("PRI.removeProducts() Jars to remove: " + jars.toString());

        Utils.trace("PRI.removeProducts() repoUri=" + getDescriptor().getLocation() + "; products=" + products.toString() + "; platforms="
                + platforms.toString());

        // Before doing anything, verify that the requested products can be safely removed:
        // 1. Do not remove composite repos;
        // 2. Do not remove products that are needed by others;
        // Note that point 2 implies point 1 ($PLM product that is composite needs osgi bundles from products in $SAG/install).
        Set<IInstallableUnit> dependencyConflicts = validatePropIusToRemove(lstProductIus, progress.newChild(25));

        if (!dependencyConflicts.isEmpty()) {
            // There exist dependencies for at least one of the products to be removed, i.e. given the
            // specified platforms cannot be successfully removed. Return an ERROR status with a message that
            // lists all of the dependencies.
            String depConfilicts = dependencyConflicts.stream().map(unit -> unit.getId() + ' ' + unit.getVersion())
                    .collect(Collectors.joining(","));
            logger.warn("PRI.removeProducts() There are dependency conflicts: ", depConfilicts);
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Cannot remove products: " + products + " for platforms: "
                    + platforms + ". The following products require one or more of the selected: " + depConfilicts);
        }

        // No dependency conflicts have been found. Physically remove any required bundles and jars.
        Set<IInstallableUnit> featureGroupIus = productsFeaturesAsSet(lstProductIus);
        // Collects every unit reachable from the products' feature groups. Units that other
        // products still use are filtered out next, so shared bundles survive.
        IQueryResult<IInstallableUnit> qresRequiredIus = collectRequiredIus(featureGroupIus, progress.newChild(25));

        Set<IInstallableUnit> qresRequiredIusSet = qresRequiredIus.toSet();
        Set<IInstallableUnit> unitsToRemove = new HashSet<>();
        unitsToRemove.addAll(qresRequiredIusSet);
        Set<IInstallableUnit> hsIusToRemoveFiltered = filterOutSharedIus(lstProductIus, unitsToRemove, progress.newChild(25));

        // The product IUs themselves are always deleted as well, unless removeBms marks them as
        // kept-but-modified just below.
        hsIusToRemoveFiltered.addAll(lstProductIus);

        // remove also those jars, which are not used by other IUs
        Set<String> hsJarsFiltered = filterOutSharedJars(jars, lstProductIus, progress.newChild(25));

        // Jars are deleted from disk before the metadata is changed, so a later failure can leave
        // metadata that points at jars that are gone.
        removeJars(hsJarsFiltered);

        // Must run before the artifacts are removed, so IUs that keep some platforms are taken out
        // of the delete set and their artifacts stay.
        Set<IInstallableUnit> hmIusToKeepButModified = removeBms(lstProductIus, platforms);
        hsIusToRemoveFiltered.removeAll(hmIusToKeepButModified);

        Set<String> hsSubDirs = removeIusArtifacts(hsIusToRemoveFiltered);

        removeEmptySubRepoDirsAndMetaXmlArtifacts(hsSubDirs);

        removeFeatureJars(lstProductIus);

        // The metadata change is saved only on success. A false return skips both the
        // empty-directory cleanup and the save.
        boolean removed = metadataRepository.removeInstallableUnits(hsIusToRemoveFiltered);

        if (!removed) {
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.repository", "Failed to remove products.");
        }

        iter = lstProductIus.iterator();
        while (iter.hasNext()) {
            IInstallableUnit unit = iter.next();

            // The "osgiBundlesDir" property is used as a file path as it stands, and only its
            // empty directories are pruned.
            String dirToRemove = unit.getProperty("osgiBundlesDir");
            if (dirToRemove != null) {
                File dir = new File(dirToRemove);
                FileUtils.removeEmptyDirs(dir);
            }
        }

        logger.trace("ProductRepositoryImpl.removeProducts()CALLING metadataRepository SAVE" + location);
        // The repository is saved through a method called by name, and any exception from that
        // call propagates to the caller.
        Utils.callInternalMethod("save", metadataRepository);
        logger.trace("ProductRepositoryImpl.removeProducts()OK CALLED metadataRepository SAVE");

        logger.trace("PRI.removeProducts() -> Exit");
        return new Status(IStatus.OK, "com.zallador.plm.sd.repository", "Products removed successfully.");
    }

    /**
     * Removes the given OSs_BMs from the properties of the IUs.
     * 
     * @param hmIusToKeepButModified
     */
    private void removeOsBmsFromIus(Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToKeepButModified) {
        Set<String> hsKeysToRemove = new HashSet<>();
        Map<String, String> hmNewVals = new HashMap<>();
        for (Map.Entry<IInstallableUnit, HashMap<String, Set<String>>> entr : hmIusToKeepButModified.entrySet()) {
            IInstallableUnit iu = entr.getKey();
            Map<String, Set<String>> hmOsBms = entr.getValue();
            Map<String, String> props = iu.getProperties();

            String strChildren = props.get("children");
            Set<String> hsChildren = StringUtils.convertCSVtoSet(strChildren);
            Set<String> hsBmsRemain = new HashSet<>();
            Set<Map.Entry<String, Set<String>>> entrySet = hmOsBms.entrySet();
            for (Map.Entry<String, Set<String>> entry : entrySet) {
                Set<String> hsBmsDel = entry.getValue();
                for (String strBm : hsBmsDel) {
                    // The removed BMs are dropped from the CSV "children" list, and their
                    // "comps/<bm>" keys are then deleted below.
                    hsChildren.remove(strBm);
                    hsBmsRemain.add(strBm);
                }
            }
            strChildren = StringUtils.convertListToCSV(hsChildren);
            props.put("children", strChildren);

            // These scratch collections are shared across IUs and are cleared for each one, so
            // keys from one IU never leak into another.
            hsKeysToRemove.clear();
            hmNewVals.clear();

            for (Map.Entry<String, String> entry : props.entrySet()) {
                String strKey = entry.getKey();
                // Only "comps/" keys are rewritten. The supportedPlatforms branch sits inside this
                // check, so that key is never matched here and stays unchanged.
                if (strKey.startsWith("comps/")) {
                    for (String strBm : hsBmsRemain) {
                        if (strKey.startsWith("comps/" + strBm)) {
                            hsKeysToRemove.add(strKey);
                        } else if (strKey.endsWith("/allBMS")) {
                            String strAllBms = entry.getValue();
                            if (strAllBms != null) {
                                String strBms = removeComaSep(hsBmsRemain, strAllBms);
                                hmNewVals.put(strKey, strBms);
                            }
                        } else if (strKey.equals("supportedPlatforms")) {
                            String str = entry.getValue();
                            str = removeComaSep(hmOsBms.keySet(), str);
                            hmNewVals.put(strKey, str);
                        }
                    }
                }
            }

            // update iu
            for (String strKeyToRemove : hsKeysToRemove) {
                props.remove(strKeyToRemove);
            }
            // Removals are applied first and replacements second, after the loop over props has
            // finished, so the map is never changed while it is being iterated.
            props.putAll(hmNewVals);
        }
    }

    /**
     * Converts the CSV to a set, so duplicates and the original order are not kept in the result.
     */
    protected String removeComaSep(Set<String> hsStringsToRemove, String strComaSepString) {
        Set<String> hs = StringUtils.convertCSVtoSet(strComaSepString);
        hs.removeAll(hsStringsToRemove);
        return StringUtils.convertListToCSV(hs);
    }

    private void removeEmptySubRepoDirsAndMetaXmlArtifacts(Set<String> hsSubDirs) {
        File dirRoot = getFileLocation();
        Set<String> hsSubDirsRemoved = new HashSet<>();
        for (String strSubDir : hsSubDirs) {
            if (strSubDir == null) {
                continue;
            }
            File dirSubDir = new File(dirRoot, strSubDir);
            FileUtils.removeEmptyDirs(dirSubDir);
            // Descriptors are removed only after the folder's index jars are gone. A folder that
            // still holds other files keeps its descriptors.
            boolean booRemoved = removeSubRepoXmlJars(dirSubDir);
            if (!booRemoved) {
                logger.info("Cannot remove not empty dir: " + dirSubDir.getAbsolutePath());
                hsSubDirsRemoved.add(strSubDir);
                continue;
            }

            // The sub-directory path, with slashes turned into dots, becomes the artifact id of
            // the sub-repo's meta.jar and artifacts.jar descriptors. The version is taken from the
            // same path.
            String strMetaXmlsId = strSubDir.replaceAll("/", ".");
            String strVersion = StringUtils.extractVersion(strSubDir);
            Version ver = RepoUtils.createVersion(strVersion);
            String strClassifier = "meta.jar";
            removeMetaXmlArtifacts(strMetaXmlsId, ver, strClassifier);
            strClassifier = "artifacts.jar";
            removeMetaXmlArtifacts(strMetaXmlsId, ver, strClassifier);

            File file = new File(dirRoot, strSubDir);
            booRemoved = FileUtils.removeEmptyDirs(file);
            if (booRemoved == false) {
                logger.info("Cannot remove dir: " + file.getAbsolutePath() + " perhaps is not empty.");
            } else {
                hsSubDirsRemoved.add(strSubDir);
            }
        }
    }


    protected void removeMetaXmlArtifacts(String strMetaXmlsId, Version ver, String strClassifier) {
        ProductArtifactKey productArtifactKey;
        productArtifactKey = new ProductArtifactKey(strMetaXmlsId, strClassifier, ver);
        IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(productArtifactKey);
        for (IArtifactDescriptor desc : arrArtifactDescriptors) {
            if (desc != null) {
                artifactRepository.removeDescriptor(desc, null);
            }
        }
    }

    private boolean removeSubRepoXmlJars(File dirSubDir) {
        File[] arr = dirSubDir.listFiles();
        // listFiles returns null for a path that is missing or not a directory, and that counts as
        // already cleaned.
        if (arr == null) {
            return true;
        }
        // A sub-repository folder may hold at most the two index jars. Any third entry means other
        // content still lives there, so nothing is deleted.
        if (arr.length > 2) {
            return false;
        }
        for (File f : arr) {
            String strFileName = f.getName();
            if (strFileName.equals("content.jar") || strFileName.equals("artifacts.jar")) {
                boolean booDeleted = FileUtils.delFile(f);
                if (!booDeleted) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works out which product IUs lose only some platforms and must stay in the repository with
     * edited properties. The returned set excludes any IU that removeSupportedOs decided to remove
     * in full.
     */
    private Set<IInstallableUnit> removeBms(Collection<IInstallableUnit> lstProductIus, Set<String> hsOsToDel) {
        Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToKeepButModified = new HashMap<>(); // keep but modify
        Map<IInstallableUnit, HashMap<String, Set<String>>> hmIusToRemoveAndDel = new HashMap<>();
        for (IInstallableUnit iu : lstProductIus) {
            Map<String, String> hmOsBms = ProductRepositoryUtils.extractOsBms(iu);

            HashMap<String, Set<String>> hmOsBmsToDelete = new HashMap<>();
            for (String strOs : hsOsToDel) {
                String strComaSepBms = hmOsBms.get(strOs);
                // An OS absent from the IU's OS/BM map still gets an empty delete set, so it is
                // counted as handled.
                if (strComaSepBms == null) {
                    hmOsBmsToDelete.put(strOs, new HashSet<String>());
                    continue;
                }
                Set<String> hs = StringUtils.convertCSVtoSet(strComaSepBms);
                hmOsBmsToDelete.put(strOs, hs); // os which must be deleted
            }

            Set<String> hsSupportedOs = ProductUtils.getSupportedOs(iu);
            Set<String> hsRemainOs = new HashSet<>(hsSupportedOs);
            hsRemainOs.removeAll(hsOsToDel);
            // Shared BMs are filtered only when at least one supported OS survives the removal.
            // Otherwise every BM of the requested OSs goes.
            if (!hsRemainOs.isEmpty()) {
                filterSharedBms(hsOsToDel, hmOsBms, hmOsBmsToDelete, hsSupportedOs);
            }
            // An IU is kept but modified only when fewer OS entries are left to delete than it
            // declares. An OS with no BMs still gets an empty entry above, so it counts toward
            // this comparison.
            if (hmOsBmsToDelete.keySet().size() < hmOsBms.keySet().size()) {
                hmIusToKeepButModified.put(iu, hmOsBmsToDelete);
            }
            hmIusToRemoveAndDel.put(iu, hmOsBmsToDelete);
        }

        Set<IInstallableUnit> hsIusToRemove = new HashSet<>();
        removeSupportedOs(hmIusToRemoveAndDel, hsIusToRemove);

        // modify keep IUS and remove the modified from unit to remove
        Set<IInstallableUnit> lstIusToKeepButModified = removeSupportedOs(hmIusToKeepButModified, hsIusToRemove);
        // Units that removeSupportedOs chose to remove in full must not also be treated as kept,
        // because the caller subtracts this set from the units it deletes.
        lstIusToKeepButModified.removeAll(hsIusToRemove);
        return lstIusToKeepButModified;
    }

    /**
     * Drops from each OS's delete set every BM still listed for an OS the IU keeps (supported and
     * not being deleted). An OS whose delete set becomes empty is removed from the map entirely,
     * so it no longer counts toward a full removal. Example: deleting {win, lnx} with win=a,b
     * lnx=b and a kept OS mac=b leaves only win with {a}.
     */
    public void filterSharedBms(Set<String> hsOsToDel, Map<String, String> hmOsBms, Map<String, Set<String>> hmOsBmsToDelete,
            Set<String> hsSupportedOs) {
        String strComaSepBms;
        String[] arrBms;
        List<String> lstOsToDelRemain = new ArrayList<>();
        Set<String> hsBmsToDel = null;
        for (Map.Entry<String, String> entry : hmOsBms.entrySet()) {
            String strOs = entry.getKey();
            if (hsOsToDel.contains(strOs) || !hsSupportedOs.contains(strOs)) {
                continue;
            }
            strComaSepBms = entry.getValue();
            arrBms = strComaSepBms.split(",");

            lstOsToDelRemain.clear();
            for (Map.Entry<String, Set<String>> entryOs : hmOsBmsToDelete.entrySet()) {
                String strOsToDel = entryOs.getKey();
                hsBmsToDel = entryOs.getValue();
                for (String strBm : arrBms) {
                    if (hsBmsToDel.contains(strBm)) {
                        hsBmsToDel.remove(strBm);
                    }
                }
                if (hsBmsToDel.isEmpty()) {
                    lstOsToDelRemain.add(strOsToDel);
                }
            }

            for (String strOsToDelRemain : lstOsToDelRemain) {
                hmOsBmsToDelete.remove(strOsToDelRemain);
            }
        }
    }


}
