package com.zallador.plm.sd.web.repository.discover;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.web.repository.Common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the discovery context: keeps the list of published repositories and answers it.
 * <p>
 * <code>?add=ctxName=..,ctxVer=..,host=..,repoLocation=..</code> records a published context,
 * <code>?remove=&lt;ctx&gt;</code> forgets it, and a plain GET returns the list as a properties file
 * in the form the discovery of the repository manager reads:
 * <pre>
 * servers/production/versions=repo1,repo2
 * servers/production/repo1/servers=http,https
 * servers/production/repo1/major=10
 * servers/production/repo1/minor=5
 * servers/production/repo1/sp=0
 * servers/production/repo1/http/repourl=http://host:port/repo1
 * </pre>
 * A context published with a version goes into the product discovery file; one without a version
 * (no release to list it under) goes into the fix discovery file, which a GET of its file name returns.
 */
public class RepositoryServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final String PREFIX = "servers/production";

    static final Logger log = LoggerFactory.getLogger(RepositoryServlet.class);

    private final File productDiscoverFile;
    private final File fixDiscoverFile;

    public RepositoryServlet(File productDiscoverFile, File fixDiscoverFile) {
        this.productDiscoverFile = productDiscoverFile;
        this.fixDiscoverFile = fixDiscoverFile;
    }

    /**
     * A request with both parameters is handled as an add; a successful add or remove answers with
     * no body.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String add = req.getParameter(Common.REQUEST_PARAM_ADD);
        String remove = req.getParameter(Common.REQUEST_PARAM_REMOVE);
        if (add != null) {
            if (!add(add)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Wrong add request: " + add);
            }
        }
        else if (remove != null) {
            remove(repoName(remove));
        }
        else {
            String path = req.getPathInfo();
            // Only a path ending in the fix file's name returns the fix list; no path, or any
            // other path, returns the product list.
            File file = path != null && path.endsWith(fixDiscoverFile.getName()) ? fixDiscoverFile : productDiscoverFile;
            resp.setContentType("text/plain;charset=UTF-8");
            // This uses the same monitor as the synchronized add and remove, so a GET never reads
            // a file while it is being rewritten.
            synchronized (this) {
                resp.getOutputStream().write(Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * Records the context of an add request in the discovery file that fits it.
     * @return false when the request names no context or no host
     */
    private synchronized boolean add(String request) {
        // Parameters are comma-separated name=value pairs. Only the first '=' splits a pair, so
        // values may hold '=' but not ','. Pairs with no name or no '=' are dropped.
        Properties params = new Properties();
        for (String param : request.split(",")) {
            int eq = param.indexOf('=');
            if (eq > 0) {
                params.setProperty(param.substring(0, eq), param.substring(eq + 1));
            }
        }
        String ctxName = params.getProperty(Common.REQUEST_PARAM_CTX_NAME);
        String ctxVer = params.getProperty(Common.REQUEST_PARAM_CTX_VER);
        String host = params.getProperty(Common.REQUEST_PARAM_HOSTNAME);
        if (ctxName == null || host == null) {
            return false;
        }
        String name = repoName(ctxName);
        // No version means a fix repository, which gets no major, minor or sp keys.
        File file = ctxVer == null ? fixDiscoverFile : productDiscoverFile;
        log.debug("RepositoryServlet.add() {} version {} on {} into {}", name, ctxVer, host, file);

        Properties props = FileUtils.readPropertiesFile(file, log);
        String key = PREFIX + '/' + name + '/';
        // one server per connector scheme
        String server = host.substring(0, Math.max(host.indexOf(':'), 0));
        addToList(props, PREFIX + "/versions", name);
        addToList(props, key + "servers", server);
        props.setProperty(key + server + "/repourl", host);
        if (ctxVer != null) {
            // "10.5.0.0001-0123" gives major 10, minor 5 and sp 0. Parts past the third are
            // dropped, and missing ones become "0".
            String[] ver = ctxVer.split("\\.");
            props.setProperty(key + "major", ver[0]);
            props.setProperty(key + "minor", ver.length > 1 ? ver[1] : "0");
            props.setProperty(key + "sp", ver.length > 2 ? ver[2] : "0");
        }
        String location = params.getProperty(Common.REQUEST_PARAM_REPO_LOCATION);
        if (location != null) {
            props.setProperty(key + Common.REQUEST_PARAM_REPO_LOCATION, location);
        }
        // The whole file is read, changed and stored under the lock, so concurrent adds don't lose
        // each other's entries.
        FileUtils.storePropertiesFile(file, props, log);
        return true;
    }

    /**
     * Removes the repository from both discovery files.
     */
    private synchronized void remove(String name) {
        log.debug("RepositoryServlet.remove() {}", name);
        // A remove carries no version, so the name is looked for in both files.
        for (File file : new File[] {productDiscoverFile, fixDiscoverFile}) {
            Properties props = FileUtils.readPropertiesFile(file, log);
            List<String> versions = list(props.getProperty(PREFIX + "/versions"));
            boolean found = versions.remove(name);
            // The trailing slash keeps the removal of "repo1" from taking the keys of "repo10".
            String key = PREFIX + '/' + name + '/';
            found |= props.keySet().removeIf(k -> ((String) k).startsWith(key));
            // A file is rewritten only when it listed the name or held its keys. Once the last
            // name goes, versions stays with an empty value.
            if (found) {
                props.setProperty(PREFIX + "/versions", String.join(",", versions));
                FileUtils.storePropertiesFile(file, props, log);
            }
        }
    }

    /**
     * Keeps the list free of duplicates, so adding the same repository again leaves it unchanged.
     */
    private static void addToList(Properties props, String key, String value) {
        List<String> values = list(props.getProperty(key));
        if (!values.contains(value)) {
            values.add(value);
            props.setProperty(key, String.join(",", values));
        }
    }

    /**
     * Returns a growable list, even for null or empty input, so callers can add to it and remove
     * from it.
     */
    private static List<String> list(String value) {
        List<String> values = new ArrayList<String>();
        if (value != null && !value.isEmpty()) {
            values.addAll(Arrays.asList(value.split(",")));
        }
        return values;
    }

    // the context path without its leading slash
    private static String repoName(String ctxName) {
        return ctxName.startsWith("/") ? ctxName.substring(1) : ctxName;
    }
}
