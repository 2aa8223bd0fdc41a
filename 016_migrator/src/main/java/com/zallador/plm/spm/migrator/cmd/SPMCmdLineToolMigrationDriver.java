/*
 * Command-line entry point for SPM migration. It builds the driver from the arguments, gathers the
 * source and destination directories and versions, processes the import file, then runs the
 * migration. Any failure is recorded and ends the process.
 */
package com.zallador.plm.spm.migrator.cmd;

import com.zallador.plm.migrator.tools.DefaultImportFileResolver;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.cmd.CmdLineToolMigrationDriver;

public class SPMCmdLineToolMigrationDriver extends CmdLineToolMigrationDriver {
    protected SPMCmdLineToolMigrationDriver(String[] pCmdLineArgs) throws MigrationException {
        super(pCmdLineArgs);
    }

    protected SPMCmdLineToolMigrationDriver(String pSrcDir, String pSrcVersion, String pDestDir, String pDestVersion, boolean pIsOverInstall) throws MigrationException {
        super(pSrcDir, pSrcVersion, pDestDir, pDestVersion, pIsOverInstall);
    }

    public static void main(String[] pArgs) {
		SPMCmdLineToolMigrationDriver migrationDriver = null;

		try {
			migrationDriver = new SPMCmdLineToolMigrationDriver(pArgs);
			migrationDriver.init();
            // The source version is read from the gathered source directory, so the directory must
            // be gathered first.
            String srcDir = migrationDriver.gatherSrcDir();
            String srcVersion = migrationDriver.gatherSrcVersion(srcDir);
            String destDir = migrationDriver.gatherDestDir();
            String destVersion = migrationDriver.gatherDestVersion();
            // The destination directory is gathered a second time, with the first answer passed
            // in, once the destination version is known.
            destDir = migrationDriver.gatherDestDir(destDir);

			// The import file is processed before the migration and is keyed on the source
			// version.
			DefaultImportFileResolver.processImportFile(migrationDriver, srcVersion);

			migrationDriver.processMigration(srcDir, destDir, srcVersion, destVersion, Boolean.TRUE);
		} catch (Throwable t) {
			// Catches Throwable, so an error from any step, starting with construction, is
			// recorded under this message key.
			MigrationUtil.recordError("cmdMigrationDriverErrorMsg", t.getLocalizedMessage(), t);
			// exit status 1 signals failure
			System.exit(1);
			return;
		} finally  {
			// cleanup
			if(migrationDriver != null) {
				// The null check covers a constructor failure, where there is no driver to clean
				// up.
				migrationDriver.cleanup();
			}
		}
    }
}
