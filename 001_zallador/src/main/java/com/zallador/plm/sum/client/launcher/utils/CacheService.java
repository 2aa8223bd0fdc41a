/*
 * Keeps a directory of cached component files named type_version, indexes them in memory and
 * prunes old builds. Construction makes the path absolute, indexes every file in the directory and
 * runs cleanCache once. Later cacheComponent copies a file in and indexes it, without pruning. The
 * index maps type to a key of major, minor and micro, with patch and build set to zero, and that
 * key to the list of builds under it. Both maps are TreeMaps, so lookups walk types and keys in
 * sorted order.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CacheService implements ICacheService, Constants {
	/**
	 * One indexed cache file: the type and version parsed from its file name, plus its path.
	 */
	private static class Component {
		private final String type;
		private final ComponentVersion version;
		private final Path path;

		public Component(final String type, final ComponentVersion version, final Path path) {
			this.type = type;
			this.version = version;
			this.path = path;
		}

		public Path getPath() {
			return path;
		}

		public String getType() {
			return type;
		}

		public ComponentVersion getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return type + TYPE_VERSION_SEPARATOR + version;
		}
	}

	private static final String TYPE_VERSION_SEPARATOR = "_";

	private final Map<String, Map<ComponentVersion, List<Component>>> components = new TreeMap<>();
	private final Path cachePath;
	private final int buildsToRetain;

	/**
	 * Reads CACHE_RETAIN and falls back to cache.retain when that is absent. Only values greater
	 * than 1 are used; a value of 1 or less, no value, or an EnvironmentException all give the
	 * default of 1.
	 */
	private static int getBuildsToRetain(final IEnvironmentDetails env) {
		try {
			Optional<Integer> raw = env.getAsInt("CACHE_RETAIN");
			if (!raw.isPresent()) {
				raw = env.getAsInt("cache.retain");
			}
			if (raw.isPresent()) {
				final int n = raw.get().intValue();
				if (n > 1) {
					return n;
				}
				else {
					logDebug("Invalid {0} value specified: {1}. Should be a positive integer greater than 0",
							"CACHE_RETAIN", raw);
				}
			}
			else {
				logDebug("No {0} environment variable has been specified.", "CACHE_RETAIN");
			}
		}
		catch (final EnvironmentException e) {
			logDebug(e.getLocalizedMessage());
		}
		logDebug("Default to {0}=1", "CACHE_RETAIN");
		return 1;
	}

	public CacheService(final Path cachePath, final int buildsToRetain) {
		this.cachePath = cachePath.toAbsolutePath();
		this.buildsToRetain = buildsToRetain;
		loadCachedComponents();
		cleanCacheInternal();
	}

	public CacheService(final Path cachePath, final IEnvironmentDetails env) {
		this(cachePath, getBuildsToRetain(env));
	}

	public CacheService(final IEnvironmentDetails env) {
		// Optional.get throws NoSuchElementException when CACHE_LOCATION is not set.
		this(env.getAsPath("CACHE_LOCATION").get(), env);
	}

	@Override
	public void logCachedComponents() {
		logDebug("Cached component builds:");
		components.forEach((type, versions) -> versions.forEach((version, builds) -> logDebug("    {0}_{1}: {2}", type,
				version, builds)));
	}

	private void cleanCacheInternal() {
		cleanCache();
	}

	@Override
	public void cleanCache() {
		components.forEach((type, versions) -> versions.forEach((version, builds) -> {
			// A group with at most buildsToRetain entries is left alone. With the default of 1,
			// only groups holding two or more files are pruned.
			if (builds.size() <= buildsToRetain) {
				return;
			}

			logDebug("Cleaning old builds for: {0}_{1}", type, version);
			cleanOldBuilds(builds);
		}));
	}

	/**
	 * The parameter shadows the field and holds one group's build list. The highest version is
	 * taken as the latest, and a lower bound is built from it by subtracting buildsToRetain from
	 * its build number while keeping its major, minor, micro and patch. Example: latest build 10
	 * with buildsToRetain 2 gives a bound with build 8. Entries outside the range from the bound
	 * to the latest, end inclusive, are deleted and dropped from the list.
	 */
	private void cleanOldBuilds(final List<Component> components) {
		final Optional<ComponentVersion> version = components
				.stream()
				.map(Component::getVersion)
				.sorted(Comparator
						.reverseOrder())
				.findFirst();
		if (version.isPresent()) {
			final ComponentVersion latestVersion = version.get();
			final int latestBuild = latestVersion.getBuild();
			final ComponentVersion minVersionToRetain = new ComponentVersion(latestVersion.getMajor(), latestVersion
					.getMinor(),
					latestVersion.getMicro(), latestVersion.getPatch(), latestBuild - buildsToRetain);
			final ComponentVersionRange range = ComponentVersionRange.createWithEndInclusive(minVersionToRetain,
					latestVersion);
			logDebug("Will retain components only for this range: {0}", range);
			// peek runs during collect, so files are deleted while the drop list is built. A
			// failed delete only logs a warning, and the entry is still removed from the index.
			final List<Component> toDelete = components
					.stream()
					.filter(c -> range.negate().test(c.getVersion()))
					.peek(c -> logDebug("Will delete component: {0} ({1})", c, c.path))
					.peek(this::deleteComponent)
					.collect(Collectors.toList());
			if (toDelete.isEmpty()) {
				logDebug("No component builds to delete");
			}
			components.removeAll(toDelete);
		}
	}

	private void deleteComponent(final Component c) {
		try {
			Files.deleteIfExists(c.path);
		}
		catch (final IOException e) {
			SUMLogger.logWarn("Could not delete component for clean: " + c.getPath(), e);
		}
	}

	/**
	 * A missing directory leaves the index empty. Any RuntimeException while reading one file,
	 * such as the CacheException for a name without an underscore, is logged and that file is
	 * skipped. Only a failure to list the directory is rethrown.
	 */
	private void loadCachedComponents() {
		if (Files.exists(cachePath)) {
			try (final Stream<Path> list = Files.list(cachePath)) {
				list
						.map(path -> {
							try {
								return loadCachedComponent(path);
							}
							catch (final RuntimeException e) {
								SUMLogger.logWarn(StringUtility.substitute(
										"Could not load component {0}. It may be corrupted.", path), e);
								return null;
							}
						})
						.filter(Objects::nonNull)
						.forEach(this::addComponent);
			}
			catch (final IOException e) {
				throw logAndThrow("Failed list files in cache directory " + cachePath, e);
			}
		}

	}

	private Component loadCachedComponent(final Path path) {
		final String name = path.getFileName().toString();
		final String type = getType(name);
		final ComponentVersion version = getVersion(name);

		return new Component(type, version, path);
	}

	private String getType(final String name) {
		validateComponentName(name);
		// The type is the text before the first underscore, and getVersion parses only the text
		// between the first and second underscores. Anything after a second underscore is ignored.
		return name.split(TYPE_VERSION_SEPARATOR)[0];
	}

	private ComponentVersion getVersion(final String name) {
		validateComponentName(name);
		final String versionRaw = name.split(TYPE_VERSION_SEPARATOR)[1];
		return ComponentVersion.parseVersion(versionRaw);
	}

	private void validateComponentName(final String name) {
		if (!name.contains(TYPE_VERSION_SEPARATOR)) {
			throw logAndThrow(StringUtility
					.substitute("Invalid component name '{0}'. It does not contain underscore ({1}) as type_version separator.",
							name, TYPE_VERSION_SEPARATOR));
		}
	}

	private void addComponent(final Component c) {
		// getOrDefault followed by the put calls below registers new type maps and build lists.
		// Example: major 1, minor 2, micro 3, patch 4, build 17 is filed under key 1, 2, 3, 0, 0,
		// together with every other patch and build of 1.2.3.
		final Map<ComponentVersion, List<Component>> versionOfType = components
				.getOrDefault(c.type, new TreeMap<>());
		final int major = c.version.getMajor();
		final int maior = c.version.getMinor();
		final int micro = c.version.getMicro();
		final ComponentVersion majorVersion = new ComponentVersion(major, maior, micro, 0, 0);
		final List<Component> builds = versionOfType.getOrDefault(majorVersion, new ArrayList<>());
		builds.add(c);
		versionOfType.put(majorVersion, builds);
		components.put(c.type, versionOfType);
	}

	@Override
	public Path getCachePath() {
		return cachePath;
	}

	@Override
	public Optional<Path> getComponentByName(final String name) {
		final String type = getType(name);
		final ComponentVersion version = getVersion(name);
		return getComponentByTypeVersion(type, version);
	}

	@Override
	public Optional<Path> getComponentByTypeVersion(final String type, final ComponentVersion version) {
		return getComponents()
				.filter(c -> c.getType().equals(type))
				.filter(c -> c.getVersion().equals(version))
				.map(Component::getPath)
				.findFirst();
	}

	@Override
	public void cacheComponent(final Path path, final String componentName) {
		validateComponentName(componentName);
		if (!Files.exists(cachePath)) {
			try {
				Files.createDirectories(cachePath);
			}
			catch (final IOException e) {
				throw logAndThrow("Failed to create cache directory " + cachePath, e);
			}
		}
		final Path dest = cachePath.resolve(componentName);
		try {
			Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
			final Component component = loadCachedComponent(dest);
			addComponent(component);
		}
		catch (final IOException e) {
			throw logAndThrow(StringUtility.substitute("Failed to cache component with name {0}. Location: {1}",
					componentName, path), e);
		}
	}

	private Stream<Component> getComponents() {
		return components.values().stream()
				.flatMap(c -> c.values().stream()
						.flatMap(Collection::stream));
	}

	/**
	 * Logs the message and returns the exception instead of throwing it, so callers write throw
	 * logAndThrow(...).
	 */
	private CacheException logAndThrow(final String msg, final Throwable e) {
		SUMLogger.logWarn(msg, e);
		return new CacheException(msg, e);
	}

	private CacheException logAndThrow(final String msg) {
		SUMLogger.logWarn(msg);
		return new CacheException(msg);
	}

	private static void logDebug(final String msg, final Object... args) {
		SUMLogger.logDebug("[Cache service] " + StringUtility.substitute(msg, args));
	}

}
