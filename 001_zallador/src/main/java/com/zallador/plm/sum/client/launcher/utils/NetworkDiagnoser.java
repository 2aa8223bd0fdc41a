/*
 * Runs a command-line network check against the update server: authentication, a component
 * download, then a content.jar download, each printed and logged. The constructor reads the
 * argument list to set the target server, optional JVM proxy properties, the log setup and the
 * default authenticator. diagnoseNetwork calls the three checks in that order, and the bearer
 * token saved by authenticateUser is used later by getDownloadURL. Any thrown failure stops the
 * remaining checks and is reported with a status-code message. Downloaded files go to a temp file
 * in SUM home and are deleted right after a successful copy.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.exceptions.InvalidProxyCredentialsException;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.installer.UtilsConnectionManager;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDiagnoser {
    /**
     * Raw argument list; option values are always read as the element right after the flag.
     */
    private final List<String> ARGS_LIST;
    private final String SUM_HOME;
    /**
     * Host templates filled with the configured SUM server through format or formatted.
     */
    private final String AUTH_URL = "https://%s/services/auth";
    private final String CGI_AUTH_URL = "https://%s/cgi-bin/dataserveMASTER.cgi?G";
    private final String CONTENT_JAR_URL = "https://%s/updates/prodRepo/content.jar";
    /**
     * 15 × 60 × 1000 = 900000 milliseconds.
     */
    private static final int CONNECTION_TIME_OUT = 900000; // 15 minutes
    private String token;
    /**
     * Every progress and error line goes both to standard output and to the debug log.
     */
    private final Consumer<String> printer = (message) ->
    {
        System.out.println(message);
        SUMLogger.logDebug(message);
    };

    public NetworkDiagnoser(List<String> argsList) throws IOException {
        this.ARGS_LIST = argsList;
        this.SUM_HOME = ARGS_LIST.get(argsList.indexOf("-sumHome") + 1);
        // The update server to check is the one of -sumServer, as for the launcher's steps.
        if (argsList.contains("-sumServer")) {
            // Applied before any request because all three checks build their URLs from
            // getFixRepo().getSumServer().
            Utils.getFixRepo().setRemoteServerForRepoService(argsList.get(argsList.indexOf("-sumServer") + 1));
        }

        if (argsList.contains("-proxyProtocol")) {
            // Proxy system properties are set only when -proxyProtocol is given, and before any
            // connection opens, so all later requests use them.
            setSystemProxyProperties(argsList.get(argsList.indexOf("-proxyProtocol") + 1));
        }
        System.setProperty("launcher.install.dir", SUM_HOME);
        SUMLogger.setupInitialLogger(argsList.toArray(new String[argsList.size()]));
        // Registers the -empowerUser and -empowerPass credentials with the JVM-wide authenticator
        // used for connections that ask for them.
        Utils.configureAuthenticator(argsList.get(argsList.indexOf("-empowerUser") + 1), argsList.get(argsList.indexOf("-empowerPass") + 1));
    }

    public void diagnoseNetwork() {
        // The catch blocks go from specific to general: the unknown-host, connect and SSL
        // handshake exceptions are IOException subclasses and must come before the IOException
        // catch. Any other exception, including the authentication failures thrown below, prints
        // just its message.
        try {
            authenticateUser();
            downloadComponent();
            downloadContentJar();
        } catch (UnknownHostException e) {
            printer.accept(Code.ERROR_MISSING_PROXY_CONFIGURATION.getMessage() + String.format("Not able to resolve %s host.", e.getMessage()));
        } catch (ConnectException e) {
            printer.accept(Code.ERROR_WRONG_PROXY_CONFIGURATION.getMessage() + e.getMessage());
        } catch (InvalidProxyCredentialsException e) {
            printer.accept(Code.ERROR_WRONG_PROXY_CREDENTIALS.getMessage() + e.getMessage());
        } catch (SSLHandshakeException e) {
            printer.accept(Code.ERROR_MISSING_SSL_CERTIFICATE.getMessage() + "\n" + e.getClass().getName() + " - " + e.getMessage());
            // After reporting a handshake failure, it also runs the certificate extractor.
            new SSLCertificateExtractor().run();
        } catch (IOException e) {
            printer.accept(Code.ERROR_WITH_COMMUNICATION_WITH_SERVER.getMessage() + e.getMessage());
        } catch (Exception e){
            printer.accept(e.getMessage());
        }
    }

    private void downloadContentJar() throws IOException {
        printCheckingConnection(CONTENT_JAR_URL.formatted(Utils.getFixRepo().getSumServer()));
        Map<String, String> headers = getDefaultHeaders();
        // The Basic credential is the base64 of the value returned by the CGI endpoint. When that
        // call gives no 200, the value is empty and the header becomes "Basic ".
        headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(generateCredentialsCGI().getBytes()));
        HttpURLConnection conn = UtilsConnectionManager.connectionAndRequestOpen(CONTENT_JAR_URL.formatted(Utils.getFixRepo().getSumServer()), "GET", headers, null);
        int responseCode = conn.getResponseCode();
        // Only a 200 triggers a download; any other code returns silently without printing.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            downloadFile(conn, ".jar");
        }
    }

    private String generateCredentialsCGI() throws IOException {
        HttpURLConnection conn = UtilsConnectionManager.connectionAndRequestOpen(CGI_AUTH_URL.formatted(Utils.getFixRepo().getSumServer()), "GET", getDefaultHeaders(), null);
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String output;
            // Lines are joined without separators, so a multi-line body is treated as one string.
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            // Returns the part between the first and second '='. For "key=abc" it returns "abc". A
            // body with no '=' makes index 1 out of range, and that exception reaches the generic
            // catch in diagnoseNetwork.
            return sb.toString().split("=")[1];
        }
        return "";
    }

    // Authenticate with user credentials
    private void authenticateUser() throws Exception {
        String authenticationURL = String.format(AUTH_URL, Utils.getFixRepo().getSumServer());
        printCheckingConnection(authenticationURL);
        printer.accept("Trying to authenticate against %s ...".formatted(authenticationURL));
        // Sends the username and password as a JSON body built from the values after -empowerUser
        // and -empowerPass.
        HttpURLConnection connection = UtilsConnectionManager.connectionAndRequestOpen(
                authenticationURL,
                "POST",
                getDefaultHeaders(),
                getJSONString(Map.of("username", ARGS_LIST.get(ARGS_LIST.indexOf("-empowerUser") + 1),
                        "password", ARGS_LIST.get(ARGS_LIST.indexOf("-empowerPass") + 1)))
                        .getBytes(StandardCharsets.UTF_8));
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            printer.accept("Authentication to %s was successful.".formatted(authenticationURL));
            String response =  UtilsConnectionManager.connectionResponseRead(connection);
            JSONObject result = new JSONObject(response);
            // Authentication that does not return 200 throws, so getDownloadURL is not reached
            // without a token.
            this.token = result.getString("access_token");
        } else if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // A 401 is reported as bad credentials. Any other non-200 code adds the error stream's
            // trimmed text when the server sends one.
            throw new Exception("Authentication failed. Invalid credentials.");
        } else {
            String message = "Authentication failed. Server returned code: " + connection.getResponseCode();
            if (connection.getErrorStream() != null) {
                message += "\n" + Utils.convertInputStreamToString(connection.getErrorStream()).trim();
            }
            throw new Exception(message);
        }
    }

    private void downloadComponent() throws IOException, JSONException {
        // The path comes from the java component URL in the repository response. If that lookup
        // fails, the path is empty and the request goes to the server root.
        String urlStr = "https://" + Utils.getFixRepo().getSumServer() + getDownloadURL();
        printCheckingConnection(urlStr);
        HttpURLConnection connection = UtilsConnectionManager.connectionAndRequestOpen(urlStr, "GET", getDefaultHeaders(), null);
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(CONNECTION_TIME_OUT);
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK) {
            downloadFile(connection, ".zip");
        } else {
            // A non-200 here is printed as a bare code and does not stop the following content.jar
            // check.
            printer.accept("Error: " + responseCode);
        }
        connection.disconnect();
    }

    // Fetch the download server and the download command info
    private String getDownloadURL() throws IOException, JSONException {
        URL url = Utils.getFixRepo().getUpdateUrl();
        String res = "";
        Map<String, String> headers = getDefaultHeaders();
        // Uses the token saved by authenticateUser, which diagnoseNetwork always runs first.
        headers.put("Authorization", "Bearer " + token);
        HttpURLConnection conn = UtilsConnectionManager.connectionAndRequestOpen(url.toString(), "POST", headers,
                getJSONString(Map.of("platform", StepContext.getOS(), "version", "11.0.0.0000-0000")).getBytes(StandardCharsets.UTF_8));
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            SUMLogger.logDebug("The response code from SUM repository service is: " + responseCode);
            String response = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Takes the nested java.url field; a response without it throws JSONException.
            res = new JSONObject(response).getJSONObject("java").getString("url");
        }
        return res;
    }

    private void downloadFile(HttpURLConnection connection, String fileType) throws IOException {
        // The file name is a random UUID prefix plus the given suffix, created directly in SUM
        // home.
        Path output = Files.createTempFile(Paths.get(SUM_HOME), UUID.randomUUID().toString(), fileType);
        printer.accept("Trying to download file from %s".formatted(connection.getURL()));
        Files.copy(connection.getInputStream(), output, StandardCopyOption.REPLACE_EXISTING);
        printer.accept("File %s was downloaded successfully. ".formatted(output.toString()));
        // The file is deleted once the copy finishes, so the check leaves no file behind when it
        // succeeds.
        Files.delete(output);
    }

    private String getJSONString(Map<String, String> fields) {
        JSONObject json = new JSONObject();
        // A field that fails to serialize is reported and skipped, and the remaining fields are
        // still added.
        fields.entrySet().stream().forEach(e -> {
            try {
                json.put(e.getKey(), e.getValue());
            } catch (JSONException ex) {
                printer.accept("Could not create JSON. " + ex.getMessage());
            }
        });
        return json.toString();
    }

    private static Map<String, String> getDefaultHeaders(){
        // Wrapped in a HashMap because Map.of is immutable and several callers add an
        // Authorization header to the result.
        return new HashMap<>(
                        Map.of(
                                "Content-Type", "application/json",
                                "Accept", "application/json"));
    }

    // set proxies
    private void setSystemProxyProperties(String proxyProtocol) {
        // Clears http.nonProxyHosts with an empty value first, so that no host bypasses the
        // configured proxy.
        Utils.setSystemProxyProperty("", null, "http.nonProxyHosts", null, null);
        Utils.setSystemProxyProperty(ARGS_LIST.get(ARGS_LIST.indexOf("-proxyHost") + 1), proxyProtocol, "http.proxyHost", "https.proxyHost", "socksProxyHost");
        Utils.setSystemProxyProperty(ARGS_LIST.get(ARGS_LIST.indexOf("-proxyPort") + 1), proxyProtocol, "http.proxyPort", "https.proxyPort", "socksProxyPort");
        Utils.setSystemProxyProperty(ARGS_LIST.get(ARGS_LIST.indexOf("-proxyUsername") + 1), proxyProtocol, "http.proxyUser", "https.proxyUser", "java.net.socks.username");
        // The password property is set only when the element after -proxyPassword is non-null.
        if (ARGS_LIST.get(ARGS_LIST.indexOf("-proxyPassword") + 1) != null) {
            Utils.setSystemProxyProperty(ARGS_LIST.get(ARGS_LIST.indexOf("-proxyPassword") + 1), proxyProtocol, "http.proxyPassword", "https.proxyPassword", "java.net.socks.password");
        }
    }

    private void printCheckingConnection(String url){
        // The %n markers put a blank line around each check header, which carries an HH:mm:ss
        // timestamp.
        printer.accept("%n[%s] Checking connection to %s%n".formatted(LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), url));
    }
}
