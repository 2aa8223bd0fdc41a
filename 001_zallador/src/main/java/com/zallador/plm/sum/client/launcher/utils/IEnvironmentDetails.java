package com.zallador.plm.sum.client.launcher.utils;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

public interface IEnvironmentDetails {

    /**
     * @return value of the given key if present else empty
     */
    Optional<String> get(String key);

    /**
     * @param key
     * @return value of key as integer
     */
    Optional<Integer> getAsInt(final String key);

    /**
     * @param key
     * @return value of key as double
     */
    Optional<Double> getAsDouble(final String key);

    /**
     * @param key
     * @return value of key as path
     */
    Optional<Path> getAsPath(final String key);

    /**
     * @param key
     * @return value of key as File
     */
    Optional<File> getAsFile(final String key);

    /**
     * @param key
     * @return value of key as boolean
     */
    Optional<Boolean> getAsBoolean(final String key);

    /**
     * @return value of the given key if present else default value
     */
    String get(String key, String defaultValue);

    /**
     * @return int value of the given key if present else default value
     */
    int get(String key, int defaultValue);

    /**
     * @return double value of the given key if present else default value
     */
    double get(String key, double defaultValue);

    /**
     * @return Path value of the given key if present else default value
     */
    Path get(String key, Path defaultValue);

    /**
     * @return File value of the given key if present else default value
     */
    File get(String key, File defaultValue);

    /**
     * @return boolean value of the given key if present else default value
     */
    boolean get(String key, boolean defaultValue);

    /**
     * Each put overload stores a typed value under a string key; putIfAbsent leaves an existing
     * key unchanged.
     */
    void put(String key, String value);

    void put(String key, int value);

    void put(String key, double value);

    void put(String key, Path value);

    void put(String key, File value);

    void put(String key, boolean value);

    void putIfAbsent(String key, String value);

    void putIfAbsent(String key, int value);

    void putIfAbsent(String key, double value);

    void putIfAbsent(String key, Path value);

    void putIfAbsent(String key, boolean value);

    void putIfAbsent(String key, File value);

    boolean containsKey(String key);
    /**
     * Reports whether the value for the key came from the environment rather than from a put.
     */
    boolean isFromEnv(String key);
}
