/*
 * Builds per-product configuration files from a zipped configuration template and later writes
 * them into a main configuration archive. For each product, prepareConfiguration unzips the
 * product's archive next to it and gathers three kinds of files: descriptor/template pairs under
 * "files" whose placeholders are filled from the product properties, user-supplied files copied to
 * places named by ".file" descriptors, and an instance XML with its properties file. Every
 * gathered file goes into a static map, keyed by the file and holding its path relative to the
 * unzipped directory. copyFilesToMainConfiguration then opens the main configuration as a zip file
 * system and writes each file to that relative path, so all products must be prepared first.
 * Failures are not thrown; they are gathered in a MultiStatus that getConfigurationsStatuses
 * returns.
 */
package com.zallador.plm.sd.provision.internal.data;

import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IVarsSubstitute;
import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.XMLUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A single instance holds the prepared-product names and the error statuses, while the
 * prepared-file map is static.
 */
public class ProductsConfigurationsFactory {

    private static final String PLUGIN_ID = "com.zallador.plm.sd.platform.repository";
    private static final String LICENSE_FILE = "license.file";
    private static final String ZIP_EXT = ".zip";
    private static final String SLASH = "/";
    private static final String PROPERTIES_EXT = ".properties";
    private static final String XML_EXT = ".xml";
    private static final String PATH_NODE = "//path";
    private static final String FILE_URI = "file:";
    private static final String DATA_NODE = "//data";
    private static final String PLACEHOLDER_SUFFIX = "}}";
    private static final String PLACEHOLDER_PREFIX = "{{";
    private static final String INSTANCES = "instances";
    private static final String DATA = "data";
    private static final String FILES = "files";

    /**
     * Created by the first getInstance call; the tools passed to later calls are ignored.
     */
    private static ProductsConfigurationsFactory instance;
    private Set<String> successfullyPreparedProducts = new HashSet<>();
    /**
     * Stays null until the first error, when addStatus creates it.
     */
    private MultiStatus statuses;
    /**
     * Maps a file inside an unzipped configuration to its relative path, such as
     * "files/db-conf.xml"; putting the same File again replaces its target path.
     */
    private static Map<File, String> files = new HashMap<>();

    private Logger logger = LoggerFactory.getLogger(ProductsConfigurationsFactory.class);

    private ITools tools;
    private IVarsSubstitute varsSubstitute;

