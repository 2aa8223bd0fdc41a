/*
 * Provisioning status that extends Eclipse's MultiStatus with an optional list of product
 * selections. Constructors that take a children array let MultiStatus derive the severity from the
 * children. The others build a childless status and set the severity directly. isMultiStatus
 * reports which path was used. The selection list is copied on the way in and on the way out, and
 * toString adds code texts, dependencies and exception traces.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.ProvisioningStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class ProvisioningStatusApiImpl extends MultiStatus implements ProvisioningStatus {

	/**
	 * True for every constructor that takes a children array and false for the others; it reflects
	 * the constructor used, not how many children exist.
	 */
	private boolean m_isMultiStatus;

	/**
	 * Private copy of the selections, or null when none was given; null makes hasDependencyData
	 * false and getDependencies return an empty list.
	 */
	private List<ProductSelection> m_data;

	public ProvisioningStatusApiImpl(int code,
			IStatus[] children,
			String message) {
		this(code, children, message, null, null);
	}

	public ProvisioningStatusApiImpl(int code,
			IStatus[] children,
			String message,
			Throwable cause) {
		this(code, children, message, cause, null);
	}

	public ProvisioningStatusApiImpl(int code,
			IStatus[] children,
			String message,
			List<ProductSelection> data) {
		this(code, children, message, null, data);
	}

	public ProvisioningStatusApiImpl(int code,
			IStatus[] children,
			String message,
			Throwable cause,
			List<ProductSelection> data) {
		super("com.zallador.plm.sd.provision", code, children, message, cause);
		m_data = data != null ? new ArrayList<ProductSelection>(data) : data;
		m_isMultiStatus = true;
	}

	public ProvisioningStatusApiImpl(int severity, int code, String message) {
		this(severity, code, message, null, null);
	}

	public ProvisioningStatusApiImpl(int severity, int code, String message, Throwable cause) {
		this(severity, code, message, cause, null);
	}

	public ProvisioningStatusApiImpl(int severity,
			int code,
			String message,
			List<ProductSelection> data) {
		this(severity, code, message, null, data);
	}

	public ProvisioningStatusApiImpl(int severity,
			int code,
			String message,
			Throwable cause,
			List<ProductSelection> data) {
		// This super constructor takes no severity, so the given one is applied on the next line.
		super("com.zallador.plm.sd.provision", code, message, cause);
		setSeverity(severity);
		m_data = data != null ? new ArrayList<ProductSelection>(data) : data;
		m_isMultiStatus = false;
	}

	public ProvisioningStatusApiImpl(int severity,
			int code,
			IStatus[] children,
			String message,
			Throwable cause) {
		// Builds through the children path first and then replaces the severity that MultiStatus
		// derived from the children with the given one; the flag stays true.
		this(code, children, message, cause);
		setSeverity(severity);
	}

	@Override
	public boolean isMultiStatus() {
		return m_isMultiStatus;
	}

	@Override
	public boolean hasDependencyData() {
		return m_data != null;
	}

	@Override
	public List<ProductSelection> getDependencies() {
		// Returns a new copy on each call, so callers can change the list without touching this
		// status.
		return m_data != null ? new ArrayList<ProductSelection>(m_data) : Collections.emptyList();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if (hasDependencyData()) {
			sb.append(", code_string=").append(getCodeAsString()).append(", dependencies=")
				.append(getDependencies().toString());
		}
		sb.append(" Exception: " + StringUtils.getExceptionTrace(getException()));
		IStatus[] arrStatusChildren = getChildren();
		if (arrStatusChildren != null) {
			for (IStatus statChild : arrStatusChildren) {
				// Each child is labelled through the same lookup using its own code, so a child
				// with code 1 reads "Missing products in source repositories" even when the
				// parent's code is unknown.
				sb.append(",CHILD: code_string=").append(getCodeAsString(statChild.getCode())).append(" - ")
					.append(statChild.toString())
					.append(" Exception: " + StringUtils.getExceptionTrace(statChild.getException()));
			}
		}

		return sb.toString();
	}

	public String getCodeAsString() {
		return getCodeAsString(getCode());
	}

	/**
	 * Only the three codes below have text; any other code, such as the 65551 used by the target
	 * reload action, yields "Unknown".
	 */
	private String getCodeAsString(int iCode) {
		String message;
		switch (iCode) {
		case 4097:
			message = "Dependent products not selected for install";
			break;
		case 4098:
			message = "Dependent products not selected for uninstall";
			break;
		case 1:
			message = "Missing products in source repositories";
			break;
		default:
			message = "Unknown";
		}
		return message;
	}

}
