/*
 * Reads products, platform and release version straight from the image file through
 * ImageProductReader, and checks that an image without install.prop fails in the constructor.
 */
package com.zallador.plm.sd.repository.manager.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.plm.sd.repository.manager.TestImage;
import com.zallador.plm.sd.repository.units.Product;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageProductReaderTest {

	@TempDir
	Path tmp;

	@Test
	void listsProductsPlatformAndVersionOfImage() throws Exception {
		ImageProductReader reader = new ImageProductReader(TestImage.write(tmp.resolve("image.zip").toFile(), true));
		assertEquals(Set.of(TestImage.WSS, TestImage.CI),
				reader.getProducts().stream().map(Product::getProductCanonicalId).collect(Collectors.toSet()));
		assertEquals("LNXAMD64", reader.getImagePlatform());
		// The version is the release 10.5 of the product keys, shortened from 10.5.0.0.12.
		assertEquals("10.5", reader.getImageVersion());
	}

	@Test
	void refusesImageWithoutInstallProp() throws Exception {
		// Passing false leaves install.prop out, so the constructor must throw an IOException with
		// the shown message.
		File image = TestImage.write(tmp.resolve("image.zip").toFile(), false);
		IOException e = assertThrows(IOException.class, () -> new ImageProductReader(image));
		assertTrue(e.getMessage().startsWith("Cannot find install.prop inside image file"), e.getMessage());
	}
}
