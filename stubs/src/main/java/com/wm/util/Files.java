/*
 * Stand-in for the outside file helpers of the migration framework.
 */
package com.wm.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

public final class Files {

    private Files() {
    }

    /**
     * Copies a file, creating the target's parent folders and replacing an existing target.
     *
     * @return false when the source is missing or the copy fails
     */
    public static boolean copy(File src, File dest) {
        if (!src.isFile()) {
            return false;
        }
        try {
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                java.nio.file.Files.createDirectories(parent.toPath());
            }
            java.nio.file.Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
