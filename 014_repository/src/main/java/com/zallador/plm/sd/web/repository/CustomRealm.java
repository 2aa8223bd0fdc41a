package com.zallador.plm.sd.web.repository;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

/**
 * This class represents static setup for a custom Realm
 *
 */
public class CustomRealm extends RealmBase {

	private HashMap<String,String> m_hmUsers = new HashMap<String,String>();
	private HashMap<String,List<String>> m_hmRoles = new HashMap<String,List<String>>();
	private String m_strName;
	
	/**
	 * Constructor for a Realm 
	 * @param strName the name of the realm
	 */
	public CustomRealm(String strName) {
		m_strName = strName;
	}

	/**
	 * Add a (username, password) to the user-password pairs 
	 * @param strUsername
	 * @param strPassword
	 */
	public void addUser(String strUsername, String strPassword) {
		// Adding the same user again replaces the stored password.
		m_hmUsers.put(strUsername, strPassword);
	}

	/**
	 * Add a role to the user-role mapping
	 * @param strUsername
	 * @param strRole
	 */
	public void addUserRole(String strUsername, String strRole) {
		// Creates the role list on first use; the same role added twice appears twice.
		List<String> lstUserRoles = m_hmRoles.get(strUsername);
		if (lstUserRoles == null) {
			lstUserRoles = new ArrayList<String>();
			m_hmRoles.put(strUsername, lstUserRoles);
		}
		lstUserRoles.add(strRole);
	}
	
	protected String getName() {
		return m_strName;
	}

	/**
	 * Retrieve password for a specific username
	 * @param strUsername
	 * @return the password
	 */
	@Override
	protected String getPassword(String strUsername) {
		return m_hmUsers.get(strUsername);
	}
	
	/**
	 * Get the Principal to be used for the name and password
	 * @param strUsername
	 * @return the principal with the user's password and roles
	 */
	@Override
	protected Principal getPrincipal(String strUsername) {
		// A user with no roles passes a null role list; an unknown user gets a principal with null
		// password.
		return new GenericPrincipal(strUsername, getPassword(strUsername), m_hmRoles.get(strUsername));
	}

}
