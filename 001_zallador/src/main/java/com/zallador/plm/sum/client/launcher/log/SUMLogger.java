package com.zallador.plm.sum.client.launcher.log;

import com.zallador.plm.sum.client.launcher.LauncherArgs;
import com.zallador.plm.sum.client.launcher.context.StepContext;
import com.zallador.plm.sum.client.launcher.installer.Utils;
import com.zallador.plm.sum.client.launcher.status.Code;
import com.zallador.plm.sum.client.launcher.status.IStatus;
import com.zallador.plm.sum.client.launcher.status.Status;
import com.zallador.plm.sum.client.launcher.utils.Constants;
import com.zallador.plm.sum.client.launcher.utils.Downloader;
import com.zallador.plm.sum.client.launcher.utils.ExitManager;
import com.zallador.plm.sum.client.launcher.utils.StringUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Provides a logger for SUM Launcher.
 */
public final class SUMLogger implements Constants {

    private static final String[] WINDOWS_PLATFORMS = {Constants.PlatformCodeEnum.W64.getCode()};

    /**
     * Launcher log identifier.
     */
    public static final Logger LOGGER = Logger.getLogger(SUMLogger.class.getName());

    /**
     * Logger to be used before setting up the main logger.
     * The initial logger is written to a separate file during the initialization.
     */
    public static final Logger INITIAL_LOGGER = Logger.getLogger("LauncherInitialLogger");

    private static String sumHome;
    /**
     * Path to launcher's log file.
     */
    private static String logFile;

    /**
     * Path to initial logs file.
     * Used if GUI mode is enabled.
     */
    private static String initialLogFile;

    private static FileHandler fileText;
    private static ConsoleHandler consoleText;

    private static LauncherArgs argList;

    /**
     * Correlation ID taken from the environment and prepended to the log messages.
     */
    private static String spmLogCorrelationID;

    /**
     * Filter applied to the loggers.
     */
    private static LogMessageFilter logFilter;

    private static boolean errorAppeared;

    /**
     * GUI mode
     */
    private static boolean inGUIMode;
    

    static {
        // When the variable is set to "abc", every prefixed message starts with " #abc ". When it
        // is unset, the prefix is empty and nothing is added.
        spmLogCorrelationID = System.getenv("spmLogCorrelationID");
        if (null == spmLogCorrelationID) {
            spmLogCorrelationID = "";
        } else {
            spmLogCorrelationID = " #" + spmLogCorrelationID + " ";
        }

        // One shared filter instance is applied to both loggers, so the two loggers filter records
        // the same way.
        logFilter = new LogMessageFilter();
        LOGGER.setFilter(logFilter);
        INITIAL_LOGGER.setFilter(logFilter);

        // The console handler is attached before setup runs, so INFO and above reach the console
        // even if no log file is ever created.
        consoleText = new ConsoleHandler();
        consoleText.setLevel(Level.INFO);
        consoleText.setFormatter(new LogFormatter());
        LOGGER.addHandler(consoleText);
    }

    private SUMLogger() {}

    public static final String getInitialLogFile() {
        return initialLogFile;
    }

    /**
     * Creates the required SUM log structure folder.
     *
     * @param args
     *            The parameters from SUM LauncherArgs
     * @param platform
     */
    public static final void setup(LauncherArgs args, String platform) {
        // 1. Set up LauncherArgs.
        SUMLogger.argList = args;
        // 2. Find installation directory
        sumHome = StepContext.findSUMHome(args, platform);
        // 3. Creates installation directory and grants permissions on it
        givePermissions(platform);
        // The log structure must exist before the lock structure, because setupLockStructure logs
        // to the file handler created here.
        setupLogStructure();
        setupLockStructure();
    }

