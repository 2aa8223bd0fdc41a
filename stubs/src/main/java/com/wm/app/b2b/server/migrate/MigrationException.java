/*
 * Stand-in for the outside migration framework: the error a migration step fails with.
 */
package com.wm.app.b2b.server.migrate;

public class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(Throwable cause) {
        super(cause.getLocalizedMessage(), cause);
    }
}
