package com.zallador.distman.utils;

import com.wm.distman.install.DMLabel;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ISAGEnvironment;
import com.wm.distman.install.ISAGEnvironmentManager;
import com.wm.distman.install.ISudoActionsManager;
import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerPersist;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.props.CustomPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the installer program that hosts installer pages (console mode). It loads the
 * classes annotated with {@link CustomPanel} from the given jars or class folders, shows the
 * wizard pages on the console, and runs each progress group the way the installer does: one
 * executePanel call per work unit. Around the pages it does the installer's own part: it records
 * the installed products (install/products/&lt;id&gt;.prop), keeps the installer settings
 * (install/installer.persist, with the registered start and stop commands), collects the
 * commands to run as root (install/sudo/&lt;id&gt;.properties) and on uninstall removes all three.
 * <p>
 * {@code java -cp <stubs jar> com.zallador.distman.utils.InstallerHost
 * -installDir <dir> -products SPM -pages <pages jar> [-uninstall]}
 * <p>
 * The pages see the host through IInstallerAccess; the host answers the members the pages call.
 */
public class InstallerHost implements InvocationHandler {

	final File installDir;
	final List<String> selected;
	final boolean install;
	final Map<String, Object> globalVars = new HashMap<>();
	final PrintStream out;
	private final BufferedReader in;
	private final List<InstallerError> errors = new ArrayList<>();
	private final InstallerPersist persist;
	private final IInstallerAccess access;
	private final DMLabel footer;

