/*
 * Builds a working directory for launcher tests: version V1 component zips made from the running
 * JVM, the Equinox bundles and the launcher jar named by system properties, plus a generated key
 * store and SSL configuration for an UpdateServer started over them. run starts a launcher jar in
 * a child JVM with its output going to a per-run log, waits for it, then polls the process table
 * until no process still carries the same -sumHome, and returns the exit code and log text as a
 * Result. The serve* methods write further zips into the same components directory the server was
 * handed. close stops the server.
 */
package com.zallador.plm.sum.client.launcher.jobs;

import com.zallador.platform.sum.ComponentZips;
import com.zallador.platform.sum.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One update-server stand-in with the component zips of version {@link #V1}, and runs of SUMlauncher.jar
 * (java -jar, as users start it) against it. On an Arm machine the launcher and its children get
 * -Dos.arch=x86 (the children through JAVA_OPTIONS).
 */
final class LauncherFixture implements AutoCloseable {

    static final String PLATFORM = "LNXAMD64";
    static final String V1 = "11.0.0.0000-0001";
    static final String V2 = "11.0.0.0000-0002";
    static final String USER = "Administrator";
    static final String PASSWORD = "manage";
    /**
     * True when os.arch starts with "aarch" or "arm", e.g. "aarch64"; run then adds -Dos.arch=x86
     * to the launcher and to JAVA_OPTIONS.
     */
    private static final boolean ARM = System.getProperty("os.arch").startsWith("aarch") || System.getProperty("os.arch").startsWith("arm");

    final Path work;
    final Path components;
    final Path bundles;
    final Path launcherJar;
    final Path downloadedLauncher;
    final Path keyStore;
    final Path sslConf;
    final Path systemTemp;
    final UpdateServer server;

    LauncherFixture(Path work) throws Exception {
        this(work, "127.0.0.1");
    }

    /** The update server listens on the address of host and is named so in the launcher's -sumServer. */
    LauncherFixture(Path work, String host) throws Exception {
        this.work = work;
        components = Files.createDirectories(work.resolve("components"));
        // Both system properties must be set by the test runner; if either is missing,
        // Paths.get(null) throws NullPointerException.
        bundles = Paths.get(System.getProperty("equinox.bundles"));
        launcherJar = Paths.get(System.getProperty("launcher.jar"));
        downloadedLauncher = Files.createDirectories(work.resolve("download")).resolve("SUMlauncher.jar");
        // Files.copy without options throws if the target exists, so each fixture needs a fresh
        // work directory.
        Files.copy(launcherJar, downloadedLauncher);
        systemTemp = Files.createDirectories(work.resolve("systmp"));
        serveJavaAndEquinox(V1);
        serveCore(V1);
        serveLauncher(V1);
        keyStore = UpdateServer.createKeyStore(work.resolve("keystore.p12"));
        sslConf = UpdateServer.writeSslConf(work.resolve("sum-ssl.conf"), keyStore);
        // Port 0 is passed, so the address to give -sumServer must be read back through addr().
        server = new UpdateServer(components, keyStore, host, 0, USER, PASSWORD);
    }

    void serveJavaAndEquinox(String version) throws IOException {
        ComponentZips.java(components, PLATFORM, version, Paths.get(System.getProperty("java.home")));
        ComponentZips.equinox(components, PLATFORM, version, bundles);
    }

    void serveCore(String version) throws IOException {
        ComponentZips.core(components, version, ComponentZips.frameworkJar(bundles));
    }

    void serveLauncher(String version) throws IOException {
        ComponentZips.launcher(components, version, launcherJar);
    }

    /** Runs the downloaded SUMlauncher.jar (a new installation starts from it). */
    Result launch(String... args) throws Exception {
        // No extra JVM options, and JAVA_OPTIONS holds only the Arm setting, if any.
        return run(downloadedLauncher, List.of(), "", args);
    }

    /** Runs the SUMlauncher.jar of an installation. */
    Result launchInstalled(Path home, String javaOptions, String... args) throws Exception {
        return run(home.resolve("bin").resolve("SUMlauncher.jar"), List.of(), javaOptions, args);
    }

    /**
     * java [jvmOptions] -jar jar args; JAVA_OPTIONS (for the launcher's children) and SUM_SSL_CONF are set.
     * Returns after the launcher and the launcher processes it started for the same -sumHome have ended.
     */
    Result run(Path jar, List<String> jvmOptions, String javaOptions, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child runs on the same Java installation as the test JVM.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        if (ARM) {
            cmd.add("-Dos.arch=x86");
        }
        // Keeps the launcher's temporary files inside the work directory, under systmp.
        cmd.add("-Djava.io.tmpdir=" + systemTemp);
        cmd.addAll(jvmOptions);
        cmd.add("-jar");
        cmd.add(jar.toString());
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(work.toFile());
        // A fresh temp name per run, so the logs of successive runs never overwrite each other.
        Path log = Files.createTempFile(work, "run", ".log");
        pb.redirectOutput(log.toFile());
        Map<String, String> env = pb.environment();
        env.put("SUM_SSL_CONF", sslConf.toString());
        // trim drops the trailing space when javaOptions is empty, e.g. on Arm "-Dos.arch=x86 "
        // becomes "-Dos.arch=x86", elsewhere the value is "".
        env.put("JAVA_OPTIONS", ((ARM ? "-Dos.arch=x86 " : "") + javaOptions).trim());
        // The child environment starts as a copy of the test's, so an inherited SUM_JAVA is taken
        // out.
        env.remove("SUM_JAVA");
        Process p = pb.start();
        // After five minutes the child is killed and the run fails.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException("launcher did not end: " + cmd);
        }
        int exit = p.exitValue();
        // The value after -sumHome is read as args[i + 1], so -sumHome must not be the last
        // argument.
        int i = Arrays.asList(args).indexOf("-sumHome");
        if (i >= 0) {
            awaitLaunchers(args[i + 1]);
        }
        return new Result(exit, new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
    }

    /** Waits until no process runs with "-sumHome home" (the launchers that a launcher restarted). */
    private static void awaitLaunchers(String home) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        while (System.currentTimeMillis() < end) {
            // Processes whose arguments the OS does not expose give an empty Optional and count as
            // not running; a match needs the exact same home string.
            boolean running = ProcessHandle.allProcesses().anyMatch(ph -> ph.info().arguments()
                    .map(a -> {
                        int j = Arrays.asList(a).indexOf("-sumHome");
                        return j >= 0 && j + 1 < a.length && home.equals(a[j + 1]);
                    }).orElse(false));
            if (!running) {
                return;
            }
            Thread.sleep(300);
        }
        throw new IllegalStateException("launchers for " + home + " did not end");
    }

    String addr() {
        return server.getAddress();
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** The first number of bin/exit_code.txt, which the last launcher of a run writes. */
    static int exitCodeFile(Path home) throws IOException {
        // Takes the digits up to the first non-digit, e.g. "16\n" trimmed gives "16", and "0;done"
        // gives "0"; a file starting with a non-digit yields "" and NumberFormatException.
        return Integer.parseInt(read(home.resolve("bin").resolve("exit_code.txt")).trim().split("\\D", 2)[0]);
    }

    /**
     * Properties.load from a stream reads ISO-8859-1; the entries are copied into a plain map so
     * tests can assertEquals on String values.
     */
    static Map<String, String> properties(Path file) throws IOException {
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        Map<String, String> m = new HashMap<>();
        p.forEach((k, v) -> m.put((String) k, (String) v));
        return m;
    }

    static boolean exists(Path home, String relative) {
        return new File(home.toFile(), relative).exists();
    }

    @Override
    public void close() {
        server.close();
    }

    /**
     * Exit code of the started launcher and its merged stdout and stderr; toString serves as the
     * assertion message.
     */
    static final class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + ":\n" + output;
        }
    }
}
