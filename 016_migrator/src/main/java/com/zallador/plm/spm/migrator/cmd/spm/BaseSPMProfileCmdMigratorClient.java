/*
 * Base for SPM command-line migrator clients that sets both the source and the destination profile
 * to the SPM profile name.
 */
package com.zallador.plm.spm.migrator.cmd.spm;

import com.zallador.plm.migrator.BaseProfileCmdMigratorClient;
import com.zallador.plm.spm.migrator.tools.Constants;

public abstract class BaseSPMProfileCmdMigratorClient extends BaseProfileCmdMigratorClient {
    public String getDestProfileName() {
        return Constants.SPM_PROFILE_NAME;
    }

    public String getSrcProfileName() {
        return Constants.SPM_PROFILE_NAME;
    }
}
