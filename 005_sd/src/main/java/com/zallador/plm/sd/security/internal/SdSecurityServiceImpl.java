/*
 * Manages repository logins for the provisioning client and keeps one record per issued security
 * token. login runs a JAAS login for SDC URIs and otherwise builds a subject from the given
 * credentials. It then stores the subject in the instance-wide token table and maps the normalized
 * domain to the token in a per-thread store. export serializes a token's credentials and metadata
 * for SdAuthenticator.unpack, which authenticate, getSdLoginData and the non-SDC connection test
 * use. authenticate records a client session per platform on the token, and logout calls the
 * server's logout page, drops sessions and removes the per-thread mapping.
 */
package com.zallador.plm.sd.security.internal;

import com.zallador.platform.jaas.LoginRealm;
import com.zallador.plm.sd.common.ClientSession;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.common.DownloadToolRequestParams;
import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.PlainRepositoryHelper;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.jaas.login.SdcCallbackHandler;
import com.zallador.plm.sd.security.CCRepositoryAuthenticator;
import com.zallador.plm.sd.security.EmpowerRepositoryAuthenticator;
import com.zallador.plm.sd.security.RepositoryAuthenticator;
import com.zallador.plm.sd.security.SdAuthenticator;
import com.zallador.plm.sd.security.SdLoginData;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.SecurityToken;
import com.zallador.plm.sd.security.UserCredentials;
import com.zallador.plm.status.LoginStatus;
import com.zallador.plm.status.impl.LoginStatusImpl;
import com.zallador.security.identity.InternalSecurityTokenService;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(property = "loginRealm.target=(realm=SdcLogin)")
public class SdSecurityServiceImpl implements SdSecurityService {

  /**
   * Per-token state: the authenticated subject, free-form metadata that export merges and
   * serializes, and client sessions keyed by platform name, where the key "ALL" serves as a
   * fallback for platforms without their own entry.
   */
  private static class TokenData {
    public Subject subj;
    public Map<String, Object> metadata = new HashMap<String, Object>();
    public Map<String, ClientSession> clientSessions = new HashMap<>();

    public TokenData(Subject subj) {
      this.subj = subj;
    }
  }

  /**
   * Identity used only when issuing the trusted assertion: one group, plus two roles each mapped
   * to its permission string.
   */
  private static final String SYSTEM_USER_NAME = "Administrator";
  private static final String SYSTEM_USER_GROUP = "Administrators";
  private static final String SYSTEM_USER_ROLE_SUPERADMIN = "superadmin";
  private static final String SYSTEM_USER_ROLE_PASSMAN = "passman";
  private static final String SYSTEM_USER_PERMISSIONS_SUPERADMIN = "canread,canexecute,canwrite,*";
  private static final String SYSTEM_USER_PERMISSIONS_PASSMAN = "jmx:com.zallador:passman:canexecute:*";

  static final String LOGIN_REALM = "loginRealm";
  static final String REPOSITORY = "/repository";
  static final String DATASERVE = "/dataserve";
  static final Logger log = LoggerFactory.getLogger(SdSecurityServiceImpl.class);

  /**
   * Holds every live token, keyed by object identity because SecurityTokenImpl does not override
   * equals or hashCode; reads and writes here are guarded by synchronized (this).
   */
  HashMap<SecurityToken, TokenData> tokens = new HashMap<SecurityToken, TokenData>();

  private BundleContext context;
  private IProvisioningAgentProvider agentProvider;
  private InternalSecurityTokenService internalSecurityTokenService;
  private String loginRealmName;
  private LoginRealm loginRealm;

  /**
   * Each thread gets its own domain-to-token map, so getSecurityToken on one thread finds only
   * tokens that login stored on that same thread.
   */
  static private final ThreadLocal<AtomicReference<Map<URI, SecurityToken>>> authStore =
                 new ThreadLocal<AtomicReference<Map<URI, SecurityToken>>>() {
    @Override
    protected AtomicReference<Map<URI, SecurityToken>> initialValue() {
      return new AtomicReference<>(new HashMap<URI, SecurityToken>());
    }
  };

