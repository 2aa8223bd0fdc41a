package com.zallador.plm.sum.client.launcher.exceptions;

import java.io.IOException;

/**
 * The Class ChecksumMismatchException.
 */
public class ChecksumMismatchException extends IOException {

	private static final long serialVersionUID = 4344237336260150841L;

	/**
	 * Instantiates a new checksum mismatch exception.
	 */
	public ChecksumMismatchException(final String message) {
		// This extends IOException, so handlers that catch IOException also receive checksum
		// mismatches.
		super(message);
	}
}
