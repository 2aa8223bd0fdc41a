/*
 * Stand-in for the outside migration framework: one recorded outcome (an item migrated or failed)
 * of a migrator, listed in the summary at the end of a run.
 */
package com.wm.app.b2b.server.migrate;

public class MigrationEvent {

    private final String migratorName;
    private final String item;
    private final String message;
    private final boolean success;

    public MigrationEvent(String migratorName, String item, String message) {
        this(migratorName, item, message, true);
    }

    public MigrationEvent(String migratorName, String item, String message, boolean success) {
        this(migratorName, item, message, success, null, null);
    }

    public MigrationEvent(String migratorName, String item, String message, boolean success, String errorMessage,
            Throwable error) {
        this.migratorName = migratorName;
        this.item = item;
        this.message = message;
        this.success = success;
    }

    @Override
    public String toString() {
        return String.format("[%s] %s %s: %s", migratorName, success ? "OK    " : "FAILED", item, message);
    }
}
