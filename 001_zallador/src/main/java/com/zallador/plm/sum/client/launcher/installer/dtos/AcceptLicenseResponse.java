package com.zallador.plm.sum.client.launcher.installer.dtos;

/**
 * The answer of the license service to a license check or acceptance: where it came from and
 * whether it succeeded.
 *
 */
public class AcceptLicenseResponse {
    private String source;
    /**
     * Stays null until setStatus is called, so readers must allow a missing status.
     */
    private AcceptLicenseResponseStatus status;

    public void setSource(String source) {
        this.source = source;
    }

    public AcceptLicenseResponseStatus getStatus() {
        return status;
    }

    public void setStatus(AcceptLicenseResponseStatus status) {
        this.status = status;
    }
}
