/*
 * Stand-in for the outside cursor over an IData container: reads and writes its named values.
 */
package com.wm.data;

import java.util.Map;

public class IDataCursor {

    private final Map<String, Object> values;

    IDataCursor(Map<String, Object> values) {
        this.values = values;
    }

    Object get(String key) {
        return values.get(key);
    }

    void put(String key, Object value) {
        values.put(key, value);
    }
}
