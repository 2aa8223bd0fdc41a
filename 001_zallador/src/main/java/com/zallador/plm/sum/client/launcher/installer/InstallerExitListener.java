package com.zallador.plm.sum.client.launcher.installer;

/**
 * Notified when the installer exits with a value describing how it exited.
 */
public interface InstallerExitListener {
    /**
     * Called when the installer is exiting.
     *
     * @param exitValue
     *            Indicates how the installer exited.
     */
    void installerExiting(Object exitValue);
}