    /**
     * Creates the installation directory and, on Windows, grants full access to it.
     *
     * @param platform
     */
    private static final void givePermissions(String platform) {
        File sumHomeDir = new File(sumHome);
        // The result of mkdirs is ignored here; setupLogStructure exits later if the logs
        // directory under this path cannot be created.
        sumHomeDir.mkdirs();
        if (Arrays.asList(WINDOWS_PLATFORMS).contains(platform)) {
            final String currentUser = System.getProperty("user.name");
            String[] command = {"cmd", "/c", "icacls", sumHomeDir.toString(),
                                "/grant:r", "\"Users\":(OI)(CI)F",
                                "\"Administrators\":(OI)(CI)F", "\"" + currentUser + "\":(OI)(CI)F",};
            try {
                // The icacls process is started but not waited for, so the permission grant may
                // still be running when the next steps begin, and a non-zero exit from icacls goes
                // unnoticed.
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                processBuilder.start();
            } catch (IOException e) {
                ExitManager.exitWithoutWriteExitCode("There is a problem creating log directory " + e,
                                                     Code.ERROR_CREATING_LOGS_DIR);
            }
        }
    }

    /**
     * Setup the initial logging file, which will be used if GUI is enabled.
     * It is separate from Launcher's main log file.
     *
     * @param args
     *            launcher run args
     * @throws IOException
     */
    public static final void setupInitialLogger(String[] args) throws IOException {
        // Set GUI mode
        inGUIMode = true;

        // In -toProgress mode, args[2] must be present; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        if (args.length > 0 && "-toProgress".equals(args[0])) {
            // In -toProgress mode the log file path is given as the third argument.
            initialLogFile = args[2];
        } else {
            final File installDir = new File(Utils.getInstallDir());
            final File logsDir = new File(installDir.getAbsolutePath() + LOGS_DIR);
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            // The timestamp goes to seconds only, so two starts within the same second give the
            // same file name. In that case createFile throws FileAlreadyExistsException.
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddMMyy_HH-mm-ss");
            final String timeStamp = LocalDateTime.now().format(formatter);
            // An example name is launcher_gui310524_14-05-09.log, or diagnostic_network… when any
            // argument equals "diagnostic".
            Path initialLog = Paths.get(installDir.getAbsolutePath() + LOGS_DIR,
                    (Arrays.asList(args).contains("diagnostic") ? "diagnostic_network" : "launcher_gui") 
                        + timeStamp + ".log");
            Files.createFile(initialLog);
            initialLogFile = initialLog.toAbsolutePath().toString();
        }

