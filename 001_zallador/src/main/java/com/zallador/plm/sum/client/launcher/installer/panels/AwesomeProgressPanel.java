/*
 * Runs the update manager as a child process and moves a progress bar from its log and temp files.
 * setupUI builds a mode-dependent title and a 0–300 bar. execute builds the command, starts the
 * process with output appended to logs/tempOutput.log, and waits for logs/launcher.log; a timer
 * task then copies that file's text into textBuilder every 2 seconds. A once-a-second loop in
 * execute watches for the exit, for a completion line tagged with this run's timestamp (which
 * hides the frame and starts waitingForFileTimer), and for files under tmp that push the bar. The
 * exit code then decides between returning, showing the finish panel and exiting.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Cleanup;
import com.zallador.plm.sum.client.launcher.installer.MainImage;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.FileUtilsLauncher;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Panel which shows progress.
 */
public class AwesomeProgressPanel extends AwesomeAbstractPanel implements Constants {

  private static final long serialVersionUID = 7361442213681973451L;

  /**
   * Kept min value always as 0.
   **/
  private static final int PROGRESS_MIN = 0;
  /**
   * Maximum number the progress counts to.
   **/
  private static final int PROGRESS_MAX = 300;
  /**
   * Number of chars the timer task asks for in each read of launcher.log.
   */
  private static final int BUFFER_SIZE = 16384;


  /** Progress bar instance. **/
  private javax.swing.JProgressBar progressBar;

  /** Should the process be canceled? **/
  private boolean isCanceled;

  /** Reader of the launcher log file **/
  private transient FileReader logFileInput;

  /**
   * Written by the log-reading timer thread and read by execute's polling loop; cleared after a
   * completion line is found so it is not matched twice.
   */
  private StringBuilder textBuilder = new StringBuilder();

