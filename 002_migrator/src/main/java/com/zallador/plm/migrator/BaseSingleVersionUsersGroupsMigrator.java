/*
 * Redirects the users and groups copy to profile-local folders. Both source and destination become
 * profiles/<profile>/configuration/security, replacing the base class's common/conf source.
 */
package com.zallador.plm.migrator;

import java.io.File;

public abstract class BaseSingleVersionUsersGroupsMigrator extends BaseUsersGroupsMigrator {
    @Override
    protected void getInstallData() {
        String destDirStr = String.format("%s/%s/%s", getDestProfileDirectory(), "configuration", "security");
        this.destCfgDir = new File(destDirStr);

        String srcDirStr = String.format("%s/%s/%s", getSrcProfileDirectory(), "configuration", "security");
        this.srcCfgDir = new File(srcDirStr);
    }
}
