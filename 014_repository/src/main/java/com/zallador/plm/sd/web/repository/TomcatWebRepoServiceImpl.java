/*
 * Publishes local repository directories as web contexts on a Catalina (embedded Tomcat) service,
 * and records each published context with a discovery context mounted at /allPublished. A publish
 * call waits for http/https connectors and checks that the service is not stopping. It then
 * creates and starts a StandardContext: either a plain one with a filter on index and archive
 * files, or one with role-based security constraints and BASIC authentication. Finally it sends an
 * "add" request to /allPublished on localhost through each connector, and teardown sends a
 * matching "remove" request. The Catalina service, installer access and installer tools factory
 * are injected through set/unset methods, shared by every call, and must be present before
 * anything is published.
 */
package com.zallador.plm.sd.web.repository;

import com.zallador.install.tools.IInstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.common.DownloadConnection;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.web.repository.discover.RepositoryServlet;
import com.wm.distman.install.IInstallerAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Realm;
import org.apache.catalina.Service;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Keeps no per-repository state of its own: the registered contexts live as children of the
 * Catalina host and are found again by their path, so repeated publish and teardown calls always
 * re-read the host.
 */
public class TomcatWebRepoServiceImpl implements WebRepositoryService {

    /**
     * Name of the single user database resource
     */
    public static final String SINGLE_USER_DATABASE_RESOURCE_NAME = "SingleUserDatabase";

    /**
     * Logger instance for this class
     */
    static final Logger         log               = LoggerFactory.getLogger(TomcatWebRepoServiceImpl.class);

    /** The Catalina service */
    private Service             catalinaService = null;

    /**
     * Only stored and returned through getConfigurationAdmin; nothing else here reads it.
     */
    private ConfigurationAdmin  m_svcConfigurationAdmin; /* injected object */
    /**
     * Used by getFqdnHost as the hostname fallback; while it is null, getFqdnHost throws even when
     * the installer property is present, so every publish and teardown fails.
     */
    protected IInstallerToolsFactory  m_svcIInstallerToolsFactory;
    /**
     * Read by getFqdnHost for the "hostname" configuration property; it must be set before any URL
     * is built.
     */
    protected IInstallerAccess  installerAccess;

    /** 
     * @deprecated use {@link #publishWebRepository(String, File)} instead. It provides actual port both for http and https 
     */
    @Override
    @Deprecated
    public URL publishRepository(String strWebContextName, File dirExistingRepository) throws WebRepositoryException {
        // Passes a null host name, so the engine's default host is used, and returns the single
        // URL that the private publishRepository picks by repository version.
        return publishRepository(null, strWebContextName, dirExistingRepository);
    }

    /**
     * Returns one URL per usable connector (http and/or https) on the default host, for a regular
     * context without role mapping.
     */
    @Override
    public List<URL> publishWebRepository(String webContextName, File existingRepository) throws WebRepositoryException {
        return publishWebRepository(null, webContextName, existingRepository, null, null, true);
    }

    /**
     * The final true selects a regular context; the realm and role mapping are therefore passed as
     * null and never read.
     */
    @Override
    public URL publishRepository(String hostName, String webContextName, File existingRepository) throws WebRepositoryException {
        return publishRepository(hostName, webContextName, existingRepository, null, null, true);
    }

    public void setCatalinaService(Service catalinaService) {
        this.catalinaService = catalinaService;
    }

    /**
     * Ignores its argument and always clears the field, so any later publish fails in
     * waitForConnectors.
     */
    public void unsetCatalinaService(Service catalinaService) {
        this.catalinaService = null;
    }

    public void setIInstallerToolsFactory(IInstallerToolsFactory iInstallerToolsFactory) {
        this.m_svcIInstallerToolsFactory = iInstallerToolsFactory;
    }

    public void unsetIInstallerToolsFactory(IInstallerToolsFactory iInstallerToolsFactory) {
        this.m_svcIInstallerToolsFactory = null;
    }

    /**
     * Called when the component starts; any failure, including a missing Catalina service, is only
     * passed to the debug handler, so activation itself never fails.
     */
    public void activate() {
        try {
            // Turns off Tomcat's URL stream handler factory before the discovery context is
            // created and started.
            TomcatURLStreamHandlerFactory.disable();
            publishDiscovery();
        }
        catch (Exception e) {
            Common.debugException(e);
        }
    }

    /**
     * Does nothing: contexts published earlier stay registered on the host.
     */
    public void deactivate() {
    }

    /**
     * Every method reads the service through this accessor, so a subclass can override it to
     * supply the service.
     */
    protected Service getCatalina() {
        return catalinaService;
    }

    /**
     * Publishes the repository following the restricted access to the role
     * @throws WebRepositoryException
     */
    @Override
    public URL publishRepository(String strWebContextName, String strRealm, HashMap hmRolePathMappingP, File dirExistingRepository)
            throws WebRepositoryException {
        // A null host name means the engine's default host.
        return publishRepository(null, strWebContextName, strRealm, hmRolePathMappingP, dirExistingRepository);
    }

    @Override
    public URL publishRepository(String hostName, String webContextName, String strRealm, HashMap hmRolePathMappingP, File existingRepository)
            throws WebRepositoryException {
        // All four values are checked before anything else, so a bad call fails before waiting on
        // connectors or touching the host.
        if (webContextName == null || strRealm == null || hmRolePathMappingP == null || existingRepository == null) {
            throw new WebRepositoryException("All params to publishRepository must not be null.");
        }
        // false selects registerRolePathMappingContext, which builds a realm and security
        // constraints from the mapping.
        return publishRepository(hostName, webContextName, existingRepository, strRealm, hmRolePathMappingP, false);
    }

