/*
 * Manages product repositories as an OSGi declarative service. It discovers repository descriptors
 * from installer servers, then creates, loads, lists and removes repositories, imports and exports
 * images, mirrors products, and prepares bundle pools or archived repositories. Loaded
 * repositories live in uriToRepoList, keyed by location with one list entry per platform, and the
 * lifecycle methods read and rewrite that map. Discovery downloads a properties file, plain or
 * packed in a jar, and parses it into descriptors grouped by ReleaseInfo. Bundle preparation runs
 * prepareBundles first, then copies the recorded artifacts, stores IUs, and prepares bms and jars
 * in a root repository.
 */
package com.zallador.plm.sd.repository.manager.internal;

import com.zallador.plm.sd.common.CollectedStatus;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.DownloadConnection;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.OsgiUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.ReleaseInfo;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.factories.ProductRepositoryFactory;
import com.zallador.plm.sd.repository.internal.MergeRepository;
import com.zallador.plm.sd.repository.internal.ProductRepositoryImpl;
import com.zallador.plm.sd.repository.internal.ProductRepositoryServiceImpl;
import com.zallador.plm.sd.repository.manager.IImageProductReader;
import com.zallador.plm.sd.repository.manager.IInstallerProductPropertyParser;
import com.zallador.plm.sd.repository.manager.ImageExporter;
import com.zallador.plm.sd.repository.manager.InstallationRepositoryGenerator;
import com.zallador.plm.sd.repository.manager.ProductRepositoryManagementService;
import com.zallador.plm.sd.repository.manager.utils.PropFileParse;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.ProductUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.sd.status.ResultStatus;
import com.zallador.plm.status.IResultStatus;
import com.wm.distman.install.CommonConnect;
import com.wm.distman.install.InstallerServers2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.xml.sax.SAXException;

/**
 * Provides methods for working with {@link ProductRepository} instances.
 *
 */
@Component(service = { ProductRepositoryManagementServiceApi.class, ProductRepositoryManagementService.class })
public class ProductRepositoryManagementServiceImpl implements ProductRepositoryManagementServiceApi {

    /**
     * The service logger.
     */
    private static final Logger log = LoggerFactory.getLogger(ProductRepositoryManagementServiceImpl.class);

    // Query value asking the installer server for every release it knows.
    // getAllEqualOrLessReleases sends it in place of a concrete release.
    private static final String PARAM_ALL_VERSION = "all";
    // Appended to every per-release discovery query and to the all-releases query, so the server
    // answers in the same format that parseServerProperties reads.
    private static final String PARAM_DISCOVER_VERSION = "ver=2";
    // Used as the plugin id in the OK statuses built here, so status origins show the class's
    // simple name.
    private static final String PLUGIN_ID = ProductRepositoryManagementServiceImpl.class.getSimpleName();
    // IU id that prepareBundles treats like TPS_PROP_IU: products with either id are prepared one
    // at a time, not in a batch.
    private static final String TPS_DDJ_PROP_IU = "TPSddj.prop.iu";
    // The second IU id singled out by prepareBundles for single-product preparation.
    private static final String TPS_PROP_IU = "TPS.prop.iu";

    // Set by activate. getBundleContext returns it, and getAllEqualOrLessReleases and importImage
    // pass it on to OsgiUtils and Utils. It stays null until the component is activated.
    private BundleContext context;

    // Loaded repositories per location, one per platform
    private Map<URI, List<ProductRepository>> uriToRepoList = new HashMap<>();

    /**
     * Repository service for creating
     * {@link ProductRepository} objects
     */
    private ProductRepositoryService repositoryService;

    /**
     * Provisioning agent provider
     */
    private IProvisioningAgentProvider agentProvider;

    // Injected provisioning helper, handed to every DependenciesValidator that the validate
    // methods create.
    private IProvisioningCommon provisioningCommon;

    // Injected installer access. It supplies the server suite versions, the current OS platform
    // string and the install directory, and every call into it assumes the reference has been
    // bound.
    private InstallerService installerService;

