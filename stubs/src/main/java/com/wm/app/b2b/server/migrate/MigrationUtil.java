/*
 * Stand-in for the outside migration framework: messages from the registered resource bundles,
 * console records, the host's questions and the copy of old files into the new installation.
 */
package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Stream;

public final class MigrationUtil {

    /** The framework's own messages come first; the driver adds the bundles its migrators name. */
    private static final List<ResourceBundle> bundles = new ArrayList<>(
            List.of(ResourceBundle.getBundle("com.wm.app.b2b.server.migrate.messages", Locale.getDefault())));

    private MigrationUtil() {
    }

    public static void addBundle(String baseName, ClassLoader loader) {
        bundles.add(ResourceBundle.getBundle(baseName, Locale.getDefault(), loader));
    }

    /** Formats the message of the first registered bundle that has the key; an unknown key is returned as it is. */
    public static String formatMessage(String key, Object... args) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return formatMessage(bundle, key, args);
            }
        }
        return key;
    }

    public static String formatMessage(ResourceBundle bundle, String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    public static void recordMessage(String message) {
        System.out.print(message.endsWith(System.lineSeparator()) ? message : message + System.lineSeparator());
    }

    public static void recordMessage(ResourceBundle bundle, String key, Object... args) {
        recordMessage(formatMessage(bundle, key, args));
    }

    public static void recordError(String key, String detail, Throwable error) {
        String message = formatMessage(key, detail);
        if (detail != null && !message.contains(detail)) {
            message += ": " + detail;
        }
        System.err.println("ERROR: " + message);
    }

    public static void recordError(ResourceBundle bundle, String key, Object[] args) {
        System.err.println("ERROR: " + formatMessage(bundle, key, args));
    }

    public static void recordError(ResourceBundle bundle, String key, Object[] args, Throwable error) {
        recordError(bundle, key, args);
    }

    public static boolean promptForYesOrNo(String message) throws IOException {
        return MigrationApp.getUserFeedbackProvider().promptForYesOrNo(message);
    }

    public static boolean continueOnError(String message) {
        return MigrationApp.getUserFeedbackProvider().continueOnError(message);
    }

    /**
     * Copies a file or a whole folder of the old installation to its place in the new one.
     * Existing files are replaced; folders are merged.
     */
    public static void backup(File src, File dest) throws IOException {
        Path from = src.toPath();
        Path to = dest.toPath();
        if (!Files.exists(from)) {
            throw new IOException(formatMessage("fileNotFound", src.getPath()));
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
