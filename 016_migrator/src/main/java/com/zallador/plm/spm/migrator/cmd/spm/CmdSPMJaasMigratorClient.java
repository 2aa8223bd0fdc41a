/*
 * Command-line SPM client for Jaas migration that only supplies its prompt message key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMJaasMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_JAAS_PROMPT_MSG_KEY = "SPMMIGI0010";

    protected String getPromptMsg() {
        return MIGRATE_JAAS_PROMPT_MSG_KEY;
    }
}
