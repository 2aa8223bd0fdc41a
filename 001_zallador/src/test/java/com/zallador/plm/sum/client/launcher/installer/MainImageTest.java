package com.zallador.plm.sum.client.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zallador.platform.sum.UpdateServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update manager GUI ({@link MainImage}) in this JVM, driven through its buttons (needs a display, e.g.
 * Xvfb). The sumHome holds bin/UpdateManagerGUI.sh in the launcher component's form; its jvm/jre/bin/java is
 * the child's stand-in: it records its arguments, reports the end of its work in logs/launcher.log, asks for
 * the launcher window back (UpdateManager/store/showLauncher) and, once Home is back, exits with the
 * return-to-home code; an update check (no -guiMessage) finds no update.
 */
@TestMethodOrder(OrderAnnotation.class)
class MainImageTest {

	/**
	 * Must match the credentials the UpdateServer is built with below.
	 */
	private static final String USER = "Administrator";
	private static final String PASSWORD = "manage";

	/**
	 * Static and shared: the ordered tests build on each other's state in home and on the server.
	 */
	@TempDir
	static Path work;
	static Path home;
	static UpdateServer server;

	@BeforeAll
	static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// MainImage runs in this JVM, so os.arch is set here rather than passed as -D.
		if (System.getProperty("os.arch").startsWith("aarch") || System.getProperty("os.arch").startsWith("arm")) {
			System.setProperty("os.arch", "x86");
		}
		home = work.resolve("sum");
		Files.createDirectories(home.resolve("UpdateManager/conf"));
		script(home.resolve("bin/UpdateManagerGUI.sh"), "dir=$(cd \"$(dirname \"$0\")\" && pwd)\n"
				+ "exec \"$dir/../jvm/jre/bin/java\" -jar \"$dir/SUMlauncher.jar\" -sumHome \"$dir/..\" \"$@\"");
		script(home.resolve("jvm/jre/bin/java"), "home=$(cd \"$(dirname \"$0\")/../../..\" && pwd)\n"
				+ "printf '%s\\n' \"$@\" > \"$home/child.args\"\n"
				+ "while [ $# -gt 0 ]; do [ \"$1\" = -guiMessage ] && msg=\"$2\"; shift; done\n"
				+ "[ -n \"$msg\" ] || exit 18\n"
				+ "mkdir -p \"$home/UpdateManager/store\"\n"
				+ "echo \"2026/01/01 00:00:00  INFO    | $msg\" >> \"$home/logs/launcher.log\"\n"
				+ "touch \"$home/UpdateManager/store/showLauncher\"\n"
				// the launcher takes the marker away when it shows Home again
				+ "i=0; while [ -e \"$home/UpdateManager/store/showLauncher\" ] && [ $i -lt 300 ]; do sleep 0.2; i=$((i+1)); done\n"
				+ "exit 65");
		Path keyStore = UpdateServer.createKeyStore(work.resolve("keystore.p12"));
		// on 443: the GUI hands the children the login server as -server <host>:<repo>, without a port
		server = new UpdateServer(Files.createDirectories(work.resolve("components")), keyStore, 443, USER, PASSWORD);
		// the stand-in's self-signed certificate is trusted as the JVM's default trust store
		System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.KEYSTORE_PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("launcher.install.dir", home.toString());
		// Home counts as shown once "Work with fixes" can be found.
		MainImage.main(new String[] {"-sumHome", home.toString()});
		waitFor(() -> button("Work with fixes") != null);
	}

	@AfterAll
	static void stop() {
		if (server != null) {
			server.close();
		}
	}

	@Test
	@Order(1)
	void uninstallRunsTheChildOnTheProgressPanelAndReturnsHome() throws Exception {
		click("Work with fixes", "Uninstall Fixes");
		click("Uninstall Fixes", null);
		waitFor(() -> "AwesomeProgressPanel".equals(current()));

		waitFor(() -> Files.exists(home.resolve("child.args")));
		waitFor(() -> "AwesomeWelcomePanel".equals(current()) && MainImage.mainFrame.isVisible());
		List<String> args = Files.readAllLines(home.resolve("child.args"));
		// Only the first six arguments are fixed; "bin/.." stays as the script passes it.
		assertEquals(List.of("-jar", home.resolve("bin/SUMlauncher.jar").toString(), "-sumHome", home.resolve("bin/..").toString(),
				"-sum", "-withoutUI"), args.subList(0, 6));
		assertTrue(args.get(args.indexOf("-guiMessage") + 1).startsWith("[GUI > update from server done]"));
		assertEquals("true", args.get(args.indexOf("-checkForOldTemps") + 1));
	}

	@Test
	@Order(2)
	void collectLogsZipsTheLogs() throws Exception {
		click("hamburgerButton", "Collect logs");
		click("Collect logs", null);
		// OK turns enabled once the collection has finished.
		waitFor(() -> button("OK") != null && button("OK").isEnabled());
		Path zip;
		try (Stream<Path> files = Files.list(home)) {
			// The zip lands in the sumHome under a diag_logs_ name; orElseThrow fails the test
			// when none is there.
			zip = files.filter(p -> p.getFileName().toString().matches("diag_logs_.*\\.zip")).findFirst().orElseThrow();
		}
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			List<String> names = Collections.list(zf.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
			assertTrue(names.contains("launcher_logs.zip"), names.toString());
		}
		click("OK", null);
	}

	@Test
	@Order(3)
	void connectivityApplyLogsInAgainstTheServer() throws Exception {
		// the servers are settings of the developer dialog (Ctrl+Alt+Shift+F6 on Home)
		JComponent welcome = find(c -> c.getClass().getSimpleName().equals("AwesomeWelcomePanel"));
		// invokeLater, not invokeAndWait: the developer dialog is modal and would hold this thread
		// until it closes.
		SwingUtilities.invokeLater(() -> welcome.getActionMap().get("VK_F6").actionPerformed(null));
		// The four fields in layout order: 0 and 1 give -server <host>:<repo>, 2 gives -sumServer,
		// as the last test checks.
		waitFor(() -> texts().size() == 4);
		List<JTextComponent> dev = texts();
		setText(dev.get(0), "127.0.0.1");
		setText(dev.get(2), server.getAddress());
		// the fields' editing keys (laf.xml): Delete, End, Backspace, Ctrl+A
		JTextComponent repo = dev.get(1);
		// Caret at 0, Delete drops "x", End and Backspace drop "y", and Ctrl+A selects what is
		// left, "prodRepo".
		setText(repo, "xprodRepoy");
		SwingUtilities.invokeAndWait(() -> repo.setCaretPosition(0));
		press(repo, KeyEvent.VK_DELETE, 0);
		press(repo, KeyEvent.VK_END, 0);
		press(repo, KeyEvent.VK_BACK_SPACE, 0);
		press(repo, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
		assertEquals("prodRepo", repo.getSelectedText());
		click("OK", null);

		click("hamburgerButton", "Connectivity");
		click("Connectivity", "Apply");
		List<JTextComponent> fields = texts();
		setText(fields.get(0), USER);
		// A wrong password first: no successful connection, and OK leads back to the connection
		// details panel.
		setText(fields.get(1), "wrong");
		click("Apply", null);
		waitFor(() -> button("OK") != null && button("OK").isEnabled());
		assertFalse(Utils.getParams().hasSuccessfulConnection());
		click("OK", null);
		assertEquals("AwesomeConnectionDetailsPanel", current());

		// Field 1 is the password field.
		setText(texts().get(1), PASSWORD);
		click("Apply", null);
		waitFor(() -> button("OK") != null && button("OK").isEnabled());
		// "successful" needs the login and the ping of the update server
		assertTrue(label("Successful connection to 127.0.0.1"));
		assertTrue(label("Configuration is saved successfully"));
		click("OK", null);
		waitFor(() -> "AwesomeWelcomePanel".equals(current()));
		// The successful connection is also saved to launcher.cnf.
		assertTrue(Files.readString(home.resolve("UpdateManager/conf/launcher.cnf")).contains("successfulConnection=true"));
		// Home shows the connection the code has read
		assertTrue(label("Online") && button("Create image").isEnabled());
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /services/auth") && r.contains("\"" + USER + "\"")));
	}

	@Test
	@Order(4)
	void createImageWithProductFixesRunsTheChildWithTheServers() throws Exception {
		Path image = work.resolve("image.zip");
		click("Create image", "Next");
		setText(texts().get(0), image.toString());
		JComboBox<?> platforms = (JComboBox<?>) find(c -> c instanceof JComboBox);
		AbstractButton fixes = button("Add product fixes");
		SwingUtilities.invokeAndWait(() -> {
			platforms.setSelectedIndex(Utils.getIndexOfPlatform("LNXAMD64"));
			fixes.setSelected(true);
		});
		click("Next", null);

		// Each child run overwrites child.args, so once Home is back it holds this run's
		// arguments.
		waitFor(() -> "AwesomeWelcomePanel".equals(current()) && MainImage.mainFrame.isVisible());
		String args = String.join(" ", Files.readAllLines(home.resolve("child.args")));
		// Spaces on both sides make the match cover whole arguments.
		assertTrue(args.contains(" -createImage " + image + " -imagePlatform LNXAMD64 -sumServer 127.0.0.1:443 -server 127.0.0.1:prodRepo "), args);
	}

	private static void script(Path file, String body) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		file.toFile().setExecutable(true);
	}

	/** The simple class name of the panel on show. */
	private static String current() {
		JComponent panel = find(c -> c instanceof com.zallador.plm.sum.client.launcher.installer.panels.AwesomeAbstractPanel);
		return panel == null ? null : panel.getClass().getSimpleName();
	}

	/**
	 * Clicks a button (by text or name). When next is given, dismisses dialogs (OK) until next shows, and
	 * clicks again when it does not (the menu button toggles its menu).
	 */
	private static void click(String text, String next) throws Exception {
		// Up to 5 clicks, for when a click only toggles the menu.
		for (int attempt = 0; attempt < 5; attempt++) {
			waitFor(() -> button(text) != null);
			AbstractButton b = button(text);
			SwingUtilities.invokeLater(b::doClick);
			// a modal dialog that the click opens runs its own event loop, so this returns once the click is handled
			SwingUtilities.invokeAndWait(() -> { });
			// Up to 50 × 100 ms = 5 s per click for next to show, clicking OK on any dialog in the
			// way.
			for (int i = 0; next != null && i < 50 && button(next) == null; i++) {
				AbstractButton ok = button("OK");
				if (ok != null) {
					SwingUtilities.invokeLater(ok::doClick);
				}
				Thread.sleep(100);
			}
			if (next == null || button(next) != null) {
				return;
			}
		}
		throw new AssertionError(next + " does not show");
	}

	private static AbstractButton button(String text) {
		// Buttons without text, like hamburgerButton, are found by component name.
		return (AbstractButton) find(c -> c instanceof AbstractButton && (text.equals(((AbstractButton) c).getText()) || text.equals(c.getName())));
	}

	private static boolean label(String text) {
		return find(c -> c instanceof JLabel && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(text)) != null;
	}

	/** The input fields of the front window (a dialog when one is open), in layout order. */
	private static List<JTextComponent> texts() {
		List<Component> all = new ArrayList<>();
		// The last showing dialog in Window.getWindows() order wins; with none, the main frame.
		Window front = MainImage.mainFrame;
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof java.awt.Dialog) {
				front = w;
			}
		}
		collect(front, all);
		return all.stream().filter(c -> c instanceof HintTextField || c instanceof HintPasswordField)
				.map(c -> (JTextComponent) c).collect(Collectors.toList());
	}

	private static void setText(JTextComponent field, String text) throws Exception {
		// as when the user clicks into the field (it drops its hint) and types
		SwingUtilities.invokeAndWait(() -> {
			((java.awt.event.FocusListener) field).focusGained(null);
			field.setText(text);
		});
	}

	/** A key press in the field, as the keyboard gives it to the focused field. */
	private static void press(JTextComponent field, int key, int modifiers) throws Exception {
		// Dispatched straight to the field, so it needs no real keyboard focus; only KEY_PRESSED
		// is sent, which is what key bindings act on.
		SwingUtilities.invokeAndWait(() -> field.dispatchEvent(
				new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
	}

	private static JComponent find(java.util.function.Predicate<Component> test) {
		List<Component> all = new ArrayList<>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				collect(w, all);
			}
		}
		// Menu items count before their popup opens, as long as their parent is the JPopupMenu.
		return (JComponent) all.stream().filter(c -> c.isShowing() || c.getParent() instanceof javax.swing.JPopupMenu)
				.filter(test).findFirst().orElse(null);
	}

	private static void collect(Container c, List<Component> all) {
		for (Component k : c.getComponents()) {
			all.add(k);
			if (k instanceof JMenu) {
				// A JMenu keeps its items in its popup menu, not among its own components.
				collect(((JMenu) k).getPopupMenu(), all);
			}
			if (k instanceof Container) {
				collect((Container) k, all);
			}
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 × 100 ms = 30 s before timing out.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}
}
