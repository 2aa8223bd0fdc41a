/*
 * Stand-in for the outside migration framework: the command line of the migration tool as
 * key-value pairs ("-key value"; a key without a value stands for "true").
 */
package com.wm.app.b2b.server.migrate.cmd;

import java.util.LinkedHashMap;
import java.util.Map;

public class CmdLineProcessor {

    private final Map<String, String> argsKeyValue = new LinkedHashMap<>();

    public CmdLineProcessor(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && args[i].startsWith("-")) {
                boolean hasValue = i + 1 < args.length && (args[i + 1] == null || !args[i + 1].startsWith("-"));
                argsKeyValue.put(args[i], hasValue ? args[++i] : "true");
            }
        }
    }

    public Map<String, String> getArgsKeyValue() {
        return argsKeyValue;
    }
}
