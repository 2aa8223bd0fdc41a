/*
 * Performs an HTTP GET or POST against a stored URL and keeps the session state between calls on
 * the same instance. Request parameters are URL-encoded into a body, and the cookie map is sent
 * through DownloadConnection. Once a response arrives, its headers are saved and the Set-Cookie
 * values are parsed back into the cookie map and the session id, so a later download on the same
 * instance sends them again. downloadPassProtected is a separate path that sends only basic-auth
 * credentials. The static CookieManager and logger are shared by all instances.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadTool
{
  public static final String SESSION_ID_KEY = "JSESSIONID";

  public static final String GET = "GET";
  public static final String POST = "POST";

  private String url;
  private String method = GET;
  private HashMap<String, String> cookies = new HashMap<String, String>();
  /**
   * Static and shared by every instance; DownloadConnection reads cookies from its store for each
   * request.
   */
  private static CookieManager cookieManager = new CookieManager();

  private HashMap<String, String> parameters = new HashMap<String, String>();
  private Map<String, List<String>> headerFields;
  private String sessionId;
  private String sessionIdKey = SESSION_ID_KEY;
  private String userName = "";
  private String userPass = "";
  private int responseCode;
  /**
   * Replaced for every instance by setLoggerClass.
   */
  private static volatile Logger logger = LoggerFactory.getLogger (DownloadTool.class);

  public DownloadTool()
  {
    super();
  }

  public DownloadTool (String strUrl)
  {
    url = strUrl;
  }

  public DownloadTool (URI uri)
  {
    this (uri.toString());
  }

  public DownloadTool (DownloadToolRequestParams requestParams)
  {
    this (requestParams.getLocation().toString());
  }

  public void setUrl (String strUrl)
  {
    url = strUrl;
  }

  public static void setLoggerClass (Class<?> name)
  {
      logger = LoggerFactory.getLogger (name);
  }

  /**
   * Uses the method stored in the field, GET unless changed. After the response, cookies and the
   * session id are refreshed from the headers that downloadUrl saved.
   */
  public HttpURLConnection download (OutputStream stream) throws IOException
  {
    String strEncodedParametersData = getEncodedParams();

    HttpURLConnection connection = downloadUrl (url, method, strEncodedParametersData, stream);
    addNewCookies (extractCookies());
    // extractCookies always ends each cookie with ';', which is what the session id pattern needs
    // in order to match.
    sessionId = extractSessionId (extractCookies());
    return connection;
  }

  /**
   * Same as the single-argument form, but the given method is used for this call only and the
   * stored method field is left unchanged.
   */
  public HttpURLConnection download (OutputStream stream, String method) throws IOException
  {
    String strEncodedParametersData = getEncodedParams();

    HttpURLConnection connection = downloadUrl (url, method, strEncodedParametersData, stream);
    addNewCookies (extractCookies());
    sessionId = extractSessionId (extractCookies());
    return connection;
  }

  /**
   * Splits "k1=v1;k2=v2;" on ';' and stores each name=value pair in the cookie map, replacing any
   * earlier value with the same name.
   */
  private void addNewCookies (String strCookies)
  {
    if (strCookies == null) {
        return;
    }
    sessionId = extractSessionId (strCookies);
    // Get the cookie
    String strRegExp = "([\\w\\d_-]+)=([^;]+)";
    Pattern patt = Pattern.compile (strRegExp);
    String[] arrstr = strCookies.split (";");
    for (int i = 0; i < arrstr.length; i++) {
      Matcher matcher = patt.matcher (arrstr[i]);
      if (matcher.find()) {
        String strKey = matcher.group (1);
        String strValue = matcher.group (2);
        addCookie (strKey, strValue);
      }
    }
  }

  public String getSessionId()
  {
    return sessionId;
  }

  /**
   * Keeps the session id and the cookie map in step under the current session key.
   */
  public void setSessionId (String strSessionId)
  {
    sessionId = strSessionId;
    // remove the old sessionId and add the new one
    removeCookie (sessionIdKey);
    addCookie (sessionIdKey, strSessionId);
  }

  private String extractSessionId (String strCookies)
  {
    // Search for sessionId's value in Cookies
    String strCookieRegexp = ".*" + getSessionIdKey() + "=([^;]+);.*";
    // The value must be followed by ';'. For example, "JSESSIONID=abc;x=1;" yields "abc", and with
    // no match the previous session id is kept.
    Pattern patt = Pattern.compile (strCookieRegexp);
    Matcher matcher = patt.matcher (strCookies);
    if (!matcher.find()) {
        return sessionId;
    }
    else {
        return matcher.group (1);
    }
  }

  public String getSessionIdKey()
  {
    return sessionIdKey;
  }

  public void setSessionIdKey (String strSessionIdKey)
  {
    sessionIdKey = strSessionIdKey;
  }

  public Map<String, List<String>> getHeaders()
  {
    return headerFields;
  }

  public String getEncodedParams()
  {
    return getEncoded (parameters, "&", true);
  }

  private String getEncodedCookies()
  {
    return getEncoded (cookies, ";", false);
  }

  /**
   * Joins the entries as key=value with the delimiter, skipping null values, and removes the one
   * trailing delimiter. Order follows HashMap iteration. With encoding on, {q: "a b"} becomes
   * "q=a+b"; cookies are joined without encoding.
   */
  private String getEncoded (Map<String, String> hm, String strDelimiter, boolean encode)
  {
    StringBuilder sb = new StringBuilder();
    Set<Map.Entry<String, String>> entrySet = hm.entrySet();

    for (Map.Entry<String, String> entry : entrySet) {
      String strKey = entry.getKey();
      String strValue = entry.getValue();
      if (strValue == null) {
        logger.debug ("getEncoded() Missing key to encode:" + strKey);
        continue;
      }
      try {
        sb.append (encode ? URLEncoder.encode (strKey, "UTF-8") : strKey);
        sb.append ('=');
        sb.append (encode ? URLEncoder.encode (strValue, "UTF-8") : strValue);
        sb.append (strDelimiter);
      }
      catch (final UnsupportedEncodingException uee) {
        Utils.logWarn (String.format (
            "Cannot encode key='%s' valu='%s'. Reason %s",
            strKey,
            strValue,
            uee.getMessage()));
      }
    }
    String str = sb.toString();
    if (str.endsWith (strDelimiter)) {
        str = str.substring (0, str.length() - 1);
    }
    return str;
  }

  public void addParameter (String strKey, String strValue)
  {
    parameters.put (strKey, strValue);
  }

  public void removeParameter (String strKey)
  {
    parameters.remove (strKey);
  }

  public void addCookie (String strKey, String strValue)
  {
    cookies.put (strKey, strValue);
  }

  public void removeCookie (String strKey)
  {
    cookies.remove (strKey);
  }

  public void setCookies (HashMap<String, String> cookies)
  {
    this.cookies = cookies;
  }

  public Map<String, String> getCookies()
  {
    return cookies;
  }

  public String getMethod()
  {
    return method;
  }

  public void setMethod (String strMethod)
  {
    method = strMethod;
  }

  /**
   * POST bodies are written before the download, because the request must be sent before the
   * response is read. The response code is stored in a finally block so that it is also recorded
   * when the download throws. Header fields are saved only after a successful download.
   */
  private HttpURLConnection downloadUrl (String strUrl, String strMethod, String strEncodedParametersData, OutputStream stream) throws IOException
  {
    URL url = new URL (strUrl);
    logger.debug ("downloadUrl() Connnecting to: " + strUrl + " strMethod = " + strMethod);
    DownloadConnection connection = new DownloadConnection (url)
        .setRequestMethod (strMethod)
        .addCookies (getEncodedCookies())
        .setSSLSettings();

    // Credentials are sent only when both the name and the password are non-empty.
    if (StringUtils.isNotNullAndEmpty (userName) && StringUtils.isNotNullAndEmpty (userPass)) {
      connection.addAuthorizationHeader (userName, userPass);
    }
    if (POST.equalsIgnoreCase (strMethod)) {
      connection.setDoOutput (true).writeToConnectionOutputStream (strEncodedParametersData);
    }
    try {
      connection.download (stream);
    }
    finally {
      responseCode = connection.getResponseCode();
    }
    URLConnection urlConnection = connection.getUrlConnection();
    // extractCookies reads this map, so it is valid only after a download has completed.
    headerFields = urlConnection.getHeaderFields();
    logger.debug ("downloadUrl()Response: " + ((HttpURLConnection)urlConnection).getResponseCode() + ' ' + ((HttpURLConnection)urlConnection).getResponseMessage());
    return (HttpURLConnection)urlConnection;
  }

  /**
   * Keeps only the name=value part of each Set-Cookie header and ends each with ';'. For example,
   * "SID=x; Path=/" becomes "SID=x;", and no headers give "".
   */
  private String extractCookies() throws IOException
  {
    List<String> lstCookies = headerFields.get ("Set-Cookie");
    StringBuilder buf = new StringBuilder();
    if (lstCookies != null) {
      for (String strCookie : lstCookies) {
        // cut off from ';'
        int indexOf = strCookie.indexOf (';');
        if (indexOf > 0) {
            strCookie = strCookie.substring (0, indexOf);
        }
        buf.append (strCookie).append (';');
      }
    }
    return buf.toString();
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName (String strUserName)
  {
    userName = strUserName;
  }

  public String getUserPass()
  {
    return userPass;
  }

  public void setUserPass (String strUserPass)
  {
    userPass = strUserPass;
  }

  /**
   * Sends the stored credentials, even empty ones, with no cookies or parameters. It does not
   * update responseCode, headerFields or the session id.
   */
  public void downloadPassProtected (URI uri, OutputStream fos) throws IOException
  {
    URL url = new URL (uri.toURL().toString());
    logger.info ("downloadPassProtected() Connnecting to: " + url.toString());
    logCookies();
    DownloadConnection connection = new DownloadConnection (url)
        .addAuthorizationHeader (userName, userPass).setSSLSettings().download (fos);
    HttpURLConnection urlConnection = (HttpURLConnection)connection.getUrlConnection();
    logger.debug ("downloadPassProtected() Response: " + urlConnection.getResponseCode() + ' ' + urlConnection.getResponseMessage());
  }

  /**
   * Logs the cookies of the JVM-wide default handler, not those of the static manager, and only
   * when that handler is a CookieManager.
   */
  private void logCookies()
  {
    if (CookieHandler.getDefault() instanceof CookieManager) {
      CookieManager defaultCookieManager = (CookieManager)CookieHandler.getDefault();
      CookieStore cookieStore = defaultCookieManager.getCookieStore();
      List<HttpCookie> cookiesFromCookieStore = cookieStore.getCookies();
      logger.debug ("The following cookies are used during mirror repository authentication:");
      for (HttpCookie httpCookie : cookiesFromCookieStore) {
        logger.debug (httpCookie.toString());
      }
    }
  }

  /**
   * Merges the given parameters into any already added; a key present in both takes the value from
   * requestParams.
   */
  public void setRequestParams (DownloadToolRequestParams requestParams)
  {
    parameters.putAll (requestParams.getParameters());
  }

  public static CookieManager getCookieManager()
  {
    return cookieManager;
  }

  public int getResponseCode()
  {
    return responseCode;
  }
}
