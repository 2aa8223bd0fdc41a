package com.zallador.plm.sd.provision.app.components;

import com.zallador.plm.sd.repository.manager.internal.ProductRepositoryManagementServiceApi;

/**
 *Product Repository Management Component
 *
 */
public class ProductRepositoryManagementComponent implements IComponent{

	/**
	 * This instance
	 */
	private static IComponent _this;
	
	/**
	 * The Product Repository Management Service from OSGi.
	 */
	private ProductRepositoryManagementServiceApi m_svcProductRepositoryManagementServiceApi;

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
		// Null is returned unless the component is activated and at least one service bind has
		// brought the counter to zero or below.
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
	public ProductRepositoryManagementComponent() {
		// The static reference always points to the newest instance, replacing any earlier one.
		_this = this;
	}

	/**
	 * @param productRepositoryManagementServiceApi
	 */
	public void unsetProductRepositoryManagementServiceApi(
			ProductRepositoryManagementServiceApi productRepositoryManagementServiceApi) {
		// Checks if we have already bound the same service.
		if (this.m_svcProductRepositoryManagementServiceApi != null
				&& this.m_svcProductRepositoryManagementServiceApi
						.equals(productRepositoryManagementServiceApi)) {
			// A matching service is cleared and the counter raised; any other argument returns
			// without changing state.
			this.m_svcProductRepositoryManagementServiceApi = null;
		} else {
			return;
		}
		
		this.removeService();
	}
	
	/**
	 * @return {@link ProductRepositoryManagementServiceApi}
	 */
	public ProductRepositoryManagementServiceApi getProductRepositoryManagementServiceApi(){
		return this.m_svcProductRepositoryManagementServiceApi;
	}
	
	/**
	 * @param svcProductRepositoryManagementServiceApi
	 */
	public void setProductRepositoryManagementServiceApi(ProductRepositoryManagementServiceApi svcProductRepositoryManagementServiceApi) {
		this.m_svcProductRepositoryManagementServiceApi = svcProductRepositoryManagementServiceApi;
		// The counter only decreases here, so each call counts as one bind.
		addService();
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
		// Unlike the sibling components, this uses <= 0. Extra binds keep it active: starting at
		// 1, two binds give -1, which still passes.
		return (this.isActive && this.WAIT_FOR_SERVICE_COUNTER <= 0 );
	}



}
