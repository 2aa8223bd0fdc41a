package com.zallador.install.tools;

import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for the installer tools' InstallerToolsFactory: hands installer plug-ins the tools of
 * the running installer.
 */
public final class InstallerToolsFactory {

	private InstallerToolsFactory() {
	}

	public static ITools getTools(IInstallerAccess access) throws ToolException {
		return new Tools();
	}

	public static IEnvironmentHelper getEnvironmentHelper(IInstallerAccess access) throws ToolException {
		return new IEnvironmentHelper() {
		};
	}

	/** @return the Windows tools; the installation number is that of the installer's environment */
	public static IWinTool getWinTool(IInstallerAccess access) throws ToolException {
		return () -> access.getSAGEnvironmentManager().getEnvironment(access.getInstallDir()).getID();
	}

	public static IVarsSubstitute getVarsSubstitute(IInstallerAccess access) throws ToolException {
		return new VarsSubstitute();
	}

	/** File and host helpers. */
	static class Tools implements ITools {

		public String getHostname() throws ToolException {
			try {
				return InetAddress.getLocalHost().getCanonicalHostName();
			} catch (IOException e) {
				throw new ToolException(e);
			}
		}

		public void storeProperties(Properties properties, File file) throws IOException {
			try (OutputStream out = new FileOutputStream(file)) {
				properties.store(out, null);
			}
		}

		public void delete(File file) throws ToolException {
			if (!file.exists()) {
				return;
			}
			try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
				for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			} catch (IOException e) {
				throw new ToolException("Cannot delete " + file, e);
			}
		}

		public void copyInputStream(InputStream in, OutputStream out) throws IOException {
			in.transferTo(out);
			out.flush();
		}

		public IProcessHandler getProcessHandler(boolean temporary) {
			return new ProcessHandler(temporary);
		}
	}

	/** Placeholder substitution in files. */
	static class VarsSubstitute implements IVarsSubstitute {

		private final Map<String, String> vars = new LinkedHashMap<>();
		private final List<File> files = new ArrayList<>();

		public void clear() {
			vars.clear();
			files.clear();
		}

		public void setVar(String name, String value) {
			vars.put(name, value);
		}

		public void addFile(File file) {
			files.add(file);
		}

		public void replace() throws ToolException {
			for (File file : files) {
				try {
					String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
					for (Map.Entry<String, String> var : vars.entrySet()) {
						text = text.replace("${" + var.getKey() + "}", var.getValue());
					}
					Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
				} catch (IOException e) {
					throw new ToolException("Cannot substitute variables in " + file, e);
				}
			}
		}
	}
}
