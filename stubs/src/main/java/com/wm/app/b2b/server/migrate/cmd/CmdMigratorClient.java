/*
 * Stand-in for the outside migration framework: the command-line side of one migrator. It asks
 * the user (or the answer file) what to migrate and hands the answers to its migrator.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.data.IData;

public abstract class CmdMigratorClient {

    private MigratorBean migratorBean;

    public void setMigratorBean(MigratorBean migratorBean) {
        this.migratorBean = migratorBean;
    }

    public MigratorBean getMigratorBean() {
        return migratorBean;
    }

    public abstract void gatherData() throws MigrationException;

    public abstract boolean isSelected();

    public abstract String getSelectedMessage();

    /** The data its migrator's migrate(IData) gets. */
    public abstract IData getInputData();
}