  /**
   * {@inheritDoc}
   */
  @Override
  public void init() {
    Parameters params = Utils.getParams();
    isConnectionButtonSelected = params.isConnectionButtonSelected();

    connectionLabelText = isConnectionButtonSelected ? "Online" : "Offline";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setupUI() {

    Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 1, 0, null);
    removeAll();
    addAwesomePanel();

    // set off button ConnectionButton
    connectionButton.setEnabled(false);


    JPanel panel = new JPanel();
    panel.setLayout(gBL);

    JLabel title = new JLabel();
    title.setFont(defaultFont);

    String message = getResource("ProgressImagePanel.pleaseWait");

    // The default is the "please wait" text; the first matching flag in this order wins if more
    // than one is set.
    if (Utils.getParams().isInstallFixesFromEmpowerRadio()) {
      // checking for updates
      message = getResource("ProgressImagePanel.checkingForUpdates");

    } else if (Utils.getParams().isCreateImageRadioSelected()) {
      // create image
      message = getResource("ProgressImagePanel.titleCreateImage");

    } else if (Utils.getParams().isInstallFixesFromImageRadio()) {
      // update from image
      message = getResource("ProgressImagePanel.titleInstallFromImage");

    }

    title.setText(message);

    Utils.setConstraints(title, gBC, gBL, GridBagConstraints.SOUTHWEST, 2, 0, 0, 1, 0, 0, 0,
        new Insets(6, 20, 6, 6));
    panel.add(title);

    // Progress accounting in execute: 20 at start, +70 for each of four zips when creating an
    // image (20 + 4 × 70 = 300), otherwise +100 once for tmp (120), and 300 when a completion line
    // is seen.
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
    progressBar.setMinimum(PROGRESS_MIN);
    progressBar.setMaximum(PROGRESS_MAX);
    progressBar.setValue(PROGRESS_MIN);
    Utils.setConstraints(progressBar, gBC, gBL, GridBagConstraints.SOUTHWEST, 2, 0, 3, 1, 0, 0, 0, null);
    panel.add(progressBar);

    // Add main panel to panel
    Utils.setConstraints(panel, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 0, 0, 1, 1, null);
    add(panel);

  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void execute() {

    Utils.storeSUMPropertiesToFile();

    Parameters params = Utils.getParams();

    boolean isWindows = Utils.isWindows();

    // Prefixes go in at index 0 in reverse, so on Windows the result is cmd.exe /c
    // <bin>\UpdateManagerGUI.bat -sum <args>.
    List<String> command = params.toListForImageMode();

    File installDir = new File(Utils.getParams().getInstallDir());

    File binDir = new File(installDir, "bin");

    SUMLogger.logDebug("PROCESS DIRECTORY:" + binDir);

    command.add(0, "-sum");
    if (isWindows) {
      command.add(0, binDir.getAbsolutePath() + "\\UpdateManagerGUI.bat");
      command.add(0, "/c");
      command.add(0, "cmd.exe");
    } else {
      command.add(0, binDir.getAbsolutePath() + "/UpdateManagerGUI.sh");
    }

    int exitValue = -1;

    // The millis timestamp tags the message so only log lines from this run match the checks
    // below.
    String currentTime = String.valueOf(System.currentTimeMillis());

    String message = getResource("ProgressImagePanel.startSUMLogMessage") + currentTime;
    if (params.isInstallFixesFromImageRadio()) {
      message = getResource("ProgressImagePanel.readImageLogMessage") + currentTime;
    } else if (params.isCreateImageRadioSelected()) {
      message = getResource("ProgressImagePanel.createImageLogMessage") + currentTime;
    }

    command.add("-guiMessage");
    command.add(message);

    command.add("-checkForOldTemps");
    command.add("true");

    Timer timer = new java.util.Timer();
    Timer timerForFile = new java.util.Timer();
    // Child stdout and stderr are appended here, so output from earlier runs is kept.
    final File tempOutput = new File(installDir, "logs/tempOutput.log");

    try {
      ProcessBuilder process = null;
      if (isWindows) {
        process = new ProcessBuilder(command.toArray(new String[0]));
        process.directory(binDir);
      } else {

        // Without Windows the whole command becomes one /bin/sh -c string, with each argument
        // single-quoted by quoteForShell.
        List<String> newCommand = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        newCommand.add("/bin/sh");
        newCommand.add("-c");
        for (final String param : command) {
          builder.append(quoteForShell(param)).append(' ');
        }
        // Drops the trailing space; command always holds the script path and -sum, so builder is
        // never empty here.
        builder.setLength(builder.length() - 1);
        newCommand.add(builder.toString());

        process = new ProcessBuilder(newCommand.toArray(new String[0]));

      }
      SUMLogger.logDebug("COMMAND ELEMENTS:" + String.join(", ", process.command()));

      process.redirectErrorStream(true);
      process.redirectOutput(ProcessBuilder.Redirect.appendTo(tempOutput));

      final Process sumProcess = process.start();
      boolean isRunning = true;

      boolean logFileNotAvailable = true;
      // Busy-waits with no sleep until launcher.log exists or the child has exited.
      while (logFileNotAvailable && sumProcess.isAlive()) {
        try {
          if (installDir != null) {
            logFileInput = new FileReader(new File(installDir, "logs/launcher.log"));
          } else {
            logFileInput = new FileReader(
                new File(new File(params.getInstallDir()), "logs/launcher.log"));
          }
          // Set only once the reader opens; if the child exits first it stays true and the read
          // task is never scheduled.
          logFileNotAvailable = false;
        } catch (FileNotFoundException e) {
          // Waiting file
        }
      }

      final char[] buf = new char[BUFFER_SIZE];

      // Each run reads to the current end of file; the reader keeps its position, so later runs
      // append only new text.
      final TimerTask task = new TimerTask() {

        @Override
        public void run() {
          try {
            int read = -1;
            while ((read = logFileInput.read(buf)) != -1) {

              final char[] chars = new char[read];
              System.arraycopy(buf, 0, chars, 0, read);

              textBuilder.append(new String(chars));
            }
          } catch (final IOException e) {
            // NOOP
          }
        }
      };
      if (!logFileNotAvailable) {
        // First run at once, then every 2000 ms.
        timer.scheduleAtFixedRate(task, 0, 2000);
      }

      String logText;

      boolean jvmChecked = false;
      boolean osgiChecked = false;
      boolean sumChecked = false;
      boolean launcherChecked = false;
      boolean tmpDirChecked = false;

      progressBar.setValue(20);

      while (isRunning && !isCanceled) {
        try {
          // exitValue throws IllegalThreadStateException while the child runs, so the catch block
          // is the "still running" path.
          exitValue = sumProcess.exitValue();
          timerForFile.cancel();
          params.setFixBackupCleanup(false);
          params.setPasswordEncrypt(false);
          isRunning = false;
        } catch (IllegalThreadStateException e) {

          logText = textBuilder.toString();
          // Matches either "| " plus the message passed as -guiMessage or the done marker, each
          // ending in this run's timestamp.
          if (params.isInstallFixesFromImageRadio() && (logText
              .contains("| " + getResource("ProgressImagePanel.readImageLogMessage") + currentTime)
              || logText
                  .contains("| [GUI > updating from image done]" + currentTime))) {

            // On completion: fill the bar, stop reading, close the log, pause 2.5 s so the full
            // bar shows, then hide the frame while the child keeps running.
            progressBar.setValue(PROGRESS_MAX);
            timer.cancel();
            try {
              if (logFileInput != null) {
                logFileInput.close();
              }
            } catch (IOException ex) {
              ex.printStackTrace();
            }
            try {
              Thread.sleep(2500);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            MainImage.mainFrame.setVisible(false);
            textBuilder.setLength(0);
            // Starts the showLauncher watcher on the same Timer, which is cancelled once the child
            // exits.
            timerForFile = waitingForFileTimer(timerForFile);

          }
          if (params.isCreateImageRadioSelected()
              && (logText.contains(
                  "| " + getResource("ProgressImagePanel.createImageLogMessage") + currentTime)
                  || logText.contains("| [GUI > image creation done]" + currentTime))) {

            progressBar.setValue(PROGRESS_MAX);
            timer.cancel();
            try {
              if (logFileInput != null) {
                logFileInput.close();
              }
            } catch (IOException ex) {
              ex.printStackTrace();
            }
            try {
              Thread.sleep(2500);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            MainImage.mainFrame.setVisible(false);
            textBuilder.setLength(0);
            timerForFile = waitingForFileTimer(timerForFile);
          }

          // Server-based modes, which share the start message and the "update from server done"
          // marker.
          if ((params.isInstallFixesFromEmpowerRadio() || params.isUninstallFixesRadio()
              || params.isCreateInventoryRadioSelected() || params.isFixBackupCleanup()
              || params.isFixRevert() || params.isPasswordEncrypt()
              || params.isViewFixesOnEmpowerRadio() || params.isViewFixesInstalledRadio())
              && (logText
                  .contains("| " + getResource("ProgressImagePanel.startSUMLogMessage")
                      + currentTime)
                  || logText
                      .contains("| [GUI > update from server done]" + currentTime))) {

            progressBar.setValue(PROGRESS_MAX);
            timer.cancel();
            try {
              if (logFileInput != null) {
                logFileInput.close();
              }
            } catch (IOException ex) {
              ex.printStackTrace();
            }
            try {
              Thread.sleep(2500);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
            MainImage.mainFrame.setVisible(false);
            textBuilder.setLength(0);
            timerForFile = waitingForFileTimer(timerForFile);
          }

          File tmpDir = new File(installDir, "tmp");
          // Each zip adds 70 only once thanks to its flag; the order they appear in does not
          // matter.
          if (params.isCreateImageRadioSelected()) {
            if (new File(tmpDir, "jvm.zip").exists() && !jvmChecked) {
              progressBar.setValue(progressBar.getValue() + 70);
              jvmChecked = true;
            }
            if (new File(tmpDir, "osgi.zip").exists() && !osgiChecked) {
              progressBar.setValue(progressBar.getValue() + 70);
              osgiChecked = true;
            }
            if (new File(tmpDir, "sum.zip").exists() && !sumChecked) {
              progressBar.setValue(progressBar.getValue() + 70);
              sumChecked = true;
            }
            if (new File(tmpDir, "launcher.zip").exists() && !launcherChecked) {
              progressBar.setValue(progressBar.getValue() + 70);
              launcherChecked = true;
            }

          } else {
            if (tmpDir.exists() && !tmpDirChecked) {
              progressBar.setValue(progressBar.getValue() + 100);
              tmpDirChecked = true;
            }
          }


          try {
            // Polling interval of the loop; the exit branch does not sleep and ends the loop.
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            // NOOP
          }
        }

      }

      if (isCanceled) {
        // Only reached if the loop ended by cancel rather than by exit.
        sumProcess.destroy();
      }

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Stops the read task and closes the reader on every path, including an IOException from
      // start.
      timer.cancel();
      try {
        if (logFileInput != null) {
          logFileInput.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // This exit code returns without cleanup, saving properties or exiting.
    if (exitValue == Code.RETURN_TO_HOME.getCodeID()) {
      return;
    }

    // The temp dir is deleted only on Windows when Utils.getInstallDir differs from the configured
    // install dir.
    if (isWindows && !Utils.getInstallDir().equals(Utils.getParams().getInstallDir())) {
      try {
        Cleanup.deleteTempDir();
      } catch (IOException e) {
        SUMLogger.logError("Error in deletion of the " + Utils.getInstallDir() + " directory.", e);
      }
    }

    // Saving launcher properties
    Utils.storeLauncherPropertiesToFile();

    // The finish panel shows only for a successful image creation without added fixes; every other
    // case exits with exitValue, which stays -1 if the process could not be started.
    if (exitValue == 0 && Utils.getParams().isCreateImageRadioSelected()
        && !Utils.getParams().isAddFixes()) {
      ((MainImage) manager.getGUI()).showPanel("AwesomeFinishPanel");
    } else {
      Cleanup.exit(exitValue);
    }

  }

  private static String quoteForShell(String value) {
    // Ends each single quote, adds an escaped quote and reopens, so it's becomes 'it'\''s'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Every second, looks for a showLauncher file under the install dir plus SENS_STORE_DIR. When it
   * is there and the welcome panel is not current, it resizes the window, reinits and shows the
   * welcome panel, shows the frame and deletes the file.
   */
  private Timer waitingForFileTimer(Timer timer) {

    TimerTask task = new TimerTask() {

      @Override
      public void run() {

        File file =
            new File(Utils.getParams().getInstallDir() + SENS_STORE_DIR, "showLauncher");

        if (file.exists()
            && !"AwesomeWelcomePanel".equals(((MainImage) manager.getGUI()).getCurrentPanel())) {

          Utils.resizeLauncherWindow(file);

          manager.reinitPanels();
          ((MainImage) manager.getGUI()).showPanel("AwesomeWelcomePanel");
          MainImage.mainFrame.setVisible(true);
          manager.getGUI().redraw();

          FileUtilsLauncher.deleteFileRelax(file);

        }

      }
    };
    timer.scheduleAtFixedRate(task, 0, 1000);

    return timer;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasBackButton() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasNextButton() {
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public void cancel() {
    SUMLogger.logDebug(getSimpleClassName() + "The cancel() method is doing nothing");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isOkToContinue() {
    return true;
  }

  /**
   * Nothing to save for this panel.
   */
  @Override
  public void saveAllStats() {
    // not needed
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isProgressPanel() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasHamburgerButton() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] panelPath() {
    // The breadcrumb is fixed when the image comes from the bootstrapper.
    if (Utils.getParams().isImageFromBootstrapper()) {

      return new String[] {"Home", "Create image"};
    } else {
      if (Utils.getParams().getToProgress()) {
        String breadcrumb = Utils.getParams().getBreadcrumb();
        // The stored breadcrumb uses ">" as separator, so "Home>X" gives {"Home", "X"}.
        String[] path = breadcrumb.split(">");

        if (!Utils.getParams().isCreateImageRadioSelected()
            && !Utils.getParams().isInstallFixesFromImageRadio()) {
          // Server modes append the action, so {"Home", "X"} becomes {"Home", "X", action}; image
          // modes keep the path as is.
          String action = Utils.getActionString();

          String[] newPath = new String[path.length + 1];
          System.arraycopy(path, 0, newPath, 0, path.length);
          newPath[path.length] = action;

          return newPath;

        } else {
          return path;
        }
      } else {
        if (!Utils.getParams().isCreateImageRadioSelected()
            && !Utils.getParams().isInstallFixesFromImageRadio()) {
          String action = Utils.getActionString();

          // Same append, but built on the inherited static path rather than the stored breadcrumb.
          String[] newPath = new String[AwesomeProgressPanel.path.length + 1];
          System.arraycopy(AwesomeProgressPanel.path, 0, newPath, 0, AwesomeProgressPanel.path.length);
          newPath[AwesomeProgressPanel.path.length] = action;

          return newPath;

        } else {
          return AwesomeProgressPanel.path;
        }
      }

    }

  }

}
