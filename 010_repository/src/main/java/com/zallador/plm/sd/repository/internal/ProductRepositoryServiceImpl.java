/*
 * Creates, loads and removes product repositories through a p2 provisioning agent, whose metadata
 * and artifact repository managers are cached in fields and shared by every operation. Activation
 * creates the agent and caches both managers; the create and load paths first evict any existing
 * registration of the location from both managers, then build a ProductRepositoryImpl or
 * SAGRepository, load or create it through the managers, and attach the provisioning common
 * service. Remote loads first make sure a client session exists through the security service, and
 * one re-login and retry happens when a failure status looks like an expired session. Loading
 * splits 100 progress units into metadata (26), artifacts (24) and resource jars (50).
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.ClientSession;
import com.zallador.plm.sd.common.DownloadToolRequestParams;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.zallador.plm.sd.repository.utils.RepoUtils;

import com.zallador.plm.sd.security.SdAuthenticator;
import com.zallador.plm.sd.security.SdLoginData;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.sd.security.UserCredentials;
import com.zallador.plm.status.LoginStatus;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;


import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component
public class ProductRepositoryServiceImpl implements ProductRepositoryService {

    /**
     * Shared prefix of the refusal messages in both create paths; the location is appended after
     * it.
     */
    private static final String CANNOT_CREATE_A_REPOSITORY_AT = "Cannot create a repository at ";

    private static Logger logger = LoggerFactory.getLogger(ProductRepositoryServiceImpl.class);

    /**
     * Injected before activation; used in activate for the shared agent and in
     * createRepoInNotEmptyDir for a separate temporary agent.
     */
    private IProvisioningAgentProvider agentProvider;

    private InstallerService installerService;

    private SdSecurityService securityService;

    private IProvisioningCommon provCommon;

    /**
     * Filled in activate and otherwise lazily by getMetadataRepositoryManager; the public methods
     * call the getter rather than reading this field directly, except initRepository after its
     * getter check.
     */
    private IMetadataRepositoryManager metadataRepoManager;

    /**
     * Filled in activate and otherwise lazily by getArtifactRepositoryManager, which needs a
     * non-null agent.
     */
    private IArtifactRepositoryManager artifactRepoManager;

    /**
     * Created in activate and stopped in deactivate; it stays null if createAgent threw, because
     * that failure is only logged.
     */
    private IProvisioningAgent agent;

    /**
     * Kept from activation only so applySecurity can read the build number for login requests.
     */
    private BundleContext bc;

    /**
     * Reference to the installer service.
     * 
     * @param installerService
     *                         The installer service.
     */
    @Reference
    public void setInstaller(InstallerService installerService) {
        this.installerService = installerService;
    }

    /**
     * Provisioning Common OSGi Service
     */
    @Reference
    public void setProvisioningCommon(IProvisioningCommon provCommon) {
        this.provCommon = provCommon;
    }

    /**
     * @param agentProvider
     *                      the agentProvider to set.
     */
    @Reference
    public void setAgentProvider(IProvisioningAgentProvider agentProvider) {
        this.agentProvider = agentProvider;
    }

    @Reference
    public void setSecurityService(SdSecurityService secService) {
        // Used by applySecurity to find or open a client session and by reloadLogin to replace an
        // expired one.
        this.securityService = secService;
    }

    @Override
    public ProductRepository create(URI location, String name, Map<String, String> properties)
            throws RepositoryException {

        // A platform is not supplied here, so the descriptor gets the current OS platform;
        // location normalization and the local/remote flags come from createDescriptor.
        ProductRepositoryDescriptor descr = createDescriptor(name, location, installerService.getCurrentOSPlatformString(), properties);
        return create(descr);
    }

    /**
     * @param exception
     * @return String representation of the provision exception
     */
    private static String decodeProvisionException(ProvisionException exception) {
        // The bundle is looked up on every call; if it cannot be found, a fixed message is
        // returned instead of throwing, so callers always get text.
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle("OSGI-INF/l10n/messages");
        } catch (MissingResourceException e) {
            Utils.logException(e.getMessage(), e);
            return "Cannot load resource bundle OSGI-INF/l10n/messages.";
        }
        // Maps the status code to a message key, and the key numbers do not follow the code order,
        // for example code 1000 gives key WISREPOSVC1006. Any code not listed, including 1004,
        // falls to the WISREPOSVC1008 default.
        switch (exception.getStatus().getCode()) {
            case 1000:
                return bundle.getString("WISREPOSVC1006");
            case 1001:
                return bundle.getString("WISREPOSVC1001");
            case 1002:
                return bundle.getString("WISREPOSVC1003");
            case 1003:
                return bundle.getString("WISREPOSVC1004");
            case 1005:
                return bundle.getString("WISREPOSVC1007");
            case 1006:
                return bundle.getString("WISREPOSVC1005");
            case 1007:
                return bundle.getString("WISREPOSVC1002");
            default:
                return bundle.getString("WISREPOSVC1008");
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public ProductRepository create(ProductRepositoryDescriptor descriptor) throws RepositoryException {
        URI location = descriptor.getLocation();
        if (location == null)
            throw new IllegalArgumentException("Repository location must be specified.");

        // A missing location is a caller error (IllegalArgumentException), while a location that
        // is not local is refused with a RepositoryException.
        if (!RepoUtils.isRepoLocal(location))
            throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + location);

        String name = descriptor.getName();
        if (name == null)
            name = "";
        URI location1 = descriptor.getLocation();
        String descriptorName = descriptor.getName();
        Map<String, String> properties = descriptor.getProperties();
        String platform = descriptor.getPlatform();

        // The getters fill the cached fields on first use; these locals shadow the fields of the
        // same names.
        IArtifactRepositoryManager artifactRepoManager = getArtifactRepositoryManager();
        IMetadataRepositoryManager metadataRepoManager = getMetadataRepositoryManager();
        if ((artifactRepoManager == null) || (metadataRepoManager == null))
            throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + location1 + ", because "
                    + (artifactRepoManager == null ? "artifactRepoManager = null" : "metadataRepoManager = null"));
        ProductRepositoryImpl repository = null;
        // If either manager already knows the location, the entry is enabled and then removed from
        // both, so the new repository gets a fresh registration instead of reusing a stale one.
        if (metadataRepoManager.contains(location1) || artifactRepoManager.contains(location1)) {
            metadataRepoManager.setEnabled(location1, true);
            artifactRepoManager.setEnabled(location1, true);
            boolean removeRepoFromMeta = metadataRepoManager.removeRepository(location1);
            boolean removeRepoFromArt = artifactRepoManager.removeRepository(location1);
            logger.debug(
                    new StringBuilder().append("create() removing from meta repo man status: ").append(removeRepoFromMeta).append('\n')
                            .append("removing from art repo man status: ").append(removeRepoFromArt).toString());

            // Removal can report failure without throwing, so membership is checked again and
            // creation is refused if the old entry is still there.
            if (metadataRepoManager.contains(location1) || artifactRepoManager.contains(location1)) {
                throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + location1 + ", because it's already loaded in the repo manager.");
            }
        }
        try {
            // The raw descriptor name is passed on, not the empty-string default computed above.
            repository = new ProductRepositoryImpl(descriptorName, location1, platform, agent, properties, installerService);
            repository.createRepository(metadataRepoManager, artifactRepoManager);
        } catch (ProvisionException e) {
            // The localized text for the status code is combined with the original message, and
            // initCause keeps the ProvisionException as the cause.
            RepositoryException repositoryException = new RepositoryException(decodeProvisionException(e) + " Message: " + e.getMessage());
            repositoryException.initCause(e);
            throw repositoryException;
        }
        // The provisioning common service is attached only after the repository was created
        // without error.
        repository.setProvisioningCommon(provCommon);
        logger.trace("Create new product repository at " + location1);
        return repository;
    }

    @Override
    public ProductRepository load(URI location, String name, SecurityToken access, IProgressMonitor monitor) throws RepositoryException {
        // The public load overloads and loadSAG all end in the private load; the last argument
        // chooses between ProductRepositoryImpl and SAGRepository.
        return load(location, null, name, access, monitor, false);
    }

    @Override
    public ProductRepository load(URI location, String platform, String name, SecurityToken access, IProgressMonitor monitor)
            throws RepositoryException {
        return load(location, platform, name, access, monitor, false);
    }

    @Override
    public ProductRepository load(ProductRepositoryDescriptor descriptor, SecurityToken access, IProgressMonitor monitor)
            throws RepositoryException {
        return load(descriptor.getLocation(), descriptor.getPlatform(), descriptor.getName(), access, monitor, descriptor.isSagRepository());
    }

    @Override
    public ProductRepository loadSAG(File location, String name, IProgressMonitor monitor) throws RepositoryException {
        Utils.notNull(location, "location");
        // A null token passes the security check in load only because File.toURI always yields a
        // file-scheme URI.
        return load(location.toURI(), null, name, null, monitor, true);
    }

    private ProductRepository load(URI location, String platform, String name, SecurityToken access, IProgressMonitor monitor, boolean isSAG)
            throws RepositoryException {

        logger.debug("Loading {} at location {}", name, location);
        if (location == null)
            throw new IllegalArgumentException("Repository location cannot be null.");
        // Without a token only file-scheme locations may be loaded; for example an http location
        // with a null token throws IllegalArgumentException before any work is done.
        if ((access == null) && !("file".equals(location.getScheme())))
            throw new IllegalArgumentException("Cannot load remote product repository unsecure.");
        // An empty platform is rejected, while null is replaced by the current OS platform, so
        // initRepository and setRepository always get a non-null platform.
        if ((platform != null) && (platform.isEmpty()))
            throw new RepositoryException("Platform cannot be empty string");
        if (platform == null) {
            platform = installerService.getCurrentOSPlatformString();
        }
        try {
            // From here on the normalized URI is the one checked, registered with the managers and
            // stored in the repository.
            location = Utils.normalizeAsUri(location.toString());
        } catch (IOException | URISyntaxException e) {
            Utils.logException(e.getMessage(), e, logger);
            throw new RepositoryException("Exception in normalizing URI: " + location + " Exceptioon: " + e.getMessage(), e);
        }
        // The 100 units are later split into 26 for the metadata load, 24 for the artifact load
        // and 50 for resource jars.
        SubMonitor progress = SubMonitor.convert(monitor, 100).setWorkRemaining(100);

        ProductRepositoryImpl repository = null;

        try {
            repository = initRepository(name, location, platform, isSAG, access, progress);
        } catch (ProvisionException e) {
            IStatus status = e.getStatus();
            if (!isRecoverableError(status)) {
                throw new RepositoryException(e.getMessage(), e);
            }
            logger.info("User Session has expired. Attempt to reload with the same token." + status.getMessage());

            repository = reloadLogin(access, platform, location, name, isSAG, progress);

        } catch (RepositoryException re) {
            logger.error(re.getMessage(), re);

            if (isRecoverableError(re.getStatus()) && (access != null)) {
                repository = reloadLogin(access, platform, location, name, isSAG, progress);
            }
        }

        // A repository counts only if initRepository marked it loaded; its resource jars are then
        // loaded with the remaining 50 progress units.
        if ((repository != null) && (repository.isLoaded())) {
            repository.loadAllResourceJars(progress.newChild(50, 0));
            repository.setProvisioningCommon(this.provCommon);
            progress.done();
            logger.info("{} with location {} is loaded", repository.getName(), repository);
            return repository;
        }
        throw new RepositoryException("Cannot initialize the repository properly!");
    }

    /**
     * Checks whether the status could indicate an expired or unauthorized session.
     * 
     * @param status
     *               status object to be checked
     * @return true if the status could be suggestive of session timeout
     */
    private static boolean isRecoverableError(IStatus status) {
        // A LoginStatus counts only when its case is UNAUTHORIZED; any other status counts only
        // for codes 1007, 1000 or 1002, so for example a ProvisionException with code 1001 is
        // rethrown at once by load.
        boolean result = false;
        if (status instanceof LoginStatus) {
            LoginStatus ls = (LoginStatus) status;
            result = ls.getStatus() == LoginStatus.Case.UNAUTHORIZED;
        } else {
            int statusCode = status.getCode();
            result = ((statusCode == 1007) || (statusCode == 1000) || (statusCode == 1002));
        }

        return result;
    }

    private ProductRepositoryImpl reloadLogin(SecurityToken access, String platform, URI location, String name, boolean isSAG, SubMonitor progress)
            throws RepositoryException {
        try {
            // The stored login data for the expired token is exported and unpacked, and only its
            // public credentials are reused for the new login.
            SdLoginData uc = SdAuthenticator.unpack(this.securityService.export(access), SdLoginData.class);

            UserCredentials puc = uc.getPublic();
            // The cached session for this token and platform is dropped before logging in, so the
            // new token gets a fresh session for the location.
            securityService.removeClientSession(access, platform);
            access = securityService.login(location, puc);

            // Only this one retry uses the new token; the caller's token variable is not updated.
            ProductRepositoryImpl result = initRepository(name, location, platform, isSAG, access, progress);
            return result;
        } catch (SdSecurityException | ProvisionException e) {
            // Security and provisioning failures of the retry are both wrapped, so load sees a
            // RepositoryException.
            throw new RepositoryException("Could not restore expired session", e);
        }
    }

    private ProductRepositoryImpl initRepository(String name, URI location, String platform, boolean isInstallationDir, SecurityToken access,
            SubMonitor monitor) throws ProvisionException, RepositoryException {
        boolean isLocal = false;

        // A file location must be an existing directory with a p2.index file; each check fails
        // with its own RepositoryException before any manager is touched.
        if ("file".equals(location.getScheme())) {

            File repoDir = new File(location);
            if (!repoDir.isDirectory()) {
                throw new RepositoryException("The provided location " + location + " does not contain a product repository.");
            }

            File p2Index = new File(new File(location), "p2.index");
            if (!p2Index.exists()) {
                throw new RepositoryException("Cannot find p2.index file at " + location);
            }

            isLocal = true;
        } else {
            // Only non-file locations go through the session check and login.
            applySecurity(location, platform, access); // No need to login if location is local
        }

        // An unnamed local repository is named from its normalized path, for example
        // file:/opt/repo/ gives "local-opt-repo-"; an unnamed remote one gets the empty string.
        if ((isLocal) && (name == null)) {
            name = createLocalRepoName(location);
        } else if (name == null) {
            name = "";
        }
        if ((getMetadataRepositoryManager() == null) || (getArtifactRepositoryManager() == null)) {
            throw new RepositoryException("Cannot init repository at location " + location + " because "
                    + (metadataRepoManager == null ? "metadataRepoManager = null" : "artifactRepoManager = null"));
        }

        ProductRepositoryImpl repository = null;
        try {
            // The isInstallationDir flag, which is load's isSAG, chooses SAGRepository, which
            // takes no properties.
            if (isInstallationDir) {
                repository = new SAGRepository(name, location, platform, agent, this.installerService);
            } else {
                repository = new ProductRepositoryImpl(name, location, platform, agent, null, this.installerService);
            }

            // problem with repo where the metadata repository is saved but notthe artifacts, when loading the metadata
            // repository it's also added in the repositories of the artifact manager but without artifacts repo, there is
            // a problem.
            if (metadataRepoManager.contains(location) || getArtifactRepositoryManager().contains(location)) {
                // Both managers are cleared even when only one of them knows the location; if an
                // entry cannot be removed, the ProvisionException below also drops the location
                // from both managers.
                cleanRepository(metadataRepoManager, location);
                cleanRepository(getArtifactRepositoryManager(), location);
            }

            // The repository must be loaded into both managers before init runs, and it is marked
            // loaded only after init returns.
            setRepository(repository, metadataRepoManager, getArtifactRepositoryManager(), location, monitor, platform);

            repository.init();
            repository.setLoaded(true);
            // the repository instance is created with the provisioning agent
        } catch (ProvisionException e) // onlny clean up when really a ProvisionException thrown, not preventively
        {
            // Cleanup happens only on ProvisionException, so a half-registered location is not
            // left in the managers; a RepositoryException leaves without this cleanup.
            metadataRepoManager.removeRepository(location);
            getArtifactRepositoryManager().removeRepository(location);
            throw e;
        }
        return repository;
    }

    private static String createLocalRepoName(URI location) {
        // normalize removes dot segments before each slash becomes a dash.
        return "local" + location.normalize().getPath().replaceAll("/", "-");
    }

    private static void cleanRepository(IRepositoryManager<?> repositoryManager, URI location) throws ProvisionException {
        // The location is enabled before removal, and if the manager still lists it afterwards a
        // ProvisionException stops the load.
        repositoryManager.setEnabled(location, true);
        repositoryManager.removeRepository(location);
        if (repositoryManager.contains(location)) {
            throw new ProvisionException("Found product metadata repository, but there is no artifacts repository at " + location);
        }
    }

    private static void setRepository(ProductRepositoryImpl repository, IMetadataRepositoryManager metadataRepoManager,
            IArtifactRepositoryManager artifactRepoManager, URI location, SubMonitor progress, String platform)
            throws ProvisionException, OperationCanceledException {
        logger.trace("ProductRepositoryServiceImpl.load()2 B4 artifactRepoManager.loadRepository");
        // The hash code of the platform string is passed as the int flags argument of
        // loadRepository, so the platform must be non-null; load always supplies one.
        int platformHashCode = platform.hashCode();
        // Metadata is loaded first with 26 units, then artifacts with 24; a cancel or provisioning
        // failure leaves the repository only partly set.
        repository.setMetadataRepository(metadataRepoManager.loadRepository(location, platformHashCode, progress.newChild(26, 0)));
        repository.setArtifactRepository(artifactRepoManager.loadRepository(location, platformHashCode, progress.newChild(24, 0)));
        logger.trace("ProductRepositoryServiceImpl.load()LOADED artifactRepoManager.loadRepository");
    }

    @Override
    public ProductRepositoryDescriptor createDescriptor(String name, URI location, Map<String, String> properties) throws RepositoryException {

        // A null platform here makes createDescriptor use the current OS platform.
        return createDescriptor(name, location, null, properties);
    }

    @Override
    public ProductRepositoryDescriptor createDescriptor(String name, URI location, String platform, Map<String, String> properties)
            throws RepositoryException {

        ProductRepositoryDescriptorImpl descriptor = new ProductRepositoryDescriptorImpl();

        if (name == null) {
            name = "";
        }
        // A null name becomes empty and slashes become dashes, for example "a/b" becomes "a-b";
        // the name is set before the location is checked.
        descriptor.setName(name.replace('/', '-'));

        if (location == null)
            throw new RepositoryException("Cannot create repository descriptor for null location.");

        try {
            // Normalization is skipped only when properties has isLegacy set to exactly "true";
            // null properties still normalize.
            if ((properties == null) || !("true".equals(properties.get("isLegacy")))) {
                // always make URI normalized
                location = Utils.normalizeAsUri(location.toString());
            }
            descriptor.setLocation(location);
            // Local locations are marked not remote and never get a production flag; remote ones
            // take the host from StringUtils and fall back to the host of the URL form.
            if (RepoUtils.isRepoLocal(location)) {
                descriptor.setRemote(false);
            } else {
                String hostname = StringUtils.getHostOfLocation(location);
                if (hostname == null) { // location is valid URL
                    URL url = location.toURL();
                    hostname = url.getHost();
                }
                descriptor.setProduction(Utils.isProductionServer(hostname));
                descriptor.setRemote(true);
            }
        } catch (IllegalArgumentException | URISyntaxException | IOException e) {
            logger.error("Can not get hostname", e);
            throw new RepositoryException("Cannot get hostname: " + e.getMessage(), e);
        }

        if (platform == null) {
            platform = installerService.getCurrentOSPlatformString();
        }
        descriptor.setPlatform(platform);

        // The properties map is stored as given and may be null.
        descriptor.setProperties(properties);

        return descriptor;
    }

    @Activate
    public void activate(BundleContext bc) {
        this.bc = bc;
        try {
            // A null location is passed to createAgent; if it throws, the error is only logged and
            // agent stays null.
            agent = agentProvider.createAgent(null);
            logger.trace("createAgent() = " + agent);
            metadataRepoManager = getMetadataRepositoryManager();
            artifactRepoManager = getArtifactRepositoryManager();
        } catch (ProvisionException e) {
            Utils.logException(e.getMessage(), e, logger);
        }

        // Leftover temporary resource files are removed at every activation, before any repository
        // is loaded.
        File tempResourceDir = FileUtils.constructTempResourceDirPath();
        if (tempResourceDir.exists()) {
            Utils.deleteAllInDir(tempResourceDir);
        }
        CookieHandler cookieHandler = CookieHandler.getDefault();
        // An accept-all CookieManager is installed as the JVM-wide default only when none is set,
        // which affects every java.net HTTP connection in the process that uses the default
        // handler.
        if (cookieHandler == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    private IArtifactRepositoryManager getArtifactRepositoryManager() {
        if (artifactRepoManager == null) {
            // The service is fetched from the agent only on the first call and then reused from
            // the field.
            artifactRepoManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

        }
        return artifactRepoManager;
    }

    private IMetadataRepositoryManager getMetadataRepositoryManager() {
        if (metadataRepoManager == null) {
            metadataRepoManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);

        }
        return metadataRepoManager;
    }

    @Deactivate
    public void deactivate() {
        // The agent is stopped only if activation managed to create it.
        if (agent != null) {
            agent.stop();
        }
    }

    @Override
    public void remove(URI location, boolean delete) {
        if (location == null)
            throw new IllegalArgumentException("Repository location must be specified.");

        // Each manager is touched only if it exists and lists the location; a failed removal is
        // logged as a warning rather than thrown.
        if ((getMetadataRepositoryManager() != null) && getMetadataRepositoryManager().contains(location))
            if (!getMetadataRepositoryManager().removeRepository(location))
                logger.warn("Cannot remove metadata repository: " + location);

        if ((getArtifactRepositoryManager() != null) && getArtifactRepositoryManager().contains(location))
            if (!getArtifactRepositoryManager().removeRepository(location))
                logger.warn("Cannot remove artifact repository: " + location);

        if (delete) {
            // URIUtil.toFile gives null for a location that is not a file URI, so such a location
            // ends in the warning and nothing is deleted.
            File repoFileLocation = URIUtil.toFile(location);
            if (FileUtils.isNotNullAndExists(repoFileLocation)) {
                Utils.deleteAllInDir(repoFileLocation);
            } else {
                logger.warn("The repository location " + location + " does not exist.");
            }
        }
    }

    @Override
    public void remove(ProductRepository repository, boolean delete) {
        // The location is unregistered and optionally deleted before the repository object itself
        // is cleaned up.
        this.remove(repository.getLocation(), delete);
        repository.cleanup();
    }

    /**
     * Checks if there is an active session/connection and if not creates a new one.
     * 
     * @param location The location of the product repository.
     * @param platform
     * @param access   security token
     * @throws RepositoryException
     * 
     */
    private void applySecurity(URI location, String platform, SecurityToken access) throws RepositoryException {

        // An existing client session for the token and platform means nothing more is done; a
        // session lookup failure becomes a RepositoryException.
        Utils.notNull(securityService, "Security service");

        ClientSession clientSession = null;
        try {
            clientSession = this.securityService.getClientSession(access, platform);
        } catch (SdSecurityException e) {
            logger.error(e.getMessage(), e);
            throw new RepositoryException(e.getMessage(), e);
        }

        if (clientSession == null) {
            DownloadToolRequestParams requestParams = new DownloadToolRequestParams(location);
            requestParams.setPlatform(platform);
            requestParams.setBuildNumber(Utils.getBuildNumber(this.bc));

            // Session does not exists, need to login
            LoginStatus status = null;
            // At most four login attempts are made: a NO_SESSION_ID status waits 15 seconds and
            // retries, so four failures take three waits (45 seconds) before throwing, while any
            // other failed status throws at once.
            int timesToTry = 4;

            while (timesToTry > 0) {
                // repository location is passed in the request params for logging in
                timesToTry--;
                status = this.securityService.authenticate(requestParams, access);
                if (status.isOK()) {
                    return;
                }

                Utils.logStatus(status);
                if (status.getStatus() == LoginStatus.Case.NO_SESSION_ID) {
                    if (timesToTry == 0) {
                        throw new RepositoryException(status.getStatus().getMessage(), status);
                    }

                    // xxx: should avoid the sleep in case we know the message is because of a bad login/password
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        // intentionally ignored
                    }
                } else {
                    throw new RepositoryException(status.getStatus().getMessage(), status);
                }
            }
        }
    }

    /**
     * Creates a product repository in a directory that may already contain a leftover repository. A temporary provisioning agent is
     * used to check whether the location is already known; if so, the location is refreshed and removed from the metadata repository
     * manager before the new repository is created.
     * 
     * @param location   location of the repository, must be a file URI
     * @param name       name of the repository
     * @param properties metadata repository and artifact repository properties
     * @return repo, or null if no temporary agent could be created
     * @throws RepositoryException related to the subsequent repo creation
     */
    public ProductRepository createRepoInNotEmptyDir(URI location, String name, Map<String, String> properties) throws RepositoryException {
        // Name and location are checked before the temporary agent is created, and only
        // file-scheme locations are accepted.
        if (name == null) {
            name = "";
        }
        if (location == null) {
            throw new IllegalArgumentException("Repository location must be specified.");
        }
        String locationString = location.toString();
        if (!("file".equals(location.getScheme()))) {
            throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + locationString + '.');
        }
        
        IProvisioningAgent agent = null;
        // The one-element array is an out-parameter through which createTempAgent reports the
        // temporary agent directory, deleted after a successful creation.
        File[] arrAgentTempDir = new File[1];
        try {
            agent = ProductRepositoryUtils.createTempAgent(arrAgentTempDir, this.agentProvider);
            // A null temporary agent makes this method return null instead of throwing.
            if (agent == null)
                return null;
        } catch (ProvisionException | IOException e1) {
            Utils.logException(e1.getMessage(), e1, logger);
            throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + locationString + '.', e1);
        }

        IMetadataRepositoryManager metaRepoManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
        IArtifactRepositoryManager artRepoManager = (IArtifactRepositoryManager) agent
                .getService(IArtifactRepositoryManager.SERVICE_NAME);

        // Membership is checked in the temporary agent's managers; an exception from contains is
        // only logged and leaves the flag false.
        boolean booMetaContains = false;
        boolean booArtContains = false;
        if (getMetadataRepositoryManager() == null) {
            throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + locationString + " . metadataRepoManager = null");
        }
        try {
            booMetaContains = metaRepoManager.contains(location);
        } catch (Exception e) // in the case when it is not valid, we checked for this but let's catch
        {
            Utils.logDebug("ProductRepositoryServiceImpl.createRepoInNotEmptyDir(): booMetaContains" + e.getMessage(), logger);
        }
        try {
            booArtContains = artRepoManager.contains(location);
        } catch (Exception e) // in the case when it is not valid, we checked for this but let's catch
        {
            Utils.logDebug("ProductRepositoryServiceImpl.createRepoInNotEmptyDir(): booArtContains" + e.getMessage(), logger);
        }
        if (booMetaContains || booArtContains) {
            try {
                // refresh the repos in order to keep the correct status
                getMetadataRepositoryManager().refreshRepository(location, new NullProgressMonitor());
            } catch (ProvisionException | OperationCanceledException e) {
                Utils.logException(e.getMessage(), e, logger);
                throw new RepositoryException(CANNOT_CREATE_A_REPOSITORY_AT + locationString + '.', e);
            }

            boolean booIsEnabled = getMetadataRepositoryManager().isEnabled(location);
            if (!booIsEnabled) {
                getMetadataRepositoryManager().setEnabled(location, true);
            }
            boolean boo = getMetadataRepositoryManager().removeRepository(location);
            if (!boo) {
                boo = getMetadataRepositoryManager().removeRepository(location);
            }
            // If both removals failed, the earlier enabled state is restored.
            if (!boo) {
                getMetadataRepositoryManager().setEnabled(location, booIsEnabled);
            }
            try {
                booMetaContains = metaRepoManager.contains(location);
            } catch (Exception e) // in the case when it is not valid, we checked for this but let's catch
            {
                Utils.logDebug("ProductRepositoryServiceImpl.createRepoInNotEmptyDir(): booMetaContains2" + e.getMessage(), logger);
            }
            try {
                booArtContains = artRepoManager.contains(location);
            } catch (Exception e) // in the case when it is not valid, we checked for this but let's catch
            {
                Utils.logDebug("ProductRepositoryServiceImpl.createRepoInNotEmptyDir(): booArtContains2" + e.getMessage(), logger);
            }
            // The check is repeated in the temporary agent's managers, and creation is refused if
            // either one still lists the location.
            if ((booMetaContains) || (booArtContains)) {
                throw new RepositoryException(
                        CANNOT_CREATE_A_REPOSITORY_AT + locationString + ", because it's already loaded in the repo manager.");
            }
        }

        ProductRepositoryImpl repository;
        try {
            // The repository holds the temporary agent and a null platform, but it is created
            // through the shared service's managers.
            repository = new ProductRepositoryImpl(name, location, null, agent, properties, this.installerService);
            repository.createRepositoryInNotEmptyDir(getMetadataRepositoryManager(), getArtifactRepositoryManager());
        } catch (ProvisionException e) {
            throw new RepositoryException(decodeProvisionException(e) + " Message: " + e.getMessage(), e);
        }
        repository.setProvisioningCommon(this.provCommon);
        // The temporary agent directory is deleted only on success; an earlier exception leaves it
        // in place.
        if (arrAgentTempDir[0] != null) {
            Utils.deleteAllInDir(arrAgentTempDir[0]);
        }
        logger.debug("Created repo in not empty dir");
        return repository;
    }

    @Override
    public IStatus mergeProducts(Collection<ProductRepository> lstSources, Collection<Product> lstProducts, ProductRepository target,
            String targetPlatform, IProgressMonitor progress) throws ProvisionException {
        if (target == null) {
            // A null target is reported as an ERROR status rather than thrown; otherwise
            // target.merge does all the work with the given sources, products and progress
            // monitor.
            return new Status(IStatus.ERROR, "com.zallador.plm.sd.platform.repository", "Target merge repository cannot be null.");
        }

        return target.merge(lstSources, lstProducts, progress);
    }

}
