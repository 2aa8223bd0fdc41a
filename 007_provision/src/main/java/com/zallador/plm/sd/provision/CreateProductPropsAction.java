/*
 * Writes one properties file per product into install/products under the installation directory,
 * named after the product's internal id minus its last eight characters. doRun parses repository
 * metadata once through MetadataFileParse, converts each product's metadata for the target OS into
 * Properties, and stores them via writeProps with a header from makeComment. When an
 * IInstallerAccess was supplied, getCommandProps reads the product's persisted configuration and
 * createCommandProps expands its start and stop commands into numbered argument keys.
 * writeCommandProps then appends those keys to the same file. Any I/O failure stops the run with a
 * ProvisioningException.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.BMTargetOsId;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.internal.ProvisioningFactoryImpl;
import com.zallador.plm.sd.repository.MetadataFileParse;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerPersist;
import com.wm.distman.install.InstallerPersistException;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

/**
 * Action to generate prop files based on the modfied metadata xmls
 * 
 */
public class CreateProductPropsAction extends ProvisioningActionBase {

    private static final String COMMAND_STOP = "command.stop";
    private static final String COMMAND_START = "command.start";
    Collection<Product> products;
    PlatformId platform;
    ProductRepository prodRepo;
    File installDir;
    ProvisioningFactoryImpl factory;
    /**
     * Formats the header timestamp as month/day/year with 24-hour time, using the US locale so the
     * output does not depend on the default locale.
     */
    final DateFormat STAMP_FORMAT = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Optional and set only by the five-argument constructor; when null, doRun skips command
     * properties entirely.
     */
    private IInstallerAccess installerAccess;

    /**
     * Create an action to generate the properties file for the specified -in a
     * collection- products
     */
    public CreateProductPropsAction(File installDir,
            Collection<Product> products, PlatformId platform,
            ProductRepository prodRepo) {
        // All four arguments are checked here, so doRun can use them without null tests.
        Utils.notNull(installDir, "installDir");
        Utils.notNull(products, "products");
        Utils.notNull(platform, "platform");
        Utils.notNull(prodRepo, "prodrepo");
        this.installDir = installDir;
        this.products = products;
        this.platform = platform;
        this.prodRepo = prodRepo;
    }

    public CreateProductPropsAction(File installDir,
            Collection<Product> products, PlatformId platform,
            ProductRepository prodRepo, IInstallerAccess installerAccess) {
        // Validation is delegated to the four-argument constructor; installerAccess itself is not
        // checked and may be null, which disables command properties.
        this(installDir, products, platform, prodRepo);
        this.installerAccess = installerAccess;
    }

    @Override
    protected void doRun() throws ProvisioningException {

        MetadataFileParse parse;
        // Parser setup, SAX and I/O failures are wrapped, so callers only ever see a
        // ProvisioningException.
        try {
            parse = new MetadataFileParse(prodRepo);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ProvisioningException(e);
        }

        // An empty collection is not an error: a warning status is stored under _result, the loop
        // below is skipped, and the OK result is still assigned at the end.
        if (products.isEmpty())
            context.setProperty("_result", new Status(IStatus.WARNING, getClass()
                    .getCanonicalName(), "List with products is empty"));

        // Fetched once before the loop and reused for every product.
        InstallerPersist installerPersist = null;
        if (installerAccess != null) {
            installerPersist = installerAccess.getInstallerPersist();
        }

        for (Product prod : products) {
        	// Internal ids must be at least eight characters long, because the last eight are cut;
        	// an id of length 20 yields a 12-character file name.
        	String name = prod.getInternalId();
        	//Drop the IU postfix
        	name = name.substring(0, name.length() - 8);
            // Converts only this product's metadata, for the OS derived from the platform, into
            // the key/value pairs written to the file.
            Properties props = parse.convertToImageProperty(
                    Utils.asList(prod),
                    BMTargetOsId.convertOS(platform));
            String productsRelDir = "install" + File.separator + "products";
            File propDir = new File(installDir, productsRelDir);
            FileUtils.mkdirs(propDir, true);
            File propFile = new File(propDir, name+".prop");

            // The base properties are written first, because command properties are later appended
            // to this same file.
            try {
                this.writeProps(propFile, props, prod);
            } catch (IOException e) {
                throw new ProvisioningException(String.format(
                        "Failed to store props for %s to %s",
                        prod.getDisplayName(), propFile.getAbsolutePath()), e);
            }

            if (installerPersist != null) {
                Properties commandsProps = getCommandProps(installerPersist,
                        prod);
                writeCommandProps(prod, commandsProps, propFile);
            }
        }
        this.assignResult(new Status(IStatus.OK, "com.zallador.plm.sd.repository",
                "Sucessfully created property files"));
    }

