package com.zallador.plm.sd.provision.app.components;

import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.api.ProvisioningService;

/**
 * Provisioning Component that provides a fascade to the running services inside the OSGi
 * such as provisioning service and installer service. 
 * 
 *
 */
public class ProvisioningComponent implements IComponent {

	/**
	 * This Class
	 */
	private static IComponent _this;

	/**
	 * Running Flag.
	 */
	private boolean isActive;

	/**
	 * Wait for both services at least once.
	 */
	private int WAIT_FOR_SERVICE_COUNTER = 2;
	
	/**
	 * Provisioning Service from OSGi.
	 */
	private ProvisioningService m_svcProvisioningService;
	
	/**
	 * Installer Service  from OSGi - Introspect
	 */
	private InstallerService m_svcInstallerService;
	
	/**
	 * @return The instance of this class. If the class is still active, it
	 *         returns the instance or null if component is considered not
	 *         active.
	 */
	public static IComponent getInstance() {
		// Both services feed one counter that starts at 2, so it reaches 0 once both are bound.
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
	public ProvisioningComponent() {
		// Construction replaces the shared instance, whether or not the earlier one is still
		// active.
		_this = this;
	}

	// InstallerService
	/**
	 * Sets Installer Service by OSGi Framework
	 * 
	 * @param installerService
	 */
	public void setInstallerService(InstallerService installerService) {
		this.m_svcInstallerService = installerService;
		this.addService();
	}

	/**
	 * Unsets Installer Service by OSGi Framework
	 * 
	 * @param m_svcInstallerService
	 */
	public void unsetInstallerService(InstallerService m_svcInstallerService) {
		// Checks if we have already bound the same service.
		if (this.m_svcInstallerService.equals(m_svcInstallerService)) {
			// Only the matching service is cleared, followed by one counter increment.
			this.m_svcInstallerService = null;
		} else {
			return;
		}
		this.removeService();
	}

	/**
	 * @return  The {@link InstallerService}
	 */
	public InstallerService getInstallerService() {
		return this.m_svcInstallerService;
	}
	
	/**
	 * Sets Provisioning Service by OSGi Framework
	 * 
	 * @param provisioningService
	 */
	public void setProvisioningService(ProvisioningService provisioningService) {
		this.m_svcProvisioningService = provisioningService;
		// The same counter as the installer service is decremented, so the two binds are not told
		// apart.
		this.addService();
	}

	/**
	 * Un sets Prov Service by OSGi Framework
	 * 
	 * @param m_svcProvisioningService
	 */
	public void unsetProvisioningService(
			ProvisioningService m_svcProvisioningService) {
		// Checks if we have already bound the same service.
		if (this.m_svcProvisioningService.equals(m_svcProvisioningService)) {
			this.m_svcProvisioningService = null;
		} else {
			return;
		}
		this.removeService();

	}

	/**
	 * @return the provisioning service
	 */
	public ProvisioningService getProvisioningService() {
		return this.m_svcProvisioningService;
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
		// The check passes only when the counter is exactly 0, which means both services are bound.
		return this.isActive && this.WAIT_FOR_SERVICE_COUNTER == 0;
	}

}
