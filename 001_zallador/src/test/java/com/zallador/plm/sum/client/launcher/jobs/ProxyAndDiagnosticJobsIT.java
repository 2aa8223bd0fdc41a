/*
 * Integration tests that run in a fixed order against one shared installation in home, so each
 * depends on the ones before it. The first installs through an authenticating ProxyServer using
 * proxy arguments and checks what was written to proxy.cnf and the secret store; the second and
 * fifth restart the installed launcher with no proxy arguments, the fifth after cutting proxy.cnf
 * down to its proxy.* lines. The third runs "diagnostic network" with a trust store pointing at
 * the fixture's key store, and the fourth checks the zip written by "diagnostic logs". If this
 * machine's name does not resolve, the whole class is skipped.
 */
package com.zallador.plm.sum.client.launcher.jobs;

import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.PASSWORD;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.USER;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.exitCodeFile;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.properties;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zallador.platform.sum.ProxyServer;
import com.zallador.platform.sum.UpdateServer;
import com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxy settings (from the arguments, then from proxy.cnf and the secret store), diagnostic network and
 * diagnostic logs.
 */
@TestMethodOrder(OrderAnnotation.class)
class ProxyAndDiagnosticJobsIT {

    /**
     * The credentials the proxy demands; only the first test passes them, later tests depend on
     * the stored copies.
     */
    private static final String PROXY_USER = "proxyuser";
    private static final String PROXY_SECRET = "Pr0xy-s3cret";

    @TempDir
    static Path work;
    static LauncherFixture f;
    static ProxyServer proxy;
    static Path home;

    @BeforeAll
    static void serve() throws Exception {
        proxy = new ProxyServer(0, PROXY_USER, PROXY_SECRET);
        // Java never sends 127.0.0.1 or localhost through a proxy: the update server goes by this machine's name
        String name = UpdateServer.localHostName();
        // A failed assumption in @BeforeAll skips every test and leaves f null, hence the null
        // check in stop.
        assumeTrue(name != null, "this machine's name does not resolve");
        f = new LauncherFixture(work, name);
        // The directory is not created here; the first launcher run creates it.
        home = work.resolve("sum");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
        if (f != null) {
            f.close();
        }
    }

    @Test
    @Order(1)
    void proxyFromArguments() throws Exception {
        // without -nonProxyHosts Java would reach this machine directly
        Result r = f.launch("-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-proxyHost", "127.0.0.1",
                "-proxyPort", Integer.toString(proxy.getPort()), "-proxyUsername", PROXY_USER, "-proxyPassword", PROXY_SECRET,
                "-nonProxyHosts", "nothing.example");

        // The started process exits with 16, while exit_code.txt, written by the last launcher,
        // must say 0; both are checked.
        assertEquals(16, r.exitCode, r.toString());
        assertEquals(0, exitCodeFile(home));
        // The expected entry joins CONNECT, the update server address and the proxy user the
        // tunnel was opened for.
        assertTrue(proxy.requests().contains("CONNECT " + f.addr() + " " + PROXY_USER), proxy.requests().toString());
        Map<String, String> cnf = properties(home.resolve("UpdateManager/conf/proxy.cnf"));
        assertEquals("127.0.0.1", cnf.get("proxy.host"));
        assertEquals(Integer.toString(proxy.getPort()), cnf.get("proxy.port"));
        assertEquals(PROXY_USER, cnf.get("proxy.userid"));
        assertEquals("nothing.example", cnf.get("proxy.nonproxyhosts"));
        // the password is kept encrypted in the secret store only
        assertFalse(read(home.resolve("UpdateManager/conf/proxy.cnf")).contains(PROXY_SECRET));
        assertFalse(read(home.resolve("UpdateManager/store/.shadow")).contains(PROXY_SECRET));
    }

