/*
 * Command-line SPM client for SSO migration that only supplies its prompt message key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMSsoMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_SSO_PROMPT_MSG_KEY = "SPMMIGI0004";

    protected String getPromptMsg() {
        return MIGRATE_SSO_PROMPT_MSG_KEY;
    }
}
