/*
 * Stand-in for the outside migration framework: holds the running host and the events recorded
 * during a run.
 */
package com.wm.app.b2b.server.migrate;

import java.util.ArrayList;
import java.util.List;

public final class MigrationApp {

    private static UserFeedbackProvider userFeedbackProvider;

    private static final List<MigrationEvent> events = new ArrayList<>();

    private MigrationApp() {
    }

    public static UserFeedbackProvider getUserFeedbackProvider() {
        return userFeedbackProvider;
    }

    public static void setUserFeedbackProvider(UserFeedbackProvider provider) {
        userFeedbackProvider = provider;
        events.clear();
    }

    public static void addMigrationEvent(MigrationEvent event) {
        events.add(event);
    }

    public static List<MigrationEvent> getMigrationEvents() {
        return events;
    }
}
