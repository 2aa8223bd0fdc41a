/*
 * Declarative Services component that receives the ConfigurationAdmin service, publishes itself as
 * a static instance while active, and offers helpers for HTTPS connector configurations and
 * release version filtering. The framework injects ConfigurationAdmin through
 * setConfigurationAdmin before calling activate. From then on instance() returns this object until
 * deactivate clears it, so callers must handle a null instance outside that window. The result of
 * getOsgiDynamicConfigurations feeds getOsgiConfigurationProps or getAllOsgiConfigurationProps,
 * and both return null on null or empty input. The version helpers compare release strings against
 * the running bundle's version.
 */
package com.zallador.plm.sd.common;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

@Component
public class OsgiUtils {

    private static final String SERVICE_PID = "service.pid"; //$NON-NLS-1$
    private static final String HTTPS_CONF_ID_PREFIX = "com.zallador.catalina.connector.https.pid"; //$NON-NLS-1$
    /**
     * LDAP filter with a trailing wildcard, so it matches every configuration whose service.pid
     * starts with the prefix.
     */
    private static final String HTTPS_CONFIGURATION_SEARCH = "(service.pid=" + HTTPS_CONF_ID_PREFIX + "*)"; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String ALIAS_PROP = "alias"; //$NON-NLS-1$
    private static final String DEFAULT_HTTPS = "defaultHttps"; //$NON-NLS-1$
    private static Logger logger = LoggerFactory.getLogger(OsgiUtils.class);

    private ConfigurationAdmin configurationAdmin;
    /**
     * Volatile so a thread calling instance() sees the value written by activate or deactivate on
     * another thread.
     */
    private static volatile OsgiUtils instance;

    @Reference
    void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    @Activate
    public void activate() {
        instance = this;
    }

    @Deactivate
    public void deactivate() {
        instance = null;
    }

    public static OsgiUtils instance() {
        return instance;
    }

    /**
     * Always returns null; use {@link #getConfigurationAdmin()} instead.
     */
    public static ConfigurationAdmin getConfigurationAdmin(Class<?> bundleContextClass) {
        return null;
    }

    public ConfigurationAdmin getConfigurationAdmin() {
        return configurationAdmin;
    }

    /**
     * Load https-configurations
     */
    public Configuration[] getOsgiDynamicConfigurations() throws IOException {
        // Returns null, not an empty array, when ConfigurationAdmin is missing, the filter is
        // rejected or nothing matches; each of these cases also reaches the not-found error
        // messages below.
        ConfigurationAdmin ca = getConfigurationAdmin();
        Configuration[] confs = null;
        if (ca != null) {
            try {
                confs = ca.listConfigurations(HTTPS_CONFIGURATION_SEARCH);
            } catch (InvalidSyntaxException e) {
                logger.warn("SPM default keystore cannot be found!\n" + e.getMessage(), e); //$NON-NLS-1$
            }
        } else {
            logger.error("Unable to get ConfigurationAdmin service"); //$NON-NLS-1$
        }

        if (confs == null || confs.length == 0) {
            String notFoundMessage = "Can't find configuration with pattern " //$NON-NLS-1$
                    + "'" + HTTPS_CONFIGURATION_SEARCH + "' " //$NON-NLS-1$ //$NON-NLS-2$
                    + "Will not access any mirror repository hosted on HTTPS"; //$NON-NLS-1$
            logger.error(notFoundMessage);
            logger.error("Please check whether your HTTPS configuration on SPM is disabled");  //$NON-NLS-1$
        }
        return confs;
    }

    /**
     * Collects the properties of all given configurations.
     */
    public static Set<Dictionary<String, Object>> getAllOsgiConfigurationProps(Configuration[] confs) {
        if (confs == null || confs.length == 0) {
            return null;
        }
        // A HashSet keeps properties that compare equal only once, and its iteration order is not
        // the order of confs.
        Set<Dictionary<String, Object>> configurations = new HashSet<>();
        for (Configuration conf : confs) {
            configurations.add(conf.getProperties());
        }

        if (configurations.size() == 0) {
            logger.error("Can't find configuration https configurations"); //$NON-NLS-1$
            return null;
        }
        return configurations;
    }

    /**
     * Returns the properties of the https-configuration with the default alias.
     */
    public static Dictionary<String, Object> getOsgiConfigurationProps(Configuration[] confs) {
        if (confs == null || confs.length == 0) {
            return null;
        }
        // Returns the first configuration, in array order, whose alias equals defaultHttps
        // ignoring case, so DEFAULTHTTPS also matches.
        for (Configuration conf : confs) {
            Dictionary<String, Object> properties = conf.getProperties();
            if (DEFAULT_HTTPS.equalsIgnoreCase((String) properties.get(ALIAS_PROP))) {
                return properties;
            }
        }
        // 'defaultHttps' alias is not found
        String foundConfigurations = Stream.of(confs)
                                           .map(Configuration::getProperties)
                                           .map(confProps -> confProps.get(ALIAS_PROP))
                                           .filter(String.class::isInstance)
                                           .map(String.class::cast)
                                           .collect(Collectors.joining());
        // The aliases listed in the message come only from configurations whose alias is a String;
        // others are left out.
        logger.error("Can't find configuration with alias: '" + DEFAULT_HTTPS + "' " //$NON-NLS-1$ //$NON-NLS-2$
                        + "Available configurations are: " + foundConfigurations); //$NON-NLS-1$
        return null;
    }

    /**
     * Return the version of the specified bundle. If version cannot be read,
     * empty version is returned.
     *
     * @return current bundle's version
     */
    public static Version extractOsgiBundleVersion(Bundle bundle) {
        // A null bundle yields Version.emptyVersion, 0.0.0, with a warning instead of an
        // exception.
        if (bundle != null) {
            return bundle.getVersion();
        }
        logger.warn("Bundle's version is missing. Empty version will be returned !"); //$NON-NLS-1$
        return Version.emptyVersion;
    }

    /**
     * Load all equal or less then current release version
     */
    public static String[] getAllEqualOrLessReleases(String[] releases, BundleContext context) {
        // Without a context the reference version is 0.0.0, so only releases converting to 0.0.0
        // pass the comparison below.
        Version currentReleaseVersion = context == null ? Version.emptyVersion :
                OsgiUtils.extractOsgiBundleVersion(context.getBundle());
        List<String> result = new ArrayList<>();

        for (int i = 0; i < releases.length; i++) {
            // Underscores become dots before conversion, so a release such as 10_5 is handled as
            // 10.5; releases and each of its elements must be non-null.
            String convertedVersion = StringUtils.convertVersionToOsgi(releases[i].replace("_", ".")); //$NON-NLS-1$ //$NON-NLS-2$
            // Releases whose conversion is null or empty are skipped, not compared.
            if (!StringUtils.isNullOrEmpty(convertedVersion)) {
                // Keeps releases at or below the running version: with bundle 10.5.0, a release
                // converted to 10.3.0 is kept and one converted to 10.7.0 is dropped. Kept entries
                // stay in input order and keep their original underscore form.
                if (currentReleaseVersion.compareTo(new Version(convertedVersion)) >= 0) {
                    result.add(releases[i]);
                }
            }
        }
        // Returns an empty array, never null, when nothing qualifies.
        return !result.isEmpty() ? result.toArray(new String[result.size()]) : new String[0];
    }
}
