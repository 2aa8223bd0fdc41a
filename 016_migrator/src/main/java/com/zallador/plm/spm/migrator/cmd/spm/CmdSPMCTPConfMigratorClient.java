/*
 * Command-line SPM client for CTP configuration migration that only supplies its prompt message
 * key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMCTPConfMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_CTP_CONF_PROMPT_MSG_KEY = "SPMMIGI0008";

    protected String getPromptMsg() {
        return MIGRATE_CTP_CONF_PROMPT_MSG_KEY;
    }
}
