package com.zallador.plm.sum.client.launcher.ssl;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptorLegacy;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.MissingPasswordFile;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * <code>SSLContextManager</code> provides the {@code SSLContext}, and customizes how trust store values are
 * obtained from different sources.
 * </p>
 */
public final class SSLContextManager
{
    private static final String CLIENT_TRUSTSTORE = "keystore";
    private static final String KEYSTORE_FILE_PROP = "keystoreFile";
    private static final String KEYSTORE_PASS = "manage";
    private static final String KEYSTORE_PASS_PROP = "keystorePass";
    private static final String JAVAX_NET_SSL_KEY_STORE_TYPE = "javax.net.ssl.keyStoreType";

    /**
     * Cached context shared by every caller; null until the first successful initSslContext.
     * Package-visible, so code in this package can reset it to force a rebuild.
     */
    static SSLContext sc;

    private SSLContextManager()
    {

    }

    /**
     * Lazily builds the context once and returns the same instance afterwards. Synchronized so
     * concurrent first calls cannot both initialize.
     */
    public static synchronized SSLContext getSSLContext() throws IOException, GeneralSecurityException,
    MissingPasswordFile, EncryptionException
    {
        if (sc != null)
        {
            return sc;
        }

        // IF NOT INITIALIZED, THEN INITIALIZE
        initSslContext();

        return sc;
    }

    /**
     * This method will perform the following operations :
     * <br>
     * (1) It will create a JSSE SSLContext object
     * <br>
     * (2) It will than load all trust manager necessary for the ssl communication
     * <br>
     * (3) It will initialize the ssl context with the trust manager loaded on step 2
     *
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws EncryptionException
     * @throws MissingPasswordFile
     */
    static synchronized SSLContext initSslContext() throws IOException, GeneralSecurityException, EncryptionException,
    MissingPasswordFile
    {
        // Built in a local and assigned to sc only after init succeeds, so if a step throws, sc
        // keeps its previous value and the next getSSLContext call retries.
        final SSLContext context = SSLContext.getInstance("TLS");

        // LOAD EXISTING TRUST MANAGER
        final List<X509TrustManager> spmDefaultTrustStores = loadTrustManager();

        // LOAD LAUNCHER and BOOTSTRAPPER TRUST MANAGER (keystore)
        final List<X509TrustManager> launcherTrustStores = loadLauncherTrustManager();

        // ADD BOOTSTRAPPER TRUST STORES TO THE TRUST CHAIN
        spmDefaultTrustStores.addAll(launcherTrustStores);

        // All sources are wrapped in one composite because SSLContext.init uses only the first
        // X509TrustManager of the array; separate entries would ignore the rest.
        final TrustManager[] trustManagers =
            {
                new CompositeX509TrustManager(spmDefaultTrustStores)
            };
        // A null key manager array means no client certificate is offered; this context only
        // verifies servers.
        context.init(null, trustManagers, new SecureRandom());
        sc = context;

        return sc;
    }

    /**
     * Load the bootstrapper trust manager from the keystore on the classpath
     *
     * @return list of X509 trust managers
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableEntryException
     */
    private static List<X509TrustManager> loadLauncherTrustManager() throws KeyStoreException, NoSuchAlgorithmException,
    CertificateException, IOException, UnrecoverableEntryException
    {
        // Trust managers from the keystore bundled next to this class on the classpath, always
        // added after the Java default and SUM_SSL_CONF ones.
        final List<X509TrustManager> trustManagers = new ArrayList<>();
        // LOAD THE TRUST MANAGER FROM KEYSTORE
        final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        final char[] keystorePassArray = KEYSTORE_PASS.toCharArray();
        // The resource name is resolved relative to this class's package. If it is absent,
        // getResourceAsStream returns null and KeyStore.load(null, ...) creates an empty store
        // instead of failing.
        try (InputStream in = SSLContextManager.class.getResourceAsStream(CLIENT_TRUSTSTORE))
        {
            ks.load(in, keystorePassArray);
        }

        trustManagers.addAll(getTrustManagers(ks));
        return trustManagers;
    }