	InstallerHost(File installDir, List<String> selected, boolean install, InputStream in, PrintStream out) {
		this.installDir = installDir.getAbsoluteFile();
		this.selected = selected;
		this.install = install;
		this.in = new BufferedReader(new InputStreamReader(in));
		this.out = out;
		this.persist = new InstallerPersist(new File(this.installDir, "install/installer.persist"));
		this.footer = new DMLabel(out);
		this.access = (IInstallerAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IInstallerAccess.class }, this);
	}

	public static void main(String[] args) throws Exception {
		System.exit(run(args, System.in, System.out));
	}

	/**
	 * Runs the installer with the arguments, reading the user's answers from in.
	 * @return 0 when no page registered an error, else 1
	 */
	public static int run(String[] args, InputStream in, PrintStream out) throws Exception {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			opts.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "true");
		}
		if (!opts.containsKey("-installDir") || !opts.containsKey("-products") || !opts.containsKey("-pages")) {
			out.println("Usage: InstallerHost -installDir <dir> -products <id,...> -pages <jar or folder"
					+ File.pathSeparator + "...> [-uninstall]");
			return 2;
		}
		InstallerHost host = new InstallerHost(new File(opts.get("-installDir")),
				Arrays.asList(opts.get("-products").split(",")), !opts.containsKey("-uninstall"), in, out);
		List<File> paths = new ArrayList<>();
		for (String path : opts.get("-pages").split(File.pathSeparator)) {
			paths.add(new File(path));
		}
		return host.run(paths);
	}

	int run(List<File> pagePaths) throws Exception {
		out.println((install ? "Installing " : "Uninstalling ") + selected + " in " + installDir);
		for (SimplifiedInstallerPanel page : loadPages(pagePaths)) {
			page.installerAccess = access;
			page.host = this;
			if (page instanceof SimplifiedInstallerWizardPanel) {
				SimplifiedInstallerWizardPanel wizard = (SimplifiedInstallerWizardPanel) page;
				if (wizard.beginPanel(install)) {
					do {
						show(wizard);
						wizard.executePanel(install);
					} while (!wizard.endPanel(install, true));
				}
			} else {
				SimplifiedInstallerProgressGroupPanel group = (SimplifiedInstallerProgressGroupPanel) page;
				for (int left = group.beginPanel(install); left > 0; left--) {
					group.executePanel(install, left);
				}
			}
		}
		for (String product : selected) {
			File prop = new File(installDir, "install/products/" + product + ".prop");
			File sudo = sudoFile(product);
			if (install) {
				prop.getParentFile().mkdirs();
				Files.writeString(prop.toPath(), "product=" + product + "\n");
			} else {
				Properties actions = load(sudo);
				for (int i = 1; actions.containsKey("uninstall." + i); i++) {
					out.println("Run as root: " + actions.getProperty("uninstall." + i));
				}
				Files.deleteIfExists(prop.toPath());
				Files.deleteIfExists(sudo.toPath());
				persist.removeProductConfiguration(product);
			}
		}
		for (InstallerError error : errors) {
			out.println(error);
		}
		out.println(errors.isEmpty() ? "Done." : "Done with errors.");
		return errors.isEmpty() ? 0 : 1;
	}

	/** @return the pages of the paths in run order: by stage, then by rank (reversed on uninstall) */
	List<SimplifiedInstallerPanel> loadPages(List<File> paths) throws Exception {
		URL[] urls = new URL[paths.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = paths.get(i).toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
		List<SimplifiedInstallerPanel> pages = new ArrayList<>();
		for (File path : paths) {
			for (String name : classNames(path)) {
				Class<?> c;
				try {
					c = Class.forName(name, false, loader);
				} catch (LinkageError | ClassNotFoundException e) {
					continue;
				}
				if (c.isAnnotationPresent(CustomPanel.class) && !Modifier.isAbstract(c.getModifiers())) {
					pages.add((SimplifiedInstallerPanel) c.getDeclaredConstructor().newInstance());
				}
			}
		}
		Comparator<SimplifiedInstallerPanel> byRank = Comparator.comparingInt(p -> Integer.parseInt(panel(p).rankBias()));
		pages.sort(Comparator.<SimplifiedInstallerPanel, Integer>comparing(p -> panel(p).stage().ordinal())
				.thenComparing(install ? byRank : byRank.reversed()));
		return pages;
	}

	private static CustomPanel panel(SimplifiedInstallerPanel page) {
		return page.getClass().getAnnotation(CustomPanel.class);
	}

	private static List<String> classNames(File path) throws IOException {
		List<String> entries;
		if (path.isDirectory()) {
			try (Stream<Path> files = Files.walk(path.toPath())) {
				entries = files.map(p -> path.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
						.collect(Collectors.toList());
			}
		} else {
			try (JarFile jar = new JarFile(path)) {
				entries = jar.stream().map(e -> e.getName()).collect(Collectors.toList());
			}
		}
		return entries.stream().filter(e -> e.endsWith(".class") && !e.contains("-"))
				.map(e -> e.substring(0, e.length() - 6).replace('/', '.')).collect(Collectors.toList());
	}

	/** Shows the page's fields on the console and reads the user's answers (empty keeps the default). */
	private void show(SimplifiedInstallerWizardPanel page) throws IOException {
		for (Map.Entry<String, SimplifiedInstallerPanel.Field> entry : page.fields.entrySet()) {
			SimplifiedInstallerPanel.Field field = entry.getValue();
			switch (field.kind) {
			case TEXT:
				if (field.enabled) {
					out.println(field.text);
				}
				break;
			case BREAK:
				out.println();
				break;
			case CHECK:
				String checked = field.index == 0 ? "y" : "n";
				if (field.enabled) {
					String answer = ask(field.options.get(0) + " (y/n)", checked);
					page.setIndex(entry.getKey(), answer.toLowerCase().startsWith("y") ? 0 : -1, true);
				} else {
					out.println(field.options.get(0) + ": " + checked);
				}
				break;
			case FIELD:
				if (!field.enabled) {
					break;
				}
				String value = ask(field.options.get(0), field.text);
				while (!validPort(field, value)) {
					out.println("Enter a port in the range " + field.props.get("portRangeCheck") + ".");
					value = ask(field.options.get(0), field.text);
				}
				field.text = value;
				break;
			}
		}
	}

	private String ask(String label, String value) throws IOException {
		out.print(label + " [" + value + "]: ");
		out.flush();
		String line = in.readLine();
		return line == null || line.trim().isEmpty() ? value : line.trim();
	}

	private static boolean validPort(SimplifiedInstallerPanel.Field field, String value) {
		String range = field.props.get("portRangeCheck");
		if (range == null) {
			return true;
		}
		String[] bounds = range.split(",");
		return value.matches("\\d{1,5}") && Integer.parseInt(value) >= Integer.parseInt(bounds[0].trim())
				&& Integer.parseInt(value) <= Integer.parseInt(bounds[1].trim());
	}

	/** @return the IDs of the products installed in the installation */
	static List<String> installedProducts(File installDir) {
		String[] names = new File(installDir, "install/products").list((d, n) -> n.endsWith(".prop"));
		List<String> result = new ArrayList<>();
		for (String name : names == null ? new String[0] : names) {
			result.add(name.substring(0, name.length() - 5));
		}
		return result;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(this, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} catch (NoSuchMethodException e) {
			throw new UnsupportedOperationException("The installer stand-in has no " + method.getName());
		}
	}

	// ---- IInstallerAccess members the pages call ----

	public String getInstallDir() {
		return installDir.getPath();
	}

	public boolean isConsoleInstall() {
		return true;
	}

	/** @return true when the run uninstalls every installed product */
	public boolean isFullUninstall() {
		return !install && selected.containsAll(installedProducts(installDir));
	}

	public InstallerPersist getInstallerPersist() {
		return persist;
	}

	public ClassLoader getInstallerClassLoader() {
		return getClass().getClassLoader();
	}

	/** Keeps the product's start or stop command as its configuration "command.start" or "command.stop". */
	public void registerProductScript(String productId, String[] command, File dir, boolean start, Properties mods) {
		try {
			persist.setProductConfiguration(productId, start ? "command.start" : "command.stop", join(command));
		} catch (InstallerPersistException e) {
			throw new IllegalStateException(e);
		}
	}

	public void registerError(InstallerError error) {
		errors.add(error);
	}

	public DMLabel getFooterLabel() {
		return footer;
	}

	/** @return the environments; an installation keeps its number in install/environment.properties, 1 for the first */
	public ISAGEnvironmentManager getSAGEnvironmentManager() {
		return dir -> {
			File file = new File(dir, "install/environment.properties");
			Properties props = load(file);
			if (!props.containsKey("id")) {
				props.setProperty("id", "1");
				store(props, file);
			}
			int id = Integer.parseInt(props.getProperty("id"));
			return (ISAGEnvironment) () -> id;
		};
	}

	/** @return the root commands, kept per product in install/sudo/&lt;id&gt;.properties */
	public ISudoActionsManager getSudoActionsManager() {
		return new ISudoActionsManager() {
			public void addScript(String productId, boolean install, String[] command) {
				Properties actions = load(sudoFile(productId));
				String prefix = install ? "install." : "uninstall.";
				int n = 1;
				while (actions.containsKey(prefix + n)) {
					n++;
				}
				actions.setProperty(prefix + n, join(command));
				store(actions, sudoFile(productId));
			}

			public void addActionsPair(String productId, boolean install, String[] startCommand, String[] stopCommand) {
				Properties actions = load(sudoFile(productId));
				actions.setProperty("start", join(startCommand));
				actions.setProperty("stop", join(stopCommand));
				store(actions, sudoFile(productId));
			}
		};
	}

	private File sudoFile(String productId) {
		return new File(installDir, "install/sudo/" + productId + ".properties");
	}

	private static String join(String[] command) {
		return String.join(" ", command);
	}

	private static Properties load(File file) {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		return props;
	}

	private static void store(Properties props, File file) {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}
}
