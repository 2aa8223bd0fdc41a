package com.zallador.fixinstall.bootstrap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the update-manager application that the launcher starts (another program): it records
 * the arguments it was started with and exits with the code it is given.
 * <p>
 * The arguments are written one per line to {@code <SUM.HOME>/BootstrapClass.args} (the launcher sets the
 * system property SUM.HOME). The exit code is the system property {@code bootstrap.exitCode} (0 when unset);
 * the launcher passes JAVA_OPTIONS to the application's JVM, so e.g. {@code JAVA_OPTIONS=-Dbootstrap.exitCode=7}. With 65 (return to
 * home) it first asks the launcher GUI for its window back ({@code <SUM.HOME>/store/showLauncher}) and waits until the GUI has it.
 */
public final class BootstrapClass {

    private BootstrapClass() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path record = Paths.get(System.getProperty("SUM.HOME", "."), "BootstrapClass.args");
        Files.createDirectories(record.toAbsolutePath().getParent());
        Files.write(record, String.join(System.lineSeparator(), args).getBytes(StandardCharsets.UTF_8));
        System.out.println("BootstrapClass started with " + args.length + " arguments, recorded in " + record);
        int exitCode = Integer.getInteger("bootstrap.exitCode", 0);
        if (exitCode == 65) {
            // back to the launcher's Home: the GUI shows its window again and takes the request away
            Path showLauncher = Files.createDirectories(record.toAbsolutePath().getParent().resolve("store")).resolve("showLauncher");
            Files.write(showLauncher, new byte[0]);
            for (int i = 0; i < 600 && Files.exists(showLauncher); i++) {
                Thread.sleep(100);
            }
        }
        System.exit(exitCode);
    }
}
