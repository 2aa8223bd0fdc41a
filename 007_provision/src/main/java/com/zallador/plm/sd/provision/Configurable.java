package com.zallador.plm.sd.provision;

import com.wm.distman.install.ProvisioningException;

/**
 * This interface specifies the general notion of a <code>Configurable</code>,
 * i.e. a class that allows the storing of properties in a unified way.
 */
public interface Configurable {
	<T> T getProperty(String name, Class<T> klass, boolean failIfMissing) throws ProvisioningException;
	
	/**
	 * Configurable stores named properties; getProperty either fails or returns nothing for a
	 * missing name, depending on failIfMissing.
	 */
	void setProperty(String name, Object val);
	
	boolean hasProperty(String name);
	
	void removeProperty(String name) throws ProvisioningException;
}