    /**
     * Load all trust managers which are responsible for ssl communication: the Java default ones, and the ones
     * of the keystore defined in the properties file that the SUM_SSL_CONF environment variable points to.
     *
     * @return list of X509 trust managers
     * @throws IOException
     * @throws GeneralSecurityException
     * @throws EncryptionException
     */
    private static List<X509TrustManager> loadTrustManager() throws IOException, GeneralSecurityException,
    EncryptionException
    {
        // Order matters: the Java default trust managers come first, then the optional
        // SUM_SSL_CONF keystore. A missing or empty variable, a missing file or a missing
        // keystoreFile property each fall back to the defaults alone, never to an error.
        final List<X509TrustManager> trustManagers = new ArrayList<>();

        // ADD JAVA DEFAULT
        trustManagers.addAll(getTrustManagers(null));

        // LOAD DEFAULT SPM TRUST JSSE
        final String sumSSLConf = System.getenv("SUM_SSL_CONF");

        SUMLogger.logDebug("[SSLContextManager] get SUM_SSL_CONF=" + sumSSLConf);

        if ((sumSSLConf == null) || sumSSLConf.isEmpty())
        {
            SUMLogger.logDebug("[SSLContextManager] SUM_SSL_CONF variable is empty or it is not set.");
            SUMLogger.logDebug("[SSLContextManager] Using default trust managers.");
            return trustManagers; // SUM_SSL_CONF is not set. Using only java default.
        }

        final File sumSSLConfFile = new File(sumSSLConf);
        if (!sumSSLConfFile.exists())
        {
            SUMLogger.logInfo(
                "[WARNING] [SSLContextManager] SUM_SSL_CONF environment variable is set, but it points to a non-existing resource: "
                    + sumSSLConfFile);
            SUMLogger.logInfo("[WARNING] [SSLContextManager] Using default trust managers.");
            SUMLogger.logInfo("");
            return trustManagers; // SUM_SSL_CONF file does not exist. Using only java default.
        }

        SUMLogger.logDebug("[SSLContextManager] SUM_SSL_CONF points to an existing resource: " + sumSSLConfFile);
        final Properties sumSSLConfProperties = new Properties();
        try (FileInputStream confIn = new FileInputStream(sumSSLConfFile))
        {
            sumSSLConfProperties.load(confIn);
        }
        final String keystoreFileProp = sumSSLConfProperties.getProperty(KEYSTORE_FILE_PROP);

        // A missing or empty keystoreFile property returns silently at this point, without the
        // warning given for a missing config file.
        if ((keystoreFileProp == null) || keystoreFileProp.isEmpty())
        {
            return trustManagers;
        }

        final File keystoreFile = new File(keystoreFileProp);
        if (keystoreFile.exists())
        {
            // The javax.net.ssl.keyStoreType system property overrides the keystore type;
            // otherwise the JVM default type is used. The bundled keystore always uses the default
            // type.
            final KeyStore ks =
                KeyStore.getInstance(System.getProperty(JAVAX_NET_SSL_KEY_STORE_TYPE, KeyStore.getDefaultType()));

            final CipherEncryptorLegacy cipher = new CipherEncryptorLegacy();
            // When keystorePass is present it is decrypted relative to the SUM home; when absent,
            // the built-in password is used. A keystorePass that fails to decrypt throws instead
            // of falling back.
            final char[] keystorePassArray =
                (sumSSLConfProperties.getProperty(KEYSTORE_PASS_PROP) != null)
                ? cipher.decryptAndStore(StepContext.getSumHome(), sumSSLConfProperties.getProperty(KEYSTORE_PASS_PROP))
                    .toCharArray()
                : KEYSTORE_PASS.toCharArray();

            try (FileInputStream in = new FileInputStream(keystoreFile))
            {
                ks.load(in, keystorePassArray);
            }

            trustManagers.addAll(getTrustManagers(ks));
        }
        else
        {
            // A keystore path that does not exist is only logged at debug level, and loading
            // continues with the trust managers collected so far.
            SUMLogger.logDebug("SPM default keystore cannot be found! (" + keystoreFile.getAbsolutePath() + ')');
        }

        return trustManagers;
    }

    /**
     * Get the trust manager for the defined key store
     *
     * @return list of X509 trust manager
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private static List<X509TrustManager> getTrustManagers(final KeyStore ks)
        throws KeyStoreException, NoSuchAlgorithmException
    {
        // A null keystore makes the factory use the JVM's default trust material, which is how the
        // Java default trust managers are obtained. Managers that are not X509 are dropped.
        final List<X509TrustManager> trustManagers = new ArrayList<>();
        final TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(ks);

        for (final TrustManager trustManager : trustManagerFactory.getTrustManagers())
        {
            if (trustManager instanceof X509TrustManager)
            {
                trustManagers.add((X509TrustManager) trustManager);
            }
        }
        return trustManagers;
    }
}
