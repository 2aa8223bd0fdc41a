package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.repository.units.Feature;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * A feature unit of a product repository; the target products are the comma separated ids given
 * with the product's installable feature line.
 */
public class FeatureImpl implements Feature {

	private final IInstallableUnit unit;
	private final Set<String> targetProducts;

	public FeatureImpl(IInstallableUnit unit) {
		this.unit = unit;
		// No target products means an empty set, never null.
		this.targetProducts = new HashSet<>();
	}

	public FeatureImpl(IInstallableUnit unit, String targetProducts) {
		this.unit = unit;
		this.targetProducts = StringUtils.convertCSVtoSet(targetProducts);
	}

	@Override
	public String getId() {
		return unit.getId();
	}

	@Override
	public String getVersion() {
		// The text of the p2 Version.
		return unit.getVersion().toString();
	}

	@Override
	public IInstallableUnit getUnit() {
		return unit;
	}

	@Override
	public Set<String> getTargetProducts() {
		// The field is returned without copying.
		return targetProducts;
	}
}
