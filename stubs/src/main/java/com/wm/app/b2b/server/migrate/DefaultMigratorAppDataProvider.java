/*
 * Stand-in for the outside migration framework: what the driver knows about the installations
 * when the product says nothing more. The product's provider extends it.
 */
package com.wm.app.b2b.server.migrate;

import java.io.File;

public class DefaultMigratorAppDataProvider {

    /** The version of an installation is not known to the framework itself. */
    public String getVersion(String srcDir) {
        return null;
    }

    /** The new installation: the setting watt.migrate.dest.dir, else the folder the tool runs in. */
    public String getDestDir() {
        return System.getProperty("watt.migrate.dest.dir", System.getProperty("user.dir"));
    }

    public boolean isValidProductSrcDir(String pDir) {
        return pDir != null && new File(pDir).isDirectory();
    }
}
