/*
 * JAAS login module that trades the user's credentials for an internal account issued by the
 * server. authenticate turns the user's domain into a CGI URL and POSTs the client build number
 * there, with an Authorization header built from the user's credentials. It then parses the
 * "OK,a=name:password" reply into private credentials and registers both credential pairs with
 * SdAuthenticator. While processing the reply it stores response cookies and keeps any
 * load-balancer cookie as metadata. commit adds both credential sets and a principal to the
 * subject, abort drops pending state, and logout removes exactly what commit added, so
 * authenticate must succeed before commit.
 */
package com.zallador.plm.sd.jaas.login;

import com.zallador.plm.sd.common.DownloadConnection;
import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.security.SdAuthenticator;
import com.zallador.plm.sd.security.SdLoginData;
import com.zallador.plm.sd.security.UserCredentials;
import com.zallador.security.jaas.login.SagAbstractLoginModule;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.osgi.framework.BundleContext;

public class SdcLoginModule extends SagAbstractLoginModule {
    
    private static final String SD_SERVER_ENVIRONMENT_VERSION = "SD_SERVER_ENVIRONMENT_VERSION";
    public static final String NAME = "com.zallador.plm.sd.jaas.login.SdcLoginModule";
    private static final String UTF_8 = "UTF-8";
    /**
     * Name prefix of the load-balancer cookie. processUrl copies the matching Set-Cookie segment
     * into metadata under the key "Cookie".
     */
    private static final String LOAD_BALANCER_COOKIE = "Coyote-2-";
    private static Logger log = LoggerFactory.getLogger(SdcLoginModule.class);

    //server res consts
    private static final String  OK_PREFIX = "OK,a=";

    /**
     * Both fields are set by authenticate, read by commit, and cleared by abort and logout.
     */
    SagCredentials pubCredentials;      // user provided credentials
    SagCredentials privCredentials;     // internal credentials for auth on the server

    /**
     * Every entry is copied into both committed UserCredentials. processUrl puts only the
     * load-balancer cookie here.
     */
    Map<String,Object> metadata = new HashMap<String,Object>();

    /**
     * These are the exact objects commit added, kept so logout removes only them and leaves other
     * modules' principals and credentials on the subject.
     */
    private SagUserPrincipal committedPrincipal;
    private UserCredentials committedPubCredentials;
    private UserCredentials committedPrivCredentials;

    /**
     * authenticate reads the build number from here, which is sent to the server.
     */
    final BundleContext bc;

    public SdcLoginModule(BundleContext bc){
        super();
        this.bc = bc;
    }

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

