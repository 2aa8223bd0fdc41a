/*
 * Wraps one URLConnection so that callers can configure a download through chained calls and then
 * fetch it. The constructor opens the connection and sets its timeouts. Callers set the method,
 * cookies, credentials and SSL options, write any request body, and finally call download, which
 * reads the response into a stream and disconnects. Cookies come from three places: the static
 * CookieManager owned by DownloadTool, a security session, and explicit strings. All of them are
 * merged into a single semicolon-joined Cookie header. The casting accessors treat file URLs as
 * plain connections and others as HTTP or HTTPS by protocol.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.security.SSLContextManager;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.SecurityToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DownloadConnection
{

  private static final String COOKIE = "Cookie";
  /**
   * Static, so one logger is shared by every instance.
   */
  private static Logger logger = LoggerFactory.getLogger (DownloadConnection.class);
  private URLConnection connection;
  private boolean isLocal;

  /**
   * Opens the connection immediately; no network traffic happens until a stream or the response
   * code is requested.
   */
  public DownloadConnection (URL url) throws IOException
  {
    connection = url.openConnection();
    connection.setConnectTimeout (900000);
    connection.setReadTimeout (900000);
    if ("file".equalsIgnoreCase (url.getProtocol())) {
        isLocal = true;
    }
    // The Settings timeouts are set after the fixed values, so they are the ones that stay in
    // effect.
    connection.setReadTimeout (Settings.getRepositoryReadTimeout());
    connection.setConnectTimeout (Settings.getRepositoryConnectTimeout());
    String path = url.getPath();
    // Only paths ending in .jar or .zip ask for a zip response; other paths keep the default
    // Accept header.
    if (StringUtils.isNotNullAndEmpty (path) && (path.endsWith (".jar") || path.endsWith (".zip"))) {
        connection.setRequestProperty ("Accept", "application/zip");
    }
  }

  /**
   * Casts to HttpURLConnection, so this is meant for http and https URLs only.
   */
  public DownloadConnection setRequestMethod (String method) throws ProtocolException
  {
    getHttpUrlConnection().setRequestMethod (method);
    return this;
  }

  public DownloadConnection setDoOutput (boolean dooutput)
  {
    connection.setDoOutput (dooutput);
    return this;
  }

  public DownloadConnection setDoInput (boolean doinput)
  {
    connection.setDoInput (doinput);
    return this;
  }

  /**
   * A file URL gets the raw connection; otherwise the URL's protocol picks the HTTPS or HTTP view
   * of the same object.
   */
  public URLConnection getUrlConnection()
  {
    if (isLocal) {
      return connection;
    }
    return isHttps() ? getHttpsUrlConnection() : getHttpUrlConnection();
  }

  public int getResponseCode() throws IOException
  {
    return ((HttpURLConnection)getUrlConnection()).getResponseCode();
  }

  public void setUrlConnection (URLConnection connection)
  {
    this.connection = connection;
  }

  /**
   * Cache-Control max-age=0 is set with the credentials, so authenticated requests ask for a fresh
   * copy.
   */
  public DownloadConnection addAuthorizationHeader (String user, String pass) throws UnsupportedEncodingException
  {
    Utils.addAuthorizationHeader (connection, user, pass);
    connection.setRequestProperty ("Cache-Control", "max-age=0");
    return this;
  }

  public DownloadConnection setProxyAuthorizationHeader (String user, String pass) throws UnsupportedEncodingException
  {
    String strCredentials = user + ':' + pass;
    // For user "u" and pass "p", the header value is "Basic " followed by the Base64 of the UTF-8
    // bytes of "u:p".
    connection.setRequestProperty ("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString (strCredentials.getBytes (StandardCharsets.UTF_8)));
    return this;
  }

  public DownloadConnection setRequestProperty (String property, String value)
  {
    connection.setRequestProperty (property, value);
    return this;
  }

  /**
   * Merges the cookies the shared manager holds for this URL with the given string and writes them
   * to the Cookie header; null or empty input still sends the manager's cookies.
   */
  public DownloadConnection addCookies (String cookies)
  {
    Set<String> cookiesSet = getCookiesFromManager();

    // If the manager already has exactly this cookie string, the header is left unchanged.
    if (cookiesSet.contains (cookies)) {
      return this; // cookie already added
    }
    if (StringUtils.isNotNullAndEmpty (cookies)) {
      // Drops one trailing semicolon, so "a=1;" is stored as "a=1" before joining.
      if (cookies.endsWith (";")) {
        cookies = cookies.substring (0, cookies.length() - 1);
      }
      cookiesSet.add (cookies);
    }
    if (CollectionUtils.isNotNullAndEmpty (cookiesSet)) {
      addCookieRequestProperty (cookiesSet);
    }
    return this;
  }

  public DownloadConnection addCookies()
  {
    return addCookies (null);
  }

  /**
   * Looks up the security token for the context URI, then the client session for the platform, and
   * adds its session id plus any associated "Cookie" data as cookies. A missing token or session,
   * or a security failure, is logged and the connection is returned unchanged.
   */
  public DownloadConnection setSession (URI uriContext, String platform, SdSecurityService securityService)
  {
    SecurityToken securityToken = securityService.getSecurityToken (uriContext);

    if (securityToken == null) {
        Utils.logInfo ("setSession() NO SECURITY TOKEN");
        return this;
    }

    ClientSession clientSession = null;

    try {
        clientSession = securityService.getClientSession (securityToken, platform);
    }
    catch (SdSecurityException e) {
        Utils.logException (e.getMessage(), e);
    }

    if (clientSession == null) {
      Utils.warn ("There is no client session for " + uriContext);
      return this;
    }
    String strSessionId = clientSession.getSessionId();
    if (strSessionId != null) {
      // Sent under the fixed name JSESSIONID, no matter which session key DownloadTool is set to
      // use.
      addCookies ("JSESSIONID=" + strSessionId);
    }

    try {
        addCookies ((String)securityService.getAssociatedData (securityToken, COOKIE));
    }
    catch (SdSecurityException e) {
        Utils.logException (e.getMessage(), e);
    }

    return this;
  }

  /**
   * Splits the current Cookie header value, unions it with the new set to drop duplicates, and
   * adds the joined result.
   */
  public DownloadConnection addCookieRequestProperty (Set<String> cookies)
  {
    if (cookies == null) {
      return this; // no cookies added
    }
    Set<String> cookiesFromConnection = StringUtils.convertSSVToSet (connection.getRequestProperty (COOKIE));
    Set<String> allCookiesToAdd = CollectionUtils.mergeCollectionsAsSet (cookies, cookiesFromConnection);

    connection.addRequestProperty (COOKIE, String.join (";", allCookiesToAdd));
    return this;
  }

  /**
   * The connection must already have doOutput enabled, and this must run before the response is
   * read. Closing the writer flushes the UTF-8 body and closes the request stream.
   */
  public DownloadConnection writeToConnectionOutputStream (String encodedParametersData) throws IOException
  {
    PrintWriter out = new PrintWriter (new OutputStreamWriter (connection.getOutputStream(), "UTF-8"));
    out.print (encodedParametersData.toCharArray());
    out.close();
    return this;
  }
 
  /**
   * Copies the response body into the caller's stream, then disconnects in the finally block even
   * if the copy fails.
   */
  public DownloadConnection download (OutputStream fos) throws IOException
  {
    HttpURLConnection urlConnection = (HttpURLConnection)getUrlConnection();

    try {
      InputStream in = Utils.getInputStream (urlConnection);

      FileUtils.copyStreamToStream (in, fos);
      in.close();
      fos.close();
    }
    finally {
      if (connection != null) {
        urlConnection.disconnect();
      }
      if (fos != null) {
        fos.close();
      }
    }
    return this;
  }

  public boolean isHttps()
  {
    return "https".equalsIgnoreCase (connection.getURL().getProtocol());
  }

  /**
   * Applies only to https URLs: it uses the shared SSLContextManager socket factory and a verifier
   * that defers to the JVM default.
   */
  public DownloadConnection setSSLSettings() throws IOException
  {
    if (isHttps()) {
      getHttpsUrlConnection().setSSLSocketFactory (SSLContextManager.getSSLContext().getSocketFactory());
      getHttpsUrlConnection().setHostnameVerifier (new HostnameVerifier()
      {

          @Override
          public boolean verify (String hostname, SSLSession session)
          {
            // The decision is left to the default verifier; this verifier runs only when the
            // default check fails.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify (hostname, session);
          }
        }
      );
    }
    return this;
  }

  @Override
  public String toString()
  {
    return "DownloadConnection [" + connection.toString() + "]";
  }

  protected List<HttpCookie> getCookiesFromManagerStore (URI connectionUri)
  {
    return DownloadTool.getCookieManager().getCookieStore().get (connectionUri);
  }

  /**
   * Converts the URL to a URI for the cookie store lookup. If the conversion fails, the error is
   * logged and an empty set is returned, so no stored cookies are sent.
   */
  protected Set<String> getCookiesFromManager()
  {
    URI connectionUri = null;
    try {
      connectionUri = connection.getURL().toURI();
    }
    catch (URISyntaxException e) {
      Utils.logException ("Cannot get URI for " + connection, e);
    }
    Set<String> cookies = new HashSet<String>();

    if (connectionUri == null) {
      return cookies; // fail
    }
    List<HttpCookie> cookiesFromManager = getCookiesFromManagerStore (connectionUri);
    if (CollectionUtils.isNotNullAndEmpty (cookiesFromManager)) {
      logger.debug (String.format ("Using session %s for %s", cookiesFromManager, connectionUri));
      // Each HttpCookie is turned into its name=value string form, which is the same form that
      // addCookies compares against.
      cookies.addAll (cookiesFromManager.stream().map (HttpCookie::toString).collect (Collectors.toSet()));
    }
    return cookies;
  }

  private HttpURLConnection getHttpUrlConnection()
  {
    return (HttpURLConnection)connection;
  }

  private HttpsURLConnection getHttpsUrlConnection()
  {
    return (HttpsURLConnection)connection;
  }
}
