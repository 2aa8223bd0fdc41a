/*
 * Shared base for migrators that copy files from a source installation to a destination
 * installation. Directories are resolved from the installation data held by MigrationApp's user
 * feedback provider, with profile directories at <install>/profiles/<profile name>. copyFiles
 * walks a list of file names, and copyFile copies one file or directory through
 * MigrationUtil.backup. Each outcome is reported both as a recorded message and as a
 * MigrationEvent, and after a failure the user's continueOnError answer decides whether work goes
 * on.
 */
package com.zallador.plm.migrator;

import com.zallador.plm.migrator.tools.Constants;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class CopyFilesMigrator extends MigrationBase {

    private static final String COPY_FILE_MESSAGE_MSG_KEY = "SPMMICI0003";
    private static final String COPY_SUCCESS_MESSAGE_MSG_KEY = "SPMMICI0004";
    private static final String COPY_FAIL_MESSAGE_MSG_KEY = "SPMMICI0005";
    private static final String COPY_FILE_FAIL_MESSAGE_MSG_KEY = "SPMMICI0006";

    private static final String FILE_PATH_FORMAT = "%s/%s";

    private ResourceBundle bundle = ResourceBundle.getBundle("com.zallador.plm.migrator.messages", Locale.getDefault());

    protected abstract String getMigrationSelectedMsg();

    protected abstract String getProfileName();

    /**
     * A missing file records a failure event and an error, then asks whether to continue. A failed
     * copy that the user declines to continue also ends the loop. For example, if users.txt is
     * missing and the user declines, groups.txt is not copied.
     */
    protected void copyFiles(File srcDir, File destDir, String[] fnames){
        for (String fname : fnames) {

            File src = new File(srcDir,fname);

            if (!src.exists())
            {
                MigrationEvent event = new MigrationEvent(migratorBean.getName(), fname,
                        MigrationUtil.formatMessage(bundle, COPY_FILE_FAIL_MESSAGE_MSG_KEY, new Object[] {fname}), false);
                MigrationApp.addMigrationEvent(event);

                MigrationUtil.recordError(bundle, COPY_FILE_FAIL_MESSAGE_MSG_KEY, new Object[] {src.getPath()});

                boolean continueMigration = MigrationUtil.continueOnError("");

                if (!continueMigration) {
                    return;
                }
            }
            else
            {
                File dest = new File(destDir,fname);
                if(!copyFile(src,dest)) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true on success. On any exception it records an event and an error, then returns the
     * user's continueOnError answer, so false means the caller should stop.
     */
    protected boolean copyFile(File src,File dest)
    {
        String srcFilePath=src.getAbsolutePath();
        try
        {
            MigrationUtil.recordMessage(Constants.LINE_SEPARATOR);
            MigrationUtil.recordMessage(bundle, COPY_FILE_MESSAGE_MSG_KEY,srcFilePath);

            // The copy itself is delegated here; any exception it throws goes to the catch below.
            MigrationUtil.backup(src, dest);

            MigrationUtil.recordMessage(bundle, COPY_SUCCESS_MESSAGE_MSG_KEY,srcFilePath);

            MigrationEvent event = new MigrationEvent(migratorBean.getName(), srcFilePath,
                    MigrationUtil.formatMessage(bundle, COPY_SUCCESS_MESSAGE_MSG_KEY, src.getPath()));

            MigrationApp.addMigrationEvent(event);
            return true;
        }
        catch(Exception e)
        {
            MigrationEvent event = new MigrationEvent(migratorBean.getName(), srcFilePath,
                    MigrationUtil.formatMessage(bundle, COPY_FAIL_MESSAGE_MSG_KEY, new Object[] {srcFilePath, e.getLocalizedMessage()}),
                    false, e.getLocalizedMessage(), e);
            MigrationApp.addMigrationEvent(event);

            MigrationUtil.recordError(bundle, COPY_FAIL_MESSAGE_MSG_KEY, new Object[] {srcFilePath, e.getLocalizedMessage()},
                    e);

            return MigrationUtil.continueOnError(e.getLocalizedMessage());
        }
    }
    protected File getSourceDirectory() {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        return new File(installationData.getSrcDir());
    }

    /**
     * With destination /opt/new and profile X, this gives /opt/new/profiles/X; the source side is
     * built the same way.
     */
    protected File getDestProfileDirectory() {
        String destDirStr = String.format(FILE_PATH_FORMAT, getDestDirectory(), getProfileDirRelativePath());
        return new File(destDirStr);
    }

    protected File getSrcProfileDirectory() {
        String srcDirStr = String.format(FILE_PATH_FORMAT, getSourceDirectory(), getProfileDirRelativePath());
        return new File(srcDirStr);
    }
    protected File getDestDirectory() {
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        return new File(installationData.getDestDir());
    }

    /**
     * Despite its name, msgKey is recorded as the message text itself. An existing path returns
     * true without being checked as a directory, and mkdirs also creates any missing parents.
     */
    protected boolean createDirectory(File directory, String msgKey) {
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (!created) {
                MigrationUtil.recordMessage(Constants.LINE_SEPARATOR);
                MigrationUtil.recordMessage(msgKey);
                return false;
            }
        }
        return true;
    }

    private String getProfileDirRelativePath() {
        return String.format(FILE_PATH_FORMAT, "profiles", getProfileName());
    }
}
