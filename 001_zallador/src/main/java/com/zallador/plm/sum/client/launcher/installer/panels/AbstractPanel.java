/*
 * Base Swing panel for the installer wizard. init(PanelManager) stores the manager's shared layout
 * and constraints, the default fonts and a fresh focus policy, then hands over to the subclass's
 * init(). prepareForUpdate runs the install's UpdateManagerGUI script in check mode. On exit code
 * 0 it copies jvm and bin into a temporary directory, writes the shared parameters to
 * bin/props.properties, and relaunches MainImage from the copy before ending this JVM. The check
 * and the relaunch both use the parameters from Utils.getParams().
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.LauncherArgs;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Constants;
import com.zallador.plm.sum.client.launcher.installer.DefaultMain;
import com.zallador.plm.sum.client.launcher.installer.FocusPolicy;
import com.zallador.plm.sum.client.launcher.installer.PanelManager;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;

public abstract class AbstractPanel extends JPanel implements Constants {
	private static final long serialVersionUID = 532536193972282862L;

	protected transient PanelManager manager;
	
	protected GridBagLayout gBL; //GridBagLayout
	protected GridBagConstraints gBC; //GridBagConstraints
    protected Font defaultFont;
    protected Font defaultBoldFont;
    
	protected boolean hasBackButton;
	protected boolean hasNextButton;
	protected boolean hasFinishButton;
	protected transient FocusPolicy focusPolicy;
	
	/**
	 * Must run before the panel is used, since it calls the abstract init() last, after manager,
	 * gBL, gBC and the fonts are set.
	 */
	public void init(PanelManager manager) {
		
		this.manager = manager;

		// useful objects
		this.gBL = manager.getLayout();
		this.gBC = manager.getConstraints();
		
		this.defaultFont = Utils.DEFAULT_FONT;
		this.defaultBoldFont = Utils.DEFAULT_BOLD_FONT;

		// The focus policy is constructed during panel initialization
		this.focusPolicy = new FocusPolicy();
		this.setFocusTraversalPolicy(this.focusPolicy);
		
	    init();
	}
    
	public abstract void init();
    public abstract void setupUI();
	public abstract boolean hasBackButton();
	
	public boolean hasApplyButton() {
		return false;
	}
	
	public abstract boolean hasNextButton();
	
	public abstract void cancel();
	public abstract void execute();
	public abstract boolean isOkToContinue();

	public Optional<String> getNextPanel() {
		return Optional.empty();
	}

	public Optional<String> getPreviousPanel() {
		return Optional.empty();
	}

    protected String getResource(String key) {
        return Utils.getResource(key);
    }
    
    public boolean isProgressPanel() {
    	return false;
    }
    
    /**
     * Sets the shared check-for-update flag only while the command list is built, and clears it
     * before the process starts, so later uses of the parameters are unaffected. Blocks until the
     * child exits and returns its exit code. Output and errors are appended to logs/tempOutput.log
     * under installDir.
     */
    protected int checkForUpdate(String installDir)
			throws InterruptedException, IOException {
		String binDir = new File(installDir, "bin").getAbsolutePath();

		Parameters params = Utils.getParams();
		// Add additional parameters for the checkForUpdate
		params.setCheckForUpdate(true);
		List<String> command = params.toListForImageMode();
		// Creating two different cases for properly running the process
		// in either Windows or Linux
		if (new OSDeterminer().isAnyWindows()) {
			command.add(0, binDir + "\\UpdateManagerGUI.bat");
			command.add(0, "/c");
			command.add(0, "cmd.exe");
		} else {
			command.add(0, binDir + "/UpdateManagerGUI.sh");
		}
		// The temporary log file for checking
		File tempOutput = new File(installDir, "logs/tempOutput.log");
		ProcessBuilder processBuilder = null;
		if (new OSDeterminer().isAnyWindows()) {
			processBuilder = new ProcessBuilder(
					command.toArray(new String[0]));
			processBuilder.directory(new File(binDir));
		} else {
			// On non-Windows systems the arguments are joined with single spaces into one sh -c
			// string. Each argument is single-quoted, so the shell hands it on unchanged.
			List<String> newCommand = new ArrayList<>();
			StringBuilder builder = new StringBuilder();
			newCommand.add("/bin/sh");
			newCommand.add("-c");
			
			for (String param : command) {
				// An embedded quote closes the quoting, adds an escaped quote and reopens it, so
				// it's becomes 'it'\''s'.
				builder.append('\'').append(param.replace("'", "'\\''")).append('\'');
				builder.append(' ');
			}
			// Drops the trailing space. The list always holds at least the script path, so the
			// builder is never empty here.
			builder.setLength(builder.length() - 1);
			newCommand.add(builder.toString());
			processBuilder = new ProcessBuilder(
					newCommand.toArray(new String[0]));
		}
		processBuilder.redirectErrorStream(true);
		processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(tempOutput));
		params.setCheckForUpdate(false);

		Process process = processBuilder.start();

		return process.waitFor();
	}
    /**
     * Copies jvm and bin as subfolders of tempDir. Any copy failure surfaces as IOException;
     * otherwise the result is always true.
     */
    protected boolean copyResources(String installDir, File tempDir)
			throws IOException {
		File jvmToCopy = new File(installDir, "jvm");

		FileUtils.copyDirectoryToDirectory(jvmToCopy, tempDir);
		FileUtils.copyDirectoryToDirectory(new File(installDir, "bin"), tempDir);
		return true;
	}

	/**
	 * Records bin/props.properties as the script path in the shared parameters and stores their
	 * temporary properties there. A write failure is only logged, so prepareForUpdate goes on to
	 * relaunch.
	 */
	protected void createScriptFile(String installDir) {
		File binDir = new File(installDir, "bin");
		// The script file is the props.properties file
		Utils.getParams().setWriteScript(binDir.getAbsolutePath() + "/props.properties");
		Properties props = Utils.getParams().getTempProperties();

		try (FileOutputStream f = new FileOutputStream(Utils.getParams().getWriteScript())) {
			props.store(f, null);
		} catch (IOException e) {
			SUMLogger.logError("createScriptFile: ", e);
			e.printStackTrace();
		}
	}

	/**
	 * Launches MainImage with -toProgress, the install directory and the initial log file, using
	 * the java binary under the temporary copy. It then exits this JVM and does not return
	 * normally.
	 */
	protected void startFromTempDir(String installDir, File tempDir)
			throws IOException, InterruptedException {
		// Start the wizard from here
		LauncherArgs args = this.manager.getGUI().getLauncherArgs();

		List<String> command = new ArrayList<>();
		SUMLogger.logDebug("startFromTempDir tempDir: " + tempDir);
		StringBuilder javaPathStrBuilder = new StringBuilder(
				tempDir.getAbsolutePath()).append(com.zallador.plm.sum.client.launcher.utils.Constants.JAVA_JRE_BIN_DIR)
						.append(File.separator);
		if (new OSDeterminer().isAnyWindows()) {
			command.add(javaPathStrBuilder.append("javaw.exe").toString());
		} else {
			command.add(javaPathStrBuilder.append("java").toString());
		}
		// Extra JVM options come from this environment variable, split on single spaces, with each
		// piece becoming one argument.
		if (System.getenv("JAVA_OPTIONS_SUM_V11_GUI2") != null) {
			command.addAll(Arrays.asList(System.getenv("JAVA_OPTIONS_SUM_V11_GUI2").split(" ")));
		}

		command.add("-cp");
		command.add(
				tempDir.toString() + com.zallador.plm.sum.client.launcher.utils.Constants.LAUNCHER_JAR);
		command.add("com.zallador.plm.sum.client.launcher.installer.MainImage");
		command.add("-toProgress");
		command.add(installDir);
		command.add(SUMLogger.getInitialLogFile());
		File tempOutput = new File(installDir, "logs/tempOutput.log");
		// Credentials and keys follow; they are kept out of the log
		int loggableArgs = command.size();
		Map<String, String> arguments = Utils.updateCredentials();
		// Each credential key becomes its own argument, followed by its value only when the value
		// is non-empty, so an empty value yields a bare flag.
		arguments.entrySet().forEach(ent -> {
			command.add(ent.getKey());
			if (!ent.getValue().isEmpty()) {
				command.add(ent.getValue());
			}
		});
		if (args.getConfigArgs().containsKey("-unlockKey")) {
			command.add("-unlockKey");
			command.add(
					args.getConfigArgs().get("-unlockKey"));
		}
		SUMLogger.logDebug("startFromTempDir: " + command.subList(0, loggableArgs));
		ProcessBuilder processBuilder = new ProcessBuilder(
				command.toArray(new String[0]));
		processBuilder.redirectErrorStream(true);
		processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(tempOutput));
		// The child is not waited for. Its output is appended to the same tempOutput.log as the
		// check run.
		processBuilder.start();
		// Give the new process time to start before exiting.
		Thread.sleep(3000L);
		System.exit(0);
	}
	
	   /**
     * Checks for an update and restarts the GUI from a temporary copy.
     */
    public void prepareForUpdate() {
		DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		String installDir = Utils.getInstallDir();
		// Starts at 1, so an exception during the check counts as no update and skips the
		// relaunch.
		int result = 1;

		try {
			result = this.checkForUpdate(Utils.getInstallDir());
		} catch (InterruptedException | IOException e) {
			SUMLogger.logError("prepareForUpdate: ", e);
			e.printStackTrace();
		}

		if (result == 0) {
			try {
				
				Path parentPath = Paths.get(StepContext.getSumHome());
				SUMLogger.logDebug("prepareForUpdate: parentPath: " + parentPath);
				// The temporary copy lives under the SUM home. The shutdown hook registered next
				// tries to delete it when this JVM ends and logs any IOException.
				final Path tempDir = Files.createTempDirectory(parentPath, "tmp_gui");
				Runtime.getRuntime().addShutdownHook(
						new Thread(
								() -> {
									try {
										SUMLogger.logDebug("prepareForUpdate: Initiating the deletion of tempDir: " + tempDir);
										Files.deleteIfExists(tempDir);
									} catch (IOException e) {
										SUMLogger.logError("prepareForUpdate: Cannot delete temp_gui folder.", e);
									}
						}));
				SUMLogger.logDebug("prepareForUpdate: tempDir: " + tempDir);
				this.copyResources(Utils.getInstallDir(),
						tempDir.toFile());
				createScriptFile(installDir);
				DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// On success this call exits the JVM. The cursor reset below is therefore reached
				// only when the check returned non-zero or a step threw.
				startFromTempDir(installDir, tempDir.toFile());

			} catch (IOException | InterruptedException e) {
				SUMLogger.logError("prepareForUpdate: ", e);
				e.printStackTrace();
			}
		}
		DefaultMain.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
    
	/**
	 * Uses the runtime class, so a subclass named X yields "[X] ".
	 */
	public String getSimpleClassName() {
	    return "[" + getClass().getSimpleName() + "] ";
	}

}