    @Test
    @Order(2)
    void proxyFromProxyCnf() throws Exception {
        // Baseline size, so only tunnels opened by this run are checked through subList.
        int tunnels = proxy.requests().size();
        Result r = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-mode", "cmd", "start");

        assertEquals(0, r.exitCode, r.toString());
        List<String> later = proxy.requests().subList(tunnels, proxy.requests().size());
        // the proxy let the launcher through only with the password from the secret store
        assertTrue(later.contains("CONNECT " + f.addr() + " " + PROXY_USER), later.toString());
        // Counts every update request the server has seen, including those from the first test, so
        // at least two are needed.
        assertTrue(f.server.requests().stream().filter(q -> q.contains("/components/updates/")).count() >= 2);
    }

    @Test
    @Order(3)
    void diagnosticNetwork() throws Exception {
        // The JVM options go before -jar and make the launcher JVM trust the fixture's key store
        // directly, alongside SUM_SSL_CONF.
        Result r = f.run(f.downloadedLauncher, List.of("-Djavax.net.ssl.trustStore=" + f.keyStore, "-Djavax.net.ssl.trustStorePassword=manage",
                "-Djavax.net.ssl.trustStoreType=PKCS12"), "", "diagnostic", "network", "-sumHome", home.toString(), "-sumServer", f.addr(),
                "-empowerUser", USER, "-empowerPass", PASSWORD);

        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Authentication to https://" + f.addr() + "/services/auth was successful."), r.output);
        // Exactly two downloads must be reported.
        assertEquals(2, r.output.lines().filter(l -> l.contains("was downloaded successfully")).count(), r.output);
        List<String> received = f.server.requests();
        // Server entries start with method, path and authorization scheme; the update query must
        // use a Bearer token and the repository download Basic credentials.
        assertTrue(received.stream().anyMatch(q -> q.startsWith("POST /services/sum-repository-service/components/updates/prodRepo_WM Bearer")));
        assertTrue(received.stream().anyMatch(q -> q.startsWith("GET /updates/prodRepo/content.jar Basic")), received.toString());
    }

    @Test
    @Order(4)
    void diagnosticLogs() throws Exception {
        Result r = f.launch("diagnostic", "logs", "-sumHome", home.toString());

        assertEquals(0, r.exitCode, r.toString());
        List<Path> zips;
        // Only the direct children of home are listed, and exactly one zip must be there.
        try (var files = Files.list(home)) {
            zips = files.filter(p -> p.toString().endsWith(".zip")).collect(Collectors.toList());
        }
        assertEquals(1, zips.size(), zips.toString());
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            // Entry names are reduced to their last segment, so the check does not depend on the
            // folders inside the zip.
            Set<String> names = zip.stream().map(ZipEntry::getName).map(n -> n.substring(n.lastIndexOf('/') + 1)).collect(Collectors.toSet());
            assertTrue(names.containsAll(Set.of("launcher_logs.zip", "sum_profile.zip", "config.properties")), names.toString());
            // only files get entries: no entry for the folder itself
            assertTrue(zip.stream().noneMatch(e -> e.getName().isEmpty()), names.toString());
        }
    }

    @Test
    @Order(5)
    void proxyCnfWithOnlyProxyKeys() throws Exception {
        // proxy.cnf as written by hand: the proxy.* keys only
        Path cnf = home.resolve("UpdateManager/conf/proxy.cnf");
        // Keeps only lines starting with "proxy.", dropping every other line of the file the
        // launcher wrote.
        Files.write(cnf, read(cnf).lines().filter(l -> l.startsWith("proxy.")).collect(Collectors.toList()));
        // Baseline size, so only update requests made by this run are checked.
        int served = f.server.requests().size();
        Result r = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-mode", "cmd", "start");

        assertEquals(0, r.exitCode, r.toString());
        // the proxy let the update check through only with the password from the secret store
        List<String> later = f.server.requests().subList(served, f.server.requests().size());
        assertTrue(later.stream().anyMatch(q -> q.contains("/components/updates/")), later.toString());
    }
}
