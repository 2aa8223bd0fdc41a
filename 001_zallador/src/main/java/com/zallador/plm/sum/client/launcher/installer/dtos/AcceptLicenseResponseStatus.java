package com.zallador.plm.sum.client.launcher.installer.dtos;

/**
 * The response states of accepting the license.
 *
 */
public enum AcceptLicenseResponseStatus {
    /**
     * SUCCESS and FAIL are the only two outcomes of a license acceptance.
     */
    SUCCESS,
    FAIL
}
