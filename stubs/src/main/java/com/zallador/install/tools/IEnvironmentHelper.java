package com.zallador.install.tools;

/**
 * Stand-in for the installer tools' IEnvironmentHelper: access to the installation's environment
 * settings (the pages fetch it but call none of its members).
 */
public interface IEnvironmentHelper {
}
