package com.zallador.platform.sum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server of the update-manager launcher (the "SUM repository service"): an HTTPS
 * server (JDK HttpsServer) on 127.0.0.1, or on this machine's name (see the constructors), that serves the
 * component zips of one directory.
 * <ul>
 * <li>{@code HEAD|GET /services/sum-repository-service/actuator/health} - 200 while running.</li>
 * <li>{@code POST /services/sum-repository-service/components/updates/<repo>} - Basic (the user and password
 * it was given) or Bearer (a token it issued) auth. The JSON body names the platform and either the
 * launcher version (a new installation) or the local component names (an update check). The reply holds
 * {@code url}, {@code update} and {@code checksum} (SHA-256 of the served file) for java, equinox, core
 * and launcher, plus {@code version} and {@code platform}. {@code update} is true when the served name
 * differs from the local one (always on a new installation).</li>
 * <li>{@code GET /services/sum-repository-service/components/download?update=<name>} - the zip
 * {@code <name>.zip} of the directory (same auth; a missing one is challenged for Basic).</li>
 * <li>{@code POST /services/auth} - {@code {"username","password"}} gives {@code {"access_token": ...}}.</li>
 * <li>{@code GET /cgi-bin/dataserveMASTER.cgi} (Basic, challenged) gives download credentials
 * {@code credentials=<user>:<token>}; {@code GET /updates/<repo>/content.jar} (Basic with the password or
 * such a token) an empty p2 metadata repository - the fix repository that {@code diagnostic network} checks.</li>
 * <li>{@link #publish(String, Path)} serves a directory as static files (e.g. a web repository).</li>
 * </ul>
 * Component zips are named {@code java-<platform>_<version>.zip}, {@code equinox-<platform>_<version>.zip},
 * {@code core_<version>.zip} and {@code launcher_<version>.zip} (see {@link ComponentZips}); of several
 * builds of one component the highest name is served. Every request is recorded ({@link #requests()}).
 * The key store (PKCS12, password "manage", see {@link #createKeyStore(Path)}) is trusted by the launcher
 * through its SUM_SSL_CONF setting ({@link #writeSslConf(Path, Path)}).
 */
public final class UpdateServer implements Closeable {

    public static final String BASE = "/services/sum-repository-service";
    public static final String DOWNLOAD = BASE + "/components/download";
    public static final String KEYSTORE_PASS = "manage";
    private static final String[] TYPES = {"java", "equinox", "core", "launcher"};
    private static final Pattern JSON_PAIR = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"");

    private final String host;
    private final Path componentsDir;
    private final String user;
    private final String password;
    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> checksumOverrides = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /**
     * Starts the server on 127.0.0.1 at the given port (0 picks a free one).
     */
    public UpdateServer(Path componentsDir, Path keyStore, int port, String user, String password) throws Exception {
        this(componentsDir, keyStore, "127.0.0.1", port, user, password);
    }

    /**
     * Starts the server on the address of host (e.g. this machine's name, which Java does not reach directly
     * but through a configured proxy, unlike 127.0.0.1) at the given port (0 picks a free one).
     */
    public UpdateServer(Path componentsDir, Path keyStore, String host, int port, String user, String password) throws Exception {
        this.host = host;
        this.componentsDir = componentsDir;
        this.user = user;
        this.password = password;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, KEYSTORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE + "/actuator/health", ex -> reply(ex, 200, "{\"status\":\"UP\"}"));
        server.createContext(BASE + "/components/updates/", this::updates);
        server.createContext(DOWNLOAD, this::download);
        server.createContext("/services/auth", this::auth);
        server.createContext("/cgi-bin/dataserveMASTER.cgi", this::cgi);
        server.createContext("/updates/", this::updatesSite);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port as the launcher's -sumServer takes it. */
    public String getAddress() {
        return host + ":" + getPort();
    }

    /** This machine's name, or null when it has none that resolves. */
    public static String localHostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return null;
        }
    }

    /** Serves the files below dir at https://127.0.0.1:port/contextPath/... */
    public void publish(String contextPath, Path dir) {
        server.createContext(contextPath, ex -> {
            record(ex, "");
            Path file = dir.resolve(ex.getRequestURI().getPath().substring(contextPath.length()).replaceFirst("^/", ""))
                    .normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                reply(ex, 404, "not found");
                return;
            }
            sendFile(ex, file);
        });
    }

    /** From now on the reply names this checksum for the component type (java, equinox, core, launcher). */
    public void overrideChecksum(String type, String checksum) {
        checksumOverrides.put(type, checksum);
    }

    /** The requests received so far, each as "METHOD path auth body" (auth is Basic, Bearer or none). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void updates(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        record(ex, body);
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "POST only");
            return;
        }
        if (!authorized(ex)) {
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        Map<String, String> request = parse(body);
        String platform = request.getOrDefault("platform", "");
        StringBuilder json = new StringBuilder("{");
        String version = null;
        for (String type : TYPES) {
            Optional<String> name = served(type, platform);
            if (!name.isPresent()) {
                continue;
            }
            String checksum = checksumOverrides.getOrDefault(type, sha256(componentsDir.resolve(name.get() + ".zip")));
            boolean update = !name.get().equals(request.get(type));
            json.append('"').append(type).append("\":{\"url\":\"").append(DOWNLOAD).append("?update=").append(name.get())
                    .append("\",\"update\":\"").append(update).append("\",\"checksum\":\"").append(checksum).append("\"},");
            if ("core".equals(type)) {
                version = name.get().substring(name.get().indexOf('_') + 1);
            }
        }
        if (version != null) {
            json.append("\"version\":\"").append(version).append("\",");
        }
        json.append("\"platform\":\"").append(platform).append("\"}");
        reply(ex, 200, json.toString());
    }

    private void download(HttpExchange ex) throws IOException {
        record(ex, "");
        if (!authorized(ex)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"update server\"");
            reply(ex, 401, "unauthorized");
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        String name = query == null ? "" : URLDecoder.decode(query.replaceFirst("^update=", ""), "UTF-8");
        Path file = componentsDir.resolve(name + ".zip").normalize();
        if (name.isEmpty() || !file.startsWith(componentsDir) || !Files.isRegularFile(file)) {
            reply(ex, 404, "no component " + name);
            return;
        }
        sendFile(ex, file);
    }

    private void auth(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = parse(body);
        record(ex, body.replace("\"" + request.get("password") + "\"", "\"****\""));
        if (!user.equals(request.get("username")) || !password.equals(request.get("password"))) {
            reply(ex, 401, "{\"error\":\"invalid credentials\",\"type\":\"about:blank\",\"title\":\"Unauthorized\",\"status\":401,"
                    + "\"detail\":\"Invalid user name or password.\"}");
            return;
        }
        // Issued tokens are kept and accepted until the server stops, and the refresh token is
        // never checked. This differs from the reply, whose expires_in, which OAuth defines in
        // seconds, promises a lifetime of 300 seconds.
        String token = java.util.UUID.randomUUID().toString();
        tokens.add(token);
        reply(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":300,"
                + "\"refresh_token\":\"" + java.util.UUID.randomUUID() + "\",\"refresh_expires_in\":1800}");
    }

    /** The download credentials for the fix repository ("credentials=user:token"), after a Basic challenge. */
    private void cgi(HttpExchange ex) throws IOException {
        record(ex, "");
        if (!authorized(ex)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"update server\"");
            reply(ex, 401, "unauthorized");
            return;
        }
        String token = java.util.UUID.randomUUID().toString();
        tokens.add(token);
        reply(ex, 200, "credentials=" + user + ":" + token);
    }

    /** GET /updates/&lt;repo&gt;/content.jar: the (empty) p2 metadata of the fix repository. */
    private void updatesSite(HttpExchange ex) throws IOException {
        record(ex, "");
        if (!authorized(ex)) {
            reply(ex, 401, "unauthorized");
            return;
        }
        if (!ex.getRequestURI().getPath().endsWith("/content.jar")) {
            reply(ex, 404, "not found");
            return;
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream jar = new java.util.zip.ZipOutputStream(bytes)) {
            jar.putNextEntry(new java.util.zip.ZipEntry("content.xml"));
            jar.write(("<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.2.0'?>\n"
                    + "<repository name='fixes' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
                    + "<units size='0'/></repository>\n").getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = ex.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    /** The highest served name of a component type for the platform, without ".zip". */
    private Optional<String> served(String type, String platform) throws IOException {
        String prefix = ("java".equals(type) || "equinox".equals(type)) ? type + "-" + platform + "_" : type + "_";
        try (Stream<Path> files = Files.list(componentsDir)) {
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith(prefix) && n.endsWith(".zip"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .max(String::compareTo);
        }
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return false;
        }
        if (header.startsWith("Bearer ")) {
            return tokens.contains(header.substring(7));
        }
        if (header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password) || pair.startsWith(user + ":") && tokens.contains(pair.substring(user.length() + 1));
        }
        return false;
    }

    private synchronized void record(HttpExchange ex, String body) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String auth = header == null ? "none" : header.substring(0, header.indexOf(' ') < 0 ? header.length() : header.indexOf(' '));
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + auth + " " + body.replaceAll("\\s+", " ").trim();
        requests.add(line);
        System.out.println("[update server] " + line);
    }

    /**
     * Only flat "name":"string" pairs are read, unlike a JSON parser. Numbers, booleans and nulls
     * are skipped, and pairs inside nested objects land in the same flat map.
     */
    private static Map<String, String> parse(String json) {
        Map<String, String> result = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(json);
        while (m.find()) {
            result.put(m.group(1), m.group(2));
        }
        return result;
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Makes a self-signed key store for 127.0.0.1, localhost and this machine's name with the JDK's keytool (password "manage"). */
    public static Path createKeyStore(Path keyStore) throws IOException, InterruptedException {
        Files.deleteIfExists(keyStore);
        String name = localHostName();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sum", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost" + (name == null ? "" : ",dns:" + name),
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", KEYSTORE_PASS)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        return keyStore;
    }

    /** Writes the properties file that the launcher's SUM_SSL_CONF setting points to. */
    public static Path writeSslConf(Path conf, Path keyStore) throws IOException {
        Files.write(conf, ("keystoreFile=" + keyStore.toAbsolutePath().toString().replace("\\", "/") + "\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return conf;
    }

    /**
     * Runs the server until it is killed:
     * {@code UpdateServer <components dir> <work dir> [[host:]port [user password [web repository dir]]]}.
     * It writes &lt;work dir&gt;/keystore.p12 and &lt;work dir&gt;/sum-ssl.conf (set SUM_SSL_CONF to it), and serves
     * the web repository dir at /repo.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: UpdateServer <components dir> <work dir> [[host:]port [user password [web repository dir]]]");
            System.exit(2);
        }
        Path work = Files.createDirectories(Paths.get(args[1]).toAbsolutePath());
        Path ks = createKeyStore(work.resolve("keystore.p12"));
        Path conf = writeSslConf(work.resolve("sum-ssl.conf"), ks);
        String[] address = (args.length > 2 ? args[2] : "0").split(":");
        UpdateServer s = new UpdateServer(Paths.get(args[0]).toAbsolutePath(), ks, address.length > 1 ? address[0] : "127.0.0.1",
                Integer.parseInt(address[address.length - 1]), args.length > 4 ? args[3] : "Administrator", args.length > 4 ? args[4] : "manage");
        if (args.length > 5) {
            s.publish("/repo", Paths.get(args[5]).toAbsolutePath());
        }
        System.out.println("Update server stand-in on https://" + s.getAddress() + " (SUM_SSL_CONF=" + conf + ")");
    }
}
