/*
 * Command-line SPM client for users and groups migration that only supplies its prompt message
 * key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMUsersGroupsMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_USERS_GROUPS_PROMPT_MSG_KEY = "SPMMIGI0005";

    protected String getPromptMsg() {
        return MIGRATE_USERS_GROUPS_PROMPT_MSG_KEY;
    }
}
