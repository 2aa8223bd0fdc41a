/*
 * Wrapper configuration migration whose only change is to answer true to
 * ignoreFileExistDuringMigration.
 */
package com.zallador.plm.migrator;

import com.zallador.platform.migration.migrators.CustomWrapperConfigurationMigrator;

public class CCCustomWrapperConfigurationMigrator extends CustomWrapperConfigurationMigrator {

    @Override
    protected boolean ignoreFileExistDuringMigration() {
        return true;
    }

}
