package com.zallador.plm.sd.provision;

import com.wm.distman.install.ProvisioningException;

import java.util.Optional;

/**
 * <p>
 * Represents an action to be executed in Provisioning system.
 * </p>
 */
public interface ProvisioningAction extends Runnable {
	
	/**
	 * Context parameter - input object.
	 */
	public static final String PARAM_INPUT = "_input";
	/**
	 * Context parameter - result of the action.
	 */
	public static final String PARAM_RESULT = "_result";

	/**
	 * Initializes the action with its context.
	 * 
	 * @param context action context.
	 * @see ProvisioningActionContext.
	 */
	public void init(ProvisioningActionContext context) throws ProvisioningException;

	/**
	 * @return the last error in the action processing or <code>null</code>.
	 */
	public ProvisioningException lastError();
	
	/**
	 * @return operation that was processed by this action (empty by default).
	 */
	public default Optional<DeploymentOperation> getDeploymentOperation() {
		// No operation unless an implementation overrides this. The result is never null.
		return Optional.ofNullable(null);
	}
}
