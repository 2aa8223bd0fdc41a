/*
 * Stand-in for the outside migration framework: the host of a run (the command-line driver) that
 * knows the installations and answers the questions migrators ask.
 */
package com.wm.app.b2b.server.migrate;

import java.io.IOException;

public interface UserFeedbackProvider {

    InstallationData getInstallationData();

    boolean promptForYesOrNo(String message) throws IOException;

    boolean continueOnError(String message);
}
