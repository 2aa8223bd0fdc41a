/*
 * Checks SandboxP2Convertor end to end by running its main method as a separate java process. The
 * conversion test builds a build sandbox under a fixed path, with one product prop file and one
 * build module zip holding a tiny p2 repository. It then writes a repository.properties pointing
 * at them and reads the generated metadata, artifact, index and feature files. The second test
 * checks only the exit code and usage text for the -help argument. After each test, the topmost
 * folder that test created is deleted.
 */
package com.zallador.plm.sd.repository.manager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs SandboxP2Convertor.main in its own JVM on a made-up build sandbox below
 * /var/www/dataserve/p2convtest-junit, which is removed afterwards.
 */
class SandboxP2ConvertorTest {

	/**
	 * Starts with a slash because it is both appended to the root path and passed as -sandboxName.
	 */
	private static final String SANDBOX = "/p2convtest-junit";
	private static final Path ROOT = Path.of("/var/www/dataserve" + SANDBOX);
	private static final String BUILD = "WSS_10.5.0.0.12";
	private static final String BM = "BM_WSS-LNXAMD64-core";

	@TempDir
	Path tmp;
	/** The topmost folder the test creates. */
	private Path created;

	/**
	 * In wrongArgumentPrintsUsage, created stays null, so nothing is deleted.
	 */
	@AfterEach
	void removeSandbox() throws IOException {
		if (created != null) {
			delete(created);
		}
	}

	@Test
	void convertsSandboxToProductRepository() throws Exception {
		created = ROOT;
		// Walks up to the highest missing ancestor so cleanup removes only folders this run made.
		// If /var/www exists but /var/www/dataserve does not, created becomes /var/www/dataserve;
		// if ROOT's parent exists, created stays ROOT.
		while (!Files.exists(created.getParent())) {
			created = created.getParent();
		}
		try {
			Files.createDirectories(ROOT.resolve("state"));
		} catch (IOException e) {
			// abort marks the test as skipped rather than failed on machines without write access.
			Assumptions.abort("needs write access to /var/www: " + e);
		}
		Path build = ROOT.resolve("data/e2ei/11/" + BUILD);
		Files.createDirectories(build.resolve("products"));
		Files.createDirectories(build.resolve("bms"));
		Files.writeString(build.resolve("products/WSSplugin.prop"), "group=IS\nosgiBundlesDir=bundles\n"
				+ "comps/WSS-LNXAMD64-core/buildmodules=" + BM + "\n");
		writeBmZip(build.resolve("bms/" + BM + ".zip").toFile());
		// Key prefix of the product in repository.properties: the build path, the group IS from
		// the prop file and the product name.
		String p = "e2ei/11/" + BUILD + "/IS/WSSplugin";
		Path props = tmp.resolve("repository.properties");
		Files.writeString(props, "dmBuildNo=77\nproduct=" + p + "\n" + p + "/children=WSS-LNXAMD64-core\n" + p
				+ "/jars=wss\n" + p + "/WSS-LNXAMD64-core/children=" + BM + "\n" + p + "/WSS-LNXAMD64-core/" + BM
				+ "/props=size\n" + p + "/WSS-LNXAMD64-core/" + BM + "/props/size=1234\n");

		assertEquals(0, run("-hostname", "localhost", "-sandboxName", SANDBOX, "-repositoryProperties",
				props.toString()));

		Path repo = ROOT.resolve("data/repository");
		String meta = Files.readString(repo.resolve("sagMetadata.xml"));
		assertTrue(meta.contains("type=\"com.zallador.plm.sd.repository.productMetadataRepository\""), meta);
		assertTrue(meta.contains("<unit id=\"WSSplugin.prop.iu\" version=\"10.5.0.0-12\">"), meta);
		// LNXAMD64 is the platform part of the component name WSS-LNXAMD64-core.
		assertTrue(meta.contains("name=\"supportedPlatforms\" value=\"LNXAMD64\""), meta);
		// The feature group comes from the content.xml inside the build module zip and points back
		// to the product unit by id_version.
		assertTrue(meta.contains("<unit id=\"com.example.wss.feature.group\" propIu=\"WSSplugin.prop.iu_10.5.0.0-12\""), meta);
		String arts = Files.readString(repo.resolve("sagProducts.xml"));
		assertTrue(arts.contains("type=\"com.zallador.plm.sd.repository.productArtifactRepository\""), arts);
		assertTrue(arts.contains("id=\"com.example.wss\""), arts);
		// The Java literal expects a backslash before the exclamation mark in the written file.
		assertTrue(Files.readString(repo.resolve("p2.index"))
				.contains("metadata.repository.factory.order=sagMetadata.xml,\\!"));
		assertTrue(Files.exists(repo.resolve(".htaccess")));
		try (JarInputStream jis = new JarInputStream(
				Files.newInputStream(repo.resolve("features/WSSplugin.prop.iu_10.5.0.0-12.jar")))) {
			JarEntry e = jis.getNextJarEntry();
			assertEquals("feature.xml", e.getName());
			String feature = new String(jis.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(feature.contains("id=\"com.example.wss.feature.group\""), feature);
		}
		assertTrue(meta.contains("name=\"p2_bm_list\" value=\"" + BM + "\""), meta);
		// The build module's p2 repository is expected in a folder named <build module>_<unit
		// version>, holding the bundle at the path the artifact mapping rule gives.
		assertTrue(Files.exists(repo.resolve(BM + "_10.5.0.0-12/p2/plugins/com.example.wss_1.0.0.jar")));
	}

	@Test
	void wrongArgumentPrintsUsage() throws Exception {
		assertEquals(255, run("-help"));
		assertTrue(Files.readString(tmp.resolve("out.txt")).contains("Usage 1: java SandboxP2Convertor"));
	}

	/**
	 * Uses the java binary and class path of the test JVM, sends stdout and stderr to out.txt in
	 * tmp, and waits for the exit code without a timeout.
	 */
	private int run(String... args) throws Exception {
		String[] cmd = Stream.concat(Stream.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), SandboxP2Convertor.class.getName()), Stream.of(args))
				.toArray(String[]::new);
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("out.txt").toFile()).start();
		return proc.waitFor();
	}

	/** A build module zip holding a small p2 repository in its folder p2: one feature group and one bundle. */
	private static void writeBmZip(File zip) throws IOException {
		// Shared by content.xml and artifacts.xml as their properties element.
		String props = "<properties size='1'><property name='p2.timestamp' value='1'/></properties>";
		String content = "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='BM' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ props + "<units size='2'>"
				+ "<unit id='com.example.wss.feature.group' version='1.0.0'>"
				+ "<properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='com.example.wss.feature.group' version='1.0.0'/></provides>"
				+ "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='com.example.wss' range='[1.0.0,1.0.0]'/></requires>"
				+ "<touchpoint id='null' version='0.0.0'/></unit>"
				+ "<unit id='com.example.wss' version='1.0.0'>"
				+ "<provides size='1'><provided namespace='osgi.bundle' name='com.example.wss' version='1.0.0'/></provides>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='com.example.wss' version='1.0.0'/></artifacts>"
				+ "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/></unit></units></repository>";
		String artifacts = "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='BM' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
				+ props + "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='com.example.wss' version='1.0.0'/></artifacts></repository>";
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String[] e : new String[][] { { "p2/content.xml", content }, { "p2/artifacts.xml", artifacts },
					{ "p2/plugins/com.example.wss_1.0.0.jar", "not really a jar" } }) {
				zos.putNextEntry(new ZipEntry(e[0]));
				zos.write(e[1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				// Reverse order deletes files before the folders that hold them; failed deletes
				// are ignored.
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
