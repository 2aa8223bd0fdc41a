/*
 * Stand-in for the outside platform path transformer: moves a path setting that points into the
 * old installation to the same place in the new installation.
 */
package com.zallador.platform.migration.transform;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathTransformer {

    /**
     * @param key the setting's name
     * @param value the setting's path
     * @param srcFile the old file that holds the setting
     * @param destFile the new file that holds the setting
     * @return the path below destInstallDir where value is below srcInstallDir, else value unchanged
     */
    public String transform(String key, String value, File srcFile, File destFile, String srcInstallDir,
            String destInstallDir) {
        if (value == null || srcInstallDir == null || destInstallDir == null) {
            return value;
        }
        Path path = Paths.get(value).toAbsolutePath().normalize();
        Path src = Paths.get(srcInstallDir).toAbsolutePath().normalize();
        if (!path.startsWith(src)) {
            return value;
        }
        return Paths.get(destInstallDir).resolve(src.relativize(path)).toString();
    }
}
