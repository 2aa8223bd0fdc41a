package com.zallador.platform.dataserve;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the download server of the provisioning side (the "dataserve" server): a plain HTTP/1.1 server on
 * 127.0.0.1 (a JDK ServerSocket, one request per connection; header names go out as written, e.g. {@code Set-Cookie},
 * which the clients look up by exact name) that serves the folder it is given, laid out as the server's document root:
 * <ul>
 * <li>{@code <root>/dataserve<REPO>/data/...} is served at {@code /dataserve<REPO>/...}: a sandbox with its product
 * repository {@code repository/} (sagMetadata.xml, sagProducts.xml, p2.index, features/, bms/, jars/, ...) and its
 * builds {@code e2ei/11/<build>/bms/} and {@code .../jars/} (the layout SandboxP2Convertor writes below /var/www).</li>
 * <li>{@code <root>/releases/<release>/...}: per release, the files that release discovery hands out zipped
 * (e.g. {@code Server.properties}).</li>
 * </ul>
 * Requests:
 * <ul>
 * <li>{@code GET|POST /cgi-bin/dataserve<REPO>.cgi?G} needs Basic auth of a known user ({@link #addUser}), else 401
 * with a challenge. A POSTed form with {@code str1}/{@code str2} (user, and the password encoded with an internal
 * password this server issued to the user) gets the install properties: the sandbox file that {@code file} names
 * ({@code install.prop}; empty when missing) zipped as one entry, and a new session (cookie {@code JSESSIONID},
 * path /); a wrong {@code str2} gets {@code ERROR: 2}. Any other G request gets a new internal login
 * {@code OK,a=<user>:<digits>}.</li>
 * <li>{@code POST ...cgi?F} (statistics) is answered {@code OK}.</li>
 * <li>{@code /cgi-bin/dataserve<REPO>.cgi?A&all&ver=2} lists the releases (folders below releases/), comma separated;
 * {@code ?A&<release>[&ver=2]} gives the files of that release folder as a zip.</li>
 * <li>Other paths are files of the sandboxes (GET, HEAD). They need Basic auth of a known user or of an internal
 * login (which opens a session) or, without Basic auth, a session of this server, else 401 with a challenge.
 * A missing {@code <name>.jar} beside a {@code <name>.xml} is answered with a jar holding the xml (the compressed form
 * clients ask remote servers for).
 * {@code POST .../jarsDownload} with a gzip body {@code bmv=jar1,jar2&bmv2=jar3} gives a zip of the jars
 * {@code <jar>.jar} found in {@code e2ei/11/<bmv>/jars/} of the sandbox or in the {@code jars/} folder beside
 * jarsDownload. {@code .../logout} ends the request's session.</li>
 * </ul>
 * Every request is recorded ({@link #requests()}) as "METHOD uri user" (user "-" when unauthenticated).
 */
public final class DownloadServer implements Closeable {

    public static final String SESSION_COOKIE = "JSESSIONID";
    private static final Pattern CGI = Pattern.compile("/cgi-bin/dataserve([\\w~\\-]*)\\.cgi");
    private static final Pattern SANDBOX_PATH = Pattern.compile("/(dataserve[\\w~\\-]+)/(.*)");
    private static final Pattern SESSION = Pattern.compile(SESSION_COOKIE + "=(\\w+)");

    private final Path root;
    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "download server");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    /** internal user -> {internal password, user it was issued to} */
    private final Map<String, String[]> internalLogins = new ConcurrentHashMap<>();
    /** session id -> user */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /**
     * Starts the server on 127.0.0.1 at the given port (0 picks a free one; the code reaches a download server
     * given without a port at 80).
     */
    public DownloadServer(Path root, int port) throws IOException {
        this.root = root;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        workers.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    /** A user of the download server (as the user types it at login). */
    public void addUser(String user, String password) {
        users.put(user, password);
    }

    /** The ids of the sessions that are open. */
    public List<String> sessions() {
        return new ArrayList<>(sessions.keySet());
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        workers.shutdown();
    }

    /**
     * Runs the server until it is killed: {@code DownloadServer <document root> <port> [user:password ...]}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DownloadServer <document root> <port> [user:password ...]");
            System.exit(2);
        }
        DownloadServer s = new DownloadServer(Path.of(args[0]).toAbsolutePath(), Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            s.addUser(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        System.out.println("Download server stand-in on http://127.0.0.1:" + s.serverSocket.getLocalPort() + "/ serving " + s.root);
        Thread.currentThread().join();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            HttpExchange ex = HttpExchange.read(s);
            if (ex != null) {
                try {
                    handle(ex);
                } catch (RuntimeException e) {
                    if (!ex.sent) {
                        reply(ex, 500, e.toString());
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.uri.getPath();
        String query = ex.uri.getRawQuery();
        byte[] body = ex.body;
        String user = user(ex);
        synchronized (this) {
            requests.add(ex.method + ' ' + ex.uri + ' ' + (user != null ? user : "-"));
        }
        Matcher cgi = CGI.matcher(path);
        if (cgi.matches()) {
            String[] request = query == null ? new String[] { "" } : query.split("&");
            if ("A".equals(request[0]) && request.length > 1) {
                releases(ex, request[1]);
            } else if ("F".equals(request[0])) {
                reply(ex, 200, "OK");
            } else if ("G".equals(request[0])) {
                login(ex, cgi.group(1), query, body, user);
            } else {
                reply(ex, 400, "ERROR: 1 unknown request");
            }
            return;
        }
        Matcher sandbox = SANDBOX_PATH.matcher(path);
        if (!sandbox.matches()) {
            reply(ex, 404, "not found");
            return;
        }
        Path data = root.resolve(sandbox.group(1)).resolve("data").normalize();
        Path file = data.resolve(sandbox.group(2)).normalize();
        if (!file.startsWith(data)) {
            reply(ex, 404, "not found");
        } else if (path.endsWith("/logout")) {
            Matcher session = SESSION.matcher(String.valueOf(ex.header("Cookie")));
            while (session.find()) {
                sessions.remove(session.group(1));
            }
            reply(ex, 200, "OK");
        } else if (user == null) {
            challenge(ex, sandbox.group(1));
        } else if ("POST".equals(ex.method) && path.endsWith("/jarsDownload")) {
            jarsDownload(ex, data, file.getParent(), body);
        } else {
            if (sessionUser(ex) == null) { // authenticated by Basic auth: the client gets a session
                String session = newId(16);
                sessions.put(session, user);
                ex.addHeader("Set-Cookie", SESSION_COOKIE + '=' + session + "; Path=/");
            }
            sendFile(ex, file);
        }
    }

    /** The login CGI: a new internal login, or (with str1/str2) the zipped install properties and a session. */
    private void login(HttpExchange ex, String repo, String query, byte[] body, String user) throws IOException {
        String basicUser = basicUser(ex);
        if (basicUser == null || !users.containsKey(basicUser)) {
            challenge(ex, "dataserve" + repo);
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.contains("&") && !text.contains("=")) {
            text = URLDecoder.decode(text, StandardCharsets.UTF_8); // sent as one encoded string
        }
        Map<String, String> params = form(query.substring(1) + '&' + text);
        if (params.containsKey("str1")) {
            String password = users.get(basicUser);
            boolean known = basicUser.equalsIgnoreCase(params.get("str1")) && internalLogins.values().stream()
                    .filter(login -> login[1].equals(basicUser))
                    .anyMatch(login -> password.equals(decodePassword(params.get("str2"), login[0])));
            if (!known) {
                reply(ex, 200, "ERROR: 2 Invalid user name or password");
                return;
            }
            String fileName = params.getOrDefault("file", "install.prop");
            Path props = root.resolve("dataserve" + repo).resolve("data").resolve(fileName);
            String session = newId(16);
            sessions.put(session, basicUser);
            ex.addHeader("Set-Cookie", SESSION_COOKIE + '=' + session + "; Path=/");
            ex.setHeader("Content-Type", "application/zip");
            send(ex, 200, zip(Map.of(fileName, Files.isRegularFile(props) ? Files.readAllBytes(props) : new byte[0])));
            return;
        }
        String internalUser = "sd" + newId(6);
        String internalPass = Long.toString(100000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000L);
        internalLogins.put(internalUser, new String[] { internalPass, basicUser });
        reply(ex, 200, "OK,a=" + internalUser + ':' + internalPass + '\n');
    }

    /** {@code all}: the release names; else the files of that release's folder, zipped. */
    private void releases(HttpExchange ex, String release) throws IOException {
        Path releases = root.resolve("releases");
        if ("all".equals(release)) {
            try (Stream<Path> list = Files.isDirectory(releases) ? Files.list(releases) : Stream.empty()) {
                reply(ex, 200, list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted()
                        .collect(Collectors.joining(",")) + '\n');
            }
            return;
        }
        Path dir = releases.resolve(release).normalize();
        if (!dir.startsWith(releases) || !Files.isDirectory(dir)) {
            reply(ex, 404, "ERROR: 3 unknown release " + release);
            return;
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                entries.put(dir.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        ex.setHeader("Content-Type", "application/zip");
        send(ex, 200, zip(entries));
    }

    private void jarsDownload(HttpExchange ex, Path data, Path repository, byte[] body) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        if (body.length > 1 && (body[0] & 0xFF) == 0x1F && (body[1] & 0xFF) == 0x8B) {
            in = new GZIPInputStream(in);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String group : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] bmvJars = group.split("=", 2);
            if (bmvJars.length < 2) {
                continue;
            }
            for (String jar : bmvJars[1].split(",")) {
                String name = jar.trim().endsWith(".jar") ? jar.trim() : jar.trim() + ".jar";
                Path file = data.resolve("e2ei/11").resolve(bmvJars[0]).resolve("jars").resolve(name).normalize();
                if (!Files.isRegularFile(file)) {
                    file = repository.resolve("jars").resolve(name).normalize();
                }
                if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                    reply(ex, 404, "missing jar " + name + " of " + bmvJars[0]);
                    return;
                }
                entries.put(name, Files.readAllBytes(file));
            }
        }
        ex.setHeader("Content-Type", "application/zip");
        send(ex, 200, zip(entries));
    }

    private void sendFile(HttpExchange ex, Path file) throws IOException {
        byte[] content;
        String name = file.getFileName().toString();
        Path xml = file.resolveSibling(name.replaceFirst("\\.jar$", ".xml"));
        if (Files.isRegularFile(file)) {
            content = Files.readAllBytes(file);
        } else if (name.endsWith(".jar") && Files.isRegularFile(xml)) {
            content = zip(Map.of(xml.getFileName().toString(), Files.readAllBytes(xml)));
        } else {
            reply(ex, 404, "not found");
            return;
        }
        send(ex, 200, content);
    }

    /** The user of the request: Basic auth of a user or of an internal login, else a session of this server. */
    private String user(HttpExchange ex) {
        String[] basic = basic(ex);
        if (basic == null) { // credentials sent with the request are checked; without them the session counts
            return sessionUser(ex);
        }
        if (basic[1].equals(users.get(basic[0]))) {
            return basic[0];
        }
        String[] internal = internalLogins.get(basic[0]);
        return internal != null && internal[0].equals(basic[1]) ? internal[1] : null;
    }

    private String sessionUser(HttpExchange ex) {
        Matcher session = SESSION.matcher(String.valueOf(ex.header("Cookie")));
        while (session.find()) {
            String user = sessions.get(session.group(1));
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /** The Basic auth user when the password is right, else null. */
    private String basicUser(HttpExchange ex) {
        String[] basic = basic(ex);
        return basic != null && basic[1].equals(users.get(basic[0])) ? basic[0] : null;
    }

    private static String[] basic(HttpExchange ex) {
        String header = ex.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }

    /** Reverses the client's encoding: hex bytes xor-ed with the low byte of the internal password's last 9 digits. */
    private static String decodePassword(String encoded, String internalPass) {
        if (encoded == null || encoded.length() % 2 != 0) {
            return null;
        }
        int mask = Integer.parseInt(internalPass.substring(Math.max(0, internalPass.length() - 9))) & 0xFF;
        byte[] bytes = new byte[encoded.length() / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16) ^ mask);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private String newId(int bytes) {
        byte[] id = new byte[bytes];
        random.nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void challenge(HttpExchange ex, String realm) throws IOException {
        ex.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + '"');
        reply(ex, 401, "ERROR: 2 Authorization required");
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        ex.setHeader("Content-Type", "text/plain; charset=UTF-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] content) throws IOException {
        ex.sent = true;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(code == 200 ? "OK"
                : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Error").append("\r\n");
        ex.setHeader("Content-Length", Integer.toString(content.length));
        ex.setHeader("Connection", "close");
        for (Map.Entry<String, List<String>> header : ex.responseHeaders.entrySet()) {
            for (String value : header.getValue()) {
                head.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        OutputStream out = ex.socket.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(ex.method)) {
            out.write(content);
        }
        out.flush();
    }

    /** One request read from a connection, and the headers of its reply. */
    private static final class HttpExchange {
        final Socket socket;
        String method;
        URI uri;
        byte[] body = new byte[0];
        final Map<String, String> requestHeaders = new HashMap<>();
        final Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
        boolean sent;

        private HttpExchange(Socket socket) {
            this.socket = socket;
        }

        /** The request on the connection, or null when it ends before one. */
        static HttpExchange read(Socket socket) throws IOException {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = line(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            HttpExchange ex = new HttpExchange(socket);
            String[] request = line.split(" ");
            ex.method = request[0];
            ex.uri = URI.create(request[1]);
            while ((line = line(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    ex.requestHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH),
                            line.substring(colon + 1).trim());
                }
            }
            if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                    body.write(in.readNBytes(size));
                }
                ex.body = body.toByteArray();
            } else if (ex.header("Content-Length") != null) {
                ex.body = in.readNBytes(Integer.parseInt(ex.header("Content-Length")));
            }
            return ex;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) {
                    return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        String header(String name) {
            return requestHeaders.get(name.toLowerCase(Locale.ENGLISH));
        }

        void setHeader(String name, String value) {
            responseHeaders.put(name, new ArrayList<>(List.of(value)));
        }

        void addHeader(String name, String value) {
            responseHeaders.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
    }
}
