package com.zallador.plm.sd.security;

import com.zallador.plm.sd.common.OsgiUtils;
import com.zallador.plm.sd.common.Settings;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.osgi.service.security.TrustEngine;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

/**
 * Helper class to perform SSLContext processing.
 *
 */
public final class SSLContextManager {
    /**
     * key for trust storre pass property used as key word to retrive info about keystore during configuration.
     */
    private static final String KEYSTORE_PASS_PROP = "keystorePass";

    /**
     * key for trust storre type property used as key word to retrive info about keystore
     * during configuration.
     */
    private static final String KEYSTORE_TYPE_PROP = "keystoreType";
    private static final String KEYSTORE_FILE_PROP = "keystoreFile";
    /**
     * Alias passed to SDTrustEngine for each configured keystore.
     */
    private static final String KEYSTORE_USER = "Administrator";
    /**
     * Fallback password used when a configuration gives no keystore password.
     */
    private static final String KEYSTORE_PASS = "manage";
    private static final String JKS = "JKS";

    private static final String JAVAX_NET_SSL_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";

    private SSLContextManager() {
    }
    /**
     * Common log facility.
     */
    private static Logger logger = LoggerFactory.getLogger(SSLContextManager.class);

    /**
     * Main SSL context that should be used for processing secure communication with remote repositories.
     */
    static SSLContext sc;

    /**
     * Allows to return common SSL context variable. In case if it is not initilized yet
     * it create new one and using all SSLContext re-initilization routine,
     * and registers its socket factory as an OSGi service.
     * @return single SSL context.
     * @throws IOException
     */
    public static synchronized SSLContext getSSLContext() throws IOException {

        // The context is cached for the JVM, so later keystore changes need initSslContext to
        // rebuild it.
        if (sc != null) {
            return sc;
        }

        //re-init ssl context
        initSslContext();

        final Hashtable<String, Object> serviceProperties = new Hashtable<String, Object>();
        // The highest ranking makes this factory preferred over other registered SSLSocketFactory
        // services.
        serviceProperties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);

        // Requires the class to be loaded from an OSGi bundle; otherwise getBundle returns null
        // and this throws.
        FrameworkUtil.getBundle(SSLContextManager.class).getBundleContext()
        .registerService(SSLSocketFactory.class.getName(), sc.getSocketFactory(), serviceProperties);

