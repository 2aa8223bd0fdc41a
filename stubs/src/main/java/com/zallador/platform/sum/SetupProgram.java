package com.zallador.platform.sum;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the update manager's setup program (another program) that the bootstrapper wizard
 * ({@code installer.Main <setup program>}) runs as
 * {@code <setup> -console --accept-license [-i <image> | proxy flags] -d <dir> [-sumServer <host>] [-repo <name>]}.
 * It lays out a sumHome in {@code <dir>}: {@code bin/} with the launcher jar it carries (the system property
 * {@code setup.launcher}, a SUMlauncher.jar) and the start scripts of the launcher component (as
 * {@link ComponentZips#launcher} makes them), {@code logs/} and {@code UpdateManager/conf/}. It reports what it
 * does on standard output. Exit codes: 0 done, 1 license not accepted, 2 no {@code -d}, 3 the image does not
 * exist, 4 no launcher jar.
 */
public final class SetupProgram {

    private SetupProgram() {
    }

    public static void main(String[] args) throws IOException {
        List<String> a = Arrays.asList(args);
        System.out.println("Setup started with: " + String.join(" ", a).replaceAll("(-proxyPassword )\\S+", "$1****"));
        if (!a.contains("--accept-license")) {
            System.out.println("The license agreement is not accepted.");
            System.exit(1);
        }
        String dir = value(a, "-d");
        if (dir == null) {
            System.out.println("No installation directory (-d) given.");
            System.exit(2);
        }
        String image = value(a, "-i");
        if (image != null && !Files.isRegularFile(Paths.get(image))) {
            System.out.println("The image " + image + " does not exist.");
            System.exit(3);
        }
        String launcher = System.getProperty("setup.launcher");
        if (launcher == null || !Files.isRegularFile(Paths.get(launcher))) {
            System.out.println("The setup program carries no launcher jar (setup.launcher).");
            System.exit(4);
        }
        Path home = Paths.get(dir).toAbsolutePath();
        Path bin = Files.createDirectories(home.resolve("bin"));
        Files.createDirectories(home.resolve("logs"));
        Files.createDirectories(home.resolve("UpdateManager").resolve("conf"));
        Path zip = ComponentZips.launcher(Files.createTempDirectory("setup"), "setup", Paths.get(launcher));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                Path file = bin.resolve(e.getName());
                Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                file.toFile().setExecutable(e.getName().endsWith(".sh"));
            }
        }
        Files.delete(zip);
        Files.delete(zip.getParent());
        System.out.println("The Update Manager is installed in " + home + (value(a, "-sumServer") != null ? " for the server " + value(a, "-sumServer") : "")
                + (image != null ? " from the image " + image : "") + ".");
    }

    private static String value(List<String> args, String flag) {
        int i = args.indexOf(flag);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : null;
    }
}
