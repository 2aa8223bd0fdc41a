package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.context.SUMVendor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Configuration of an installation, read from its SUM home. The vendor marker
 * UpdateManager/conf/vendor holds the checksum of the vendor the installation was made for; an
 * installation without it belongs to no known vendor.
 */
public class SUMConfig implements Constants {

	/**
	 * Resolved against the SUM home. Path.resolve accepts the "/" separators on every platform.
	 */
	static final String VENDOR_MARKER = DIR_NAME_UPDATE_MANAGER + "/" + DIR_NAME_CONF + "/vendor";

	private final SUMVendor vendor;

	/**
	 * @throws IOException if the marker cannot be read
	 * @throws IllegalStateException if the marker names no known vendor
	 */
	public SUMConfig(Path sumHome) throws IOException {
		Path marker = sumHome.resolve(VENDOR_MARKER);
		// The marker is read as UTF-8 and trimmed, so a trailing newline does not change the
		// checksum. Without a marker the vendor is UNKNOWN, and SUMVendor is not asked.
		vendor = Files.exists(marker)
				? SUMVendor.findByChecksum(new String(Files.readAllBytes(marker), StandardCharsets.UTF_8).trim())
				: SUMVendor.UNKNOWN;
	}

	public SUMVendor getSUMVendor() {
		return vendor;
	}
}
