/*
 * Holds a public and a private UserCredentials pair alongside a string-keyed metadata map; both
 * credentials stay null when the object is built with the no-argument constructor.
 */
package com.zallador.plm.sd.security;

import java.util.HashMap;

public class SdLoginData {
	UserCredentials pub;
	UserCredentials priv;
	HashMap<String,Object> metadata = new HashMap<>();
	
	public SdLoginData() {
	}
	
	public SdLoginData(UserCredentials pub, UserCredentials priv) {
		this.pub = pub;
		this.priv = priv;
	}
	
	public UserCredentials getPublic() {
		return pub;
	}

	public UserCredentials getPrivate() {
		return priv;
	}
	
	public Object get(String key) {
		return metadata.get(key);
	}
	
	public void set(String key, Object value) {
		metadata.put(key, value);
	}
	
	/**
	 * Returns the live map, so changes made through it are seen by get, set and contains.
	 */
	public HashMap<String,Object> getMetadata() {
		return metadata;
	}
	
	public boolean contains(String key) {
		return metadata.containsKey(key);
	}
}
