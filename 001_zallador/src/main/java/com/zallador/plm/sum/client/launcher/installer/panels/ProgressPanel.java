/*
 * Runs the installer's install or image-creation step as an external process and shows its
 * progress in this panel until the finish panel is shown. execute builds the launcher command from
 * the wizard parameters, starts it and runs three workers side by side. A pump thread copies the
 * process output into logs/launcher.log, a timer reads that file back into the details text area
 * every two seconds, and the calling thread polls for exit while moving the progress bar as
 * downloaded archives appear. In image mode the install goes to a temporary directory, and
 * optionally Update Manager is started there through startAndWaitUpdateManager before that
 * directory is deleted. The isCanceled flag set by cancel and the isRunning/isSumRunning flags are
 * the state these workers share to know when to stop.
 */
package com.zallador.plm.sum.client.launcher.installer.panels;

import com.zallador.plm.sum.client.launcher.installer.Main;
import com.zallador.plm.sum.client.launcher.installer.Parameters;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.log.SUMLogger;
import com.zallador.plm.sum.client.launcher.utils.ColorConstants;
import com.zallador.plm.sum.client.launcher.utils.OSDeterminer;

import java.awt.Canvas;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.DefaultCaret;

/**
 * Panel to execute installation and to display the progress information.
 */
public class ProgressPanel extends AbstractPanel {

    private static final long serialVersionUID = -6993476162395401011L;

    /** Progress minimum (usually 0) */
    private static final int PROGRESS_MIN = 0;
    /** Progress maximum (adjust to use)*/
    private static final int PROGRESS_MAX = 600;

    /**
     * Size of both the byte buffer for the process streams and the char buffer for reading the log
     * file back.
     */
    private static final int BUFFER_SIZE = 16384 ;
    
    /** Progress bar which shows the progress of installation */
    private JProgressBar progressBar;

    /** Check if the Cancel button is pressed */
    private boolean isCanceled;

    /** Text area to display log file */
    private JTextArea logFileText;
    /** Reader to the log file */
    private FileReader logFileInput;
    /** StringBuilder for the log file data */
    private StringBuilder textBuilder = new StringBuilder();
    /** Flag which indicated UM is running */
    private boolean isSumRunning;
    /** Flag which indicates an external software launcher is running */
    private boolean isRunning;
    

    /**
     * Create a panel to execute installation
     */
    public ProgressPanel() {
        super();
    }

    /**
     * Builds a four-row grid: title and details button in row 0, the hidden log area in row 1, a
     * spacer in row 2 and the progress bar in row 3.
     */
    @Override
    public void setupUI() {

        setLayout(gBL);
        Utils.defaultConstraints(gBC);

        // The panel itself is placed in its parent's grid with a horizontal weight of 1.0 so it
        // stretches across the width.
        Utils.setConstraints(this, gBC, gBL, GridBagConstraints.CENTER, 1, 0, 0, 1, 1, 1.0, 0.0, null);

        JLabel title = null;
        // The title depends on the wizard mode, so setupUI must run after the image/install choice
        // has been made in Utils.getParams().
        if(Utils.getParams().isCreateImageRadioSelected())
            title = new JLabel(getResource("ProgressPanel.titleCreateImage"));
        else
            title = new JLabel(getResource("ProgressPanel.titleInstall"));
        title.setFont(defaultFont);
        Utils.setConstraints(title, gBC, gBL, GridBagConstraints.NORTHEAST, 0, 0, 0, 1, 1, 0.0, 0.0, new Insets(6,6,6,6));
        add(title);

        JButton detailsButton = new JButton(getResource("ProgressPanel.detailsButtonTextOff"));
        Utils.setButtonSize(detailsButton);
        detailsButton.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        // The button's own label records the toggle state, so label and area visibility flip
        // together on every click.
        detailsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton)e.getSource();
                if(button.getText().equals(getResource("ProgressPanel.detailsButtonTextOff"))) {
                    button.setText(getResource("ProgressPanel.detailsButtonTextOn"));
                } else {
                    button.setText(getResource("ProgressPanel.detailsButtonTextOff"));
                }
                boolean visible = logFileText.isVisible();