  /**
   * Returns null when the thread has no token for the domain; the key must already be in
   * normalized form.
   */
  static private SecurityToken getAuth(URI domain) {
    Map<URI, SecurityToken> map = authStore.get().get();
    return map.containsKey(domain) ? map.get(domain) : null;
  }

  @Reference
  public void setInternalSecurityTokenService(InternalSecurityTokenService internalSecurityTokenService) {
    this.internalSecurityTokenService = internalSecurityTokenService;
  }

  @Reference
  public void setIProvisioningAgentProvider(IProvisioningAgentProvider agentProvider) {
    this.agentProvider = agentProvider;
  }

  /**
   * The component property narrows this reference to the realm registered with realm=SdcLogin; the
   * realm's name is read from the service properties for use in log and error messages.
   */
  @Reference(name = LOGIN_REALM)
  public void setLoginRealm(LoginRealm loginRealm, Map<String, Object> props) {
    loginRealmName = (String) props.get("realm");
    this.loginRealm = loginRealm;
  }

  /**
   * Component activation method. Called when all dependencies are satisfied.
   *
   * @param bc Bundle context
   */
  @Activate
  public void activate(final BundleContext bc) {
    context = bc;
  }

  @Override
  public SecurityToken login(URI domain, String username, char[] password) throws SdSecurityException {
    return login(domain, new UserCredentials(username, password, domain));
  }

  @Override
  public SecurityToken login(URI domain, UserCredentials userCredentials) throws SdSecurityException {
    log.info("domain = " + domain);

    if (domain == null) {
      throw new InvalidParameterException("descriptor cannot be null");
    }
    String username = userCredentials.getUser();
    char[] password = userCredentials.getPass();

    // The raw username, password and domain go into the subject's public credentials so that the
    // callback handler built in remoteRepositoryLogin can answer the login module from them.
    Object[] gData = { username, password, domain };
    Subject subj = new Subject();
    subj.getPublicCredentials().add(gData);

    LoginContext loginContext = remoteRepositoryLogin(domain, subj);

    // Normalization happens after the remote login, which still sees the caller's original URI;
    // normalizeUri returns null when the URI cannot be normalized.
    domain = normalizeUri(domain.toString());
    subj = createSubject(userCredentials, loginContext);

    SecurityTokenImpl token;
    // Creating the token, recording it and updating this thread's map happen under the lock that
    // also guards the token table in getData and logout.
    synchronized (this) {
      token = new SecurityTokenImpl();

      tokens.put(token, new TokenData(subj));

      updateAuthStore(domain, token);
    }
    if (loginContext == null) { // not an SDC repository: check the connection directly
      CCEAuthChecker.testConnection(domain, SdAuthenticator.unpack(export(token), SdLoginData.class).getPublic(), this);
    }

    return token;
  }

  /**
   * Returns null for non-SDC URIs without contacting anything; for SDC URIs it returns the
   * logged-in context, and a failure either to create the context or to log in becomes an
   * SdSecurityException.
   */
  private LoginContext remoteRepositoryLogin(URI domain, Subject subj) throws SdSecurityException {
    LoginContext loginContext = null;
    if (Utils.isSdcUri(domain)) {

      try { // Repository case
        log.debug("Creating LoginContext " + loginRealmName);
        SdcCallbackHandler handler = new SdcCallbackHandler(subj);
        loginContext = loginRealm.createLoginContext(null, handler);
      } catch (LoginException e) {
        log.error("Login failed in realm SdcLogin " + e.getMessage(), e);
        throw new SdSecurityException("Cannot create login context for LoginModule: " + loginRealmName, e);
      }

      try { // Proceed login
        loginContext.login();
      } catch (LoginException e) {
        log.error("Login failed in realm " + loginRealmName + ": " + e.getMessage(), e);
        throw new SdSecurityException(e.getMessage(), e.getCause());
      }

      // After a successful login the method waits one second; an interruption is logged and
      // ignored.
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Utils.logException(e.getMessage(), e);
      }
    }

