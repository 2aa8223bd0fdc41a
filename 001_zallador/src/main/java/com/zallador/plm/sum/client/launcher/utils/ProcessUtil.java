/*
 * Finds which running process holds a given file path and can force-kill it, by running OS
 * commands chosen from the lowercased os.name. pidScan uses lsof on Linux or Unix names and a wmic
 * query on Windows names, and returns the first PID found or empty. pidScanForRelease runs a scan,
 * then terminates and rescans only when the sum.pid.terminate system property is true. The members
 * are static, and the OS name and the property are read once, when the class loads.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PID handling util for process.
 */
public class ProcessUtil {

  public static final String NO_PID_FOUND = "NO_PID_FOUND";

  /**
   * Header text that pidScanProcessingWin matches, ignoring case, to find the PID value listed
   * below it in the wmic output.
   */
  public static final String PROCESS_ID = "ProcessId";

  // wmic process where "ExecutablePath like '%$fullPath%'" get
  // ProcessId,Caption,CommandLine,CreationDate,WorkingSetSize,ThreadCount,ExecutablePath
  private static final String WIN_PID_SCAN = "wmic process where \"ExecutablePath like ";
  /**
   * Appended after the escaped path: the leading %' closes the LIKE pattern opened with '%, so the
   * query matches any executable path that contains the target path.
   */
  private static final String WIN_WMIC_PROCESS_PARAMS =
      "%'\" get ProcessId,Caption,CommandLine,CreationDate,WorkingSetSize,ThreadCount,ExecutablePath";

  private static final String LNX_PID_SCAN = "lsof ";

  private static final String WIN_TASKKILL_F_T_PID = "taskkill /F /T /PID ";
  private static final String LNX_KILL_9_PID = "kill -9 ";

  /**
   * Read once when the class is initialised, as is the sum.pid.terminate property below, so later
   * System.setProperty calls have no effect here.
   */
  public static final String OS_DETECTED = System.getProperty("os.name").toLowerCase();

  // sum.pid.terminate
  public static final String SUM_PID_TERMINATE_SYS_PROP = System.getProperty("sum.pid.terminate");

  /**
   * Matches a single literal backslash; both the Java string and the regex need escaping, hence
   * four characters.
   */
  private static final Pattern STRING_PATTERN_BACKSLASH = Pattern.compile("\\\\");

  /*
   * Special scanning for PID during installing or updating:
   * - Run the pid scan.
   * - Check if System propety 'sum.pid.terminate' has a value.
   * - Terminate the PID found.
   * - Rescan for the PID.
   */
  public static void pidScanForRelease(Path filePath) {
    try {
      Optional<String> pid = pidScan(filePath);
      if (pid.isEmpty()) {
        SUMLogger.logDebug(
            String.format("ReleasePid: No PID found for: ['%s'] .", filePath));
        return;
      }

      SUMLogger.logDebug(
          String.format("ReleasePid: Check if System propety 'sum.pid.terminate' has a value: ['%s'] .",
              ProcessUtil.SUM_PID_TERMINATE_SYS_PROP));
      // Termination is opt-in: null or any value other than true (in any case) only logs the PID
      // that was found.
      if (ProcessUtil.SUM_PID_TERMINATE_SYS_PROP != null && ProcessUtil.SUM_PID_TERMINATE_SYS_PROP.equalsIgnoreCase("true")) {
        // Termination
        try {
          // An IOException from the kill command is not caught here; it reaches the outer handler,
          // so the rescan and the final log are skipped.
          ProcessUtil.terminatePid(pid.get());
        } catch (InterruptedException e) {
          SUMLogger.logError(
              String.format("ReleasePid: Exception was thrown during termination of PID ['%s'] for path ['%s'].", pid.get(), filePath));
        }
        // The rescan lets the final log show whether the path is still held; an empty result means
        // the process released it.
        pid = ProcessUtil.pidScan(filePath);
      } else {
        SUMLogger.logDebug(
            String.format("ReleasePid: No sum.pid.terminate set to 'true' for PID: ['%s'] .", pid.get()));
      }

      SUMLogger.logDebug(
          String.format("ReleasePid: Now the PID for path ['%s'] is ['%s'].", filePath, pid.orElseGet(() -> "NO_PID_FOUND")));
    } catch (IOException e) {
      SUMLogger.logError(
          String.format("Path ['%s'] was checked for PID for scan and release, but an exception was thrown.", filePath), e);
    }
  }

  public static Optional<String> pidScan(Path filePath) throws IOException {
    // The Linux check runs first. An os.name containing none of nux, nix or win, such as mac os x,
    // falls through to an empty result.
    if (OS_DETECTED.contains("nux") || OS_DETECTED.contains("nix")) {
      return ProcessUtil.pidScanLnx(filePath);
    } else if (OS_DETECTED.contains("win")) {
      return ProcessUtil.pidScanWin(filePath);
    } else {
      SUMLogger.logWarn(
          String.format("PidScan: PID OS ['%s'] is not a one supported for a scan.", OS_DETECTED));
      return Optional.ofNullable(null);
    }
  }

