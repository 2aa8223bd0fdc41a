/*
 * Reloads the target repository of the provisioning session given at construction and reports a
 * repository failure as an assigned result rather than as a thrown exception.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.session.internal.AbstractProvisioningSession;
import com.zallador.plm.sd.repository.RepositoryException;
import com.wm.distman.install.ProvisioningException;

import org.eclipse.core.runtime.IStatus;

/**
 *
 * Reloads the target repository.
 *
 *
 */
public class ReloadTargetRepositoryAction extends ProvisioningActionBase {

	Logger logger = LoggerFactory.getLogger(ReloadTargetRepositoryAction.class);

	private AbstractProvisioningSession session;

	/**
	 *
	 * @param session
	 *            A provisioning session on which to reload the target
	 */
	public ReloadTargetRepositoryAction(AbstractProvisioningSession session) {
		this.session = session;
	}

	@Override
	protected void doRun() throws ProvisioningException {
		try {
			session.reloadTarget();
		} catch (RepositoryException e) {
			logger.error("Failed to reload target repository", e);
			// The failure is stored as an ERROR status with the exception as its cause, and doRun
			// then returns normally, so callers must inspect the assigned result to see that the
			// reload failed.
			assignResult(new ProvisioningStatusApiImpl(
					IStatus.ERROR,
					65551,
					"Reload target repository operation failed.", e));
		}
	}
}