    // Static DS reference: the runtime binds it before activate, so methods of an active component
    // can use installerService.
    @Reference
    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }

    // Binds the service that actually creates, loads and removes ProductRepository objects. This
    // class adds the per-location bookkeeping on top of it.
    @Reference
    public void setRepository(ProductRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    // Binds the p2 agent provider. The two manager getters create a fresh agent from it on each
    // call.
    @Reference
    public void setAgentProvider(IProvisioningAgentProvider agentProvider) {
        this.agentProvider = agentProvider;
    }

    // Binds the provisioning helper used only by the validate methods.
    @Reference
    public void setProvisioningCommon(IProvisioningCommon provisioningCommon) {
        this.provisioningCommon = provisioningCommon;
    }

    // Keeps the bundle context so release filtering in getAllEqualOrLessReleases and the build
    // number in importImage can read it later.
    @Activate
    public void activate(BundleContext context) {
        this.context = context;
    }

    // Calls cleanup on every repository still registered in uriToRepoList when the component
    // stops.
    @Deactivate
    public void deactivate() {
        // The stream runs inside one try block, so the first exception from any cleanup ends the
        // stream. It is then only logged as a warning.
        try {
            uriToRepoList.values().stream().flatMap(Collection::stream).forEach(ProductRepository::cleanup);
        } catch (Exception e) {
            log.warn("Cannot cleanup loaded repositories. Reason " + e.getMessage(), e);
        }
    }

    /**
     * Returns the p2 metadata repository manager if available.
     * 
     * @return the p2 metadata repository manager or null if not available.
     */
    private IMetadataRepositoryManager getMetadaRepositoryManager() {

        /*
         * using p2 Service
         */
        IProvisioningAgent agent = null;
        // Each call creates a new agent with a null location, so the manager returned comes from
        // that new agent and not from a shared one.
        try {
            agent = agentProvider.createAgent(null);
        } catch (ProvisionException e2) {
            Utils.logException("ProductRepositoryManagementServiceImpl.getMetadaRepositoryManager()" + e2.getMessage(),
                    e2, log);
            // A ProvisionException is logged and turned into a null result, so callers must check
            // for null.
            return null;
        }

        // The service is looked up by SERVICE_NAME and cast. If the agent does not provide it,
        // null is returned.
        IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent
                .getService(IMetadataRepositoryManager.SERVICE_NAME);

        return manager;
    }

    /**
     * Returns the p2 artifact repository manager is available.
     * 
     * @return the p2 artifact repository manager is available, null otherwise.
     */
    private IArtifactRepositoryManager getArtifactRepositoryManager() {

        /*
         * using p2 Service
         */
        IProvisioningAgent agent = null;
        // Same agent creation as the metadata variant: a fresh agent per call with a null
        // location.
        try {
            agent = agentProvider.createAgent(null);
        } catch (ProvisionException e2) {
            Utils.logException(
                    "ProductRepositoryManagementServiceImpl.getArtifactRepositoryManager()" + e2.getMessage(), e2, log);
            // Returns null when the agent cannot be created.
            return null;
        }

        // Cast lookup of the artifact manager service from the newly created agent.
        IArtifactRepositoryManager manager = (IArtifactRepositoryManager) agent
                .getService(IArtifactRepositoryManager.SERVICE_NAME);

        return manager;
    }

    // Two-step discovery. First it asks the fastest installer server for its current-format
    // repository lists. Then, if at least one server answered a ping, it also reads the legacy
    // properties file from the same host and adds only releases not already found. For example, if
    // release 10.5 is found by both steps, the current-format descriptors are kept.
    @Override
    public Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover() throws RepositoryException {
        // first get the releases known by the installer servers
        String[] releases = installerService.getServerSuiteVersions();
        // Without any suite version there is no release whose fastest server could be chosen, so
        // discovery stops with a RepositoryException.
        if (releases == null) {
            throw new RepositoryException("There are no available releases.");
        } else {
            log.debug(String.format("Returned release from server '%s'", String.join(",", releases)));
        }
        // get the fastest server
        InstallerServers2 is2 = new InstallerServers2(true);
        // The SSL preference is set before pinging, so the ping and the server info load below use
        // the configured protocol.
        CommonConnect.setSSLPref(Utils.isSSLEnabled());
        // The ping times are kept only to decide later whether the legacy step is attempted. A
        // value of -1 marks a server that did not answer.
        long[] pingTime = is2.pingServers(null, true);
        is2.loadServerInfo(null);
        URI sdcURI;
        try {
            // The first returned suite version selects which server's URL is taken as the fastest
            // one.
            sdcURI = new URI(is2.getFastestURLString(releases[0]));
            log.debug(String.format("Returned fastest server '%s'", sdcURI));
        } catch (URISyntaxException e) {
            throw new RepositoryException(e.toString(), e);
        }
        // Only the host part of the fastest URL is used. Both discovery steps build their own URLs
        // from it.
        String sdcHost = sdcURI.getHost();
        if (sdcHost == null) {
            throw new RepositoryException("There is a problem with SDC host.");
        }
        Map<ReleaseInfo, List<ProductRepositoryDescriptor>> result = new HashMap<>();
        // Current-format discovery against the chosen host. It may return an empty map when the
        // release list cannot be read.
        Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discoveredRepos = discover(sdcHost);
        if (discoveredRepos != null) {
            // TODO What if some repository is discovered from different servers. Validate it
            result.putAll(discoveredRepos);
        }
        // The legacy lookup runs only if some server answered the ping, so an unreachable network
        // skips the second download.
        if (isPingServersWorked(pingTime)) {
            Map<ReleaseInfo, List<ProductRepositoryDescriptor>> resultLegacy = new HashMap<>();
            // Legacy step: the properties entry is read from inside the downloaded jar, and
            // sdcHost is passed so parseServerProperties can prefer server1 URLs on this host.
            resultLegacy.putAll(discover(Utils.adjustHostNameForSSL(sdcHost) + "/cgi-bin/dataserveMASTER.cgi?A&9_8_0",
                    "/com/zallador/distman/custominstall/Server.properties", sdcHost, true));
            // putIfAbsent makes the first step win: a legacy list is added only for a release that
            // has no entry yet.
            resultLegacy.entrySet()
                    .stream()
                    .forEach(e -> result.putIfAbsent(e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * Validate that at least one of the returned ping times is not equal to -1,
     * i.e. at least one of the servers could be reached.
     * 
     * @param pingTime
     *            the ping times returned for the servers
     * @return true if at least one server answered the ping
     */
    private static boolean isPingServersWorked(long[] pingTime) {
        // Returns true as soon as any entry differs from -1. A null or empty array gives false, so
        // the legacy discovery is skipped.
        boolean isWorked = false;
        if (pingTime != null) {
            for (int i = 0; i < pingTime.length; i++) {
                log.debug("Ping time returned: " + pingTime[i]);
                if (pingTime[i] != -1) {
                    isWorked = true;
                }
            }
        }
        return isWorked;
    }

    // Asks the server for all releases up to the current installation's release, then downloads
    // and parses one properties file per release, merging the maps. For releases 10.3 and 10.5,
    // two downloads are made. When two downloads produce the same release key, putAll keeps the
    // later list.
    @Override
    public Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover(String server) throws RepositoryException {
        Map<ReleaseInfo, List<ProductRepositoryDescriptor>> result = new HashMap<ReleaseInfo, List<ProductRepositoryDescriptor>>();
        log.trace("discover() called for repository server " + server);
        try {
            // The list comes from the server's all-releases answer, filtered by OsgiUtils against
            // this installation's bundle context.
            String[] realeses = getAllEqualOrLessReleases(server);
            for (int i = 0, len = realeses.length; i < len; i++) {
                // Each release gets its own query URL built on the SSL-adjusted host. The
                // properties file is read as a plain properties file because pathToFile is null.
                result.putAll(discover(Utils.adjustHostNameForSSL(server) + "/cgi-bin/dataserveMASTER.cgi?A&" + realeses[i]
                        + '&' + PARAM_DISCOVER_VERSION, "/Server.properties", null, false));
            }
            // Remove duplicates from each value.
            for (Map.Entry<ReleaseInfo, List<ProductRepositoryDescriptor>> l : result.entrySet()) {
                // Passing a list through a HashSet removes descriptors that are equal under
                // equals/hashCode, but the original order is lost.
                Set<ProductRepositoryDescriptor> resultSet = new HashSet<>(l.getValue());
                l.setValue(new ArrayList<>(resultSet));
            }
            return result;
        } catch (UnknownHostException uhe) {
            throw new RepositoryException(uhe.toString(), uhe);
        } catch (URISyntaxException | IOException e1) {
            // Other URI and I/O failures are only logged, and whatever was merged before the
            // failure is returned.
            Utils.logException("ProductRepositoryManagementServiceImpl.discover()" + e1.getMessage(), e1, log);
            return result;
        }

    }

    // Convenience variant that returns null instead of throwing. When the descriptor has no
    // platform, the current OS platform string is used.
    @Override
    public ProductRepository create(ProductRepositoryDescriptor descriptor) {
        try {
            // Without a platform in the descriptor the current OS platform is used
            return create(descriptor,
                    descriptor.getPlatform() != null ? descriptor.getPlatform() : installerService.getCurrentOSPlatformString());
        } catch (RepositoryException e) {
            Utils.logWarn("ProductRepositoryManagementServiceImpl.create()" + e.getMessage(), log);
            return null;
        }
    }

    // Creates a new repository through the service and registers it under its location. It refuses
    // non-local locations and refuses a second repository with the same platform at the same
    // location. The platform argument is not read by this method.
    @Override
    public ProductRepository create(ProductRepositoryDescriptor descriptor, String platform) throws RepositoryException {
        if (descriptor == null) {
            throw new IllegalArgumentException("Product repository descriptor cannot be null.");
        }
        URI location = descriptor.getLocation();
        if (location == null) {
            throw new IllegalArgumentException("Product repository location cannot be null.");
        }

        // Only local locations may be created, which excludes remote server repositories.
        if (!RepoUtils.isRepoLocal(location)) {
            throw new IllegalArgumentException(
                    "Cannot create product repository at " + location + ". Does not denote a local URI.");
        }

        // The service creates the repository before the duplicate check below. A duplicate
        // platform therefore throws after the service call has already happened.
        ProductRepository repository = repositoryService.create(descriptor);

        // A missing location gets an empty list first, so the loop and the add below always have a
        // list to work on.
        List<ProductRepository> lstRepos = uriToRepoList.get(location);

        if (lstRepos == null) {
            lstRepos = new ArrayList<>();
            uriToRepoList.put(location, lstRepos);
        }

        for (ProductRepository repo : lstRepos) {
            // Each location keeps one entry per platform. To replace an existing one, callers must
            // use load, which unloads and reloads.
            if (repo.getPlatform().equals(repository.getPlatform())) {
                // Repository already created. We should use load method to do
                // this.
                throw new RepositoryException("Cannot create repository - it is already loaded.");
            }
        }

        lstRepos.add(repository);

        return repository;
    }

    // Loads without a security token, which load accepts only for file: locations.
    @Override
    public ProductRepository load(ProductRepositoryDescriptor descriptor) {
        return load(descriptor, null);
    }

    // Wraps the monitor-taking load with a NullProgressMonitor. A RepositoryException is logged
    // and turned into a null result.
    @Override
    public ProductRepository load(ProductRepositoryDescriptor descriptor, SecurityToken token) {
        try {
            return load(descriptor, token, new NullProgressMonitor());
        } catch (RepositoryException e) {
            Utils.logException(e.getMessage(), e, log);
            return null;
        }
    }

    // Same as load but lets RepositoryException reach the caller instead of returning null.
    @Override
    public ProductRepository loadRepository(ProductRepositoryDescriptor descriptor, SecurityToken token)
            throws RepositoryException {
        return load(descriptor, token, new NullProgressMonitor());
    }

    @Override
    public ProductRepository loadRepository(ProductRepositoryDescriptor descriptor) throws RepositoryException {
        return loadRepository(descriptor, null);
    }

    // Loads a repository and registers it under its location, replacing any registered repository
    // with the descriptor's platform. Installation repositories are regenerated first when their
    // history changed. A load whose timestamp is invalid triggers regeneration and a second load.
    public ProductRepository load(ProductRepositoryDescriptor descriptor, SecurityToken token, IProgressMonitor monitor)
            throws RepositoryException {
        if (descriptor == null) {
            throw new IllegalArgumentException("Product repository descriptor cannot be null.");
        }
        URI location = descriptor.getLocation();
        if (location == null) {
            throw new IllegalArgumentException("Product repository location cannot be null.");
        }

        // A null token is allowed only for file: locations. Any other scheme throws
        // IllegalArgumentException before anything is unloaded.
        if (token == null) {
            if (!("file".equalsIgnoreCase(descriptor.getLocation().getScheme()))) {
                throw new IllegalArgumentException("Secutiry token must not be null for remote repositories.");
            }
        }

        ProductRepository repository;

        List<ProductRepository> lstRepos = uriToRepoList.get(location);

        if (lstRepos == null) {
            lstRepos = new ArrayList<>();
            uriToRepoList.put(location, lstRepos);
        }

        // This is the same list object as lstRepos, either the existing one or the one just put
        // into the map.
        List<ProductRepository> list = uriToRepoList.get(location);

        // An already loaded repository for the same platform is unloaded and
        // loaded again from its location.
        for (Iterator<ProductRepository> iterator = list.iterator(); iterator.hasNext();) {
            ProductRepository productRepository = iterator.next();
            // Removes the old registration before loading, using the service only, so a reload
            // does not leave two entries for one platform. Files are kept because the delete flag
            // is false.
            if (productRepository.getPlatform().equals(descriptor.getPlatform())) {
                repositoryService.remove(productRepository, false);
                iterator.remove();
            }
        }

        // For installation repositories whose history has been updated, the repository files are
        // regenerated before the first load.
        if (!isInstallationRepositoryGenerated(descriptor)) {
            generateInstallationRepository(descriptor);
        }

        // A load that fails with RepositoryException propagates, and the stale registration
        // removed above is not restored.
        repository = repositoryService.load(descriptor, token, monitor);
        if (!repository.isValidTimestamp()) {
            // Unload the outdated repository
            remove(repository, false);
            // Regenerate the repository files
            generateInstallationRepository(descriptor);
            // Re-execute the load
            repository = repositoryService.load(descriptor, token, monitor);
            // Because remove may have taken the location out of the map, the list is fetched or
            // recreated here. This makes sure the reloaded repository is added to the list the map
            // actually holds.
            lstRepos = uriToRepoList.computeIfAbsent(location, k -> new ArrayList<>());
        }
        lstRepos.add(repository);
        return repository;
    }

    /**
     * Check and return if the installation repository is generated
     * according to its descriptor
     * 
     * @param descriptor
     *            the descriptor of the repository
     * @return true if installation repository is already generated. Otherwise
     *         false if repository is manual or have never been generated.
     */
    static boolean isInstallationRepositoryGenerated(ProductRepositoryDescriptor descriptor) {
        // Only installation repositories are generated from the install directory. All other
        // descriptors count as already generated, so load never regenerates them.
        if (descriptor.isSagRepository()) {
            File installationDirectory = new File(descriptor.getLocation());
            // Generated means the installation history has not changed since the last generation,
            // as RepoUtils reports for that directory.
            return !RepoUtils.isHistoryUpdated(installationDirectory);
        } else {
            return true;
        }
    }

    /**
     * Generate the repository according to the current installation
     * 
     * @param descriptor
     *            the descriptor of the repository
     */
    void generateInstallationRepository(ProductRepositoryDescriptor descriptor) {
        try {
            // Rebuilds the repository files in the descriptor's location from the current
            // installation. A fresh generator is created per call.
            getRepoGenerator().generateFullDolarSagRepo(new File(descriptor.getLocation()), installerService);
        } catch (XPathExpressionException | IOException | ParserConfigurationException | SAXException e) {
            // Generation errors are only logged, so the following load runs against whatever files
            // exist.
            log.error("Cannot load product repository for installation: " + descriptor.getLocation() + " Reason: "
                    + e.getMessage(), e);
        }
    }

    // Unregisters the repository and asks the service to delete its files too.
    @Override
    public void delete(ProductRepository repository) {
        remove(repository, true);
    }

    // Unregisters the repository but keeps its files.
    @Override
    public void remove(ProductRepository repository) {
        remove(repository, false);
    }

    // Unloads the repository through the service, then removes every entry with the same platform
    // from its location's list. When the list becomes empty, the location key is dropped too. Null
    // repository, descriptor or location throws IllegalArgumentException before anything changes.
    @Override
    public void remove(ProductRepository repository, boolean delete) {
        if (repository == null) {
            throw new IllegalArgumentException("Cannot delete \"null\" repository.");
        }
        ProductRepositoryDescriptor desc = repository.getDescriptor();
        if (desc == null) {
            throw new IllegalArgumentException("Cannot delete repository with \"null\" descriptor.");
        }
        URI location = desc.getLocation();
        if (location == null) {
            throw new IllegalArgumentException("Cannot delete repository at \"null\" location.");
        }
        repositoryService.remove(repository, delete);
        // The repository may never have been registered here, so a missing list is ignored after
        // the service call.
        List<ProductRepository> list = uriToRepoList.get(location);
        if (list != null) {
            for (Iterator<ProductRepository> iterator = list.iterator(); iterator.hasNext();) {
                ProductRepository productRepository = iterator.next();
                if (productRepository.getPlatform().equals(repository.getPlatform())) {
                    iterator.remove();
                }
            }
            // Removing the key keeps uriToRepoList free of empty lists. It is also why load looks
            // the list up again after calling remove.
            if (list.isEmpty()) {
                uriToRepoList.remove(location);
            }
        }
        log.debug("Removed product repository at {} Files removed {}", location, delete);
    }
    
    // Returns a snapshot of every registered repository across all locations and platforms. The
    // result is unmodifiable and later changes to the map do not show in it.
    @Override
    public Collection<ProductRepository> list() {
        List<ProductRepository> lstRepos = new ArrayList<>();
        Collection<List<ProductRepository>> values = uriToRepoList.values();
        for (List<ProductRepository> list : values) {
            Collections.addAll(lstRepos, list.toArray(new ProductRepository[list.size()]));

        }
        return Collections.unmodifiableCollection(lstRepos);
    }

    // Imports an image file into an existing repository's directory for that repository's
    // platform, then refreshes the registered repository so it sees the new content. Any failure
    // is logged and rethrown as a RepositoryException.
    @Override
    public void importImage(ProductRepository repository, String image) throws RepositoryException {
        ImageImporter imageImporter = new ImageImporter();
        try {
            imageImporter.importImage(image,
                    repository.getFileLocation().getAbsolutePath()
                    ,Utils.getBuildNumber(context)

                    , repository.getPlatform());

            // refreshRepo looks the location up in uriToRepoList, so the repository is expected to
            // have been registered here through create or load.
            refreshRepo(repository.getLocation(), repository.getPlatform());

        } catch (Exception e) {
            Utils.logException("ProductRepositoryManagementServiceImpl.importImage() " + e.getMessage(), e, log);
            throw new RepositoryException("Could not import immage - reason: " + e.getMessage(), e);
        }
    }

    // Imports an image into a directory, letting the image decide the platform. If a repository
    // for that platform is already registered at the location it is refreshed. Otherwise a new
    // descriptor named "imported-" plus the image path is loaded and registered.
    @Override
    public void importImage(URI repositoryLocation, String image) throws RepositoryException {
        ImageImporter imageImporter = new ImageImporter();
        try {
            imageImporter.importImage(image,
                    new File(repositoryLocation).getAbsolutePath()
                    , Utils.getBuildNumber(context)

                    // the platform is taken from the image afterwards
                    );
            // The platform is only known after the import has run, so this check comes after the
            // files are already written.
            String imagePlatform = imageImporter.getImagePlatform();
            if (imagePlatform == null) {
                throw new RepositoryException("Cannot determine OS platform for image file " + image);
            }
            List<ProductRepository> lstRepos = uriToRepoList.get(repositoryLocation);
            if (lstRepos != null) {
                for (Iterator iterator = lstRepos.iterator(); iterator.hasNext();) {
                    ProductRepository repo = (ProductRepository) iterator.next();
                    if (repo.getPlatform().equals(imagePlatform)) {
                        // Refreshes only the matching platform's repository and returns, so the
                        // load below is skipped.
                        refreshRepo(repositoryLocation, imagePlatform);
                        return;
                    }
                }
            }
            // There is no repository in this location for the platform of the
            // image
            load(repositoryService.createDescriptor("imported-" + image, repositoryLocation, imagePlatform, null));
        } catch (Exception e) {
            Utils.logException("ProductRepositoryManagementServiceImpl.importImage() " + e.getMessage(), e, log);
            throw new RepositoryException("Could not import immage - reason: " + e.getMessage(), e);
        }
    }

    // Export by product names. Each call creates its own ImageExporter and passes everything
    // through unchanged.
    @Override
    public void exportImage(ProductRepository repository, Collection<String> products, String platform, String image)
            throws RepositoryException {
        ImageExporter imageExporter = new ImageExporter();
        imageExporter.exportImage(repository, products, platform, image);
    }

    // Export by Product objects from a single repository.
    @Override
    public void exportImage(ProductRepository repository, List<Product> products, String platform, String image)
            throws RepositoryException {
        ImageExporter imageExporter = new ImageExporter();
        imageExporter.exportImage(repository, products, platform, image);
    }

    // Export variant that passes both a source and a target repository to the exporter.
    @Override
    public void exportImage(ProductRepository sourceRepository, ProductRepository targetRepository,
            List<Product> products, String platform, String image) throws RepositoryException {
        ImageExporter imageExporter = new ImageExporter();
        imageExporter.exportImage(sourceRepository, targetRepository, products, platform, image);
    }

    // Looks up the location and returns the entry whose platform equals the current OS platform
    // string. It returns null when the location is unknown or holds only other platforms.
    @Override
    public ProductRepository getRepository(URI location) {
        // Returns the repository for the current OS platform
        List<ProductRepository> lstRepos = uriToRepoList.get(location);
        if (lstRepos == null) {
            return null;
        }
        for (ProductRepository repo : lstRepos) {
            if (repo.getPlatform().equals(installerService.getCurrentOSPlatformString())) {
                return repo;
            }
        }
        return null;
    }

    // Full mirror from source into destination through the destination's mirror method. A null
    // repository gives an ERROR status instead of an exception, and sourceAccess is not read.
    @Override
    public IStatus mirrorFull(ProductRepository source, SecurityToken sourceAccess, ProductRepository destination) {
        // TODO SecurityTokens not used yet.
        if (source == null) {
            return new Status(IStatus.ERROR, this.getClass().getName(), "Source repository must not be null.");
        }
        if (destination == null) {
            return new Status(IStatus.ERROR, this.getClass().getName(), "Destination repository must not be null.");
        }
        return destination.mirror(source);
    }

    // Mirrors either everything, when products is null, or the units of the given products, for
    // the platforms the caller supplies. No null or platform check is made, so source and
    // destination must be non-null.
    @Override
    @Deprecated
    public IStatus mirror(ProductRepository source, ProductRepository destination, String[] osPlatforms,
            Collection<Product> products, IProgressMonitor monitor) throws RepositoryException {
        log.trace("ProductRepositoryManagementServiceImpl.mirror() " + source.getLocation() + ' '
                + destination.getLocation());
        if (products == null) {
            return destination.mirror(source, null, osPlatforms, monitor);
        }
        return destination.mirror(source, extractUnits(products), osPlatforms, monitor);
    }

    // Mirrors for the source repository's platform only, after checking that both repositories
    // exist and share one platform. A null product collection mirrors everything.
    @Override
    public IStatus mirror(ProductRepository source, ProductRepository destination, Collection<Product> products,
            IProgressMonitor monitor) throws RepositoryException {

        IStatus checkRepositoriesStatus = checkRepositoriesForNullAndPlatformCompatability(source, destination);
        if (!checkRepositoriesStatus.isOK()) {
            return checkRepositoriesStatus;
        }

        // The single-element array restricts the mirror to the source platform, which the check
        // above has shown equals the destination platform.
        String[] osPlatforms = new String[1];
        osPlatforms[0] = source.getPlatform();
        if (products == null) {
            return destination.mirror(source, null, osPlatforms, monitor);
        }
        return destination.mirror(source, extractUnits(products), osPlatforms, monitor);

    }

    // Mirrors products while excluding other products and everything they require. It refuses with
    // an ERROR status when a product to mirror is itself in that exclusion set. A null exclusion
    // falls back to the plain mirror.
    @Override
    public IStatus mirror(ProductRepository source, ProductRepository destination, Collection<Product> products,
            Collection<Product> excludedProducts, IProgressMonitor monitor) throws RepositoryException, ProvisionException, IOException {

        IStatus checkRepositoriesStatus = checkRepositoriesForNullAndPlatformCompatability(source, destination);
        if (!checkRepositoriesStatus.isOK()) {
            return checkRepositoriesStatus;
        }

        // The source platform is the only platform passed to copyProducts.
        String[] osPlatforms = new String[1];
        osPlatforms[0] = source.getPlatform();

        if (excludedProducts == null) {
            return mirror(source, destination, products, monitor);
        }

        // Collects the excluded products plus their required products from the source. For
        // example, excluding A when A requires B makes both A and B excluded.
        Set<Product> productsForExcludeWithDependencies = new HashSet<>();
        if (excludedProducts != null) {
            Set<Product> currentExcludeProducts = new HashSet<>(excludedProducts);
            // Collect required products dependencies
            Set<Product> excludeProductDependencies = source.collectRequiredProducts(currentExcludeProducts, monitor);

            productsForExcludeWithDependencies.addAll(excludedProducts);
            productsForExcludeWithDependencies.addAll(excludeProductDependencies);
        }

        if (products != null) {
            // Overlap between the requested products and the expanded exclusion set is an error,
            // because copyProducts could not both copy and exclude the same product.
            boolean isAnyProductToMirrorIsContainedInExcludeProducts = ProductUtils
                    .isExistAtLeastOneEqualsProductInBothCollections(products, productsForExcludeWithDependencies);
            if (isAnyProductToMirrorIsContainedInExcludeProducts) {
                StringBuilder errorMsg = new StringBuilder();

                errorMsg.append("Product to mirror must not be exclude").append(System.lineSeparator());
                errorMsg.append("List of all products to mirror:");
                // The message lists product names as sets, so the caller sees both sides of the
                // conflict.
                errorMsg.append(products.stream()
                        .map((p) -> {
                            return p.getProductName();
                        })
                        .collect(Collectors.toSet()))
                        .append(System.lineSeparator());
                errorMsg.append("List of all products to exclude with their dependencies:");
                errorMsg.append(productsForExcludeWithDependencies.stream()
                        .map((p) -> {
                            return p.getProductName();
                        })
                        .collect(Collectors.toSet()));
                return new Status(Status.ERROR, RepoUtils.PLUGIN_ID, errorMsg.toString());
            }
        }
        // The requested products are copied while the expanded exclusion set is left out. A null
        // products collection is passed through as is.
        return destination.copyProducts(source, products, productsForExcludeWithDependencies, true, osPlatforms, monitor);
    }

    // Shared precondition check for the mirror methods. It reports the first problem as an ERROR
    // status and returns an OK status with an empty message when both repositories exist and their
    // platforms match.
    private IStatus checkRepositoriesForNullAndPlatformCompatability(ProductRepository source,
            ProductRepository destination) {

        // Either repository being null gives the same source-named message.
        if (source == null || destination == null) {
            return new Status(IStatus.ERROR, this.getClass().getName(), "Source repository must not be null.");
        }

        log.trace("ProductRepositoryManagementServiceImpl.mirror() " + source.getLocation() + ' '
                + destination.getLocation());

        String sourcePlatform = source.getPlatform();
        String destinationPlatform = destination.getPlatform();
        // Platform strings are compared exactly, so case or spelling differences count as a
        // mismatch.
        if (!sourcePlatform.equals(destinationPlatform)) {
            return new Status(IStatus.ERROR, this.getClass().getName(),
                    "The platforms of the source and destination repositories should match! Source platform is: "
                            + sourcePlatform + " | " + "Destination platform is: " + destinationPlatform);
        }

        return new Status(Status.OK, RepoUtils.PLUGIN_ID, "");
    }

    // Copies only the given products for the given platforms, without the null and platform checks
    // the mirror variants perform.
    @Override
    public IStatus mirrorPartial(ProductRepository source, ProductRepository destination, String[] osPlatforms,
            Set<Product> products, IProgressMonitor monitor) throws RepositoryException, ProvisionException, OperationCanceledException, IOException {
        return destination.copyProducts(source, products, false, osPlatforms, monitor);
    }

    // Full mirror for caller-chosen platforms through the deprecated mirror with a null product
    // collection.
    @Override
    @Deprecated
    public IStatus mirrorFull(ProductRepository source, ProductRepository destination, String[] osPlatforms,
            IProgressMonitor monitor) throws RepositoryException {
        return mirror(source, destination, osPlatforms, null, monitor);
    }

    // Full mirror for the source platform. The cast selects the Collection<Product> overload so
    // null is not ambiguous.
    @Override
    public IStatus mirrorFull(ProductRepository source, ProductRepository destination, IProgressMonitor monitor)
            throws RepositoryException {
        return mirror(source, destination, (Collection<Product>) null, monitor);
    }

    // Maps each Product to its installable unit in iteration order, keeping duplicates and any
    // null units the products return.
    private static Collection<IInstallableUnit> extractUnits(Collection<Product> products) {
        Collection<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
        for (Iterator<Product> iterator = products.iterator(); iterator.hasNext();) {
            Product product = iterator.next();
            units.add(product.getUnit());
        }
        return units;
    }

    /**
     * Returns available releases from server that doe not exceed the current
     * installation release.
     * 
     * @param server
     *            the server hostname
     * @return the available releases from server that doe not exceed the
     *         current installation release
     * @throws URISyntaxException
     * @throws IOException
     */
    private String[] getAllEqualOrLessReleases(String server) throws URISyntaxException, IOException {
        // Asks the server for its full release list using the all-versions marker.
        URI uri = new URI(Utils.adjustHostNameForSSL(server) + "/cgi-bin/dataserveMASTER.cgi?A&" + PARAM_ALL_VERSION + '&'
                + PARAM_DISCOVER_VERSION);
        HttpURLConnection conn = (HttpURLConnection) new DownloadConnection(uri.toURL()).setSSLSettings()
                .getUrlConnection();
        String[] releases;

        // Only the first line of the response is read. It is treated as comma-separated release
        // names, and an empty body gives an empty array.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Utils.getInputStream(conn), "UTF-8"))) {

            String line = reader.readLine();
            releases = line != null ? line.split(",") : new String[0];

        }
        // Filtering against the bundle context keeps releases that do not exceed this
        // installation's release. It needs activate to have set the context.
        return OsgiUtils.getAllEqualOrLessReleases(releases, getBundleContext());
    }

    // Turns a server properties set into descriptors grouped by release. The
    // "servers/production/versions" key lists repository names; each repository then has its own
    // server list and version keys. Current-format entries read major, minor, sp and a per-server
    // repourl. Legacy entries read server1 and server2 URLs and derive the release from the
    // repository name.
    Map<ReleaseInfo, List<ProductRepositoryDescriptor>> parseServerProperties(Properties serversProperties,
            String sdcHost, boolean isLegacy) throws RepositoryException, URISyntaxException, IOException {
        Map<ReleaseInfo, List<ProductRepositoryDescriptor>> result = new HashMap<>();
        log.trace("ENTER: ProductRepositoryManagementServiceImpl.parseServerProperties()");
        String prefix = "servers/production";
        String reposString = serversProperties.getProperty(prefix + "/versions");
        // An empty properties set means the download had no content for this release. An empty map
        // is returned so the caller's merge simply adds nothing.
        if (serversProperties.isEmpty()) {
            log.warn("File is empty. Probably file is not correct one or discovery of this release is disabled");
            return new HashMap<>();
        }
        StringTokenizer tokenizer = new StringTokenizer(reposString, ","); // Get
                                                                           // Repos
        while (tokenizer.hasMoreTokens()) {
            // Repository names may carry a leading slash, which is dropped so keys become e.g.
            // "servers/production/a/servers" for the entry "/a".
            String repository = tokenizer.nextToken().trim(); // token is the
                                                              // name of the
                                                              // repository
            if (repository.charAt(0) == '/') {
                repository = repository.substring(1, repository.length());
            }
            String strKey = prefix + '/' + repository + "/servers";
            String servers = serversProperties.getProperty(strKey);
            // A repository without a servers key is skipped with a warning.
            if (!checkNull(servers, strKey)) {
                continue;
            }
            log.trace("discover() -> servers=" + servers);
            ReleaseInfo release = null; // maj, min, sp
            List<ProductRepositoryDescriptor> descriptors = new ArrayList<>();
            if (!isLegacy) {
                // Each listed server adds one descriptor. All of them share the same release
                // because major, minor and sp are keyed by repository, not by server.
                for (String server : servers.split(",")) {
                    log.trace("discover() -> repository=" + repository);
                    strKey = prefix + "/" + repository + "/major";
                    String major = serversProperties.getProperty(strKey); // Find
                                                                          // Major
                                                                          // Version
                    if (checkNull(major, strKey)) {
                        log.trace("discover() -> major=" + major);
                        strKey = prefix + '/' + repository + "/minor";
                        String minor = serversProperties.getProperty(strKey); // Find
                                                                              // Minor
                                                                              // Version
                        if (checkNull(minor, strKey)) {
                            log.trace("discover() -> minor=" + minor);
                            strKey = prefix + '/' + repository + "/sp";
                            String sp = serversProperties.getProperty(strKey); // find
                                                                               // Service
                                                                               // Pack
                            if (checkNull(sp, strKey)) {
                                log.trace("discover() -> sp=" + sp);
                                strKey = prefix + '/' + repository + '/' + server + "/repourl";
                                String repoUrl = serversProperties.getProperty(strKey); // Find
                                                                                        // Repository
                                                                                        // URL
                                if (checkNull(repoUrl, strKey)) {
                                    // It is enough the release to be the major.minor.0
                                    String repoVersion = major + '.' + minor + ".0";
                                    log.trace("discover() -> repourl=" + repoUrl);
                                    URL url = new URL(repoUrl);
                                    // URLs for releases from 10.4.0 on, or on hosts Utils reports
                                    // as production servers, are switched to SSL. For "10.3.0" on
                                    // another host the URL stays as given.
                                    url = shouldAdjustUrlForSSL(repoVersion, url) ? Utils.adjustURLForSSL(url) : url;
                                    // parseIntSafely turns a bad major or minor into a
                                    // RepositoryException. The sp value is parsed directly, so a
                                    // bad sp throws NumberFormatException instead.
                                    int iMaj = 0;
                                    iMaj = parseIntSafely(major);
                                    int iMin = 0;
                                    iMin = parseIntSafely(minor);
                                    release = new ReleaseInfo(iMaj, iMin, Integer.parseInt(sp));
                                    // Current-format descriptors get no extra properties, unlike
                                    // legacy ones, which are flagged with isLegacy=true.
                                    descriptors.add(repositoryService.createDescriptor(repository, url.toURI(), null));
                                }
                            }
                        }
                    }
                }
            } else {
                // legacy servers
                if (repository.startsWith("webM")) {
                    // Legacy repositories whose names start with "webM" are skipped.
                    continue;
                }
                strKey = prefix + '/' + repository + "/server1/url";
                String server1 = serversProperties.getProperty(strKey);
                log.trace("discover() -> server1/url=" + server1);
                strKey = prefix + '/' + repository + "/server2/url";
                String server2 = serversProperties.getProperty(strKey);
                log.trace("discover() -> server2/url=" + server2);
                // Legacy releases are derived by ReleaseInfo from the repository name itself, not
                // from major/minor/sp keys.
                release = new ReleaseInfo(repository);
                Map<String, String> legacyDescriptorProp = new HashMap<>();
                legacyDescriptorProp.put("isLegacy", "true");
                URL serverURL;
                if (server1 != null && server2 != null) {	
                    URI server1URI = new URI(server1);
                    // Prefer server1 only if it is the SDC host
                    if (sdcHost != null && sdcHost.equals(server1URI.getHost())) {
                        serverURL = new URL(server1);
                    } else {
                        serverURL = new URL(server2);
                    }
                } else if (server1 != null) {
                    serverURL = new URL(server1);
                } else if (server2 != null) {
                    serverURL = new URL(server2);
                } else {
                    // A legacy repository with neither URL produces no descriptor and is left out
                    // of the result.
                    continue;
                }
                // Legacy URLs are always SSL-adjusted, with no version check.
                serverURL = Utils.adjustURLForSSL(serverURL);
                descriptors.add(repositoryService.createDescriptor(repository, serverURL.toURI(), legacyDescriptorProp));
            }
            log.trace(String.format("Created descriptor '%s'", descriptors));

            // Descriptors from several repositories of the same release are appended to one list,
            // so one release can map to many descriptors.
            List<ProductRepositoryDescriptor> list = result.get(release);
            if (list == null) {
                list = new ArrayList<>();
                result.put(release, list);
            }
            list.addAll(descriptors);
        }
        log.trace("EXIT: ProductRepositoryManagementServiceImpl.parseServerProperties()");
        return result;
    }

    // True from version 10.4.0 on, or for hosts that Utils recognises as production servers.
    private static boolean shouldAdjustUrlForSSL(String repoVersion, URL url) {
        return Utils.compareVersions(repoVersion, "10.4.0") >= 0 || Utils.isProductionServer(url.getHost());
    }

    // Wraps NumberFormatException, or any other parse failure, into a RepositoryException naming
    // the bad value.
    private static int parseIntSafely(String minor) throws RepositoryException {
        try {
            int i = Integer.parseInt(minor);
            return i;
        } catch (Exception e) {
            throw new RepositoryException("Cannot parse " + minor, e);
        }
    }

    // Returns true when the value is present. A missing property is logged with its full key, and
    // the caller skips that step.
    private static boolean checkNull(String str, String strKey) {
        if (str == null) {
            log.warn("Server property '" + strKey + "' is null");
            return false;
        } else {
            return true;
        }
    }

    // TODO do we need to refresh all repositories or only for platform?
    private void refreshRepo(URI repositoryLocation, String platform) throws ProvisionException {
        // Refreshes every registered repository at the location whose platform matches. The
        // location must be present in uriToRepoList, because the list is iterated without a null
        // check.
        List<ProductRepository> lstRepos = uriToRepoList.get(repositoryLocation);
        for (ProductRepository repo : lstRepos) {
            if (repo.getPlatform().equals(platform)) {
                repo.refreshRepo(repositoryLocation);
                log.trace("Repository refreshed: " + repositoryLocation);
            }
        }
    }

    // Prepares a bundle pool in the installation directory. prepareBundles merges the products
    // into the root repository and records artifacts per source repository. The recorded artifacts
    // are then copied, the returned IUs stored, and bms and jars prepared for all source
    // repositories. The root repository is left registered and is not cleaned up, unlike in
    // populateBundlesPool.
    @Override
    public IStatus prepareBundlesPool(Set<Product> products, String[] arrstrPlatforms,
            Collection<ProductRepository> lstRepos, IProgressMonitor mon) throws ProvisionException {

        Utils.logDebug("ProductRepositoryManagementServiceImpl.prepareBundlesPool()");
        Map<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>> hmRepoArtifactsInstallMap = new HashMap<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>>();
        // A non-null map tells prepareProductRepo to record artifacts instead of preparing bms and
        // jars itself.
        IStatus stat = prepareBundles(products, lstRepos, null, hmRepoArtifactsInstallMap, mon);
        if (!stat.isOK()) {
            return stat;
        }
        // On success prepareBundles returns a ResultStatus carrying the set of IUs to store. Any
        // other OK status skips the storing steps and still reports success.
        if (stat instanceof ResultStatus) {

            @SuppressWarnings("unchecked")
            ResultStatus<?> resStat = (ResultStatus<?>) stat;
            HashSet<IInstallableUnit> hsAllIusToPrepare = (HashSet<IInstallableUnit>) resStat.getUserObject();
            log.trace("ProductRepositoryManagementServiceImpl.prepareBundlesPool()hmRepoArtifactsInstallMap = "
                    + hmRepoArtifactsInstallMap);

            ProductRepositoryImpl repoRoot = null;
            File dirRoot = null;
            // prepareBundles has already used the install directory, but its existence is checked
            // here before the root repository is fetched again.
            String strDolarSag = getDolarSag();
            dirRoot = new File(strDolarSag);
            if (!dirRoot.exists()) {
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Cannot load product repository for this installation :" + strDolarSag
                                + ". This directory is missing.");
            }
            try {
                URI uri = dirRoot.toURI();
                // The root repository is fetched again, loaded from p2.index when present, so it
                // reflects what prepareBundles wrote.
                repoRoot = getRootProductRepo(uri, "RootRepo");
            } catch (URISyntaxException e) {
                log.error("Cannot load product repository for installation: " + dirRoot + " Reason: " + e.getMessage(),
                        e);
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Cannot load product repository for this installation :" + dirRoot + ". See the exception log.",
                        e);
            } catch (IOException e) {
                log.error("Cannot load product repository for installation: " + dirRoot + " Reason: " + e.getMessage(),
                        e);
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Cannot load product repository for this installation :" + dirRoot + ". See the exception log.",
                        e);
            }

            // Artifacts recorded per source repository are copied into the root repository. The
            // first failing source stops the copy.
            stat = storeArtifactsInRepo(hmRepoArtifactsInstallMap, repoRoot, mon);
            if (!stat.isOK()) {
                return stat;
            }
            // IUs are stored with the current OS platform and the repository is saved before bms
            // and jars are prepared.
            storeIusInRepo(hsAllIusToPrepare, repoRoot);

            stat = repoRoot.prepareProductsBmsAndJars(products, lstRepos, mon);
            if (!stat.isOK()) {
                return stat;
            }
        }
        IStatus resultStatus = new Status(IStatus.OK, PLUGIN_ID,
                "Successfully prepared IUs , artifacts and metadata repo.");
        log.trace("ProductRepositoryManagementServiceImpl.prepareBundlesPool()Finnished resultStatus = " + resultStatus);
        return resultStatus;
    }

    // Same flow as prepareBundlesPool, but everything after prepareBundles runs in one try block,
    // and the root repository is cleaned up in finally whether the steps succeed or fail.
    @Override
    public IStatus populateBundlesPool(Set<Product> products, String[] arrstrPlatforms,
            Collection<ProductRepository> lstRepos, IProgressMonitor mon) throws ProvisionException {

        Utils.logDebug("ProductRepositoryManagementServiceImpl.populateBundlesPool()");
        IStatus status = null;
        Map<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>> hmRepoArtifactsInstallMap = new HashMap<>();
        // Failures from prepareBundles are logged through Utils.logStatus before being returned.
        status = prepareBundles(products, lstRepos, null, hmRepoArtifactsInstallMap, mon);
        if (!status.isOK()) {
            Utils.logStatus(status);
            return status;
        }
        if (status instanceof ResultStatus) {
            @SuppressWarnings("unchecked")
            ResultStatus<?> resStat = (ResultStatus<?>) status;
            HashSet<IInstallableUnit> hsAllIusToPrepare = (HashSet<IInstallableUnit>) resStat.getUserObject();
            log.trace("ProductRepositoryManagementServiceImpl.populateBundlesPool()hmRepoArtifactsInstallMap = "
                    + hmRepoArtifactsInstallMap);

            ProductRepositoryImpl repoRoot = null;
            File dirRoot = null;
            String strDolarSag = getDolarSag();
            dirRoot = new File(strDolarSag);
            if (!dirRoot.exists()) {
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Cannot load product repository for this installation :" + strDolarSag
                                + ". This directory is missing.");
            }
            try {
                URI uri = dirRoot.toURI();
                repoRoot = getRootProductRepo(uri, "RootRepo");

                status = storeArtifactsInRepo(hmRepoArtifactsInstallMap, repoRoot, mon);
                if (!status.isOK()) {
                    return status;
                }
                storeIusInRepo(hsAllIusToPrepare, repoRoot);

                status = repoRoot.prepareProductsBmsAndJars(products, lstRepos, mon);

                if (!status.isOK()) {
                    return status;
                }

            } catch (URISyntaxException | IOException e) {
                log.error("Cannot load product repository for installation: " + dirRoot + " Reason: " + e.getMessage(),
                        e);
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Cannot load product repository for this installation :" + dirRoot + ". See the exception log.",
                        e);
            } finally {
                // cleanup runs on every exit path once the root repository was obtained, including
                // the early status returns inside the try block.
                if (repoRoot != null) {
                    repoRoot.cleanup();
                }
            }
        }

        IStatus resultStatus = new Status(IStatus.OK, PLUGIN_ID,
                "Successfully prepared IUs , artifacts and metadata repo.");
        log.trace("ProductRepositoryManagementServiceImpl.populateBundlesPool()Finnished resultStatus = "
                + resultStatus);

        return resultStatus;
    }
    
    // Ignores the list of remote product IUs and delegates to the four-argument
    // populateBundlesPool.
    @Override
    public IStatus populateBundlesPool(Set<Product> products, String[] arrstrPlatforms,
            Collection<ProductRepository> lstRepos, IProgressMonitor mon,
            Collection<IInstallableUnit> lstRemoteProductIusToSkipBundlePool) throws ProvisionException {
        // TODO Need to implement the skip plug-in pool mechanism 
        return populateBundlesPool(products, arrstrPlatforms, lstRepos, mon);
    }

    // Prepares the products into a given target directory instead of the install directory. The
    // directory is created if needed and must be empty. A null artifacts map makes
    // prepareProductRepo prepare bms and jars for each source repository directly.
    @Override
    public IStatus prepareArchivedRepo(Set<Product> products, String[] arrstrPlatforms,
            Collection<ProductRepository> repos, File dirSpecifiedEmptyTarget, IProgressMonitor mon)
            throws ProvisionException {
        log.debug("######################################");
        log.debug("# PREPARE SOURCE/ARCHIVED REPOSITORY #");
        log.debug("######################################");
        log.debug("products = " + Arrays.toString(products.toArray()));
        log.debug("repository = " + repos);
        // workflow:
        // 1. Check if dir is empty
        // 2. If so prepare the bundles in it

        if (dirSpecifiedEmptyTarget == null) {
            // A null target is rejected before any directory is created.
            throw new IllegalArgumentException("Please specify non empty target dir.");
        }
        log.trace("dirSpecifiedEmptyTarget = " + dirSpecifiedEmptyTarget.getAbsolutePath());
        FileUtils.mkdirs(dirSpecifiedEmptyTarget, true);
        File[] arrFiles = dirSpecifiedEmptyTarget.listFiles();
        // Any existing entry, file or folder, makes the directory unusable.
        if (arrFiles.length > 0) {
            String strMess = "Cannot use non empty dir:" + dirSpecifiedEmptyTarget.getAbsolutePath();
            log.error("prepareArchivedRepo()" + strMess);
            throw new IllegalArgumentException(strMess);
        }
        return prepareBundles(products, repos, dirSpecifiedEmptyTarget, null, mon);
    }

    // Asks each source repository to copy its recorded artifacts into the root repository and
    // stops at the first non-OK status. Each key must be a ProductRepositoryImpl because of the
    // cast. An empty map gives an OK status at once.
    private static IStatus storeArtifactsInRepo(
            Map<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>> hmRepoArtifactsInstallMap,
            ProductRepository repoRoot, IProgressMonitor mon) throws ProvisionException {
        ProductRepository repoSrc;
        IStatus stat;
        Map.Entry<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>> entry;
        Iterator<Map.Entry<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>>> iter =
                hmRepoArtifactsInstallMap.entrySet().iterator();
        while (iter.hasNext()) {
            entry = iter.next();
            repoSrc = entry.getKey();
            Map<IArtifactDescriptor, IArtifactDescriptor> hmArtifactsInstallMap = entry.getValue();
            stat = ((ProductRepositoryImpl) repoSrc).copyPreparedArtifacts(repoRoot, hmArtifactsInstallMap, mon);
            log.trace("storeArtifactsInRepo() copyPreparedArtifactsstatus :");
            Utils.dumpStatus(stat);
            if (!stat.isOK()) {
                return stat;
            }
        }
        return new Status(IStatus.OK, PLUGIN_ID, "Successfully copied artifacts for repo: " + repoRoot);
    }

    // Builds the root repository in the target directory, or in the install directory when the
    // target is null. Products with a TPS prop IU id are prepared one by one, and the rest are
    // split into two batches by whether their unit has a non-blank collidingIus property.
    // Non-colliding products are prepared before colliding ones. IUs reported by a batch are
    // collected only while every step so far succeeded.
    private IStatus prepareBundles(Set<Product> products, Collection<ProductRepository> lstRepos, File dirSpecifiedTarget,
            Map<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>> repoArtifactsInstallMap,
            IProgressMonitor mon) throws ProvisionException {
        // 1. Create the root repository in the target directory (or the installation directory)
        // 2. For each of the source repositories prepare the products into the root repository
        File dirRoot = dirSpecifiedTarget != null ? dirSpecifiedTarget : new File(getDolarSag());
        log.trace("prepareBundles()");
        log.trace("repoArtifactsInstallMap = " + repoArtifactsInstallMap);
        log.trace("Root Directory = " + dirRoot);
        Set<IInstallableUnit> hsAllIusToPrepare = new HashSet<IInstallableUnit>();

        ProductRepositoryImpl repoRoot = null;
        try {
            URI uriRootRepo = dirRoot.toURI();
            log.trace("Repository Root URI = " + uriRootRepo);
            repoRoot = getRootProductRepo(uriRootRepo, "RootRepo");
        } catch (URISyntaxException e1) {
            Utils.logException(e1.getMessage(), e1, log);
            return new ResultStatus<>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                    "Cannot load product repository for this installation :" + getDolarSag()
                            + ". See the exception log.",
                    e1);
        } catch (IOException e) {
            Utils.logException("", e, log);
        }
        if (repoRoot == null) {
            return new ResultStatus<>(IStatus.ERROR, "Cannot load or create root target repo");
        }

        boolean booIsOk = true;
        IStatus status;
        List<IStatus> lstStatuses = new ArrayList<>();
        // The monitor gets one unit per product, while each split uses one unit. Three products
        // with one TPS prop IU and two plain ones use two of three units.
        SubMonitor subMonitor = SubMonitor.convert(mon, "Prepare repository", products.size());
        // first process the TPS prop IUs
        Set<Product> hsIus = new HashSet<Product>();
        for (Product p : products) {
            IInstallableUnit iu = p.getUnit();
            String iuId = iu.getId();
            // Either TPS prop IU id sends the product through prepareProductRepo alone, with its
            // own monitor unit and status.
            if (TPS_PROP_IU.equals(iuId) || TPS_DDJ_PROP_IU.equals(iuId)) {
                // for the TPS and TPSddj use product by product prepare.
                Set<Product> prods = new HashSet<>();
                prods.add(p);
                status = prepareProductRepo(prods, lstRepos, repoRoot, repoArtifactsInstallMap,
                        subMonitor.split(1));
                // A failing TPS product does not stop the loop, so the remaining TPS products are
                // still prepared.
                if (!status.isOK()) {
                    log.warn("prepareBundles() " + status);
                    // A TPS failure only sets the flag. The batch phases below keep this failure
                    // in booIsOk.
                    booIsOk = false;
                }
                lstStatuses.add(status);
            } else {
                hsIus.add(p);
            }
        }

        Set<Product> productsWithCollidedIus = new HashSet<>();
        Set<Product> productsWithoutCollidedIus = new HashSet<>();

        // Divide the products into productsWithCollidedIus and productsWithoutCollidedIus
        for (Product p : hsIus) {
            // A blank or whitespace-only collidingIus value counts as no collision.
            String collidingIus = p.getUnit().getProperty("collidingIus");
            if (collidingIus != null && !collidingIus.trim().isEmpty()) {
                productsWithCollidedIus.add(p);
            } else {
                productsWithoutCollidedIus.add(p);
            }
        }

        IStatus statusFirstPhase;

        // First prepare PropIU for all the products without collidedIu
        if (CollectionUtils.isNotNullAndEmpty(productsWithoutCollidedIus)) {
            statusFirstPhase = prepareProductRepo(productsWithoutCollidedIus, lstRepos, repoRoot, repoArtifactsInstallMap,
                    subMonitor.split(1));
            // The status is evaluated first so a failure is logged even when booIsOk is already
            // false.
            booIsOk = isStatusOk(statusFirstPhase) && booIsOk;
            lstStatuses.add(statusFirstPhase);
            if (booIsOk) {
                // IUs from this batch are kept only while the whole run is still OK, so a failed
                // TPS product suppresses them.
                hsAllIusToPrepare.addAll(getIusToAddFromStatus(statusFirstPhase));
            }
        }

        // Prepare PropIU for all the products with collidedIu
        if (CollectionUtils.isNotNullAndEmpty(productsWithCollidedIus)) {
            IStatus statusPrepare = prepareProductRepo(productsWithCollidedIus, lstRepos, repoRoot, repoArtifactsInstallMap,
                    subMonitor.split(1));
            // When both batches run, this result is combined with the first-phase result in
            // booIsOk. The first batch's failure is still in lstStatuses.
            booIsOk = isStatusOk(statusPrepare) && booIsOk;
            lstStatuses.add(statusPrepare);
            if (booIsOk) {
                hsAllIusToPrepare.addAll(getIusToAddFromStatus(statusPrepare));
            }
        }

        // On full success the collected IUs travel as the user object of the ResultStatus. The
        // pool methods read that object back.
        if (booIsOk) {
            ResultStatus<Set<IInstallableUnit>> rstat = new ResultStatus<>(IStatus.OK, "com.zallador.plm.sd.repository",
                    "Successfully Prepared Bundle pool repo");
            rstat.setUserObject(hsAllIusToPrepare);
            return rstat;
        }
        // On failure every status gathered so far, both successes and failures, is attached as a
        // child for diagnosis.
        CollectedStatus cstat = new CollectedStatus("com.zallador.plm.sd.repository", IStatus.ERROR, "Not Prepared Bundle pool repo");
        cstat.addStatusChildren(lstStatuses);
        return cstat;
    }

    /**
     * Verify if IStatus is OK. Log the status if it is not.
     * 
     * @param status
     *            the status which must be validated
     * @return True if IStatus is OK. Returns false otherwise.
     */
    private static boolean isStatusOk(IStatus status) {
        // Non-OK statuses are logged at error level here, so callers need not log them again.
        boolean isOk = status.isOK();
        if (!isOk) {
            log.error("isStatusOk() " + status);
        }
        return isOk;
    }

    /**
     * Return the Set<IInstallableUnit> from the ResultStatus
     * 
     * @param status
     *            the status which must populated with IUs
     * @return the IUs held by the status if it is a ResultStatus, an empty set
     *         otherwise
     */
    private static Set<IInstallableUnit> getIusToAddFromStatus(IStatus status) {
        // Returns the set carried by a ResultStatus, or a new empty set for any other status type,
        // so callers can addAll without a null check on that path.
        if (status instanceof ResultStatus<?>) {
            try {
                @SuppressWarnings("unchecked")
                ResultStatus<Set<IInstallableUnit>> res = (ResultStatus<Set<IInstallableUnit>>) status;
                return res.getUserObject();
            } catch (ClassCastException e) {
                String msg = String.format("Value of userObject in %s must be Set<> instead of Map<>", status.getClass().getName());
                log.warn(msg, e);
                return new HashSet<>();
            }
        } else {
            return new HashSet<>();
        }
    }

    // Loads the repository at uriRootRepo when its directory holds a p2.index file. Otherwise, or
    // when loading fails, it creates a repository in the possibly non-empty directory. Both paths
    // register the result in uriToRepoList, and null comes back when creation fails too.
    private ProductRepositoryImpl getRootProductRepo(URI uriRootRepo, final String strDolarSag)
            throws URISyntaxException, IOException {
        ProductRepositoryDescriptor desc =
                ProductRepositoryFactory.newProductRepositoryDescriptor(uriRootRepo, strDolarSag);
        ProductRepositoryImpl repo = null;
        // load and if loading fail, create new
        if (new File(new File(uriRootRepo), "p2.index").exists()) {
            try {
                // loadRepository(desc) without a token works only for file URIs, which is what a
                // directory URI is. A RepositoryException leads to the create fallback below.
                repo = (ProductRepositoryImpl) loadRepository(desc);
            } catch (Exception e) {
                log.trace(
                        "ProductRepositoryManagementServiceImpl.getRootProductRepo() Cannot load repo will try to create it.");
                Utils.logException(e.getMessage(), e, log);
                repo = createRepoInNotEmptyDir(desc);
            }
        } else {
            repo = createRepoInNotEmptyDir(desc);
        }
        log.trace("ProductRepositoryManagementServiceImpl.getRootProductRepo() repo = " + repo);
        return repo;
    }

    // Merges the given products from each source repository into the root repository, one source
    // at a time, with MergeRepository prepare followed by apply. With an artifacts map it
    // registers each processed source so storeArtifactsInRepo visits it later. Without a map it
    // stores IUs and prepares bms and jars from that source at once. The first non-OK status is
    // returned immediately.
    private IStatus prepareProductRepo(Set<Product> products, Collection<ProductRepository> lstRepos,
            ProductRepositoryImpl repoRootProducts,
            Map<ProductRepository, Map<IArtifactDescriptor, IArtifactDescriptor>> repoArtifactsInstallMap,
            IProgressMonitor mon) throws ProvisionException {
        mon.setTaskName(String.format("Prepare products %s in repository", Arrays.toString(products.toArray())));
        IStatus stat;
        log.trace("prepareProductRepo()");
        log.trace("repoArtifactsInstallMap = " + repoArtifactsInstallMap);
        Set<IInstallableUnit> hsAllIusToPrepare = new HashSet<IInstallableUnit>();

        Map<IArtifactDescriptor, IArtifactDescriptor> descInstallMap;
        Iterator<ProductRepository> iterRepos;
        ProductRepository repoSrc;
        Product product;
        iterRepos = lstRepos.iterator();
        while (iterRepos.hasNext()) {
            repoSrc = iterRepos.next();
            log.trace("Source Repository = " + repoSrc);
            descInstallMap = null;
            // A fresh map per source is created only in the recording mode. In the archived mode
            // descInstallMap stays null.
            if (repoArtifactsInstallMap != null) {
                descInstallMap = new HashMap<IArtifactDescriptor, IArtifactDescriptor>();
            }
            try {
                Collection<ProductRepository> lstSources = new ArrayList<>();
                lstSources.add(repoSrc);
                
                // use the products as they are known in the source repository
                Collection<Product> lstProducts = new ArrayList<>();
                for (Product p : products) {
                	// Each product is replaced by the Product that this source repository builds
                	// from the same unit, so the merge works with the source's own objects.
                	lstProducts.add(repoSrc.getProductFromIU(p.getUnit()));
                }
                MergeRepository mergeRepository = new MergeRepository(lstSources, lstProducts, repoRootProducts, installerService);
                // A null result from prepare ends the loop over sources, and the method then
                // reports OK for the products.
                stat = mergeRepository.prepare(null);
                if (stat == null)
                	break;
                if (!stat.isOK()) {
                    Utils.logStatus(stat);
                    return stat;
                }
                // apply runs only after a successful prepare. A non-OK result is logged and
                // returned without touching the artifacts map.
                stat = mergeRepository.apply(null);
                
                if (!stat.isOK()) {
                    Utils.logStatus(stat);
                    return stat;
                }
                
                if (repoArtifactsInstallMap != null) {
                    // A source seen in an earlier call, such as a previous batch, has its map
                    // extended; a new source gets this map as its entry.
                    if (repoArtifactsInstallMap.containsKey(repoSrc)) {
                        Map<IArtifactDescriptor, IArtifactDescriptor> hm = repoArtifactsInstallMap.get(repoSrc);
                        hm.putAll(descInstallMap);
                    } else {
                        repoArtifactsInstallMap.put(repoSrc, descInstallMap);
                    }
                }
            } catch (Exception e) {
                Utils.logException(e.getMessage(), e, log);
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Failed preparing products: " + Arrays.toString(products.toArray()) + " .", e);
            }
            log.trace("prepareProductRepo()repoArtifactsInstallMap = " + repoArtifactsInstallMap);
            if (repoArtifactsInstallMap == null) {
                // prepare bms and jar for all products of this repoSrc
                storeIusInRepo(hsAllIusToPrepare, repoRootProducts);
                Iterator<Product> iter = products.iterator();
                while (iter.hasNext()) {
                    product = iter.next();
                    // bms are prepared before jars for each product. The first failure stops all
                    // remaining products and sources.
                    stat = repoRootProducts.prepareProductBms(product, repoSrc, null);
                    if (!stat.isOK()) {
                        return stat;
                    }
                    stat = repoRootProducts.prepareProductJars(product, repoSrc, null);
                    if (!stat.isOK()) {
                        return stat;
                    }

                }
            }
        }
        // The OK status carries this method's IU set as its user object, which
        // getIusToAddFromStatus reads back in prepareBundles.
        ResultStatus<Set<IInstallableUnit>> stat2 = new ResultStatus<Set<IInstallableUnit>>(IStatus.OK,
                "Prepared products: " + Arrays.toString(products.toArray()) + " successfuly.");
        stat2.setUserObject(hsAllIusToPrepare);
        return stat2;
    }

    // Adds the IUs to the root repository for the current OS platform, marks that platform as
    // supported, and saves. Without an installer service the platform string is empty.
    private void storeIusInRepo(Set<IInstallableUnit> hsAllIusToPrepare, ProductRepositoryImpl repoRootProducts) {
        String strCurrentOsPlatform = "";
        if (installerService != null) {
            strCurrentOsPlatform = installerService.getCurrentOSPlatformString();
        }
        String[] arrstrOs = new String[] { strCurrentOsPlatform };
        repoRootProducts.addIusToRepo(hsAllIusToPrepare, arrstrOs);
        repoRootProducts.updateRepositorySupportedPlatforms(arrstrOs);
        repoRootProducts.save();
    }

    // Turns a directory path into a file URI string by switching backslashes to slashes and
    // prefixing "file:/". For example, "C:\tmp\repo" becomes "file:/C:/tmp/repo". No escaping is
    // applied.
    public String convertToRepoUri(String strDir) {
        StringBuilder strUri = new StringBuilder(strDir.replace('\\', '/'));
        strUri.insert(0, "file:/");
        return strUri.toString();
    }

    // Reads the unit's installDir property and returns null when the property is absent.
    public String getInstallDir(IInstallableUnit iuPropIu) {
        return iuPropIu.getProperty("installDir");
    }

    /**
     * Validates that all the given installable units are found in the
     * metadata repositories of the given sub folders.
     * 
     * @param iuPropIu
     *            the prop IU being prepared, used in the messages
     * @param subDirs
     *            the sub folders in which the program will check for the
     *            installable units
     * @param strBaseUri
     *            the base folder for all sub folders from which program will
     *            check
     * @return Status and error mesage for validation error of the prepared
     *         artifacts..
     */
    public static IStatus validatePreparedIus(Set<IInstallableUnit> hsIus, Set<String> subDirs, IInstallableUnit iuPropIu,
            IProvisioningAgent agent, String strBaseUri, IProgressMonitor mon) {
        // The metadata manager is looked up from the given agent. A null manager makes
        // loadMetaRepo throw IllegalStateException.
        IMetadataRepositoryManager metadataRepoManager = (IMetadataRepositoryManager) agent
                .getService(IMetadataRepositoryManager.SERVICE_NAME);
        for (String subDir : subDirs) {
            log.trace("validatePreparedIus()Validating: " + subDir);
            try {
                // Each sub folder is resolved by string concatenation, so a base "file:/x" and sub
                // folder "a" give "file:/x/a".
                URI uriRepo = new URI(strBaseUri + '/' + subDir);
                IMetadataRepository metaRepo = loadMetaRepo(uriRepo, metadataRepoManager);
                IQueryResult<IInstallableUnit> qres = ProductRepositoryUtils.queryIus(metaRepo, hsIus, mon);
                // An empty query result fails the check for the first sub folder that has none of
                // the IUs.
                if (qres.isEmpty()) {
                    return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                            "Failed preparing propIu: " + iuPropIu
                                    + " .No installable units found in the content.xml");
                }
                Set<IInstallableUnit> lstIusInMetaXml = qres.toSet();
                // Fewer matches than required IUs is an error. For example, three required IUs
                // with two found fails. Only counts are compared.
                if (lstIusInMetaXml.size() < hsIus.size()) {
                    log.error("Required ius: " + hsIus);
                    log.error("Found ius: " + lstIusInMetaXml);
                    return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                            "Failed preparing propIu: " + iuPropIu
                                    + " .Not all installable units found in the content.xml");
                }
            } catch (URISyntaxException e) {
                Utils.logException(e.getMessage(), e, log);
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Failed preparing propIu: " + iuPropIu + " .", e);
            }
        }
        log.trace("validatePreparedIus()FINISHED OK");
        return new Status(IStatus.OK, PLUGIN_ID, "Valid preparation of artifacts.");
    }

    /**
     * Checks if all the downloaded artifacts exist in the artifact
     * repositories of the given sub folders.
     * 
     */
    private static IStatus validateDownloadedArtifacts(Set<IArtifactKey> hsDownloadedArtifacts, Set<String> hsSubDirs,
            IInstallableUnit iuPropIu, IProvisioningAgent agent, String strBaseUri, IProgressMonitor mon) {
        IArtifactRepositoryManager artifactRepoManager;
        artifactRepoManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

        for (String subDir : hsSubDirs) {
            log.trace("validateDownloadedArtifacts()Validating: " + subDir);
            try {
                URI uriRepo = new URI(strBaseUri + '/' + subDir);
                IArtifactRepository artRepo = loadArtifactRepo(uriRepo, artifactRepoManager);
                // The match expression accepts a key when some key in the parameter set ($0) has
                // the same classifier, id and version.
                String strExpr =
                    "$0.exists(srcArtKey | srcArtKey.classifier == artifactKey.classifier"
                    + " && srcArtKey.id == artifactKey.id &&" + " srcArtKey.version == artifactKey.version )";
                Object[] arr = new Object[] { hsDownloadedArtifacts };
                IQuery<IArtifactKey> query = QueryUtil.createMatchQuery(IArtifactKey.class, strExpr, arr);
                // A repository that failed to load yields null here, which the next check reports
                // like an empty result.
                IQueryResult<IArtifactKey> qres = artRepo != null ? artRepo.query(query, mon) : null;
                if (qres == null || qres.isEmpty()) {
                    return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                            "Failed preparing propIu: " + iuPropIu
                                    + " .No artifacts found in the artifact.xml");
                }
                Set<IArtifactKey> lstArtifactsInXml = qres.toSet();
                // Fewer found keys than requested is an error, as with the IU check above.
                if (lstArtifactsInXml.size() < hsDownloadedArtifacts.size()) {
                    log.error("Required ius: " + hsDownloadedArtifacts);
                    log.error("Found ius: " + lstArtifactsInXml);
                    return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                            "Failed preparing propIu: " + iuPropIu
                                    + " .Not all artifacts found in the artifact.xml");
                }
            } catch (URISyntaxException e) {
                Utils.logException(e.getMessage(), e, log);
                return new ResultStatus<ProductRepository>(IStatus.ERROR, "com.zallador.plm.sd.repository",
                        "Failed preparing artifacts for propIu: " + iuPropIu + " .", e);
            }
        }
        log.trace("validateDownloadedArtifacts() FINISHED OK");
        return new Status(IStatus.OK, PLUGIN_ID, "Valid preparation of artifacts.");
    }

    // Loads an artifact repository through the given manager. A missing manager is a programming
    // error and throws; a ProvisionException is logged and turned into null.
    public static IArtifactRepository loadArtifactRepo(URI location, IArtifactRepositoryManager artifactRepoManager) {
        log.trace("loadArtifactRepo()" + location);
        if (artifactRepoManager == null) {
            throw new IllegalStateException("No artifact repository manager found"); //$NON-NLS-1$
        }
        try {
            return artifactRepoManager.loadRepository(location, null);
        } catch (ProvisionException e) {
            log.warn("loadArtifactRepo()" + location + ") WILL return null. Stack trace follows:");
            Utils.logException(e.getMessage(), e, log);
            return null;
        }
    }

    // Metadata counterpart of loadArtifactRepo: it throws IllegalStateException without a manager
    // and returns null when loading fails.
    public static IMetadataRepository loadMetaRepo(URI location, IMetadataRepositoryManager metadataRepoManager) {
        log.trace("loadMetaRepo(" + location);
        if (metadataRepoManager == null) {
            throw new IllegalStateException("No metadata repository manager found"); //$NON-NLS-1$
        }
        try {
            return metadataRepoManager.loadRepository(location, null);
        } catch (ProvisionException e) {
            log.warn("loadMetaRepo()" + location + ") will return null. Stack trace follows:");
            Utils.logException(e.getMessage(), e, log);
            return null;
        }
    }

    // Install directory from the installer service, or null when the service is unbound. new
    // File(null) would then throw a NullPointerException in the callers.
    private String getDolarSag() {
        return installerService != null ? installerService.getInstallerAccess().getInstallDir() : null;
    }

    /**
     * Creates a repository in a possibly non empty directory and registers it,
     * replacing an already registered one for the same platform.
     * 
     * @param descriptor
     *            the descriptor of the repository
     * @return the created repository or null if it could not be created
     */
    private ProductRepositoryImpl createRepoInNotEmptyDir(ProductRepositoryDescriptor descriptor) {
        URI location = descriptor.getLocation();
        log.trace("createRepoInNotEmptyDir()location = " + location);
        ProductRepository repository = null;
        try {
            repository = ((ProductRepositoryServiceImpl) repositoryService).createRepoInNotEmptyDir(location,
                    descriptor.getName(), null);
        } catch (RepositoryException e) {
            Utils.logException("createRepoInNotEmptyDir()Exception in creating in " + location + " : " + e.getMessage(),
                    e, log);
            // Creation failures are logged and give null. getRootProductRepo passes that null on.
            return null;
        }

        // The key is the created repository's own location, which may differ in form from the
        // descriptor's URI.
        List<ProductRepository> lstRepos = uriToRepoList.get(repository.getLocation());
        if (lstRepos == null) {
            lstRepos = new ArrayList<>();
            uriToRepoList.put(repository.getLocation(), lstRepos);
        }

        ProductRepository oldRepo = null;
        for (ProductRepository repo : lstRepos) {
            if (repo.getPlatform().equals(repository.getPlatform())) {
                oldRepo = repo;
                break;
            }
        }
        if (oldRepo != null) {
            lstRepos.remove(oldRepo);
        }

        lstRepos.add(repository);

        return (ProductRepositoryImpl) repository;
    }

    // Returns a new generator on every call, so no generator state is shared between generations.
    @Override
    public InstallationRepositoryGenerator getRepoGenerator() {
        return new InstallationRepositoryGenerator();
    }

    /**
     * Discovers the repositories published by the given server and port.
     * 
     * URL ex. http://host:port/allPublished/
     * 
     * @param server
     *            used for search service
     * @param port
     *            used for search service
     * @return the discovered repository descriptors per release
     * @throws RepositoryException
     */
    @Override
    public Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover(final String server, final int port)
            throws RepositoryException {
        log.trace("discover(String server, int port) called for repository server " + server + ':' + port);
        String url = Utils.adjustHostNameForSSL(server + ':' + port + "/allPublished/");
        return discover(url, null, null, false);
    }

    // Downloads the given URL into a temporary file and parses it with parseServerProperties. When
    // pathToFile is set, the download is treated as a jar and that entry is read from it;
    // otherwise the file is read as plain properties. Download and URI errors become a
    // RepositoryException, and the temporary file is deleted on every path.
    private Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discover(String url, String pathToFile, String sdcHost, boolean isLegacy) throws RepositoryException {
        log.debug("Discover available installation servers {} ", url);
        Map<ReleaseInfo, List<ProductRepositoryDescriptor>> result = new HashMap<>();

        File tmpFile = null;
        try {
            // SSL settings are applied to the connection before connect, so HTTPS discovery URLs
            // use the configured trust settings.
            URLConnection conn = new DownloadConnection(new URI(url).toURL()).setSSLSettings().getUrlConnection();
            conn.connect();
            tmpFile = File.createTempFile("InstallerServes", "props");
            FileUtils.saveUrl(tmpFile.getAbsolutePath(), conn);
            if (pathToFile != null) {
                result.putAll(parseServerProperties(FileUtils.loadPropertiesFromJar(tmpFile, pathToFile), sdcHost, isLegacy));
            } else {
                result.putAll(parseServerProperties(FileUtils.readPropertiesFile(tmpFile, log), sdcHost, isLegacy));
            }
        } catch (IOException | URISyntaxException exc) {
            Utils.logException("ProductRepositoryManagementServiceImpl.discover(ProxyInfo proxyInfo, String url)"
                    + exc.getMessage(), exc, log);
            throw new RepositoryException(exc.getMessage(), exc);
        } finally {
            if (tmpFile != null) {
                // If the immediate delete fails, deleteOnExit schedules removal when the JVM
                // stops. It is also called after a successful delete, where it has no file left to
                // remove.
                if (!tmpFile.delete()) {
                    log.debug("Problem while deleting: " + tmpFile.getAbsolutePath());
                }
                tmpFile.deleteOnExit();
            }
        }
        return result;
    }

    // Wraps the given image properties in a PropFileParse and returns a parser built on it. No
    // file is read here.
    @Override
    public IInstallerProductPropertyParser getInstallerProductPropertyParser(Properties imagePropertyFile) {
        PropFileParse pfp = new PropFileParse(imagePropertyFile);
        return new InstallerProductPropertyParser(pfp);
    }

    // The reader gets the installer service, unlike the deprecated listImageProducts, which builds
    // a reader without it.
    @Override
    public IImageProductReader getImageReader(File imageFile) throws IOException {
        return new ImageProductReader(imageFile, installerService);
    }

    @Override
    @Deprecated
    public List<Product> listImageProducts(File image) throws RepositoryException {
        // A missing or unreadable image is rejected before a reader is created.
        if (!image.exists() || !image.canRead()) {
            throw new RepositoryException("Image file: " + image.getAbsolutePath() + " does not exists or can't be read");
        }
        ImageProductReader imageReader;
        try {
            imageReader = new ImageProductReader(image);
            return imageReader.getAllProducts();
        } catch (IOException e) {
            throw new RepositoryException("Cannot initialize image reader", e);
        }
    }
    
    // Each validate call builds a new DependenciesValidator with this service and the provisioning
    // helper, so validators hold no state between calls.
    @Override
    public IResultStatus validate(ProductRepository source, final ProductRepository destination, final Set<Product> products) {
        return new DependenciesValidator(this, provisioningCommon).validate(source, destination, products);
    }

    // Validates products by name within one repository, reporting progress to the given monitor.
    @Override
    public IResultStatus validate(final ProductRepository repository, final Set<String> products,
            IProgressMonitor monitor) {
        return new DependenciesValidator(this, provisioningCommon).validate(repository, products, monitor);
    }

    // Validates named products against an image file instead of a repository.
    @Override
    public IResultStatus validate(final File image, final Set<String> products) {
        return new DependenciesValidator(this, provisioningCommon).validate(image, products);
    }

    // Validates products from an image against the repository they would be placed in.
    @Override
    public IResultStatus validate(File image, final ProductRepository destination, final Set<Product> products) {
        return new DependenciesValidator(this, provisioningCommon).validate(image, destination, products);
    }

    // Validates content for the repository's supported platforms without progress reporting (null
    // monitor).
    @Override
    public IResultStatus validateRepositoryContent(ProductRepository repository) {
        return new ContentValidator(this).validateForSupportedPlatforms(repository, null);
    }

    // Same content check as above, with progress reported to the given monitor.
    @Override
    public IResultStatus validateRepositoryContent(ProductRepository repository, IProgressMonitor monitor) {
        return new ContentValidator(this).validateForSupportedPlatforms(repository, monitor);
    }

    // Makes sure the install directory holds a generated repository and loads it. Generation runs
    // when any of p2.index, sagMetadata.xml or sagProducts.xml is missing; for example, only
    // p2.index present gives a count of 1, which is below 3. Any failure becomes a
    // RepositoryException carrying an ERROR status.
    @Override
    public ProductRepository loadInstallationRepository() throws RepositoryException {
        File installDir = new File(installerService.getInstallerAccess().getInstallDir());
        log.debug("##### Load installation repo #####");
        log.debug("Install dir: " + installDir.toString());
        ProductRepository installationRepository = null;
        try {
            File installDirAbsolute = installDir.getAbsoluteFile();
            log.debug("Install dir absolute: " + installDirAbsolute.toString());
            FileUtils.ensureExitsAndIsDirecotry(installDirAbsolute);
            // The filter counts only the three marker names, so other files in the directory do
            // not affect the count.
            String[] files = installDirAbsolute.list((dir, name) -> name.equals("p2.index")
                    || name.equals("sagMetadata.xml") || name.equals("sagProducts.xml"));
            if (files.length < 3) {
                getRepoGenerator().generateFullDolarSagRepo(installDirAbsolute, installerService);
            }

            // The install directory gives a file: URI, so loadRepository without a token passes
            // load's token check.
            ProductRepositoryDescriptor descriptor = ProductRepositoryFactory.newProductRepositoryDescriptor(
                    installDirAbsolute.toURI(), null, null, false, true, false);
            installationRepository = loadRepository(descriptor);
            return installationRepository;
        } catch (Exception e) {
            log.error("Cannot generate installation repository " + installDir.getAbsolutePath() + ". Reason: "
                    + e.getMessage(), e);
            throw new RepositoryException(
                    String.format("Cannot generate installation repository. Reason %s", e.getMessage()), e,
                    new Status(IStatus.ERROR, ProductRepositoryManagementService.SERVICE_NAME,
                            "Cannot generate installation repository.", e));
        }
    }

    // Bundle context stored by activate. It is null before activation, which
    // getAllEqualOrLessReleases relies on not happening.
    public BundleContext getBundleContext() {
        return context;
    }
}
