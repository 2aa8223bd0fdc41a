/*
 * Holds system property keys and static helpers that read integer settings from JVM system
 * properties, falling back to a default when a property is absent or is not a valid integer.
 */
package com.zallador.plm.sd.common;

public interface ISettings {
    static final String REPOSITORY_RETRY_ATTEMPTS = "com.zallador.fixinstall.spm.repository.retry"; //$NON-NLS-1$
    static final String REPOSITORY_CONNECT_TIMEOUT = "org.eclipse.ecf.provider.filetransfer.retrieve.connectTimeout"; //$NON-NLS-1$
    static final String REPOSITORY_READ_TIMEOUT = "org.eclipse.ecf.provider.filetransfer.retrieve.readTimeout"; //$NON-NLS-1$
    static final String DEFAULT_JAVA_KEYSTORE_PASSWORD = "com.zallador.plm.sd.keystore.password"; //$NON-NLS-1$

    String getCalculateUsableSpace();

    /**
     * @return int
     */
    static int getRepositoryLoadRetryAttempts() {
        return getInt(REPOSITORY_RETRY_ATTEMPTS, 3);
    }

    /**
     * @return int
     */
    static int getRepositoryConnectTimeout() {
        return getInt(REPOSITORY_CONNECT_TIMEOUT, 20000);
    }

    /**
     * @return int
     */
    static int getRepositoryReadTimeout() {
        return getInt(REPOSITORY_READ_TIMEOUT, 3600000);
    }

    /**
     * @param property
     * @param defaultValue
     * @return int
     */
    static int getInt(String property, int defaultValue) {
        // An absent property yields the default's string form, which parses back to the default; a
        // value such as abc also falls back, so getRepositoryLoadRetryAttempts returns 3 in both
        // cases.
        return convertToIntSilently(System.getProperty(property, String.valueOf(defaultValue)), defaultValue);
    }

    /**
     * @param property
     * @return int
     */
    static int getInt(String property) {
        // With no default, an absent property gives null, Integer.parseInt throws
        // NumberFormatException, and the result is 0.
        return convertToIntSilently(System.getProperty(property));
    }

    /**
     * @param intAsString
     * @return int
     */
    static int convertToIntSilently(String intAsString) {
        return convertToIntSilently(intAsString, 0);
    }

    /**
     * @param intAsString
     * @param defaultValue
     * @return int
     */
    static int convertToIntSilently(String intAsString, int defaultValue) {
        int value;
        try {
            // Surrounding whitespace or a value beyond int range is also rejected and replaced by
            // the default.
            value = Integer.parseInt(intAsString);
        } catch (NumberFormatException nfe) {
            value = defaultValue;
        }
        return value;
    }
}
