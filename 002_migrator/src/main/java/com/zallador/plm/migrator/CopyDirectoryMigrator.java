/*
 * Template for migrators that copy a whole directory when the input selects them. It checks the
 * subclass's source directory and can first move an existing destination aside. It then creates
 * the destination and copies the source either in one copyFile call or, when a filename filter is
 * given, file by file. Subclasses supply the directories, the filter and the message texts.
 */
package com.zallador.plm.migrator;

import com.zallador.plm.migrator.tools.Constants;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class CopyDirectoryMigrator extends CopyFilesMigrator {

    /**
     * When true, an existing destination is moved to a backup name before copying; the no-argument
     * constructor passes false.
     */
    private boolean overwriteDestDir;

    public CopyDirectoryMigrator() {
        this(false);
    }

    public CopyDirectoryMigrator(boolean overwriteDestDir) {
        this.overwriteDestDir = overwriteDestDir;
    }

    @Override
    public void migrate(IData inputData) throws Exception {

        boolean isSelected = Boolean
                .parseBoolean(IDataUtil.getString(inputData.getCursor(), "isSelected"));

        if (isSelected) {
            MigrationUtil.recordMessage(MigrationUtil.formatMessage(getMigrationSelectedMsg()));

            File srcDir = getMigratorSourceDir();

            // A null or missing source records the empty-source message and stops before any
            // destination is created or renamed.
            if (srcDir == null || !srcDir.exists()) {
                printEmptySourceDirMsg();
                return;
            }

            File[] srcDirFiles = srcDir.listFiles();

            // A null listing, such as a source that is a plain file, does not stop here; only an
            // empty listing does.
            if (srcDirFiles != null && srcDirFiles.length == 0) {
                printEmptySourceDirMsg();
                return;
            }

            File destDir=getMigratorDestDir();

            if(overwriteDestDir)
            {
                renameDestDir(destDir);
            }

            // If the destination cannot be created, createDirectory records the message and
            // nothing is copied.
            boolean created = createDirectory(destDir, getDestDirCreationFailedMsg());

            if (created) {
                if (getFilenameFilter() == null) {
                    copyFile(srcDir, destDir);
                } else {
                    recursiveFilteredCopy(srcDir, destDir);
                }
            }
        }
    }

    // Moves an existing destination directory aside to the first free "<name>-backup<n>"
    private void renameDestDir(File destDir) throws IOException {

        if(!destDir.exists())
        {
            return;
        }

        String destDirName=destDir.getName();

        // Counting starts at 1: if "passman-backup1" exists and "passman-backup2" does not, the
        // directory moves to "passman-backup2".
        int i=0;

        File renamedDestDir=null;

        do
        {
            i++;
            String renamedDestDirName=String.format("%s-%s%s",destDirName,"backup",String.valueOf(i));
            renamedDestDir=new File(destDir.getParentFile(),renamedDestDirName);
        }
        while(renamedDestDir.exists());

        Files.move(destDir.toPath(),renamedDestDir.toPath(),StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The filter is applied at every level, so a subdirectory is entered only if its own name also
     * passes.
     */
    private void recursiveFilteredCopy(File srcDir, File destDir) {
        File[] srcDirFiles = srcDir.listFiles(getFilenameFilter());
        if (srcDirFiles != null) {
            for (File srcFile : srcDirFiles) {
                File destFile = new File(destDir, srcFile.getName());
                if (srcFile.isDirectory()) {
                    recursiveFilteredCopy(srcFile, destFile);
                } else {
                    copyFile(srcFile, destFile);
                }
            }
        }
    }

    private void printEmptySourceDirMsg() {
        MigrationUtil.recordMessage(Constants.LINE_SEPARATOR);
        MigrationUtil.recordMessage(getEmptySourceDirMsg());
    }

    protected abstract FilenameFilter getFilenameFilter();

    protected abstract File getMigratorSourceDir();

    protected abstract File getMigratorDestDir();

    protected abstract String getEmptySourceDirMsg();

    protected abstract String getDestDirCreationFailedMsg();
}
