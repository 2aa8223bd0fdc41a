/*
 * Binds the inherited passman migration to the SPM profile and supplies the message key shown when
 * this migration is selected.
 */
package com.zallador.plm.spm.migrator.spm;

import com.zallador.plm.migrator.BasePassmanMigrator;
import com.zallador.plm.spm.migrator.tools.Constants;

import java.io.FilenameFilter;

public class SPMPassmanMigrator extends BasePassmanMigrator {
    private static final String PASSMAN_MIG_SELECTED_MSG_KEY = "SPMMIGI0000";

    protected String getMigrationSelectedMsg() {
        return PASSMAN_MIG_SELECTED_MSG_KEY;
    }

    protected String getProfileName() {
        return Constants.SPM_PROFILE_NAME;
    }

    protected FilenameFilter getFilenameFilter() {
        // Returns null, so this class supplies no filename filter to the inherited logic.
        return null;
    }
}
