package com.zallador.install.tools;

/**
 * Stand-in for the installer tools' IInstallerToolsFactory: the OSGi service that hands out the
 * installer's tools (its implementation is the installer's).
 */
public interface IInstallerToolsFactory {

	ITools getTools() throws ToolException;

	IVarsSubstitute getVarsSubstitute() throws ToolException;
}
