/*
 * Zips a small tree of three files with ZipTool and extracts it again with different include
 * filters, checking which files come out. Extracted paths are collected relative to the output
 * directory with forward slashes, and each extracted file is checked to be executable exactly when
 * its name ends in .sh.
 */
package com.zallador.plm.sum.client.launcher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipToolTest {

	@TempDir
	Path tmp;

	private String image() throws Exception {
		Path src = tmp.resolve("src");
		for (String name : new String[] { "components/response.json", "components/jvm.zip", "other/run.sh" }) {
			Files.createDirectories(src.resolve(name).getParent());
			Files.writeString(src.resolve(name), name);
		}
		ZipTool zip = new ZipTool();
		// generateFileList must run before zipIt, which zips the files listed there.
		zip.generateFileList(src.toFile(), src.toString());
		String image = tmp.resolve("image.zip").toString();
		zip.zipIt(image, src.toString());
		return image;
	}

	private Set<String> unzip(String image, List<String> include) throws Exception {
		Path out = Files.createTempDirectory(tmp, "out");
		ZipTool.unZipIt(image, out.toString(), include, new FileModificationHelper(null));
		try (Stream<Path> files = Files.walk(out)) {
			// peek checks every extracted file: executable if and only if its name ends with .sh.
			return files.filter(Files::isRegularFile).peek(f -> assertEquals(f.toString().endsWith(".sh"), f.toFile().canExecute()))
					.map(f -> out.relativize(f).toString().replace(File.separatorChar, '/'))
					.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void includeFiltersSelectAllADirectoryOrOneEntry() throws Exception {
		String image = image();
		// An empty filter string and an empty list both extract everything.
		assertEquals(Set.of("components/jvm.zip", "components/response.json", "other/run.sh"), unzip(image, List.of("")));
		assertEquals(Set.of("components/jvm.zip", "components/response.json", "other/run.sh"), unzip(image, List.of()));
		// "components:" with nothing after the colon takes the whole directory;
		// "components:response.json" takes one entry of it.
		assertEquals(Set.of("components/jvm.zip", "components/response.json"), unzip(image, List.of("components:")));
		assertEquals(Set.of("components/response.json"), unzip(image, List.of("components:response.json")));
	}
}
