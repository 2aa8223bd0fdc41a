package com.zallador.platform.sum;

import com.zallador.fixinstall.bootstrap.BootstrapClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the build that makes the update-manager component zips the update server serves: it lays
 * out each zip as the launcher's install steps expect it.
 * <ul>
 * <li>java: {@code jvm/jre/bin/java}, a script that runs the given (running) JDK.</li>
 * <li>equinox: {@code osgi/plugins/} (the Equinox launcher as {@code org.eclipse.equinox.launcher_<version>.jar},
 * the framework, p2 and its director from a folder of bundles) and {@code osgi/configuration/config.ini}.</li>
 * <li>core: {@code UpdateManager/repository} (a p2 repository holding the feature
 * {@code com.zallador.fixinstall.feature}: the framework and a bundle with the {@link BootstrapClass}
 * stand-in), {@code UpdateManager/bootstrap/classes} (the BootstrapClass stand-in) and the settings folder
 * {@code UpdateManager/conf/}.</li>
 * <li>launcher: {@code SUMlauncher.jar} and the six {@code UpdateManager{CMD,GUI}{.sh,.bat,OSX.sh}} scripts.</li>
 * </ul>
 * Zip names: {@code java-<platform>_<version>}, {@code equinox-<platform>_<version>}, {@code core_<version>},
 * {@code launcher_<version>} (version e.g. 11.0.0.0000-0001).
 */
public final class ComponentZips {

    public static final String FEATURE = "com.zallador.fixinstall.feature";
    public static final String BOOTSTRAP_BUNDLE = "com.zallador.fixinstall.bootstrap";
    private static final Map<String, String> START = new LinkedHashMap<>();

    static {
        START.put("org.apache.felix.scr", "@1\\:start");
        START.put("org.eclipse.equinox.common", "@2\\:start");
        START.put("org.eclipse.core.runtime", "@start");
        START.put("org.eclipse.equinox.p2.core", "@start");
    }

    private ComponentZips() {
    }

    /** The java zip: jvm/jre/bin/java runs javaHome/bin/java. */
    public static Path java(Path outDir, String platform, String version, Path javaHome) throws IOException {
        Path zip = outDir.resolve("java-" + platform + "_" + version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            put(out, "jvm/jre/bin/java", script("exec '" + javaHome.resolve("bin").resolve("java") + "' \"$@\""));
            put(out, "jvm/jre/release", ("JAVA_VERSION=\"" + System.getProperty("java.version") + "\"\n").getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    /**
     * The equinox zip from a folder of bundle jars (any file names): the framework becomes
     * plugins/org.eclipse.osgi.jar, the Equinox launcher plugins/org.eclipse.equinox.launcher_&lt;version&gt;.jar,
     * and configuration/config.ini lists all other bundles.
     */
    public static Path equinox(Path outDir, String platform, String version, Path bundlesDir) throws IOException {
        Path zip = outDir.resolve("equinox-" + platform + "_" + version + ".zip");
        List<String> bundles = new ArrayList<>();
        List<String> extensions = new ArrayList<>();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> jars = Files.list(bundlesDir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList())) {
                String[] id = bundleId(jar);
                if (id == null) {
                    continue;
                }
                String name;
                if ("org.eclipse.osgi".equals(id[0])) {
                    name = "org.eclipse.osgi.jar";
                } else if ("org.eclipse.equinox.launcher".equals(id[0])) {
                    name = "org.eclipse.equinox.launcher_" + id[1] + ".jar";
                } else if (id[2] != null && (id[2].startsWith("org.eclipse.osgi") || id[2].startsWith("system.bundle"))) {
                    // a framework extension, e.g. org.eclipse.osgi.compatibility.state (PlatformAdmin for frameworkadmin)
                    name = id[0] + "_" + id[1] + ".jar";
                    extensions.add("reference\\:file\\:" + name);
                } else {
                    name = id[0] + "_" + id[1] + ".jar";
                    bundles.add(" reference\\:file\\:" + name + START.getOrDefault(id[0], ""));
                }
                put(out, "osgi/plugins/" + name, Files.readAllBytes(jar));
            }
            String ini = "# Equinox with the p2 director (stand-in build of the update manager's equinox component)\n"
                    + "osgi.framework=file\\:plugins/org.eclipse.osgi.jar\n"
                    + "osgi.framework.extensions=" + String.join(",", extensions) + "\n"
                    + "osgi.bundles.defaultStartLevel=4\n"
                    + "osgi.bundles=\\\n" + String.join(",\\\n", bundles) + "\n"
                    + "org.osgi.framework.bootdelegation=javax.*,org.xml.*,org.w3c.*,sun.*,com.sun.*,jdk.*\n"
                    + "osgi.compatibility.bootdelegation=true\n"
                    + "eclipse.consoleLog=true\n";
            put(out, "osgi/configuration/config.ini", ini.getBytes(StandardCharsets.ISO_8859_1));
        }
        return zip;
    }

    /** The core zip: the p2 repository with the feature, and the BootstrapClass stand-in in bootstrap/classes. */
    public static Path core(Path outDir, String version, Path frameworkJar) throws IOException {
        Path zip = outDir.resolve("core_" + version + ".zip");
        String[] osgi = bundleId(frameworkJar);
        String classEntry = BootstrapClass.class.getName().replace('.', '/') + ".class";
        byte[] classBytes;
        try (InputStream in = BootstrapClass.class.getClassLoader().getResourceAsStream(classEntry)) {
            classBytes = in.readAllBytes();
        }
        byte[] bundle = bootstrapBundle(version, classEntry, classBytes);
        byte[] framework = Files.readAllBytes(frameworkJar);
        String repo = "UpdateManager/repository/";
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            put(out, repo + "plugins/" + osgi[0] + "_" + osgi[1] + ".jar", framework);
            put(out, repo + "plugins/" + BOOTSTRAP_BUNDLE + "_" + version + ".jar", bundle);
            put(out, repo + "content.xml", content(osgi[1], version).getBytes(StandardCharsets.UTF_8));
            put(out, repo + "artifacts.xml", artifacts(osgi[1], framework.length, version, bundle.length).getBytes(StandardCharsets.UTF_8));
            put(out, "UpdateManager/bootstrap/classes/" + classEntry, classBytes);
            // the update manager's settings folder (proxy.cnf, preferences, launcher.cnf are written there)
            out.putNextEntry(new ZipEntry("UpdateManager/conf/"));
            out.closeEntry();
        }
        return zip;
    }

