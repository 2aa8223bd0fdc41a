/*
 * Runs launcher jobs against one shared LauncherFixture, whose HTTPS server serves components, and
 * checks the zip images, the source directory and the installed homes that result. The tests run
 * by @Order and pass data through static fields and fixed paths. Order 1 installs sum-image and
 * builds image.zip, order 2 builds the source directory from that home, orders 3 to 5 install from
 * those outputs, and order 6 reuses the home installed from the image. A test run alone or out of
 * order lacks its inputs.
 */
package com.zallador.plm.sum.client.launcher.jobs;

import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.PLATFORM;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.V1;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.V2;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.exitCodeFile;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.exists;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.properties;
import static com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sum.client.launcher.jobs.LauncherFixture.Result;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
 * Image and source directory creation from the update server, and offline installations from an image, a
 * source directory and a web repository (the image's content published over HTTPS).
 */
@TestMethodOrder(OrderAnnotation.class)
class ImageJobsIT {

    /**
     * Static, so every test shares one temp directory created before the fixture.
     */
    @TempDir
    static Path work;
    static LauncherFixture f;
    static Path image;
    static Path sourceDir;

    @BeforeAll
    static void serve() throws Exception {
        // The fixture is made once for the class and closed after the last test.
        f = new LauncherFixture(work);
        image = work.resolve("image.zip");
        sourceDir = work.resolve("source");
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    @Test
    @Order(1)
    void createImageOnlyAndAppend() throws Exception {
        // images are made by an installed update manager
        Path home = work.resolve("sum-image");
        // f.launch runs the launcher under test to install a fresh home; an installing run must
        // end with code 16 here and in assertInstalled.
        Result install = f.launch("-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr());
        assertEquals(16, install.exitCode, install.toString());

        // launchInstalled runs the launcher installed in home, with the same job arguments plus
        // -createImageOnly.
        Result r = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-createImageOnly", image.toString());
        assertEquals(0, r.exitCode, r.toString());
        // containsAll allows extra entries; the java and equinox zips carry PLATFORM in their
        // names.
        assertTrue(entries(image).containsAll(Set.of("components/response.json", "components/core_" + V1 + ".zip",
                "components/launcher_" + V1 + ".zip", "components/java-" + PLATFORM + "_" + V1 + ".zip",
                "components/equinox-" + PLATFORM + "_" + V1 + ".zip")), entries(image).toString());
        assertTrue(entry(image, "components/response.json").contains("\"platform\":\"" + PLATFORM + "\""));

        // the image exists: a second run appends the newer core
        f.serveCore(V2);
        // serveCore(V2) now offers a newer core, so this second run into an existing image must
        // add core_V2 and list it in response.json.
        Result append = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-createImageOnly", image.toString());
        assertEquals(0, append.exitCode, append.toString());
        assertTrue(entries(image).contains("components/core_" + V2 + ".zip"), entries(image).toString());
        assertTrue(entry(image, "components/response.json").contains("core_" + V2));
    }

    @Test
    @Order(2)
    void createSourceDir() throws Exception {
        Path home = work.resolve("sum-image");
        // Runs after order 1 has served V2, so the source directory's response.json must name
        // core_V2.
        Result r = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(), "-createSourceDir", sourceDir.toString());
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(read(sourceDir.resolve("components/response.json")).contains("core_" + V2));
        assertTrue(Files.exists(sourceDir.resolve("components/jvm/jre/bin/java")));
    }

    @Test
    @Order(3)
    void installFromImage() throws Exception {
        Path home = work.resolve("sum-from-image");
        // No -sumServer is given, so the image is the only source of the install.
        Result r = f.launch("-withoutUI", "-sumHome", home.toString(), "-installFromImage", image.toString());
        assertInstalled(home, r);
    }

    @Test
    @Order(4)
    void installFromSourceDir() throws Exception {
        Path home = work.resolve("sum-from-source");
        Result r = f.launch("-withoutUI", "-sumHome", home.toString(), "-installFromSourceDir", sourceDir.toString());
        assertInstalled(home, r);
    }

    @Test
    @Order(5)
    void installFromWebRepo() throws Exception {
        // a web repository holds an image's content per platform: <repo>/<platform>/components/...
        Path repo = Files.createDirectories(work.resolve("webrepo").resolve(PLATFORM));
        try (ZipFile zip = new ZipFile(image.toFile())) {
            // Only files under components/ are copied; Files.copy fails if a target already
            // exists, so webrepo must start empty.
            for (ZipEntry e : zip.stream().filter(e -> e.getName().startsWith("components/") && !e.isDirectory()).collect(Collectors.toList())) {
                // For an entry "components/x.zip" the target is webrepo/PLATFORM/components/x.zip,
                // with its parent created first.
                Path target = Files.createDirectories(repo.resolve(e.getName()).getParent()).resolve(Path.of(e.getName()).getFileName());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, target);
                }
            }
        }
        // The fixture's server now serves that tree under /webrepo.
        f.server.publish("/webrepo", work.resolve("webrepo"));
        Path home = work.resolve("sum-from-repo");
        // The URL has no platform part; the request checks below expect the launcher to add
        // PLATFORM to each path.
        Result r = f.launch("-withoutUI", "-sumHome", home.toString(), "-installFromRepo", "https://" + f.addr() + "/webrepo");
        assertInstalled(home, r);
        List<String> received = f.server.requests();
        assertTrue(received.stream().anyMatch(q -> q.startsWith("GET /webrepo/" + PLATFORM + "/components/response.json")), received.toString());
        assertTrue(received.stream().anyMatch(q -> q.startsWith("GET /webrepo/" + PLATFORM + "/components/core_" + V2 + ".zip")));
    }

    @Test
    @Order(6)
    void createImageAndStart() throws Exception {
        Path home = work.resolve("sum-from-image");
        Path second = work.resolve("image2.zip");
        // Reuses the home installed from the image in order 3, with console mode asked for.
        Result r = f.launchInstalled(home, "", "-withoutUI", "-sumHome", home.toString(), "-sumServer", f.addr(),
                "-mode", "cmd", "-createImage", second.toString());
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(entries(second).contains("components/core_" + V2 + ".zip"));
        String args = read(home.resolve("UpdateManager/BootstrapClass.args"));
        // BootstrapClass.args holds one argument per line, so the option, path, -imagePlatform and
        // PLATFORM must be joined by the line separator.
        assertTrue(args.contains("-createImage" + System.lineSeparator() + second + System.lineSeparator() + "-imagePlatform"
                + System.lineSeparator() + PLATFORM), args);
    }

    private static void assertInstalled(Path home, Result r) throws IOException {
        assertEquals(16, r.exitCode, r.toString());
        // The exit code file must read 0, with the launcher log as the failure message.
        assertEquals(0, exitCodeFile(home), read(home.resolve("logs/launcher.log")));
        // The installed core must be the V2 served since order 1.
        assertEquals("core_" + V2, properties(home.resolve("bin/config.properties")).get("sum"));
        assertTrue(exists(home, "UpdateManager/profile/plugins/com.zallador.fixinstall.bootstrap_" + V2 + ".jar"));
        assertTrue(exists(home, "UpdateManager/profile/configuration/config.ini"));
    }

    private static Set<String> entries(Path zip) throws IOException {
        // The zip is reopened on each call, so entries read after an append see the new content.
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return z.stream().map(ZipEntry::getName).collect(Collectors.toSet());
        }
    }

    private static String entry(Path zip, String name) throws IOException {
        // A missing name makes getEntry return null and getInputStream fail.
        try (ZipFile z = new ZipFile(zip.toFile()); InputStream in = z.getInputStream(z.getEntry(name))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
