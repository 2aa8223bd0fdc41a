/*
 * Tests ProvisioningCommonImpl against a small p2 repository held in a CollectionResult. Units are
 * built by iu(): each gets an id capability at its version, and mandatory requirements on other
 * ids at any version. Ids ending in .feature.group get the group property, and a unit may get a
 * filter. The repository holds two versions of product a, a product b and the chain
 * a.feature.group → a.bundle → a.lib. It also holds configure.com.sun.jersey.core with its own
 * library.
 */
package com.zallador.plm.sd.provision.common.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.junit.jupiter.api.Test;

class ProvisioningCommonImplTest {

	private final ProvisioningCommonImpl common = new ProvisioningCommonImpl();

	private static IInstallableUnit iu(String id, String version, String filter, String... requires) {
		InstallableUnitDescription d = new InstallableUnitDescription();
		d.setId(id);
		d.setVersion(Version.create(version));
		d.setCapabilities(new IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
		// Each name in requires becomes a mandatory, single-match requirement on that id over the
		// empty, that is unbounded, version range.
		d.setRequirements(Arrays.stream(requires).map(r -> MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, r,
				VersionRange.emptyRange, null, false, false)).toArray(IRequirement[]::new));
		// Feature groups carry the p2 group type property, as published features do.
		if (id.endsWith(".feature.group")) {
			d.setProperty("org.eclipse.equinox.p2.type.group", "true");
		}
		if (filter != null) {
			d.setFilter(filter);
		}
		return MetadataFactory.createInstallableUnit(d);
	}

	/**
	 * Reduces units to id_version strings so that results can be compared with Set.of literals.
	 */
	private static Set<String> ids(Iterable<IInstallableUnit> units) {
		return StreamSupport.stream(units.spliterator(), false).map(u -> u.getId() + "_" + u.getVersion())
				.collect(Collectors.toSet());
	}

	private final IInstallableUnit productA1 = iu("a.prop.iu", "1.0.0", null, "a.feature.group");
	private final IInstallableUnit productA2 = iu("a.prop.iu", "2.0.0", null, "a.feature.group");
	private final IInstallableUnit productB = iu("b.prop.iu", "1.0.0", null);
	private final IInstallableUnit feature = iu("a.feature.group", "2.0.0", null, "a.bundle", "configure.com.sun.jersey.core");
	private final IInstallableUnit bundle = iu("a.bundle", "2.0.0", null, "a.lib");
	private final IInstallableUnit lib = iu("a.lib", "1.0.0", null);
	private final IInstallableUnit jersey = iu("configure.com.sun.jersey.core", "1.0.0", null, "jersey.lib");
	private final IInstallableUnit jerseyLib = iu("jersey.lib", "1.0.0", null);
	private final IQueryable<IInstallableUnit> repo = new CollectionResult<>(
			List.of(productA1, productA2, productB, feature, bundle, lib, jersey, jerseyLib));

	@Test
	void queryProductsFindsLatestVersionsAndNamesMissingOnes() {
		// The test expects "a" to find a.prop.iu and to keep only 2.0.0 of its two versions.
		// c.prop.iu is absent from the repository, so it comes back as missing.
		Map.Entry<Set<IInstallableUnit>, Set<String>> found = common.queryProducts(repo, List.of("a", "c.prop.iu"), null);

		assertEquals(Set.of("a.prop.iu_2.0.0"), ids(found.getKey()));
		assertEquals(Set.of("c.prop.iu"), found.getValue());
	}

	@Test
	void collectRequiredIusFollowsRequirementsButNotJersey() {
		// From product a 2.0.0, the expected closure follows requirement chains through feature,
		// bundle and lib. The feature's requirement on configure.com.sun.jersey.core is not
		// followed, so neither that unit nor jersey.lib is expected.
		Set<String> required = ids(common.collectRequiredIus(repo, List.of(productA2), null));

		assertEquals(Set.of("a.prop.iu_2.0.0", "a.feature.group_2.0.0", "a.bundle_2.0.0", "a.lib_1.0.0"), required);
	}

	@Test
	void checkInstalledDropsInstalledAndNotInstallableUnits() {
		// The test expects a unit with this filter to be dropped as not installable.
		IInstallableUnit notInstallable = iu("b.feature.group", "1.0.0", "(org.eclipse.update.install.features=true)");

		// lib is already in the installed queryable, so of bundle, lib and the filtered unit only
		// bundle remains to install.
		Set<IInstallableUnit> toInstall = common.checkInstalled(new CollectionResult<>(List.of(lib)),
				Set.of(bundle, lib, notInstallable), null);

		assertEquals(Set.of(bundle), toInstall);
	}
}