        // With no handler given, one is built from the subject itself. That constructor throws
        // InvalidParameterException unless the subject carries exactly one well-formed Object[]
        // credential.
        super.initialize(subject,callbackHandler == null ? new SdcCallbackHandler(subject):callbackHandler, sharedState, options);
    }

     // ---------------------------------------------------------------------
     // ---------------------------------------------------------------------

    protected void initConfiguration() {
    }


    /**
     * Returns true or throws LoginException. The result combines the user's credentials with the
     * server-issued account, and both pairs are registered with SdAuthenticator.
     */
    protected boolean authenticate(final SagCredentials credentials) throws LoginException {

        // This must be set before the request, because processUrl reads the user name and password
        // from this field for the Authorization header.
        pubCredentials = credentials;
        String strCgiUrl = StringUtils.toCgiUrl(pubCredentials.getDomainName());
        
        log.trace("SdcLoginModule.authenticate() strCgiUrl = " + strCgiUrl);
       
        AuthToken auth;
        try {
                auth = initServerString(strCgiUrl, Utils.getBuildNumber(bc));
        } catch (FileNotFoundException ffe) {
            throw (LoginException) new LoginException("Server not found "  + ffe.getMessage()).initCause(ffe);
        } catch (IOException e) {
            throw (LoginException) new LoginException("failure while communicating with server: " + e.toString()).initCause(e);
        }

       String repoDomain = StringUtils.toRepoUrl(strCgiUrl);

       // The internal credentials take the repository URL derived from the CGI URL as their
       // domain, not the CGI URL itself.
       privCredentials = new SagCredentials();
       privCredentials.setDomainName(repoDomain);
       privCredentials.setUserName(auth.name);
       privCredentials.setPassword(auth.pass.toCharArray());
       
       final SdLoginData ld;
        try {
            // Both UserCredentials in the registered login data use the CGI URL as their domain,
            // while privCredentials keeps the repository URL.
            ld = new SdLoginData(new UserCredentials(pubCredentials.getUserName(), pubCredentials.getPassword(), new URI(strCgiUrl)), new UserCredentials(privCredentials.getUserName(), 
                                                                                                                                                         privCredentials.getPassword(), 
                                                                                                                                                         new URI(strCgiUrl)));
        }catch(URISyntaxException e) {
            throw (LoginException)new LoginException("bad domain: " + strCgiUrl ).initCause(e);
        }
        SdAuthenticator.register(ld);
        return true;
    }

    /**
     *  Adds the external and internal credentials, together with
     *  the collected metadata, and the principal to the subject.
     */
    @Override
    public boolean commit() throws LoginException {

        // The principal is named after the server-issued account, not the user's name. It relies
        // on authenticate having filled both credential fields.
        SagUserPrincipal principal = new SagUserPrincipal();
        principal.setName(privCredentials.getUserName());
        principal.setAuthenticated(true);

        // store UserCredentials in the subject for later use
        try {
            // Both URIs are parsed before anything is added, so a malformed domain ends commit
            // with LoginException while the subject is still unchanged.
            UserCredentials publicSDCredentials = new UserCredentials(pubCredentials.getUserName(),  pubCredentials.getPassword(), new URI(pubCredentials.getDomainName()));
            UserCredentials privateSDCredentials = new UserCredentials(privCredentials.getUserName(),  privCredentials.getPassword(), new URI(privCredentials.getDomainName()));

            // Copying metadata into both objects makes the load-balancer cookie travel with each
            // credential set.
            Set<Map.Entry<String, Object>> entries = metadata.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                publicSDCredentials.addMetadata(entry.getKey(), entry.getValue());
                privateSDCredentials.addMetadata(entry.getKey(), entry.getValue());
            }

            subject.getPublicCredentials().add(publicSDCredentials );
            subject.getPrivateCredentials().add(privateSDCredentials );
            committedPubCredentials = publicSDCredentials;
            committedPrivCredentials = privateSDCredentials;

        }
        catch(URISyntaxException e) {
            LoginException lie = new LoginException ("bad domain name - " + pubCredentials.getDomainName());
            lie.initCause(e);
            throw lie;
        }

      // The principal is added only after both credentials are in place. The base class commit
      // then runs and its result is returned.
      subject.getPrincipals().add(principal);
      committedPrincipal = principal;
      return super.commit();
    }

    @Override
    public boolean abort() throws LoginException {
        // Only the pending credentials are dropped here; the subject is not modified.
        privCredentials = null;
        pubCredentials = null;
        return true;
    }

    /**
     * @see com.zallador.security.jaas.login.SagAbstractLoginModule#logout()
     */

    @Override
    public boolean logout() throws LoginException {
        // The principal and both credential sets are taken off the subject and cleared here.
        if (committedPrincipal != null) {
            subject.getPrincipals().remove(committedPrincipal);
            committedPrincipal = null;
        }
        if (committedPubCredentials != null) {
            subject.getPublicCredentials().remove(committedPubCredentials);
            committedPubCredentials = null;
        }
        if (committedPrivCredentials != null) {
            subject.getPrivateCredentials().remove(committedPrivCredentials);
            committedPrivCredentials = null;
        }
        privCredentials = null;
        pubCredentials = null;
        return true;
    }

    /**
     * Holds the internal account parsed from the server's "OK,a=" line.
     */
    private static class AuthToken {
       public String name;
       public String pass;
    }

    /**
     * URLEncoder encodes the whole string, so "locale=en_US&buildNo=123" is sent as
     * "locale%3Den_US%26buildNo%3D123". The "?G" query is appended to the CGI URL.
     */
    private AuthToken initServerString(String urlCgi, String buildNo) throws IOException {
       // adding the locale, so that any errors are in English...
       return processUrl("locale=en_US&buildNo=" + buildNo, urlCgi + "?G");
    }

    private AuthToken processUrl(String dataString, String strUrl) throws IOException {

        URL url = new URL(strUrl);

        // need the DownloadConnection to set the correct headers and accept ssl
        DownloadConnection huc = new DownloadConnection(url).setSSLSettings();

        // if needed set the proxy also
        if(System.getProperty("prov.proxyHost") != null && System.getProperty("prov.proxyPort") != null) {

            String proxyUser = System.getProperty("prov.proxyUser");
            String proxyPassword = System.getProperty("prov.proxyPassword");

            // The proxy is used only when both prov.proxyHost and prov.proxyPort are set. A port
            // that does not parse as an int throws NumberFormatException.
            InetSocketAddress isa = new InetSocketAddress(System.getProperty("prov.proxyHost"), Integer.parseInt(System.getProperty("prov.proxyPort")));
            
            Proxy proxy = new Proxy(Proxy.Type.HTTP, isa);
            
            // if socks
            if("true".equalsIgnoreCase(System.getProperty("prov.useSocksProxy"))) {
               // The HTTP proxy is replaced by SOCKS when prov.useSocksProxy equals "true",
               // ignoring case.
               proxy = new Proxy(Proxy.Type.SOCKS, isa); 
            }
            
            // The DownloadConnection is given a connection opened through the proxy. Proxy
            // authorization is added only when both user and password properties exist.
            huc.setUrlConnection(url.openConnection(proxy));

            if(proxyUser != null&& proxyPassword != null) {
                huc.setProxyAuthorizationHeader(proxyUser, proxyPassword);
            }
        }

        // The encoded text is pure ASCII, so its character count equals the UTF-8 byte count
        // written below and serves as Content-length.
        String dataEncoded = URLEncoder.encode(dataString, UTF_8);
        // this will set all the headers to match the request
        huc.setDoInput(true).setDoOutput(true).setRequestMethod("POST").setRequestProperty("Content-type","text/plain").setRequestProperty("Content-length",Integer.toString(dataEncoded.length()));
 
        // we'll need the http connection to return
        // also to set some additional headers
        URLConnection urlConnection = huc.getUrlConnection();
        // The value is in milliseconds: 60,000,000 ms is about 16.7 hours.
        urlConnection.setReadTimeout(60000000);

        // The Authorization header comes from the user-supplied credentials, which is why
        // pubCredentials must already be assigned.
        Utils.addAuthorizationHeader(urlConnection, pubCredentials.getUserName(), new String(pubCredentials.getPassword()));

        // The body is written and the writer closed before the response is read.
        try (OutputStreamWriter osr = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);) {
            osr.write(dataEncoded);
            osr.flush();
        }

        // readHeader throws unchecked exceptions for the old-client error or a missing OK line.
        // These pass through authenticate's IOException handlers unwrapped.
        AuthToken authToken = readHeader(Utils.getInputStream((HttpURLConnection) urlConnection));

        try {
            // Response cookies go into the DownloadTool cookie manager. A URL that is not a valid
            // URI is only logged, and login continues.
            DownloadTool.getCookieManager().put(url.toURI(), urlConnection.getHeaderFields());
        } catch (URISyntaxException e) {
            Utils.logException(e.getMessage(), e, log);
        }

        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        handleServerEnvironmentCookies(url, headers);

        // Each header is split on ';'. For "Coyote-2-x=1; Path=/" the first segment "Coyote-2-x=1"
        // matches. break stops at the first match within one header, but a later matching header
        // overwrites the stored value.
        List<String> cookies = headers.get("Set-Cookie");
        if(cookies != null && !cookies.isEmpty()){
            for(String cookie : cookies) {
                String[] arrCookies = cookie.split(";");
                for (String c:arrCookies) {
                    if (c.startsWith(LOAD_BALANCER_COOKIE)) {
                        log.debug("Received cookie from load balancer" + c.trim());
                        metadata.put("Cookie",  c.trim());
                        break;
                     }
                }
            }
        }
        return authToken;
    }

    /**
     * Cookies are also saved in the JVM default handler, but only when it is a CookieManager. With
     * any other handler, or none, nothing is stored there.
     */
    private void handleServerEnvironmentCookies(URL url, Map<String, List<String>> headers) throws IOException {
        // this saves the cookies to memory
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler instanceof CookieManager) {
            // have to add the cookie explicitly since this is initial login - no cookies exists
            try {
                ((CookieManager) cookieHandler).put(url.toURI(),headers);
            } catch (URISyntaxException e) {
                log.error("Not able to create URI for CookieHandler: " + e.toString());
            }
            if(headers.containsKey(SD_SERVER_ENVIRONMENT_VERSION)) {
                log.debug(SD_SERVER_ENVIRONMENT_VERSION + " cookie is set to " + headers.get(SD_SERVER_ENVIRONMENT_VERSION));
            }
        }
    }


    /**
     * Scans line by line for an OK line. A line starting with "ERROR: 6" ends the scan with
     * IllegalStateException, and running out of lines throws RuntimeException, so only an OK line
     * yields a token.
     */
    private static AuthToken readHeader(InputStream inputStream) throws IOException {
        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        while((line = in.readLine()) != null) {
            if(line.startsWith("ERROR: 6")) {
                throw new IllegalStateException("Cannot use old client against newer server");
            }
            if(line.startsWith(SdcLoginModule.OK_PREFIX)) {
                return extractString(line);
            }
        }
        // this should not happen since the server should send something...
        log.error("unable to extract auth string");
        throw new RuntimeException("unable to extract auth string");
    }

    // and here we extract the credentials from a line like
    // OK,a=username:password
    private static AuthToken extractString(String line) {
        AuthToken auth  = null;
        try {
                // find() takes the first match anywhere in the line. For example, "OK,a=abc:x1_y"
                // gives name "abc" and password "x1_y". \w matches only letters, digits and
                // underscore, so each part stops at the first other character.
                Pattern authRE = Pattern.compile("a=(\\w+):(\\w+)");
                Matcher m = authRE.matcher(line);
                if (m.find()) {
                    String  authUser = m.group(1);
                    String  authPass = m.group(2);

                    auth = new AuthToken();
                    auth.name = authUser;
                    auth.pass = authPass;

                    return auth;
                }
        } catch (PatternSyntaxException ree) {
            throw new RuntimeException(ree);
        }

        // A line without a match, such as "OK,a=abc" with no colon, ends here with
        // RuntimeException.
        throw new RuntimeException("unable to extract user/pass from the response");
    }

}
