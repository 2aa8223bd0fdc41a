/*
 * Runs an embedded Tomcat with RepositoryServlet mapped under /allPublished and sends it the add
 * and remove requests built by TomcatWebRepoServiceImpl. After each step it reads the servlet's
 * answer back as properties. The two discovery files are created empty before each test because a
 * GET reads them whole.
 */
package com.zallador.plm.sd.web.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sd.web.repository.discover.RepositoryServlet;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The discovery context's servlet, fed with the add/remove requests the web repository service sends:
 * a versioned repository is listed in the form the repository manager's discover reads, one without a
 * version goes to the fix list, and remove forgets it.
 */
class RepositoryDiscoveryTest {

    @TempDir
    Path tmp;

    private Tomcat tomcat;
    private URL base;
    private final TomcatWebRepoServiceImpl service = new TomcatWebRepoServiceImpl();

    @BeforeEach
    void startDiscoveryContext() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.toString());
        // Port 0 lets the connector take a free port; the real one is read back after start to
        // build base.
        tomcat.setPort(0);
        // getConnector creates the default connector, so the Tomcat instance listens once start is
        // called.
        tomcat.getConnector();
        File resources = Files.createDirectories(tmp.resolve("resources")).toFile();
        File repoInfo = new File(resources, "repo.info");
        File fixRepoInfo = new File(resources, "fixRepo.info");
        // Both files must exist before a GET, since the servlet reads them with
        // Files.readAllBytes.
        assertTrue(repoInfo.createNewFile() && fixRepoInfo.createNewFile());
        Context context = tomcat.addContext("/allPublished", resources.getAbsolutePath());
        Tomcat.addServlet(context, "repositoryServlet", new RepositoryServlet(repoInfo, fixRepoInfo));
        context.addServletMappingDecoded("/*", "repositoryServlet");
        tomcat.start();
        base = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort());
    }

    @AfterEach
    void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void listsAddedRepositoriesAndForgetsRemovedOnes() throws Exception {
        // The servlet splits the version on dots and keeps the first three parts: 10.5.0.0001-0123
        // gives major 10, minor 5, sp 0.
        service.sendRequest(service.constructAddRequestURL("/repo1", new URL(base, "/repo1"), "C:\\repos\\one", "10.5.0.0001-0123"), "/repo1");
        // An empty version must reach the servlet as an add without ctxVer, so the entry lands in
        // fixRepo.info.
        service.sendRequest(service.constructAddRequestURL("/fixes", new URL(base, "/fixes"), "/repos/fixes", ""), "/fixes");

        Properties products = get("/allPublished/");
        assertEquals("repo1", products.getProperty("servers/production/versions"));
        assertEquals("http", products.getProperty("servers/production/repo1/servers"));
        assertEquals("10", products.getProperty("servers/production/repo1/major"));
        assertEquals("5", products.getProperty("servers/production/repo1/minor"));
        assertEquals("0", products.getProperty("servers/production/repo1/sp"));
        assertEquals(base + "/repo1", products.getProperty("servers/production/repo1/http/repourl"));
        // The location sent with backslashes must come back with forward slashes.
        assertEquals("C:/repos/one", products.getProperty("servers/production/repo1/repoLocation"));
        Properties fixes = get("/allPublished/fixRepo.info");
        assertEquals("fixes", fixes.getProperty("servers/production/versions"));
        assertEquals(base + "/fixes", fixes.getProperty("servers/production/fixes/http/repourl"));

        service.sendRequest(service.constructRemoveRequestURL("/repo1", new URL(base, "/repo1")), "/repo1");
        service.sendRequest(service.constructRemoveRequestURL("/fixes", new URL(base, "/fixes")), "/fixes");
        products = get("/allPublished/");
        // Removing the only entry leaves versions set to an empty string rather than deleting the
        // key.
        assertEquals("", products.getProperty("servers/production/versions"));
        assertNull(products.getProperty("servers/production/repo1/http/repourl"));
        // Remove drops every key under servers/production/fixes/ from the fix file, servers
        // included.
        assertFalse(get("/allPublished/fixRepo.info").containsKey("servers/production/fixes/servers"));
    }

    @Test
    void refusesAnAddWithoutHost() {
        // With no host the servlet answers 400, and sendRequest must turn that into a
        // WebRepositoryException.
        assertThrows(WebRepositoryException.class,
                () -> service.sendRequest(new URL(base, "/allPublished?add=ctxName=/repo1"), "/repo1"));
    }

    /**
     * Loads a servlet answer, which is a properties file, from a path under base.
     */
    private Properties get(String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new URL(base, path).openStream()) {
            props.load(in);
        }
        return props;
    }
}
