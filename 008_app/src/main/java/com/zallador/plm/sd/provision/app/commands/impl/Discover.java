/*
 * Lists the product repositories found by the repository management service, grouped by release,
 * and prints them to the console. The server and port parameters pick the discover overload: the
 * no-argument one without a server, the server-only one without a port, and the server-and-port
 * one otherwise. Each overload is paired with its own header. With formatted output, the header
 * and a major.minor.servicePack line per release are added, and each location is indented by four
 * spaces. Otherwise only the bare locations are written, one per line. init must run before
 * execute so the component field is set.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.Command;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.components.ProductRepositoryManagementComponent;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.ReleaseInfo;
import com.zallador.plm.sd.repository.RepositoryException;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class Discover extends Command {

	private ProductRepositoryManagementComponent repoComponent;

	private ProductRepositoryManagementComponent getRepoComponent() {
		return repoComponent;
	}

	@Override
	protected boolean init() {
		repoComponent = (ProductRepositoryManagementComponent) getComponent(ProductRepositoryManagementComponent.class);
		return true;
	}

	@Override
	public IStatus execute(Parameters params) {
		Map<String, String> paramsMap = params.getParamsMap();
		try {
			Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discoveredRepos = null;
			String header = null;
			String strServer = paramsMap.get(Messages.Param_SERVER);
			String strPort = paramsMap.get(Messages.Param_PORT);
			// An empty server string counts as absent, so default discovery runs and any port is
			// ignored.
			if (strServer == null || strServer.isEmpty()) {
				discoveredRepos = getRepoComponent().getProductRepositoryManagementServiceApi().discover();
				header = Messages.SDC_discover;
			} else if (strPort == null || strPort.isEmpty()) {
				discoveredRepos = getRepoComponent().getProductRepositoryManagementServiceApi().discover(strServer);
				header = NLS.bind(Messages.Internal_discover, strServer);
			} else {
				// A non-numeric port makes parseInt throw NumberFormatException, which the catch
				// below turns into an ERROR status.
				discoveredRepos = getRepoComponent().getProductRepositoryManagementServiceApi().discover(strServer,
						Integer.parseInt(strPort));
				header = NLS.bind(Messages.CC_discover, strServer, strPort);
			}

			if (shouldFormatOutput()) {
				appendResult(header);
				appendResult('\n');
			}
			for (Map.Entry<ReleaseInfo, List<ProductRepositoryDescriptor>> discoveredRepo : discoveredRepos
					.entrySet()) {
				ReleaseInfo key = discoveredRepo.getKey();
				List<ProductRepositoryDescriptor> repositories = discoveredRepo.getValue();
				if (shouldFormatOutput()) {
					// For example, a release with major 9, minor 2 and service pack 1 prints the
					// Version_discover text followed by 9.2.1.
					getResultBuilder().append(Messages.Version_discover).append(key.getMajor()).append('.').append(key.getMinor())
							.append('.').append(key.getServicePack()).append('\n');
				}
				for (ProductRepositoryDescriptor repo : repositories) {
					if (shouldFormatOutput()) {
						appendResult("    ");
					}
					appendResult(repo.getLocation().toString());
					appendResult('\n');
				}
			}
			// The accumulated result is printed once, after all releases have been appended.
			getConsoleUtils().println(getResult());
			return new Status(IStatus.OK, getClass().getName(), Messages.Command_completed);
		} catch (RepositoryException | NumberFormatException e) {
			return new Status(IStatus.ERROR, getPluginId(), Messages.Command_failed, e);
		}
	}
}