                // While the area is hidden, the timer tasks append to textBuilder instead of the
                // area; hiding moves the shown text into a fresh builder and showing writes it
                // back, so no log text is lost across toggles.
                if(visible) {
                    textBuilder = new StringBuilder();
                    textBuilder.append(logFileText.getText());
                    logFileText.setText("");
                } else {
                    logFileText.setText(textBuilder.toString());
                }

                logFileText.setVisible(!visible);
            }
        });

        Utils.setConstraints(detailsButton, gBC, gBL, GridBagConstraints.NORTHEAST, 0, 1, 0, 1, 0, 1.0, 0.0, new Insets(6,6,6,6));
        add(detailsButton);

        logFileText = new JTextArea();
        logFileText.setFont(defaultFont);
        logFileText.setWrapStyleWord(true);
        logFileText.setLineWrap(true);
        logFileText.setEditable(false);
        logFileText.setBorder(new LineBorder(getBackground()));

        // ALWAYS_UPDATE moves the caret with every append, even from outside the event thread, so
        // the area keeps scrolling to the newest log line.
        logFileText.setFocusable(true);
        DefaultCaret caret = (DefaultCaret)logFileText.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        // The log area starts hidden; the details button reveals it.
        logFileText.setVisible(false);

        JScrollPane scrollPane = new JScrollPane(logFileText);
        scrollPane.setBorder(new LineBorder(getBackground()));
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        Utils.setConstraints(scrollPane, gBC, gBL, GridBagConstraints.WEST, 1, 0, 1, 1, 0, 0.0, 1.0, new Insets(0, 6, 0, 6));
        add(scrollPane);

        // The spacer takes a vertical weight of 2.0, which pushes the progress bar to the bottom
        // of the panel.
        Canvas emptySpace = new Canvas();
        Utils.setConstraints(emptySpace, gBC, gBL, GridBagConstraints.WEST, 1, 0, 2, 1, 0, 1.0, 2.0, null);

        // The bar's range 0..600 matches the steps used below: 20 at start, 100 per archive in
        // execute and 50 per archive in startAndWaitUpdateManager, with the last step set straight
        // to 600.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        progressBar.setMinimum(PROGRESS_MIN);
        progressBar.setMaximum(PROGRESS_MAX);
        progressBar.setBorder(BorderFactory.createLineBorder(ColorConstants.DEFAULT_DELITE_COLOR, 1));
        Utils.setConstraints(progressBar, gBC, gBL, GridBagConstraints.SOUTHWEST, 2, 0, 3, 1, 0, 0.0, 0.0, new Insets(6,6,6,6));
        add(progressBar);
    }

    @Override
    public void init() {
    }

    /**
     * Blocks the calling thread until the launched process ends or the panel is cancelled, then
     * shows the finish panel; UI changes are posted to the event thread through invokeLater.
     */
    @Override
    public void execute() {
        Parameters params = Utils.getParams();
        
        // Script mode only saves the collected properties to a file and skips starting any
        // process.
        if(params.isWriteScript() || params.isEditScript()) {
            SUMLogger.logDebug(getSimpleClassName() + "A script file with properties will be created");
            writeScript();
            showFinishPanel();
            return;
        }
        
        // The parameter list is extended at the front below, so every prefix is inserted in
        // reverse order of its final position.
        List<String> command = params.toList();

        String tmpInstallDir = null;
        if(params.isCreateImageRadioSelected()) {
            try {
                SUMLogger.logDebug(getSimpleClassName() + "Trying to create a temp file 'sagsum'...");
                // createTempFile is used only to get a fresh unique path; the file is deleted
                // right away and the launcher is given that path as its install directory.
                File tempFile = File.createTempFile("sagsum", "tmp");
                SUMLogger.logDebug(getSimpleClassName() + "Creation of the temp file was successful");

                tmpInstallDir = tempFile.getAbsolutePath();

                // If the delete fails, an error message is set and the finish panel is requested,
                // but the method still goes on to build and run the command.
                if(!tempFile.delete()) {
                    SUMLogger.logError(getSimpleClassName() + "Cannot delete the temp file: " + tempFile, new Throwable());

                    SwingUtilities.invokeLater(() -> manager.getGUI().showOKDialog("Cannot delete a temporary file:" + tempFile.getAbsolutePath(), "error"));
                    Utils.getParams().setErrorMessage("Cannot delete a temporary file:" + tempFile.getAbsolutePath());
                    
                    showFinishPanel();
                }

                // After these two inserts the list begins with -d <tmpInstallDir> followed by the
                // parameters.
                command.add(0 ,tmpInstallDir);
                command.add(0 ,"-d");
            } catch (IOException e) {
                SUMLogger.logError(getSimpleClassName() + "Error in creation of a temp file 'sagsum'.", e);

                SwingUtilities.invokeLater(() -> manager.getGUI().showOKDialog("Cannot create a temporary file. Message: " + e.getMessage(), "error"));
                Utils.getParams().setErrorMessage("Cannot create a temporary file. Message: " + e.getMessage());
                showFinishPanel();
                return;
            }
        }
        
        // On Windows the final command is cmd.exe /c sum-setup.bat [-d tmp] params; elsewhere it
        // is Main.getArgs()[0] -console [-d tmp] params, so the first program argument must be
        // present there.
        if(new OSDeterminer().isAnyWindows()) {
            command.add(0, "sum-setup.bat");
            command.add(0, "/c");
            command.add(0, "cmd.exe");
        } else {
            command.add(0, "-console");
            command.add(0, Main.getArgs()[0]);
        }
        
        // Stays -1 when the process cannot be started or is cancelled before exiting, which the
        // check after the loop then reports as a failing exit code.
        int exitValue = -1;
        
        Timer timer = new Timer();
        
        SUMLogger.logDebug(getSimpleClassName() + "SUMLauncher will be started with the following parameters: " + command);
        try {
            // isRunning is set only after exec succeeds; it keeps the pump thread looping and is
            // cleared by the polling loop once the process has exited or is cancelled.
            Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));
            isRunning = true;

            InputStream pOut = process.getInputStream();
            InputStream pErr = process.getErrorStream();

            // Effectively final copy of the install location so the pump thread's anonymous class
            // can use it.
            String logDir = tmpInstallDir != null ? tmpInstallDir : params.getInstallDir();
            Runnable runnable = new Runnable() {
                public void run() {
                    int available = -1;
                    int read = -1;
                    byte[] bytebuf = new byte[BUFFER_SIZE];

                    // The log goes under the temp directory when one is used, else under the
                    // configured install directory.
                    File logFile = new File(new File(logDir), "logs/launcher.log");
                    // The logs directory may not exist yet because the launcher has not created
                    // the install tree.
                    logFile.getParentFile().mkdirs();

                    PrintStream out = null;
                    try {
                        // The PrintStream creates or truncates logs/launcher.log, which the
                        // reading loop below waits for.
                        out = new PrintStream(logFile);
                    } catch (FileNotFoundException e1) {
                        SUMLogger.logError(getSimpleClassName() + "Cannot create 'logs/launcher.log' file", e1);

                        try {
                            File tempLogFile = File.createTempFile("suminstall", ".log");
                            PrintStream ps = new PrintStream(tempLogFile);
                            ps.println("Cannot create log file: ");
                            e1.printStackTrace(ps);
                        } catch (IOException e) {
                            SUMLogger.logError(getSimpleClassName() + "Cannot create a temp file 'suminstall'", e);
                        }

                        // Failing to create the log file ends the whole JVM, after trying to leave
                        // a note in a temporary suminstall log.
                        System.exit(1);
                    }
                    try {
                        while (isRunning) {
                            // available() is polled instead of a blocking read, so the loop can
                            // notice isRunning turning false; each chunk read is written as its
                            // own line, so one output line of the process can be split across
                            // several log lines.
                            while ((available = pErr.available()) > 0) {
                                // At most BUFFER_SIZE bytes are read per chunk; smaller counts
                                // read exactly what is available.
                                if(available >= BUFFER_SIZE)
                                    read = pErr.read(bytebuf);
                                else
                                    read = pErr.read(bytebuf, 0, available);

                                if(read > 0)
                                    out.println(new String(bytebuf, 0, read));
                            }

                            while ((available = pOut.available()) > 0) {
                                if(available >= BUFFER_SIZE)
                                    read = pOut.read(bytebuf);
                                else
                                    read = pOut.read(bytebuf, 0, available);

                                if(read > 0)
                                    out.println(new String(bytebuf, 0, read));
                            }
                        }
                    } catch (IOException e) {
                        SUMLogger.logError(getSimpleClassName() + "Exception while reading launcher output: ", e);

                        out.println("Exception while reading launcher output:");
                        e.printStackTrace(out);
                    } finally {
                        if(out != null)
                            out.close();
                    }
                } 
            };
            // Once started, the pump thread runs on its own and stops only when isRunning turns
            // false or a read fails, then closes the log file.
            new Thread(runnable).start();

            boolean logFileNotAvailable = true;
            
            // Retries without pause until the pump thread has created the log file, logging an
            // error on each failed attempt.
            while(logFileNotAvailable) {
                try {
                    if(tmpInstallDir != null)
                        logFileInput = new FileReader(new File(new File(tmpInstallDir),"logs/launcher.log"));
                    else
                        logFileInput = new FileReader(new File(new File(params.getInstallDir()),"logs/launcher.log"));
                    logFileNotAvailable = false;
                } catch (FileNotFoundException e) {
                    SUMLogger.logError(getSimpleClassName() + "'logs/launcher.log' file is not available", e);
                }
            }
            // Shared by every timer run; each run copies only the read count into a new array, so
            // a longer earlier read never leaks into later text.
            char[] buf = new char[BUFFER_SIZE];

            // Each run drains whatever the pump has appended since the last run; read returns -1
            // at the current end of the file, and the next run continues from the same position.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        int read = -1;
                        while((read = logFileInput.read(buf)) != -1) {
                            char[] chars = new char[read];
                            System.arraycopy(buf, 0, chars, 0, read);

                            if(logFileText.isVisible())
                                logFileText.append(new String(chars));
                            else
                                textBuilder.append(new String(chars));
                        }
                    } catch (IOException e) {
                        SUMLogger.logError(getSimpleClassName() + "Error in creating of a log file.", e);
                    }

                }
            };
            // Runs at once and then every 2000 ms on the timer thread until timer.cancel in the
            // finally block.
            timer.scheduleAtFixedRate(task, 0, 2000); 
            
            // Each flag makes its archive count only once, so each of the four archives adds at
            // most 100.
            boolean jvmChecked = false;
            boolean osgiChecked = false;
            boolean sumChecked = false;
            boolean launcherChecked = false;
            
            File tmpDir;
            if(tmpInstallDir != null) {
                tmpDir = new File(tmpInstallDir, "tmp");
            } else {
                tmpDir = new File(params.getInstallDir(), "tmp");
            }
            
            // Example: a start at 0 becomes 20, all four archives raise it to 420, and a normal
            // exit without fixes sets 600.
            updateProgressBar(progressBar.getValue() + 20);
            while (isRunning && !isCanceled) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // alive; that exception is the signal to keep polling.
                    exitValue = process.exitValue();
                    isRunning = false;
                    
                    // With fixes to add, the bar stays at its current value so
                    // startAndWaitUpdateManager can continue it.
                    if(!params.isAddFixes())
                        updateProgressBar(PROGRESS_MAX);
                } catch (IllegalThreadStateException e) {
                    // Process still running: advance the progress as the downloaded archives appear
                    if(new File(tmpDir, "jvm.zip").exists() && !jvmChecked) {
                        // Presence of each downloaded archive in the tmp directory is taken as a
                        // progress milestone.
                        updateProgressBar(progressBar.getValue() + 100);
                        jvmChecked = true;
                    }
                    if(new File(tmpDir, "osgi.zip").exists() && !osgiChecked) {
                        updateProgressBar(progressBar.getValue() + 100);
                        osgiChecked = true;
                    }
                    if(new File(tmpDir, "sum.zip").exists() && !sumChecked) {
                        updateProgressBar(progressBar.getValue() + 100);
                        sumChecked = true;
                    }
                    if(new File(tmpDir, "launcher.zip").exists() && !launcherChecked) {
                        updateProgressBar(progressBar.getValue() + 100);
                        launcherChecked = true;
                    }

                    // Polls the process and the archive files once per second.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
            
            // On cancel the pump thread is stopped and the process is killed; exitValue then stays
            // -1.
            if(isCanceled) {
                isRunning = false;
                
                process.destroy();
                cleanup();
            }
        } catch (IOException e) {
            SUMLogger.logError(getSimpleClassName() + "Error in running the install process", e);
        } finally {
            // The timer is cancelled and the reader closed on every path, including a failed exec.
            timer.cancel();
            try {
                if(logFileInput != null)
                    logFileInput.close();
            } catch (IOException e) {
                SUMLogger.logError(getSimpleClassName() + "Cannot close the log file.", e);
            }
        }
        
        // Same path tail as logs/launcher.log, used in the Update Manager error dialog below.
        String logFileSuffix = File.separator + "logs" + File.separator + "launcher.log";
        // Any non-zero exit, including the -1 for a cancel or a failed start, sets an error
        // message for the finish panel; the two branches set the same text.
        if(exitValue != 0) {
            if(params.isCreateImageRadioSelected()) {
                Utils.getParams().setErrorMessage("The exit code is " + exitValue + ". Please view the error in the log file and take any specified actions. You can view the log file here");
            } else {
                Utils.getParams().setErrorMessage("The exit code is " + exitValue + ". Please view the error in the log file and take any specified actions. You can view the log file here");
            }
        } else {
            SUMLogger.logDebug(getSimpleClassName() + "Successfully installed Update Manager");
        }
        
        // Gives a one-second pause after the process ends before the shortcut is created and
        // cleanup starts.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        // The shortcut points at params.getInstallDir(), also in image mode where the install went
        // to the temporary directory.
        if(new OSDeterminer().isAnyWindows()) {
            createShortcut(params.getInstallDir(), params.getStartMenuGroupName());
        }
        
        // Image mode only: tmpInstallDir is non-null here exactly when the temp path was obtained.
        if(params.isCreateImageRadioSelected() && tmpInstallDir != null) {
            
            String installDir = tmpInstallDir;
            
            // Update Manager runs from the temporary install to build the image before that
            // directory is removed.
            if(params.isAddFixes()) {
                int result = startAndWaitUpdateManager(tmpInstallDir);
                if(result != 0) {
                    SUMLogger.logDebug(getSimpleClassName() + "Update Manager exited with error code " + result);

                    SwingUtilities.invokeLater(() -> manager.getGUI().showOKDialog("Update Manager exited with error code " + result + ". See " + installDir + logFileSuffix, "error"));
                    Utils.getParams().setErrorMessage("Update Manager exited with error code " + result + ". ");
                }
            }

            // The temporary install is removed in every image run, whatever the exit codes were.
            try {
                delete(new File(tmpInstallDir));
            } catch (IOException e) {
                SUMLogger.logError(getSimpleClassName() + "Cannot delete the temp install directory", e);

                SwingUtilities.invokeLater(() -> manager.getGUI().showOKDialog("Cannot delete temporary directory: " + installDir + " Message: " + e.getMessage(), "error"));
                Utils.getParams().setErrorMessage("Cannot delete temporary directory: " + tmpInstallDir + " Message: " + e.getMessage());
            }
            

        }
        
        // The finish panel is always shown last, even after errors, which are passed on through
        // setErrorMessage.
        SwingUtilities.invokeLater(() -> ((Main) manager.getGUI()).showPanel("FinishPanel"));
    }
    
    /**
     * Posts the switch to the finish panel to the event thread; it can be called from the worker
     * thread that runs execute.
     */
    private void showFinishPanel() {
        SwingUtilities.invokeLater(() -> ((Main) manager.getGUI()).showPanel("FinishPanel"));
    }
    
    /**
     * Starts Update Manager from the given install directory to build an image and blocks until it
     * exits or the panel is cancelled; returns its exit code, or -1 when it cannot be started, the
     * log cannot be opened or it is cancelled.
     */
    private int startAndWaitUpdateManager(String installDir) {
        Parameters params = Utils.getParams();
        
        List<String> command = new ArrayList<>();
        
        // The script suffix and the cmd.exe /c prefix follow the operating system, giving e.g.
        // cmd.exe /c <dir>/bin/UpdateManagerGUI.bat on Windows.
        String fileExt = "sh";
        if(new OSDeterminer().isAnyWindows()) {
            command.add("cmd.exe");
            command.add("/c");
            fileExt = "bat";
        }

        command.add(installDir + "/bin/UpdateManagerGUI." + fileExt);
        command.add("-imageFromBootstrapper");
        command.add("true");
        command.add("-createImage");
        command.add(params.getCreateImagePath());
        command.add("-imagePlatform");
        command.add(params.getImagePlatform());
        // Launcher server and repository are passed only when they are non-null and non-empty.
        if(params.getLauncherServer() != null && !params.getLauncherServer().isEmpty()) {
            command.add("-sumServer");
            command.add(params.getLauncherServer());
        }

        if(params.getLauncherRepo() != null && !params.getLauncherRepo().isEmpty()) {
            command.add("-repo");
            command.add(params.getLauncherRepo());
        }

        // An empty fix server or fix repository falls back to a fixed default; the two join as
        // server:repo for -server.
        String fixServer = Utils.getParams().getRepoServer();
        if(fixServer.isEmpty()) {
            fixServer = "sdc.webmethods.io";
        }

        String fixRepo = Utils.getParams().getFixRepo();
        if(fixRepo.isEmpty()) {
            fixRepo = "prodRepo_WM";
        }
        
        // Example: server "host" and repository "repo" give the arguments -server host:repo.
        command.add("-server");
        command.add(fixServer + ":" + fixRepo);
        
        // Stays -1 if the process cannot start or is cancelled before it exits.
        int exitValue = -1;
        
        Timer timer = new Timer();
        try {
            Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));

            InputStream pOut = process.getInputStream();
            InputStream pErr = process.getErrorStream();

            // Keeps this method's pump thread running; it is separate from isRunning, whose thread
            // has already stopped.
            isSumRunning = true;
            
            // Unlike execute, the log is opened once without retry: if logs/launcher.log is
            // missing under installDir, the FileNotFoundException ends the method with -1.
            logFileInput = new FileReader(new File(new File(installDir),"logs/launcher.log"));
            char[] charbuf = new char[BUFFER_SIZE];

            // Same drain-to-area-or-builder logic as in execute, reusing the logFileInput field,
            // which execute closed before this call.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        int read = -1;
                        while((read = logFileInput.read(charbuf)) != -1) {
                            char[] chars = new char[read];
                            System.arraycopy(charbuf, 0, chars, 0, read);
                            if(logFileText.isVisible())
                                logFileText.append(new String(chars));
                            else
                                textBuilder.append(new String(chars));
                        }
                    } catch (IOException e) {
                        SUMLogger.logError(getSimpleClassName() + "", e);
                    }

                }
            };
            timer.scheduleAtFixedRate(task, 0, 2000); 
            
            // Here the process output goes only to SUMLogger debug messages, decoded as UTF-8, and
            // not into launcher.log.
            Runnable runnable = new Runnable() {
                public void run() {
                    int available = -1;
                    int read = -1;
                    byte[] bytebuf = new byte[BUFFER_SIZE];

                    try {
                        while (isSumRunning) {
                            while ((available = pErr.available()) > 0) {
                                if(available > BUFFER_SIZE)
                                    read = pErr.read(bytebuf);
                                else
                                    read = pErr.read(bytebuf, 0, available);

                                SUMLogger.logDebug(getSimpleClassName() + "Error stream from the newly started process (read " +  + read + " bytes): " + new String(bytebuf, 0, Math.max(read, 0), StandardCharsets.UTF_8));
                            }

                            while ((available = pOut.available()) > 0) {
                                // Reads up to the full buffer when more than 1024 bytes are
                                // waiting, else exactly the available count.
                                if(available > 1024)
                                    read = pOut.read(bytebuf);
                                else
                                    read = pOut.read(bytebuf, 0, available);

                                SUMLogger.logDebug(getSimpleClassName() + "Output from the newly started process (read " + read + " bytes): " + new String(bytebuf, 0, Math.max(read, 0), StandardCharsets.UTF_8));
                            }
                        }
                    } catch (IOException e) {
                        SUMLogger.logError(getSimpleClassName() + "Error in reading from out and err stream of the started process.", e);
                    }
                }
            };
            
            new Thread(runnable).start();
            
            // Per-archive flags as in execute, with steps of 50 on top of the value reached there.
            boolean jvmChecked = false;
            boolean osgiChecked = false;
            boolean sumChecked = false;
            boolean launcherChecked = false;
            
            File tmpDir = new File(installDir, "tmp");
            
            while (isSumRunning && !isCanceled) {
                try {
                    exitValue = process.exitValue();
                    // Example: execute left the bar at 420, four archives add 200 and reach 620,
                    // which the bar holds at its 600 maximum; exit sets 600 in any case.
                    updateProgressBar(PROGRESS_MAX);

                    isSumRunning = false;
                } catch (IllegalThreadStateException e) {
                    if(new File(tmpDir, "jvm.zip").exists() && !jvmChecked) {
                        updateProgressBar(progressBar.getValue() + 50);
                        jvmChecked = true;
                    }
                    if(new File(tmpDir, "osgi.zip").exists() && !osgiChecked) {
                        updateProgressBar(progressBar.getValue() + 50);
                        osgiChecked = true;
                    }
                    if(new File(tmpDir, "sum.zip").exists() && !sumChecked) {
                        updateProgressBar(progressBar.getValue() + 50);
                        sumChecked = true;
                    }
                    if(new File(tmpDir, "launcher.zip").exists() && !launcherChecked) {
                        updateProgressBar(progressBar.getValue() + 50);
                        launcherChecked = true;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Cancel kills Update Manager and stops the pump thread; the returned value is then
            // -1.
            if(isCanceled) {
                isSumRunning = false;
                process.destroy();
            }
        } catch (IOException e) {
            SUMLogger.logError(getSimpleClassName() + "Error in starting of an install process.", e);
        } finally {
            timer.cancel();
            try {
                if(logFileInput != null)
                    logFileInput.close();
            } catch (IOException e) {
                SUMLogger.logError(getSimpleClassName() + "Cannot close the log file.", e);
            }
        }
        
        // A non-zero result makes execute show an error dialog that points at the log under the
        // temporary install directory.
        return exitValue;
    }
    
    /**
     * Progress changes are posted to the event thread, since the callers run on the worker thread
     * that runs execute.
     */
    private void updateProgressBar(int progress) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(progress));
    }

    /**
     * Delete a file or a directory
     * @param file to be deleted
     * @throws IOException in case of an error during a delete processing
     */
    private void delete(File file) throws IOException{

        // listFiles() returns null for a non-directory or a missing path; then only the path
        // itself is deleted.
        File[] files = file.listFiles();
        // The loop is never entered for a plain file or a missing path.
        if(files == null) {
            file.delete();
            return;
        }
        // Directories are emptied depth-first before the enclosing directory itself is deleted.
        for(File f: files){

            if(f.isDirectory()) {
                delete(f);
            }
            else {
                // Reaching a file whose path ends in launcher.log stops this call at once, leaving
                // that file, entries not yet visited and this directory in place.
                if(f.getAbsolutePath().endsWith("launcher.log")) {
                    return;
                }

                // A file that cannot be deleted aborts the walk with an IOException naming it,
                // which execute reports as a failed temp cleanup.
                if(!f.delete()){
                    throw new IOException("Cannot delete: "+f.getAbsolutePath());
                }
            }
        }
        // The directory delete result is not checked, so a directory that is not empty stays in
        // place without an error.
        file.delete();
    }

    /**
     * Saves all collected parameters in java.util.Properties format to the path from
     * getWriteScript(); a write failure is only logged and the finish panel follows anyway.
     */
    private void writeScript() {
        Properties props = Utils.getParams().getProperties();

        try {
            props.store(new FileOutputStream(Utils.getParams().getWriteScript()), null);
        } catch (IOException e) {
            SUMLogger.logError(getSimpleClassName() + "Error in storing of key-value pairs in .properties file.", e);
        }
    }

    /**
     * Returns fixed values: the panel always allows continuing and offers neither Back nor Next,
     * so leaving it happens only through the switch to the finish panel.
     */
    @Override
    public boolean isOkToContinue() {
        return true;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }
    @Override
    public boolean hasNextButton() {
        return false;
    }

    /**
     * Marks this panel as the one that runs the installation.
     */
    @Override
    public boolean isProgressPanel() {
        return true;
    }
    
    /**
     * Only sets the flag; the polling loops in execute and startAndWaitUpdateManager see it within
     * about one second and destroy the running process.
     */
    @Override
    public void cancel() {
        isCanceled = true;
    }

    /**
     * Called after a cancelled install; it only writes a debug message.
     */
    private void cleanup() {
        SUMLogger.logDebug(getSimpleClassName() + "The cleanup() method is doing nothing");
    }

    /**
     * Runs a shortcut.vbs file with custom parameters which creates Start Menu shortcut for Update Manager in Windows OS
     * 
     * @param sumHome the parameter SUMBIN
     * @param startMenuGroupName the parameter SHORTCUT name
     * @return true if the process has finished successfully, otherwise returns false
     */
    public boolean createShortcut(String sumHome, String startMenuGroupName) {
        // Runs shortcut.vbs through cscript, from the current working directory, with the bin
        // directory under sumHome and the Start Menu group name as named arguments.
        String[] command = {"cmd.exe", "/c", "cscript", "shortcut.vbs", "/SUMBIN:" + sumHome+"\\bin", "/SHORTCUT:" + startMenuGroupName};

        int exitCode = -1;
        
        try {
            Process p = Runtime.getRuntime().exec(command);

            // Polls exitValue without sleeping until the script ends, writing a debug line on
            // every attempt.
            boolean run = true;
            while(run) {
                try {
                    exitCode = p.exitValue();
                    run = false;
                } catch (IllegalThreadStateException e) {
                    SUMLogger.logDebug(getSimpleClassName()  + "The process of creation of a shortcut is not finished yet!");
                }
            }
        } catch (IOException e) {
            SUMLogger.logError(getSimpleClassName() + "Error running a process of creation of a shortcut", e);

            return false;
        }

        // Any start failure returns false early; otherwise only exit code 0 counts as success.
        return exitCode == 0;

    }
}
