package com.zallador.install.tools;

import com.wm.distman.install.IInstallerAccess;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Stand-in for the installer's tools service (IInstallerToolsFactory) in the OSGi runtime: hands out
 * the tools of the running installer.
 */
@Component(service = IInstallerToolsFactory.class)
public class InstallerToolsService implements IInstallerToolsFactory {

	@Reference
	private IInstallerAccess installerAccess;

	@Override
	public ITools getTools() throws ToolException {
		return InstallerToolsFactory.getTools(installerAccess);
	}

	@Override
	public IVarsSubstitute getVarsSubstitute() throws ToolException {
		return InstallerToolsFactory.getVarsSubstitute(installerAccess);
	}
}
