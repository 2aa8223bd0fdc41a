/*
 * Feeds the SPM profile name and core bundle prefix to the inherited provider logic.
 */
package com.zallador.plm.spm.migrator.cmd;

import com.zallador.plm.migrator.cmd.BaseCCAppDataProvider;
import com.zallador.plm.spm.migrator.tools.Constants;

public class SPMAppDataProvider extends BaseCCAppDataProvider {
    protected String getCoreBundlePrefix() {
        return Constants.SPM_CORE_BUNDLE_PREFIX;
    }

    protected String getProfileName() {
        return Constants.SPM_PROFILE_NAME;
    }

    @Override
    public boolean isValidProductSrcDir(String pDir) {
        // Also rejects a directory whose version lookup returns null.
        return super.isValidProductSrcDir(pDir) && getVersion(pDir) != null;
    }
}
