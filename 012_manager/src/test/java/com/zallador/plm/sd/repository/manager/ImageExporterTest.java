/*
 * Checks a round trip: the made-up image is imported into a repository, loaded for LNXAMD64 and
 * read through MetadataFileParse and MetadataPropConvert. It is then exported and imported again
 * into a second folder, and that copy must list the same canonical ids and versions.
 */
package com.zallador.plm.sd.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sd.repository.MetadataFileParse;
import com.zallador.plm.sd.repository.MetadataPropConvert;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.internal.LocalRepositories;
import com.zallador.plm.sd.repository.manager.internal.ImageImporter;
import com.zallador.plm.sd.repository.units.Product;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An image exported from an imported repository imports again to the same products; the image
 * properties come from MetadataFileParse (010).
 */
class ImageExporterTest {

	@TempDir
	Path tmp;

	@Test
	void exportedImageImportsToTheSameProducts() throws Exception {
		File image = TestImage.write(tmp.resolve("image.zip").toFile(), true);
		// The image is unpacked into tmp/repo, which LocalRepositories then loads as a product
		// repository for the LNXAMD64 platform.
		new ImageImporter().importImage(image.getPath(), tmp.resolve("repo").toString(), "77");
		ProductRepository source = LocalRepositories.load(tmp.resolve("repo").toFile(), "LNXAMD64");
		List<Product> products = products(source);
		Product wss = products.stream().filter(p -> p.getProductName().equals("WSSplugin")).findFirst().get();

		MetadataFileParse parse = new MetadataFileParse(source);
		assertEquals(Map.of("WSSplugin.prop.iu", "10.5.0.0-12", "CustomInstall.prop.iu", "10.5.0.0-12"), parse.getAllIu());
		// Only the WSS product is converted, so "product" holds just its key; children, props and
		// jars must come back as TestImage wrote them into install.prop.
		Properties props = parse.convertToImageProperty(new ArrayList<>(List.of(wss)), "LNXAMD64");
		assertEquals(TestImage.WSS, props.getProperty("product"));
		assertEquals("WSS-LNXAMD64-Any", props.getProperty(TestImage.WSS + "/children"));
		assertEquals("e2ei/11/.*/.*/CustomInstall", props.getProperty(TestImage.WSS + "/props/requiresRegexp"));
		assertEquals("IS", props.getProperty(TestImage.WSS + "/props/group"));
		assertEquals("wss", props.getProperty(TestImage.WSS + "/jars"));
		// The timestamp is looked up by release folder and build module joined with a comma, and
		// must equal the 1765500000 written under the module's props.
		assertEquals("1765500000", parse.getTimestamp("WSS_10.5.0.0.12," + TestImage.WSS_BM));
		// The canonical form of the build module is product key, then child, then module name: WSS
		// + "/WSS-LNXAMD64-Any/" + WSS_BM.
		assertEquals(Map.of(TestImage.WSS_BM, TestImage.WSS + "/WSS-LNXAMD64-Any/" + TestImage.WSS_BM),
				new MetadataPropConvert(source).getBmCanonicalReperesent(wss, "LNXAMD64"));

		File exported = tmp.resolve("exported.zip").toFile();
		// Exports every product of the loaded repository for LNXAMD64 into a new image zip.
		new ImageExporter().exportImage(source, products, "LNXAMD64", exported.getPath());
		try (ZipFile zip = new ZipFile(exported)) {
			Set<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toSet());
			// The exported image must hold install.prop, the three jars and one build module zip
			// per product, named with the release path split by commas.
			assertTrue(names.containsAll(Set.of("install.prop", "wss.jar", "custominstall.jar", "DistMan.jar",
					"e2ei,11,WIR_10.5.0.0.12," + TestImage.CI_BM + ".zip",
					"e2ei,11,WSS_10.5.0.0.12," + TestImage.WSS_BM + ".zip")), names.toString());
		}
		// the p2 build module is zipped again from its repository folder
		assertTrue(!Files.exists(tmp.resolve("repo/bms/e2ei,11,WSS_10.5.0.0.12," + TestImage.WSS_BM + ".zip")));

		// Importing the exported image into tmp/copy must unpack the p2 module again into its
		// versioned folder, which the last assertion checks.
		new ImageImporter().importImage(exported.getPath(), tmp.resolve("copy").toString(), "77");
		ProductRepository copy = LocalRepositories.load(tmp.resolve("copy").toFile(), "LNXAMD64");
		assertEquals(ids(products), ids(products(copy)));
		assertTrue(Files.exists(tmp.resolve("copy/" + TestImage.WSS_BM + "_10.5.0.0-12/p2/plugins/com.example.wss_1.0.0.jar")));
	}

	/**
	 * Turns each product IU of the repository into a Product through getProductFromIU.
	 */
	private static List<Product> products(ProductRepository repository) {
		List<Product> products = new ArrayList<>();
		repository.listProducts().forEach(iu -> products.add(repository.getProductFromIU(iu)));
		return products;
	}

	/**
	 * A set of "canonicalId version" strings, so the two repositories compare regardless of
	 * product order.
	 */
	private static Set<String> ids(List<Product> products) {
		return products.stream().map(p -> p.getProductCanonicalId() + " " + p.getProductVersion()).collect(Collectors.toSet());
	}
}
