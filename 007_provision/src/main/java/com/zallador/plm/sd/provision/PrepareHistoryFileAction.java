/*
 * Appends a record of an install or uninstall run to history.txt and a finish line to audit.log,
 * both in the install/history directory of an installation repository. The constructors check the
 * repository and keep the products, platform and mode. doRun, reached through the base class
 * run(), first builds a MetadataPropConvert for the repository. updateHistoryFile then writes, in
 * order, a banner header, the changed products, their build modules and a listing of every product
 * in the repository. The module listings read repoConverter, so they rely on doRun having set it;
 * failures surface as ProvisioningException and success is stored through assignResult.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.BMTargetOsId;
import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.MetadataPropConvert;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.xml.sax.SAXException;

public class PrepareHistoryFileAction extends ProvisioningActionBase {

	/**
	 * Platform separator, so every generated section ends with native line breaks.
	 */
	private static final String LINE_SEPARATOR = System.lineSeparator();

	/** Installation directory */
	File installDir;

	/** List of products to be updated, installed */
	Collection<Product> products;

	ProductRepository installationRepo;

	/** Related platform */
	private PlatformId platformId;

	MetadataPropConvert repoConverter;

	/** denotes if actions is uninstall, otherwise install */
	private boolean isUninstall;

	/**
	 * One formatter per action, shared by the header and the audit line; SimpleDateFormat is not
	 * thread-safe, so one action must not format from several threads at once.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("E M D H:m:s z y");

	/**
	 * Never null after construction, because a missing monitor is replaced by a
	 * NullProgressMonitor.
	 */
	private IProgressMonitor monitor;

	private static Logger logger = LoggerFactory.getLogger(PrepareHistoryFileAction.class);

	/**
	 * Initialize action
	 * @param installedRepo
	 * @param products
	 * @param platformId
	 * @param isUninstall
	 * @param monitor
	 * @throws ProvisioningException
	 */
	public PrepareHistoryFileAction(ProductRepository installedRepo, Collection<Product> products, PlatformId platformId,
			boolean isUninstall, IProgressMonitor monitor) throws ProvisioningException {
		// Products must be non-null; an empty collection is accepted here and handled later in
		// doRun.
		Utils.notNull(products, "products");
		// Only an installation repository is accepted, because its file location is the root that
		// holds install/history.
		if (!installedRepo.isInstallationRepo()) {
			throw new ProvisioningException(String.format("Provided repository '%s' is not installation repository", installedRepo.getLocation()));
		}
		this.installationRepo = installedRepo;
		this.installDir = installedRepo.getFileLocation();
		// A repository without a file location is rejected, since every output path is resolved
		// against installDir.
		Utils.notNull(installDir, "installDir");

		this.products = products;
		this.platformId = platformId;
		this.isUninstall = isUninstall;
		this.monitor = monitor != null? monitor : new NullProgressMonitor();
	}

	/**
	 * 
	 * @param installedRepo installed products repository
	 * @param products products to install
	 * @param platformId platformId
	 * @param monitor
	 * @throws ProvisioningException
	 */
	public PrepareHistoryFileAction(ProductRepository installedRepo, Collection<Product> products, PlatformId platformId,
			IProgressMonitor monitor) throws ProvisioningException {
		// Convenience form that always records an install, never an uninstall.
		this(installedRepo, products, platformId, false, monitor);
	}

	@Override
	protected void doRun() throws ProvisioningException {
		logger.debug("doRun() ENTER");

		// Consumes 5 ticks only when the caller supplied a SubMonitor; any other monitor is left
		// untouched.
		if (monitor instanceof SubMonitor) {
			((SubMonitor) monitor).split(5);
		}

		if (products == null || products.isEmpty()) {
			// An empty selection still yields a status with code 0 but writes nothing to either
			// file.
			assignResult(new ResultStatus(0, "Product list is empty. Skip updating history file"));
			return;
		}

		// The history directory must already exist; it is never created here.
		File historyDir = new File(installDir, "install/history");
		if (!historyDir.exists()) {
			throw new ProvisioningException(String.format("Installation directory '%s' does not exist", historyDir.getAbsolutePath()));
		}

		File historyFile = new File(historyDir, "history.txt");
		try {
			// Must run before updateHistoryFile, because getBuildModulesChanged reads
			// repoConverter and would otherwise find it unset.
			repoConverter = new MetadataPropConvert(installationRepo);
			updateHistoryFile(historyFile);
		} catch (IOException|ParserConfigurationException|SAXException|RepositoryException e) {
			throw new ProvisioningException("Error while updating history file", e);
		}

		// Reached only after the history file was written; a missing audit.log is merely skipped
		// with a warning, unlike history.txt.
		File auditLog = new File(historyDir, "audit.log");
		try {
			updateAuditLog(auditLog);
		} catch (IOException e) {
			throw new ProvisioningException("Error while updating audit.log file", e);
		}

		// assignResult needs init(context) to have been called, otherwise it throws
		// IllegalStateException after both files were already written.
		assignResult(new ResultStatus(0, "Successfully prepared history file"));

		logger.debug("doRun() EXIT");
	}

	protected void updateAuditLog(File auditLog) throws IOException {
		logger.debug("updateAuditLog() ENTER");
		if (!auditLog.exists()) {
			logger.warn("File " + auditLog.getAbsolutePath() + " does not exist. Skip updating it");
			return;
		}
		Date date = Calendar.getInstance().getTime();
		// Append mode keeps earlier entries; each run adds a blank line, then "Installation
		// finished at: " or "Uninstallation finished at: " followed by the formatted date.
		try (FileWriter fw = new FileWriter(auditLog, true);) {
			try (PrintWriter writer = new PrintWriter(fw);) {
				writer.println();
				if (isUninstall) {
					writer.print("Uninstallation finished at: ");
				} else {
					writer.print("Installation finished at: ");
				}
				writer.println(dateFormatter.format(date));
			}
		}
		logger.debug("updateAuditLog() EXIT");
	}

	protected void updateHistoryFile(File historyFile)
			throws IOException, ParserConfigurationException, SAXException, RepositoryException, ProvisioningException {
		logger.debug("updateHistoryFile() ENTER");
		// A missing history file aborts the action with ProvisioningException after the warning;
		// the file is never created here.
		if (!historyFile.exists()) {
			logger.warn("File " + historyFile.getAbsolutePath() + " does not exist. Skip updating it");
			throw new ProvisioningException("History file is missing!");
		}
		// Append mode adds a new block below earlier runs; the four sections are written in a
		// fixed order into one stream.
		try (FileWriter fw = new FileWriter(historyFile, true);) {
			try (PrintWriter writer = new PrintWriter(fw);) {

				CharSequence cs = generateHeader();
				writer.print(cs.toString());

				cs = generateProductsChanged(products);
				writer.print(cs.toString());

				cs = generateBuildModulesChanged(products);
				writer.print(cs);

				// Unlike the two sections above, this one covers the whole repository, not only
				// the selected products.
				cs = generateCurrenInstallation();
				writer.print(cs);

				writer.flush();
			}
		}
		logger.debug("updateHistoryFile() EXIT");
	}

	/**
	 * Builds the banner, whose middle line reads INSTALL or UNINSTALL, then the date and its epoch
	 * milliseconds, both taken from the same Date, and the absolute install directory.
	 */
	protected StringBuilder generateHeader() {
		Date date = Calendar.getInstance().getTime();
		StringBuilder result = new StringBuilder(256);
		result.append(LINE_SEPARATOR)
			.append("########################").append(LINE_SEPARATOR)
			.append("########################").append(LINE_SEPARATOR);
		if (this.isUninstall) {
			result.append("######## UNINSTALL #######").append(LINE_SEPARATOR);
		} else {
			result.append("######## INSTALL #######").append(LINE_SEPARATOR);
		}

		result.append("########################").append(LINE_SEPARATOR)
			.append("########################").append(LINE_SEPARATOR)
			.append(LINE_SEPARATOR)
			.append("date: ").append(dateFormatter.format(date)).append(LINE_SEPARATOR)
			.append("timestamp msec: ").append(date.getTime()).append(LINE_SEPARATOR)
			.append("installdir: ").append(installDir.getAbsolutePath()).append(LINE_SEPARATOR)
			.append("server: ").append("TBD").append(LINE_SEPARATOR)
			.append("revert: ").append("TBD").append(LINE_SEPARATOR)
			.append("revert launch: ").append("TBD").append(LINE_SEPARATOR)
			.append("image read: ").append("TBD").append(LINE_SEPARATOR)
			.append("image write: ").append("TBD").append(LINE_SEPARATOR)
			.append("edit script: ").append("TBD").append(LINE_SEPARATOR)
			.append("overwrite: ").append("TBD").append(LINE_SEPARATOR)
			.append("console: ").append("TBD").append(LINE_SEPARATOR)
			.append("logfile: ").append("TBD").append(LINE_SEPARATOR)
			;
		return result;
	}

	/**
	 * Generate products to be installed/changed section (will dump in the history file)
	 * @param products_
	 * @return
	 */
	protected StringBuilder generateProductsChanged(Collection<Product> products_) {
		StringBuilder sb = new StringBuilder(43);
		sb.append(LINE_SEPARATOR).append("## products changed ##").append(LINE_SEPARATOR);
		for (Product product : products_) {
			sb.append(getProductChanged(product));
		}
		// Footer count is the collection size; for example, three products in install mode give
		// "products installed: 3".
		sb.append(LINE_SEPARATOR).append("products " + (isUninstall? "uninstalled: " : "installed: ") + products_.size()).append(LINE_SEPARATOR);
		return sb;
	}

	/**
	 * Generate product build modules for the products to be installed/changed section
	 * @param products List of products.
	 * @return Formatted string to be put in the history file
	 */
	protected StringBuilder generateBuildModulesChanged(Collection<Product> products) throws ParserConfigurationException, SAXException, IOException, RepositoryException {
		StringBuilder sb = new StringBuilder(49);
		sb.append(LINE_SEPARATOR).append("## buildmodules changed ##").append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		int bmChangedCnt = 0; // build modules count that are going to be updated
		for (Product product : products) {
			List<String> bmsCanonical = getBuildModulesChanged(product, false);
			for (String bmCanonical : bmsCanonical) {
				sb.append(bmCanonical);
			}
			// The total adds each product's map size; for example, products with 2 and 3 build
			// modules give "buildmodules changed: 5".
			bmChangedCnt = bmChangedCnt + bmsCanonical.size();
		}
		sb.append(LINE_SEPARATOR).append("buildmodules changed: ").append(bmChangedCnt).append(LINE_SEPARATOR);
		return sb;
	}

	protected StringBuilder generateCurrenInstallation() throws RepositoryException {
		// Each returned product gets the same block used for changed products, so it is labelled
		// install or uninstall by isUninstall, followed by its build modules indented two spaces.
		Collection<Product> allProducts = this.installationRepo.getProducts(null);
		StringBuilder sb = new StringBuilder(27);
		sb.append(LINE_SEPARATOR).append("## current installation ##").append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		for (Product product : allProducts) {
			sb.append(getProductChanged(product));
			List<String> bmsChanged = getBuildModulesChanged(product, true);
			for (String bmChanged : bmsChanged) {
				sb.append(bmChanged);
			}
		}
		return sb;
	}

	/**
	 * Generate formatted build modules list for the product
	 * @param product Installation unit
	 * @param indent boolean flag whether user two spaces for the indent representation
	 * @return
	 * @throws RepositoryException
	 */
	private List<String> getBuildModulesChanged(Product product, boolean indent) throws RepositoryException {
		List<String> result = new ArrayList<>();
		// The platform id is turned into a target OS string, and the converter returns a map from
		// build module name to canonical text for this product on that OS.
		String platform = BMTargetOsId.convertOS(platformId);
		Map<String, String> bmsCanonicalRepr = repoConverter.getBmCanonicalReperesent(product, platform);
		Set<Map.Entry<String, String>> entries = bmsCanonicalRepr.entrySet();
		StringBuilder sb = new StringBuilder(21);
		for (Map.Entry<String, String> entry : entries) {
			String bmName = entry.getKey().trim();
			String bmCanonical = entry.getValue().trim();
			// Each entry becomes three lines (name, version, canonical), each indented two spaces
			// when indent is set; the version is the product's internal version, so every module
			// of a product shows the same one.
			sb.append(indent? "  " : "").append(bmName)
					.append(LINE_SEPARATOR)
					.append(indent? "  " : "").append("version: ").append(StringUtils.convertOsgiVersionToSag(product.getInternalVersion()))
					.append(LINE_SEPARATOR)
					.append(indent? "  " : "").append("canonical: ").append(bmCanonical)
					.append(LINE_SEPARATOR);
			result.add(sb.toString());
			// Clears the reused builder so each list element holds exactly one module block
			// instead of all previous ones.
			sb.delete(0, sb.length());
		}
		return result;
	}

	/**
	 * Formats "group / name (install|uninstall)", then the converted internal version and the
	 * product canonical id, each on its own line.
	 */
	private StringBuilder getProductChanged(Product product) {
		StringBuilder sb = new StringBuilder(24);
		sb.append(product.getDisplayGroup())
			.append(" / ")
			.append(product.getDisplayName())
			.append(this.isUninstall? " (uninstall)" : " (install)")
			.append(LINE_SEPARATOR)
			.append("version: ").append(StringUtils.convertOsgiVersionToSag(product.getInternalVersion()))
			.append(LINE_SEPARATOR)
			.append("canonical: ").append(product.getProductCanonicalId())
			.append(LINE_SEPARATOR)
		;
		return sb;
	}
}
