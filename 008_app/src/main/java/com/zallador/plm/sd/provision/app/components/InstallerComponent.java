package com.zallador.plm.sd.provision.app.components;

import com.zallador.plm.sd.introspect.InstallerService;

/**
 *Installer component that provides a fascade to the running services inside the OSGi
 *Installer Service. 
 *
 */
public class InstallerComponent implements IComponent {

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
	 * Installer Service from OSGi - Introspect.
	 */
	private InstallerService m_svcInstallerService;
	
	/**
	 * @return The instance of this class. If the class is still active, it
	 *         returns the instance or null if component is considered not
	 *         active.
	 */
	public static IComponent getInstance() {
		// The instance counts only while activated and with its single service bound; otherwise
		// callers get null.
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
	public InstallerComponent() {
		// Each new instance replaces the shared one, so the last constructed component is the one
		// returned.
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
		if (this.m_svcInstallerService != null
				&& this.m_svcInstallerService.equals(m_svcInstallerService)) {
			// Only the currently bound service is cleared; unbinding some other reference leaves
			// the counter unchanged.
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
		// The counter starts at 1 and reaches 0 after one bind. A second bind drives it below 0,
		// and the component then reports inactive.
		return this.isActive && this.WAIT_FOR_SERVICE_COUNTER == 0;
	}

}
