package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.ReleaseInfo;
import com.zallador.plm.sd.repository.RepositoryException;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * <p>
 * The command discovers all the local and remote repositories for a given server or repository and
 * reads their content
 * </p>
 */
public class Content extends ContentURI {

	/**
	 * Discovers the repositories on the given server and port, or through the default discovery if
	 * no server is given, and appends a header to the output when formatting is enabled.
	 * 
	 * @param server
	 * @param port
	 * @param repoistory
	 * @return discovererd repositories
	 * @throws RepositoryException
	 */
	private Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discoverURI(String server, String port,
			String repoistory) throws RepositoryException {
		// With no server, the default discovery is used and the header ignores repository; with a
		// server but no port, the discover(server) overload is used.
		Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discoveredRepos = null;
		String header = null;
		if (server == null || server.trim().isEmpty()) {
			discoveredRepos = getRepoComponent().getProductRepositoryManagementServiceApi().discover();
			header = Messages.SDC_content;
		} else {
			if (port == null || port.trim().isEmpty()) {
				discoveredRepos = getRepoComponent().getProductRepositoryManagementServiceApi().discover(server);
				header = NLS.bind(Messages.Internal_content, repoistory, server);
			} else {
				discoveredRepos = getRepoComponent().getProductRepositoryManagementServiceApi().discover(server,
						Integer.parseInt(port));
				header = NLS.bind(Messages.CC_content, new String[] {repoistory, server, port});
			}
		}
		StringBuilder output = getResultBuilder();
		// The header block is written to the shared result builder before any repository rows, so
		// it must come first.
		if (shouldFormatOutput()) {
			output.append(formatter.getSeparator()).append('\n');
			output.append(formatter.addLine(header)).append('\n');
			output.append(formatter.getSeparator()).append('\n');
		}
		return discoveredRepos;
	}

	/**
	 * Executes the command action, with the parameters and components given to execute with.
	 */
	@Override
	public IStatus execute(Parameters parms) {
		HashMap<String, String> paramsMap = parms.getParamsMap();
		String server = paramsMap.get(Messages.Param_SERVER);
		String port = paramsMap.get(Messages.Param_PORT);
		String repoistory = paramsMap.get(Messages.Param_REPOSITORY);
		String platform = paramsMap.get(Messages.Param_PLATFORM);
		String user = paramsMap.get(Messages.Param_USR);
		String password = paramsMap.get(Messages.Param_PASS);

		// A blank platform falls back to the current platform before discovery, so the URI and the
		// repository name are built from the same value.
		if (platform == null || platform.trim().isEmpty()) {
			platform = getCurrentPlatform();
		}
		String strUri = null;
		try {
			Map<ReleaseInfo, List<ProductRepositoryDescriptor>> discoveredRepos = discoverURI(server, port,
					repoistory);

			// With no repository name, strUri stays null and readContent is called with a null
			// URI.
			if (repoistory != null && !repoistory.trim().isEmpty()) { // search for
				// uri
				for (List<ProductRepositoryDescriptor> repos : discoveredRepos.values()) {
					for (ProductRepositoryDescriptor productRepositoryDescriptor : repos) {
						String repoName = productRepositoryDescriptor.getName();
						// The name match is exact; if several descriptors share the name, the last
						// one found overwrites strUri, but each match prints its own URI line.
						if (repoistory.equals(repoName)) { // search for uri
							URI uri = productRepositoryDescriptor.getLocation();
							strUri = uri.toString();
							if (shouldFormatOutput()) {
								getResultBuilder().append(formatter.addLine("URI: " + strUri)).append('\n');
							}
						}
					}

				}
			}

		} catch (RepositoryException | NumberFormatException e) {
			return new Status(IStatus.ERROR, getPluginId(), Messages.Could_not_discover, e);
		}
		// If no descriptor matched, strUri is null here as well.
		return readContent(strUri, platform, user, password);
	}
}
