package com.zallador.plm.sd.repository.internal;

import com.wm.distman.install.BadUserPassException;
import com.wm.distman.install.Cleanup;
import com.wm.distman.install.CommonConnect;
import com.wm.distman.install.DSConnectException;
import com.wm.distman.install.DSConnectStreamInfo;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.DownloadStats;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallImageReader;
import com.wm.distman.install.NetworkProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Gets connected to the data server and performs the initial negotiations with the server.
 */
public class DSConnectHelper {
  private static final String MSG_EQUALS = "msg=";

  private static final String A_EQUALS = "a=";

  /**
   * Values of streamInfo.connectionState. A new helper starts at INITIAL.
   */
  public static final int INITIAL = 0;

  public static final int GOT_SESSIONID = 1;

  public static final int AUTHENTICATED = 2;

  public static final int HTTP_CONNECTION = 0;

  public static final int LOCAL_CONNECTION = 1;

  public static final int HTTPS_CONNECTION = 2;

  private DSConnectStreamInfo streamInfo;

  IInstallerAccess installerService;

  private String username;

  private String password;

  private String urlBase;

  private String authPass;

  private String buildNo;

  private byte[] buffer;

  private String localeString;

  private DownloadStats ds;

  public DSConnectHelper(IInstallerAccess installerService) throws IllegalAccessException {

    this.installerService = installerService;
    this.username = null;
    this.password = null;
    authPass = "AUTH_PASS_PLACEHOLDER";
    this.streamInfo = new DSConnectStreamInfo();
    streamInfo.zipEntry = null;
    streamInfo.streamSize = 0;
    streamInfo.streamCount = 0;
    streamInfo.connectionState = INITIAL;

    buildNo = (String) installerService.getInstallVar("distman/install/buildNo");

    Locale locale = installerService.getLocale();
    if (locale == null) {
      locale = Locale.getDefault();
    }

    if (locale == null) {
      locale = new Locale("en", "US");
    }

    String language = locale.getLanguage();
    String country = locale.getCountry();
    // For example en-US, or just en when the locale has no country.
    localeString = language + (country.equals("") ? "" : ("-" + country));

    ds = new DownloadStats();
  }

  /**
   * Sets the stream info object to obtain the install.prop file.
   * 
   * @throws DSConnectException
   *           something went wrong.
   * @throws IOException
   *           file I/O went wrong.
   * @throws BadUserPassException
   *           if username and/or password is invalid.
   */
  public CommonConnectHelper initInstallProps() throws IOException, BadUserPassException, DSConnectException {
    // Prepares the download of install.prop. For an image-reader install only the entry size is
    // recorded and null is returned, so callers must handle a null helper. Otherwise a POST is
    // sent and the open helper is returned for reading. That path needs username to be set.
    streamInfo.streamCount = 0;
    streamInfo.zipEntry = null;
    if (buffer == null) {
      buffer = new byte[16384];
    }

    // The temp file is created and registered for deletion on both paths.
    File installPropFile = File.createTempFile("install_prop", ".txt");
    installPropFile.deleteOnExit();
    installerService.registerDeleteFile(installPropFile);

    if (installerService.isImageReaderInstall()) {
      InstallImageReader iir = installerService.getInstallImageReader();
      long size = iir.getImageEntrySize("install.prop");
      streamInfo.streamSize = (int) size;
      return null;
    }

    String encodedPassword = encodePassword(password);
    String platform = DistManUtils.pkgString();

    String encryption = installerService.getEncryptionLevel();

    String dataString = "locale=" + localeString // e.g. en-US
        + "&buildNo=" + buildNo // 1234
        + "&str1=" + username.toLowerCase(Locale.ENGLISH) + "&str2=" + encodedPassword + "&platform=" + platform // sol,win
        + "&encryption=" + encryption // x,none,x1,x8,x56,x128
        + "&file=" + "install.prop" + "&compressProp=" + "true";

    CommonConnectHelper cc = new CommonConnectHelper(installerService, urlBase + "?G", NetworkProxy.getActive());
    cc.doPOST(dataString);

    ds.setCurrentItem("install.prop");
    ds.setRecordTheBytes(true);
    // A zero content length is replaced with a fixed estimate of 2000000 bytes.
    streamInfo.streamSize = cc.getContentLength();
    if (streamInfo.streamSize == 0) {
      streamInfo.streamSize = 2000000;
    }

    return cc;
  }

