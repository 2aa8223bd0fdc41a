/*
 * Builds two installation trees, old and new, under one folder for the migrator tests, plus static
 * helpers that write, read and load files by a path relative to a tree root. The new tree holds
 * only bundles.info with a 10.7.0 core bundle and a custom wrapper configuration of 256. The old
 * tree holds a 10.5.0 core bundle and everything a migration may copy: passman key, users, groups,
 * a 1024 wrapper, the realm and the LDAP pid file with its truststore. Values differ between the
 * trees, so a test can tell a copied file from an untouched one.
 */
package com.zallador.plm.spm.migrator.cmd;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * An old installation (version 10.5.0) and a new one (10.7.0) of the tool's profile in a folder: passman,
 * users and groups, a custom wrapper configuration (also in the new one), a JAAS realm with a retired LDAP
 * module and the pid file of the LDAP server "corp" with its truststore.
 */
final class MadeUpInstallations {

    /**
     * Relative to an installation root; STORE, REALM and LDAP_PID are nested below it.
     */
    static final String CONF = "profiles/SPM/configuration";
    static final String STORE = CONF + "/com.zallador.platform.config.propsloader";
    static final String REALM = STORE + "/com.zallador.jaas.realm.pid-sdc.properties";
    static final String LDAP_PID = STORE + "/com.zallador.security.ldap.server.pid-corp.properties";

    final Path old;
    final Path neu;

    MadeUpInstallations(Path dir) throws IOException {
        old = dir.resolve("old");
        neu = dir.resolve("new");
        write(old, CONF + "/org.eclipse.equinox.simpleconfigurator/bundles.info",
                "org.eclipse.osgi,3.24.300,plugins/osgi.jar,-1,true\ncom.zallador.plm.spm.core,10.5.0.0000-0123,plugins/core.jar,4,false\n");
        write(neu, CONF + "/org.eclipse.equinox.simpleconfigurator/bundles.info",
                "com.zallador.plm.spm.core,10.7.0.0000-0001,plugins/core.jar,4,false\n");
        write(old, CONF + "/security/passman/keys/master.dat", "secret");
        write(old, CONF + "/security/users.txt", "admin");
        write(old, CONF + "/security/groups.txt", "admins");
        write(old, CONF + "/custom_wrapper.conf", "wrapper.java.maxmemory=1024");
        write(neu, CONF + "/custom_wrapper.conf", "wrapper.java.maxmemory=256");
        // The realm's users file option holds the old tree's absolute path, so tests can check
        // that it is rewritten to the new tree. Its LDAP module carries the alias "retired", which
        // does not match the pid file's "corp".
        write(old, REALM, "service.factoryPid=com.zallador.jaas.realm.pid\nrealm=sdc\n"
                + "1.module=com.zallador.security.jaas.login.internal.InternalLoginModule\n1.flag=optional\n"
                + "1.option.usersFile=" + old.resolve(CONF + "/security/users.txt") + "\n"
                + "2.module=com.zallador.security.sin.is.ldap.lm.LDAPLoginModule\n2.flag=required\n2.option.alias=retired\n");
        // The truststore URL is also an absolute path into the old tree; the file it names is
        // written on the next line.
        write(old, LDAP_PID, "url=ldap://127.0.0.1:389\ndomain=corp.example\ntruststoreUrl=" + old.resolve("certs/trust.jks") + "\n");
        write(old, "certs/trust.jks", "jks");
    }

    static void write(Path root, String file, String text) throws IOException {
        // Creates the missing parent folders first, so callers can pass deep relative paths; an
        // existing file is overwritten.
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), text);
    }

    static String read(Path root, String file) throws IOException {
        return Files.readString(root.resolve(file));
    }

    static Properties props(Path root, String file) throws IOException {
        Properties props = new Properties();
        // Files.newBufferedReader reads UTF-8 and throws if the file is missing, so props also
        // checks that the file exists.
        try (Reader in = Files.newBufferedReader(root.resolve(file))) {
            props.load(in);
        }
        return props;
    }
}
