package com.zallador.plm.sd.provision.app.commands.impl;

import com.zallador.plm.sd.provision.app.commands.AbstractRepositoryCommand;
import com.zallador.plm.sd.provision.app.commands.Parameters;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.RepositoryException;

import java.util.HashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;

/**
 * The command creates an instance
 */
public class CreateInstance extends AbstractRepositoryCommand {

	/**
	 * Method shared by the command to submit a creation of an instance.
	 *
	 * @return Status ok if the create instance in successful Status error otherwise, including when the
	 *         provisioning failed
	 * @throws RepositoryException
	 */
	private IStatus createInstance(String product, String instance) throws RepositoryException {
		IStatus result = null;
		try {
			// A ProvisionException is printed and returned to the caller as an error status.
			result = createInstance(product, instance, new NullProgressMonitor());
		} catch (ProvisionException e) {
			e.printStackTrace();
			result = new Status(IStatus.ERROR, getPluginId(), e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Executes the command action, with the parameters and components given to execute with.
	 */
	@Override
	public IStatus execute(Parameters parms) {
		HashMap<String, String> paramsMap = parms.getParamsMap();
		String product = paramsMap.get(Messages.Param_PRODUCT);
		String instance = paramsMap.get(Messages.Param_INSTANCE);
		IStatus result = null;
		try {
			// A RepositoryException is reported with the discovery message, even though this
			// command does not perform discovery.
			result = createInstance(product, instance);
		} catch (RepositoryException e) {
			return new Status(IStatus.ERROR, getPluginId(), Messages.Could_not_discover, e);
		}
		// Carries an error status when provisioning threw an exception.
		return result;
	}
}
