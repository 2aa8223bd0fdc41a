/*
 * Works out which platform the JVM is running on and maps it to a PlatformCodeEnum value. Where
 * the JVM's own properties are not enough, it runs external commands. OS name and architecture are
 * read once and cached in fields. Linux 64-bit detection runs /bin/uname. Windows 64-bit detection
 * checks for a SysWOW64 directory and reads PROCESSOR_IDENTIFIER through a generated batch file
 * run by cmd. Every command goes through execCommandInternal, which starts the process, drains
 * stdout and stderr on two reader threads, waits for the exit and returns an Object[] holding
 * stdout text, stderr text and the exit code.
 */
package com.zallador.plm.sum.client.launcher.utils;

import com.zallador.plm.sum.client.launcher.log.SUMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class OSDeterminer implements Constants {

    /**
     * Cached os.name; for HP-UX it holds the normalized value "HP-UX" or "HP-UXIT" that getOS
     * builds.
     */
    private String os;
    /**
     * First token of PROCESSOR_IDENTIFIER, cached only once a read succeeds, so a failed read is
     * tried again on the next call.
     */
    private String windowsProcArch;
    /**
     * Result of pkgString; null means either not computed yet or no platform matched, and in both
     * cases the next call computes it again.
     */
    private PlatformCodeEnum platformPkgString;
    private String arch;
    /**
     * Tri-state cache: null means the SysWOW64 directory has not been checked yet.
     */
    private Boolean isSysWOW64;
    /**
     * Tri-state cache of the uname probe: null means not probed, true is set by determine, and
     * false is set by noErrors or runCommand.
     */
    private Boolean isLinuxAMD64;
    /**
     * Spellings of 64-bit x86 names. Exact matching ignores case, but prefix matching in matchArch
     * is case-sensitive, so both cases are listed.
     */
    private static final String[] X86_64_ARCHS = {
        "em64t",
        "EM64T",
        "amd64",
        "AMD64",
        "Intel64",
        "intel64",
        "x86-64",
        "X86-64",
        "x86_64",
        "X86_64",
        "x64",
        "X64"
    };

    public OSDeterminer() {
    }

    /**
     * The first check that matches wins, so the order matters. Both 32-bit and 64-bit Windows map
     * to W64, and Linux on x86/i386 or AMD64 maps to LNXAMD64. SPARC Solaris is tested before x86
     * Solaris. On Linux s390x, the uname probe finds no x86 name and the arch is not x86/i386, so
     * control falls through to isLinuxS390X. Exceptions from running uname propagate to the
     * caller.
     */
    public PlatformCodeEnum pkgString() throws Exception {
        if (platformPkgString != null) {
            return platformPkgString;
        }

        if (isWindows() || isWindows64()) {
            platformPkgString = PlatformCodeEnum.W64;
        } else if (isSolaris()) {
            platformPkgString = PlatformCodeEnum.SOL;
        } else if (isAIX()) {
            platformPkgString = PlatformCodeEnum.AIX;
        } else if (isLinux() || isLinuxAMD64()) {
            platformPkgString = PlatformCodeEnum.LNXAMD64;
        } else if (isMacOSX()) {
            platformPkgString = PlatformCodeEnum.OSX;
        } else if (isHPUXIT()) {
            platformPkgString = PlatformCodeEnum.HP11IT;
        } else if (isSolarisAMD64()) {
            platformPkgString = PlatformCodeEnum.SOLAMD64;
        } else if (isLinuxS390X()) {
            platformPkgString = PlatformCodeEnum.LNXS390X;
        }

        return platformPkgString;
    }

    /**
     * Depends on getOS having renamed HP-UX on IA64 to "HP-UXIT".
     */
    boolean isHPUXIT() {
        String os = getOS();

        if (os.equals("HP-UXIT")) {
            return true;
        }

        return false;
    }

    /**
     * Accepts the three Solaris name prefixes with either a 64-bit x86 arch or "i86pc"/"x86". Both
     * lists are compared exactly, ignoring case.
     */
    boolean isSolarisAMD64() {
        String os = getOS();
        String arch = getArch();

        if (os.startsWith("SunOS")
                || os.startsWith("Solaris")
                || os.startsWith("SunOs")) {
            if (matchArch(arch, X86_64_ARCHS, false)) {
                return true;
            }
            if (matchArch(arch, new String[]{"i86pc", "x86"}, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for 32-bit Windows, meaning a Windows name where isWindows64 says no.
     */
    private boolean isWindows() {
        String os = getOS();

        if (!os.startsWith("Windows")) {
            return false;
        } else if (isWindows64()) {
            return false;
        }

        return true;
    }

    /**
     * Requires a SysWOW64 directory first. If PROCESSOR_IDENTIFIER cannot be read, it falls back
     * to the JVM's data model and answers true for 64. Otherwise the first token is matched in
     * prefix mode; for example "AMD64 Family ..." gives "AMD64", and "AMD64".startsWith("AMD64")
     * is true.
     */
    private boolean isWindows64() {
        boolean isWOW64;
        String procArch;

        procArch = getWindowsProcArch();
        isWOW64 = windowsSysWOW64Exists();

        if (!isWOW64) {
            return false;
        } else if (procArch == null) {
            int dataModel = getJVMDataModel();
            if (dataModel == 64) {
                return true;
            } else {
                return false;
            }
        } else {
            if (matchArch(procArch, X86_64_ARCHS, true)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches SPARC Solaris only: arch "sparc" or "sparcv9" in any case.
     */
    boolean isSolaris() {
        String os = getOS();
        String arch = getArch();
        boolean startsWithSolaris = (os.startsWith("SunOS")
                || os.startsWith("Solaris")
                || os.startsWith("SunOs"));

        if (startsWithSolaris
                && (arch.equalsIgnoreCase("sparc")
                || arch.equalsIgnoreCase("sparcv9"))) {
            return true;
        }

        return false;
    }

    private String getArch() {
        if (arch != null) {
            return arch;
        }

        arch = System.getProperty("os.arch");

        return arch;
    }

    /**
     * Non-Itanium HP-UX. getOS has already folded every HP-UX spelling into "HP-UX" or "HP-UXIT".
     */
    boolean isHPUX() {
        String os = getOS();

        if (os.startsWith("HP-UX")) {
            if (!os.equals("HP-UXIT")) {
                return true;
            }
        }

        return false;
    }

    boolean isAIX() {
        String os = getOS();

        if (os.startsWith("AIX")) {
            return true;
        }

        return false;
    }

    /**
     * 32-bit x86 Linux only. Returning false whenever the 64-bit probe succeeds keeps this check
     * and isLinuxAMD64 mutually exclusive, but the probe can run uname and throw.
     */
    boolean isLinux() throws Exception {
        if (isLinuxAMD64()) {
            return false;
        }

        String os = getOS();
        String arch = getArch();

        if (os.startsWith("Linux")
                && ("x86".equalsIgnoreCase(arch) || "i386".equalsIgnoreCase(arch))) {
            return true;
        }

        return false;
    }

    /**
     * Accepts a result only if the array exists and index 2 holds an Integer exit code. The exit
     * code's value is not checked. On rejection it records isLinuxAMD64 as false.
     */
    private boolean noErrors(Object[] o) {
        if (o == null) {
            isLinuxAMD64 = false;
            return false;
        }
        if (o[2] == null || !(o[2] instanceof Integer)) {
            isLinuxAMD64 = false;
            return false;
        }

        return true;
    }

    /**
     * Trims stdout (index 0) and compares it exactly, ignoring case; for example "x86_64\n"
     * becomes "x86_64" and matches. It only ever records true and leaves false to its callers.
     */
    private boolean determine(Object[] o) {
        String proc = ((String) o[0]).trim();
        if (matchArch(proc, X86_64_ARCHS, false)) {
            isLinuxAMD64 = true;
            return true;
        }

        return false;
    }

    /**
     * Runs /bin/uname with one option and waits for it. IO and interrupt failures are logged and
     * rethrown, so they surface through isLinuxAMD64 and pkgString.
     */
    private boolean runCommand(String parameter) throws Exception {
        Object[] o = null;

        try {
            o = execCommand(new String[]{"/bin/uname", parameter}, null, true);
        } catch (IOException | InterruptedException e) {
            SUMLogger.logError(e.getMessage(), e, getClass().getSimpleName(), Level.SEVERE);
            throw e;
        }
        if (!noErrors(o)) {
            return false;
        }
        if (determine(o)) {
            return true;
        }

        return false;
    }

    /**
     * Tries the processor type (-p) first and then the machine hardware name (-m). A -p run that
     * fails noErrors records false, but -m still runs and can overwrite it with true. False is
     * recorded here only when neither output matches.
     */
    private boolean runCommand() throws Exception {
        boolean p = runCommand("-p");
        if (p) {
            return true;
        }
        boolean m = runCommand("-m");
        if (m) {
            return true;
        }
        isLinuxAMD64 = false;
        return false;
    }

    /**
     * Only Linux reaches the uname probe. Non-Linux answers return false without being cached,
     * which costs only string checks on each call.
     */
    boolean isLinuxAMD64() throws Exception {
        String os = getOS();

        if (isLinuxAMD64 != null) {
            return isLinuxAMD64;
        }

        if (isAnyWindows() || isAS400()) {
            return false;
        } else if (!os.startsWith("Linux")) {
            return false;
        } else {
            return runCommand();
        }
    }

    /**
     * Any Windows, whatever its bitness.
     */
    public boolean isAnyWindows() {
        String os = getOS();
        if (os.startsWith("Windows")) {
            return true;
        }

        return false;
    }

    boolean isAS400() {
        String os = getOS();
        if (os.startsWith("OS/400")) {
            return true;
        }

        return false;
    }

    public boolean isMacOSX() {
        String os = getOS();
        if (os.startsWith("Mac OS X")) {
            return true;
        }

        return false;
    }

    /**
     * Case-sensitive exact match on "s390x".
     */
    boolean isLinuxS390X() {
        String os = getOS();
        String arch = getArch();
        if (os.startsWith("Linux") && "s390x".equals(arch)) {
            return true;
        }

        return false;
    }

    /**
     * The checks short-circuit, but isLinux and isLinuxAMD64 can still run uname and throw.
     */
    public boolean isUNIX() throws Exception {
        return (isSolaris() || isHPUX() || isAIX()
                || isLinux() || isMacOSX() || isHPUXIT()
                || isSolarisAMD64() || isLinuxAMD64() || isLinuxS390X());
    }

    /**
     * In exact mode, an entry matches when it equals arch ignoring case. In prefix mode, an entry
     * matches when it starts with arch, case-sensitively; for example "amd" matches "amd64".
     * Callers pass a non-null arch in prefix mode, since startsWith rejects null.
     */
    private boolean matchArch(String arch, String[] archs, boolean substring) {
        for (int i = 0; i < archs.length; i++) {
            if (substring) {
                if (archs[i].startsWith(arch)) {
                    return true;
                }
            } else {
                if (archs[i].equalsIgnoreCase(arch)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the JVM bitness. Linux s390 gives 31 and s390x gives 64. Otherwise it uses
     * sun.arch.data.model, then the IBM property, then guesses from os.arch: for example "amd64"
     * contains "64" and gives 64, while "x86" gives 32. A non-numeric property value makes
     * parseInt throw NumberFormatException.
     */
    private int getJVMDataModel() {
        String model = System.getProperty("sun.arch.data.model");
        String ibmModel = System.getProperty("com.ibm.vm.bitmode");
        String os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        if (os.equalsIgnoreCase("linux")) {
            if (osArch.equalsIgnoreCase("s390")) {
                return 31;
            }
            if (osArch.equalsIgnoreCase("s390x")) {
                return 64;
            }
        }

        /* fall back to the IBM JVM property when the standard one is missing */
        if (model == null && ibmModel != null) {
            model = ibmModel;
        }
        if (model == null) {
            if (osArch == null) {
                return 32;
            } else if (osArch.indexOf("64") != -1) {
                return 64;
            } else {
                return 32;
            }
        } else {
            return Integer.parseInt(model);
        }
    }

    /**
     * Caches its answer only on Windows. If SystemRoot is "C:\Windows", for example, it checks for
     * "C:\Windows\SysWOW64".
     */
    private boolean windowsSysWOW64Exists() {
        File f;

        if (isSysWOW64 != null) {
            return isSysWOW64;
        }

        String os = getOS();
        if (!os.startsWith("Windows")) {
            return false;
        }

        String systemRoot = getWindowsEnvVarVal("SystemRoot");

        if (systemRoot == null) {
            isSysWOW64 = false;
            return false;
        }

        f = new File(systemRoot + File.separator + "SysWOW64");
        if (f.exists()) {
            isSysWOW64 = true;
        } else {
            isSysWOW64 = false;
        }
        return isSysWOW64;
    }

    /**
     * Keeps only the first whitespace-delimited token of the identifier; a null or empty variable
     * is already returned as null by getWindowsEnvVarVal.
     */
    private String getWindowsProcArch() {
        String procIdent, os = getOS();

        if (!os.startsWith("Windows")) {
            return null;
        }

        if (windowsProcArch != null) {
            return windowsProcArch;
        }

        procIdent = getWindowsEnvVarVal("PROCESSOR_IDENTIFIER");
        if (procIdent == null) {
            return null;
        }

        StringTokenizer tK = new StringTokenizer(procIdent);
        if (tK.hasMoreTokens()) {
            procIdent = tK.nextToken();
        }
        windowsProcArch = procIdent;
        return procIdent;
    }

    /**
     * Reads a Windows environment variable by running a temporary batch file through cmd.
     */
    private String getWindowsEnvVarVal(String variable) {
        Writer fW = null;
        FileOutputStream outBatFile = null;
        String line;
        String os = getOS();

        if (!os.startsWith("Windows")) {
            return null;
        }

        try {
            // Each lookup writes a new temp file, which is deleted after cmd has run it.
            File batFile = File.createTempFile("envvar", ".bat");

            outBatFile = new FileOutputStream(batFile, false);

            fW = new OutputStreamWriter(outBatFile, "UTF-8");

            // "@echo off" stops cmd from echoing each batch line, so the only stdout line is
            // NAME=value.
            fW.write("@echo off" + System.getProperty("line.separator"));
            fW.write("REM this batch file echoes the var " + variable + System.getProperty("line.separator"));
            // Inside a batch file an undefined %NAME% expands to nothing, so an unset variable
            // prints "NAME=" and hits the empty-value check below.
            fW.write("echo " + variable + "=%" + variable + "%" + System.getProperty("line.separator"));
            // The writer must be closed before cmd runs the file so that its contents are on disk;
            // setting it to null stops the finally block from closing it a second time.
            fW.close();
            fW = null;

            String[] cmd = {"CMD", "/C", batFile.getCanonicalPath()};
            Object[] o = execCommand(cmd, null, true);
            // The file is no longer needed once the command has finished; a failed delete is only
            // logged.
            if (!batFile.delete()) {
                SUMLogger.logDebug("Cannot delete temporary file " + batFile.getAbsolutePath());
            }
            // A missing result or a nonzero cmd exit code is treated as "unknown" and returns
            // null.
            if (o == null || ((Integer) o[2]).intValue() != 0) {
                SUMLogger.logDebug("Could not determine " + variable);
                return null;
            }

            if (o[0] == null) {
                SUMLogger.logDebug("Could not determine " + variable + " null output");
                return null;
            }

            line = (String) o[0];

            /* remove the last line.seperator if it was there */
            if (line.endsWith(System.getProperty("line.separator"))) {
                line = line.substring(0, line.length() - System.getProperty("line.separator").length());
            }

            if (!line.startsWith(variable + "=")) {
                SUMLogger.logDebug("Variable " + variable + " is not set");
                return null;
            }
            // Drops the "NAME=" prefix, which is the variable's length plus one character, leaving
            // only the value.
            line = line.substring(variable.length() + 1);
            if (!line.equals("")) {
                return line;
            }
            SUMLogger.logDebug("Variable " + variable + " is not set");
            return null;
        } catch (IOException ioe) {
            SUMLogger.logError(ioe.getMessage(), ioe, getClass().getSimpleName(), Level.SEVERE);
            return null;
        } catch (InterruptedException ie) {
            SUMLogger.logError(ie.getMessage(), ie, getClass().getSimpleName(), Level.SEVERE);
            return null;
        } finally {
            // Both close helpers accept null, so the finally block works whether setup failed
            // early or finished.
            safeClose(fW);
            safeClose(outBatFile);
        }
    }

    /**
     * Uses the default output limits. Returns null if command is null or waitFor is false;
     * otherwise returns {stdout, stderr, exitCode}.
     */
    public Object[] execCommand(String[] command, String[] envp, boolean waitFor)
            throws IOException, InterruptedException {
        return execCommand(command, envp, waitFor, CommandStreamReader.MAX_READ_CHARS, CommandStreamReader.MAX_RUN_CHARS);

    }

    private Object[] execCommand(String[] command, String[] envp, boolean waitFor, long maxReadChars, long maxRunChars)
            throws IOException, InterruptedException {
        return execCommandInternal(command, envp, waitFor,
                CommandStreamReader.MAX_READ_CHARS, CommandStreamReader.MAX_RUN_CHARS, null, null);
    }

    /**
     * Fire-and-forget launch: the arrays are copied so that the thread does not depend on the
     * caller's arrays after return. The child's output is never read and its exit is never
     * awaited, and launch failures are only logged.
     */
    private void runSeparate(String[] command, String[] envp) {
        SUMLogger.logDebug("Don't wait for the command, spin off a thread");

        final String[] commandCopy = new String[command.length];
        System.arraycopy(command, 0, commandCopy, 0, command.length);

        final String[] envpCopy = (envp == null) ? null : new String[envp.length];
        if (envp != null) {
            System.arraycopy(envp, 0, envpCopy, 0, envp.length);
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream os = null;
                try {
                    Process process = Runtime.getRuntime().exec(commandCopy, envpCopy, null);
                    // Closing the child's stdin gives end-of-input to any command that reads from
                    // it.
                    os = process.getOutputStream();
                    os.flush();
                    os.close();
                    os = null;
                } catch (IOException io) {
                    SUMLogger.logDebug("IO exception in execCommandInternal: " + io);
                } finally {
                    safeClose(os);
                }
            }

        });

        t.start();
        SUMLogger.logDebug("Thread spun off, return null");
    }

    /**
     * Index 0 holds the stdout text, index 1 the stderr text (or null), and index 2 the exit code
     * autoboxed to Integer, which noErrors and getWindowsEnvVarVal check.
     */
    private Object[] createRetVal(CommandStreamReader stdOutCSR, CommandStreamReader stdErrCSR, int returnVal) {
        StringBuilder stdOutBuffer, stdErrBuffer;
        Object[] retVal = new Object[3];

        stdOutBuffer = stdOutCSR.getStringBuffer();
        retVal[0] = null;
        if (stdOutBuffer != null) {
            retVal[0] = stdOutBuffer.toString();
        }

        stdErrBuffer = null;
        if (stdErrCSR != null) {
            stdErrBuffer = stdErrCSR.getStringBuffer();
        }
        retVal[1] = null;
        if (stdErrBuffer != null) {
            retVal[1] = stdErrBuffer.toString();
        }
        retVal[2] = returnVal;

        return retVal;
    }

    /**
     * Rethrows the IOException captured by a reader thread, checking stdout before stderr, so a
     * broken read makes the whole command fail.
     */
    private void logIfErrors(InputStreamRunnable stdOutRunnable, InputStreamRunnable stdErrRunnable) throws IOException {
        if (stdOutRunnable.getIOException() != null) {
            throw stdOutRunnable.getIOException();
        }

        if (stdErrRunnable.getIOException() != null) {
            throw stdErrRunnable.getIOException();
        }
    }

    /**
     * On a nonzero exit, passes each reader's captured output to logOutput.
     */
    private void nonZeroCode(int returnVal, String[] command, CommandStreamReader stdOutCSR, CommandStreamReader stdErrCSR)
            throws IOException {
        if (returnVal != 0) {
            stdOutCSR.logOutput();
            if (stdErrCSR != null) {
                stdErrCSR.logOutput();
            }
        }
    }

    /**
     * Launches the command and waits for it with both output streams drained. If the caller
     * supplies its own stdout reader, only the exit code is returned, in a one-element array.
     */
    private Object[] execCommandInternal(String[] command, String[] envp, boolean waitFor, long maxReadChars,
            long maxRunChars, InputStreamRunnable stdOutRunnable, InputStreamRunnable stdErrRunnable)
            throws IOException, InterruptedException {
        if (command == null) {
            return null;
        }

        int returnVal = 0;
        boolean customReaders = false;

        if (!waitFor) {
            runSeparate(command, envp);
            return null;
        }

        Process process = Runtime.getRuntime().exec(command, envp, null);
        // Stdin is closed at once, because the commands run here expect no input.
        process.getOutputStream().flush();
        process.getOutputStream().close();

        CommandStreamReader stdOutCSR = null;
        CommandStreamReader stdErrCSR = null;

        if (stdOutRunnable == null) {
            stdOutCSR = new CommandStreamReader("stdout", maxReadChars, maxRunChars, null);
            stdOutRunnable = stdOutCSR;
        } else {
            customReaders = true;
        }

        if (stdErrRunnable == null) {
            stdErrCSR = new CommandStreamReader("stderr", maxReadChars, maxRunChars, null);
            stdErrRunnable = stdErrCSR;
        }

        stdOutRunnable.setInputStream(process.getInputStream());
        stdErrRunnable.setInputStream(process.getErrorStream());

        // Both readers must be running before waitFor: a child that fills an undrained pipe buffer
        // would block, and waitFor would never return.
        Thread stdOutReader = new Thread(stdOutRunnable);
        Thread stdErrReader = new Thread(stdErrRunnable);
        stdOutReader.start();
        stdErrReader.start();

        process.waitFor();
        returnVal = process.exitValue();

        // Joining the threads ensures both buffers are complete before they are read, and that any
        // reader IOException has been recorded.
        stdOutReader.join();
        stdErrReader.join();

        logIfErrors(stdOutRunnable, stdErrRunnable);

        /* custom readers keep the output themselves, only the exit code is returned */
        if (customReaders) {
            return new Object[]{returnVal};
        }

        nonZeroCode(returnVal, command, stdOutCSR, stdErrCSR);

        return createRetVal(stdOutCSR, stdErrCSR, returnVal);
    }

    /**
     * Reads one process stream line by line into either a StringBuilder or a UTF-8 file. An
     * IOException is kept for the launching thread instead of being thrown.
     */
    private class CommandStreamReader implements InputStreamRunnable {

        /**
         * Characters kept before capture stops; reading goes on up to MAX_RUN_CHARS, after which
         * it stops entirely.
         */
        public static final long MAX_READ_CHARS = 1000000;
        public static final long MAX_RUN_CHARS = 50000000;
        private InputStream is;
        private long maxReadChars;
        private long maxRunChars;
        private Writer fw;
        private File outputFile;
        private IOException ioe;
        private StringBuilder sb;

        public CommandStreamReader(String type, long maxReadChars, long maxRunChars, File outputFile) throws IOException {
            // Limits below 5120 are raised to 6020; for example a limit of 1000 becomes 6020.
            if (maxReadChars < 5120) {
                maxReadChars = 6020;
            }

            if (maxRunChars < 5120) {
                maxRunChars = 6020;
            }

            this.maxReadChars = maxReadChars;
            this.maxRunChars = maxRunChars;
            this.outputFile = outputFile;
            this.ioe = null;
            this.fw = null;
            this.sb = null;

            // Exactly one of fw and sb is non-null, and the read and log methods branch on which
            // one it is.
            if (outputFile != null) {
                this.fw = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
            } else {
                sb = new StringBuilder();
            }

            new ArrayList<>();
        }

        @Override
        public void setInputStream(InputStream is) {
            this.is = is;
        }

        @Override
        public InputStream getInputStream() {
            return is;
        }

        @Override
        public void setIOException(IOException ioe) {
            this.ioe = ioe;
        }

        @Override
        public IOException getIOException() {
            return ioe;
        }

        public StringBuilder getStringBuffer() {
            return sb;
        }

        @Override
        public void run() {
            try {
                readCommandStream();
            } catch (IOException ioe) {
                this.ioe = ioe;
            }
        }

        /**
         * lineChars is a running total of characters, not counting line terminators. With the
         * defaults, lines are saved until the total passes 1,000,000; the line that crosses the
         * limit is not saved. Later lines are read but only the latest is kept, and that one is
         * appended after the loop. Once the total passes 50,000,000, reading stops and that last
         * line is dropped.
         */
        private void readCommandStream() throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null, lastLine = null;
            long lineChars = 0;
            boolean ignoreInput = false;

            while ((line = br.readLine()) != null) {
                lineChars = lineChars + line.length();

                if (!ignoreInput && (lineChars > maxReadChars)) {
                    SUMLogger.logDebug("Command output exceeded "
                            + maxReadChars
                            + " characters, skipping output until the end");
                    ignoreInput = true;
                }
                if (lineChars > maxRunChars) {
                    SUMLogger.logDebug("Command output exceeded "
                            + maxRunChars
                            + " characters, aborting command");
                    // Clearing lastLine prevents a line from after the cutoff being appended once
                    // reading is aborted.
                    lastLine = null;
                    break;
                }
                if (ignoreInput) {
                    lastLine = line;
                    continue;
                }
                if (fw != null) {
                    fw.write(line + System.getProperty("line.separator"));
                } else {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
            }

            // Closing the reader also closes the process stream it wraps.
            br.close();
            br = null;

            if (lastLine != null) {
                if (fw != null) {
                    fw.write(lastLine + System.getProperty("line.separator"));
                } else {
                    sb.append(lastLine).append(System.getProperty("line.separator"));
                }
            }

            // Closing the file writer ensures everything written has reached the file.
            if (fw != null) {
                fw.close();
                fw = null;
            }
        }

        public void logOutput() throws IOException {
            if (outputFile != null) {
                if (outputFile.exists() && (outputFile.length() != 0)) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(outputFile), "UTF-8"));
                    int charsRead = 0;
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        charsRead += line.length();
                        if (charsRead > 5120) {
                            break;
                        }
                    }
                    br.close();
                } else {
                    return;
                }
            } else {
                if (sb.length() == 0) {
                    return;
                }
                String[] lines;
                String first5K = sb.substring(0, sb.length() > 5120 ? 5120 : sb.length());
                lines = first5K.split("\\r?\\n");
                if (lines == null) {
                    return;
                }
            }
        }

    }

    /**
     * Returns whether the stream closed; null counts as success, and a close failure is logged at
     * debug level.
     */
    private boolean safeClose(OutputStream os) {
        if (os == null) {
            return true;
        }

        try {
            os.close();
            return true;
        } catch (IOException ioe) {
            SUMLogger.logDebug("safeClose: failed to close the OutputStream: " + ioe);
            return false;
        }
    }

    /**
     * Same contract as the OutputStream overload, applied to a Writer.
     */
    private boolean safeClose(Writer wr) {
        if (wr == null) {
            return true;
        }

        try {
            wr.close();
            return true;
        } catch (IOException ioe) {
            SUMLogger.logDebug("safeClose: failed to close the Writer: " + ioe);
            return false;
        }
    }

    /**
     * Reads os.name once. The four HP-UX spellings are normalized: an arch starting with IA64/ia64
     * gives "HP-UXIT" and anything else gives "HP-UX". Other names are kept as they are. Because
     * the value is cached, every check sees the same name.
     */
    private String getOS() {
        if (os != null) {
            return os;
        }

        os = System.getProperty("os.name");

        if ((os.startsWith("HP-UX"))
                || (os.startsWith("hp-ux"))
                || (os.startsWith("HPUX"))
                || (os.startsWith("hpux"))) {
            String arch = System.getProperty("os.arch");
            if ((arch.startsWith("IA64")) || (arch.startsWith("ia64"))) {
                os = "HP-UXIT";
            } else {
                os = "HP-UX";
            }

        }

        return os;
    }

}
