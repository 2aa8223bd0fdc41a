/*
 * Wraps one HttpURLConnection for a single request and reply. The constructor checks its
 * arguments. It then opens the connection through init, which adjusts the URL, sets the active
 * proxy and installs the installer's SSL socket factory on HTTPS. Callers send a body with doPOST
 * and then read the reply through getInputStream, which turns network failures into
 * DSConnectException with localized messages. The connection and the adjusted URL sit in fields
 * that every later call shares, so doPOST has to run before getInputStream.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Utils;
import com.wm.distman.install.CommonConnect;
import com.wm.distman.install.DSConnectException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerTrustManager;
import com.wm.distman.install.NetworkProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Helps for XML related downloads
 * 
 * 
 */
public class CommonConnectHelper {
    /**
     * Supplies the client resource bundle that getInputStream uses to localize failure messages;
     * the constructor sets it once and rejects null.
     */
    IInstallerAccess installerService;

    /**
     * Opened in init and reused by every later call, so each instance works with exactly one
     * connection.
     */
    private HttpURLConnection huc;
    /**
     * Holds the URL returned by CommonConnect.adjustURL, not necessarily the string given to the
     * constructor; isProductionServer() and getURL work from this adjusted form.
     */
    private URL url;
    /**
     * Recorded by init; the constructor passes false, and getInputStream reads it to choose the
     * message for a refused connection.
     */
    private boolean ssl;


    /**
     * Constructor
     * @param inAccess
     * @param urlString
     * @param np
     * @throws MalformedURLException
     * @throws IOException
     */
    public CommonConnectHelper(IInstallerAccess inAccess, String urlString, NetworkProxy np)
            throws MalformedURLException, IOException {
        // Both checks throw IllegalArgumentException before any connection is opened, so a
        // rejected call leaves nothing open.
        if (inAccess == null) {
            throw new IllegalArgumentException("m_installerService cannot be null");
        }
        if (urlString == null) {
            throw new IllegalArgumentException("urlString cannot be null");
        }
        installerService = inAccess;

        // A malformed string fails here with MalformedURLException, before init runs.
        URL url = new URL(urlString);
        init(url, np, false);
    }

    public void doPOST(String data) throws IOException {
        OutputStreamWriter osr = null;
        try {
            // The body is URL-encoded as UTF-8, so for example "a b&c" is sent as "a+b%26c"; the
            // encoded text is plain ASCII, so its character count used for Content-length equals
            // its byte count.
            String dataEncoded = URLEncoder.encode(data, "UTF-8");
            huc.setDoInput(true);
            huc.setDoOutput(true);
            // The method and headers must be set before getOutputStream, because HttpURLConnection
            // refuses these changes once connected.
            huc.setRequestMethod("POST");

            huc.setRequestProperty("Content-type", "text/plain");
            huc.setRequestProperty("Content-length", Integer.toString(dataEncoded.length()));

            osr = new OutputStreamWriter(huc.getOutputStream(), "UTF-8");
            osr.write(dataEncoded);
            osr.flush();

            // Closed here on success; the finally block flushes and closes again so that a failed
            // write still releases the writer, and errors from that second attempt are ignored.
            osr.close();
        } finally {
            if (osr != null) {
                try {
                    osr.flush();
                } catch (IOException ioe) {
                    // ignored, the writer is being discarded
                }
                try {
                    osr.close();
                } catch (IOException ioe) {
                    // ignored, the writer is being discarded
                }
            }
        }
    }


    private void init(URL url, NetworkProxy np, boolean ssl) throws IOException {
        this.ssl = ssl;

        // The URL returned by adjustURL replaces both the parameter and the field, so the
        // connection is opened on the adjusted address.
        url = CommonConnect.adjustURL(url, ssl);
        this.url = url;

        huc = (HttpURLConnection) url.openConnection();
        // A supplied proxy is made active before its authorization is applied to this connection.
        if (np != null && !np.isActive()) {
            np.setAsActive();
        }
        if (np != null) {
            np.applyAuthorization(huc);
        }
        // With no proxy or the direct one, the direct setting is activated if it is not already
        // active.
        if (np == null || np.equals(NetworkProxy.DIRECT)) {
            // Always need to apply the default at least
            // as a precaution if we switch active connections
            // on the fly.
            if (!NetworkProxy.DIRECT.isActive()) {
                NetworkProxy.DIRECT.setAsActive();
            }
        }

        // Install the installer's SSL socket factory on HTTPS connections.
        if (huc instanceof HttpsURLConnection) {
            HttpsURLConnection hsurc = (HttpsURLConnection) huc;

            // Every failure while installing the socket factory is logged and swallowed, so
            // construction still succeeds.
            try {
                InstallerTrustManager itm = InstallerTrustManager.getInstance();
                itm.setSSLSocketFactory(hsurc);

            } catch (NoSuchAlgorithmException e) {
                Utils.logException(e.getMessage(), e);

            } catch (KeyManagementException e) {
                Utils.logException(e.getMessage(), e);
            } catch (Exception e) {
                Utils.logException(e.getMessage(), e);
            }
        }
    }

