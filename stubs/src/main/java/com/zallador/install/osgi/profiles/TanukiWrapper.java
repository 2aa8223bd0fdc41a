package com.zallador.install.osgi.profiles;

import com.wm.distman.install.DistManUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in implementation of ITanukiWrapper. The profile's wrapper configuration holds
 * "key=value" lines; its start script bin/&lt;service name&gt; starts the OSGi framework of the
 * platform with the profile's configuration and the configured Java options, and stops it again.
 */
class TanukiWrapper implements ITanukiWrapper {

	private final File platformDir;

	TanukiWrapper(File platformDir) {
		this.platformDir = platformDir;
	}

	public void setUseWrapper(IOSGiProfile profile, boolean use) {
		File script = scriptFile(profile);
		if (!use) {
			script.delete();
			return;
		}
		File conf = confFile(profile);
		if (!conf.isFile()) {
			setLine(conf, "wrapper.java.command", "java");
		}
		String dir = profile.getProfileDir().getAbsolutePath();
		String text = "#!/bin/sh\n"
				+ "# Start script of the OSGi profile " + profile.getName() + ", written by the installer.\n"
				+ "DIR=\"" + dir + "\"\n"
				+ "CONF=\"$DIR/configuration/wrapper.conf\"\n"
				+ "PID=\"$DIR/bin/profile.pid\"\n"
				+ "[ -f \"$DIR/bin/setenv.sh\" ] && . \"$DIR/bin/setenv.sh\"\n"
				+ "JAVA=`sed -n 's/^wrapper\\.java\\.command=//p' \"$CONF\"`\n"
				+ "OPTS=`sed -n 's/^wrapper\\.java\\.additional\\.[0-9]*=//p' \"$CONF\"`\n"
				+ "case \"$1\" in\n"
				+ "start)\n"
				+ "  mkdir -p \"$DIR/logs\"\n"
				+ "  \"${JAVA:-java}\" ${JAVA_MIN_MEM:+-Xms$JAVA_MIN_MEM} $OPTS -jar \""
				+ new File(platformDir, "org.eclipse.osgi.jar").getAbsolutePath()
				+ "\" -configuration \"$DIR/configuration\" -noExit >>\"$DIR/logs/console.log\" 2>&1 &\n"
				+ "  echo $! >\"$PID\" ;;\n"
				+ "stop)\n"
				+ "  [ ! -f \"$PID\" ] || { kill `cat \"$PID\"`; rm -f \"$PID\"; } ;;\n"
				+ "restart)\n"
				+ "  \"$0\" stop; \"$0\" start ;;\n"
				+ "*)\n"
				+ "  echo \"Usage: $0 start|stop|restart\"; exit 1 ;;\n"
				+ "esac\n";
		try {
			script.getParentFile().mkdirs();
			Files.writeString(script.toPath(), text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		script.setExecutable(true);
	}

	public void setCustomProperty(IOSGiProfile profile, String key, String value) {
		setLine(confFile(profile), key, value);
	}

	public boolean registerWindowsService(IOSGiProfile profile) throws UnsupportedPlatformException {
		checkWindows();
		File exe = getWrapperExecutable();
		return exe != null && sc("create", profile, "binPath=", "\"" + exe + "\" -s \"" + confFile(profile) + "\"",
				"DisplayName=", profile.getProperties().getServiceDisplayName());
	}

	public boolean unregisterWindowsService(IOSGiProfile profile) throws UnsupportedPlatformException {
		return sc("delete", profile);
	}

	public File getWrapperExecutable() {
		File exe = new File(platformDir, "bin" + File.separator + "wrapper.exe");
		return exe.isFile() ? exe : null;
	}

	public File getWrapperConf(IOSGiProfile profile) {
		return confFile(profile).isFile() ? confFile(profile) : null;
	}

	public File getWrapperScript(IOSGiProfile profile) {
		return scriptFile(profile).isFile() ? scriptFile(profile) : null;
	}

	/** Runs the Windows service control command on the profile's service. */
	private boolean sc(String command, IOSGiProfile profile, String... args) throws UnsupportedPlatformException {
		checkWindows();
		List<String> cmd = new ArrayList<>(List.of("sc", command, profile.getProperties().getServiceName()));
		cmd.addAll(List.of(args));
		try {
			return new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}

	private static void checkWindows() throws UnsupportedPlatformException {
		if (!DistManUtils.isAnyWindows()) {
			throw new UnsupportedPlatformException("Windows services do not exist on " + System.getProperty("os.name"));
		}
	}

	private static File confFile(IOSGiProfile profile) {
		return new File(profile.getConfigDir(), "wrapper.conf");
	}

	private static File scriptFile(IOSGiProfile profile) {
		String service = profile.getProperties().getServiceName();
		return new File(profile.getBinDir(), service != null ? service : profile.getName());
	}

	/** Sets "key=value" in the file, replacing the key's line or adding one. */
	static void setLine(File file, String key, String value) {
		try {
			List<String> lines = file.isFile() ? new ArrayList<>(Files.readAllLines(file.toPath())) : new ArrayList<>();
			lines.removeIf(line -> line.startsWith(key + "="));
			lines.add(key + "=" + value);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), lines);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
