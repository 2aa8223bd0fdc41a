package com.zallador.plm.sum.client.launcher.utils;

import java.util.HashMap;
import java.util.Map;

public class LinuxPermissionConverter {
	private Map<String, String> cachePermissions = new HashMap<>();
	private final static String RWX = "rwx";
	private final static String RW = "rw-";
	private final static String RX = "r-x";
	private final static String R = "r--";
	private final static String WX = "-wx";
	private final static String W = "-w-";
	private final static String X = "--x";

	/**
	 * This is used to convert Linux file permissions like chmod 755 will result in
	 * "rwxr-xr-x"
	 */
	public String getPermissionsFromDigit(String permissions) {
		// Accepts three digits (owner, group, other) or four; the numeric value must still be a
		// valid int, e.g. "755" yields "rwxr-xr-x".
		if ((permissions.length() < 3) || (permissions.length() > 4))
			throw new IllegalArgumentException("Wrong input" + permissions);
		if (cachePermissions.containsKey(permissions))
			return cachePermissions.get(permissions);
		
		// Parsing as decimal drops leading zeros, so "0755" gives the same nine characters as
		// "755" and a leading special-bit digit is lost rather than rendered.
		int i = Integer.parseInt(permissions);
		StringBuilder stringPermissions = new StringBuilder(9);
		// Digits are consumed right to left and each triplet is prepended, so the last digit lands
		// at the end; a zero digit inserts "---".
		while (i > 0) {
			final int digit = i % 10;
			switch (digit) {
			case 0: {
				stringPermissions.insert(0, "---");
				break;
			}
			case 1: {
				stringPermissions.insert(0, X);
				break;
			}
			case 2: {
				stringPermissions.insert(0, W);
				break;
			}
			case 3: {
				stringPermissions.insert(0, WX);
				break;
			}
			case 4: {
				stringPermissions.insert(0, R);
				break;
			}
			case 5: {
				stringPermissions.insert(0, RX);
				break;
			}
			case 6: {
				stringPermissions.insert(0, RW);
				break;
			}
			case 7: {
				stringPermissions.insert(0, RWX);
				break;
			}
			// Digits 8 and 9 are not octal and are rejected.
			default:
				throw new IllegalArgumentException(String.format("Illegal character '%d' found inside '%s'", digit, permissions));
			}
			i /= 10;
		}
		// The leading special-bits digit of a four-digit value is not part of the nine-character form
		if (stringPermissions.length() > 9) {
			stringPermissions.delete(0, stringPermissions.length() - 9);
		}
		// Leading zero digits are not seen by the loop
		while (stringPermissions.length() < 9) {
			stringPermissions.insert(0, "---");
		}
		// The cache is keyed by the input text and is not synchronized, so one instance should not
		// be shared across threads.
		cachePermissions.put(permissions, stringPermissions.toString());
		return stringPermissions.toString();
	}
}
