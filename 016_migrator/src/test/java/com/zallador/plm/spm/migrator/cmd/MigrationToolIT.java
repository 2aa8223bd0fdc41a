/*
 * Starts migrate.sh with sh in a child process whose working directory is the test's temporary
 * folder, pipes console answers into it, and captures its merged output and exit code. The script
 * path and the migrator build come from the system properties migrator.script and migrator.build,
 * and JAVA_HOME is the test's own JVM. Each test gets fresh installations from
 * MadeUpInstallations, then checks what reached the new tree: an interactive run answered yes
 * throughout, a silent run driven by an answer file found in the working directory, and a failing
 * run whose source is not an installation.
 */
package com.zallador.plm.spm.migrator.cmd;

import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.CONF;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.REALM;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.props;
import static com.zallador.plm.spm.migrator.cmd.MadeUpInstallations.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration tool started with migrate.sh, as users start it. */
class MigrationToolIT {

    /**
     * A new folder per test; run uses it as the script's working directory, where the silent test
     * puts its answer file.
     */
    @TempDir
    Path dir;

    private MadeUpInstallations inst;

    /**
     * Set by run, read by the tests after each call.
     */
    private int exitCode;

    @BeforeEach
    void makeInstallations() throws Exception {
        inst = new MadeUpInstallations(dir);
    }

    /** Runs the tool in dir with the given console input; returns its console output. */
    private String run(String input, String... args) throws Exception {
        // List.of rejects null, so a missing migrator.script property fails here, before any
        // process starts.
        List<String> command = new ArrayList<>(List.of("sh", System.getProperty("migrator.script")));
        command.addAll(List.of(args));
        // Merging stderr into stdout means only one stream needs draining, and error text appears
        // in the returned output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("MIGRATOR_BUILD", System.getProperty("migrator.build"));
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = builder.start();
        // Closing stdin after writing gives the script end of input once the canned answers run
        // out.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // readAllBytes blocks until the process closes its output, so waitFor mostly confirms the
        // exit; the 60-second bound stops a hung script from blocking the build.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
        return output;
    }

    @Test
    void interactiveRunMigratesEverythingAnsweredYes() throws Exception {
        // Answers in order: source folder, destination folder, then four "yes" answers.
        String output = run(inst.old + "\n" + inst.neu + "\nyes\nyes\nyes\nyes\n");
        assertEquals(0, exitCode, output);
        assertEquals("secret", read(inst.neu, CONF + "/security/passman/keys/master.dat"));
        assertEquals("admin", read(inst.neu, CONF + "/security/users.txt"));
        assertEquals("admins", read(inst.neu, CONF + "/security/groups.txt"));
        // The old 1024 setting replaces the new tree's 256.
        assertEquals("wrapper.java.maxmemory=1024", read(inst.neu, CONF + "/custom_wrapper.conf"));
        // the realm gets the LDAP module of the pid file and the paths of the new installation
        Properties realm = props(inst.neu, REALM);
        assertEquals("sdc", realm.getProperty("realm"));
        assertEquals("com.zallador.security.jaas.login.internal.InternalLoginModule", realm.getProperty("1.module"));
        assertEquals("optional", realm.getProperty("1.flag"));
        assertEquals(inst.neu.resolve(CONF + "/security/users.txt").toString(), realm.getProperty("1.option.usersFile"));
        assertEquals("com.zallador.security.sin.is.ldap.lm.LDAPLoginModule", realm.getProperty("2.module"));
        assertEquals("required", realm.getProperty("2.flag"));
        // The retired alias gives way to "corp", the name in the LDAP pid file, and the domain is
        // taken from that file.
        assertEquals("corp", realm.getProperty("2.option.alias"));
        assertEquals("corp.example", realm.getProperty("2.option.domain"));
        assertNull(realm.getProperty("3.module"));
        // The truststore path is rewritten to the new tree, and the next check shows the store
        // itself was copied.
        assertEquals(inst.neu.resolve("certs/trust.jks").toString(), props(inst.neu, MadeUpInstallations.LDAP_PID).getProperty("truststoreUrl"));
        assertEquals("jks", read(inst.neu, "certs/trust.jks"));
    }

    @Test
    void silentRunTakesTheAnswerFileOfTheSourceVersion() throws Exception {
        // Named after source version 10.5.0, which the silent run is expected to pick up from the
        // working directory. jaas=no keeps the realm out, and the wrapper is not listed.
        Files.writeString(dir.resolve("migrate1050sbs.dat"), "passman=yes\nusersGroups=yes\njaas=no\n");
        String output = run("", "-silent", "-srcDir", inst.old.toString(), "-destDir", inst.neu.toString());
        assertEquals(0, exitCode, output);
        assertEquals("secret", read(inst.neu, CONF + "/security/passman/keys/master.dat"));
        assertEquals("admins", read(inst.neu, CONF + "/security/groups.txt"));
        // Untouched: the new tree keeps its own 256 setting.
        assertEquals("wrapper.java.maxmemory=256", read(inst.neu, CONF + "/custom_wrapper.conf"));
        assertFalse(Files.exists(inst.neu.resolve(REALM)));
    }

    @Test
    void sourceFolderThatIsNotAnInstallationFails() throws Exception {
        Path notInstalled = Files.createDirectories(dir.resolve("documents"));
        // Only the source path is given, and end of input follows.
        String output = run(notInstalled + "\n");
        assertEquals(1, exitCode, output);
        assertTrue(output.contains("Migration failed: " + notInstalled + " is not an installation"), output);
        // The failure must come before anything is copied into the new tree.
        assertFalse(Files.exists(inst.neu.resolve(CONF + "/security/users.txt")));
    }
}