    private URL publishRepository(String hostName, String webContextName, File existingRepository, String realm, HashMap rolePathMapping,
            boolean isRegularContext) throws WebRepositoryException {
        // Publishes first; the version read afterwards only decides which of the returned URLs is
        // handed back.
        List<URL> urls = publishWebRepository(hostName, webContextName, existingRepository, realm, rolePathMapping, isRegularContext);
        String repoVer = Common.getRepoVersions(existingRepository.getAbsolutePath());
        Map<String, URL> contextUrls = new HashMap<String, URL>();
        for (URL url : urls) {
            String protocol = url.getProtocol();
            // Keys are the URL protocol, so at most one http and one https URL survive.
            if (protocol.startsWith("http")) {
                contextUrls.put(protocol, url);
            }
        }
        // Repository versions without a major.minor pair, and versions before 10.1, get the http
        // URL; the rest get https. For example "10.0.2" yields http, "10.1" yields https, and ""
        // or "11" yields http because isVersionNotAvailable already returns true.
        // isVersionNotAvailable is tested first, so isPre101Version only sees strings with at
        // least two parts.
        URL resultUrl = isVersionNotAvailable(repoVer) || isPre101Version(repoVer) ? contextUrls.get("http") : contextUrls.get("https");
        log.debug("Repository " + webContextName + " successfully published!");
        // If the preferred scheme has no connector, any other URL is returned; waitForConnectors
        // throws when it finds none, so the map is never empty here.
        return resultUrl != null ? resultUrl : contextUrls.values().iterator().next();
    }

    /**
     * @param hostName a host name
     * @return list of published URLs, one per connector.
     */
    private List<URL> publishWebRepository(String hostName, String webContextName, File existingRepository, String realm, HashMap rolePathMapping,
            boolean isRegularContext) throws WebRepositoryException {
        // Builds every URL before the host changes, so a hostname or URL failure leaves the host
        // untouched; an already registered path is reused instead of being created again.
        log.debug("publishWebRepository() ENTER with name {} on host {}", webContextName, hostName);
        // May block for up to about a minute while Tomcat binds its ports.
        Map<String, Connector> connectors = waitForConnectors();
        Service catalina = getCatalina();
        // the server is running here
        validateServer(catalina);

        // The stored context path always starts with '/', so lookups and the discovery requests
        // use the same form.
        String newWebContextName = normalizeWebContextName(webContextName);

        Host host = getHost(hostName, catalina);
        // The keys are connector schemes, and each value is a URL built from the configured host
        // name, the connector port and the context path.
        Map<String, URL> contextUrls = constructContextUrlAsString(newWebContextName, connectors);
        // An empty version leads constructAddRequestURL to omit the ctxVer part of the request.
        String repoVer = Common.getRepoVersions(existingRepository.getAbsolutePath());

        // A null result means no context has this path yet. If one exists, validate has already
        // started it, and no add request is sent again.
        if (validate(newWebContextName, host) == null) { // registering a new context!
            try {
                if (isRegularContext) {
                    registerContext(host, newWebContextName, existingRepository);
                } else {
                    registerRolePathMappingContext(host, newWebContextName, existingRepository, realm, rolePathMapping);
                }
            }
            catch (Exception e) {
                // Any failure while creating or starting the context, including a
                // WebRepositoryException from startWebContext, is rethrown with the context name
                // appended to the bundle message.
                log.error("publishWebRepository Exception: " + e.getMessage());
                throw new WebRepositoryException(
                        Common.getResourceBundle().getString("WEBREPOSRV03") + " " + newWebContextName, e);
            }

            // One add request goes out per connector, so a repository reachable over both http and
            // https is recorded twice in the discovery context.
            for (URL contextUrl : contextUrls.values()) {
                URL requestURL = constructAddRequestURL(newWebContextName, contextUrl, existingRepository.getAbsolutePath(), repoVer);
                sendRequest(requestURL, newWebContextName);
            }
        }

        // Re-checks the new context: registerRolePathMappingContext swallows LifecycleException,
        // so this call is where a context that did not reach STARTED turns into an exception.
        validate(newWebContextName, host);

        List<URL> urls = new ArrayList<URL>();
        urls.addAll(contextUrls.values());

        log.debug("publishWebRepository() EXIT");
        return urls;
    }

    /**
     * For example "repo" becomes "/repo", "/repo" is unchanged, and null stays null.
     */
    protected String normalizeWebContextName(String webContextName) {
        if (webContextName != null && !webContextName.startsWith("/")) {
            webContextName = '/' + webContextName;
        }
        return webContextName;
    }

    /**
     * True for null, empty or single-part versions such as "11"; isPre101Version relies on this
     * test having returned false.
     */
    private boolean isVersionNotAvailable(String repoVer) {
        return StringUtils.isNullOrEmpty(repoVer) || repoVer.split("\\.").length < 2;
    }

    /**
     * For base smaller than 10.1 http URLs are published instead of https URLs.
     */
    private boolean isPre101Version(String repoVer) {
        // Precondition: repoVer holds at least two dot-separated parts, or vers[1] would be out of
        // range.
        String[] vers = repoVer.split("\\.");
        // True for any 9.x and for 10.0.x; "10.1", "10.2" and "11.0" give false.
        return ("9".equalsIgnoreCase(vers[0]) || ("10".equalsIgnoreCase(vers[0]) && "0".equalsIgnoreCase(vers[1])));
    }

