/*
 * Runs PropFileParse.main on a small properties file and captures what it prints on System.out.
 * The products are found by walking the children keys from the release down to the groups, and the
 * file has no "product" key. The checks cover the products, one product's jars and its children,
 * each printed on its own line.
 */
package com.zallador.plm.sd.repository.manager.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropFileParseTest {

	@Test
	void mainListsProductsJarsAndChildren(@TempDir Path tmp) throws Exception {
		String p = "e2ei/11/WSS_8.2.5.0.435/DES/WSSplugin";
		Path file = tmp.resolve("dataserve.prop");
		Files.writeString(file, "# made up\n"
				+ "e2ei/11/children=WSS_8.2.5.0.435\n"
				+ "e2ei/11/WSS_8.2.5.0.435/children=DES\n"
				+ "e2ei/11/WSS_8.2.5.0.435/DES/children=WSSplugin,WSSdocs\n"
				+ p + "/jars=wss,wssui\n"
				+ p + "/children=WSS-W64-core\n");
		// System.out is put back in finally, so a failure inside main cannot leave later tests
		// writing into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			PropFileParse.main(new String[] { file.toString() });
		} finally {
			System.setOut(old);
		}
		String log = out.toString();
		// no "product" key: the products come from the builds, groups and their children
		assertTrue(log.contains(p + System.lineSeparator() + "e2ei/11/WSS_8.2.5.0.435/DES/WSSdocs"), log);
		assertTrue(log.contains("wss" + System.lineSeparator() + "wssui"), log);
		assertTrue(log.contains("WSS-W64-core"), log);
	}
}
