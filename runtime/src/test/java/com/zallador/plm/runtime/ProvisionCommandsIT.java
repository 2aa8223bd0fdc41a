/*
 * Checks each provisioning command's log and exit code by starting the built runtime once per
 * command through Runtimes.run. All commands share one static temporary folder. A @BeforeAll step
 * builds a product repository there once: it writes a build sandbox of the three PRODUCTS below
 * /var/www/dataserve, runs SandboxP2Convertor in a separate JVM, copies the converted repository
 * into tmp/repository, adds bms/ and jars/, and deletes the sandbox folders. When the sandbox
 * cannot be created, repo stays null and every test that calls repository() is skipped. help,
 * unknown commands, the missing-parameter case, regenerateRepository, deployFeaturesToProfile and
 * createInstance still run. Most commands work on the shared folder "installation";
 * install/unInstall, regenerate and deploy get folders of their own.
 */
package com.zallador.plm.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zallador.plm.runtime.Runtimes.Run;

/**
 * The provisioning command line (008_app's ProvisionApplication) in the built runtime, started through
 * runtime/provision.sh as the README says, on made-up input: each command's output and exit code.
 * The commands work on a made-up installation folder; the product repository is SandboxP2Convertor's
 * output (run from the runtime's 011_manager.jar on a made-up build sandbox of three products, kept below
 * /var/www only while it runs), plus the build module zips (bms/) and product jars (jars/) a published
 * repository holds.
 */
class ProvisionCommandsIT {

	/**
	 * The Equinox application id passed to the runtime's script for every provisioning command.
	 */
	private static final String APPLICATION = "com.zallador.plm.sd.provision.app.application";
	/**
	 * The process id keeps two test runs on one machine from writing into the same sandbox.
	 */
	private static final String SANDBOX = "/cli-it-" + ProcessHandle.current().pid();
	private static final Path SANDBOX_ROOT = Path.of("/var/www/dataserve" + SANDBOX);
	/** build, product, build name of each product of the made-up sandbox (CustomInstall gives an image its platform) */
	private static final String[][] PRODUCTS = { { "WSS_10.5.0.0.12", "WSSplugin", "WSS" },
			{ "ABC_10.5.0.0.12", "ABCplugin", "ABC" }, { "WIR_10.1.0.0.5", "CustomInstall", "WIR" } };

	@TempDir
	static Path tmp;
	/** The product repository, or null when no sandbox could be written. */
	static Path repo;

