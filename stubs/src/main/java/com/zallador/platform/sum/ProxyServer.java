package com.zallador.platform.sum;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for a customer's HTTP proxy between the update-manager launcher and its update server: it listens
 * on 127.0.0.1, tunnels {@code CONNECT host:port} requests (HTTPS) and asks for Basic proxy authentication
 * (407 with {@code Proxy-Authenticate}) with the user and password it was given. Every CONNECT is recorded
 * ({@link #requests()}) as "CONNECT host:port user" (user "-" when none was sent).
 */
public final class ProxyServer implements Closeable {

    private final ServerSocket socket;
    private final String user;
    private final String password;
    private final List<String> requests = new ArrayList<>();

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public ProxyServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "proxy stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Runs the proxy until it is killed: {@code ProxyServer <port> <user> <password>}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ProxyServer <port> <user> <password>");
            System.exit(2);
        }
        ProxyServer proxy = new ProxyServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Proxy stand-in on 127.0.0.1:" + proxy.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "proxy stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            while (true) {
                List<String> head = readHead(in);
                if (head.isEmpty()) {
                    return;
                }
                String[] request = head.get(0).split(" ");
                String sentUser = "-";
                boolean authorized = false;
                for (String h : head) {
                    if (h.toLowerCase().startsWith("proxy-authorization: basic ")) {
                        String pair = new String(Base64.getDecoder().decode(h.substring(27).trim()), StandardCharsets.UTF_8);
                        sentUser = pair.substring(0, Math.max(0, pair.indexOf(':')));
                        authorized = pair.equals(user + ":" + password);
                    }
                }
                synchronized (this) {
                    requests.add(request[0] + " " + (request.length > 1 ? request[1] : "") + " " + sentUser);
                    System.out.println("[proxy] " + requests.get(requests.size() - 1));
                }
                if (!"CONNECT".equals(request[0])) {
                    out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                if (!authorized) {
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
                            + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    continue;
                }
                String[] target = request[1].split(":");
                try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    Thread back = new Thread(() -> pipe(upstream, c));
                    back.setDaemon(true);
                    back.start();
                    pipe(c, upstream);
                    back.join();
                }
                return;
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client or the server closed the tunnel
        }
    }

    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                String l = line.toString().trim();
                if (l.isEmpty()) {
                    return lines;
                }
                lines.add(l);
                line.setLength(0);
            } else {
                line.append((char) b);
            }
        }
        return new ArrayList<>();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }
}