    private void validateServer(Service catalina) throws WebRepositoryException {
        // return if the service is NOT stopped (instead of "running" here,
        // although we are
        // pretty confident that if it's not stopped it's running here, because
        // note that the
        // service e.g. goes from stopPrep to started, too)
        LifecycleState state = catalina.getState();
        // Only the three stopping states are rejected; NEW, INITIALIZED, STARTING, STARTED and
        // FAILED all pass.
        if (state != LifecycleState.STOPPED && state != LifecycleState.STOPPING && state != LifecycleState.STOPPING_PREP) {
            return;
        }
        log.info("Tomcat Server is Stopped/Stopping, context is not started.");
        // The error text comes from the resource bundle key and carries no details of the state.
        throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV10"));
    }

    /**
     * Checks the specific context validity, starting it if it is not started.
     * 
     * @return the initialized context or null in case it does not exist
     * @throws WebRepositoryException in case the context is stopped and cannot
     *             be started.
     */
    private Context validate(String strWebContextName, Host host) throws WebRepositoryException {

        // The lookup matches the normalized path exactly, so callers pass a name that starts with
        // '/'.
        Context context = findContext(host, strWebContextName);
        if (context == null) {
            return null;
        }
        LifecycleState state = context.getState();
        // A context found in any state other than STARTED is started here, so validate also brings
        // a stopped repository back.
        if (state != LifecycleState.STARTED) {
            startWebContext(context, strWebContextName);
            log.info("The context '" + strWebContextName + "' was Stopped, the context is starting.");
        }
        // second verification in case the status has changed after restart
        state = context.getState();
        // startWebContext does nothing for a context that is still STARTING, so such a context,
        // like one whose start failed, ends in this exception.
        if (state != LifecycleState.STARTED) {
            log.info("The context '" + strWebContextName + "' is Stopped and cannot be started.");
            throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV02") + " " + strWebContextName);
        }
        return context;
    }

    /**
     * Removes a web context and unregisters it from the discovery context.
     */
    @Override
    public void tearDownWebContext(String strWebContextName) throws WebRepositoryException {

        // Only contexts on the default host are searched, even when the repository was published
        // on a named host.
        String newWebContextName = normalizeWebContextName(strWebContextName);
        boolean isRemoved = removeContext(newWebContextName, getHost(null, getCatalina()));

        // Remove requests are sent only when a context with this path was actually found and
        // removed; an unknown name is a silent no-op.
        if (isRemoved) {
            // Connector discovery and the hostname lookup run after removal, so a failure here
            // leaves the context removed but still listed in the discovery context.
            Map<String, Connector> connectors = waitForConnectors();
            Service catalina = getCatalina();
            // the server is running here
            validateServer(catalina);
            Map<String, URL> contextUrls = constructContextUrlAsString(newWebContextName, connectors);
            for (URL contextUrl : contextUrls.values()) {
                URL url = constructRemoveRequestURL(newWebContextName, contextUrl);
                // The name as passed by the caller, not the normalized one, is used only for
                // logging; the remove URL itself already carries the normalized path.
                sendRequest(url, strWebContextName);
            }
        }
    }

    /**
     * Remove a login service
     * 
     * @param strRealm the realm to be removed.
     * @throws WebRepositoryException
     */
    @Override
    public void removeLoginService(String strRealm) throws WebRepositoryException {
        // do nothing
    }

    /**
     * Scans host children linearly and removes only the first context whose path matches; the
     * result tells the caller whether any was found.
     */
    private boolean removeContext(String alias, Host host) {
        log.debug("TomcatWebRepoServiceImpl.removeContext()BEGIN {} ", alias);

        boolean isRemoved = false;

        for (Container container : host.findChildren()) {
            if (container instanceof Context) {
                Context ctx = (Context) container;
                String strPath = ctx.getPath();

                if (strPath.equals(alias)) {
                    // Stopping first lets removeChild also destroy the context, as the note below
                    // says.
                    stopContext(ctx);
                    host.removeChild(ctx); // also destroys the context (if
                                           // stopped)
                    isRemoved = true;
                    break;
                }
            }
        }

        log.debug("TomcatWebRepoServiceImpl.removeContext()FINISHED Context {} is removed {}", alias, isRemoved);
        return isRemoved;
    }

    /**
     * Skips contexts already STOPPED or STOPPING; a LifecycleException is only passed to the debug
     * handler so removal can continue.
     */
    private void stopContext(Context ctx) {
        LifecycleState state = ctx.getState();
        if (state != LifecycleState.STOPPED && state != LifecycleState.STOPPING) {
            try {
                ctx.stop();
            }
            catch (LifecycleException e) {
                // no need for any exception flow handling
                Common.debugException(e);
            }
        }
    }

    /**
     * Initializes and starts a new regular Web Context for a repository.
     * 
     * @return Web Context object
     */
    protected StandardContext registerContext(Host host, String strWebContextName, File dirContext) throws Exception {
        // initContext adds the context to the host without starting it; startWebContext then
        // starts it and throws a WebRepositoryException if that fails.
        log.trace("TomcatWebRepoServiceImpl.registerContext()BEGIN");

        StandardContext stdctx = initContext(host, strWebContextName, dirContext);

        startWebContext(stdctx, strWebContextName);
        LifecycleState state = stdctx.getState();

        log.trace("TomcatWebRepoServiceImpl.registerContext()FINISHED state = " + state);
        return stdctx;
    }

