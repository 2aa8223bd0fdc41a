/*
 * Stand-in for the outside data container of the migration framework: an ordered map of named
 * values that a migrator client hands to its migrator.
 */
package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class IData {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public IDataCursor getCursor() {
        return new IDataCursor(values);
    }
}
