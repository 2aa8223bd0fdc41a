/*
 * Binds the inherited Post99 Jaas configuration migration to the SPM profile name, and everything
 * else comes from the base class.
 */
package com.zallador.plm.spm.migrator.spm;

import com.zallador.plm.migrator.BasePost99JaasConfigurationMigrator;
import com.zallador.plm.spm.migrator.tools.Constants;

public class SPMPost99JaasConfigurationMigrator extends BasePost99JaasConfigurationMigrator {
    protected String getProfileName() {
        return Constants.SPM_PROFILE_NAME;
    }
}
