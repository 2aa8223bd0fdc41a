/*
 * Rebuilds the LDAP login modules from the profile's LDAP server pid property files. It first
 * removes all existing LDAP modules. For each pid file in the source profile's propsloader folder,
 * it copies the file to the destination profile, reads it, and adds an LDAP module. The alias
 * comes from the file name, and the domain comes from the file's domain property or else the
 * alias. Truststore and keystore paths in the copied file are then rewritten for the destination,
 * and each store is copied if it does not yet exist there.
 */
package com.zallador.plm.migrator;

import com.zallador.platform.migration.transform.PathTransformer;
import com.zallador.security.sin.jaas.util.SAGLoginContextEntry;
import com.wm.util.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This is the base class for all migrators for JAAS configuration migration for post 9.9
 */
public abstract class BasePost99JaasConfigurationMigrator extends BaseJaasConfigurationMigrator {

    private static final String TRUSTSTORE_URL = "truststoreUrl";
    private static final String KEYSTORE_URL = "keystoreUrl";
    private static final String PROPERTIES_SUFFIX = ".properties";
    private Logger logger = Logger.getLogger(BasePost99JaasConfigurationMigrator.class);


    protected abstract String getProfileName();


    /**
     * This function adds 'com.zallador.security.sin.is.ldap.lm.LDAPLoginModule' login module to the JAAS entries based on the LDAP server pid files
     */
    @Override
    protected LinkedHashSet<SAGLoginContextEntry> executePostMigrationActions(LinkedHashSet<SAGLoginContextEntry> loginContextEntries) throws Exception {
        // A new ordered set holding the same entry objects; the entries themselves are still
        // changed in place by the remove and add calls.
        LinkedHashSet<SAGLoginContextEntry> resultLoginContextEntries = new LinkedHashSet<>();

        resultLoginContextEntries.addAll(loginContextEntries);

        File profileConfigFolder = new File(getSrcProfileDir(getProfileName()), "configuration");
        File configPropsFolder = new File(profileConfigFolder, "com.zallador.platform.config.propsloader");

        // Only names such as "com.zallador.security.ldap.server.pid-corp.properties" pass the
        // filter. listFiles returns null when the folder is missing or unreadable, and that case
        // is handled below.
        File[] files = configPropsFolder.listFiles((dir, name) -> name.startsWith(FILE_NAME_TEMPLATE) && name.endsWith(PROPERTIES_SUFFIX));

        logger.debug("removing old ldap login module");
        // Removal has to come first because addJaasLDAPLoginModule skips every context that
        // already holds the LDAP module.
        removeLDAPLoginModule(resultLoginContextEntries);

        if (files != null) {

            for (File file : files) {
                String fileName = file.getName();
                String alias = getAliasFromFileName(fileName);

                String domain = alias;

                File targetProfileConfigFolder = new File(getDestProfileDir(getProfileName()), "configuration");
                File targetConfigPropsFolder = new File(targetProfileConfigFolder, "com.zallador.platform.config.propsloader");
                File destFile=new File(targetConfigPropsFolder,fileName);
                // A pid file that fails to copy is only logged and adds no login module.
                boolean copied = Files.copy(file,destFile);

                if(copied==false)
                {
                    logger.debug("can not copy "+file.getAbsolutePath());
                }
                else
                {

                    Properties ldapProps = new Properties();

                    // The properties are read from the copied destination file, and that same file
                    // is later rewritten by handleCert.
                    try (InputStream is = new FileInputStream(destFile)) {
                        ldapProps.load(is);
                    }

                    String propDomain = ldapProps.getProperty(JAAS_PROP_DOMAIN);
                    if (propDomain != null && propDomain.length() > 0) {
                        domain = propDomain;
                    }

                    addJaasLDAPLoginModule(resultLoginContextEntries, domain, alias);
                    logger.debug("added ldap login module with domain/alias " + domain);
                    // Both calls share ldapProps, so the keystore rewrite stores the
                    // already-updated truststore value again along with its own.
                    handleCert(TRUSTSTORE_URL, ldapProps, file, destFile);
                    handleCert(KEYSTORE_URL, ldapProps, file, destFile);
                }
            }
        }

        return resultLoginContextEntries;
    }

    /**
     * Does nothing when the key is missing or empty. Otherwise it stores the transformed path in
     * the properties and writes the whole set back to the destination file with Properties.store,
     * which drops any comments the file had. If nothing exists at the new path, the store file is
     * copied there from the old path.
     */
    private void handleCert(String certPathKey, Properties ldapProps, File srcLdapFile, File destLdapFile) throws IOException {
        String truststoreUrl = ldapProps.getProperty(certPathKey);
        if (truststoreUrl != null && !truststoreUrl.isEmpty()) {
            logger.debug(String.format("Ldap %s before transformation: %s", certPathKey, truststoreUrl));

            PathTransformer pathTransformer = createPathTransformer();
            String newTruststoreUrl = pathTransformer.transform(certPathKey, truststoreUrl, srcLdapFile, destLdapFile,
                    getInstallationData().getSrcDir(), getInstallationData().getDestDir());
            logger.debug(String.format("Ldap %s after transformation: %s", certPathKey, newTruststoreUrl));

            ldapProps.put(certPathKey, newTruststoreUrl);

            try (FileOutputStream out = new FileOutputStream(destLdapFile)) {
                ldapProps.store(out, null);
            }

            File newTruststoreFile = new File(newTruststoreUrl);
            if (!newTruststoreFile.exists()) {
                logger.debug(String.format("Copying %s to %s", truststoreUrl, newTruststoreUrl));
                Files.copy(new File(truststoreUrl), newTruststoreFile);
            }
        }
    }

    /**
     * Protected so a subclass can supply another transformer; handleCert creates one for each
     * non-empty store path.
     */
    protected PathTransformer createPathTransformer() {
        return new PathTransformer();
    }

    /**
     * Relies on the listFiles filter having checked both the prefix and the suffix; for
     * "com.zallador.security.ldap.server.pid-corp.properties" the result is "corp".
     */
    private String getAliasFromFileName(String fileName) {
        String alias = fileName;

        alias = alias.substring(FILE_NAME_TEMPLATE.length());
        alias = alias.substring(0, alias.length() - PROPERTIES_SUFFIX.length());

        return alias;
    }

}
