/*
 * Copies users.txt and groups.txt from a source configuration folder into the destination
 * profile's configuration/security folder, but only when the migration input marks this step as
 * selected.
 */
package com.zallador.plm.migrator;

import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.File;

public abstract class BaseUsersGroupsMigrator extends CopyFilesMigrator {
    protected File destCfgDir;

    protected File srcCfgDir;

    private static final String[] fnames = { "users.txt", "groups.txt" };

    /**
     * A missing "isSelected" value, or any value other than "true" ignoring case, parses to false,
     * and then nothing is done.
     */
    public void migrate(IData inputData) {
        boolean isSelected = Boolean
                .parseBoolean(IDataUtil.getString(inputData.getCursor(), "isSelected"));

        if (isSelected) {
            MigrationUtil.recordMessage(MigrationUtil.formatMessage(getMigrationSelectedMsg()));

            // Must run before copyFiles because it sets the two directory fields, which are null
            // until then.
            getInstallData();

            copyFiles(srcCfgDir, destCfgDir, fnames);

        }
    }

    /**
     * The default source is <source install>/common/conf; single-version subclasses replace it
     * with the profile's security folder.
     */
    protected void getInstallData() {
        String destDirPath = String.format("%s/%s/%s", getDestProfileDirectory(), "configuration", "security");
        this.destCfgDir = new File(destDirPath);

        String srcDirPath = String.format("%s/%s/%s", getSourceDirectory(), "common", "conf");
        this.srcCfgDir = new File(srcDirPath);
    }
}
