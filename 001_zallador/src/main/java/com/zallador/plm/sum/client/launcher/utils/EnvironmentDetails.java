/*
 * Resolves configuration values by key from three sources in a fixed order: process environment
 * variables, then Java system properties, then an in-memory map filled by the constructor and the
 * put methods. Typed getters parse the string they find and report bad text as
 * EnvironmentException. The getters that take a default catch that exception through wrap, log it
 * at debug level and return the default. Because environment variables and system properties are
 * checked first, a value stored with put stays hidden while either of them defines the same key.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class EnvironmentDetails implements IEnvironmentDetails {

	/**
	 * This is the lowest-priority source, and only the constructors and put methods write to it,
	 * always as strings.
	 */
	private final Map<String, String> map = new HashMap<>();

	public EnvironmentDetails(Map<String, String> initial) {
		this.map.putAll(initial);
	}

	public EnvironmentDetails() {
		this.map.putAll(Collections.<String, String> emptyMap());
	}

	private Optional<String> findInEnv(String key) {
		return Optional.ofNullable(System.getenv().get(key));
	}

	private Optional<String> findInSystem(String key) {
		return Optional.ofNullable(System.getProperty(key));
	}

	private Optional<String> find(String key) {
		Optional<String> opt = findInEnv(key);
		if (opt.isPresent()) {
			return opt;
		}

		opt = findInSystem(key);
		if (opt.isPresent()) {
			return opt;
		}

		return Optional.ofNullable(map.get(key));
	}

	/**
	 * Runs fun and turns an EnvironmentException into the default value; any other runtime
	 * exception still propagates.
	 */
	private <T> T wrap(String key, T def, Supplier<T> fun) {
		try {
			return fun.get();
		} catch (EnvironmentException e) {
			SUMLogger.logDebug("[IEnvironmentDetails] " + e.getLocalizedMessage());
			SUMLogger.logDebug("[IEnvironmentDetails] Will use " + key + "=" + def);
			return def;
		}
	}

	@Override
	public Optional<String> get(String key) {
		return find(key);
	}

	@Override
	public Optional<Integer> getAsInt(String key) {
		try {
			return get(key).map(Integer::parseInt);
		} catch (NumberFormatException e) {
			// The key is read a second time only to put the rejected text into the exception.
			throw EnvironmentException.integerParse(key, get(key).get());
		}
	}

	@Override
	public Optional<Double> getAsDouble(String key) {
		try {
			return get(key).map(Double::parseDouble);
		} catch (NumberFormatException e) {
			throw EnvironmentException.doubleParse(key, get(key).get());
		}
	}

	@Override
	public Optional<Path> getAsPath(String key) {
		try {
			return get(key).map((String pathText) -> Paths.get(pathText));
		} catch (InvalidPathException e) {
			throw EnvironmentException.pathParse(key, get(key).get());
		}
	}

	@Override
	public Optional<File> getAsFile(String key) {
		try {
			return get(key).map(File::new);
		} catch (NullPointerException e) {
			throw EnvironmentException.fileParse(key, get(key).get());
		}
	}

	@Override
	public String get(String key, String def) {
		return get(key).orElse(def);
	}

	@Override
	public int get(String key, int def) {
		// A missing key gives def through orElse, and a present but unparsable value such as "12a"
		// gives def through wrap.
		return wrap(key, def, () -> getAsInt(key).orElse(def));
	}

	@Override
	public double get(String key, double def) {
		return wrap(key, def, () -> getAsDouble(key).orElse(def));
	}

	@Override
	public Path get(String key, Path def) {
		return wrap(key, def, () -> getAsPath(key).orElse(def));
	}

	@Override
	public File get(String key, File def) {
		return wrap(key, def, () -> getAsFile(key).orElse(def));
	}

	@Override
	public void put(String key, String value) {
		map.put(key, value);
	}

	@Override
	public void put(String key, int value) {
		map.put(key, Integer.toString(value));
	}

	@Override
	public void put(String key, double value) {
		map.put(key, Double.toString(value));
	}

	@Override
	public void put(String key, Path value) {
		// The path is stored absolute and normalized, so "a/../b" is kept as the working directory
		// joined with "b".
		map.put(key, value.toAbsolutePath().normalize().toString());
	}

	@Override
	public void put(String key, File value) {
		map.put(key, value.getAbsolutePath());
	}

	@Override
	public void putIfAbsent(String key, String value) {
		// A key defined in the environment or in system properties counts as present, so nothing
		// is stored in that case.
		Optional<?> v = get(key);
		if (!v.isPresent()) {
			put(key, value);
		}
	}

	@Override
	public void putIfAbsent(String key, int value) {
		// An existing value that is not an integer makes getAsInt throw EnvironmentException here,
		// and putIfAbsent does not catch it.
		Optional<?> v = getAsInt(key);
		if (!v.isPresent()) {
			put(key, value);
		}
	}

	@Override
	public void putIfAbsent(String key, double value) {
		Optional<?> v = getAsDouble(key);
		if (!v.isPresent()) {
			put(key, value);
		}
	}

	@Override
	public void putIfAbsent(String key, Path value) {
		Optional<?> v = getAsPath(key);
		if (!v.isPresent()) {
			put(key, value);
		}
	}

	@Override
	public void putIfAbsent(String key, File value) {
		Optional<?> v = getAsFile(key);
		if (!v.isPresent()) {
			put(key, value);
		}
	}

	@Override
	public boolean containsKey(String key) {
		return find(key).isPresent();
	}

	@Override
	public boolean isFromEnv(String key) {
		// Unlike containsKey, this ignores system properties and the map.
		return findInEnv(key).isPresent();
	}

	@Override
	public Optional<Boolean> getAsBoolean(String key) {
		// Boolean.parseBoolean never fails: only "true", in any letter case, maps to true and any
		// other text maps to false, so this getter raises no EnvironmentException.
		return get(key).map(Boolean::parseBoolean);
	}

	@Override
	public boolean get(String key, boolean def) {
		return getAsBoolean(key).orElse(def);
	}

	@Override
	public void put(String key, boolean value) {
		map.put(key, Boolean.toString(value));
	}

	@Override
	public void putIfAbsent(String key, boolean value) {
		Optional<?> v = getAsBoolean(key);
		if (!v.isPresent()) {
			put(key, value);
		}
	}

}
