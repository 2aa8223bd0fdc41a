/*
 * Command-line SPM client for proxy migration that only supplies its prompt message key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMProxyMigratorPlatformClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_PROXY_PROMPT_MSG_KEY = "SPMMIGI0003";

    protected String getPromptMsg() {
        return MIGRATE_PROXY_PROMPT_MSG_KEY;
    }
}