        return sc;
    }

    /**
     * Re - initialize main SSL context for working with secured connections.
     * SSL initialization should perform more extended pool of key stores.
     *
     * @return SSLContext instance that initialized with appropriate context information.
     * @throws IOException
     */
    static synchronized SSLContext initSslContext() throws IOException {

        try {
            // Assigns the shared field once initialised, so a direct call replaces the cached context
            // without registering it again.
            final SSLContext context = SSLContext.getInstance("TLS");

            final TrustManager[] trustManagers = new TrustManager[] {
                    new CompositeX509TrustManager(loadTrustManager()) };

            // A null key manager means no client certificate is offered by this context.
            context.init(null, trustManagers, new SecureRandom());
            sc = context;

        } catch (final GeneralSecurityException e) {
            Utils.logException(e.getMessage(), e);
            // Security failures are wrapped so callers handle only IOException.
            throw new IOException(e);
        }

        return sc;
    }



    static SSLContext headlessSc;


    /**
     * Returns the SSL context with both key and trust managers, creating it on first use.
     * Unlike {@link #getSSLContext()} it is not registered as an OSGi service.
     */
    public static synchronized SSLContext getHeadlessSSLContext() throws IOException {

        if (headlessSc != null) {
            return headlessSc;
        }

        //re-init ssl context
        initSslInternalContext();

        final Hashtable<String, Object> serviceProperties = new Hashtable<String, Object>();
        serviceProperties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);

        return headlessSc;
    }



    /**
     * Re - initialize SSL context for working with secured connections including client key managers.
     * Additionally it perform all logic for Software AG keystore infrastructure.
     * SSL initialization should perform more extended pool of key stores.
     *
     * @return SSLContext instance that initialized with appropriate context information.
     * @throws IOException
     */
    static synchronized SSLContext initSslInternalContext() throws IOException {

        try {
            final SSLContext context = SSLContext.getInstance("TLS");

            final KeyManager[] keyManagers = new KeyManager[] {
                    new CompositeX509KeyManager(loadKeyManager()) };

            final TrustManager[] trustManagers = new TrustManager[] {
                    new CompositeX509TrustManager(loadTrustManager()) };

            // This context presents client keys as well as trusting the combined stores.
            context.init(keyManagers, trustManagers, new SecureRandom());
            headlessSc = context;

        } catch (final GeneralSecurityException e) {
            Utils.logException(e.getMessage(), e);
            throw new IOException(e);
        }

        return headlessSc;
    }

    /**
     * Hostname verifier saved from the JVM default, so it can be restored later.
     */
    static HostnameVerifier hv;
    /**
     * Keeps only the first verifier captured, so a later call cannot overwrite the saved default.
     */
    public static synchronized void persistDefaultHostnameVerifier() {
        if (hv != null) {
            return;
        }
        hv = HttpsURLConnection.getDefaultHostnameVerifier();
    }
    public static synchronized void setPersistedHostnameVerifierAsDefault() {
        // Does nothing if no verifier was saved first.
        if (hv != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        }
    }

    /**
     * Utility method to load trust-managers according following the priority :
     * - JRE trust store
     * - keystore with the bundled internal CA certificate
     * - OSGi configuration trust store
     *
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private static List<X509TrustManager> loadTrustManager() throws IOException, GeneralSecurityException {

        final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        // Step 1: Load the Java trust-managers
        trustManagers.addAll(getTrustManagers(null));

        // Step 2: : add the current OSGi bundle keystore
        KeyStore ks = loadDefaultKeyStore();
        importInternalCertificate(ks);
        trustManagers.addAll(getTrustManagers(ks));

        // Step 3: : add all the keystores declared in the platform
        final Set<Dictionary<String, Object>> configurationProperties =
                OsgiUtils.getAllOsgiConfigurationProps(OsgiUtils.instance().getOsgiDynamicConfigurations());

        if (configurationProperties == null) {
            logger.warn("SPM keystore cannot be found!");
        } else {

            for (final Dictionary<String, Object> props : configurationProperties) {
                // Configurations without a keystore file are skipped.
                if (null == props.get(KEYSTORE_FILE_PROP)) {
                    continue;
                }

                final File keystoreFile = new File((String) props.get(KEYSTORE_FILE_PROP));
                if (keystoreFile.exists()) {
                    final String keystoreType;
                    // Defaults to JKS only for the trust engine; loadInternalKeyStore falls back to
                    // its own type when none is configured.
                    if (null != props.get(KEYSTORE_TYPE_PROP)) {
                        keystoreType = (String) props.get(KEYSTORE_TYPE_PROP);
                    } else {
                        keystoreType = JKS;
                    }

                    char[] keystorePass;
                    if (null != props.get(KEYSTORE_PASS_PROP)) {
                        // The password is expected as a char array; a String value would throw
                        // ClassCastException here.
                        keystorePass = (char[]) props.get(KEYSTORE_PASS_PROP);
                    } else {
                        keystorePass = KEYSTORE_PASS.toCharArray();
                    }

                    final SDTrustEngine systemTrustEngine =
                            new SDTrustEngine(keystoreFile.getAbsolutePath(), keystoreType, keystorePass, KEYSTORE_USER);

                    // A trust engine is registered on every call for every existing keystore, so
                    // repeated initialisation adds duplicate services.
                    Utils.getBundleContext(SSLContextManager.class).registerService(TrustEngine.class.getName(),
                            systemTrustEngine, new Hashtable<String, Object>(7));

                    // The file is loaded with the configured type, else the javax.net.ssl.keyStoreType
                    // type or the JVM default.
                    ks = loadInternalKeyStore(keystoreFile, keystorePass, (String) props.get(KEYSTORE_TYPE_PROP));
                    trustManagers.addAll(getTrustManagers(ks));
                } else {
                    logger.warn("SPM keystore cannot be found! (" + keystoreFile.getAbsolutePath() + ')');
                }
            }
        }
        return trustManagers;
    }

    private static List<X509KeyManager> loadKeyManager() throws IOException, GeneralSecurityException {

        final List<X509KeyManager> keyManagers = new ArrayList<X509KeyManager>();

        // Step 1: : add the current OSGi bundle keystore
        KeyStore ks = loadDefaultKeyStore();
        importInternalCertificate(ks);
        // Key managers for the bundled store use the default Java keystore password from Settings.
        keyManagers.addAll(getKeyManagers(ks, Settings.getDefaultJavaKeystorePassword()));

        // Step 2: : add all the keystores declared in the platform
        final Set<Dictionary<String, Object>> configurationProperties =
                OsgiUtils.getAllOsgiConfigurationProps(OsgiUtils.instance().getOsgiDynamicConfigurations());

        if (configurationProperties == null) {
            // Not fatal: the key managers from the bundled store are still returned.
            logger.error("Please check whether your HTTPS configuration on SPM is disabled");
        } else {
            boolean atLeastOneKeyStoreExists = false;
            for (final Dictionary<String, Object> props : configurationProperties) {
                if (null == props.get(KEYSTORE_FILE_PROP)) {
                    continue;
                }

                final File keystoreFile = new File((String) props.get(KEYSTORE_FILE_PROP));
                if (keystoreFile.exists()) {
                    atLeastOneKeyStoreExists = true;
                    char[] keystorePass;
                    if (null != props.get(KEYSTORE_PASS_PROP)) {
                        keystorePass = (char[]) props.get(KEYSTORE_PASS_PROP);
                    } else {
                        keystorePass = KEYSTORE_PASS.toCharArray();
                    }

                    ks = loadInternalKeyStore(keystoreFile, keystorePass, (String) props.get(KEYSTORE_TYPE_PROP));
                    keyManagers.addAll(getKeyManagers(ks, keystorePass));
                } else {
                    logger.warn("SPM keystore cannot be found! '" + keystoreFile.getAbsolutePath());
                }
            }
            if (!atLeastOneKeyStoreExists) {
                logger.error("Will not access any mirror repository hosted on HTTPS because no one keystore is find");
            }
        }
        return keyManagers;
    }

    private static KeyStore loadInternalKeyStore(final File keystoreFile, char[] keystorePass, String keystoreType)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException {
        // Without a configured type, the system property overrides the default type.
        final KeyStore ks = KeyStore.getInstance(keystoreType != null ? keystoreType
                : System.getProperty(JAVAX_NET_SSL_KEY_STORE_TYPE, KeyStore.getDefaultType()));
        try (final FileInputStream in = new FileInputStream(keystoreFile)) {
            ks.load(in, keystorePass);
        }
        return ks;
    }

    private static KeyStore loadDefaultKeyStore() throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store rather than reading a file.
        ks.load(null);
        return ks;
    }

    private static void importInternalCertificate(final KeyStore ks) throws CertificateException, KeyStoreException,
            IOException {

        // If the resource is missing, the stream is null and generateCertificates fails.
        try (final InputStream is =
                SSLContextManager.class.getClassLoader().getResourceAsStream("ZallaDorInternalCA.crt")) {

            CertificateFactory cf;

            cf = CertificateFactory.getInstance("X.509");

            final Iterator i = cf.generateCertificates(is).iterator();
            int counter = 0;
            while (i.hasNext()) {

                final Certificate cert = (Certificate) i.next();

                // Aliases are numbered from 0 so that several certificates in one file do not
                // overwrite each other.
                ks.setCertificateEntry("SAGInternalCA" + counter, cert);
                counter++;
            }
        }
    }

    private static List<X509TrustManager> getTrustManagers(final KeyStore ks) throws KeyStoreException,
            NoSuchAlgorithmException {
        final List<X509TrustManager> trustManagers = new ArrayList<>();
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        trustManagerFactory.init(ks);

        for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            // Only X.509 managers are kept, because the composite managers take X509 lists.
            if (trustManager instanceof X509TrustManager) {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
        return trustManagers;
    }

    private static List<X509KeyManager> getKeyManagers(final KeyStore ks, char[] ksPwd)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        final List<X509KeyManager> keyManagers = new ArrayList<>();
        final KeyManagerFactory keyManagerFactory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password is used to unlock the store's keys.
        keyManagerFactory.init(ks, ksPwd);

        for (final KeyManager keyManager : keyManagerFactory.getKeyManagers()) {
            if (keyManager instanceof X509KeyManager) {
                keyManagers.add((X509KeyManager) keyManager);
            }
        }
        return keyManagers;
    }
}