    /**
     * Creates a new Web Context with role/path mapping and a special login
     * service configured.
     * 
     * @return Web Context object
     */
    protected StandardContext registerRolePathMappingContext(Host host, String strContextName, File dirContext, String strRealmName,
            HashMap<String, ArrayList<String>> hmRolePathMapping) throws Exception {

        // initContext has already tried to start the context, so the state check below normally
        // finds it started.
        log.trace("TomcatWebRepoServiceImpl.registerRolePathMappingContext()BEGIN");
        StandardContext stdctx = initContext(host, strContextName, dirContext, strRealmName, hmRolePathMapping);

        LifecycleState state = stdctx.getState();
        log.trace("TomcatWebRepoServiceImpl.registerRolePathMappingContext() state = " + state);
        // The empty branch means nothing is left to do for a context that is started or starting.
        if (state == LifecycleState.STARTED || state == LifecycleState.STARTING) {
        }
        else
            try {
                log.trace("TomcatWebRepoServiceImpl.registerRolePathMappingContext()STARTING");
                // A LifecycleException here is only passed to the debug handler; the caller's
                // later validate reports a context that stays unstarted.
                stdctx.start();
            }
            catch (LifecycleException e) {
                Common.debugException(e);
            }

        state = stdctx.getState();

        log.trace("TomcatWebRepoServiceImpl.registerRolePathMappingContext()FINISHED state = " + state);
        return stdctx;

    }

    /**
     * Builds the protected context: DefaultServlet on every path, an open /p2.index, one
     * constraint per role and path pair, and BASIC authentication. The context is then added to
     * the host and started.
     */
    private StandardContext initContext(Host host, String strContextName, File dirContext, String strRealmName,
            HashMap<String, ArrayList<String>> hmRolePathMapping) throws Exception {
        log.trace("TomcatWebRepoServiceImpl.initContext()BEGIN");

        // The DefaultServlet below is mapped to this pattern, so it serves every path of the
        // context.
        String strUriProtected = "/*";

        // The realm starts without users; addLoginService later attaches users and roles to the
        // context.
        CustomRealm realm = new CustomRealm(strRealmName);
        log.trace("TomcatWebRepoServiceImpl.initContext()realm = " + realm);
        StandardContext context = createContext(strContextName, dirContext, realm);
        log.trace("TomcatWebRepoServiceImpl.initContext()context = " + context);
        addDefaultServlet(strUriProtected, context);

        // p2.index is always allowed
        addSecurityConstraint(context, "/p2.index", null);

        Set<Entry<String, ArrayList<String>>> entrySet = hmRolePathMapping.entrySet();
        Iterator<Entry<String, ArrayList<String>>> it = entrySet.iterator();

        while (it.hasNext()) {
            Entry<String, ArrayList<String>> next = it.next();
            ArrayList<String> lstRoles = next.getValue();

            for (String strRole : lstRoles) {
                addSecurityConstraint(context, next.getKey(), strRole);
            }
        }

        // need to be added in order to work BASIC auth
        addBasicAuthentication(context);
        // need to be added in order to register the context as configurated -
        // otherwise the authenticator is not added on context.start()
        context.setConfigured(true); // necessary!
        // Calls setConfigured(true) just before this, so the authenticator is kept when the
        // context starts.
        log.trace("TomcatWebRepoServiceImpl.initContext()context.getConfigured() = " + context.getConfigured());
        // The context joins the host before it is started; a start failure throws but leaves the
        // context registered.
        host.addChild(context);

        startWebContext(context, strContextName);

        return context;
    }

    /**
     * Builds the regular context: DefaultServlet on every path plus a named filter on index and
     * archive files; the context is added to the host but started by the caller.
     */
    private StandardContext initContext(Host host, String strContextName, File dirContext) throws Exception {

        log.trace("TomcatWebRepoServiceImpl.initContext()BEGIN");
        // create the new Web Context in the Host
        StandardContext context = createContext(strContextName, dirContext, null);
        log.trace("TomcatWebRepoServiceImpl.initContext()context = " + context);
        addDefaultServlet("/*", context);

        FilterDef filterDef = new FilterDef();
        // The filter class is loaded by name when the context starts.
        filterDef.setFilterClass("com.zallador.platform.wab.filter.saml.SAMLAssertionFilter");
        filterDef.setFilterName("saml");
        // Both init parameters are handed to the filter unchanged: the realm name "Default" and
        // "BASIC" as the next authentication method.
        filterDef.addInitParameter("realm", "Default");
        filterDef.addInitParameter("nextAuthMethod", "BASIC");
        context.addFilterDef(filterDef);
        // The filter applies only to the two XML index files and to .jar, .zip and .json requests;
        // every other path is served without it.
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("saml");
        filterMap.addURLPattern("/sagProducts.xml");
        filterMap.addURLPattern("/sagMetadata.xml");
        filterMap.addURLPattern("*.jar");
        filterMap.addURLPattern("*.zip");
        filterMap.addURLPattern("*.json");
        context.addFilterMap(filterMap);

        context.setConfigured(true); // necessary!
        // Added to the host without an explicit start; registerContext calls startWebContext right
        // after this returns.
        host.addChild(context);

        log.trace("TomcatWebRepoServiceImpl.initContext()END");
        return context;
    }

