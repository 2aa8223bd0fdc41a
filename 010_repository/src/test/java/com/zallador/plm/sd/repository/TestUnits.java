package com.zallador.plm.sd.repository;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.CollectionResult;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * Product units built with p2's MetadataFactory the way the repository manager writes them, and a
 * local product repository at a folder that offers them (test double of ProductRepository).
 */
final class TestUnits {

	static final String BMV = "WSS_10.5.0.0.12";

	private TestUnits() {
	}

	/** Properties of WSSplugin.prop.iu: one child per platform, the LNXAMD64 one with a p2 build module. */
	static Map<String, String> productProperties() {
		Map<String, String> p = new LinkedHashMap<>();
		p.put("_BMV", BMV);
		p.put("buildName", "WSS");
		p.put("group", "IS");
		p.put("children", "WSS-LNXAMD64-Any,WSS-W64-Any");
		p.put("jars", "wss");
		p.put("comps/wss/jars/props/size", "100");
		p.put("p2_bm_list", "BM_WSSp2-LNXAMD64-core");
		p.put("comps/WSS-LNXAMD64-Any/bms", "BM_WSS-LNXAMD64-core,BM_WSSp2-LNXAMD64-core");
		p.put("comps/WSS-W64-Any/bms", "BM_WSS-W64-core");
		for (String bm : Arrays.asList("BM_WSS-LNXAMD64-core", "BM_WSSp2-LNXAMD64-core", "BM_WSS-W64-core")) {
			String child = bm.contains("W64") ? "WSS-W64-Any" : "WSS-LNXAMD64-Any";
			String key = "comps/" + child + "/bms/" + bm;
			p.put(key + "/props", "compressed_size,expanded_size,timestamp");
			p.put(key + "/compressed_size", "1000");
			p.put(key + "/expanded_size", "3000");
			p.put(key + "/timestamp", "20261212");
		}
		return p;
	}

	static IInstallableUnit unit(String id, String version, Map<String, String> properties, IRequirement... requires) {
		InstallableUnitDescription desc = new InstallableUnitDescription();
		desc.setId(id);
		desc.setVersion(Version.create(version));
		properties.forEach(desc::setProperty);
		desc.setCapabilities(new org.eclipse.equinox.p2.metadata.IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
		desc.setRequirements(requires);
		return MetadataFactory.createInstallableUnit(desc);
	}

	static IRequirement requires(String id, String range) {
		return MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, id, new VersionRange(range), null,
				false, false);
	}

	/**
	 * A local product repository in dir for platform LNXAMD64, whose metadata repository holds units.
	 */
	static ProductRepository localRepository(File dir, List<IInstallableUnit> units) {
		IMetadataRepository metadata = (IMetadataRepository) Proxy.newProxyInstance(TestUnits.class.getClassLoader(),
				new Class<?>[] { IMetadataRepository.class }, (proxy, method, args) -> {
					if (method.getName().equals("query")) {
						return new CollectionResult<>(units).query((IQuery<IInstallableUnit>) args[0], null);
					}
					if (method.getName().equals("hashCode")) {
						return System.identityHashCode(proxy);
					}
					if (method.getName().equals("equals")) {
						return proxy == args[0];
					}
					throw new UnsupportedOperationException(method.getName());
				});
		return (ProductRepository) Proxy.newProxyInstance(TestUnits.class.getClassLoader(),
				new Class<?>[] { ProductRepository.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getFileLocation":
						return dir;
					case "getBmsDir":
						return new File(dir, "bms");
					case "getPlatform":
						return "LNXAMD64";
					case "isLocal":
						return true;
					case "isInstallationRepo":
						return false;
					case "getFeature":
					case "getUnsupportedProducts":
						return Collections.emptySet();
					case "getMetadataRepository":
						return metadata;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
