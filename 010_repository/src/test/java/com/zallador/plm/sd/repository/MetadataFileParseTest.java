package com.zallador.plm.sd.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.plm.sd.repository.factories.ProductFactory;
import com.zallador.plm.sd.repository.units.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MetadataFileParse and MetadataPropConvert on a made-up sagMetadata.xml.
 */
class MetadataFileParseTest {

	private static final String WSS = "e2ei/11/" + TestUnits.BMV + "/IS/WSSplugin";

	@Test
	void convertsProductMetadataToImageProperties(@TempDir Path dir) throws Exception {
		Map<String, String> props = TestUnits.productProperties();
		IInstallableUnit wss = TestUnits.unit("WSSplugin.prop.iu", "10.5.0.0-12", props,
				TestUnits.requires("Other.prop.iu", "[1.0.0,2.0.0)"));
		IInstallableUnit other = TestUnits.unit("Other.prop.iu", "1.1.0", Collections.emptyMap());
		Files.writeString(dir.resolve("sagMetadata.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='Test' type='com.zallador.plm.sd.repository.productMetadataRepository' version='1.0.0'>\n"
				+ "<units size='3'>\n"
				+ "<unit id='com.example.wss' version='1.0.0' propIu='WSSplugin.prop.iu_10.5.0.0-12'>"
				+ "<properties size='1'><property name='group' value='bundle'/></properties></unit>\n"
				+ "<unit id='WSSplugin.prop.iu' version='10.5.0.0-12'><properties size='" + props.size() + "'>"
				+ props.entrySet().stream().map(e -> "<property name='" + e.getKey() + "' value='" + e.getValue() + "'/>")
						.collect(Collectors.joining("\n"))
				+ "</properties></unit>\n"
				+ "<unit id='Other.prop.iu' version='1.1.0'><properties size='0'></properties></unit>\n"
				+ "</units></repository>\n");
		ProductRepository repo = TestUnits.localRepository(dir.toFile(), Arrays.asList(wss, other));
		Product product = ProductFactory.newProduct(wss, "WSS Plugin", "d", "g", repo, null);

		MetadataFileParse parse = new MetadataFileParse(repo);
		assertEquals(Map.of("WSSplugin.prop.iu", "10.5.0.0-12", "Other.prop.iu", "1.1.0"), parse.getAllIu());
		Properties image = parse.convertToImageProperty(Arrays.asList(product), "LNXAMD64");
		assertEquals(WSS, image.getProperty("product"));
		assertEquals("WSS-LNXAMD64-Any", image.getProperty(WSS + "/children"));
		assertEquals("20261212", image.getProperty(WSS + "/WSS-LNXAMD64-Any/BM_WSS-LNXAMD64-core/props/timestamp"));
		assertEquals("e2ei/11/.*/.*/Other", image.getProperty(WSS + "/props/requiresRegexp"));
		assertEquals("IS", image.getProperty(WSS + "/props/group"));
		assertEquals("wss", image.getProperty(WSS + "/jars"));
		assertEquals("20261212", parse.getTimestamp(TestUnits.BMV + ",BM_WSSp2-LNXAMD64-core"));

		MetadataPropConvert convert = new MetadataPropConvert(repo);
		assertEquals(Map.of("BM_WSS-W64-core", WSS + "/WSS-W64-Any/BM_WSS-W64-core"),
				convert.getBmCanonicalReperesent(product, "W64"));
		assertEquals(Arrays.asList("BM_WSS-LNXAMD64-core", "BM_WSSp2-LNXAMD64-core"),
				Arrays.asList(convert.getBmCanonicalReperesent(product, "LNXAMD64").keySet().toArray()));
		Product otherProduct = ProductFactory.newProduct(
				TestUnits.unit("Missing.prop.iu", "1.0.0", Collections.emptyMap()), "m", "d", "g", repo, null);
		assertThrows(RepositoryException.class, () -> convert.getBmCanonicalReperesent(otherProduct, "W64"));
	}
}