    /**
     * Each context gets its own DefaultServlet instance, registered under the same fixed name.
     */
    private void addDefaultServlet(String strUriProtected, Context context) {
        String strServletNickName = "DefaultServlet";
        addServlet(strUriProtected, context, strServletNickName, new DefaultServlet());
    }

    /**
     * Tomcat.addServlet wraps the instance in a wrapper named strServletNickName, and the mapping
     * refers to that same name, so both calls must use one name.
     */
    final void addServlet(String strUri, Context context, String strServletNickName, HttpServlet servlet) {
        Tomcat.addServlet(context, strServletNickName, servlet);
        context.addServletMappingDecoded(strUri, strServletNickName);
    }

    /**
     * If the context is not started, starts it.
     */
    private void startWebContext(Context context, String strContextName) throws WebRepositoryException {

        // A no-op for a context already STARTED or STARTING; otherwise it starts the context and
        // turns a LifecycleException into a WebRepositoryException named by the context path.
        log.trace("TomcatWebRepoServiceImpl.startWebContext() ENTER " + context.getName());
        LifecycleState state = context.getState();
        if (state == LifecycleState.STARTED || state == LifecycleState.STARTING) {
        }
        else
            try {
                log.info("Starting context " + strContextName);
                context.start();

            }
            catch (LifecycleException e) {
                String strWebContextName = context.getPath();
                log.info("The context '" + strWebContextName + "' is not Started and cannot be started.");
                Utils.logException(String.format("The context '%s' is not Started and cannot be started.", strWebContextName), e, log);

                throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV02") + " " + strWebContextName, e);
            }

        // The state is read again only for the trace log; validate re-checks it when STARTED is
        // required.
        state = context.getState();
        log.trace("TomcatWebRepoServiceImpl.startWebContext()EXIT strContextName = " + strContextName + "state = " + state);
    }

    /**
     * Called by initContext after all constraints are added; the valve goes straight into the
     * context pipeline instead of coming from a web.xml login configuration.
     */
    private void addBasicAuthentication(StandardContext context) {
        // create basic authenticator
        BasicAuthenticator authenticator = new BasicAuthenticator();
        authenticator.setContainer(context); // must be set!
        /**
         * create login configuration, must be set in order to work the
         * authenticator
         */
        LoginConfig lc = new LoginConfig();
        lc.setAuthMethod("BASIC");
        // without setting the login configuration in the context, the
        // authenticator valve isn't added
        context.setLoginConfig(lc);
        // add basic auth to the context's pipeline
        context.getPipeline().addValve(authenticator);
    }

    /**
     * With a null role the constraint has no auth-constraint, which leaves the pattern open
     * without login; with a role, only users in that role are allowed.
     */
    private void addSecurityConstraint(Context context, String strSecurePath, String strRole) {
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern(strSecurePath);

        SecurityConstraint sc = new SecurityConstraint();
        if (strRole != null) {
            sc.addAuthRole(strRole);
        }

        sc.addCollection(collection);
        context.addConstraint(sc);
    }

    /**
     * Name and path are both set to the context name, so findContext and removeContext match on
     * the same normalized string.
     */
    private StandardContext createContext(String strContextName, File dirContext, Realm realm) {
        StandardContext context = new StandardContext();

        context.setName(strContextName);

        // A null realm leaves the context without a realm of its own.
        if (realm != null) {
            context.setRealm(realm);
        }
        context.setPath(strContextName);
        context.setDocBase(dirContext.getAbsolutePath());

        // Tomcat's FixContextListener lets a context start without web.xml-driven configuration;
        // the setConfigured(true) calls elsewhere serve the same start sequence.
        context.addLifecycleListener(new Tomcat.FixContextListener());
        return context;
    }

    /**
     * Linear scan that returns the first child context whose path equals contextRoot exactly and
     * case-sensitively, or null when none matches.
     */
    private Context findContext(Host host, String contextRoot) {
        for (Container container : host.findChildren()) {
            if (container instanceof Context) {
                Context ctx = (Context) container;
                String strPath = ctx.getPath();
                log.trace("TomcatWebRepoServiceImpl.findContext()strPath = " + strPath + " Context root: " + contextRoot);

                if (strPath.equals(contextRoot)) {
                    return ctx;
                }
            }
        }

        return null;

    }

    /**
     * Returns the host with the specified host name. If hostName is null or
     * empty, returns the default host.
     * 
     * @param hostName name of the host (maybe null)
     * @param service the catalina service
     * @return the host with the name hostName or the default host
     * @throws WebRepositoryException if the host with given or default name was
     *             not found
     */
    protected Host getHost(String hostName, Service service) throws WebRepositoryException {
        // getContainer is already typed as Engine, so the instanceof test only rejects a null
        // container.
        Engine container = service.getContainer();

        if (container instanceof Engine) {

            Engine engine = container;
            // A null or empty name falls back to the engine's default host; with no default host a
            // WebRepositoryException is thrown.
            if (StringUtils.isNullOrEmpty(hostName)) {
                hostName = engine.getDefaultHost();
                if (StringUtils.isNullOrEmpty(hostName)) {
                    log.error("Default host must be specified in server.xml or host must be specified in jonas-web.xml");
                    throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV09"));
                }
            }
            Container child = engine.findChild(hostName);
            // An unknown host name produces an IllegalStateException rather than a
            // WebRepositoryException.
            if (child instanceof Host) {

                return (Host) child;
            }
            else {
                throw new IllegalStateException("Default host " + hostName + " not found");
            }
        }

        throw new IllegalStateException("The container of a service must be an engine");
    }