    /**
     * Write the given properties to the target file
     * 
     * @param target
     * @param props
     * @param prod
     * @throws IOException
     */
    protected void writeProps(File target, Properties props, Product prod)
            throws IOException {
        // new FileOutputStream truncates any existing file, so a rerun replaces earlier content;
        // the finally block closes the stream even when store fails.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(target);
            props.store(fos, this.makeComment(prod));

        } finally {
            FileUtils.safeClose(fos);
        }
    }

    /**
     * Creates a comment to be used in the properties file of this product.
     * 
     * @param prod
     * @return the comment text
     */
    protected String makeComment(Product prod) {
        // Becomes the header comment that Properties.store writes above the entries.
        return String.format("Generated properties for %s, %s%n",
                prod.getDisplayName(), STAMP_FORMAT.format(new Date()));
    }

    /**
     * Appends the given command properties to the property file.
     */
    protected void writeCommandProps(Product prod, Properties commandProps,
            File propFile) throws ProvisioningException {
        // Nothing is appended when there are no commands, so the file stays exactly as writeProps
        // wrote it.
        if (commandProps.isEmpty()) {
            return;
        }
        // The file is opened in append mode so the stored properties are kept; entries are written
        // with Properties escaping.
        try (FileOutputStream fos = new FileOutputStream(propFile, true)) {
            // store writes its own date comment line even with a null comment, so the appended
            // block starts with a second header line.
            commandProps.store(fos, null);
        } catch (IOException e) {
            throw new ProvisioningException(String.format(
                    "Failed to write command props for %s to %s",
                    prod.getDisplayName(), propFile.getAbsolutePath()), e);
        }
    }

    protected Properties getCommandProps(InstallerPersist installerPersist,
            Product prod) throws ProvisioningException {
        // Returned empty when the configuration is missing or empty, or when either command is
        // absent.
        Properties commandProps = new Properties();

        String productName = prod.getProductName();
        Properties productConfiguration = null;
        try {
            productConfiguration = installerPersist
                    .getProductConfiguration(productName);
        } catch (InstallerPersistException e) {
            throw new ProvisioningException(String.format(
                    "Failed to read product configuration for %s",
                    prod.getDisplayName()), e);
        }

        if (productConfiguration == null || productConfiguration.isEmpty())
            return commandProps;

        String commandStart = (String) productConfiguration
                .get(COMMAND_START);
        String commandStop = (String) productConfiguration
                .get(COMMAND_STOP);

        // Commands are emitted only in pairs: a start command without a stop command, or the
        // reverse, produces no entries.
        if (StringUtils.isNotNullAndEmpty(commandStart)
                && StringUtils.isNotNullAndEmpty(commandStop)) {
            // Every key shares this prefix; for example, _BMV 2, group g and product P give the
            // key e2ei/11/2/g/P/props/startup/args.
            String baseCommandPrefix = "e2ei/11/" + prod.getUnit()
                    .getProperty("_BMV")
                    + '/'
                    + prod.getUnit().getProperty("group")
                    + '/'
                    + productName
                    + "/props/";
            commandProps.putAll(createCommandProps(commandStart,
                    baseCommandPrefix + "startup/"));
            commandProps.putAll(createCommandProps(commandStop,
                    baseCommandPrefix + "shutdown/"));
            // Set once per product, and only together with the startup and shutdown entries.
            commandProps.setProperty(baseCommandPrefix + "localFlags",
                    "ExecuteOnDependency,true");
        }

        return commandProps;
    }

    /**
     * Splits a pipe-separated command into an argument count plus one key per part; for command
     * run|-v|x and prefix p/ it sets p/args=3, p/arg.0=run, p/arg.1=-v and p/arg.2=x.
     */
    protected Properties createCommandProps(String command, String commandPrefix) {
        Properties commandProps = new Properties();

        if (StringUtils.isNullOrEmpty(command)
                || StringUtils.isNullOrEmpty(commandPrefix))
            return commandProps;

        // The pipe is escaped because split takes a regex; split also drops trailing empty parts,
        // so a|b|| counts as two arguments.
        String[] commandParts = command.split("\\|");

        commandProps.setProperty(commandPrefix + "args",
                Integer.toString(commandParts.length));
        for (int i = 0; i < commandParts.length; i++) {

            commandProps.setProperty(commandPrefix + "arg." + i,
                    commandParts[i]);
        }
        return commandProps;
    }

}
