/*
 * Command-line SPM client for passman migration that only supplies its prompt message key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMPassmanMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_PASSMAN_PROMPT_MSG_KEY = "SPMMIGI0001";

    protected String getPromptMsg() {
        return MIGRATE_PASSMAN_PROMPT_MSG_KEY;
    }
}
