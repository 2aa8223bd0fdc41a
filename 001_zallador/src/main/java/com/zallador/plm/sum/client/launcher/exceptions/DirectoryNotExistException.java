package com.zallador.plm.sum.client.launcher.exceptions;

import java.io.IOException;

/**
 * The Class DirectoryNotExistException.
 */
public class DirectoryNotExistException extends IOException {

	private static final long serialVersionUID = 1535351872881036926L;

	/**
	 * Instantiates a new directory not exist exception.
	 */
	public DirectoryNotExistException(String msg) {
		// This extends IOException, so handlers that catch IOException also receive this case.
		super(msg);
	}

}