    /**
     * Test for production server.
     * 
     * @param testURL
     *            server url
     * @return true if port&host appear to be prod. server
     */
    public boolean isProductionServer(URL testURL) {
        // Null gives false instead of an exception; otherwise only the host part is checked.
        if (testURL == null) {
            return false;
        }
        String host = testURL.getHost();
        return Utils.isProductionServer(host);
    }

    /**
     * Test for production server.
     * 
     * @return true if port&host appear to be prod. server
     */
    public boolean isProductionServer() {
        // Turns the stored URL into its string form and passes it to the String overload.
        return isProductionServer(url.toExternalForm());
    }

    /**
     * Test for production server.
     * 
     * @return true if port&host appear to be prod. server
     */
    public boolean isProductionServer(String urlString) {
        if (urlString == null) {
            return false;
        }
        URL tmpURL = null;
        // Any parse failure counts as not production, so this overload does not throw on bad
        // input.
        try {
            tmpURL = new URL(urlString);
        } catch (Exception e) {
            return false;// we get exceptions if string has space int.
        }
        return isProductionServer(tmpURL);
    }

    public void close() throws IOException {

        // getDoInput is true unless set otherwise (doPOST also sets it true), so this normally
        // fetches the response stream and closes it.
        if (huc.getDoInput()) { // Pulling data from other side?

            // We can't clean up yet on an InputStream
            // because we may still be using it.

            InputStream is = huc.getInputStream();
            is.close();
        }

    }

    public InputStream getInputStream() throws DSConnectException {
        ResourceBundle rb = installerService.getClientResourceBundle();
        InputStream is = null;
        String msg = null;
        try {
            // The first getInputStream call on HttpURLConnection sends the request and reads the
            // response status, so connection and HTTP errors show up here.
            DebugLog.println("CC> huc.getInputStream");
            is = huc.getInputStream();
        } catch (MalformedURLException mue) {
            // Only logged, so in this case the method returns null and callers must handle a null
            // stream.
            DebugLog.println("DSC> MalformedURLException on new URL: " + mue.toString());
        } catch (SSLException ssle) {

            // Production and local servers get different message keys, decided by the host of the
            // stored URL.
            if ((isProductionServer())) {
                msg = DistManUtils.msg(rb, "DSConnect.sslFailedProduction", ssle.getLocalizedMessage());
            } else {
                msg = DistManUtils.msg(rb, "DSConnect.sslFailedLocal", ssle.getLocalizedMessage());
            }
            DSConnectException dsConnectException = new DSConnectException(msg);
            dsConnectException.initCause(ssle);
            throw dsConnectException;

        } catch (NoRouteToHostException nre) {

            // No-route and unknown-host failures both map to the cannot-find-host message, and
            // each keeps the original exception as its cause.
            msg = DistManUtils.msg(rb, "DSConnect.cannotFindHost");
            DSConnectException dsConnectException = new DSConnectException(msg);
            dsConnectException.initCause(nre);
            throw dsConnectException;

        } catch (UnknownHostException uhe) {

            DebugLog.println("CC> getInputStream UnknownHostException: " + uhe.toString());
            DSConnectException dsConnectException = new DSConnectException(DistManUtils.msg(rb,
                    "DSConnect.cannotFindHost"));
            dsConnectException.initCause(uhe);

            throw dsConnectException;

        } catch (ConnectException ce) {

            if (isSSL()) {
                msg = DistManUtils.msg(rb, "DSConnect.connectionFailedSSL");
            } else {
                msg = DistManUtils.msg(rb, "DSConnect.connectionFailedNoSSL", ce.toString());
            }
            DSConnectException dsConnectException = new DSConnectException(msg);
            dsConnectException.initCause(ce);

            throw dsConnectException;

        } catch (FileNotFoundException fe) {

            DebugLog.println("CC> getInputStream FileNotFoundException: " + fe.toString());
            // HttpURLConnection reports an HTTP 404 as FileNotFoundException; a production server
            // reuses the generic connection-failed text, while a local server gets the
            // path-not-found message.
            if ((isProductionServer())) {
                msg = DistManUtils.msg(rb, "DSConnect.connectionFailedNoSSL", fe.toString());
            } else {
                msg = DistManUtils.msg(rb, "DSConnect.pathToCgiNotFoundLocal", fe.toString());
            }
            DSConnectException dsConnectException = new DSConnectException(msg);
            dsConnectException.initCause(fe);
            throw dsConnectException;

        } catch (IOException ioe) {

            // Catches the remaining I/O errors; it comes after the subclasses above so that they
            // are handled first.
            DebugLog.println("CC> getInputStream IOException: " + ioe.toString());

            DSConnectException exc = new DSConnectException(DistManUtils.msg(rb, "DSConnect.fatalInternalError",
                    ioe.toString()));
            exc.initCause(ioe);

            throw exc;

        }

        return is;
    }

    public boolean isSSL() {
        return ssl;
    }

    public String getContentType() {
        return huc.getContentType();
    }

    public int getContentLength() {
        return huc.getContentLength();
    }

    public URL getURL() {
        return url;
    }
}
