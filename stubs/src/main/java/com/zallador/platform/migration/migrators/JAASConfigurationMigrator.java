/*
 * Stand-in for the outside platform JAAS configuration migrator. It reads the JAAS realms of the
 * old installation's profile (the configuration store's realm files: "realm", "N.module",
 * "N.flag", "N.option.K"), lets subclasses change them, and writes them into the new installation
 * with paths of the old installation moved into the new one.
 */
package com.zallador.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.platform.migration.client.AbstractProfileCmdMigratorClient;
import com.zallador.platform.migration.transform.PathTransformer;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleEntry;
import com.zallador.security.sin.jaas.util.SAGLoginModuleOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.TreeSet;

public class JAASConfigurationMigrator extends MigrationBase {

    /** Where the configuration store keeps its entries inside a profile. */
    public static final String CONFIG_STORE_FOLDER = "configuration/com.zallador.platform.config.propsloader";

    /** Realm files are named after the factory pid JaasConfigurator creates them with. */
    public static final String REALM_FILE_PREFIX = "com.zallador.jaas.realm.pid-";

    private static final String NUMBERED_KEY = "\\d+\\..*";

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.zallador.platform.migration.messages");

    @Override
    public void migrate(IData inputData) throws Exception {
        if (!Boolean.parseBoolean(IDataUtil.getString(inputData.getCursor(), "isSelected"))) {
            return;
        }
        File srcFolder = new File(getSrcProfileDir(
                IDataUtil.getString(inputData.getCursor(), AbstractProfileCmdMigratorClient.SRC_PROFILE_NAME)), CONFIG_STORE_FOLDER);
        File destFolder = new File(getDestProfileDir(
                IDataUtil.getString(inputData.getCursor(), AbstractProfileCmdMigratorClient.DEST_PROFILE_NAME)), CONFIG_STORE_FOLDER);
        File[] realmFiles = srcFolder.listFiles((dir, name) -> name.startsWith(REALM_FILE_PREFIX) && name.endsWith(".properties"));
        if (realmFiles == null || realmFiles.length == 0) {
            MigrationUtil.recordMessage(bundle, "noJaasRealms", srcFolder);
            return;
        }

        LinkedHashSet<SAGLoginContextEntry> entries = new LinkedHashSet<>();
        Map<SAGLoginContextEntry, File> files = new HashMap<>();
        Map<SAGLoginContextEntry, Properties> settings = new HashMap<>();
        for (File realmFile : realmFiles) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(realmFile)) {
                props.load(in);
            }
            SAGLoginContextEntry entry = read(props);
            entries.add(entry);
            files.put(entry, realmFile);
            settings.put(entry, props);
        }

        for (SAGLoginContextEntry entry : executePostMigrationActions(entries)) {
            File srcFile = files.getOrDefault(entry, new File(srcFolder, REALM_FILE_PREFIX + entry.getName() + ".properties"));
            File destFile = new File(destFolder, srcFile.getName());
            Properties props = settings.getOrDefault(entry, new Properties());
            props.keySet().removeIf(key -> key.toString().matches(NUMBERED_KEY));
            write(entry, props, srcFile, destFile);
            destFolder.mkdirs();
            try (OutputStream out = new FileOutputStream(destFile)) {
                props.store(out, null);
            }
            String message = MigrationUtil.formatMessage(bundle, "jaasRealmMigrated", entry.getName(), destFile);
            MigrationUtil.recordMessage(message);
            MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), destFile.getPath(), message));
        }
    }

    /** Subclasses change the realms read from the old installation here before they are written. */
    protected LinkedHashSet<SAGLoginContextEntry> executePostMigrationActions(
            LinkedHashSet<SAGLoginContextEntry> loginContextEntries) throws Exception {
        return loginContextEntries;
    }

    public File getSrcProfileDir(String profileName) {
        return new File(getInstallationData().getSrcDir(), "profiles/" + profileName);
    }

    public File getDestProfileDir(String profileName) {
        return new File(getInstallationData().getDestDir(), "profiles/" + profileName);
    }

    private static SAGLoginContextEntry read(Properties props) {
        SAGLoginContextEntry entry = new SAGLoginContextEntry(props.getProperty("realm"));
        TreeSet<Integer> numbers = new TreeSet<>();
        for (String key : props.stringPropertyNames()) {
            if (key.matches("\\d+\\.module")) {
                numbers.add(Integer.valueOf(key.substring(0, key.indexOf('.'))));
            }
        }
        for (int n : numbers) {
            SAGLoginModuleEntry module = new SAGLoginModuleEntry(props.getProperty(n + ".module"), props.getProperty(n + ".flag"));
            String optionPrefix = n + ".option.";
            Map<String, String> options = new TreeMap<>();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(optionPrefix)) {
                    options.put(key.substring(optionPrefix.length()), props.getProperty(key));
                }
            }
            options.forEach((name, value) -> module.addOption(new SAGLoginModuleOption(name, value)));
            entry.addModule(module);
        }
        return entry;
    }

    private void write(SAGLoginContextEntry entry, Properties props, File srcFile, File destFile) {
        PathTransformer transformer = new PathTransformer();
        props.setProperty("realm", entry.getName());
        int n = 0;
        for (SAGLoginModuleEntry module : entry.getModules()) {
            n++;
            props.setProperty(n + ".module", module.getName());
            props.setProperty(n + ".flag", module.getControlFlag());
            for (SAGLoginModuleOption option : module.getOptions()) {
                if (option.getValue() != null) {
                    props.setProperty(n + ".option." + option.getName(), transformer.transform(option.getName(),
                            option.getValue(), srcFile, destFile, getInstallationData().getSrcDir(), getInstallationData().getDestDir()));
                }
            }
        }
    }
}
