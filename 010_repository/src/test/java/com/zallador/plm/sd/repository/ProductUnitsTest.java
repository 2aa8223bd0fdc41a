package com.zallador.plm.sd.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sd.repository.factories.ProductFactory;
import com.zallador.plm.sd.repository.internal.data.BuildModuleInfo;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProductRepositoryUtils and ProductFactory on product units built with p2's MetadataFactory.
 */
class ProductUnitsTest {

	private final IInstallableUnit iu = TestUnits.unit("WSSplugin.prop.iu", "10.5.0.0-12", TestUnits.productProperties());

	@Test
	void listsBuildModulesPerPlatform() throws Exception {
		Set<String> lnx = Collections.singleton("LNXAMD64");
		assertEquals(Set.of("BM_WSS-LNXAMD64-core", "BM_WSSp2-LNXAMD64-core"),
				Set.of(ProductRepositoryUtils.listProductBms(iu, lnx).get("LNXAMD64").split(",")));
		// p2 build modules are not zipped, so they can be left out
		assertEquals(Map.of("LNXAMD64", "BM_WSS-LNXAMD64-core"), ProductRepositoryUtils.listProductBms(iu, lnx, true));
		Exception e = assertThrows(Exception.class,
				() -> ProductRepositoryUtils.listProductBms(iu, Collections.singleton("AIX")));
		assertTrue(e.getMessage().contains("[AIX]"), e.getMessage());
	}

	@Test
	void readsBuildModuleInfo() {
		BuildModuleInfo p2 = ProductRepositoryUtils.getBuildModuleInfo(iu, "BM_WSSp2-LNXAMD64-core");
		assertTrue(p2.isP2BuildModule());
		assertEquals("BM_WSSp2-LNXAMD64-core_10.5.0.0-12", p2.getP2DirName());
		assertEquals(1000, p2.getCompressedSize());
		assertEquals(3000, p2.getSize());
		assertFalse(ProductRepositoryUtils.getBuildModuleInfo(iu, "BM_WSS-W64-core").isP2BuildModule());
		assertThrows(IllegalStateException.class, () -> ProductRepositoryUtils.getBuildModuleInfo(iu, "BM_none"));
	}

	@Test
	void createsProductsForInstallation(@TempDir Path dir) throws Exception {
		// the zipped build module with its comment block, and the folder of the p2 build module
		Files.createDirectories(dir.resolve("bms"));
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				dir.resolve("bms/e2ei,11," + TestUnits.BMV + ",BM_WSS-LNXAMD64-core.zip").toFile()))) {
			zos.putNextEntry(new ZipEntry("___comment_block"));
			zos.write("h1\nh2\nh3\n0755 bin/wss.sh\n".getBytes(StandardCharsets.UTF_8));
		}
		Files.createDirectories(dir.resolve("BM_WSSp2-LNXAMD64-core_10.5.0.0-12/plugins"));
		Files.writeString(dir.resolve("BM_WSSp2-LNXAMD64-core_10.5.0.0-12/plugins/a.jar"), "a");
		ProductRepository repo = TestUnits.localRepository(dir.toFile(), Arrays.asList(iu));

		Product product = ProductFactory.newProduct(iu, "WSS Plugin", "The plugin", "Tools", repo, "LNXAMD64");
		assertEquals("e2ei/11/" + TestUnits.BMV + "/IS/WSSplugin", product.getProductCanonicalId());
		assertEquals(2000 + 100, product.getProductSize());
		String canonical = "name=e2ei/11/" + TestUnits.BMV + "/IS/WSSplugin/WSS-LNXAMD64-Any/";
		Map<String, String> contents = product.getP2ContentsModules();
		assertEquals(canonical + "BM_WSS-LNXAMD64-core\nversion=10.5.0.0.12\ntimestamp=20261212\n0755 bin/wss.sh"
				+ System.lineSeparator(), contents.get("BM_WSS-LNXAMD64-core"));
		assertEquals(canonical + "BM_WSSp2-LNXAMD64-core\nversion=10.5.0.0.12\ntimestamp=20261212\n"
				+ "BM_WSSp2-LNXAMD64-core_10.5.0.0-12/plugins\n0755 BM_WSSp2-LNXAMD64-core_10.5.0.0-12/plugins/a.jar\n",
				contents.get("BM_WSSp2-LNXAMD64-core"));

		Map<String, String> lpProps = TestUnits.productProperties();
		lpProps.put("flags", "LanguagePackType");
		IInstallableUnit lp = TestUnits.unit("WSSpluginDE.prop.iu", "10.5.0.0-12", lpProps);
		assertTrue(ProductFactory.newProduct(lp, null, null, null, repo, null) instanceof ProductLP);
		assertEquals("WSSpluginDE - {MissingResource}", ProductFactory.newProduct(lp, null, null, null, repo, null).getDisplayName());
	}

	@Test
	void missingBuildModuleZipFailsTheInstallProduct(@TempDir Path dir) {
		ProductRepository repo = TestUnits.localRepository(dir.toFile(), Arrays.asList(iu));
		assertThrows(RepositoryException.class, () -> ProductFactory.newProduct(iu, "n", "d", "g", repo, "LNXAMD64"));
		assertFalse(new File(dir.toFile(), "bms").exists());
	}
}
