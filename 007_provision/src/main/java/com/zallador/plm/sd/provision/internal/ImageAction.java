/*
 * Installs or uninstalls products by writing a response script from the session's product
 * selections and running the installer's main class against it in a separate JVM. doRun calls init
 * first. init resolves the install directory and the log monitor, collects product ids into a
 * ProductsTuple (which also fills allSelectedProducts), writes the script to a temp file and turns
 * on console mode. The later steps read all of these fields. The installer process and a log
 * monitor then run at the same time, and whichever finishes first decides the IStatus passed to
 * assignResult. Captured stdout and stderr are saved under the install logs directory.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.install.tools.IProcessHandler;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.ProcessStatus;
import com.zallador.install.tools.ToolException;
import com.zallador.plm.sd.common.CollectionUtils;
import com.zallador.plm.sd.common.Settings;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.common.monitor.ILegacyInstallerMonitor;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.provision.api.Session;
import com.zallador.plm.sd.repository.manager.IInstallerProductPropertyParser;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;
import com.wm.distman.install.InstallImageValidator;
import com.wm.distman.install.ProvisioningException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class ImageAction extends ProvisioningActionBase {

	private static final String INSTALL_SCRIPT_IMAGE_REPO = "InstallScriptImageRepo";
	private static final String UNINSTALL_SCRIPT = "UninstallScript";

	/**
	 * Supplies the selected, not-selected and local product selections that decide what goes into
	 * the script.
	 */
	protected Session session;

	/**
	 * Set by init through generateInstallScript; doRun refuses to start the process unless this is
	 * a readable regular file.
	 */
	protected File scriptLocation;

	// Used for install/uninstall
	protected ProductProvisioningServiceImpl provService;

	protected ProvisioningServiceApiImpl provisioningService;

	/**
	 * Taken from provService in init; watches the process's output and error files while the
	 * installer runs.
	 */
	protected ILegacyInstallerMonitor legacyMonitorService;

	// Used for starting the installer process
	protected static final String INSTALL_MAIN = "com.wm.distman.install.DistManInstallMain";

	protected static final String UNINSTALL_MAIN = "com.wm.distman.install.DistManUninstallMain";
	/**
	 * Picks the main class, the script file prefix, which product set is collected, and how many
	 * monitor ticks are allotted.
	 */
	protected boolean isInstall = true;
	protected boolean isClassicInstall;
	protected IProgressMonitor monitor;

	/**
	 * Set in init from the installer's install directory; DistMan.jar, the JDK and the saved
	 * stdout and stderr logs are all resolved from it.
	 */
	protected Path installPath;

	protected File imageLocation;

	protected IInstallerProductPropertyParser propFileParser;

	/**
	 * Filled by getProductsForScript: the selected products for an install, or the local products
	 * that are not selected for an uninstall.
	 */
	private Set<ProductSelection> allSelectedProducts;

	private InstallerService installerService;

	private ProductsTuple productsTuple;

	private static Logger logger = LoggerFactory.getLogger(ImageAction.class);

	protected static final int PROCESS_TIMEOUT = 1800; // Waiting max 30 min for
														// process to finish

	public ImageAction(File imageLocation, boolean isInstall, ProvisioningServiceApiImpl provisioningService,
			Session session, IProgressMonitor monitor) {

		this.imageLocation = imageLocation;
		// The cast throws ClassCastException if the product provisioning service is another
		// implementation, so construction fails before any work starts.
		this.provService = (ProductProvisioningServiceImpl) provisioningService.getProductProvisioningService();
		this.provisioningService = provisioningService;
		this.session = session;
		this.isInstall = isInstall;
		this.installerService = provService.getInstallerService();
		this.monitor = monitor;
	}

	@Override
	protected void doRun() throws ProvisioningException {

		// init must run before anything else: allSelectedProducts, productsTuple, scriptLocation
		// and installPath are all null until it does.
		init();

		// An empty selection, or one where every product is local or already provisioned, ends
		// with an OK status rather than an error; init has still written a script file by then.
		if (CollectionUtils.isNullOrEmpty(allSelectedProducts) || !productsTuple.hasProductsToInstall()) {
			String msg = "There are no selected products for install (or the selected products are already locally installed).";
			logger.info(msg);
			assignResult(new Status(IStatus.OK, "com.zallador.plm.sd.provision", msg));

		} else {

			// An install needs an image location, but an uninstall goes ahead without one; an
			// install with a null image throws below.
			if (!isInstall || imageLocation != null) {

				if (!(scriptLocation.isFile() && scriptLocation.canRead())) {
					throw new ProvisioningException(String.format(
							"Script file '%s' does not exist or is not file or cannot be read", scriptLocation.toString()));

				} else {

					// Validation runs only when the setting is on; a non-OK result is stored as
					// the action's result and no process is started.
					if (Settings.isChecksumValidationEnabled()) {
						IStatus validationStatus = validateImage();
						if (!validationStatus.isOK()) {
							assignResult(validationStatus);
							return;
						}
					}

					Path installerJarPath = installPath.resolve("install").resolve("jars").resolve("DistMan.jar");
					if (Files.exists(installerJarPath)) {

						Path installerTempJarPath = null;
						ProcessStatus status = null;
						IStatus result = null;

						try {
							File javaTempDir = new File(System.getProperty("java.io.tmpdir"));
							if (!javaTempDir.exists())
								javaTempDir.mkdirs();
							// createTempFile already creates the file, so the copy needs
							// REPLACE_EXISTING or it would fail because the target exists. The
							// process runs from this copy, and the finally block deletes it.
							installerTempJarPath = Files.createTempFile("Distman", ".jar");
							installerTempJarPath = Files.copy(installerJarPath, installerTempJarPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						} catch (IOException e1) {
							logger.error("Cannot create temporary file. Reason: " + e1.getMessage(), e1);
							throw new ProvisioningException(String.format("Cannot copy DistMan.jar file to temporary location. Reason: %s", e1.getMessage()), e1);
						}

						try {
							ITools installerTools = provService.getInstallerTools().getTools();

							boolean isWindows = Utils.currentPlatformId().isWindows();
							String jdkPath = Utils.getJDKPath(this.installPath);
							File javaPath = new File(jdkPath, "bin" + File.separator + "java" + (isWindows ? ".exe" : ""));

							List<String> cmdArgs = new ArrayList<String>();
							cmdArgs.add(javaPath.getAbsolutePath());
							cmdArgs.add("-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
							cmdArgs.add("-cp");
							cmdArgs.add(installerTempJarPath.toString());
							cmdArgs.add(isInstall ? INSTALL_MAIN : UNINSTALL_MAIN);
							cmdArgs.add("-console");
							cmdArgs.add("-scriptErrorInteract");
							cmdArgs.add("no");
							cmdArgs.add("-readScript");
							cmdArgs.add(scriptLocation.getAbsolutePath());
							cmdArgs.add("-jdkHome");
							cmdArgs.add(jdkPath);
							if (logger.isDebugEnabled()) {
								cmdArgs.add("-debugLvl");
								cmdArgs.add("verbose");
							}
							cmdArgs.add("-skipWriteCheck");

							/* handling IS flags */
							final List<String> specialProps = new ArrayList<>();

							// Each selected product named integrationServer, compared without
							// case, adds one flags line keyed by its canonical id.
							for (ProductSelection ps : session.getSelectedProductSelectionsFromSelectionMap()) {
								Product product = ps.getProduct();

								String productName = product.getProductName();
								String productCanonicalId = product.getProductCanonicalId();
								if ("integrationServer".equalsIgnoreCase(productName)) {
									logger.info("IS will be installed: " + productCanonicalId);

									specialProps
											.add(productCanonicalId + "/props/flags=DefaultSelectionIfParentSelected,NoInstance");
								}

							}

							/*
							 * Disable the ExecuteOnDependency local flag of a
							 * locally present SPM
							 */
							for (ProductSelection ps : session.listLocalProducts()) {
								Product product = ps.getProduct();

								// Only the first local SPM found gets the localFlags line, because
								// the loop breaks after it.
								if ("SPM".equalsIgnoreCase(product.getProductName())) {
									String productCanonicalId = product.getProductCanonicalId();
									logger.info("Local SPM found: " + productCanonicalId);
									specialProps.add(productCanonicalId + "/props/localFlags=ExecuteOnDependency,false");
									break;
								}
							}

							// The extra lines are written as UTF-8, one per line, to a temp file
							// passed through -testProp; when there are none, the option is left
							// out.
							if (!specialProps.isEmpty()) {
								File tempFile = File.createTempFile("additionalProperties", "");
								try (BufferedWriter writer = new BufferedWriter(
										new OutputStreamWriter(new FileOutputStream(tempFile.getAbsolutePath()), "utf-8"))) {
									for (String line : specialProps) {
										writer.write(line);
										writer.newLine();
									}
									cmdArgs.add("-testProp");
									cmdArgs.add(tempFile.getAbsolutePath());
									logger.info("tempFile: " + tempFile.getAbsolutePath());
								}
							}

							logger.debug("Installing from image with command: " + cmdArgs);

							IProcessHandler processHandler = installerTools.getProcessHandler(true);
							processHandler.setDumpStandartLog(false);
							processHandler.setProductName("ProvisioningSessionExecution");
							// These are the files the handler writes the process output to; the
							// monitor reads the same files, which ties the two tasks together.
							File errorOutFile = processHandler.getErrorFile();
							File stdOutFile = processHandler.getOutputFile();
							Callable<Object> installerProcess = new Callable<Object>() {
								public Object call() throws IOException {
									try {
										return processHandler.execute(cmdArgs, getEnvironmentVariables());
									} catch (Exception e) {
										logger.error("Error occured during image installation: ", e);
										throw e;
									}

								}
							};
							// The submonitor gets 10 work ticks for an install and 1000 for an
							// uninstall.
							SubMonitor submonitor = SubMonitor.convert(monitor, isInstall ? 10 : 1000);
							Callable<Object> monitorService = () -> {
								return legacyMonitorService.startMonitoring(stdOutFile, errorOutFile, submonitor, PROCESS_TIMEOUT);

							};
							List<Callable<Object>> threads = new ArrayList<Callable<Object>>();
							threads.add(installerProcess);
							threads.add(monitorService);
							ExecutorService executor = Executors.newCachedThreadPool();
							try {
								// invokeAny returns the result of whichever task first completes
								// without throwing; if both throw, it raises ExecutionException.
								// The result's type tells which task won.
								Object executorResult = executor.invokeAny(threads);
								logger.debug("Processing the results from the finished thread(s)...");
								if (executorResult != null) {
									// An IStatus means the monitor finished first. A non-OK status
									// becomes the result, while an OK one leaves result and status
									// null, so the finally block reports the generic failure.
									if (executorResult instanceof IStatus) {
										IStatus executorResultStatus = (IStatus) executorResult;
										if (!executorResultStatus.isOK()) {
											result = executorResultStatus;
										}
										logger.warn(
												"There are living thread(s) after attempt to shutdown them. Thread Installer Thread not finished");
									}

									else if (executorResult instanceof ProcessStatus) {
										// The process finished first: the pool is shut down and
										// gets up to 10 seconds to let the monitor thread end
										// before status is taken.
										executor.shutdown();
										try {
											if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
												logger.warn(
														"There are living thread(s) after attempt to shutdown them. Thread legacy monitor thread");
											}
										} catch (InterruptedException e1) {

										}

										status = (ProcessStatus) executorResult;
									}
								} else {
									logger.warn("Not received any output after execution");
								}
								// Anything still running is cancelled with shutdownNow, and each
								// task that never started is logged.
								if (!executor.isTerminated()) {
									List<Runnable> stillLive = executor.shutdownNow();
									for (Runnable runnable : stillLive) {
										logger.warn("There are living thread(s) after attempt to shutdown them. Thread "
												+ runnable.toString());
									}
								}

							} catch (InterruptedException | ExecutionException e1) {
								// After this exception, status stays null, so nothing is saved and
								// the finally block sets the generic failure unless the monitor
								// already set a result.
								logger.error("Exception while waiting for threads to finish ", e1);
							}
							try {
								// A failure to save the logs is only logged and does not change
								// the outcome.
								saveOutput(status);
							} catch (IOException exc) {
								logger.error("Cannot store output file. Reason: " + exc.getMessage(), exc);

							}
						} catch (IOException | ToolException e1) {
							logger.error("Exception while installing from image. Reason: " + e1.getMessage(), e1);
							throw new ProvisioningException(e1);
						} finally {
							// A status the monitor already set wins. Otherwise exit code 0 gives
							// OK, and a code such as 3 gives ERROR with the text "Exit code: 3"
							// followed by the process's error stream.
							if (status != null && result == null) {
								int exitCode = status.getExitCode();
								if (exitCode == 0) {
									result = new Status(IStatus.OK, "com.zallador.plm.sd.provision", "Successful installation from image.");
								} else {
									result = new Status(IStatus.ERROR, "com.zallador.plm.sd.provision",
											"Installation from image failed. Exit code: " + status.getExitCode() + "\n"
													+ status.getErrorStreamMsg());
								}
							} else if (result == null) {
								result = new Status(IStatus.ERROR, "com.zallador.plm.sd.provision", "Installation from image failed");
							}

							try {
								// The temporary jar copy is removed on every path after its
								// creation, including when an IOException or ToolException is
								// rethrown.
								Files.delete(installerTempJarPath);
							} catch (IOException e1) {
								logger.error("Cannot delete temporary file. Reason: " + installerJarPath.toString(), e1);
							}

							assignResult(result);
						}
					} else {
						throw new ProvisioningException(String.format("Installer jar '%s' does not exist", installerJarPath.toString()));
					}
				}
			} else {
				throw new ProvisioningException("No image location provided!");
			}

		}
	}

	protected void saveOutput(ProcessStatus status) throws IOException {

		// A null status, meaning the process result never arrived, writes no files.
		if (status == null)
			return;

		String outputMsg = status.getOutputStreamMsg();
		String errorMsg = status.getErrorStreamMsg();

		Path logDir = installPath.resolve("install").resolve("logs");

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String currDate = dateFormatter.format(new Date());

		// The names carry a second-resolution stamp, for example
		// sd-provisioning-from-script-stdout_20240102030405, so both files of one call share the
		// same suffix.
		Path stdOut = logDir.resolve(String.format("sd-provisioning-from-script-stdout_%s", currDate));

		Path stdErr = logDir.resolve(String.format("sd-provisioning-from-script-stderr_%s", currDate));

		storeStringToFile(outputMsg, stdOut.toFile());
		storeStringToFile(errorMsg, stdErr.toFile());
	}

	protected void storeStringToFile(String s, File file) throws IOException {

		// FileWriter uses the platform default charset and replaces any existing file of the same
		// name.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(s);
		}
	}

	private void init() throws ProvisioningException {
		installPath = Paths.get(installerService.getInstallerAccess().getInstallDir());
		legacyMonitorService = provService.getLegacyMonitor();
		// getProductsForScript has to come before generateInstallScript, because the script is
		// built from productsTuple and allSelectedProducts.
		productsTuple = getProductsForScript();
		scriptLocation = generateInstallScript();
		try {
			// validateImage checks the image only while console install is set. If setting it
			// throws IllegalAccessException, the failure is only logged, and validation is then
			// skipped unless the flag was already set.
			installerService.getInstallerAccess().setConsoleInstall(true);
			renameSdProvisioningFromImageLogFileIfExists();
		} catch (IllegalAccessException e) {
			logger.warn("ImageAction.init() - cannot set console install!");
			e.printStackTrace();
		}
	}

	private void renameSdProvisioningFromImageLogFileIfExists() {
		File logsDir = installerService.getInstallerAccess().getStandardLocation("logsDir");

		File[] logsDirFiles = logsDir.listFiles();
		if (logsDirFiles == null || logsDirFiles.length == 0) {
			return;
		}

		for (File logFile : logsDirFiles) {
			String logFileName = logFile.getName();

			if ("sd-provisioning-from-image.log".equals(logFileName)) {
				// A log named sd-provisioning-from-image.log, last modified at 2024-01-02
				// 03:04:05, is renamed to sd-provisioning-from-image_20240102030405.log, so a new
				// run starts without the old log.
				String newLogFileName = logFileName.substring(0, logFileName.lastIndexOf(".")) + "_";
				logFile.renameTo(logsDir.toPath()
						.resolve(newLogFileName + new SimpleDateFormat("yyyyMMddHHmmss").format(logFile.lastModified()) + ".log")
						.toFile());
			}
		}

	}

	private ProductsTuple getProductsForScript() {
		ProductsTuple tuple = new ProductsTuple();

		if (isInstall) {

			allSelectedProducts = session.getSelectedProductSelectionsFromSelectionMap();
			for (ProductSelection ps : allSelectedProducts) {
				Product p = ps.getProduct();

				// Only remote selections that are not yet provisioned are collected. Language
				// packs are recorded by their LP full id in productLPIds, and all other products
				// by canonical id in productIds.
				if (!ps.isLocal() && !p.isProvisioned()) {

					if (p.isLanguagePack()) {
						tuple.productLPIds.add(((ProductLP) p).getLPFullID());
					} else {
						tuple.productIds.add(p.getProductCanonicalId());
					}
				}

			}
		} else {
			// For an uninstall, the ids of local products that are not selected are collected. LP
			// full ids also go into productIds, so productLPIds stays empty.
			allSelectedProducts = session.getNotSelectedLocalProductSelections();
			tuple.productIds.addAll(allSelectedProducts.stream().map(ps -> ps.getProduct()).filter(p -> !p.isLanguagePack())
					.map(p -> p.getProductCanonicalId()).collect(Collectors.toSet()));
			tuple.productIds.addAll(allSelectedProducts.stream().map(ps -> ps.getProduct()).filter(p -> p.isLanguagePack())
					.map(p -> ((ProductLP) p).getLPFullID()).collect(Collectors.toSet()));
		}

		return tuple;
	}

	private File generateInstallScript() throws ProvisioningException {

		// The helper builds a new stream on each call, because a Java stream can be consumed only
		// once and two checks are needed.
		boolean isUMProductsAvailable = mapRemoteProductSelectionsToProducts().anyMatch(pName -> "NUMRealmServer".equalsIgnoreCase(pName)
				|| "NUMTemplateApplications".equalsIgnoreCase(pName) || "NUMEnterpriseManager".equalsIgnoreCase(pName));

		boolean isMwsProductAvailable = mapRemoteProductSelectionsToProducts()
				.anyMatch(pName -> "MwsProgramFiles".equalsIgnoreCase(pName));

		// A null image location is passed as null, which is the uninstall case allowed by doRun.
		String generatedScript = installerService.generateInstallScript(productsTuple.productIds, productsTuple.productLPIds,
				imageLocation != null ? imageLocation.getAbsolutePath() : null);

		StringBuilder sb = new StringBuilder(generatedScript).append(System.lineSeparator());

		// When a UM or MWS product is among the remote selections, fixed property lines are
		// appended after the generated script, matching the logged notice that no instance is to
		// be created.
		if (isUMProductsAvailable) {
			logger.info("Do not create UM instance!");
			sb.append("NUM.Instance.Create.ID=__VERSION1__,1,0,Create+default+instance").append(System.lineSeparator())
					.append("NUM.Purpose.ID=__VERSION1__,2,0,1_,New+installation,Side-by-side+installation+for+upgrade")
					.append(System.lineSeparator());
		}

		if (isMwsProductAvailable) {
			logger.info("Do not create MWS instance!");
			sb.append("mwsCreateInstanceCheckbox=__VERSION1__,1,0,Create+Server+Instance").append(System.lineSeparator());
		}
		File script;
		try {
			// The temp file prefix tells install scripts and uninstall scripts apart; the empty
			// suffix gives the temp file no extension.
			script = File.createTempFile(isInstall ? INSTALL_SCRIPT_IMAGE_REPO : UNINSTALL_SCRIPT, "");
		} catch (IOException e1) {
			throw new ProvisioningException("Cannot create temp file for install script " + e1.getMessage(), e1);
		}

		try (FileOutputStream fos = new FileOutputStream(script.getAbsolutePath());
				OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
				Writer writer = new BufferedWriter(osw);) {

			writer.write(sb.toString());
		} catch (IOException e1) {
			throw new ProvisioningException("Cannot generate install script! " + e1.getMessage(), e1);
		}

		return script;
	}

	private Stream<String> mapRemoteProductSelectionsToProducts() {
		// Local selections are excluded, so the product-name checks look only at products coming
		// from the image.
		return allSelectedProducts.stream().filter(ps -> !ps.isLocal()).map(ps -> ps.getProduct().getProductName());
	}

	/**
	 * Holds the two id sets handed to the script generator; both are created empty when an
	 * instance is constructed, so hasProductsToInstall never sees null.
	 */
	private static class ProductsTuple {
		private Set<String> productIds;
		Set<String> productLPIds;

		{
			productIds = new HashSet<String>();
			productLPIds = new HashSet<String>();
		}

		public boolean hasProductsToInstall() {
			return !productIds.isEmpty() || !productLPIds.isEmpty();
		}
	}

	/**
	 * spmMode is put first and the process environment is copied over it, so an spmMode variable
	 * already in the environment overrides the value true.
	 */
	private Map<String, String> getEnvironmentVariables() {
		HashMap<String, String> envMap = new HashMap<String, String>();
		envMap.put("spmMode", "true");
		envMap.putAll(System.getenv());
		return envMap;
	}

	/**
	 * Starts with OK and downgrades to ERROR on interruption or on a reported problem; when
	 * console install is off, no check is made.
	 */
	private IStatus validateImage() {
		IStatus status = new Status(IStatus.OK, "com.zallador.plm.sd.provision", "Successful image validation.");
		if (installerService.getInstallerAccess().isConsoleInstall()) {
			InstallImageValidator iiv = installerService.getImageReader(imageLocation).validateImage(null);
			iiv.start();
			try {
				// join waits at most 150000 ms (150 seconds); after that wait ends, the
				// validator's problem flag is still checked.
				iiv.join(150000);
			} catch (InterruptedException e) {
				String msg = "Cannot validate image: " + imageLocation.getAbsolutePath() + "\n" + e.getMessage();
				status = new Status(IStatus.ERROR, "com.zallador.plm.sd.provision", msg);
				logger.error(msg, e);
			}
			if (iiv.getProblem()) {
				String msg = "Error while image validate: " + iiv.getFinalText();
				status = new Status(IStatus.ERROR, "com.zallador.plm.sd.provision", msg);
				logger.error(msg);
			}
		}
		return status;
	}

}
