/*
 * Declares a cache of component files on disk, with lookups by name or by type and version; a miss
 * returns an empty Optional.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.nio.file.Path;
import java.util.Optional;

public interface ICacheService {
	Path getCachePath();
	Optional<Path> getComponentByName(final String fileName);
	Optional<Path> getComponentByTypeVersion(final String fileType, final ComponentVersion cver);
	void cacheComponent(final Path path, final String fileName);
	void logCachedComponents();
	void cleanCache();
}
