/*
 * A checked exception with no added state. Each constructor passes its message, cause and
 * suppression and stack-trace flags unchanged to Exception, so callers must catch or declare it.
 */
package com.zallador.plm.sum.client.launcher.installer;

public class LicenseAgreementException extends Exception {

    private static final long serialVersionUID = 1191617044673647304L;

    public LicenseAgreementException() {
    }

    public LicenseAgreementException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public LicenseAgreementException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseAgreementException(String message) {
        super(message);
    }

    public LicenseAgreementException(Throwable cause) {
        super(cause);
    }
}
