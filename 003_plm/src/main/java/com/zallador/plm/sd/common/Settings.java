package com.zallador.plm.sd.common;

/**
 * Used to retrieve Settings like ChecksumValidationEnabled and ChecksumValidationPreferMD5
 *
 */
public class Settings implements ISettings {

	public static final String DOWNDLOAD_CHECKSUM_VALIDATION_ENABLED = "com.zallador.plm.sd.platform.checksum.enabled"; //$NON-NLS-1$
	public static final String DOWNDLOAD_CHECKSUM_VALIDATION_PREFER_MD5 = "com.zallador.plm.sd.platform.checksum.prefer.md5"; //$NON-NLS-1$
	public static final String CALCULATE_USABLE_SPACE = "com.zallador.plm.sd.platform.calculate.usable.space"; //$NON-NLS-1$

	public static boolean isChecksumValidationEnabled() {
		// Defaults to true: validation is off only when the property is set to something other
		// than "true" (case-insensitive).
		return Boolean.parseBoolean(System.getProperty(DOWNDLOAD_CHECKSUM_VALIDATION_ENABLED, Boolean.toString(true)));
	}

	public static boolean isMD5Preffered() {
		// Defaults to false: only a property value of "true" (case-insensitive) turns it on.
		return Boolean.getBoolean(DOWNDLOAD_CHECKSUM_VALIDATION_PREFER_MD5);
	}

	public static int getRepositoryLoadRetryAttempts() {
		return ISettings.getRepositoryLoadRetryAttempts();
	}

	public static int getRepositoryConnectTimeout() {
		return ISettings.getRepositoryConnectTimeout();
	}

	public static int getRepositoryReadTimeout() {
		return ISettings.getRepositoryReadTimeout();
	}

	@Override
	public String getCalculateUsableSpace() {
		return System.getProperty(CALCULATE_USABLE_SPACE);
	}

	private static final String DEFAULT_SYSTEM_STORE_PASSWORD = "changeit"; //$NON-NLS-1$
	/**
	 * The keystore password is "changeit" by default and can be set by property as:
	 * 	-Dcom.zallador.plm.sd.keystore.password=...
	 * 
	 * @return 
	 * 		{@value #DEFAULT_SYSTEM_STORE_PASSWORD} unless changed by property
	 */
	public static char[] getDefaultJavaKeystorePassword() {
		// A new char array is returned on every call, so the caller may clear it after use without
		// affecting later calls.
		return System.getProperty("com.zallador.plm.sd.keystore.password", DEFAULT_SYSTEM_STORE_PASSWORD)  //$NON-NLS-1$
				.toCharArray();
	}
}