  public static void terminatePid(String pid) throws IOException, InterruptedException {
    String pidKillCommand = null;
    SUMLogger.logWarn(
        String.format("Terminate: PID ['%s'] is requested for termination.", pid));
    if (pid == null || pid.isEmpty()) {
      SUMLogger.logWarn(
          String.format("Terminate: Not PID provided ['%s'].", pid));
      return;
    }
    if (OS_DETECTED.contains("nux") || OS_DETECTED.contains("nix")) {
      pidKillCommand = LNX_KILL_9_PID + pid;
    } else if (OS_DETECTED.contains("win")) {
      pidKillCommand = WIN_TASKKILL_F_T_PID + pid;
    } else {
      SUMLogger.logWarn(String.format("Terminate: OS ['%s'] is not a one supported.", OS_DETECTED));
    }
    SUMLogger.logDebug(
        String.format("Terminate: Command to terminate the process: ['%s'].", pidKillCommand));
    // waitFor blocks until the kill command itself exits. Its exit value is only logged, so a
    // failed kill is not reported to the caller.
    Process p = Runtime.getRuntime().exec(pidKillCommand);
    p.waitFor();
    SUMLogger.logDebug(
        String.format("Terminate: Command to terminate the process exited with exit value: ['%s'].", p.exitValue()));
  }

  public static Optional<String> pidScanLnx(Path filePath) throws IOException {
    Process p = Runtime.getRuntime().exec(LNX_PID_SCAN + filePath);
    try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      String line;
      while ((line = input.readLine()) != null) {
        // The header row also has nine columns, but its NAME value never equals the path. Shorter
        // lines are skipped before parts[8] is read.
        String[] parts = line.split("\\s+");
        if (parts.length > 8) {

          // lsof output columns: COMMAND PID USER FD TYPE DEVICE SIZE/OFF NODE NAME
          if (parts[8].equals(filePath.toString())) {
            // Returns at the first matching row, so when several processes hold the file only the
            // first listed PID is reported.
            return Optional.ofNullable(parts[1]);
          }
        }
      }
    }
    return Optional.ofNullable(null);
  }

  public static Optional<String> pidScanWin(Path filePath) throws IOException {
    String filePathEscaped = escapeBackslashes(filePath.toString());
    String commandPidVerbose = WIN_PID_SCAN + "'%" + filePathEscaped + WIN_WMIC_PROCESS_PARAMS;
    // This first query lists extra columns only for the debug log. With traceOnly true it always
    // yields empty, and the result is discarded.
    ProcessUtil.pidScanProcessingWin(commandPidVerbose, true);

    String commandPid = WIN_PID_SCAN + "'%" + filePathEscaped + "%'\" get ProcessId";
    Optional<String> pidOptional = ProcessUtil.pidScanProcessingWin(commandPid, false);
    if (pidOptional.isPresent()) {
      return pidOptional;
    }

    return Optional.ofNullable(null);
  }

  private static Optional<String> pidScanProcessingWin(String commandPid, boolean traceOnly) throws IOException {
    try (Scanner scanner = new Scanner(Runtime.getRuntime().exec(commandPid).getInputStream())) {
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine().trim();
        if (line != null && line.trim().length() > 0) {
          SUMLogger.logDebug(
              String.format("PidScanWin: PID scan ['%s'].", line));
        }

        if (!traceOnly) {
          // After the ProcessId header, the next line is read and dropped, and the line after it
          // is taken as the PID. If the output ends before that line, the loop stops and the
          // method returns empty.
          if (PROCESS_ID.equalsIgnoreCase(line)) {
            // Read next line
            if (scanner.hasNextLine()) {
              line = scanner.nextLine();
              if (scanner.hasNextLine()) {
                line = scanner.nextLine().trim();
                SUMLogger.logDebug(
                    String.format("PidScanWin: PID scan with traceOnly ['%s'] is ['%s'].",
                        traceOnly, line));

                return Optional.ofNullable(line.trim());
              } else {
                SUMLogger.logDebug(
                    String.format("PidScanWin: PID scan read just single line with traceOnly ['%s'] is ['%s'].",
                        traceOnly, line));
              }
            }
          }
        }
      }
    }
    return Optional.ofNullable(null);
  }

  private static String escapeBackslashes(String filepath) {
    Matcher matcher = STRING_PATTERN_BACKSLASH.matcher(filepath);
    // The replacement is two escaped backslashes, so each backslash is doubled: C:\app\x.exe
    // becomes C:\\app\\x.exe inside the quoted pattern of the wmic where clause.
    String escapedFilePath = matcher.replaceAll("\\\\\\\\");
    return escapedFilePath;
  }

}