    /**
     * Registers a web context for discovering all published repositories.
     */
    // this has to be launched at server start.
    private void publishDiscovery() throws WebRepositoryException, IOException {

        // Runs from activate. It skips quietly when the service is stopped or /allPublished
        // already runs; otherwise it creates the discovery context over a "resources" folder under
        // catalina.base.
        log.trace("TomcatWebRepoServiceImpl.publishDiscovery()BEGIN");

        Service catalina = getCatalina();

        try {
            // A stopped or missing service only logs and returns, so activation continues without
            // the discovery context.
            validateServer(catalina);
        }
        catch (Exception e) {
            Utils.logException("Tomcat server is not running", e, log);
            return;
        }

        Host host = getHost(null, catalina);

        // register context at startup
        String strTomcatConfDir = Utils.getBundleContext(getClass()).getProperty("catalina.base");

        // The folder sits under the directory named by the bundle context's catalina.base
        // property.
        File dirDiscoverContextPath = new File(strTomcatConfDir, "resources");

        try {
            // validate also tries to start an existing /allPublished; if that fails, nothing new
            // is registered under that path.
            Context context = validate("/allPublished", host);

            // A context that validate returns is already STARTED, so an existing discovery context
            // always leads to this early return.
            if (context != null && (context.getState() == LifecycleState.STARTED || context.getState() == LifecycleState.STARTING)) {
                return;
            }
        }
        catch (WebRepositoryException e) {
            log.info("TomcatWebRepoServiceImpl.publishDiscovery The discovery context: /allPublished already exists but cannot be started.");
            Common.debugException(e);

            return;
        }

        // Created before the discovery files, which must live inside it.
        FileUtils.mkdirs(dirDiscoverContextPath, true);

        // Both files exist from here on, empty when new, and are handed to the servlet below.
        File productDiscoverFile = getDiscoverFile(dirDiscoverContextPath, "repo.info");
        File fixDiscoverFile = getDiscoverFile(dirDiscoverContextPath, "fixRepo.info");

        // No realm and no constraints, so the discovery context needs no login.
        StandardContext context = createContext("/allPublished", dirDiscoverContextPath, null);
        RepositoryServlet repositoryServlet = new RepositoryServlet(productDiscoverFile, fixDiscoverFile);
        // Mapped to every path, so the add and remove query requests sent to /allPublished all
        // reach this servlet.
        addServlet("/*", context, "repositoryServlet", repositoryServlet);
        context.setConfigured(true);
        host.addChild(context);

        // Throws a WebRepositoryException if the start fails, which activate only passes to the
        // debug handler.
        startWebContext(context, "/allPublished");

        log.trace("TomcatWebRepoServiceImpl.publishDiscovery()FINISHED");
    }

    // Creates new file in the given directory if it does not exist.
    private File getDiscoverFile(File dirDiscoverContextPath, String discoverFileName) throws IOException {
        // An existing file is left as it is; the result of createNewFile is only logged.
        File discoverFile = new File(dirDiscoverContextPath, discoverFileName);
        log.trace("TomcatWebRepoServiceImpl.publishDiscovery discoverFile: " + discoverFile.getAbsolutePath());
        if (!discoverFile.exists()) {
            boolean isCreated = discoverFile.createNewFile();
            log.trace("TomcatWebRepoServiceImpl.publishDiscovery File created: " + isCreated);
        }
        return discoverFile;
    }

    /**
     * Create new realm and add it to the new context
     */
    @Override
    public void addLoginService(String strRealmName, String strUser, String strPassword, String strContextName, String[] arrstrRoles)
            throws WebRepositoryException {

        // Each call builds a fresh realm holding this one user and its roles, and setRealm
        // replaces any realm the context had, including the one from initContext.
        Service catalina = getCatalina();
        Host host = getHost(null, catalina);
        Context context = findContext(host, normalizeWebContextName(strContextName));
        CustomRealm realm = new CustomRealm(strRealmName);
        realm.addUser(strUser, strPassword);
        for (String strRole : arrstrRoles) {
            realm.addUserRole(strUser, strRole);
        }
        // With no context at this path the new realm is simply dropped and no error is raised.
        if (context != null) {
            context.setRealm(realm);
        }
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.m_svcConfigurationAdmin = configurationAdmin;

    }

