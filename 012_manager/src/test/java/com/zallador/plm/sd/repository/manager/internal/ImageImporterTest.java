/*
 * Imports the made-up image and checks both the files written and what the loaded repository
 * reports: build modules per platform, p2 module info and product contents. A second test merges
 * the image's install.prop into one already in the target folder.
 */
package com.zallador.plm.sd.repository.manager.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.factories.ProductFactory;
import com.zallador.plm.sd.repository.internal.LocalRepositories;
import com.zallador.plm.sd.repository.internal.data.BuildModuleInfo;
import com.zallador.plm.sd.repository.manager.TestImage;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ImageImporter turns a made-up install image into a product repository, which the product
 * repository code (010) then loads and reads: products, build modules per platform, contents.
 */
class ImageImporterTest {

	private static final String WSS_DIR = TestImage.WSS_BM + "_10.5.0.0-12";

	@TempDir
	Path tmp;

	@Test
	void importsImageIntoProductRepository() throws Exception {
		File image = TestImage.write(tmp.resolve("image.zip").toFile(), true);
		Path repo = tmp.resolve("repo");
		ImageImporter importer = new ImageImporter();
		importer.importImage(image.getPath(), repo.toString(), "77");

		// The platform is read from the image, here from the LNXAMD64 in its child and module
		// names.
		assertEquals("LNXAMD64", importer.getImagePlatform());
		String meta = Files.readString(repo.resolve("sagMetadata.xml"));
		assertTrue(meta.contains("<unit id=\"WSSplugin.prop.iu\" version=\"10.5.0.0-12\">"), meta);
		assertTrue(meta.contains("<unit id=\"com.example.wss.feature.group\" propIu=\"WSSplugin.prop.iu_10.5.0.0-12\""), meta);
		assertTrue(meta.contains("<property name=\"release\" value=\"10.5\"/>"), meta);
		assertTrue(Files.readString(repo.resolve("sagProducts.xml")).contains("id=\"com.example.wss\""));
		// p2.index must name sagMetadata.xml first among the metadata factories, so the product
		// factory is picked when the folder is loaded.
		assertTrue(Files.readString(repo.resolve("p2.index")).contains("metadata.repository.factory.order=sagMetadata.xml,\\!"));
		// The jars and the plain module zip are copied, and the p2 module is unpacked rather than
		// kept as a zip.
		for (String file : new String[] { "jars/wss.jar", "jars/custominstall.jar", "jars/DistMan.jar",
				"features/WSSplugin.prop.iu_10.5.0.0-12.jar", WSS_DIR + "/p2/plugins/com.example.wss_1.0.0.jar",
				"bms/e2ei,11,WIR_10.5.0.0.12," + TestImage.CI_BM + ".zip" }) {
			assertTrue(Files.exists(repo.resolve(file)), file);
		}

		ProductRepository loaded = LocalRepositories.load(repo.toFile(), "LNXAMD64");
		IInstallableUnit wss = unit(loaded, "WSSplugin.prop.iu");
		IInstallableUnit ci = unit(loaded, "CustomInstall.prop.iu");
		Set<String> lnx = Set.of("LNXAMD64");
		// Maps each asked platform to that product's build module; AIX has no module in the image,
		// so asking for it throws.
		assertEquals(Map.of("LNXAMD64", TestImage.WSS_BM), ProductRepositoryUtils.listProductBms(wss, lnx));
		assertEquals(Map.of("LNXAMD64", TestImage.CI_BM), ProductRepositoryUtils.listProductBms(ci, lnx, true));
		assertThrows(Exception.class, () -> ProductRepositoryUtils.listProductBms(wss, Set.of("AIX")));
		BuildModuleInfo p2 = ProductRepositoryUtils.getBuildModuleInfo(wss, TestImage.WSS_BM);
		assertTrue(p2.isP2BuildModule());
		assertEquals(WSS_DIR, p2.getP2DirName());

		Product product = ProductFactory.newProduct(wss, "WSS Plugin", "d", "g", loaded, "LNXAMD64");
		assertEquals(TestImage.WSS, product.getProductCanonicalId());
		// For the p2 module, each contents line carries the unpack folder as a prefix to the path
		// in the comment block.
		assertTrue(product.getP2ContentsModules().get(TestImage.WSS_BM)
				.contains("0755 " + WSS_DIR + "/p2/plugins/com.example.wss_1.0.0.jar"));
		Product installer = ProductFactory.newProduct(ci, "CI", "d", "g", loaded, "LNXAMD64");
		// The plain module's contents keep the paths of its comment block as they are.
		assertTrue(installer.getP2ContentsModules().get(TestImage.CI_BM).contains("0755 bin/ci.sh"));
		// a build module zip that is gone fails the product for installation
		Files.delete(repo.resolve("bms/e2ei,11,WIR_10.5.0.0.12," + TestImage.CI_BM + ".zip"));
		// The loaded repository still lists CI, but making its Product now fails with
		// RepositoryException.
		assertThrows(RepositoryException.class, () -> ProductFactory.newProduct(ci, "CI", "d", "g", loaded, "LNXAMD64"));
	}

	@Test
	void mergesBothProductsIntoAnExistingInstallPropOnce() throws Exception {
		File image = TestImage.write(tmp.resolve("image.zip").toFile(), true);
		Path repo = Files.createDirectories(tmp.resolve("repo"));
		Files.writeString(repo.resolve("install.prop"), TestImage.CI + "/children=CustomInstall-LNXAMD64-Export\n");
		new ImageImporter().importImage(image.getPath(), repo.toString(), "77");

		Properties merged = new Properties();
		try (InputStream in = Files.newInputStream(repo.resolve("install.prop"))) {
			merged.load(in);
		}
		// The image's child comes first and the existing one after it, each appearing once.
		assertEquals("CustomInstall-LNXAMD64-Any,CustomInstall-LNXAMD64-Export", merged.getProperty(TestImage.CI + "/children"));
	}

	/**
	 * Returns the first product IU with the given id, and throws NoSuchElementException when there
	 * is none.
	 */
	private static IInstallableUnit unit(ProductRepository repository, String id) {
		return repository.listProducts().query(QueryUtil.createIUQuery(id), null).iterator().next();
	}
}
