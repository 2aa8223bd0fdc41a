package com.zallador.plm.sd.provision;

/**
 * Action context represents a common configuration part for an action
 * being executed. 
 * Additional parameters can be obtained using the getProperty methods.
 */
public interface ProvisioningActionContext extends Configurable {
	
	/**
	 * @return associated session
	 */
	public ProvisioningSession getSession();

}
