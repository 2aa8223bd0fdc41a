/*
 * Runs the launcher as a separate process against a LauncherFixture that serves components and
 * records the requests it gets, then checks exit codes, the exit code file, the versions in
 * bin/config.properties and files under the home. The fixture, the temp directory and the home are
 * static and shared, and the ordered tests build on each other: order 1 creates the home that
 * orders 2 to 6 launch from, order 3 starts serving launcher V2, and order 4 adds V2 core, Java
 * and Equinox. Order 6 then expects launcher V2 as the installed version.
 */
package com.zallador.plm.sum.client.launcher.jobs;

import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.PLATFORM;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.V1;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.V2;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.exitCodeFile;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.exists;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.properties;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.Result;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * New installation from the update server, start of the application, self-update and temp cleanup, run in
 * this order on one installation; then the two mistakes the launcher checks for.
 */
@TestMethodOrder(OrderAnnotation.class)
class InstallAndUpdateJobsIT {

    @TempDir
    static Path work;
    /**
     * Served versions set on it carry over from one ordered test to the next.
     */
    static LauncherFixture f;
    /**
     * The one installation that the first five tests and the launcher part of order 6 work on.
     */
    static Path home;

    @BeforeAll
    static void serve() throws Exception {
        f = new LauncherFixture(work);
        home = work.resolve("sum");
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    @Test
    @Order(1)
    void newInstallFromServer() throws Exception {
        // launch gets only the launcher arguments; the later tests use launchInstalled with the
        // home and an extra JVM setting before them.
        Result r = f.launch("-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr());

        assertEquals(16, r.exitCode, r.toString());
        // The process code and the file code differ here: the process gives 16 while the file
        // records 0, so both are checked.
        assertEquals(0, exitCodeFile(home), "install_bundles: " + read(home.resolve("logs/launcher.log")));
        // Each component's version is a prefixed value, e.g. key java holds "java-", the platform,
        // "_" and V1.
        Map<String, String> versions = properties(home.resolve("bin/config.properties"));
        assertEquals("core_" + V1, versions.get("sum"));
        assertEquals("launcher_" + V1, versions.get("launcher"));
        assertEquals("java-" + PLATFORM + "_" + V1, versions.get("java"));
        assertEquals("equinox-" + PLATFORM + "_" + V1, versions.get("osgi"));
        assertTrue(exists(home, "cache/core_" + V1));
        assertTrue(exists(home, "jvm/jre/bin/java") && exists(home, "bin/UpdateManagerCMD.sh"));
        assertFalse(exists(home, "bin/UpdateManagerCMD.bat"));
        // the director installed the feature into the profile; ModifyConfigIni added the ECF settings
        assertTrue(exists(home, "UpdateManager/profile/plugins/com.zallador.fixinstall.bootstrap_" + V1 + ".jar"));
        String configIni = read(home.resolve("UpdateManager/profile/configuration/config.ini"));
        assertTrue(configIni.contains("com.zallador.fixinstall.bootstrap_" + V1 + ".jar") && configIni.contains("transport.ecf.retry=10"), configIni);

        List<String> received = f.server.requests();
        // The update request is a POST to a path ending in the repository name with its space, and
        // its body names this platform and version 11.0.0.0000-0000.
        assertTrue(received.stream().anyMatch(q -> q.startsWith("POST /services/sum-repository-service/components/updates/prodRepo_WM Basic")
                && q.contains("\"platform\":\"" + PLATFORM + "\"") && q.contains("\"version\":\"11.0.0.0000-0000\"")), received.toString());
        // Counts all downloads so far; this is the first test, so they are the install's four, the
        // same number as the components checked above.
        assertEquals(4, received.stream().filter(q -> q.startsWith("GET /services/sum-repository-service/components/download?update=")).count());
    }

    @Test
    @Order(2)
    void startApplication() throws Exception {
        // The -D setting comes back as exit code 7 from both the process and the file, so it
        // reaches the started application.
        Result r = f.launchInstalled(home, "-Dbootstrap.exitCode=7", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(),
                "-mode", "cmd", "start", "-showAll", "true", "-guiMessage", "[GUI > update from server done]1");

        assertEquals(7, r.exitCode, r.toString());
        // the line the GUI's progress panel waits for, written without -debug
        assertTrue(read(home.resolve("logs/launcher.log")).contains("| [GUI > update from server done]1"));
        assertEquals(7, exitCodeFile(home));
        // One argument per line, and the list must match exactly: only the configuration
        // directory, the application id and -showAll true are passed on, not -guiMessage or the
        // launcher's own options.
        List<String> args = Files.readAllLines(home.resolve("UpdateManager/BootstrapClass.args"));
        assertEquals(List.of("-configuration", home.resolve("UpdateManager/profile/configuration").toString(), "-application",
                "com.zallador.fixinstall.cmdlineinstaller.application", "-showAll", "true"), args);
        // the update check named the installed components
        assertTrue(f.server.requests().stream().anyMatch(q -> q.contains("/components/updates/") && q.contains("\"core\": \"core_" + V1 + "\"")));
    }

    @Test
    @Order(3)
    void guiUpdateCheck() throws Exception {
        // The empty second argument takes the place of the -D setting of order 2.
        Result none = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-guiUpdateCheck", "true");
        // With nothing newer served the check exits with 18; after launcher V2 is served, with 17.
        assertEquals(18, none.exitCode, none.toString());

        f.serveLauncher(V2);
        Result launcher = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-guiUpdateCheck", "true");
        assertEquals(17, launcher.exitCode, launcher.toString());
        assertEquals(17, exitCodeFile(home));
        // The check only reports: the installed launcher stays V1, and V2 stays served for order
        // 4.
        assertEquals("launcher_" + V1, properties(home.resolve("bin/config.properties")).get("launcher"));
    }

    @Test
    @Order(4)
    void selfUpdate() throws Exception {
        f.serveCore(V2);
        f.serveJavaAndEquinox(V2);
        Result r = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-updateOnly");

        // launcher, java, osgi and core in turn, each by a new launcher process; the last one exits with OK (170)
        assertEquals(16, r.exitCode, r.toString());
        // As in order 1 the process gives 16, but the file now holds 170.
        assertEquals(170, exitCodeFile(home), read(home.resolve("logs/launcher.log")));
        Map<String, String> versions = properties(home.resolve("bin/config.properties"));
        assertEquals("core_" + V2, versions.get("sum"));
        assertEquals("launcher_" + V2, versions.get("launcher"));
        assertEquals("java-" + PLATFORM + "_" + V2, versions.get("java"));
        assertEquals("equinox-" + PLATFORM + "_" + V2, versions.get("osgi"));
        assertTrue(exists(home, "UpdateManager/profile/plugins/com.zallador.fixinstall.bootstrap_" + V2 + ".jar"));
        // The update run leaves no tmp directory in the home.
        assertFalse(exists(home, "tmp"));
        String log = read(home.resolve("logs/launcher.log"));
        assertTrue(log.contains("Updating <LAUNCHER> from version <launcher_" + V1 + "> to <launcher_" + V2 + ">")
                && log.contains("Updating <SUM> from version <core_" + V1 + "> to <core_" + V2 + ">")
                && log.contains("Updating <JAVA> from version <java-" + PLATFORM + "_" + V1 + "> to <java-" + PLATFORM + "_" + V2 + ">")
                && log.contains("Updating <OSGI> from version <equinox-" + PLATFORM + "_" + V1 + "> to <equinox-" + PLATFORM + "_" + V2 + ">"), log);
        // Every GET since the fixture started, so V1 downloads are included; only the V2 ones need
        // to be among them.
        List<String> downloads = f.server.requests().stream().filter(q -> q.startsWith("GET ")).collect(Collectors.toList());
        assertTrue(downloads.stream().anyMatch(q -> q.contains("update=core_" + V2)) && downloads.stream().anyMatch(q -> q.contains("update=launcher_" + V2)));

        // With nothing newer to install, a second run exits with 170 directly.
        Result again = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-updateOnly");
        assertEquals(170, again.exitCode, again.toString());
    }

    @Test
    @Order(5)
    void tempCleanup() throws Exception {
        // A directory with a file inside and a plain file beside it in the fixture's system temp;
        // only the directory must be deleted.
        Path old = Files.createDirectories(f.systemTemp.resolve("SUM_tempDir123"));
        Files.write(old.resolve("left.txt"), new byte[1]);
        Path other = Files.write(f.systemTemp.resolve("other.txt"), new byte[1]);
        Result separately = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(),
                "-deleteTempsSeparately", "true");
        assertEquals(170, separately.exitCode, separately.toString());
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(other));

        // Recreated for the second way, removal during a cmd start with -checkForOldTemps.
        Files.createDirectories(old);
        Result atEnd = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(),
                "-mode", "cmd", "start", "-checkForOldTemps", "true");
        // This start has no exit code setting and exits with 0.
        assertEquals(0, atEnd.exitCode, atEnd.toString());
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(other));
    }

    @Test
    @Order(6)
    void wrongChecksumServed() throws Exception {
        // Bytes of the installed launcher jar, kept to prove the rejected update leaves it
        // unchanged.
        byte[] launcher = Files.readAllBytes(home.resolve("bin/SUMlauncher.jar"));
        // A newer launcher is served but its advertised checksum is replaced, so the download must
        // be rejected with 174 in the exit code file.
        f.serveLauncher("11.0.0.0000-0003");
        f.server.overrideChecksum("launcher", "0000000000000000000000000000000000000000000000000000000000000000");
        Result update = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-updateOnly");
        assertEquals(174, exitCodeFile(home), update.toString());
        // Still the V2 of order 4.
        assertEquals("launcher_" + V2, properties(home.resolve("bin/config.properties")).get("launcher"));
        assertArrayEquals(launcher, Files.readAllBytes(home.resolve("bin/SUMlauncher.jar")));

        // A separate home so the failing new install cannot touch the one above.
        Path fresh = work.resolve("sum-checksum");
        f.server.overrideChecksum("core", "0000000000000000000000000000000000000000000000000000000000000000");
        Result r = f.launch("-withoutUI", "-sumHome", fresh.toString(), "-sumServer", f.addr());

        assertEquals(174, r.exitCode, r.toString());
        // The exit code file holds text besides the code here, so it is read whole.
        assertTrue(read(fresh.resolve("bin/exit_code.txt")).contains("Checksum mismatch"));
        // A failed new install writes no config.properties.
        assertFalse(exists(fresh, "bin/config.properties"));
    }

    @Test
    @Order(7)
    void serverDownForNewInstall() throws Exception {
        // Binds a free port and closes the socket at once, so nothing is likely listening on it
        // and connections are refused.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Path fresh = work.resolve("sum-down");
        // -server without a repository names the server alone
        Result r = f.launch("-withoutUI", "-sumHome", fresh.toString(), "-sumServer", "127.0.0.1:" + closedPort, "-server", "127.0.0.1");

        // the connection is refused: reported as ERROR_WRONG_PROXY_CONFIGURATION
        assertEquals(249, r.exitCode, r.toString());
        assertEquals(249, exitCodeFile(fresh));
        // As with the checksum failure, nothing is recorded as installed.
        assertFalse(exists(fresh, "bin/config.properties"));
    }
}
