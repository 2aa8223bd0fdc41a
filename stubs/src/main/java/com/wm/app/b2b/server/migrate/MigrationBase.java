/*
 * Stand-in for the outside migration framework: the base of every migrator. The driver builds a
 * migrator once the installations are known and hands it the data its client gathered.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

public abstract class MigrationBase {

    protected MigratorBean migratorBean;

    public void setMigratorBean(MigratorBean migratorBean) {
        this.migratorBean = migratorBean;
    }

    public InstallationData getInstallationData() {
        return MigrationApp.getUserFeedbackProvider().getInstallationData();
    }

    public abstract void migrate(IData inputData) throws Exception;
}
