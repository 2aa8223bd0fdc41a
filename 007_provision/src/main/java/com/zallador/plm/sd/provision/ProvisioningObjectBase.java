/*
 * Stores named properties in a map: a new HashMap, or a caller-supplied map kept by reference, so
 * setProperty and removeProperty also change the caller's map.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.Utils;
import com.wm.distman.install.ProvisioningException;

import java.util.HashMap;
import java.util.Map;

/**
 * a helper class for configurable objects.
 *
 */
public class ProvisioningObjectBase implements Configurable {
	
	Map<String, Object> props;
	
	public ProvisioningObjectBase() {
		props = new HashMap<String, Object>();
	}
	public ProvisioningObjectBase(Map<String,Object> props) {
		ProvisioningUtil.notNull(props, "props");
		this.props = props;
	}
	
	protected Object getProperty(String name) {
		return props.get(name);
	}
	/**
	 * A key mapped to null counts as missing here, even though hasProperty reports it as present.
	 * Missing values throw only when failIfMissing is set; otherwise null is returned.
	 */
	@Override
	public <T> T getProperty(String name, Class<T> type, boolean failIfMissing) throws ProvisioningException {
		
		if (name == null)
			throw new IllegalArgumentException("name cannot be null");
		
		Object val = getProperty(name);
	
		if (val != null)
			return Utils.safeCast(val, type, name);

		if (failIfMissing)
			throw new ProvisioningException("property '" + name + "' is missing");
		
		// val is missing, but we're ok with that      
		return null;
	}
	
	@Override
	public void setProperty(String name, Object val) {
		props.put(name, val);
	}
	
	@Override
	public boolean hasProperty(String name) {
		return props.containsKey(name);
	}
	@Override
	public void removeProperty(String name) throws ProvisioningException {
		props.remove(name);
	}

}
