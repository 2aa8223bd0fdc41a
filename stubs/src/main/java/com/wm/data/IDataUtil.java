/*
 * Stand-in for the outside IData helpers: typed access to the values of an IData container.
 */
package com.wm.data;

public final class IDataUtil {

    private IDataUtil() {
    }

    /** Returns the value under the key as a string, or null when there is none. */
    public static String getString(IDataCursor cursor, String key) {
        Object value = cursor.get(key);
        return value == null ? null : value.toString();
    }

    public static void put(IDataCursor cursor, String key, Object value) {
        cursor.put(key, value);
    }
}
