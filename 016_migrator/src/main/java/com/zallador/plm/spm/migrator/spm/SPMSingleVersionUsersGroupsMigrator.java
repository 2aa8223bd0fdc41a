/*
 * Binds the inherited single-version users and groups migration to the SPM profile and supplies
 * the message key shown when this migration is selected.
 */
package com.zallador.plm.spm.migrator.spm;

import com.zallador.plm.migrator.BaseSingleVersionUsersGroupsMigrator;
import com.zallador.plm.spm.migrator.tools.Constants;

public class SPMSingleVersionUsersGroupsMigrator extends BaseSingleVersionUsersGroupsMigrator {
    private static final String USERS_GROUPS_MIGRATION_SELECTED_MSG_KEY = "SPMMIGI0002";
    protected String getMigrationSelectedMsg() {
        return USERS_GROUPS_MIGRATION_SELECTED_MSG_KEY;
    }
    protected String getProfileName() {
        return Constants.SPM_PROFILE_NAME;
    }
}
