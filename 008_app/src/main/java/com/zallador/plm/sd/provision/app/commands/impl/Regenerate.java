/*
 * Regenerates a repository at a given location. execute reads the source repository parameter, and
 * doRegenerate normalizes it to a local file, then passes that file and the installer service to
 * the repository generator. URI and I/O failures are turned into error statuses inside
 * doRegenerate, and XML-related failures in execute.
 */
package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.internal.ConsoleUtils;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.manager.internal.ProductRepositoryManagementServiceApi;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class Regenerate extends AbstractRepositoryCommand {

	protected ProductRepositoryManagementServiceApi repositoryManagementServiceApi;

	/**
	 * Returns the superclass init result unchanged after setting the four-column formatter.
	 */
	@Override
	protected boolean init() {
		boolean result = super.init();
		// set up formatter with the default columns
		formatter = new ConsoleFormatter(new String[] { "Id", "Version", "Code", "Name" }, new int[] { 40, 15, 20, 50 });
		return result;
	}

	/**
	 * Regenerates the full SAG repository in the given location.
	 *
	 * @param srcUri URI of the repository
	 */
	protected IStatus doRegenerate(String srcUri) throws XPathExpressionException, ParserConfigurationException,
			SAXException {
		IStatus status = null;

		try {
			// The service is fetched again on every call and stored in the field; when it is null
			// nothing is generated and an error status names srcUri.
			repositoryManagementServiceApi = getRepoComponent().getProductRepositoryManagementServiceApi();

			if (repositoryManagementServiceApi != null) {
				URI repoUri = ConsoleUtils.normalize(srcUri);
				// The normalized URI is turned into a File, so the generator works on a local
				// directory path.
				File file = new File(repoUri);
				repositoryManagementServiceApi.getRepoGenerator().generateFullDolarSagRepo(file,
						getProvisioningComponent().getInstallerService());
				status = new Status(IStatus.OK, getPluginId(), NLS.bind(Messages.Repo_regenerated, srcUri));
			} else {
				status = new Status(IStatus.ERROR, getPluginId(),
						NLS.bind(Messages.Unable_to_get_repo_service, srcUri));
			}
			return status;
		} catch (URISyntaxException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Invalid_repository, srcUri), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_normalize, srcUri), e);
		}
	}

	@Override
	public IStatus execute(Parameters params) {

		// Only the source repository parameter is read; the other parameters have no effect on
		// this command.
		HashMap<String, String> paramsList = params.getParamsMap();
		String strUri = paramsList.get(Messages.Param_SRC_REPOSITORY);

		try {

			return doRegenerate(strUri);

		} catch (XPathExpressionException | ParserConfigurationException | SAXException e) {
			return new Status(IStatus.ERROR, getPluginId(), NLS.bind(Messages.Could_not_login, strUri), e);
		}

	}

}