    public void unsetConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.m_svcConfigurationAdmin = null;

    }

    public ConfigurationAdmin getConfigurationAdmin() {
        return m_svcConfigurationAdmin;
    }

    /**
     * Return host (DNS or IP address, as configured) of the host.
     * <p>
     * get the host from installer config, if this is not found use iTools to
     * retrieve the host's FQDN DNS
     * </p>
     * @return hostname
     */

    private String getFqdnHost() throws WebRepositoryException {
        // The installer property is tried first; the tools factory is asked only when it is null
        // or empty, and its absence throws in every case.
        String fqdnHost = installerAccess.getConfigurationProperty("hostname");
        if (m_svcIInstallerToolsFactory != null) {
            if (StringUtils.isNullOrEmpty(fqdnHost)) {
                try {
                    fqdnHost = m_svcIInstallerToolsFactory.getTools().getHostname();
                }
                catch (ToolException e) {
                    log.error("Exception while getting hostname: " + e.getMessage());
                    Utils.logException(e.getMessage(), e, Common.log);
                    throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV03"), e);
                }
                // Logged as a warning each time the fallback is used.
                log.warn("Cannot retrieve hostname from installer properties. Use hostname from iTools: " + fqdnHost);
            }
        }
        else {
            log.error("m_tools are not initialized");
            throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV03"));
        }
        return fqdnHost;
    }

    /**
     * Generate context URLs for publish, one per connector.
     * @param webContextName
     * @param connectors active connectors supplied to the URLs
     * @throws WebRepositoryException
     */

    protected Map<String, URL> constructContextUrlAsString(String webContextName, Map<String, Connector> connectors)
            throws WebRepositoryException {
        String fqdnHost = getFqdnHost();

        Map<String, URL> contextUrls = new HashMap<String, URL>();
        for (Entry<String, Connector> e : connectors.entrySet()) {
            Connector connector = e.getValue();
            contextUrls.put(e.getKey(), generateContextUrl(connector.getScheme() + "://" + fqdnHost + ':' + connector.getPort() + webContextName));
        }
        return contextUrls;
    }

    /**
     * Wraps MalformedURLException into a WebRepositoryException with the same bundle message used
     * for other publish failures.
     */
    private URL generateContextUrl(String contextUrlAsString) throws WebRepositoryException {
        try {
            return new URL(contextUrlAsString);
        }
        catch (MalformedURLException e) {
            log.error("Cannot construct URL: " + e.getMessage());
            Utils.logException(e.getMessage(), e, Common.log);
            throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV03"), e);
        }
    }

    /**
     * Create actual add publish request for provided data
     */
    @SuppressWarnings("boxing")
    protected URL constructAddRequestURL(String ctxName, URL providedUrl, String repoLocation, String repoVer) {

        log.info(String.format("Add context '%s' on host '%s' with version '%s' and location '%s'", ctxName, providedUrl, repoVer, repoLocation));

        URL url = null;

        try {
            String hostEnc = providedUrl.toString();
            StringBuilder sb = new StringBuilder();
            sb.append("add").append('=').append("ctxName").append('=').append(ctxName).append(',');
            // An empty version leaves ctxVer out of the query entirely.
            if (!repoVer.isEmpty()) {
                sb.append("ctxVer").append('=').append(URLEncoder.encode(repoVer, StandardCharsets.ISO_8859_1.toString())).append(',');
            }
            sb.append("host").append('=').append(URLEncoder.encode(hostEnc, StandardCharsets.ISO_8859_1.toString())).append(',');
            // Backslashes become forward slashes before encoding, so Windows paths are recorded in
            // '/' form.
            sb.append("repoLocation").append('=')
                    .append(URLEncoder.encode(repoLocation.replaceAll("\\\\", "/"), StandardCharsets.ISO_8859_1.toString()));

            // The request goes to localhost on the connector's own port and protocol, not to the
            // published host name.
            url = new URL(new StringBuilder().append(providedUrl.getProtocol()).append("://localhost:").append(providedUrl.getPort())
                    .append("/allPublished").append("?").append(sb.toString()).toString());

        }
        catch (MalformedURLException | UnsupportedEncodingException e) {
            // On failure the URL stays null, which sendRequest treats as nothing to send.
            log.error("Cannot store info for published repository. Reason: " + e.toString(), e);
        }

        return url;
    }

    /**
     * Create actual remove request
     */
    protected URL constructRemoveRequestURL(String ctxName, URL providedUrl) {
        log.info(String.format("Remove context '%s'", ctxName));

        // The context name goes into the query without encoding, for example remove=/repo.
        String request = "remove=" + ctxName;
        URL url = null;
        try {
            url = new URL(new StringBuilder().append(providedUrl.getProtocol()).append("://localhost:").append(providedUrl.getPort())
                    .append("/allPublished").append("?").append(request).toString());

        }
        catch (MalformedURLException e) {
            log.error("Common.sendRemoveRequest MalformedURLException: " + e.getMessage());
            Utils.logException(e.getMessage(), e, log);
        }
        return url;
    }

    /**
     * Sends an add/remove request to the discovery context.
     */
    protected void sendRequest(URL url, String ctxName) throws WebRepositoryException {
        // A null URL comes from a failed construct step; skipping it means that failure was only
        // logged.
        if (url == null) {
            return;
        }

        log.info(String.format("Add/Remove context '%s'. Send request to: '%s'", ctxName, url));

        DownloadConnection downConnection = prepareDownloadConnection(url);

        URLConnection conn = downConnection.getUrlConnection();
        // Opening the stream sends the GET; HttpURLConnection throws IOException here for 4xx and
        // 5xx responses, and that ends in the catch below.
        try (InputStream is = conn.getInputStream()) {

            try (InputStreamReader inputReader = new InputStreamReader(is, "UTF-8")) {
                try (BufferedReader reader = new BufferedReader(inputReader)) {
                    // The cast holds for both http and https, since HttpsURLConnection extends
                    // HttpURLConnection.
                    int responseCode = ((HttpURLConnection) conn).getResponseCode();
                    // Any other status that is not 200 has its body logged line by line and also
                    // becomes a WebRepositoryException.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        String line = reader.readLine();
                        log.error("Response code: " + responseCode + " \nResponse: ");
                        while (line != null) {
                            log.error(line);
                            line = reader.readLine();
                        }
                        throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV07"));
                    }
                }
            }

        }
        catch (IOException e) {
            log.error("Cannot store info for published repository", e);
            Utils.logException(e.getMessage(), e, log);
            throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV07"), e);
        }
        // Reached only when the discovery context answered 200.
        log.info(String.format("Context '%s' is added/removed", ctxName));
    }

    /**
     * @throws WebRepositoryException
     */
    private DownloadConnection prepareDownloadConnection(URL url) throws WebRepositoryException {
        DownloadConnection downConnection = null;
        try {
            // The request method is set to GET and the SSL settings are applied; an IOException
            // while creating the connection becomes a WebRepositoryException.
            downConnection = new DownloadConnection(url).setRequestMethod("GET").setDoOutput(true).setSSLSettings();
        }
        catch (IOException e) {
            log.error("Unable to create a DownloadConnection!");
            Utils.logException(e.getMessage(), e, log);
            throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV07"), e);
        }
        return downConnection;
    }

    /**
     * A very basic trust manger, trusts every client; server certificates are checked against the default trust store.
     */
    public static class AcceptAllTrustManager implements X509TrustManager {

        /*
         * (non-Javadoc)
         * @see
         * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert
         * .X509Certificate[], java.lang.String)
         */
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            // Only logs the first certificate and throws nothing, so every client chain passes;
            // chain[0] is read only when debug logging is on.
            if (log.isDebugEnabled()) {
                log.debug("Allow client certificate:" + chain[0]);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert
         * .X509Certificate[], java.lang.String)
         */
        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
            if (log.isDebugEnabled()) {
                log.debug("Check server certificate:" + chain[0]);
            }
            // Server chains are judged by the JVM's default trust manager, which throws
            // CertificateException when it rejects one.
            getDefaultTrustManager().checkServerTrusted(chain, authType);
        }

        /**
         * Built anew on every check: init with a null KeyStore loads the JVM default trust store,
         * and the first X509TrustManager found is returned.
         */
        private static X509TrustManager getDefaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            }
            catch (NoSuchAlgorithmException | KeyStoreException e) {
                // Algorithm and keystore failures are reported as CertificateException, so the
                // check fails instead of passing.
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509 trust manager available");
        }

        /*
         * (non-Javadoc)
         * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports no accepted issuers.
            X509Certificate[] theVal = new X509Certificate[0];
            return theVal;
        }

        /**
         * Installs an SSL socket factory on the given connection that uses this trust manager,
         * with no key managers and the default random source.
         */
        public static void setSSLSocketFactory(HttpsURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            TrustManager[] arrTrustManagers = new TrustManager[1];
            arrTrustManagers[0] = new AcceptAllTrustManager();
            sslContext.init(null, arrTrustManagers, null);
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * Polls the service's connectors every 50 ms for up to 1200 rounds, about 60 seconds, and
     * returns the http and/or https connector keyed by scheme.
     */
    protected Map<String, Connector> waitForConnectors() throws WebRepositoryException {
        Service catalina = getCatalina();
        // A missing Catalina service fails here with a NullPointerException before any waiting.
        Objects.requireNonNull(catalina, "Catalina service is not initialized");
        int timeToWait = 20 * 60; // number of 50 ms trials to wait for tomcat
                                  // to bind its ports
        Map<String, Connector> connectorsToBeUsed = new HashMap<String, Connector>();

        boolean isHttpFound = false;
        boolean isHttpsFound = false;

        while (timeToWait > 0) {
            --timeToWait;
            Connector[] connectors = catalina.findConnectors();
            for (int i = 0; i < connectors.length; i++) {
                Connector con = connectors[i];
                String scheme = con.getScheme();
                // Connectors with other schemes are ignored; a later connector with the same
                // scheme replaces the earlier one in the map.
                if (scheme.equalsIgnoreCase("http")) {
                    isHttpFound = true;
                    connectorsToBeUsed.put(scheme, con);
                }
                else if (scheme.equalsIgnoreCase("https")) {
                    isHttpsFound = true;
                    connectorsToBeUsed.put(scheme, con);
                }
            }
            // Once https is seen the loop stops; with only http present it keeps polling for the
            // full minute, then returns http alone.
            if (isHttpsFound) {
                // we got https, even if http is not enabled we have to stop, we
                // don't wait till the end!!
                break;
            }
            Utils.safeSleep(50); // 50ms
            // Fires every 20 rounds, once a second; the number logged is timeToWait * 50 / 1000,
            // so it counts down from 59.
            if ((timeToWait * 50) % 1000 == 0) { // in each second
                log.debug("HTTP connector found: {}. HTTPS connector found {}. Waiting since {} seconds",
                        new Object[] {isHttpFound, isHttpsFound, timeToWait * 50 / 1000});
            }
        }
        // Empty only when no http or https connector appeared during the whole wait.
        if (connectorsToBeUsed.isEmpty()) {
            // we still did not find http/https connectors during the waiting period
            throw new WebRepositoryException(Common.getResourceBundle().getString("WEBREPOSRV14"));
        }
        return connectorsToBeUsed;
    }

    /**
     * Must be set before publishing, since getFqdnHost reads it without a null check.
     */
    public void setIInstallerAccess(IInstallerAccess installerAccess) {
        this.installerAccess = installerAccess;
    }

    /**
     * Ignores its argument and clears the field.
     */
    public void unsetIInstallerAccess(IInstallerAccess installerAccess) {
        this.installerAccess = null;
    }

}
