/*
 * Stand-in for the outside migration framework: the old (source) and new (destination)
 * installation folders of a migration run.
 */
package com.wm.app.b2b.server.migrate;

public class InstallationData {

    private final String srcDir;
    private final String destDir;

    public InstallationData(String srcDir, String destDir) {
        this.srcDir = srcDir;
        this.destDir = destDir;
    }

    public String getSrcDir() {
        return srcDir;
    }

    public String getDestDir() {
        return destDir;
    }
}