    private ProductsConfigurationsFactory(ITools tools, IVarsSubstitute varsSubstitute) {
        this.tools = tools;
        this.varsSubstitute = varsSubstitute;
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still yield one instance.
     */
    public static synchronized ProductsConfigurationsFactory getInstance(ITools tools, IVarsSubstitute varsSubstitute) {
        if (instance == null) {
            instance = new ProductsConfigurationsFactory(tools, varsSubstitute);
        }
        return instance;
    }

    // Unzips the product configuration and collects the files prepared for it
    public void prepareConfiguration(String configurationName, Properties properties, File configurationsDir) { // NOSONAR
        // For example, name "prod" with directory /cfg reads /cfg/prod.zip and unpacks it into
        // /cfg/prod.
        File configurationZipFile = new File(configurationsDir, configurationName + ZIP_EXT);
        if (!configurationZipFile.exists()) {
            logger.info(String.format("ProductConfigurationsFactory> prepareConfiguration There is no configuration available for " + configurationName));
            return;
        }
        File configurationTempDir = new File(configurationsDir, configurationName);

        // An unzip failure is only recorded, and the method still scans configurationTempDir for
        // files.
        try {
            FileUtils.unzip(configurationZipFile, configurationTempDir);
        } catch (FileNotFoundException e) {
            addErrorStatusAndLogMessage("Configuration ZIP file is not found. Reason: %s", e);
        } catch (IOException e) {
            addErrorStatusAndLogMessage("Problem occurs when trying to manipulate the configuration ZIP file. Reason: %s", e);
        }

        // Order matters: the copy step rewrites each ".file" property to its installation path in
        // the caller's Properties, so the instance step substitutes those rewritten values, while
        // the template step sees the original ones.
        files.putAll( getTemplateFilesAndConfigurations(properties, configurationTempDir));
        files.putAll( getCopyFilesAndConfigurations(properties, configurationTempDir));
        files.putAll( getPreparedInstanceFilesAndConfigurations(configurationName, properties, configurationTempDir));

        // The check is on the static map, so files from earlier products also count.
        if (files.isEmpty()) {
            return;
        }
        successfullyPreparedProducts.add(configurationName);
    }

    public Set<String> getSuccessfullyPreparedProducts() {
        return Collections.unmodifiableSet(successfullyPreparedProducts);
    }

    /**
     * With no recorded error this returns a new MultiStatus of severity 0, which is OK.
     */
    public IStatus getConfigurationsStatuses() {
        if (statuses == null) {
            return new MultiStatus(PLUGIN_ID, 0, "Successfully configured products.", null);
        }
        return statuses;
    }

    public Map<File, String> getPreparedFiles() {
        return Collections.unmodifiableMap(files);
    }

    public void copyFilesToMainConfiguration(File mainConfiguration) {
        // A null class loader lets the installed zip provider open the archive; its changes are
        // written when try-with-resources closes the file system.
        try (FileSystem fs = FileSystems.newFileSystem(Paths.get(mainConfiguration.getAbsolutePath()), (ClassLoader) null)) { // NOSONAR
            for (Map.Entry<File, String> f : files.entrySet()) {
                copyFilesToMainConfiguration(f.getKey(), fs.getPath(f.getValue()));
            }
        } catch (IOException e) {
            // Because the loop sits inside the try, one failing entry stops the remaining copies.
            addErrorStatusAndLogMessage("Exception while trying to put license file or replace the configuration file in the ZIP file. Reason: %s", e);
        }
    }

    private void copyFilesToMainConfiguration(File source, Path target) throws IOException {
        try {
            // REPLACE_EXISTING overwrites an entry already in the zip; IOExceptions other than
            // FileAlreadyExistsException propagate to the caller's loop.
            Files.copy(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (FileAlreadyExistsException fae) {
            logger.warn("Cannot move file. Fallback to our implementation of move operation");
            if (!FileUtils.copyFile(source, target.toFile())) {
                addErrorStatusAndLogMessage("Exception while trying to put license file or replace the configuration file "
                        + "in the ZIP file with the in-house implementation. Reason: %s", fae);
            }
        }
    }

    /**
     * Returns the instance XML and its data properties file only when at least one property stays
     * resolved after substitution; otherwise the map is empty.
     */
    public Map<File, String> getPreparedInstanceFilesAndConfigurations(String productName, Properties productProperties, File configurationTempDir) { // NOSONAR
        // Takes the first ".xml" file that listFiles yields in the instances directory, and
        // listFiles gives no set order.
        File instancesXmlFile = getFileFromType(new File(configurationTempDir, INSTANCES), XML_EXT);
        Map<File, String> preparedFiles = new HashMap<>();
        if (FileUtils.isNullOrDoesntExist(instancesXmlFile)) {
            logger.info("Instance creation is not supported for " + productName);
            return preparedFiles;
        }

        File instancesPropFile = getFileFromType(new File(configurationTempDir, INSTANCES + SLASH + DATA), PROPERTIES_EXT);
        if (FileUtils.isNullOrDoesntExist(instancesPropFile)) {
            String errorMsg = "Not found configuration properties file for " + productName + " !";
            addStatus(new Status(IStatus.ERROR, PLUGIN_ID, errorMsg), null);
            logger.error(String.format("ProductConfigurationsFactory> " + errorMsg));
            return preparedFiles;
        } else if (productProperties.size() == 1 && productProperties.containsKey(LICENSE_FILE) && !productName.endsWith("-update")) {
            logger.info("Instance creation is not selected for: " + productName);
            return preparedFiles;
        }

        // Backslashes are doubled, so C:\data becomes C:\\data; once it is put into the
        // .properties file and read back, the escape yields C:\data again. The caller's Properties
        // are changed in place.
        for (Map.Entry<Object, Object> entry : productProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (value.contains("\\")) {
                value = value.replace("\\", "\\\\");
            }
            productProperties.setProperty(key, value);
        }
        // Placeholders are replaced in the file on disk, which is then reloaded to see the result.
        substitutePropertiesPlaceholders(productProperties, instancesPropFile);
        Properties tempProperties = loadProperties(instancesPropFile);
        // This also rewrites instancesPropFile so it keeps only resolved, non-empty entries.
        Properties newProperties = removeNotReplacedOrEmptyProperties(tempProperties, instancesPropFile);
        if (!newProperties.isEmpty()) {
            // The +1 skips the separator: for temp dir /cfg/prod (9 characters),
            // /cfg/prod/instances/i.xml gives substring(10) = "instances/i.xml".
            int index = configurationTempDir.getAbsolutePath().length() + 1;
            preparedFiles.put(instancesXmlFile, instancesXmlFile.getAbsolutePath().substring(index));
            preparedFiles.put(instancesPropFile, instancesPropFile.getAbsolutePath().substring(index));
        }
        return preparedFiles;
    }

    /**
     * Each property ending in ".file" with a value is matched to a descriptor under "files" whose
     * name ends with the key plus ".xml", for example license.file.xml.
     */
    public Map<File, String> getCopyFilesAndConfigurations(Properties productProperties, File configurationTempDir) { // NOSONAR
        Map<File, String> preparedFiles = new HashMap<>();
        for (Object o : productProperties.entrySet()) {
            String key = (String) ((Map.Entry<?, ?>) o).getKey();
            String value = (String) ((Map.Entry<?, ?>) o).getValue();

            if (key.endsWith(".file") && StringUtils.isNotNullAndEmpty(value)) {
                File xmlConfiguration = getFileFromType(new File(configurationTempDir, FILES), key + XML_EXT);

                // Only license.file falls back to a files.xml descriptor, and only when no
                // matching descriptor was found.
                if (LICENSE_FILE.equals(key) && xmlConfiguration == null) {
                    xmlConfiguration = getFileFromType(new File(configurationTempDir, FILES), FILES + XML_EXT);
                }

                if (FileUtils.isNullOrDoesntExist(xmlConfiguration)) {
                    continue;
                }
                // Both node texts start with "file:", and the code strips it:
                // "file:lic/license.dat" becomes "lic/license.dat", under the files directory.
                String dataPath = getXmlNodeValueFromFile(xmlConfiguration, DATA_NODE);
                String pathInInstallation = getXmlNodeValueFromFile(xmlConfiguration, PATH_NODE);
                if (dataPath == null || pathInInstallation == null) {
                    continue;
                }

                // The property now holds the installation path instead of the user's source path,
                // which later substitutions see.
                productProperties.setProperty(key, pathInInstallation.substring(FILE_URI.length()));
                File fileTemp = new File(configurationTempDir, FILES + SLASH + dataPath.substring(FILE_URI.length()));

                // On non-Windows systems a path like dir\lic.dat becomes dir/lic.dat, so it
                // resolves.
                if (!Utils.isWindows()) {
                    value = value.replace("\\", SLASH);
                }

                if (!fileTemp.exists()) {
                    fileTemp.mkdirs();
                }

                File source = new File(value);
                try {
                    Files.copy(source.toPath(), fileTemp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    int index = configurationTempDir.getAbsolutePath().length() + 1;
                    preparedFiles.put(xmlConfiguration, xmlConfiguration.getAbsolutePath().substring(index));
                    preparedFiles.put(fileTemp, fileTemp.getAbsolutePath().substring(index));
                } catch (FileAlreadyExistsException fae) {
                    logger.warn("Cannot move file. Fallback to our implementation of move operation");
                    if (!FileUtils.copyFile(source, fileTemp)) {
                        addErrorStatusAndLogMessage("Cannot copy %s into the target folder using the in-house implementation!\nThe file corresponds to " + key + " property.", fae);
                    }
                } catch (IOException e) {
                    addErrorStatusAndLogMessage("Cannot copy %s into the target folder!\nThe file corresponds to " + key + " property.", e);
                }
            }
        }
        return preparedFiles;
    }

    /**
     * Every non-directory file under "files", except those ending in files.xml, is read as a
     * descriptor whose data node names a template file.
     */
    private Map<File, String> getTemplateFilesAndConfigurations(Properties properties, File configurationTempDir) {
        Map<File, String> preparedFiles = new HashMap<>();
        File filesDir = new File(configurationTempDir, FILES);
        if (!filesDir.exists()) {
            return preparedFiles;
        }
        File[] configurationsXmlFiles = getConfigurations(filesDir);
        for (File conf : configurationsXmlFiles) {
            String dataPath = getXmlNodeValueFromFile(conf, DATA_NODE);
            if (StringUtils.isNullOrEmpty(dataPath)) {
                continue;
            }

            File templatefile = new File(filesDir, dataPath.substring(FILE_URI.length()));
            if (!templatefile.exists()) {
                continue;
            }

            // Descriptors ending in db-conf.xml are used only when all five db.* properties are
            // non-empty; if db.password is empty, the database template is skipped, while other
            // descriptors are always used.
            if (!conf.getName().endsWith("db-conf.xml")
                    || !(StringUtils.isNullOrEmpty(properties.getProperty("db.alias"))
                    || StringUtils.isNullOrEmpty(properties.getProperty("db.type"))
                    || StringUtils.isNullOrEmpty(properties.getProperty("db.url"))
                    || StringUtils.isNullOrEmpty(properties.getProperty("db.username"))
                    || StringUtils.isNullOrEmpty(properties.getProperty("db.password")))) {
                // Both the descriptor and its template are rewritten in place before being
                // recorded.
                substitutePropertiesPlaceholders(properties, conf);
                substitutePropertiesPlaceholders(properties, templatefile);
                logger.info("ProductConfigurationsFactory> Add " + conf.getName() + " to the configuration template");
                int index = configurationTempDir.getAbsolutePath().length() + 1;
                preparedFiles.put(conf, conf.getAbsolutePath().substring(index));
                preparedFiles.put(templatefile, templatefile.getAbsolutePath().substring(index));
            }
        }
        return preparedFiles;
    }

    /**
     * Returns null when the file cannot be parsed or the node is absent; parse errors are also
     * recorded as statuses.
     */
    private String getXmlNodeValueFromFile(File f, String nodeName) {
        String value = null;
        try {
            Document document = getDocument(f);
            value = document != null ? getXmlNodeValue(document, nodeName) : null;
        } catch (DOMException | XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
            addErrorStatusAndLogMessage("Problem occurs when trying to manipulate " + f.getAbsolutePath() +". Reason: %s", e);
        }
        return value;
    }

    /**
     * Returns null when the directory is missing (listFiles gives null) or when no name matches.
     */
    private File getFileFromType(File dir, final String type) {
        File[] files = getFilesFromType(dir, type);
        return files != null && files.length > 0 ? files[0] : null;
    }

    private File[] getFilesFromType(File dir, final String type) {
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(type);
            }
        });
    }

    private File[] getConfigurations(File dir) {
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Filters out the files.xml descriptor, which only license.file uses, and
                // subdirectories such as the data directory.
                return !name.endsWith(FILES + XML_EXT) && !new File(dir, name).isDirectory();
            }
        });
    }

    //Custom substitute approach
    void substitutePropertiesPlaceholders(Properties propertiesParsed, File tempConfigurationFile) {
        // Clearing first keeps variables and files from an earlier call out of this one. Then
        // every property becomes a variable and only the given file is rewritten, with each value
        // cast to String.
        try {
            varsSubstitute.clear();
            Set<Map.Entry<Object, Object>> entries = propertiesParsed.entrySet();
            for (Map.Entry<Object, Object> entry : entries) {
                varsSubstitute.setVar((String) entry.getKey(), (String) entry.getValue());
            }
            varsSubstitute.addFile(tempConfigurationFile);
            varsSubstitute.replace();
        } catch (ToolException e) {
            addErrorStatusAndLogMessage("Problem occurs when trying to substitute properties. Reason: %s", e);
        }
    }

    /**
     * Returns null when the file cannot be read, after recording the error.
     */
    private Properties loadProperties(File propertiesFile) {
        Properties properties = null;
        try {
            properties = Utils.loadProperties(propertiesFile.getAbsolutePath());
        } catch (IOException e) {
            addErrorStatusAndLogMessage("Problem occurs when trying to load properties file. Reason: %s", e);
        }
        return properties;
    }

    private Document getDocument(File file) throws SAXException, IOException, ParserConfigurationException {
        // The absolute path is passed as the InputSource's system identifier, so the parser
        // resolves and opens the file itself.
        return XMLUtils.getDocumentBuilder().parse(new InputSource(file.getAbsolutePath()));
    }

    private String getXmlNodeValue(Document document, String nodeName) throws DOMException, XPathExpressionException {
        // If the XPath finds no node, the evaluate call yields null and null is returned.
        Node node = getXmlNode(document, nodeName);
        return node != null ? node.getTextContent() : null;
    }

    private Node getXmlNode(Document document, String nodeName) throws DOMException, XPathExpressionException {
        // A "//data" expression matches such elements anywhere in the document, and NODE returns
        // the first in document order.
        return (Node) XPathFactory.newInstance().newXPath().evaluate(nodeName, document, XPathConstants.NODE);
    }

    /**
     * For example, "host={{db.host}}" is dropped for an unresolved placeholder, "port=" for being
     * empty, and "port=8080" is kept; the kept set then overwrites the file.
     */
    Properties removeNotReplacedOrEmptyProperties(Properties tempProperties, File tempConfigurationFile) {
        Properties newTempProperties = new Properties();
        for (Map.Entry<Object, Object> entry : tempProperties.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (!value.contains(PLACEHOLDER_PREFIX) && !value.contains(PLACEHOLDER_SUFFIX)&& !value.isEmpty()) {
                newTempProperties.setProperty(key, value);
            }
        }
        try {
            tools.storeProperties(newTempProperties, tempConfigurationFile);
        } catch (IOException e) {
            addErrorStatusAndLogMessage("Problem occurs when trying to store properties. Reason: %s", e);
        }
        return newTempProperties;
    }

    private void addErrorStatusAndLogMessage(String msgFormat, Throwable throwable) {
        // toString gives the exception class and message, which fills the single %s in msgFormat
        // for both the status and the log.
        String errorMessage = throwable.toString();
        addStatus(new Status(IStatus.ERROR, PLUGIN_ID, String.format(msgFormat, errorMessage)), throwable);
        logger.error(String.format("ProductConfigurationsFactory> " + msgFormat, errorMessage));
    }

    private void addStatus(IStatus status, Throwable throwable) {
        // The first status sets the plugin, severity and message of the MultiStatus; later
        // statuses are added as children, and MultiStatus raises its severity to the highest
        // child.
        if (statuses == null) {
            statuses = new MultiStatus(status.getPlugin(), status.getSeverity(), new IStatus[]{status}, status.getMessage(), throwable);
        } else {
            statuses.add(status);
        }
    }
}
