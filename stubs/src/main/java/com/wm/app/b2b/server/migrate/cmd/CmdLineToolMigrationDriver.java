/*
 * Stand-in for the outside migration framework: the command-line migration driver. It asks for the
 * old and new installations, lets each configured client ask its yes/no question on the console
 * (or takes the answers from the silent answer file) and then runs the migrators.
 *
 * The migrators come from "migrators.properties" beside the concrete driver class:
 * appDataProvider=<class>, bundles=<resource bundles, comma separated>, migrators=<names, in order>,
 * <name>.client=<class>, <name>.migrator=<class>.
 * Arguments: -srcDir, -srcVersion, -destDir, -destVersion, -silent, -importFile (the answer file,
 * also the setting watt.migrate.import.file: <migrator name>=yes|no, continueOnError=yes|no).
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.DefaultMigratorAppDataProvider;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.app.b2b.server.migrate.UserFeedbackProvider;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CmdLineToolMigrationDriver implements UserFeedbackProvider {

    private static final String CONFIG_RESOURCE = "migrators.properties";
    private static final String IMPORT_FILE_PROPERTY = "watt.migrate.import.file";

    private final CmdLineProcessor cmdLineProcessor;
    private final boolean silent;
    private DefaultMigratorAppDataProvider appDataProvider;
    private final List<MigratorBean> migratorBeans = new ArrayList<>();
    private BufferedReader console;
    private Properties answers;
    private String currentMigrator;
    private InstallationData installationData;
    private String destDir;

    public CmdLineToolMigrationDriver(String[] pCmdLineArgs) throws MigrationException {
        cmdLineProcessor = new CmdLineProcessor(pCmdLineArgs);
        silent = Boolean.parseBoolean(arg("-silent"));
        if (arg("-importFile") != null) {
            System.setProperty(IMPORT_FILE_PROPERTY, arg("-importFile"));
        }
    }

    /** A run whose installations and versions are already known, e.g. when the new one is installed over the old. */
    public CmdLineToolMigrationDriver(String pSrcDir, String pSrcVersion, String pDestDir, String pDestVersion,
            boolean pIsOverInstall) throws MigrationException {
        this(new String[] { "-srcDir", pSrcDir, "-srcVersion", pSrcVersion, "-destDir", pDestDir, "-destVersion",
                pDestVersion });
    }

    /** Reads the migrator configuration, registers its message bundles and becomes the host of the run. */
    public void init() throws MigrationException {
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream(CONFIG_RESOURCE)) {
            if (in == null) {
                throw new MigrationException(MigrationUtil.formatMessage("noMigratorConfig", CONFIG_RESOURCE));
            }
            config.load(in);
        } catch (IOException e) {
            throw new MigrationException(e);
        }
        ClassLoader loader = getClass().getClassLoader();
        for (String bundle : config.getProperty("bundles", "").split(",")) {
            if (!bundle.isBlank()) {
                MigrationUtil.addBundle(bundle.trim(), loader);
            }
        }
        appDataProvider = newInstance(config.getProperty("appDataProvider", DefaultMigratorAppDataProvider.class.getName()));
        for (String name : config.getProperty("migrators", "").split(",")) {
            if (!name.isBlank()) {
                name = name.trim();
                migratorBeans.add(new MigratorBean(name, config.getProperty(name + ".client"),
                        config.getProperty(name + ".migrator")));
            }
        }
        console = new BufferedReader(new InputStreamReader(System.in));
        MigrationApp.setUserFeedbackProvider(this);
    }

    public String gatherSrcDir() throws MigrationException {
        String srcDir = arg("-srcDir");
        if (srcDir == null) {
            if (silent) {
                throw new MigrationException(MigrationUtil.formatMessage("silentNeedsArg", "-srcDir"));
            }
            srcDir = askOrFail(MigrationUtil.formatMessage("promptSrcDir"), null);
        }
        if (!appDataProvider.isValidProductSrcDir(srcDir)) {
            throw new MigrationException(MigrationUtil.formatMessage("invalidSrcDir", srcDir));
        }
        return srcDir;
    }

    public String gatherSrcVersion(String pSrcDir) {
        return arg("-srcVersion") != null ? arg("-srcVersion") : appDataProvider.getVersion(pSrcDir);
    }

    /** The proposed new installation: -destDir, else the provider's. */
    public String gatherDestDir() {
        destDir = arg("-destDir") != null ? arg("-destDir") : appDataProvider.getDestDir();
        return destDir;
    }

    public String gatherDestVersion() {
        return arg("-destVersion") != null ? arg("-destVersion") : appDataProvider.getVersion(destDir);
    }

    /** Asks for the new installation, offering the given one; silent runs and -destDir take it as it is. */
    public String gatherDestDir(String pDefault) throws MigrationException {
        destDir = silent || arg("-destDir") != null ? pDefault : askOrFail(MigrationUtil.formatMessage("promptDestDir"), pDefault);
        return destDir;
    }

    /** Lets every client ask its question, then runs every migrator with its client's data. */
    public void processMigration(String pSrcDir, String pDestDir, String pSrcVersion, String pDestVersion,
            Boolean pPrintSummary) throws MigrationException {
        installationData = new InstallationData(pSrcDir, pDestDir);
        MigrationUtil.recordMessage(MigrationUtil.formatMessage("migrating", pSrcDir, pSrcVersion, pDestDir, pDestVersion));
        if (silent) {
            loadAnswers();
        }
        List<CmdMigratorClient> clients = new ArrayList<>();
        for (MigratorBean bean : migratorBeans) {
            CmdMigratorClient client = newInstance(bean.getClientClassName());
            client.setMigratorBean(bean);
            currentMigrator = bean.getName();
            client.gatherData();
            clients.add(client);
        }
        MigrationUtil.recordMessage(MigrationUtil.formatMessage("selectedMigrators"));
        for (CmdMigratorClient client : clients) {
            if (client.isSelected()) {
                MigrationUtil.recordMessage("  " + client.getSelectedMessage());
            }
        }
        for (CmdMigratorClient client : clients) {
            MigratorBean bean = client.getMigratorBean();
            try {
                MigrationBase migrator = newInstance(bean.getMigratorClassName());
                migrator.setMigratorBean(bean);
                migrator.migrate(client.getInputData());
            } catch (Exception e) {
                String message = MigrationUtil.formatMessage("migratorFailed", bean.getName(), e.getLocalizedMessage());
                MigrationApp.addMigrationEvent(new MigrationEvent(bean.getName(), bean.getName(), message, false,
                        e.getLocalizedMessage(), e));
                MigrationUtil.recordError("cmdMigrationDriverErrorMsg", message, e);
                if (!continueOnError(e.getLocalizedMessage())) {
                    throw new MigrationException(e);
                }
            }
        }
        if (Boolean.TRUE.equals(pPrintSummary)) {
            MigrationUtil.recordMessage(MigrationUtil.formatMessage("summary"));
            MigrationApp.getMigrationEvents().forEach(event -> MigrationUtil.recordMessage("  " + event));
        }
    }

    public void cleanup() {
        MigrationApp.setUserFeedbackProvider(null);
        answers = null;
    }

    public boolean isSilentMigrate() {
        return silent;
    }

    public CmdLineProcessor getCmdLineProcessor() {
        return cmdLineProcessor;
    }

    @Override
    public InstallationData getInstallationData() {
        return installationData;
    }

    /** Silent runs answer with the answer file's value for the current migrator (none means no). */
    @Override
    public boolean promptForYesOrNo(String message) throws IOException {
        if (silent) {
            boolean answer = Boolean.TRUE.equals(parseYesNo(answers.getProperty(currentMigrator, "no")));
            MigrationUtil.recordMessage(message + " " + (answer ? "yes" : "no"));
            return answer;
        }
        Boolean answer = null;
        while (answer == null) {
            answer = parseYesNo(ask(message + " (yes/no)", null));
        }
        return answer;
    }

    @Override
    public boolean continueOnError(String message) {
        try {
            if (silent) {
                return Boolean.TRUE.equals(parseYesNo(answers.getProperty("continueOnError", "no")));
            }
            return promptForYesOrNo(MigrationUtil.formatMessage("promptContinue", message));
        } catch (IOException e) {
            return false;
        }
    }

    private void loadAnswers() throws MigrationException {
        String importFile = System.getProperty(IMPORT_FILE_PROPERTY);
        if (importFile == null) {
            throw new MigrationException(MigrationUtil.formatMessage("silentNoImportFile"));
        }
        answers = new Properties();
        try (InputStream in = new FileInputStream(importFile)) {
            answers.load(in);
        } catch (IOException e) {
            throw new MigrationException(e);
        }
    }

    private String askOrFail(String prompt, String pDefault) throws MigrationException {
        try {
            return ask(prompt, pDefault);
        } catch (IOException e) {
            throw new MigrationException(e);
        }
    }

    /** Reads one answer from the console; an empty answer takes the default, end of input fails. */
    private String ask(String prompt, String pDefault) throws IOException {
        while (true) {
            System.out.print(pDefault == null ? prompt + ": " : prompt + " [" + pDefault + "]: ");
            System.out.flush();
            String line = console.readLine();
            if (line == null) {
                throw new EOFException(MigrationUtil.formatMessage("noAnswer", prompt));
            }
            line = line.trim();
            if (!line.isEmpty() || pDefault != null) {
                return line.isEmpty() ? pDefault : line;
            }
        }
    }

    private static Boolean parseYesNo(String answer) {
        switch (answer.trim().toLowerCase()) {
        case "yes": case "y": case "true":
            return Boolean.TRUE;
        case "no": case "n": case "false":
            return Boolean.FALSE;
        default:
            return null;
        }
    }

    private String arg(String key) {
        return cmdLineProcessor.getArgsKeyValue().get(key);
    }

    @SuppressWarnings("unchecked")
    private <T> T newInstance(String className) throws MigrationException {
        try {
            return (T) Class.forName(className, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new MigrationException(MigrationUtil.formatMessage("cannotCreate", className, e));
        }
    }
}
