package com.zallador.plm.sum.client.launcher.context;

import com.zallador.plm.sum.client.launcher.utils.HashUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Each constant's checksum comes from its constant name, not from message, so renaming a constant
 * changes the checksum that findByChecksum accepts.
 */
public enum SUMVendor {

	WM("webMethods"),

	SAG("Software AG"),

	UNKNOWN("Unknown"),

	AN("Adabas & Natural");

	private String checksum;

	/** Short description of this enum value. */
	public final String message;

	private SUMVendor(String message) {
		this.message = message;
	}

	/**
	 * Gets the checksum, computed from the constant's name on first use.
	 *
	 * @return the checksum
	 */
	public String getChecksum() {
		// The hash is cached after the first success; if computing it throws, checksum stays null
		// and the next call tries again.
		if (checksum != null) {
			return checksum;
		}
		try {
			final MessageDigest mg = HashUtil.getMessageDigest();
			this.checksum = HashUtil.computeHash(this.name(), mg);
			return checksum;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Cannot deteremine installation");
		}
	}

	/**
	 * Returns the enum constant whose checksum is equal to the given
	 * {@code checksum}.
	 *
	 * @param checksum the checksum to look up
	 * @return the enum constant with the specified checksum
	 * @throws IllegalStateException if no constant matches
	 */
	public static SUMVendor findByChecksum(String checksum) {
		for (final SUMVendor v : SUMVendor.values()) {
			if (v.getChecksum().equals(checksum)) {
				return v;
			}
		}
		// A null checksum also ends up here, because equals(null) never matches.
		throw new IllegalStateException("Invalid SUM installation");
	}
}
