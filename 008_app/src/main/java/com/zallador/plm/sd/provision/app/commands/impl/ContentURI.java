/*
 * Reads the product list of one repository given by URI and prints it as a table. `init` sets up
 * the four-column formatter. `readContent` reuses a repository that is already loaded, or else
 * loads it: a local URI needs no credentials, a remote one needs a user and password. `execute`
 * then removes the repository again. `Content` calls `readContent` with a URI it found through
 * discovery.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.internal.ConsoleUtils;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SdSecurityException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * <p>
 * The command reads the content of repository by its URI.
 * </p>
 */
public class ContentURI extends AbstractRepositoryCommand {

	@Override
	protected boolean init() {
		boolean result = super.init();
		// Headers and widths pair by position, so Id gets 40 characters, Version 15, Code 20 and
		// Name 50.
		formatter = new ConsoleFormatter(new String[] {"Id", "Version", "Code", "Name"}, new int[] {40,
				15, 20, 50});
		return result;
	}

	protected IStatus readContent(String strUri, String platform, String user, String password) {
		IStatus status = null;
		try {
			ProductRepository repository = findLoadedRepository(strUri, platform);
			if (repository == null) {
				// A local URI is loaded without credentials.
				if (isLocalStringUri(strUri)) {
					status = loadRepository(strUri, platform);
				} else {
					// The user is trimmed before the blank check but the password is not, so a
					// password of only spaces passes.
					if (user == null || user.trim().isEmpty() || password == null || password.isEmpty()) {
						status = new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Missing_UserPass_Parameter,
								strUri));
					} else {
						status = loadRepository(strUri, platform, user, password.toCharArray());
					}
				}
				// Success is judged by this lookup on the name built from URI and platform, not by
				// the load status; a null result ends in the Unable_to_load_repo error.
				repository = getRepoByName(ConsoleUtils.createRepoName(strUri, platform));
			}
			if (repository != null) {
				@SuppressWarnings("unchecked")
				Set<Product> products = repository.getProducts(new NullProgressMonitor());
				// An empty repository gives an INFO status; `statusToString` in `Commands` prints
				// INFO without the error-format line.
				if (products.isEmpty()) {
					status = new Status(IStatus.INFO, getPluginId(), NLS.bind(Messages.No_products,
							repository.getLocation()));
					return status;
				}
				status = printData(platform, products);
				return status;
			} else {
				return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Unable_to_load_repo, strUri));
			}
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Invalid_repository, strUri), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_normalize, strUri),
					e);
		} catch (SdSecurityException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_login, strUri), e);
		}
	}

	/**
	 * Executes the command action, with the parameters and components given to execute with.
	 */
	@Override
	public IStatus execute(Parameters parms) {
		HashMap<String, String> paramsMap = parms.getParamsMap();
		String strUri = paramsMap.get(Messages.Param_URI);
		String platform = paramsMap.get(Messages.Param_PLATFORM);
		String user = paramsMap.get(Messages.Param_USR);
		String password = paramsMap.get(Messages.Param_PASS);
		if (platform == null || platform.trim().isEmpty()) {
			platform = getCurrentPlatform();
		}
		IStatus operationStatus = readContent(strUri, platform, user, password);
		try {
			// Removal runs whether reading succeeded or failed; its exceptions are only printed
			// and never change the returned status.
			removeRepository(strUri, false);
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}
		return operationStatus;

	}
}