    /** The launcher zip: the launcher jar and its start scripts. */
    public static Path launcher(Path outDir, String version, Path launcherJar) throws IOException {
        Path zip = outDir.resolve("launcher_" + version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            put(out, "SUMlauncher.jar", Files.readAllBytes(launcherJar));
            for (String mode : new String[] {"CMD", "GUI"}) {
                String unix = "dir=$(cd \"$(dirname \"$0\")\" && pwd)\nexec \"$dir/../jvm/jre/bin/java\" -jar \"$dir/SUMlauncher.jar\" -sumHome \"$dir/..\""
                        + ("CMD".equals(mode) ? " -mode cmd" : "") + " \"$@\"";
                put(out, "UpdateManager" + mode + ".sh", script(unix));
                put(out, "UpdateManager" + mode + "OSX.sh", script(unix));
                put(out, "UpdateManager" + mode + ".bat", ("@echo off\r\n\"%~dp0..\\jvm\\jre\\bin\\java\" -jar \"%~dp0SUMlauncher.jar\" -sumHome \"%~dp0..\""
                        + ("CMD".equals(mode) ? " -mode cmd" : "") + " %*\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return zip;
    }

    private static byte[] bootstrapBundle(String version, String classEntry, byte[] classBytes) throws IOException {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", BOOTSTRAP_BUNDLE);
        a.putValue("Bundle-Version", version);
        a.putValue("Export-Package", "com.zallador.fixinstall.bootstrap");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, mf)) {
            put(jar, classEntry, classBytes);
        }
        return bytes.toByteArray();
    }

    private static String content(String osgiVersion, String version) {
        return "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.2.0'?>\n"
                + "<repository name='Update manager core' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>\n"
                + "  <properties size='1'><property name='p2.timestamp' value='" + System.currentTimeMillis() + "'/></properties>\n"
                + "  <units size='3'>\n"
                + bundleUnit("org.eclipse.osgi", osgiVersion, "org.eclipse.osgi; singleton:=true")
                + bundleUnit(BOOTSTRAP_BUNDLE, version, BOOTSTRAP_BUNDLE)
                + "    <unit id='" + FEATURE + ".feature.group' version='" + version + "' singleton='false'>\n"
                + "      <properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>\n"
                + "      <provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + FEATURE + ".feature.group' version='" + version + "'/></provides>\n"
                + "      <requires size='2'>\n"
                + "        <required namespace='org.eclipse.equinox.p2.iu' name='org.eclipse.osgi' range='[" + osgiVersion + "," + osgiVersion + "]'/>\n"
                + "        <required namespace='org.eclipse.equinox.p2.iu' name='" + BOOTSTRAP_BUNDLE + "' range='[" + version + "," + version + "]'/>\n"
                + "      </requires>\n"
                + "      <touchpoint id='null' version='0.0.0'/>\n"
                + "    </unit>\n"
                + "  </units>\n</repository>\n";
    }

    private static String bundleUnit(String id, String version, String symbolicName) {
        return "    <unit id='" + id + "' version='" + version + "'>\n"
                + "      <provides size='2'>\n"
                + "        <provided namespace='org.eclipse.equinox.p2.iu' name='" + id + "' version='" + version + "'/>\n"
                + "        <provided namespace='osgi.bundle' name='" + id + "' version='" + version + "'/>\n"
                + "      </provides>\n"
                + "      <artifacts size='1'><artifact classifier='osgi.bundle' id='" + id + "' version='" + version + "'/></artifacts>\n"
                + "      <touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/>\n"
                + "      <touchpointData size='1'>\n"
                + "        <instructions size='3'>\n"
                + "          <instruction key='manifest'>Bundle-SymbolicName: " + symbolicName + "&#xA;Bundle-Version: " + version + "&#xA;</instruction>\n"
                + "          <instruction key='install'>installBundle(bundle:${artifact})</instruction>\n"
                + "          <instruction key='uninstall'>uninstallBundle(bundle:${artifact})</instruction>\n"
                + "        </instructions>\n"
                + "      </touchpointData>\n"
                + "    </unit>\n";
    }

    private static String artifacts(String osgiVersion, long osgiSize, String version, long bundleSize) {
        return "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
                + "<repository name='Update manager core' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
                + "  <properties size='1'><property name='p2.timestamp' value='" + System.currentTimeMillis() + "'/></properties>\n"
                + "  <mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>\n"
                + "  <artifacts size='2'>\n"
                + artifact("org.eclipse.osgi", osgiVersion, osgiSize)
                + artifact(BOOTSTRAP_BUNDLE, version, bundleSize)
                + "  </artifacts>\n</repository>\n";
    }

    private static String artifact(String id, String version, long size) {
        return "    <artifact classifier='osgi.bundle' id='" + id + "' version='" + version + "'>\n"
                + "      <properties size='2'><property name='artifact.size' value='" + size + "'/><property name='download.size' value='" + size + "'/></properties>\n"
                + "    </artifact>\n";
    }

    /** Bundle-SymbolicName (without directives), Bundle-Version and Fragment-Host of a jar, or null when it is no bundle. */
    static String[] bundleId(Path jar) throws IOException {
        try (JarFile jf = new JarFile(jar.toFile())) {
            Manifest mf = jf.getManifest();
            String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
            if (bsn == null) {
                return null;
            }
            return new String[] {bsn.split(";")[0].trim(), mf.getMainAttributes().getValue("Bundle-Version"),
                mf.getMainAttributes().getValue("Fragment-Host")};
        }
    }

    private static byte[] script(String body) {
        return ("#!/bin/sh\n# stand-in build of the update manager\n" + body + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void put(ZipOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /**
     * Writes the four zips: {@code ComponentZips <out dir> <platform> <version> <SUMlauncher.jar> <bundles dir>}
     * (the bundles dir holds the framework, the Equinox launcher, p2 with its director and their needs).
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: ComponentZips <out dir> <platform> <version> <SUMlauncher.jar> <bundles dir>");
            System.exit(2);
        }
        Path out = Files.createDirectories(Paths.get(args[0]));
        Path bundles = Paths.get(args[4]);
        java(out, args[1], args[2], Paths.get(System.getProperty("java.home")));
        equinox(out, args[1], args[2], bundles);
        core(out, args[2], frameworkJar(bundles));
        launcher(out, args[2], Paths.get(args[3]));
        System.out.println("Component zips written to " + out.toAbsolutePath());
    }

    /** The framework jar (org.eclipse.osgi) among the jars of a folder. */
    public static Path frameworkJar(Path bundlesDir) throws IOException {
        try (Stream<Path> jars = Files.list(bundlesDir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                String[] id = bundleId(jar);
                if (id != null && "org.eclipse.osgi".equals(id[0])) {
                    return jar;
                }
            }
        }
        throw new IOException("no org.eclipse.osgi in " + bundlesDir);
    }
}
