/*
 * Caches product classification flags read from an installable unit's properties. The
 * comma-separated "flags" property is split into a set, and membership of four fixed tokens sets
 * four booleans; a non-empty management feature property sets a fifth. Subclasses must call one of
 * the initProperties overloads before the getters are used, because until then every flag reads as
 * the Java default false.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.repository.units.Product;

import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public abstract class AbstractProduct implements Product {
	private static final String PROVISIONING_CONFIGURATION = "ProvisioningConfiguration";
	protected static final String PROP_KEY_FLAGS = "flags";
	private static final String MANAGEMENT_FEATURE1 = "ManagementFeature1";
	private static final String LANGUAGE_PACK_TYPE = "LanguagePackType";
	protected static final String PROVISIONING_DOWNLOAD = "ProvisioningDownload";
	private static final String ALWAYS_SELECTED_TYPE = "AlwaysSelectedType";

	boolean isAlwaysSelectedType;
	boolean isProvisioned;
	boolean isLanguagePack;
	boolean isPlatformManagerComponent;
	boolean isProvisioningConfigurationType;

	/**
	 * Delegates to the map overload with the unit's own property map.
	 */
	protected void initProperties(IInstallableUnit unit) {
		initProperties(unit.getProperties());
	}

	@SuppressWarnings("nls")
	protected void initProperties(Map<String, String> properties) {
		// Tokens are matched exactly, so a flags value of "ProvisioningDownload,LanguagePackType"
		// sets isProvisioned and isLanguagePack and leaves the other two false.
		initFlags(StringUtils.convertCSVtoSet(properties.get(PROP_KEY_FLAGS)));
		isPlatformManagerComponent = StringUtils.isNotNullAndEmpty(properties.get(MANAGEMENT_FEATURE1));
	}

	/**
	 * Each field is overwritten rather than combined, so a second call replaces the earlier
	 * results.
	 */
	protected void initFlags(Set<String> flags) {
		isProvisioned = flags.contains(PROVISIONING_DOWNLOAD);
		isAlwaysSelectedType = flags.contains(ALWAYS_SELECTED_TYPE);
		isLanguagePack = flags.contains(LANGUAGE_PACK_TYPE);
		isProvisioningConfigurationType = flags.contains(PROVISIONING_CONFIGURATION);
	}

	@Override
	public boolean isAlwaysSelectedType() {
		return isAlwaysSelectedType;
	}

	@Override
	public boolean isProvisioningConfigurationType() {
		return isProvisioningConfigurationType;
	}

	@Override
	public boolean isLanguagePack() {
		return isLanguagePack;
	}

	@Override
	public boolean isPlatformManagerComponent() {
		return isPlatformManagerComponent;
	}
}
