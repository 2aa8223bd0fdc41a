/*
 * Builds the made-up install image shared by the importer, exporter and reader tests. write
 * gathers the entries in memory and stores each one uncompressed. The entries are install.prop,
 * which is optional, three manifest-only jars and two build module zips. install.prop is written
 * by product() with the same key layout for both products. One module is a plain file tree; the
 * other holds a p2 repository whose artifact mapping points at its single plugin jar.
 */
package com.zallador.plm.sd.repository.manager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a small made-up install image: install.prop with two products of one release (the
 * installer's CustomInstall and the WSS plug-in, which requires it), their jars, DistMan.jar and
 * one build module zip per product; WSS's build module is a p2 repository (one feature, one bundle).
 */
public final class TestImage {

	/**
	 * Product keys in the form vendor/major/release folder/group/product name; CI and WSS share
	 * the release 10.5.0.0.12 but differ in the folder prefix and group.
	 */
	public static final String CI = "e2ei/11/WIR_10.5.0.0.12/Platform/CustomInstall";
	public static final String WSS = "e2ei/11/WSS_10.5.0.0.12/IS/WSSplugin";
	/**
	 * Build module names; each appears as the child of its product's platform child and in its
	 * module zip's name and comment block.
	 */
	public static final String CI_BM = "BM_CustomInstall-LNXAMD64-core";
	public static final String WSS_BM = "BM_WSS-LNXAMD64-core";

	private TestImage() {
	}

	/** Writes the image; without install.prop when withInstallProp is false. */
	public static File write(File image, boolean withInstallProp) throws IOException {
		// A LinkedHashMap keeps the entries in insertion order, so install.prop comes first in the
		// zip when it is written.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		if (withInstallProp) {
			// ISO 8859-1 is the encoding Properties.load(InputStream) reads.
			entries.put("install.prop", installProp().getBytes(StandardCharsets.ISO_8859_1));
		}
		entries.put("custominstall.jar", jar("1.0.0"));
		entries.put("wss.jar", jar("2.0.0"));
		entries.put("DistMan.jar", jar("10.5.0"));
		// The CI module is a plain build module: one script and a comment block giving its header
		// and the file mode of that script.
		entries.put("e2ei,11,WIR_10.5.0.0.12," + CI_BM + ".zip",
				zip("bin/ci.sh", "echo ci", "___comment_block", header(CI_BM) + "0755 bin/ci.sh\n"));
		entries.put("e2ei,11,WSS_10.5.0.0.12," + WSS_BM + ".zip", p2Module());
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(image))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				// stored with sizes and CRC in the local header, as the installer's image reader (Zip64File) needs
				ZipEntry entry = new ZipEntry(e.getKey());
				// ZipOutputStream needs size and CRC set before putNextEntry for a STORED entry,
				// and throws a ZipException without them.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(e.getValue().length);
				CRC32 crc = new CRC32();
				crc.update(e.getValue());
				entry.setCrc(crc.getValue());
				zos.putNextEntry(entry);
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return image;
	}

	private static String installProp() {
		// The "product" key lists both products, comma-separated, ahead of their own keys.
		StringBuilder sb = new StringBuilder("product=" + CI + "," + WSS + "\n");
		product(sb, CI, "custominstall", "1.0.0", "CustomInstall-LNXAMD64-Any", CI_BM, "Platform", "");
		product(sb, WSS, "wss", "2.0.0", "WSS-LNXAMD64-Any", WSS_BM, "IS", "e2ei/11/.*/.*/CustomInstall");
		return sb.toString();
	}

	/**
	 * Appends one product's keys. Each list key, such as /jars, /props or /children, names the
	 * entries that follow it. For WSS the deepest key is WSS +
	 * "/WSS-LNXAMD64-Any/BM_WSS-LNXAMD64-core/props/timestamp=1765500000".
	 */
	private static void product(StringBuilder sb, String key, String jar, String jarVersion, String child, String bm,
			String group, String requires) {
		sb.append(key).append("/jars=").append(jar).append('\n');
		sb.append(key).append("/jars/").append(jar).append("/props=jar_version\n");
		sb.append(key).append("/jars/").append(jar).append("/props/jar_version=").append(jarVersion).append('\n');
		sb.append(key).append("/props=group,requiresRegexp\n");
		sb.append(key).append("/props/group=").append(group).append('\n');
		sb.append(key).append("/props/requiresRegexp=").append(requires).append('\n');
		sb.append(key).append("/children=").append(child).append('\n');
		sb.append(key).append('/').append(child).append("/children=").append(bm).append('\n');
		// The module's sizes and timestamp sit under product/child/module, so a reader must follow
		// both children levels to reach them.
		String bmKey = key + '/' + child + '/' + bm + "/props";
		sb.append(bmKey).append("=compressed_size,expanded_size,timestamp\n");
		sb.append(bmKey).append("/compressed_size=1000\n");
		sb.append(bmKey).append("/expanded_size=3000\n");
		sb.append(bmKey).append("/timestamp=1765500000\n");
	}

	/**
	 * A jar with only a manifest whose Implementation-Version carries the given version.
	 */
	private static byte[] jar(String version) throws IOException {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JarOutputStream writes the manifest entry when constructed, so closing it at once leaves
		// a complete jar with no other entries.
		new JarOutputStream(out, mf).close();
		return out.toByteArray();
	}

	/** A build module zip holding a small p2 repository in its folder p2: one feature group and one bundle. */
	private static byte[] p2Module() throws IOException {
		// The same one-property block serves both repository files.
		String props = "<properties size='1'><property name='p2.timestamp' value='1'/></properties>";
		// content.xml has two units. The feature group requires the bundle at exactly 1.0.0, and
		// the bundle names its osgi.bundle artifact.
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
		// The mapping rule turns the bundle artifact into
		// ${repoUrl}/plugins/com.example.wss_1.0.0.jar, the path of the plugin entry zipped below.
		String artifacts = "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='BM' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
				+ props + "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='com.example.wss' version='1.0.0'/></artifacts></repository>";
		// The comment block lists the header and then one "mode path" line per file in the module.
		return zip("p2/content.xml", content, "p2/artifacts.xml", artifacts, "p2/plugins/com.example.wss_1.0.0.jar", "a bundle",
				"___comment_block", header(WSS_BM) + "0755 p2/content.xml\n0755 p2/artifacts.xml\n0755 p2/plugins/com.example.wss_1.0.0.jar\n");
	}

	/** The three header lines of a build module's comment block. */
	private static String header(String module) {
		// MODULE, VERSION and DATE lines; VERSION 12 and DATE 1765500000 are the same for both
		// modules.
		return "MODULE: " + module + "\nVERSION: 12\nDATE: 1765500000\n";
	}

	/**
	 * Takes an even number of arguments, alternating entry name and UTF-8 text. Unlike the outer
	 * image, these entries use the default compression.
	 */
	private static byte[] zip(String... nameAndText) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (int i = 0; i < nameAndText.length; i += 2) {
				zos.putNextEntry(new ZipEntry(nameAndText[i]));
				zos.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return out.toByteArray();
	}
}