  /**
   * Encodes the string by xor'ing its UTF-8 bytes with the last byte of the number formed by the last 9 characters of the authentication string
   */
  public String encodePassword(String password) {
    StringBuilder retVal = (new StringBuilder());

    // Null and empty passwords both give null.
    if (password == null)
      return null;

    int sessionMask = 0;
    DebugLog.println("DSC> integer max value: " + Integer.MAX_VALUE);

    // Example: authPass 123456789012 keeps 456789012, and 456789012 & 0xFF is 0x14, so the byte
    // 'A' (0x41) encodes as 55. parseInt throws NumberFormatException unless the kept characters
    // form a decimal int.
    String subStr = authPass;
    if (subStr.length() > 9) {
      subStr = subStr.substring((subStr.length()) - 9);
    }

    sessionMask = Integer.parseInt(subStr);

    // we only want the last byte
    sessionMask = sessionMask & 0xFF;

    byte[] bytes = null;

    try {
      bytes = password.getBytes("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      Cleanup.printStackTrace(uee, "DSC> ");
      return null;
    }

    if (bytes.length == 0)
      return null;

    for (int i = 0; i < bytes.length; i++) {
      int intValue = bytes[i];

      // get rid of sign
      intValue = intValue & 0xFF;

      String encodedString = Integer.toHexString(intValue ^ sessionMask).toUpperCase(Locale.ENGLISH);

      // Pads each byte to two hex digits, so the output is always twice the byte count. For
      // example, 0x0F becomes 0F.
      if (encodedString.length() == 1) {
        encodedString = "0" + encodedString;
      }

      retVal = retVal.append(encodedString);
    }

    return retVal.toString();
  }

  /**
   * Sets the username for the web server.
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Sets the password for the web server.
   */
  public void setPassword(String password) {
    this.password = password;
  }

  public void setURLBase(String urlBase) {

    this.urlBase = urlBase;
  }

  /**
   * Establishes the initial connection to the data server.
   * 
   * @throws BadUserPassException
   *           something bad went down with the authentication.
   * @throws DSConnectException
   *           could not open an initial connection with the data server.
   */
  public void initialConnect() throws BadUserPassException, DSConnectException {
    // IO and regex failures are rethrown as DSConnectException with the cause attached.
    try {
      connectToDataServer();
    } catch (IOException ioe) {
      Cleanup.printStackTrace(ioe, "DSC> ");
      DSConnectException dsConnectException = new DSConnectException(ioe.toString());
      dsConnectException.initCause(ioe);
      throw dsConnectException;
    } catch (PatternSyntaxException pse) {
      Cleanup.printStackTrace(pse, "DSC> ");
      DSConnectException dsConnectException = new DSConnectException(pse.toString());
      dsConnectException.initCause(pse);

      throw dsConnectException;

    }
  }

  /**
   * Uses a tokenizer to find the authentication string or message contained in the response sent back from the server as a result of contacting it.
   * 
   */
  private boolean extractString(String responseString, String key) {
    // Splits on commas, so a field value that contains a comma is cut. For key a=, the field must
    // look like a=word:word, and the part after the colon becomes authPass; a=x:123456789 sets
    // 123456789. For key msg=, a match returns true but nothing is stored. Any other key always
    // gives false.
    StringTokenizer st = new StringTokenizer(responseString, ",");

    // look for the field that starts with the key
    while (st.hasMoreTokens()) {
      String param = st.nextToken();

      if (A_EQUALS.equals(key)) {
        if (param.startsWith(key)) {
          try {
            Pattern authRE = Pattern.compile("a=(\\w+):(\\w+)"); // 'a' for authenticator
            Matcher m = authRE.matcher(param);

            if (m.find()) {
              authPass = m.group(2);
              return true;
            }
          } catch (PatternSyntaxException ree) {
            Cleanup.printStackTrace(ree, "DSC> " + "exception parsing 'a' field: ");
          }
        }
      }

      if (MSG_EQUALS.equals(key)) {
        if (param.startsWith(key)) {
          String msg = null;
          try {
            Pattern authRE = Pattern.compile("msg=([^:]+):(.+)");
            Matcher m = authRE.matcher(param);
            // A msg= field without a colon is skipped, and the scan goes on.
            if (!m.find()) {
              continue;
            }
            @SuppressWarnings("unused")
            String type = m.group(1);
            msg = m.group(2);
            return true;
          } catch (PatternSyntaxException ree) {
            Cleanup.printStackTrace(ree, "DSC> " + "exception parsing 'msg' field: ");
          }
        }
      }
    }
    return false;
  }

  /**
   * The connection to the data server will be made and then the authentication string will be extracted from the response sent back from the server.
   * 
   * @throws IOException
   * @throws MalformedURLException
   * @throws PatternSyntaxException
   * @throws DSConnectException
   */
  private void connectToDataServer() throws IOException, MalformedURLException, PatternSyntaxException,
      DSConnectException {
    // Success needs a response that starts with OK and holds an a= field. Every other outcome
    // throws.
    String responseString = testForProtocolG();

    if (responseString != null && responseString.regionMatches(0, "OK", 0, 2)) {
      if (extractString(responseString, A_EQUALS)) {
        return;
      }
    }
    // We didn't extract the string we wanted
    // Check the return value to see if we can determine an error code.
    // e.g. ERROR: 6

    Pattern errorRE = Pattern.compile("ERROR:\\s+([0-9]+)");
    Matcher m = errorRE.matcher(responseString == null ? "" : responseString);
    if (m.find()) {
      String errorNo = m.group(1);
      // ERROR: 6 maps to the old-version message. Other codes fall through to the generic
      // bad-response message.
      if (errorNo.equals("6")) {
        throw new DSConnectException(DistManUtils.msg(installerService.getClientResourceBundle(), "DSConnect.oldVersion"));
      }
    }

    // We didn't extract the string we wanted, and we don't know why.
    String rbKey = "DSConnect.badResponseFromServerLocal";
    if (CommonConnect.isProductionServer(urlBase)) {
      rbKey = "DSConnect.badResponseFromServerProduction";
    }

    // Stream info is reset before the failure is reported.
    streamInfo.zipEntry = null;
    streamInfo.streamSize = 0;
    streamInfo.streamCount = 0;

    throw new DSConnectException(DistManUtils.msg(installerService.getClientResourceBundle(), rbKey, responseString));
  }

  /**
   * Test for a version of the protocol which starts with 'G'.
   * <p>
   * Protocol G: "Transmit = identifier {?D} Response = OK://{?U}:{?P}",
   * </p>
   * 
   * <blockquote> It doesn't mean much, but it basically means the server doesn't slide into the producing the EDAN binary stream for a user if (as before) the authentication credentials get screwed up. Instead it'll give you the OK:// response. Beyond that though
   * it's the same protocol. <h3>What is needed</h3> If we detect that we are dealing with an update that won't know the "G" at the beginning of "GOT-ASSEMBLED", then we should automatically fall back to the PC protocol. This needs to occur at the place we connect
   * to the server initially, as well as at the place we login.
   * 
   * @throws PatternSyntaxException
   * @throws IOException
   * @throws MalformedURLException
   */
  protected String testForProtocolG() throws IOException, MalformedURLException, PatternSyntaxException,
      DSConnectException {

    Locale locale = installerService.getLocale();
    if (locale == null) {
      locale = Locale.getDefault();
    }

    if (locale == null) {
      locale = new Locale("en", "US");
    }

    String urlString = urlBase + "?G";

    CommonConnectHelper cc = new CommonConnectHelper(installerService, urlString, NetworkProxy.getActive());
    // Unlike localeString, this sends Locale.toString(), such as en_US with an underscore.
    cc.doPOST("locale=" + locale + "&buildNo=" + buildNo);

    BufferedReader br = new BufferedReader(new InputStreamReader(cc.getInputStream(), "UTF-8"));
    // The next read will return the remaining data,
    // in particular the OK or ERROR phrase.
    // That should be completely in memory via
    // the socket already.
    //
    // The InputStream stream returned by huc.getInputStream()
    // seems to be a weak reference, so it has not been released
    // and is re-usable, so the workspace is NOT dirty.

    String line = null;
    try {
      // Only the first line of the response is read. It is trimmed, and null is returned if the
      // body is empty. The helper is closed before the reader.
      line = br.readLine();
      cc.close();
    } finally {
      br.close();
    }

    if (line == null) {
      return null;
    }
    return line.trim();
  }
}
