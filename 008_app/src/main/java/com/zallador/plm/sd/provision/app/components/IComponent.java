package com.zallador.plm.sd.provision.app.components;

/**
 * Interface that defines every component
 *
 */
public interface IComponent {

	/**
	 * Activates the component.
	 */
	public void activate();

	/**
	 * Deactivates the component.
	 */
	public void deactivate();

	/**
	 * Add service definition.
	 */
	public void addService();

	/**
	 * Remove service definition.
	 */
	public void removeService();

	/**
	 * Whether the component is active or not
	 * 
	 * @return true if the component is active
	 */
	public boolean isActive();

}
