package com.zallador.plm.sd.provision.app.components;

import com.zallador.plm.sd.agent.ProvisioningAgent;

/**
 * This class observes if the service provisioning agent is alive or not.
 *
 */
public class ProvisioningAgentComponent implements IComponent {
	
	/**
	 * This Class
	 */
	private static IComponent _this;

	/**
	 * Running Flag.
	 */
	private boolean isActive;

	/**
	 * Wait for Service at least once.
	 */
	private int WAIT_FOR_SERVICE_COUNTER = 1;
	
	/**
	 * Provisioning Agent From OSGi
	 */
	private ProvisioningAgent m_svcProvisioningAgentService;
	
	/**
	 * @return The instance of this class. If the class is still active, it
	 *         returns the instance or null if component is considered not
	 *         active.
	 */
	public static IComponent getInstance() {
		// A caller gets null until activation and exactly one bound agent service both hold.
		if (_this != null) {
			if (_this.isActive()) {
				return _this;
			}
		}
		return null;
	}

	/**
	 * Public Constructor
	 */
	public ProvisioningAgentComponent() {
		// The most recently constructed instance becomes the shared one.
		_this = this;
	}
	/**
	 * Sets Agent Service by OSGi Framework
	 * 
	 * @param provisioningAgentService
	 */
	public void setProvisioningAgentService(
			ProvisioningAgent provisioningAgentService) {
		this.m_svcProvisioningAgentService = provisioningAgentService;
		this.addService();
	}

	/**
	 * Unsets Agent Service by OSGi Framework
	 * 
	 * @param provisioningAgentService
	 */
	public void unsetProvisioningAgentService(
			ProvisioningAgent provisioningAgentService) {
		// Checks if we have already bound the same service.
		if (this.m_svcProvisioningAgentService != null
				&& this.m_svcProvisioningAgentService
						.equals(provisioningAgentService)) {
			// The counter is raised only when the argument matches the bound agent, so stray
			// unbinds cannot push it upward.
			this.m_svcProvisioningAgentService = null;
		} else {
			return;
		}
		this.removeService();

	}

	/**
	 * @return the service provisionig agent
	 */
	public ProvisioningAgent getProvisioningAgentService() {
		return this.m_svcProvisioningAgentService;
	}	
	
	@Override
	public void activate() {
		this.isActive = true;
	}

	@Override
	public void deactivate() {
		this.isActive = false;
	}

	@Override
	public void addService() {
		this.WAIT_FOR_SERVICE_COUNTER--;

	}

	@Override
	public void removeService() {
		this.WAIT_FOR_SERVICE_COUNTER++;
	}

	@Override
	public boolean isActive() {
		// The counter must be exactly 0. Two binds without an unbind give -1, and the component
		// then reports inactive.
		return this.isActive && this.WAIT_FOR_SERVICE_COUNTER == 0;
	}

}
