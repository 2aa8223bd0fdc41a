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
 * the launcher passes JAVA_OPTIONS to the application's JVM, so e.g. {@code JAVA_OPTIONS=-Dbootstrap.exitCode=7}.
 */
public final class BootstrapClass {

    private BootstrapClass() {
    }

    public static void main(String[] args) throws IOException {
        Path record = Paths.get(System.getProperty("SUM.HOME", "."), "BootstrapClass.args");
        Files.createDirectories(record.toAbsolutePath().getParent());
        Files.write(record, String.join(System.lineSeparator(), args).getBytes(StandardCharsets.UTF_8));
        System.out.println("BootstrapClass started with " + args.length + " arguments, recorded in " + record);
        System.exit(Integer.getInteger("bootstrap.exitCode", 0));
    }
}
