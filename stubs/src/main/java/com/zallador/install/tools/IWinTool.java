package com.zallador.install.tools;

/**
 * Stand-in for the installer tools' IWinTool: Windows-only helpers.
 */
public interface IWinTool {

	/** @return the number of this installation among those on the machine */
	int getInstallerID() throws ToolException;
}