        // The handler is created before reset(), which only closes handlers already registered on
        // loggers, so this new handler survives. The reset does drop the console handler added in
        // the static block.
        FileHandler initialLogHandler = new FileHandler(initialLogFile, true);
        // Resets inherited configuration of default logger.
        // Needed in order to change the level of INITIAL_LOGGER to enable debug logging.
        LogManager.getLogManager().reset();
        INITIAL_LOGGER.setLevel(Level.ALL);
        initialLogHandler.setLevel(Level.ALL);
        initialLogHandler.setFormatter(new LogFormatter());
        INITIAL_LOGGER.addHandler(initialLogHandler);
    }

    /**
     * Configures the log structure of SUM Launcher.
     */
    private static final void setupLogStructure() {
        File logsDir = new File(sumHome, "logs");
        // If logs folder doesn't exist then create the structure.
        if (!logsDir.exists()) {
            if (!logsDir.mkdirs()) {
                ExitManager.exitWithoutWriteExitCode("There is a problem creating log directory " + logsDir,
                                                     Code.ERROR_CREATING_LOGS_DIR);
            }
        }

        logFile = new File(logsDir, "launcher.log").getAbsolutePath();
        // Resets inherited configuration of default logger, unless setupInitialLogger already did.
        // Needed in order to change the level of LOGGER to enable debug logging.
        if (!inGUIMode) {
            LogManager.getLogManager().reset();
        }
        LOGGER.setLevel(Level.ALL);
        try {
            // If exitWithoutWriteExitCode returns instead of ending the process, fileText stays
            // null and the next line throws NullPointerException.
            fileText = new FileHandler(logFile, true);
        } catch (SecurityException e) {
            ExitManager.exitWithoutWriteExitCode("Cannot create log file: " + e,
                                                 Code.ERROR_WITH_CREATION_OF_LOG_FILE);
        } catch (IOException e) {
            ExitManager.exitWithoutWriteExitCode("Cannot create log file: " + e,
                                                 Code.ERROR_WITH_CREATION_OF_LOG_FILE);
        }
        // If SUM Launcher runs in debug mode enable full logging. Else write only INFO and above.
        if (inDebug()) {
            fileText.setLevel(Level.ALL);
        } else {
            fileText.setLevel(Level.INFO);
        }
        fileText.setFormatter(new LogFormatter());
        LOGGER.addHandler(fileText);
    }

    /**
     * Logs an info message.
     *
     * @param msg
     *            to log.
     */
    public static final void console(String msg) {
        LOGGER.log(Level.INFO, msg);
    }

    /**
     * Checks if SUM Launcher launches in debug mode.
     *
     * @return true if SUM Launcher launches in debug mode, otherwise return false
     */
    private static final boolean inDebug() {
        // argList must already be set, which setup does before this is called; otherwise this
        // throws NullPointerException.
        return argList.getConfigArgs().containsKey("-debug") 
                && Boolean.TRUE.toString().equals(argList.getConfigArgs().get("-debug"));
    }

    /**
     * Sets up a log structure for client locks and configurations.
     * "bin" folder - storing lock file and exit of SUM Launcher.
     *
     * Note: The log structure should be up and running!
     */
    private static final void setupLockStructure() {
        // First sleep then log anything.
        try {
            // This waits one second before the first log write and before the lock check. An
            // interrupt ends the launcher.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            ExitManager.exitWithoutWriteExitCode("Thread was interrupted", Code.ERROR_IN_THREAD_SLEEP);
        }
        logDebug(
                "------------------------- ZallaDor Update Manager Launcher ------------------------ |");
        enter(SUMLogger.class.getSimpleName(), "setupLockStructure()");

        File binDir = new File(sumHome, "bin");
        // If files doesn't exist then create the structure.
        if (!binDir.exists()) {
            // Creates bin directory.
            if (!binDir.mkdirs()) {
                logDebug("There is a problem with creating of the 'bin' directory");
                ExitManager.exitWithoutWriteExitCode("Cannot create 'bin' directory by initilization phase: "
                                                             + binDir,
                                                     Code.ERROR_CREATING_BIN_DIR);
            }
        }

        // If specific parameter is set, no lock file and no logging "exit_code" will be written.
        if (isStartWithoutLockFileCheck()) {
            logInfo(
                    "Another process is started without check and without rewrite lock file and exit_code.txt.");
            return;
        }

        File lockFile = new File(binDir, ".lock");
        logDebug("Check if another process is started already");

        // The check and the creation of the lock are not atomic. Two processes starting together
        // can both see no lock, and the boolean result of createNewFile is ignored.
        if (lockFile.exists()) {
            // exit since a process is already started.
            ExitManager.exitWithoutWriteExitCode(
                    "'.lock' file is still existing in the 'bin' directory. Another process is started already! You can delete the lock file from here: "
                            + lockFile,
                    Code.ERROR_CHECK_FOR_LOCK_FILE);
        }

        logDebug("There is no other processes started from this installation");
        logDebug("Trying to create new '.lock' file");
        try {
            lockFile.createNewFile();
            // The lock is removed only on normal JVM shutdown. After a crash or kill it remains
            // and blocks later runs until it is deleted by hand.
            lockFile.deleteOnExit();
        } catch (IOException e) {
            ExitManager.exitWithoutWriteExitCode("Cannot create '.lock' file: " + e,
                                                 Code.ERROR_CREATING_LOCK_FILE);
        }
        logDebug("'.lock' file is created successfully");

        File exitFile = new File(binDir, "exit_code.txt");
        logDebug("Check if 'exit_code.txt' file exists");
        if (exitFile.exists()) {
            logDebug("'exit_code.txt' is existing and will be deleted");
            try {
                // CR and LF are stripped so the earlier exit code is logged on a single line.
                final String EXIT_CODE_WITHOUT_NEWLINES =
                    new String(Files.readAllBytes(Paths.get(exitFile.toURI())), StandardCharsets.UTF_8).replace("\n",
                                                                                                       "").replace("\r",
                                                                                                                   "");
                logDebug("The content of the 'exit_code.txt' file is: " + EXIT_CODE_WITHOUT_NEWLINES);
                // Delete exit code if is is still on its place.
                // Not write to exit_code if SUMLauncher.jar is started without lock check.
                FileUtils.forceDelete(exitFile);
                logDebug("'exit_code.txt' file is deleted successfully");
            } catch (IOException e) {
                ExitManager.exitWithoutWriteExitCode("Cannot delete 'exit_code.txt' file: " + e,
                                                     Code.ERROR_DELETING_EXIT_FILE);
            }
        } else {
            logDebug("'exit_code.txt' doesn't exist");
        }
        leave(SUMLogger.class.getSimpleName(), "setupLockStructure()");
    }

    /**
     * Gets the full path to the log file.
     *
     * @return path to the log file.
     */
    public static final String getLogFile() {
        return SUMLogger.logFile;
    }

    /**
     * Enter to a class method.
     *
     * @param className
     *            NAME of class without ending .java.
     * @param methodName
     *            NAME of the method.
     */
    public static final void enter(String className, String methodName) {
        // The supplier defers the String.format call until a handler accepts FINEST, so no message
        // is built when debug is off.
        LOGGER.log(Level.FINEST, () -> {
            return String.format("%sENTER %s > %s", spmLogCorrelationID, className, methodName);
        });
    }

    /**
     * Executes when some method comes to its end.
     *
     * @param className
     *            NAME of class without ending .java.
     * @param methodName
     *            NAME of the method.
     */
    public static final void leave(String className, String methodName) {
        LOGGER.log(Level.FINEST, () -> {
            return String.format("%sEXIT %s < %s", spmLogCorrelationID, className, methodName);
        });
        // The empty FINEST record writes a blank separator line after the exit marker.
        LOGGER.log(Level.FINEST, () -> {
            return "";
        });
    }

    /**
     * Executes when some method is skipped.
     *
     * @param className
     *            NAME of class without ending .java.
     */
    public static final void skip(String className) {
        LOGGER.log(Level.FINEST, () -> {
            return String.format("%sSKIP %s", spmLogCorrelationID, className);
        });
        LOGGER.log(Level.FINEST, () -> {
            return "";
        });
    }

    /**
     * Logs the info message to default logger or the initial logger, if GUI mode is enabled.
     *
     * @param msg message to log
     */
    public static final void logInfo(String msg) {
        // Once setupInitialLogger has run, inGUIMode stays true for the rest of the run, so all
        // logInfo and logDebug output goes to the initial log file instead of launcher.log.
        if (inGUIMode) {
            INITIAL_LOGGER.log(Level.INFO, () -> String.format("   | %s", msg));
        } else {
            LOGGER.log(Level.INFO, () -> String.format("%s   | %s", spmLogCorrelationID, msg));
        }
    }

    /**
     * Write only in debug mode info about the process that is executed by the Launcher.
     *
     * @param msg
     *            The info that has to be written.
     */
    public static final void logDebug(String msg) {
        if (inGUIMode) {
            INITIAL_LOGGER.log(Level.FINEST, () -> String.format(" | %s", msg));
        } else {
            LOGGER.log(Level.FINEST, () -> String.format("%s | %s", spmLogCorrelationID, msg));
        }
    }

    /**
     * Log a warning message to the initial logger.
     *
     * @param msg message to log
     * @param e exception if needed. Can be {@code null}
     */
    public static final void logWarning(String msg, Throwable e) {
        // This always goes to INITIAL_LOGGER whatever the mode; before setupInitialLogger runs it
        // has no file handler.
        INITIAL_LOGGER.log(Level.WARNING, String.format("| %s", msg), e);
    }

    /**
     * Logs in Launcher's SEVERE the received message.
     * <p>
     * <b>NOTE:</b> Makes call only to {@link #LOGGER}
     * </p>
     *
     * @param msg to be logged
     */
    public static final void logError(String msg) {
        LOGGER.log(Level.SEVERE, () -> {
            return String.format("%sLAUNCHER_ERROR | %s", spmLogCorrelationID, msg);
        });
    }

    /**
     * Logs in Launcher's SEVERE the received exception.
     * <p>
     * <b>NOTE:</b> Makes call only to {@link #LOGGER}
     * </p>
     *
     * @param e
     *            received exception.
     * @param msg
     *            message to be logged
     */
    public static final void logError(String msg, Throwable e) {
        // Only this overload sets the flag read by hasError; the other logError and error methods
        // leave it unchanged.
        errorAppeared = true;
        final Level level = Level.SEVERE;
        if (e != null) {
            LOGGER.log(level, () -> {
                // With an exception present, msg is never written; only the exception message is
                // logged.
                return String.format("LAUNCHER_ERROR | %s   o Message: %s", spmLogCorrelationID,
                                     e.getMessage());
            });
            writeStackTrace(e, level);

            if (e.getCause() != null) {
                LOGGER.log(level, () -> {
                    return String.format("%s        o------------------- CAUSE OF EXCEPTION -------------------o",
                                         spmLogCorrelationID);
                });

                writeStackTrace(e.getCause(), level);

                LOGGER.log(level, () -> {
                    return String.format("%s        o------------------- CAUSE OF EXCEPTION END ---------------o",
                                         spmLogCorrelationID);
                });
            }
        } else {
            LOGGER.log(level, String.format("LAUNCHER_ERROR | %s", msg));
        }
    }

    /**
     * Logs a custom error text.
     *
     * @param msg
     *            a custom message that describes the error.
     * @param className
     *            NAME of the class where error appeared.
     */
    public static final void logError(String msg, String className) {
        LOGGER.log(Level.SEVERE, () -> {
            return String.format("%sLAUNCHER_ERROR | %s | from class %s", spmLogCorrelationID, msg,
                                 className);
        });
    }

    /**
     * Logs a custom error text together with the class where it appeared.
     *
     * @param clazz
     *            The class as Source class name.
     * @param commonMessage
     *            a custom message that describes the error.
     */
    public static final void error(Class<?> clazz, String commonMessage) {
        LOGGER.log(Level.SEVERE, () -> {
            return String.format("%sLAUNCHER_ERROR | %s | from class %s", spmLogCorrelationID,
                                 commonMessage, clazz.getName());
        });
    }

    /**
     * Write in the separate log file error that has a throwable.
     *
     * @param extraCustomMessage
     *            Written before the exception.
     * @param status
     *            Status obtained from a command execution.
     * @param level
     *            Level of to write in log file.
     */
    public static final void logError(String extraCustomMessage, IStatus status, Level level) {
        logError(extraCustomMessage, status.getException(), status.getSourceClassName(), level);
    }

    /**
     * Logs error to the log file. Here is used more custom logic for formatting.
     *
     * @param status
     *            Status with the error information.
     * @param level
     *            Level of to write as log message.
     */
    public static final void logError(IStatus status, Level level) {
        if (status.getException() != null) {
            logError(null, status.getException(), status.getSourceClassName(), level);
        } else {
            logError(status.getMessage(), null, status.getSourceClassName(), level);
        }
    }

    /**
     * Logs error to the log file.
     *
     * @param customMessage
     *            Written before the exception.
     * @param exception
     *            to be written. Can be <code>null</code>.
     * @param clazzName
     *            Name of the class responsible to handle the status and exception.
     * @param level
     *            Level of to write as log message.
     */
    public static final void logError(String customMessage, Throwable exception, String clazzName,
                                      Level level) {
        // The stream is opened only to check that the log file can be opened and is never written
        // to. A missing file path ends the process with ERROR_WITH_LOGGING_MESSAGE.
        try (PrintStream ps =
            new PrintStream(new FileOutputStream(SUMLogger.getLogFile(), true), false, "UTF-8")) {

            LOGGER.log(level,
                       () -> String.format("%s   o-------------------LAUNCHER_ERROR-------------------o",
                                           spmLogCorrelationID));
            String errorStreamLog = Downloader.getErrStreamMessage() != null ? Downloader
                    .getErrStreamMessage() : "";

            if (StringUtility.isNotBlank(customMessage)) {
                LOGGER.log(level,
                           () -> String.format("%s   o Message: %s %s", spmLogCorrelationID, customMessage,
                                               errorStreamLog));
            }

            // The exception message is logged only when no custom message was given, so a single
            // Message line is written either way.
            if (exception != null && !StringUtility.isNotBlank(customMessage)) {
                LOGGER.log(level,
                           () -> String.format("%s   o Message: %s: %s", spmLogCorrelationID,
                                               exception.getMessage(), errorStreamLog));
            }

            if (exception != null) {
                writeStackTrace(exception, level);

                // Only one level of cause is written; deeper causes are not logged.
                if (exception.getCause() != null) {
                    LOGGER.log(level, () -> String
                            .format("%s        o------------------- CAUSE OF EXCEPTION -------------------o",
                                    spmLogCorrelationID));

                    writeStackTrace(exception.getCause(), level);

                    LOGGER.log(level,
                               () -> String
                                       .format("%s        o------------------- CAUSE OF EXCEPTION END ---------------o",
                                               spmLogCorrelationID));
                }
            }

            LOGGER.log(level,
                       () -> String.format("%s   o----------------------------------------------------o",
                                           spmLogCorrelationID));
        } catch (FileNotFoundException | UnsupportedEncodingException e1) {
            // if this exception is caught exit code ERROR_WITH_LOGGING_MESSAGE should be returned.
            Status status =
                new Status(clazzName, Code.ERROR_WITH_LOGGING_MESSAGE, e1.getMessage(), e1);
            // Exit the program.
            System.exit(status.getCode().getCodeID());
        }
    }

    /**
     * Write in the separate log file error that has a throwable.
     *
     * @param clazz
     *            The class responsible to handle the exception.
     * @param commonMessage
     *            Written before the exception.
     * @param exception
     *            to be written. Can be <code>null</code>.
     */
    public static final void error(Class<?> clazz, String commonMessage, Throwable exception) {
        try (PrintStream ps =
            new PrintStream(new FileOutputStream(SUMLogger.getLogFile(), true), false, "UTF-8")) {
            final Level level = Level.SEVERE;
            LOGGER.log(level,
                       () -> String.format("%s   o-------------------LAUNCHER_ERROR-------------------o",
                                           spmLogCorrelationID));
            String errorStreamLog = Downloader.getErrStreamMessage() != null ? Downloader
                    .getErrStreamMessage() : "";
            if (StringUtility.isNotBlank(commonMessage)) {
                LOGGER.log(level,
                           () -> String.format("%s   o Message: %s %s", spmLogCorrelationID,
                                               commonMessage, errorStreamLog));
            }
            if (exception != null && !StringUtility.isNotBlank(commonMessage)) {
                LOGGER.log(level,
                           () -> String.format("%s   o Message: %s: %s", spmLogCorrelationID,
                                               exception.getMessage(), errorStreamLog));
            }
            if (exception != null) {
                writeStackTrace(exception, level);
                if (exception.getCause() != null) {
                    LOGGER.log(level, () -> String
                            .format("%s        o------------------- CAUSE OF EXCEPTION -------------------o",
                                    spmLogCorrelationID));
                    writeStackTrace(exception.getCause(), level);
                    LOGGER.log(level,
                               () -> String
                                       .format("%s        o------------------- CAUSE OF EXCEPTION END ---------------o",
                                               spmLogCorrelationID));
                }
            }

            LOGGER.log(level,
                       () -> String.format("%s   o----------------------------------------------------o",
                                           spmLogCorrelationID));
        } catch (FileNotFoundException | UnsupportedEncodingException e1) {
            // if this exception is caught exit code ERROR_WITH_LOGGING_MESSAGE should be returned.
            Status status =
                new Status(clazz.getName(), Code.ERROR_WITH_LOGGING_MESSAGE, e1.getMessage(), e1);
            // Exit the program.
            System.exit(status.getCode().getCodeID());
        }
    }

    private static void writeStackTrace(Throwable e, final Level level) {
        LOGGER.log(level, () -> {
            return String.format("%s   o Exception: %s", spmLogCorrelationID, e.getClass()
                    .getCanonicalName());
        });

        LOGGER.log(level, () -> {
            return String.format("%s   o Stacktrace: ", spmLogCorrelationID);
        });

        // Every frame is written as its own record, so each one gets its own date and level prefix
        // from LogFormatter.
        StackTraceElement[] elements = e.getStackTrace();

        for (StackTraceElement el : elements) {
            LOGGER.log(level, () -> {
                return String.format("%s   o %s", spmLogCorrelationID, el);
            });
        }
    }

    /**
     * Writes the end message that ends the log file. Printed in SEVERE level
     * because in the most cases, there were an error so this message will make it look better.
     */
    public static void logExit(IStatus status) {
        final Level level = Level.SEVERE;
        LOGGER.log(level, () -> {
            return String.format("%s   o====================================================o",
                                 spmLogCorrelationID);
        });

        LOGGER.log(level, () -> {
            return String.format("%s   Exit code: %s %s", spmLogCorrelationID, status.getCode()
                    .getCodeID(), status.getCode().getMessage());
        });
    }

    public static boolean hasError() {
        return errorAppeared;
    }

    public static void makesAllTempLogsDeletable() {
        // This requires setupInitialLogger to have run first; a null path makes the File
        // constructor throw NullPointerException.
        File tempDir = new File(SUMLogger.getInitialLogFile()).getParentFile();
        // listFiles returns null if the directory cannot be read; the loop then throws
        // NullPointerException when no error has been logged.
        File[] files =
            tempDir.listFiles((File f) -> f.getName().startsWith("sum-installer"));
        if (!SUMLogger.hasError()) {
            for (File file : files) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * @return <code>true</code>, if in the arguments was found specific param, that allow us to be started
     * without check for Lock file and without rewrite of exit_code.txt file, otherwise <code>false</code>
     */
    public static boolean isStartWithoutLockFileCheck() {
        // containsAll means both flags must be present for the check to be skipped.
        Set<String> argsToSkip = new HashSet<String>(Arrays.asList("-skipUpdate", "-createImageOnly"));
        Set<String> allArgs = new HashSet<String>(argList.getAllArgs());
        // If specific parameter is set, no lock file and no logging "exit_code" will be written.
        return allArgs.containsAll(argsToSkip);
    }

    /**
     * Logs warning message.
     * @param msg to be logged
     */
    public static final void logWarn(String msg) {
        LOGGER.log(Level.WARNING, () -> {
            return String.format("%s | %s", spmLogCorrelationID, msg);
        });
    }

    /**
     * Logs warning message with exception.
     * @param msg to be logged
     * @param e exception
     */
    public static final void logWarn(String msg, Throwable e) {
        LOGGER.log(Level.WARNING, String.format("%s | %s", spmLogCorrelationID, msg), e);
    }
}
