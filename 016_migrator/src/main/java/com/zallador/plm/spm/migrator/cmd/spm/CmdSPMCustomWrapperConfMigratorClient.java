/*
 * Command-line SPM client for custom wrapper configuration migration that only supplies its prompt
 * message key.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

public class CmdSPMCustomWrapperConfMigratorClient extends BaseSPMProfileCmdMigratorClient {
    private static final String MIGRATE_CUSTOM_WRAPPER_CONF_PROMPT_MSG_KEY = "SPMMIGI0006";

    protected String getPromptMsg() {
        return MIGRATE_CUSTOM_WRAPPER_CONF_PROMPT_MSG_KEY;
    }
}
