/*
 * Fills a cache directory with five core builds, sets CACHE_RETAIN to 2 and checks that creating a
 * CacheService alone removes the old 11.0.5 build. Lookups by name and by type plus version are
 * then checked, as are storing a downloaded file under a new name and rejecting a name that is not
 * of the form type_version.
 */
package com.zallador.plm.sum.client.launcher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheServiceTest {

	@TempDir
	Path tmp;

	@Test
	void keepsTheNewestBuildsPerVersionAndFindsComponentsByVersion() throws Exception {
		Path cache = Files.createDirectories(tmp.resolve("cache"));
		for (String name : new String[] { "core_11.0.5.0000-0007", "core_11.0.5.0000-0008", "core_11.0.5.0000-0009",
				"core_11.0.5.0000-0010", "core_11.0.6.0000-0001" }) {
			Files.writeString(cache.resolve(name), name);
		}
		// CACHE_LOCATION is put afterwards as a Path, not a String.
		EnvironmentDetails env = new EnvironmentDetails(Map.of("CACHE_RETAIN", "2"));
		env.put("CACHE_LOCATION", cache);

		// Nothing else is called before the asserts, so the cleanup happens during construction.
		CacheService service = new CacheService(env);

		// builds 10 - 2 = 8 up to 10 of 11.0.5 stay, the older one goes
		assertFalse(Files.exists(cache.resolve("core_11.0.5.0000-0007")));
		assertTrue(Files.exists(cache.resolve("core_11.0.5.0000-0008")));
		// A removed build is not found by name either.
		assertEquals(Optional.empty(), service.getComponentByName("core_11.0.5.0000-0007"));
		assertEquals(Optional.of(cache.resolve("core_11.0.5.0000-0010")),
				service.getComponentByTypeVersion("core", ComponentVersion.parseVersion("11.0.5.0000-0010")));

		Path downloaded = Files.writeString(tmp.resolve("download.zip"), "new");
		// The five numbers 11, 0, 6, 0, 2 match the name "11.0.6.0000-0002": the fourth part 0000
		// and build 0002.
		service.cacheComponent(downloaded, "launcher_11.0.6.0000-0002");
		assertEquals(Optional.of(cache.resolve("launcher_11.0.6.0000-0002")),
				service.getComponentByTypeVersion("launcher", new ComponentVersion(11, 0, 6, 0, 2)));
		// A hyphen instead of an underscore and no build number make this name invalid.
		assertThrows(CacheException.class, () -> service.cacheComponent(downloaded, "launcher-11.0.6"));
	}
}
