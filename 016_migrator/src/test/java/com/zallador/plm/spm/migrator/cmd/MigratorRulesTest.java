/*
 * Drives SPMCmdLineToolMigrationDriver in-process as a silent run with an answer file, so each
 * migrator rule can be checked without the start script. migrate writes the answers, calls init,
 * then processMigration with the folders the driver reads back from its own -srcDir and -destDir
 * arguments and the versions 10.5 and 10.7, and always calls cleanup. Each test changes the old
 * tree first, then checks what the new tree gets. The last test checks how
 * DefaultImportFileResolver names the default answer file.
 */
package com.zallador.plm.spm.migrator.cmd;

import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.CONF;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.LDAP_PID;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.REALM;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.props;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.migrator.tools.DefaultImportFileResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rule of each migrator, run by the tool's driver in a silent run that chooses that migrator. */
class MigratorRulesTest {

    private static final String INTERNAL = "com.zallador.security.jaas.login.internal.InternalLoginModule";

    @TempDir
    Path dir;

    private MadeUpInstallations inst;

    @BeforeEach
    void makeInstallations() throws Exception {
        inst = new MadeUpInstallations(dir);
    }

    /**
     * Rewrites answers.dat on each call, so one test can migrate twice with different answers.
     */
    private void migrate(String answers) throws Exception {
        Path answerFile = dir.resolve("answers.dat");
        Files.writeString(answerFile, answers);
        SPMCmdLineToolMigrationDriver driver = new SPMCmdLineToolMigrationDriver(new String[] { "-silent", "-srcDir",
                inst.old.toString(), "-destDir", inst.neu.toString(), "-importFile", answerFile.toString() });
        try {
            driver.init();
            driver.processMigration(driver.gatherSrcDir(), driver.gatherDestDir(), "10.5", "10.7", Boolean.TRUE);
        } finally {
            // Runs even when the migration throws, so the driver is cleaned up before the next
            // call.
            driver.cleanup();
        }
    }

    @Test
    void emptyPassmanFolderIsSkipped() throws Exception {
        // Removing the key file and then its folder leaves the passman folder empty in the old
        // tree.
        Files.delete(inst.old.resolve(CONF + "/security/passman/keys/master.dat"));
        Files.delete(inst.old.resolve(CONF + "/security/passman/keys"));
        migrate("passman=yes\n");
        assertFalse(Files.exists(inst.neu.resolve(CONF + "/security/passman")));
    }

    @Test
    void usersGroupsStopAtAMissingFileUnlessTheAnswerIsToContinue() throws Exception {
        Files.delete(inst.old.resolve(CONF + "/security/users.txt"));
        // users.txt is missing, so without continueOnError the migration stops before groups.txt
        // is copied. The second run, with continueOnError=yes, copies it.
        migrate("usersGroups=yes\ncontinueOnError=no\n");
        assertFalse(Files.exists(inst.neu.resolve(CONF + "/security/groups.txt")));
        migrate("usersGroups=yes\ncontinueOnError=yes\n");
        assertEquals("admins", read(inst.neu, CONF + "/security/groups.txt"));
    }

    @Test
    void jaasRealmWithoutLdapPidFilesLosesItsLdapModule() throws Exception {
        // Without any LDAP pid file, the LDAP module is dropped and the internal module, optional
        // in the old realm, becomes required.
        Files.delete(inst.old.resolve(LDAP_PID));
        migrate("jaas=yes\n");
        Properties realm = props(inst.neu, REALM);
        assertEquals(INTERNAL, realm.getProperty("1.module"));
        assertEquals("required", realm.getProperty("1.flag"));
        assertNull(realm.getProperty("2.module"));
    }

    @Test
    void defaultAnswerFileIsNamedAfterTheSourceVersionAndThePortsChoice() throws Exception {
        // The version 10.5.0 becomes 1050 between "migrate" and "sbs.dat". Adding
        // -skipHttpAndHttpsPorts true puts "skip" and "ctp" in front of the digits, and a null
        // version resolves to an empty Optional.
        assertEquals("migrate1050sbs.dat",
                new DefaultImportFileResolver(new SPMCmdLineToolMigrationDriver(new String[] { "-silent" })).resolve("10.5.0").get());
        assertEquals("migrateskipctp1050sbs.dat", new DefaultImportFileResolver(new SPMCmdLineToolMigrationDriver(
                new String[] { "-silent", "-skipHttpAndHttpsPorts", "true" })).resolve("10.5.0").get());
        assertTrue(new DefaultImportFileResolver(new SPMCmdLineToolMigrationDriver(new String[0])).resolve(null).isEmpty());
    }
}
