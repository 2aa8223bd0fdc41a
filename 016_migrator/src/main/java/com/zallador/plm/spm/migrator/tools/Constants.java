/*
 * Holds the SPM profile name and core bundle prefix that the SPM migrator classes share.
 */
package com.zallador.plm.spm.migrator.tools;

public final class Constants {
    private Constants() {
    }

    public static final String SPM_PROFILE_NAME = "SPM";
    public static final String SPM_CORE_BUNDLE_PREFIX = "com.zallador.plm.spm.core";
}
