package com.zallador.plm.sum.client.launcher.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This util class is used for miscellaneous core tasks.
 */
public class CoreUtil {
	/**
	 * Stored as-is by setMenuCounter with no range check; the initial value is 5.
	 */
	private static int menuCounter = 5;

	private CoreUtil() {
	}

	/** Match a String whether it is numeric or not */
	public static boolean isNumeric(final String in) {
		try {
			Integer.valueOf(in);
		} catch (final NumberFormatException ex) {
			return false;
		}
		return true;
	}

	/** read from stream and write to a file */
	public static void copyStreamToFile(final InputStream inputStream, final File fileReadmeTmp) throws IOException {
		try (final FileOutputStream fileOutputStream = new FileOutputStream(fileReadmeTmp)) {
			copyStreamToStream(inputStream, fileOutputStream);
		}
	}

	/** Read from an InputStream and write to an OutputStream */
	public static void copyStreamToStream(final InputStream fis, final OutputStream ous) throws IOException {
		final byte[] arrb = new byte[65535];
		while (true) {
			final int iRead = fis.read(arrb);
			if (iRead <= 0) {
				break;
			}
			ous.write(arrb, 0, iRead);
		}
	}

	public static int getMenuCounter() {
		return menuCounter;
	}

	public static void setMenuCounter(final int menuCt) {
		menuCounter = menuCt;
	}

}
