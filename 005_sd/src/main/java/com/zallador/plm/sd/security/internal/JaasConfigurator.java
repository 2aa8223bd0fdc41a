/*
 * Runs as an OSGi declarative-services component: on activation it reads the jaas.props file
 * packaged in its bundle, picks out the entries of the configuration named by the file's config
 * property, and stores them as one new JAAS realm configuration in the ConfigurationStore. The
 * path is getJaasFile, then parse and parseJaasFile, then the key translation in addJaasModule.
 * The bundle context saved by activate is what getJaasFile needs to find the file. Nothing is
 * created when the file is absent, when the ConfigurationAdmin reference is missing, or when a
 * stored configuration already uses the same realm.
 */
package com.zallador.plm.sd.security.internal;

import com.zallador.platform.config.store.ConfigurationStore;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * A class for adding JAAS configuration to the configuration store; the default jaas configuration is stored at the property file jaas.props
 * 
 */
@Component(immediate = true)
public class JaasConfigurator {

    private static final String JAAS_PROP_FILE = "jaas.props";

    /** standard logger */
    private static final Logger log = LoggerFactory.getLogger(JaasConfigurator.class);

    /**
     * Assigned only in activate and read by getJaasFile, so it must be set before addJaasModule
     * runs.
     */
    private BundleContext bc;
    private ConfigurationAdmin configurationAdmin;
    private ConfigurationStore configurationStore;

    @Reference
    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin)
    {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * Injected by declarative services before activate is called, so addJaasModule can use the
     * store.
     */
    @Reference
    public void setConfigurationStore(ConfigurationStore configurationStore)
    {
        this.configurationStore = configurationStore;
    }

    @Activate
    public void activate(BundleContext bc) {
        this.bc = bc;
        // IOException and URISyntaxException are only logged here and not rethrown, so the
        // component still activates when the file cannot be found or read.
        try {
            addJaasModule();
        } catch (IOException | URISyntaxException e) {
            Utils.logException(e.getMessage(), e, log);
        }
    }

    private boolean addJaasModule() throws IOException, URISyntaxException {
        log.trace("addJaasModule()");
        File jaasFile = getJaasFile();
        log.debug("Jaas configuration file name: " + jaasFile.getAbsolutePath());
        Dictionary<String, Object> props = parse(jaasFile);

        if (props == null) {
            log.error("Nothing to add for jaas module");
            return false;
        }

        if (configurationAdmin == null) {
            log.error("ConfigAdmin is not initialized");
            return false;

        }

        String realmName = (String) props.get("realm");
        // A realm that is already stored is left untouched and counted as success.
        if (getJaasModule(realmName) != null) {
            log.info("Jaas config with realm name: " + realmName + " already exists. Do not add our jaas config");
            return true;
        }
        Map<String, Object> configProps = new HashMap<>();

        //POJO ConfigAdmin - parse the recently read jaas configuration to new map with transformation of keys
        Enumeration<String> keys = props.keys();
        // Example: realm=R, module=M, flag=F and debug=true become realm=R, 1.module=M, 1.flag=F
        // and 1.option.debug=true, plus the factory PID entry added below.
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            //rank not used in POJO 
            if (key.equals("rank")) {
                continue;
            }
            // The rank entry holds an Integer and is skipped above. parseJaasFile stored every
            // other value as a String, so this cast holds.
            String value = (String) props.get(key);
            switch (key) {
            case "realm":
                configProps.put("realm", value);
                break;
            case "module":
                //just one module supported for JAAS 
                configProps.put("1.module", value);
                break;
            case "flag":
                //just one flag supported
                configProps.put("1.flag", value);
                break;
            default:
                configProps.put("1.option." + key, value);
                break;
            }
        }

        // No parsed key can produce this name, because each unknown key gets the 1.option. prefix.
        String strPidKey = "service.factoryPid";
        String strPidValue = "com.zallador.jaas.realm.pid";
        configProps.put(strPidKey, strPidValue);

        configurationStore.create(configProps);
        log.info("Added jaas configuration for realm " + realmName + ".");
        return true;

    }

    /**
     * Get jaas configuration for a given realm name
     * 
     * @param realmName 
     * @return Config or null if the configuration of a given realm not exists
     */
    private Map<String, Object> getJaasModule(String realmName) throws IOException {
        // Reads each stored configuration in turn and returns the first whose realm property
        // equals realmName. A configuration without a realm never matches.
        for (URI uri : configurationStore.list().keySet()) {
            Map<String, Object> config = configurationStore.read(uri);
            String strRealm = (String) config.get("realm");
            if (realmName.equals(strRealm)) {
                log.info("Jaas configuration for realm " + realmName + " already exists.");
                return config;
            }
        }
        return null;
    }

    /**
     * Parses jaas config file and return configuration in the form of dictionary or null if the given file does not exist
     * 
     * @param f - file to read
     * @throws IOException 
     */

    private static Dictionary<String, Object> parse(File f) throws IOException {
        // A missing file yields null, which addJaasModule logs as nothing to add and reports as
        // false.
        if (!f.exists()) {
            return null;
        }
        log.debug("Adding new Property object for jaas module");
        log.trace("Parsing file: " + f.getAbsolutePath());
        return parseJaasFile(f);
    }

    private File getJaasFile() throws FileNotFoundException, IOException, URISyntaxException {
        // getEntry searches only inside the bundle and returns null for a missing entry. That case
        // becomes a FileNotFoundException, which activate logs.
        URL urlJaasPropsFile = bc.getBundle().getEntry(JAAS_PROP_FILE);
        if (urlJaasPropsFile == null) {
            throw new FileNotFoundException("Cannot find property of bundle " + JAAS_PROP_FILE);
        }
        // FileLocator.toFileURL turns the bundle-internal URL into a file: URL, so a java.io.File
        // can be built from it.
        URL url = FileLocator.toFileURL(urlJaasPropsFile);
        return new File(URIUtil.toURI(url));
    }

    private static Dictionary<String, Object> parseJaasFile(File f) throws FileNotFoundException, IOException {
        Properties propFile = new Properties();
        try (InputStream is = new FileInputStream(f)) {
            propFile.load(is);
        }

        Dictionary<String, Object> propsRet = new Hashtable<>();

        // The config property names the configuration to use. Only keys that start with that name
        // followed by a dot are read.
        String confs = propFile.getProperty("config");
        String jaasConf = confs;

        //keys of the selected configuration are prefixed with its name
        for (Object k : propFile.keySet()) {
            String key = (String) k;
            if (key.startsWith(jaasConf + ".")) {
                // The prefix is cut at the first dot, so with config=myconf the key myconf.flag
                // yields flag.
                String orgKey = key.substring(key.indexOf('.') + 1);
                String value = propFile.getProperty(key);
                switch (orgKey) {
                case "realm":
                    propsRet.put("realm", value);
                    break;
                case "module":
                    propsRet.put("module", value);
                    break;
                case "flag":
                    propsRet.put("flag", value);
                    break;
                //in POJO we dont have rank property 
                case "rank":
                    // A non-numeric rank makes Integer.valueOf throw NumberFormatException.
                    propsRet.put("rank", Integer.valueOf(value));
                    break;
                default:
                    //stored under its plain key, turned into an option entry later
                    propsRet.put(orgKey, value);
                    break;
                }
                log.trace("Added properties for JAAS: " + orgKey + "=" + value);
            }
        }
        return propsRet;
    }
}