	/** The sandbox lives below /var/www only while the convertor runs; its repository is moved to tmp. */
	@BeforeAll
	static void productRepository() throws Exception {
		// Climbs to the highest missing ancestor, so cleanup removes only folders this run
		// creates. If /var/www exists but /var/www/dataserve does not, created becomes
		// /var/www/dataserve.
		Path created = SANDBOX_ROOT;
		while (!Files.exists(created.getParent())) {
			created = created.getParent();
		}
		try {
			Files.createDirectories(SANDBOX_ROOT.resolve("state"));
		} catch (IOException e) {
			// No write access: return without a repository, leaving repo null.
			return;
		}
		try {
			convert();
		} finally {
			try (Stream<Path> s = Files.walk(created)) {
				// Reverse path order deletes children before their parents. Failed deletes are
				// ignored.
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	private static void convert() throws Exception {
		// The product line lists one key per product, comma-separated. The reference check skips
		// the comma before the first, which is e2ei/11/WSS_10.5.0.0.12/IS/WSSplugin.
		StringBuilder props = new StringBuilder("dmBuildNo=77\nproduct=");
		for (String[] p : PRODUCTS) {
			props.append(p == PRODUCTS[0] ? "" : ",").append("e2ei/11/" + p[0] + "/IS/" + p[1]);
		}
		props.append('\n');
		for (String[] p : PRODUCTS) {
			// For WSS this gives BM_WSS-LNXAMD64-core and WSS-LNXAMD64-core.
			String bm = "BM_" + p[2] + "-LNXAMD64-core", comp = p[2] + "-LNXAMD64-core";
			String k = "e2ei/11/" + p[0] + "/IS/" + p[1];
			Path build = Files.createDirectories(SANDBOX_ROOT.resolve("data/e2ei/11/" + p[0] + "/products"));
			// The product's .prop names its group, its bundles folder and the build module of its
			// single component. The zip goes into the sibling bms folder with bundle id
			// com.example.wss.
			Files.writeString(build.resolve(p[1] + ".prop"), "group=IS\nosgiBundlesDir=bundles\ncomps/" + comp + "/buildmodules=" + bm + "\n");
			Files.createDirectories(build.resolveSibling("bms"));
			bmZip(build.resolveSibling("bms/" + bm + ".zip"), "com.example." + p[2].toLowerCase());
			// The product's tree in repository.properties: its jar name, its component, the
			// component's build module, and that module's size and timestamp.
			props.append(k + "/jars=" + p[2].toLowerCase() + "\n" + k + "/children=" + comp + "\n" + k + "/" + comp + "/children=" + bm
					+ "\n" + k + "/" + comp + "/" + bm + "/props=size,timestamp\n" + k + "/" + comp + "/" + bm + "/props/size=1234\n"
					+ k + "/" + comp + "/" + bm + "/props/timestamp=1700000000\n");
		}
		Path properties = Files.writeString(tmp.resolve("repository.properties"), props);
		// A separate JVM from the test's java.home with 011_manager.jar alone on the class path.
		// Its combined output goes to convertor.log, which becomes the failure message when the
		// exit code is not 0.
		Process convertor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Path.of(System.getProperty("runtime.dir"), "plugins", "011_manager.jar").toString(),
				"com.zallador.plm.sd.repository.manager.impl.SandboxP2Convertor", "-hostname", "localhost", "-sandboxName", SANDBOX,
				"-repositoryProperties", properties.toString()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("convertor.log").toFile()).start();
		assertEquals(0, convertor.waitFor(), Files.readString(tmp.resolve("convertor.log")));
		Path from = SANDBOX_ROOT.resolve("data/repository");
		// Files.walk lists a folder before its contents, and Files.copy of a folder creates an
		// empty one, so each target folder exists before its files are copied. The first entry
		// creates tmp/repository itself.
		try (Stream<Path> s = Files.walk(from)) {
			for (Path f : (Iterable<Path>) s::iterator) {
				Files.copy(f, tmp.resolve("repository").resolve(from.relativize(f).toString()));
			}
		}
		// Set only after the convertor succeeded and its output was copied, so a failed conversion
		// also leaves repo null.
		repo = tmp.resolve("repository");
		for (String[] p : PRODUCTS) {
			String bm = "BM_" + p[2] + "-LNXAMD64-core";
			// The module path is flattened with commas, as in
			// e2ei,11,WSS_10.5.0.0.12,BM_WSS-LNXAMD64-core.zip. Each product jar just holds the
			// text "jar".
			Files.copy(SANDBOX_ROOT.resolve("data/e2ei/11/" + p[0] + "/bms/" + bm + ".zip"),
					Files.createDirectories(repo.resolve("bms")).resolve("e2ei,11," + p[0] + "," + bm + ".zip"));
			Files.writeString(Files.createDirectories(repo.resolve("jars")).resolve(p[2].toLowerCase() + ".jar"), "jar");
		}
	}

	@Test
	void helpListsTheCommandsAndTheirParameters() throws Exception {
		Run help = run("help");
		assertEquals(0, help.exit(), help.log());
		assertTrue(help.log().contains("Usage: <command> [arguments]. Commands:"), help.log());
		assertTrue(help.log().contains("\tinstall|-ip <properties file>|--<parameter> <value> ... - Installs products"), help.log());
		assertTrue(help.log().contains("\t\t--srcRepository <source repository URI> - required."), help.log());
		assertTrue(help.log().contains("\t\t--platform <platform id"), help.log());
		// The help must not list modifyInstance.
		assertFalse(help.log().contains("modifyInstance"), help.log());
	}

	@Test
	void unknownCommandPrintsHelp() throws Exception {
		Run unknown = run("nosuchcommand");
		// An unknown command still exits with 0 and falls back to the help text.
		assertEquals(0, unknown.exit(), unknown.log());
		assertTrue(unknown.log().contains("Unknown command: nosuchcommand"), unknown.log());
		assertTrue(unknown.log().contains("Usage: <command> [arguments]. Commands:"), unknown.log());
	}

	@Test
	void installWithoutSourceRepositoryExits13() throws Exception {
		Run install = run("install", "--user", "u", "--password", "p", "--productList", "WSSplugin");
		// Fails on the missing parameter before any repository is touched, so this test needs no
		// sandbox.
		assertEquals(13, install.exit(), install.log());
		assertTrue(install.log().contains("Missing required parameter: srcRepository"), install.log());
	}

	@Test
	void contentURIListsTheProductsOfALocalRepository() throws Exception {
		Run content = run("contentURI", "--uri", repository(), "--user", "u", "--password", "p");
		assertEquals(0, content.exit(), content.log());
		// contentURI lists the platform on a line of its own, then one product|version|... line
		// per product.
		assertTrue(content.log().contains("\nLNXAMD64\n"), content.log());
		assertTrue(content.log().contains("\nWSSplugin|10.5.0.0.12|WSSplugin|"), content.log());
		assertTrue(content.log().contains("\nABCplugin|10.5.0.0.12|ABCplugin|"), content.log());
		assertTrue(content.log().contains("Content listed."), content.log());
	}

	@Test
	void contentURIReadsAPropertiesFileAfterTheOptions() throws Exception {
		Path properties = Files.writeString(tmp.resolve("contentURI.properties"), "uri=" + repository() + "\npassword=p\n");
		// The properties file comes after the options and supplies uri and password; --user is
		// still taken from the command line.
		Run content = run("contentURI", "--user", "u", properties.toString());
		assertEquals(0, content.exit(), content.log());
		assertTrue(content.log().contains("\nWSSplugin|10.5.0.0.12|WSSplugin|"), content.log());
	}

	@Test
	void regenerateRepositoryOfAnInstallationFolder() throws Exception {
		Path folder = installation("regenerated");
		String k = "e2ei/11/WSS_10.5.0.0.12/IS/WSSplugin";
		// A product file shaped like the sandbox keys: the product key, its component, and the
		// component's build module.
		Files.writeString(folder.resolve("install/products/WSSplugin.prop"), "product=" + k + "\n" + k + "/children=WSS-LNXAMD64-core\n"
				+ k + "/WSS-LNXAMD64-core/children=BM_WSS-LNXAMD64-core\n");
		Run regenerate = run("regenerateRepository", "--srcRepository", folder.toUri().toString());
		assertEquals(0, regenerate.exit(), regenerate.log());
		assertTrue(regenerate.log().contains("Repository " + folder.toUri() + " regenerated."), regenerate.log());
		assertTrue(Files.readString(folder.resolve("sagMetadata.xml")).contains("<unit id=\"WSSplugin.prop.iu\" version=\"10.5.0.0-12\">"));
		assertTrue(Files.exists(folder.resolve("install/features/WSSplugin.prop.iu_10.5.0.0-12.jar")));
	}

	@Test
	void mirrorRepositoryOfTwoProductsIntoAnEmptyFolder() throws Exception {
		Path mirror = Files.createDirectories(tmp.resolve("mirror"));
		Run run = run("mirrorRepository", "--srcRepository", repository(), "--user", "u", "--password", "p", "--destRepository",
				mirror.toString(), "--productList", "WSSplugin,ABCplugin");
		assertEquals(0, run.exit(), run.log());
		assertTrue(run.log().contains("\nWSSplugin|10.5.0.0.12|") && run.log().contains("\nABCplugin|10.5.0.0.12|"), run.log());
		// the newest installer product (CustomInstall) always goes along
		assertTrue(run.log().contains("\nCustomInstall|10.1.0.0.5|"), run.log());
		String metadata = Files.readString(mirror.resolve("sagMetadata.xml"));
		assertTrue(metadata.contains("<unit id=\"com.example.wss.feature.group\"") && metadata.contains("<unit id=\"com.example.abc\""), metadata);
		// The mirrored build module is unpacked below a folder named after the module and version,
		// holding the plugin jar from bmZip.
		assertTrue(Files.exists(mirror.resolve("BM_ABC-LNXAMD64-core_10.5.0.0-12/p2/plugins/com.example.abc_1.0.0.jar")));
	}

	@Test
	void exportThenImportGivesTheSameProducts() throws Exception {
		Path image = tmp.resolve("image.zip");
		Run export = run("export", "--srcRepository", repository(), "--image", image.toString());
		assertEquals(0, export.exit(), export.log());
		assertTrue(export.log().contains("Created image :" + image), export.log());
		try (ZipFile zip = new ZipFile(image.toFile())) {
			// The image holds install.prop and each build module zip under its comma-flattened
			// name.
			assertTrue(zip.getEntry("install.prop") != null && zip.getEntry("e2ei,11,ABC_10.5.0.0.12,BM_ABC-LNXAMD64-core.zip") != null);
		}

		Path imported = Files.createDirectories(tmp.resolve("imported"));
		// Importing into an empty folder must report all three products, CustomInstall included,
		// and bring the product jars along.
		Run importRun = run("import", "--destRepository", imported.toString(), "--image", image.toString());
		assertEquals(0, importRun.exit(), importRun.log());
		// 011's log lines reach the logger that 012 hands it
		assertFalse(importRun.log().contains("NoSuchMethodException"), importRun.log());
		for (String product : new String[] { "WSSplugin|10.5.0.0.12", "ABCplugin|10.5.0.0.12", "CustomInstall|10.1.0.0.5" }) {
			assertTrue(importRun.log().contains("\n" + product + "|"), importRun.log());
		}
		assertTrue(Files.exists(imported.resolve("jars/abc.jar")));
	}

	@Test
	void installThenUnInstallAProductFromTheLocalRepository() throws Exception {
		String source = repository();
		// the installation's installer program (the stubs bundle holds its stand-in) and the JVM it runs on
		Path root = installation("installed");
		// The stubs bundle goes in as install/jars/DistMan.jar, and installconfig.prop names the
		// test's JVM with forward slashes.
		Files.copy(Path.of(System.getProperty("runtime.dir"), "plugins", "stubs.jar"), root.resolve("install/jars/DistMan.jar"));
		Files.writeString(Files.createDirectories(root.resolve("install/etc")).resolve("installconfig.prop"),
				"JVMHomeAbs=" + System.getProperty("java.home").replace("\\", "/") + "\n");

		// Uses the folder "installed" instead of the shared one, so the install does not leak into
		// other tests' listings.
		Run install = run(root, APPLICATION, "install", "--srcRepository", source, "--user", "u", "--password", "p", "--productList", "WSSplugin");
		assertEquals(0, install.exit(), install.log());
		assertTrue(install.log().contains("Successfully executed provisioning operation."), install.log());
		assertFalse(install.log().contains("NoSuchMethodException"), install.log());
		// Listing the installation root itself shows what is installed: WSSplugin only.
		Run listed = run(root, APPLICATION, "contentURI", "--uri", root.toUri().toString(), "--user", "u", "--password", "p");
		assertEquals(0, listed.exit(), listed.log());
		assertTrue(listed.log().contains("\nWSSplugin|10.5.0.0.12|") && !listed.log().contains("\nABCplugin|"), listed.log());

		Run uninstall = run(root, APPLICATION, "unInstall", "--productList", "WSSplugin");
		assertEquals(0, uninstall.exit(), uninstall.log());
		assertTrue(uninstall.log().contains("Successfully executed provisioning operation."), uninstall.log());
		Run gone = run(root, APPLICATION, "contentURI", "--uri", root.toUri().toString(), "--user", "u", "--password", "p");
		// After unInstall, the same listing reports no products.
		assertTrue(gone.log().contains("No products in the repository") && !gone.log().contains("\nWSSplugin|"), gone.log());
	}

	@Test
	void deployFeaturesToProfileInstallsTheFeatureIntoTheInstance() throws Exception {
		Path p2 = Runtimes.featureRepository(tmp.resolve("p2repo"));
		Path instance = installation("deploy").resolve("profiles/TEST");
		// The installation root is two levels above profiles/TEST; the director first creates the
		// TEST profile with base.iu.
		Run director = run(instance.getParent().getParent(), "org.eclipse.equinox.p2.director", "-repository", p2.toUri().toString(),
				"-installIU", "base.iu", "-destination", instance.toString(), "-profile", "TEST");
		assertEquals(0, director.exit(), director.log());

		Run deploy = run(instance.getParent().getParent(), APPLICATION, "deployFeaturesToProfile", "--srcRepositoryList",
				p2.toUri().toString(), "--featureList", "demo.feature.group/1.0.0", "--instance", "TEST");
		assertEquals(0, deploy.exit(), deploy.log());
		String profile = Runtimes.latestProfile(instance);
		assertTrue(profile.contains("<unit id='demo.feature.group'"), profile);
	}

	@Test
	void createInstanceGivesTheSessionsAnswer() throws Exception {
		// Exit code 0 even though the command only answers with a message.
		Run create = run("createInstance", "--product", "WSSplugin", "--instance", "inst1");
		assertEquals(0, create.exit(), create.log());
		assertTrue(create.log().contains("Not supported command yet!"), create.log());
	}

	/** The product repository's URI; the test is skipped when no sandbox could be written. */
	private static String repository() {
		// A failed assumption skips the calling test instead of failing it.
		Assumptions.assumeTrue(repo != null, "needs write access to /var/www for SandboxP2Convertor's sandbox");
		return repo.toUri().toString();
	}

	/** A made-up installation folder: what the installer leaves below install/. */
	private static Path installation(String name) throws IOException {
		Path root = tmp.resolve(name);
		// Creates the folders below install/ and keeps existing ones, so the shared "installation"
		// folder can be requested by every test.
		for (String dir : new String[] { "products", "jars", "bms", "logs", "history" }) {
			Files.createDirectories(root.resolve("install").resolve(dir));
		}
		// Written only when absent, so a later call keeps the history earlier commands left.
		if (!Files.exists(root.resolve("install/history/history.txt"))) {
			Files.writeString(root.resolve("install/history/history.txt"), "");
		}
		return root;
	}

	/** A build module zip holding a small p2 repository below p2/: one feature group and its bundle. */
	private static void bmZip(Path zip, String id) throws IOException {
		// A minimal p2 metadata repository with two units: a feature group and the bundle it
		// requires at exactly version 1.0.0.
		String props = "<properties size='1'><property name='p2.timestamp' value='1'/></properties>";
		String content = "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.1.0'?>\n"
				+ "<repository name='BM' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ props + "<units size='2'><unit id='" + id + ".feature.group' version='1.0.0'>"
				+ "<properties size='1'><property name='org.eclipse.equinox.p2.type.group' value='true'/></properties>"
				+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='" + id + ".feature.group' version='1.0.0'/></provides>"
				+ "<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='" + id + "' range='[1.0.0,1.0.0]'/></requires>"
				+ "<touchpoint id='null' version='0.0.0'/></unit><unit id='" + id + "' version='1.0.0'><provides size='2'>"
				+ "<provided namespace='org.eclipse.equinox.p2.iu' name='" + id + "' version='1.0.0'/>"
				+ "<provided namespace='osgi.bundle' name='" + id + "' version='1.0.0'/></provides>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='" + id + "' version='1.0.0'/></artifacts>"
				+ "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/></unit></units></repository>";
		// The artifact mapping puts each osgi.bundle at plugins/<id>_<version>.jar, which matches
		// the zip entry below and the path the mirror test expects.
		String artifacts = "<?xml version='1.0' encoding='UTF-8'?>\n<?artifactRepository version='1.1.0'?>\n"
				+ "<repository name='BM' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>" + props
				+ "<mappings size='1'><rule filter='(&amp; (classifier=osgi.bundle))' output='${repoUrl}/plugins/${id}_${version}.jar'/></mappings>"
				+ "<artifacts size='1'><artifact classifier='osgi.bundle' id='" + id + "' version='1.0.0'/></artifacts></repository>";
		// Resources close in reverse order, so the zip stream writes its central directory before
		// the file stream closes.
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
			for (String[] e : new String[][] { { "p2/content.xml", content }, { "p2/artifacts.xml", artifacts },
					{ "p2/plugins/" + id + "_1.0.0.jar", "not really a jar" } }) {
				zos.putNextEntry(new ZipEntry(e[0]));
				zos.write(e[1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
	}

	/** Runs the command line on the made-up installation folder "installation". */
	private static Run run(String... args) throws Exception {
		// Prepends the provisioning application id to the command's own arguments.
		String[] command = new String[args.length + 1];
		command[0] = APPLICATION;
		System.arraycopy(args, 0, command, 1, args.length);
		return run(installation("installation"), command);
	}

	/**
	 * Runs an application through the script on the installation root: the installer's settings are the
	 * installation directory, its logs folder and its build number variable.
	 */
	private static Run run(Path root, String... args) throws Exception {
		// Settings passed to the runtime: the installation folder as both install directory and
		// root, its install/logs folder, build number 77, matching dmBuildNo in
		// repository.properties, and HTTP port 0.
		return Runtimes.run(tmp, "-Dcom.wm.distman.install.installDir=" + root + " -Dcom.zallador.install.root=" + root
				+ " -Dcom.wm.distman.install.location.logsDir=" + root.resolve("install/logs")
				+ " -Dcom.wm.distman.install.var.distman/install/buildNo=77 -Dorg.osgi.service.http.port=0", args);
	}
}
