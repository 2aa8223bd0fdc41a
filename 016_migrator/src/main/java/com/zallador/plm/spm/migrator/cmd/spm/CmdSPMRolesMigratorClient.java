/*
 * Command-line SPM client for roles migration that only supplies its prompt message key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMRolesMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_ROLES_PROMPT_MSG_KEY = "SPMMIGI0007";

    protected String getPromptMsg() {
        return MIGRATE_ROLES_PROMPT_MSG_KEY;
    }
}