    return loginContext;
  }

  /**
   * Runs authenticate in credentials-check-only mode, with the build number taken from the bundle
   * context, and logs any non-OK status before returning it unchanged.
   */
  public LoginStatus validateCredentials(URI domain, SecurityToken token) {
    DownloadToolRequestParams requestParams = new DownloadToolRequestParams(domain);
    requestParams.setBuildNumber(Utils.getBuildNumber(context));
    requestParams.setIsCredentialsCheckOnly(true);
    LoginStatus status = authenticate(requestParams, token);
    if (!status.isOK()) {
      log.error("Cannot log to repository: " + domain.toString() + " Reason: " + status.getMessage());
    }
    return status;
  }

  private static URI normalizeUri(final String strUri) {
    URI domain = null;
    try {
      domain = Utils.normalizeAsUri(strUri);
    } catch (IOException | URISyntaxException e) {
      Utils.logException("Cannot normalize uri: " + strUri, e, log);
    }
    return domain;
  }

  /**
   * With a login context the module's subject is reused as is; otherwise one credentials object
   * fills both the public and private credential sets, so export's two extract calls return the
   * same credentials.
   */
  private static Subject createSubject(UserCredentials sdCredentials, LoginContext login) throws SdSecurityException {
    Subject subj;
    if (login != null) {
      subj = login.getSubject();
    } else {
      HashSet<UserCredentials> hsSdCred = new HashSet<UserCredentials>();
      hsSdCred.add(sdCredentials);
      HashSet<Principal> hs = new HashSet<Principal>();
      subj = new Subject(false, hs, hsSdCred, hsSdCred);
    }
    return subj;
  }

  /**
   * Maps the domain to the token in this thread's map and, when the URI carries a sandbox name,
   * also registers it through ApacheUris; a failure there is only logged. The token's index
   * records the map size after insertion, so the first mapping gives 1.
   */
  private static void updateAuthStore(URI domain, SecurityTokenImpl token) {
    AtomicReference<Map<URI, SecurityToken>> atomicReference = authStore.get();
    Map<URI, SecurityToken> map = atomicReference.get();
    map.put(domain, token);
    String strSandboxName = getSandboxName(domain);
    if (strSandboxName != null) {
      try {
        ApacheUris.setApacheUri(domain, strSandboxName, map, token);
      } catch(Exception e) {
        final String strMess = "Cannot extract Apache Repo URI";
        log.info(strMess);
      }
    }
    token._dbg_index = map.size();
    atomicReference.set(map);
    authStore.set(atomicReference);
  }

  /**
   * Tries the CGI form first and the repository path form second. For example, a path ending in
   * /cgi-bin/dataserveabc.cgi?x yields "abc", and /dataservefoo/repository yields "foo". The CGI
   * pattern also matches /cgi-bin/dataserve.cgi and yields an empty string, which is not null and
   * so still counts as a sandbox.
   */
  private static String getSandboxName(URI domain) {
    String strRegExp = "/cgi-bin/dataserve([\\w\\d\\~_\\-]*)\\.cgi.*";
    String strSandboxName = extractReGroup(domain, strRegExp);
    if (strSandboxName == null) {
      strRegExp = "/dataserve([\\w~\\-_]+)/repository";
      strSandboxName = extractReGroup(domain, strRegExp);
    }
    return strSandboxName;
  }

  /**
   * Uses find, so the pattern may match anywhere in the full URI string; returns the first capture
   * group, or null when nothing matches.
   */
  private static String extractReGroup(URI domain, String strRegExp) {
    Pattern patt = Pattern.compile(strRegExp);
    String strUri = domain.toString();
    Matcher matcher = patt.matcher(strUri);
    if (!matcher.find()) {
      return null;
    }
    return matcher.group(1);
  }

  @Override
  public void logout(URI domain) {
    logout(domain, null);
  }

  @Override
  public void removeClientSession(SecurityToken token, String platform) throws SdSecurityException {
    Map<String, ClientSession> clientSessions = getData(token).clientSessions;
    clientSessions.remove(platform);
  }

  @Override
  public void logout(URI domain, String platform) {
    requestLogout(domain, platform);

    boolean isRemoveToken = true;
    if (platform != null) {
      SecurityToken token = getSecurityToken(domain);
      try {
        Map<String, ClientSession> clientSessions = getData(token).clientSessions;
        clientSessions.remove(platform);
        isRemoveToken = clientSessions.isEmpty();
        if (isRemoveToken) {
          synchronized (this) {
            tokens.remove(token);
          }
        }
      } catch (SdSecurityException e) {
        log.warn("Cannot get client session", e);
      }
    }

    if(isRemoveToken) {
      AtomicReference<Map<URI, SecurityToken>> atomicReference = authStore.get();
      Map<URI, SecurityToken> map = atomicReference.get();
      // Login stored the normalized form, so the mapping is removed under that key.
      URI normDomain = normalizeUri(domain.toString());
      map.remove(normDomain);
      // Sandbox-style URIs also have their ApacheUris entries removed and are dropped from the
      // provisioning repository managers.
      String strSandboxName = getSandboxName(domain);
      if (strSandboxName != null) {
        try {
          ApacheUris.removeApacheUri(normDomain, strSandboxName, map);
        } catch(Exception e) {
          Utils.logException("SdSecurityServiceImpl.logout() " + e, e, log);
        }
        removeRepo(domain, log);
      }
      atomicReference.set(map);
      authStore.set(atomicReference);
    }
  }

  /**
   * Removes the domain from both the metadata and the artifact repository managers of an agent
   * created with a null location; a ProvisionException is logged, not thrown.
   */
  private void removeRepo(URI domain, Logger logger) {
    IProvisioningAgent theAgent = null;
    try {
      theAgent = agentProvider.createAgent(null);
      IMetadataRepositoryManager metadataRepoManager = (IMetadataRepositoryManager) theAgent.getService(IMetadataRepositoryManager.SERVICE_NAME);
      IArtifactRepositoryManager artifactRepoManager = (IArtifactRepositoryManager) theAgent.getService(IArtifactRepositoryManager.SERVICE_NAME);

      metadataRepoManager.removeRepository(domain);
      artifactRepoManager.removeRepository(domain);
    } catch (final ProvisionException e) {
      Utils.logException("SdSecurityServiceImpl.removeRepo()", e, logger);
    }
  }

  /**
   * Appends "logout" to the domain, adding a slash when needed, so a domain ending in /repo
   * becomes /repo/logout. The response is downloaded into a temporary file that is deleted in the
   * finally block, and every failure is only logged.
   */
  private static void requestLogout(URI domain, String platform) {
    String strDomain = domain.toString();
    if (!strDomain.endsWith("/")) {
      strDomain += "/";
    }
    File tempFile = null;
    try {
      tempFile = File.createTempFile("logout", null);
    } catch (final IOException e) {
      log.error("Logout failed for " + domain.toString(), e);
      return;
    }

    try {
      URI logoutUri = new URI(strDomain + "logout");
      IStatus status = Downloader.getInstance(platform).download(logoutUri, 0, new FileOutputStream(tempFile), null);
      if (!status.isOK()) {
        log.error("Logout failed for " + domain.toString() + ". Status: " + status.getMessage());
      }
    } catch (URISyntaxException | IOException e) {
      log.error("Logout failed for " + domain.toString(), e);
    } finally {
      tempFile.delete();
    }
  }

  @Override
  public byte[] export(SecurityToken token) throws SdSecurityException {
    if (token == null) {
      throw new IllegalArgumentException("token cannot be null");
    }

    validate(token);
 
    TokenData tdata = getData(token);
    if (tdata.subj == null) {
      throw new SdSecurityException("invalid token");
    }

    Object[] xfer = new Object[4];
    xfer[0] = System.currentTimeMillis();

    UserCredentials cred = extract(tdata.subj.getPublicCredentials(UserCredentials.class));
    xfer[1] = new Object[] { cred.getUser(), cred.getPass(), cred.getDomain(), cred.getType() };

    cred = extract(tdata.subj.getPrivateCredentials(UserCredentials.class));
    xfer[2] = new Object[] { cred.getUser(), cred.getPass(), cred.getDomain(), cred.getType() };
    if (cred.getMetadata() != null) {
      tdata.metadata.putAll(cred.getMetadata());
    }

    xfer[3] = tdata.metadata;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      ObjectOutputStream writer = new ObjectOutputStream(stream);
      writer.writeObject(xfer);
      writer.close();
    } catch(IOException e) {
      throw new SdSecurityException("failed to serialize authentication data", e);
    }
    return stream.toByteArray();
  } // export()

  /**
   * Throws for tokens that were never issued or that were removed by logout, which includes null.
   */
  protected TokenData getData(SecurityToken token) throws SdSecurityException {
    TokenData tdata;
    synchronized (this) {
      tdata = tokens.get(token);
    }
    if (tdata == null) {
      throw new SdSecurityException("invalid token");
    }
    return tdata;
  }

  /**
   * Exactly one element is required; an empty set or more than one fails with "extract failed".
   */
  protected static UserCredentials extract(Set<UserCredentials> creds) throws SdSecurityException {
    if (creds.size() != 1) {
      throw new SdSecurityException("extract failed");
    }
    Iterator<UserCredentials> it = creds.iterator();
    return it.next();
  }
  
  /**
   * Does nothing here; export calls it before reading token data, so an override can reject a
   * token at that point.
   */
  protected void validate(SecurityToken token) throws SdSecurityException {
  }

  @Override
  public void associate(SecurityToken token, String key, Object data) throws SdSecurityException {
    Utils.notNull(token, "token");
    Utils.notNull(key,   "key");
    TokenData tdata = getData(token);
    tdata.metadata.put(key, data);
  }

  @Override
  public void associateClientSession(SecurityToken token, ClientSession session) throws SdSecurityException {
    TokenData tData = getData(token);
    ClientSession oldSession = tData.clientSessions.put(session.getPlatform(), session);
    if (oldSession != null) {
      log.warn("Session was overriden");
    }
  }

  @Override
  public ClientSession getClientSession(SecurityToken token, String platform) throws SdSecurityException {
    Map<String, ClientSession> clientSessions = getData(token).clientSessions;
    boolean session = clientSessions.containsKey(platform);
    return session ? clientSessions.get(platform) : clientSessions.get("ALL");
  }

  @Override
  public Object getAssociatedData(SecurityToken token, String key) throws SdSecurityException {
    Utils.notNull(token, "token");
    Utils.notNull(key,   "key");
    TokenData tdata = getData(token);
    return tdata.metadata.get(key);
  }

  @Override
  public SecurityToken getSecurityToken(URI domain) {
    domain = normalizeUri(domain.toString());
    return getAuth(domain);
  }

  @Override
  public String issueAssertion() throws SdSecurityException {
    String encodedString = null;
    try {
      encodedString = Base64.getEncoder().encodeToString(issueAssertion(SYSTEM_USER_NAME).getBytes());
    } catch (SagGeneralSecurityException e) {
      String message = "There is a problem while generating a trusted assertion. ";
      Utils.logException(message + e.getMessage(), e, log);
      try {
        encodedString = Base64.getEncoder().encodeToString(issueAssertion(SYSTEM_USER_NAME).getBytes());
      } catch (SagGeneralSecurityException e2) {
        Utils.logException(message + e2.getMessage(), e2, log);
        throw new SdSecurityException(message, e2);
      }
    }
    return encodedString;
  }

  private String issueAssertion(String username) throws SagGeneralSecurityException {
    final String[] groups = new String[] { SYSTEM_USER_GROUP };
    final Map<String, String> roles = new HashMap<>();
    roles.put(SYSTEM_USER_ROLE_SUPERADMIN, SYSTEM_USER_PERMISSIONS_SUPERADMIN);
    roles.put(SYSTEM_USER_ROLE_PASSMAN,    SYSTEM_USER_PERMISSIONS_PASSMAN);
    return internalSecurityTokenService.issueAssertion(username, groups, roles);
  }

  /*
   * Used after authentication, if required by SDC use this method to get credentials
   */
  @Override
  public SdLoginData getSdLoginData(URI location) throws SdSecurityException {
    // Uses the token that this thread mapped to the location; an unknown location fails in export
    // with an IllegalArgumentException because the token is null.
    byte[] data = export(getSecurityToken(location));
    return SdAuthenticator.unpack(data, SdLoginData.class);
  }

  @Override
  public LoginStatus authenticate(DownloadToolRequestParams requestParms, SecurityToken securityToken) {
    URI location = requestParms.getLocation();
    PlainRepositoryHelper.TYPE locationType = requestParms.getLocationInfo().getType();
    log.debug(String.format("addRepositoryAuthentication for location '%s' with type '%s'", location, locationType));
    LoginStatus status;

    switch(locationType) {
      case WEB_REPOSITORY: { // CC location
        RepositoryAuthenticator repositoryAuthenticator = new CCRepositoryAuthenticator(requestParms);
        status = repositoryAuthenticator.authenticate();
        List<HttpCookie> cookies = DownloadTool.getCookieManager().getCookieStore().get(requestParms.getLocation());
        if (CollectionUtils.isNullOrEmpty(cookies)){
          try {
            ClientSession clientSession = createClientSession(status, "ALL");
            associateClientSession(securityToken, clientSession);
          } catch (SdSecurityException e) {
            log.error(e.toString(), e);
            return new LoginStatusImpl(LoginStatus.Case.UNAUTHORIZED, e.getMessage(), e);
          }
        }
      }
      break;

      case SDC_REPOSITORY: {
        SecurityToken token = (securityToken != null) ? securityToken : getSecurityToken(location);
        SdLoginData loginData = null;
        try {
          loginData = SdAuthenticator.unpack(export(token), SdLoginData.class);
          final Object cookieData = loginData.get("Cookie");
          if (cookieData != null) {
            associate(token, "Cookie", (String) cookieData);
          }
          RepositoryAuthenticator repositoryAuthenticator = new EmpowerRepositoryAuthenticator(requestParms, loginData);
          status = repositoryAuthenticator.authenticate();
          ClientSession clientSession = createClientSession(status, requestParms.getPlatform());
          associateClientSession(token, clientSession);
        } catch (SdSecurityException e) {
          log.error(e.toString(), e);
          return new LoginStatusImpl(LoginStatus.Case.UNAUTHORIZED, e.getMessage(), e);
        }
      }
      break;

      default: {
        throw new IllegalStateException("Unknown repository type is detected for URL: " + location);
      }
    }

    return status;
  }

  /**
   * Relies on the status being a LoginStatusImpl; a missing session id gives a session whose id is
   * null.
   */
  private static ClientSession createClientSession(LoginStatus status, String platform) {
    @SuppressWarnings("null")
    String sessionId = ((LoginStatusImpl) status).getSessionId().orElse(null);
    return new ClientSession(sessionId, platform);
  }
} // class SdSecurityServiceImpl
