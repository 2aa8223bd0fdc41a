package com.zallador.plm.sd.provision.app.components;

import com.zallador.plm.sd.security.SdSecurityService;

/**
 * This class acts as a fascade for consuming the {@link SdSecurityService}
 *
 */
public class SdSecurityComponent implements IComponent {

	/**
	 * This instance
	 */
	private static IComponent _this;
	
	/**
	 * The Security Service from OSGi.
	 */
	private SdSecurityService m_svcSdSecurityService;

	/**
	 * Activated?
	 */
	private boolean isActive;
	
	/**
	 * Wait for Service at least once.
	 */
	private int WAIT_FOR_SERVICE_COUNTER = 1;
	
	/**
	 * @return The instance of this class. If the class is still active, it
	 *         returns the instance or null if component is considered not
	 *         active.
	 */
	public static IComponent getInstance() {
		// Null is returned until activation and exactly one net service bind have both happened.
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
	public SdSecurityComponent() {
		// Each constructor call makes this instance the one returned by getInstance.
		_this = this;
	}

	/**
	 * Sets SdSecurityService Service by OSGi Framework
	 * 
	 * @param sdSecurityService
	 */
	public void setSdSecurityService(SdSecurityService sdSecurityService) {
		this.m_svcSdSecurityService = sdSecurityService;
		this.addService();
	}

	/**
	 * Unsets SdSecurityService  Service by OSGi Framework
	 * 
	 * @param sdSecurityService
	 */
	public void unsetSdSecurityService(SdSecurityService sdSecurityService) {
		// Checks if we have already bound the same service.
		if (this.m_svcSdSecurityService.equals(sdSecurityService)) {
			this.m_svcSdSecurityService = null;
		} else {
			return;
		}
		this.removeService();
	}

	/**
	 * @return {@link SdSecurityService} implementation
	 */
	public SdSecurityService getSdSecurityService() {
		return this.m_svcSdSecurityService;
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
	public synchronized void addService() {
		WAIT_FOR_SERVICE_COUNTER--;
	}

	@Override
	public synchronized void removeService() {
		WAIT_FOR_SERVICE_COUNTER++;
	}

	@Override
	public synchronized boolean isActive() {
		// Counter changes and this check are synchronized, but the activation flag is written
		// without the lock.
		return (this.isActive && this.WAIT_FOR_SERVICE_COUNTER == 0 );
	}

}
