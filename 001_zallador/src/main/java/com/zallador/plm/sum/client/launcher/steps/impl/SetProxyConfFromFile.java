/*
 * Reads proxy settings from the proxy.cnf file under the SUM home and applies them both as
 * launcher proxy arguments in the context and as JVM system properties of the running process. run
 * loads the file into proxyProperties, then setProxyParams maps each known key and decrypts a
 * stored proxy password. When a credential store file exists and a user id was given, the password
 * is then taken from that store instead. With the store present, proxy.cnf is rewritten without
 * the password. A successful run marks the proxy as already configured in the context.
 */
package com.zallador.plm.sum.client.launcher.steps.impl;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptor;
import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptorLegacy;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.steps.AbstractAction;
import com.zallador.plm.sum.client.launcher.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SetProxyConfFromFile extends AbstractAction implements Constants {
    /**
     * Shared by the private methods: filled by loadProperties, read by setProxyParams and written
     * back to disk by updateLegacyProxyConfig, so they must run in that order.
     */
    protected Properties proxyProperties = new Properties();

    private IStatus loadProperties(File proxyCnf) {

        SUMLogger.logDebug("Loading proxy.cnf: " + proxyCnf);

        // Any IOException, including a missing file, becomes an ERROR_LOADING_PROXY_FILE status
        // and stops run before any setting is applied.
        try (InputStream input = new FileInputStream(proxyCnf);) {

            proxyProperties.load(input);

        } catch (IOException e) {
            return new Status(getClass().getSimpleName(), Code.ERROR_LOADING_PROXY_FILE, e.getMessage(), e);
        }

        return null;
    }

    private IStatus setProxyParams() {

        // The protocol is read before the loop because the property names chosen for user, host,
        // port and password depend on it; it defaults to HTTP.
        String type = proxyProperties.containsKey("proxy.protocol") ? proxyProperties.getProperty("proxy.protocol") : "HTTP";

        boolean sensDataStoreAvailable = false;
        boolean proxyAuthenticatonNeeded = false;
        String updateManagerShadowFilePath = StepContext.getSumHome() + UPDATE_MANAGER_DIR + "/store/" + ".shadow";
        File nsmDir = new File(updateManagerShadowFilePath);

        // Only the existence of the .shadow file is checked; this flag decides both the store read
        // and the rewrite of proxy.cnf.
        if (nsmDir.exists()) {
            sensDataStoreAvailable = true;
        }

        // Properties keeps no order, so the store is read once, after every key has been seen.
        for (Object key : proxyProperties.keySet()) {

            if ("proxy.userid".equals(key)) {
                String value = proxyProperties.getProperty((String) key);
                context.getLauncherArgs().putProxyArg("-proxyUsername", value);
                SUMLogger.logDebug("Set proxy user: " + value);

                // setUpSytemProperties receives the value, the type and the HTTP, HTTPS and SOCKS
                // property names, and the name it returns is the one set.
                String element = setUpSytemProperties(value, type, "http.proxyUser", "https.proxyUser", "java.net.socks.username");

                // Only a user id marks authentication as needed, so the store password is read
                // only when proxy.userid is present.
                proxyAuthenticatonNeeded = true;

                System.setProperty(element, value);

            } else if ("proxy.nonproxyhosts".equals(key)) {

                String value = proxyProperties.getProperty((String) key);
                context.getLauncherArgs().putProxyArg("-nonProxyHosts", value);
                SUMLogger.logDebug("Set non proxy hosts: " + value);

                // Non-proxy hosts are always written to http.nonProxyHosts, whatever the type.
                String element = "http.nonProxyHosts";

                System.setProperty(element, value);

            } else if ("proxy.host".equals(key)) {

                String value = proxyProperties.getProperty((String) key);
                context.getLauncherArgs().putProxyArg("-proxyHost", value);
                SUMLogger.logDebug("Set proxy host: " + value);

                String element = setUpSytemProperties(value, type, "http.proxyHost", "https.proxyHost", "socksProxyHost");

                System.setProperty(element, value);

            } else if ("proxy.protocol".equals(key)) {

                // The protocol is passed on only as a launcher argument; its effect on property
                // names was already taken into type above.
                String value = proxyProperties.getProperty((String) key);
                context.getLauncherArgs().putProxyArg("-proxyProtocol", value);
                SUMLogger.logDebug("The proxy protocol is: " + value);

            } else if ("proxy.port".equals(key)) {

                String value = proxyProperties.getProperty((String) key);
                context.getLauncherArgs().putProxyArg("-proxyPort", value);
                SUMLogger.logDebug("Set proxy port: " + value);

                String element = setUpSytemProperties(value, type, "http.proxyPort", "https.proxyPort", "socksProxyPort");

                System.setProperty(element, value);

            } else if ("proxy.password".equals(key)) {

                String value = proxyProperties.getProperty((String) key);
                if (value != null) {
                    try {
                        CipherEncryptorLegacy cipher = new CipherEncryptorLegacy();
                        // Decryption uses the legacy cipher; a failure returns
                        // ERROR_IN_ENCRYPTION_OF_STRING at once, leaving the remaining keys
                        // unprocessed and the proxy not marked configured.
                        value = cipher.decrypt(value);
                    } catch (IllegalBlockSizeException | BadPaddingException | EncryptionException e) {
                        SUMLogger.logError("Error during decryption in legacy mode. ", e, this.getClass().getSimpleName(), Level.SEVERE);
                        return new Status(getClass().getSimpleName(), Code.ERROR_IN_ENCRYPTION_OF_STRING, e.getMessage(), e);
                    }
                }
                String element = setUpSytemProperties(value, type, "http.proxyPassword", "https.proxyPassword", "java.net.socks.password");
                System.setProperty(element, value);
                SUMLogger.logDebug("Proxy pazzword has been set as system property: " + element);

                context.getLauncherArgs().putProxyArg("-proxyPassword", value);
                SUMLogger.logDebug("Proxy pazzword has been set as Launcher argument: -proxyPassword");

            }
        }

        // Running after the loop, the store password replaces any -proxyPassword set from
        // proxy.password, whatever key order the loop saw.
        if (proxyAuthenticatonNeeded && sensDataStoreAvailable) {

                try {
                    SUMLogger.logDebug("Read creadentials from " + updateManagerShadowFilePath);
                    // The password is decrypted under the key proxy from the update manager
                    // directory; an EncryptionException or IOException ends the step with
                    // ERROR_CREATING_PROXY_CNF_FILE.
                    char[] paziaWord = new CipherEncryptor(StepContext.getSumHome() + UPDATE_MANAGER_DIR).decrypt("proxy");

                    context.getLauncherArgs().putProxyArg("-proxyPassword", new String(paziaWord));
                    SUMLogger.logDebug("Set proxy pazzword to arguments as -proxyPassword");

                    String elementPaziaword = "HTTP".equals(type) ? "http.proxyPassword" : "java.net.socks.password";

                    System.setProperty(elementPaziaword, new String(paziaWord));
                    SUMLogger.logDebug("Set proxy pazzword as a System property after " + elementPaziaword);

                } catch (EncryptionException | IOException e) {
                    return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, e.getMessage(), e);
                }
        }

        if (sensDataStoreAvailable) {
            updateLegacyProxyConfig();
        }

        return null;
    }

    private IStatus updateLegacyProxyConfig() {
        String proxyCnfFileStr = StepContext.getSumHome() + PROXY_CNF;

        // Opening the FileOutputStream truncates proxy.cnf before the new contents are stored.
        try (OutputStream output = new FileOutputStream(proxyCnfFileStr)) {

            proxyProperties.setProperty("enableSystemProxies", "false");
            SUMLogger.logDebug("Set property: enableSystemProxies=" + "false");
            // The password is also removed from the in-memory properties, so the rewritten file
            // keeps every other key plus enableSystemProxies=false but no proxy.password.
            proxyProperties.remove("proxy.password");
            proxyProperties.store(output, null);

        } catch (IOException io) {

            return new Status(getClass().getSimpleName(), Code.ERROR_CREATING_PROXY_CNF_FILE, io.getMessage(), io);
        }

        return null;
    }

    @Override
    public IStatus run() {

        File proxyCnf = new File(StepContext.getSumHome() + PROXY_CNF);

        SUMLogger.logDebug("Loading proxy.cnf: " + proxyCnf);

        IStatus s = loadProperties(proxyCnf);

        // An error from loading or from setProxyParams is returned at once, so
        // setAlreadyConfiguredProxy is reached only after both succeed.
        if (s != null) {
            return createStatus(s);
        }

        s = setProxyParams();

        if (s != null) {
            return createStatus(s);
        }

        context.setAlreadyConfiguredProxy(true);

        return createStatus(new Status(getClass().getSimpleName(), Code.OK, null, null));

    }

    @Override
    public boolean toBeExecuted() {

        // The step runs only for installs that use none of a source directory, an image or a
        // repository. It also needs proxy.cnf to exist and no proxy arguments on the command line,
        // and the operation must be start, given explicitly or implied by empty control arguments.
        boolean notFromServer = context.isInstallFromSourceDir() || context.isInstallImage() || context.isInstallFromRepo();
        boolean proxy = context.isProxyCnfExists() && context.getLauncherArgs().getProxyArgs().isEmpty();

        return !notFromServer && proxy
                && (context.getLauncherArgs().getControlArgs().isEmpty() || "start".equals(context.getLauncherArgs().getControlArgs().get(0)));

    }

}
