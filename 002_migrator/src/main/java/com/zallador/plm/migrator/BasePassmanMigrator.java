/*
 * Supplies the passman-specific inputs for the inherited directory copy. The source and
 * destination are configuration/security/passman under the source and destination profile
 * directories. The empty-source and creation-failure texts are formatted from the migrator message
 * bundle.
 */
package com.zallador.plm.migrator;

import com.wm.app.b2b.server.migrate.MigrationUtil;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class BasePassmanMigrator extends CopyDirectoryMigrator {

    private static final String SKIP_COPY_PASSMAN_MSG_KEY = "SPMMICI0002";
    private static final String CREATE_PASSMAN_FOLDER_FAILED_MSG_KEY = "SPMMICI0001";

    private ResourceBundle bundle = ResourceBundle.getBundle("com.zallador.plm.migrator.messages", Locale.getDefault());

    private static final String PASSMAN_DIR_RELATIVE_PATH = String.format("%s/%s/%s", "configuration", "security", "passman");

    /**
     * These initializers run while the object is being constructed, so the installation data must
     * already be available then. The subclass's getProfileName must also work before the
     * subclass's own fields are initialised.
     */
    private File srcDir = new File(getSrcProfileDirectory(), PASSMAN_DIR_RELATIVE_PATH);

    private File destDir = new File(getDestProfileDirectory(), PASSMAN_DIR_RELATIVE_PATH);

    @Override
    protected String getEmptySourceDirMsg() {
        return MigrationUtil.formatMessage(bundle, SKIP_COPY_PASSMAN_MSG_KEY);
    }

    @Override
    protected String getDestDirCreationFailedMsg() {
        return MigrationUtil.formatMessage(bundle, CREATE_PASSMAN_FOLDER_FAILED_MSG_KEY);
    }

    @Override
    protected File getMigratorSourceDir() {
        return srcDir;
    }

    @Override
    protected File getMigratorDestDir() {
        return destDir;
    }

}
