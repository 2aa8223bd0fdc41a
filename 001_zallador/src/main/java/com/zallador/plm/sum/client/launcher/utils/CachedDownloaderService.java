/*
 * Wraps Downloader with a cache lookup before each download. downloadFile returns at once when the
 * expected checksum is already among the values in fileChecksums. Otherwise it asks the mapper for
 * the component name that goes with the checksum. If the cache holds that component and its
 * SHA-256 equals the checksum, the cached file is copied to saveDir/name. With no name, no cached
 * file or a mismatch, it downloads the file and then caches the result.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

public class CachedDownloaderService implements IComponentDownloaderService, Constants {
	private final ICacheService cache;

	public CachedDownloaderService(final ICacheService cache) {
		this.cache = cache;
	}

	@Override
	public void downloadFile(final String fileURL, final String saveDir, final String name, final String checksum,
			final String username, final String password, final Map<String, String> fileChecksums, final Mapper mapper,
			final boolean requireAuth) throws IOException {
		if (fileChecksums.containsValue(checksum)) {
			SUMLogger.logDebug(
					"File " + name + " with checksum " + checksum + " already exists and will not be downloaded again!");
			return;
		}

		final Optional<String> componentName = mapper.getMsgComponentName(checksum);
		if (!componentName.isPresent()) {
			SUMLogger.logWarn("Failed to retrieve component name from mapper");
		}

		Optional<Path> path = cacheGetComponentByName(componentName);
		final boolean found = path.isPresent();
		// found records that a cached file exists; valid records that it also hashes to the
		// expected checksum. getFileSha returns "N/A" when reading fails, which never matches, so
		// that file is downloaded again.
		path = path.filter(c -> getFileSha(c).equals(checksum));
		final boolean valid = path.isPresent();

		if (found) {
			String msg = StringUtility.substitute("Found cached component {0}.", componentName.get()) + " ";
			if (valid) {
				msg += "Will retrive from cache.";
			}
			else {
				msg += "Checksum does not match. Will retrive from source.";
			}
			SUMLogger.logDebug(msg);
		}

		final Path dest = Paths.get(saveDir).resolve(name);
		if (valid) {
			// Records the checksum under the name Utils derives from the file name, so a later
			// call with the same checksum returns at the first check.
			fileChecksums.put(Utils.getOnlyComponentNameWithoutDotZip().apply(name), checksum);
			Files.copy(path.get(), dest, StandardCopyOption.REPLACE_EXISTING);
		}
		else {
			Downloader.downloadFile(fileURL, saveDir, name, checksum, username, password, fileChecksums, requireAuth);
			// When the mapper gave no component name this does nothing, and the download is simply
			// not cached.
			cacheCacheComponent(dest, componentName);
		}

	}

	private Optional<Path> cacheGetComponentByName(final Optional<String> componentNameOpt) {
		if (!componentNameOpt.isPresent()) {
			return Optional.empty();
		}
		final String componentName = componentNameOpt.get();
		try {
			return cache.getComponentByName(componentName);
		}
		catch (final CacheException e) {
			// Only a CacheException flagged shouldFail aborts the download; any other is logged
			// and treated as a cache miss.
			if (e.shouldFail()) {
				throw e;
			}
			SUMLogger.logWarn("Caught exception while parsing cache for " + componentName, e);
			return Optional.empty();
		}
	}

	private void cacheCacheComponent(final Path path, final Optional<String> componentNameOpt) {
		if (!componentNameOpt.isPresent()) {
			return;
		}
		final String componentName = componentNameOpt.get();

		try {
			SUMLogger.logDebug(StringUtility.substitute("Caching retrived component {0}.", componentName));
			cache.cacheComponent(path, componentName);
		}
		catch (final CacheException e) {
			if (e.shouldFail()) {
				throw e;
			}
			SUMLogger
					.logWarn(StringUtility.substitute("Caught exception while saving to cache component: {0} ({1})",
							componentName, path), e);
		}
	}

	private String getFileSha(final Path path) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return FileUtilsLauncher.bytesToHex(digest.digest(Files.readAllBytes(path)));
		}
		catch (final NoSuchAlgorithmException | IOException e) {
			SUMLogger.logWarn("Cannot load checksumming algorithm.", e);
			return "N/A";
		}
	}

}
