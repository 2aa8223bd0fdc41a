/*
 * Stand-in for the outside platform migrator of a profile's custom wrapper configuration
 * (configuration/custom_wrapper.conf): copies the old installation's file into the new one.
 */
package com.zallador.platform.migration.migrators;

import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.zallador.platform.migration.client.AbstractProfileCmdMigratorClient;

import java.io.File;
import java.util.ResourceBundle;

public class CustomWrapperConfigurationMigrator extends MigrationBase {

    private static final String CUSTOM_WRAPPER_CONF = "configuration/custom_wrapper.conf";

    private final ResourceBundle bundle = ResourceBundle.getBundle("com.zallador.platform.migration.messages");

    @Override
    public void migrate(IData inputData) throws Exception {
        if (!Boolean.parseBoolean(IDataUtil.getString(inputData.getCursor(), "isSelected"))) {
            return;
        }
        File src = new File(getInstallationData().getSrcDir(), "profiles/"
                + IDataUtil.getString(inputData.getCursor(), AbstractProfileCmdMigratorClient.SRC_PROFILE_NAME) + "/" + CUSTOM_WRAPPER_CONF);
        File dest = new File(getInstallationData().getDestDir(), "profiles/"
                + IDataUtil.getString(inputData.getCursor(), AbstractProfileCmdMigratorClient.DEST_PROFILE_NAME) + "/" + CUSTOM_WRAPPER_CONF);
        if (!src.isFile()) {
            MigrationUtil.recordMessage(bundle, "noCustomWrapperConf", src);
            return;
        }
        if (dest.exists() && !ignoreFileExistDuringMigration()) {
            MigrationUtil.recordError(bundle, "customWrapperConfExists", new Object[] { dest });
            MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), dest.getPath(),
                    MigrationUtil.formatMessage(bundle, "customWrapperConfExists", dest), false));
            return;
        }
        MigrationUtil.backup(src, dest);
        String message = MigrationUtil.formatMessage(bundle, "customWrapperConfMigrated", dest);
        MigrationUtil.recordMessage(message);
        MigrationApp.addMigrationEvent(new MigrationEvent(migratorBean.getName(), dest.getPath(), message));
    }

    /** Whether an existing file of the new installation is replaced; by default it is kept. */
    protected boolean ignoreFileExistDuringMigration() {
        return false;
    }
}
