/*
 * Creates, loads, finds and removes product repositories for console commands, and prints a
 * platform's product list. init takes the security and repository-management components from the
 * command's component list, and every other helper reaches the services through them, so init must
 * run first. Created or loaded repositories are registered with addRepo, with the login token
 * attached for authenticated loads. removeRepositoryAction logs out any held token and unregisters
 * the repository. Outcomes are returned as IStatus values tagged with this plugin id.
 */
package com.zallador.plm.sd.provision.app.commands;

import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.app.components.ProductRepositoryManagementComponent;
import com.zallador.plm.sd.provision.app.components.SdSecurityComponent;
import com.zallador.plm.sd.provision.app.internal.ConsoleFormatter;
import com.zallador.plm.sd.provision.app.internal.ConsoleUtils;
import com.zallador.plm.sd.provision.app.messages.Messages;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.manager.InstallationRepositoryGenerator;
import com.zallador.plm.sd.repository.manager.ProductRepositoryManagementService;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.security.SdSecurityException;
import com.zallador.plm.sd.security.SdSecurityService;
import com.zallador.plm.sd.security.SecurityToken;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * The Class AbstractRepositoryCommand.
 * 
 */
public abstract class AbstractRepositoryCommand extends AbstractProvisioningCommand {
	
	
	
	/** The Constant REPO_PREFIX. */
	protected static final String REPO_PREFIX = "dataserve";

	/** The sec component. */
	private SdSecurityComponent secComponent;
	
	/** The repo component. */
	private ProductRepositoryManagementComponent repoComponent;
	
	/** The formatter. */
	protected ConsoleFormatter formatter;
	
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory.getLogger(AbstractRepositoryCommand.class);

	
	
	/* (non-Javadoc)
	 * @see com.zallador.plm.sd.provision.app.commands.Command#init()
	 */
	@Override
	protected boolean init() {
		// super.init runs first and its result is what gets returned. getComponent gives the first
		// component assignable to the requested type, or null when there is none, so a missing
		// component leaves its field null without making init report failure.
		boolean result = super.init();
		this.secComponent = (SdSecurityComponent) this.getComponent( SdSecurityComponent.class );
		this.repoComponent = (ProductRepositoryManagementComponent) this.getComponent( ProductRepositoryManagementComponent.class );
		return result;
	}	
	
	
	/**
	 * Gets the security component.
	 *
	 * @return the security component
	 */
	protected SdSecurityComponent getSecurityComponent() {
		return this.secComponent;
	}
	
	
	/**
	 * Gets the repo component.
	 *
	 * @return the repo component
	 */
	protected ProductRepositoryManagementComponent getRepoComponent() {
		return this.repoComponent;
	}
	
	/**
	 * Creates the repository.
	 * 
	 * @param repoUri
	 * @return the status
	 */
	protected IStatus createRepository(URI repoUri) {		
		// A null platform makes the two-argument overload fall back to getCurrentPlatform.
		return this.createRepository(repoUri, null);
	}
	
	/**
	 * Regenerates the installation repository in the given directory.
	 * @param repoURI the repoURI
	 */
	protected void reloadRepo(URI repoURI) {
		// new File(URI) accepts only an absolute, hierarchical file: URI and throws
		// IllegalArgumentException for anything else.
		File repoInstallDir = new File(repoURI);
		InstallationRepositoryGenerator installationRepositoryGenerator = new InstallationRepositoryGenerator();
		try {
			
			// The full repository is written into the directory, using the installer service taken
			// from the provisioning component.
			installationRepositoryGenerator.generateFullDolarSagRepo(repoInstallDir, this.getProvisioningComponent().getInstallerService());
		} catch (XPathExpressionException | IOException | ParserConfigurationException | SAXException e) {			
			// Parse and I/O failures are only printed and the method returns normally, so callers
			// cannot tell whether regeneration succeeded.
			e.printStackTrace();
		}
	}
	

	/**
	 * Creates the repository.
	 * 
	 * @param repoUri
	 * @param platform
	 * @return the status
	 */
	protected IStatus createRepository(URI repoUri, String platform) {
		final ProductRepositoryManagementService repositoryManagerService = this.getRepoComponent().getProductRepositoryManagementServiceApi();
		String repoName;
		
		if ( platform == null ) {
			platform = this.getCurrentPlatform();
		}
		
		// If name creation fails, a fallback name is built from the URI and platform: file:/tmp/r
		// with platform w64 gives "local-file:/tmp/r-w64".
		try {
			repoName = ConsoleUtils.createRepoName(repoUri.toString(), platform);			
		} catch (URISyntaxException | IOException e) {			
			repoName = "local-" + repoUri.toString() + "-" + platform;
		}
		
		// The descriptor differs from the one loadRepository builds only in the third flag, which
		// is true here.
		final ProductRepository repository = repositoryManagerService.create( this.getConsoleUtils().createRepoDescriptor(repoUri, repoName, true, false, platform) );
		
		// A null result is the only failure this method turns into a status; exceptions thrown by
		// create propagate to the caller.
		if ( repository == null ) {
			return new Status( IStatus.ERROR, this.getPluginId(), "Could not create repository at " + repoUri );
		}
		
		// Only a successfully created repository is registered with the command.
		this.addRepo( repository );
		
		return new Status(IStatus.OK, this.getPluginId(), "Repository loaded successfully.");
	}
	
	
	/* (non-Javadoc)
	 * @see com.zallador.plm.sd.provision.app.commands.AbstractProvisioningCommand#getInstallDir()
	 */
	@Override
	protected String getInstallDir() {
		return this.getInstallerComponent().getInstallerService().getInstallerAccess().getInstallDir();
	}
	
	
	/**
	 * Load repository.
	 * 
	 * @param strUri
	 * @param platform
	 * @return the status
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected IStatus loadRepository(String strUri, String platform) throws IOException, URISyntaxException {
		// Exceptions from normalize propagate to the caller, unlike failures of name creation,
		// which fall back to a built name.
		final ProductRepositoryManagementService repositoryManagerService = this.getRepoComponent().getProductRepositoryManagementServiceApi();
		
		final URI repoUri = ConsoleUtils.normalize(strUri);		
		
		ProductRepository repository;
		String repoName;
		
		try {
			repoName = ConsoleUtils.createRepoName(repoUri.toString(), platform);			
		} catch (URISyntaxException | IOException e) {			
			repoName = "local-" + repoUri.toString() + "-" + platform;
		}

		// A RepositoryException is logged and returned as an ERROR status carrying the cause, and
		// nothing is registered.
		try {
			repository = repositoryManagerService.loadRepository( this.getConsoleUtils().createRepoDescriptor(repoUri, repoName, false, false, platform) );
		} catch (RepositoryException re) {			
			logger.error("Can not load repository " + repoUri, re);
			return new Status(IStatus.ERROR, this.getPluginId(), NLS.bind(Messages.Could_not_load_repo, repoUri), re);
		}		

		this.addRepo( repository );
		
		return new Status(IStatus.OK, this.getPluginId(), Messages.Repo_loaded);
	}
	
	
	/**
	 * Load repository.
	 * 
	 * @param strUri
	 * @param platform
	 * @param username
	 * @param password
	 * @return the status
	 * @throws SdSecurityException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected IStatus loadRepository(String strUri, String platform, String username, char[] password) throws SdSecurityException, IOException, URISyntaxException {
		// The login happens before any loading, so an SdSecurityException propagates and no
		// repository is loaded or registered.
		final URI repoUri = ConsoleUtils.normalize(strUri);
		final SdSecurityService securityService = this.getSecurityComponent().getSdSecurityService();
		final SecurityToken token =	securityService.login(repoUri, username, password);
		final ProductRepositoryManagementService repositoryManagerService = this.getRepoComponent().getProductRepositoryManagementServiceApi();
		
		ProductRepository repository;
		try {
			// The descriptor comes from getRemoteInstallationRepoDescriptor, so no repository name
			// is computed here, and the login token goes with the load request.
			repository = repositoryManagerService.loadRepository( this.getConsoleUtils().getRemoteInstallationRepoDescriptor(repoUri, platform), token );
		} catch (RepositoryException re) {
			logger.error("Can not load repository " + repoUri, re);
			return new Status(IStatus.ERROR, this.getPluginId(), NLS.bind(Messages.Could_not_load_repo, repoUri), re);
		}				
		
		// The token is registered with the repository, which lets removeRepositoryAction find it
		// through hasToken and log out later.
		this.addRepo( repository, token );
		
		return new Status(IStatus.OK, this.getPluginId(), Messages.Repo_loaded);
	}
	
	
	/**
	 * Removes the repository.
	 * 
	 * @param strUri
	 * @param delete
	 * @return the status
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected IStatus removeRepository(String strUri, boolean delete) throws IOException, URISyntaxException {
		// The lookup uses the current OS platform. When it yields null, removeRepositoryAction
		// does nothing and OK is still returned.
		this.removeRepositoryAction(this.findLoadedRepository(strUri), delete);
		return new Status(IStatus.OK, this.getPluginId(), "Repository removed successfully.");
	}


	/**
	 * Removes the repository.
	 * 
	 * @param currentRepo
	 * @param delete
	 * @return the status
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected IStatus removeRepository(ProductRepository currentRepo, boolean delete) throws IOException, URISyntaxException {		
		this.removeRepositoryAction(currentRepo, delete);
		return new Status(IStatus.OK, this.getPluginId(), "Repository removed successfully.");		
	}
	
	
	
	/**
	 * Find loaded repository.
	 * 
	 * @param strUri
	 * @return the repository
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected ProductRepository findLoadedRepository(String strUri) throws IOException, URISyntaxException {
		// This overload looks the repository up under the platform string that the installer
		// service reports for the running OS.
		final String platformId = this.getInstallerComponent().getInstallerService().getCurrentOSPlatformString();
		return this.findLoadedRepository(strUri, platformId);
	}
	
	
	/**
	 * Find loaded repository.
	 * 
	 * @param strUri
	 * @param platformId
	 * @return the repository
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	protected ProductRepository findLoadedRepository(String strUri, String platformId) throws IOException, URISyntaxException {
		final ProductRepository repository = this.getRepo(strUri, platformId);
		return repository; 
	}
	
	
	/**
	 * Creates the local repo.
	 * 
	 * @param destUri
	 * @param platform
	 * @return the status
	 */
	protected IStatus createLocalRepo(String destUri, String platform) {
		IStatus status;
		File file = new File(destUri);
		boolean isDirectory = file.isDirectory();
		boolean fileExists = file.exists();
		
		status = new Status(IStatus.OK, this.getPluginId(), "Created repository at " + file.getAbsolutePath());
		
		// listFiles returns null for a path that is not a directory or cannot be read.
		File[] listFiles = file.listFiles();
		
		// A plain file at the path, or a directory with entries, is rejected. An empty existing
		// directory reaches the else branch, and so does a directory whose listing came back null.
		if ( fileExists && (!isDirectory || (isDirectory && listFiles != null && listFiles.length != 0)) ) {
			status = new Status(IStatus.ERROR, this.getPluginId(), "Cannot create repository in a non-empty directory " + file.getAbsolutePath());
		} else if ( !fileExists && file.mkdirs() == false ) {
			status = new Status(IStatus.ERROR, this.getPluginId(), "Cannot create repository target directory at " + file.getAbsolutePath());
		} else {
			// toURI makes the URI absolute even when destUri was a relative path.
			final URI repoUri = file.toURI();
			status = this.createRepository(repoUri, platform);
		}
		
		return status;
	}
	
	
	/**
	 * Prints the data.
	 * 
	 * @param platform
	 * @param products
	 * @return the status
	 */
	protected IStatus printData(String platform, Set<Product> products){
		// The builder is the command's shared result, so anything appended to it earlier is
		// printed too. formatter is never assigned in this class and both output modes use it, so
		// a subclass must set it first.
		final StringBuilder output = this.getResultBuilder();
		
		if ( this.shouldFormatOutput() ) {			
			// The formatted header block is a separator, the platform line, a separator, the first
			// header row and another separator.
			output.append(formatter.getSeparator()).append('\n')
			.append(formatter.addLine("Platform: " + platform)).append('\n')
			.append(formatter.getSeparator()).append('\n')
			.append(formatter.getHeader()[0]).append('\n').append(
			formatter.getSeparator()).append('\n');
		} else {
			output.append(platform).append('\n');
		}
		
		// Products appear in the set's iteration order, each as name, version, code and display
		// name.
		for ( Product product : products ) {
			if ( this.shouldFormatOutput() ) {
				// format returns an array, and only its first element is printed.
				output.append(formatter.format(new String[] { product.getProductName(), product.getProductVersion(),
					product.getProductCode(), product.getDisplayName() })[0]).append('\n');
			} else  {
				output.append(formatter.append(
						new String[] { product.getProductName(), product.getProductVersion(), product.getProductCode(),
								product.getDisplayName() })).append('\n');
			}
			
		}
		
		// Only formatted output gets the closing separator.
		if ( this.shouldFormatOutput() ) {
			output.append(formatter.getSeparator()).append('\n');
		}
		
		// The whole builder is printed in one call and is not cleared afterwards.
		this.getConsoleUtils().println(output.toString());
		
		return new Status(IStatus.OK, this.getPluginId(), Messages.Content_listed);
	}
	
	
	/**
	 * Remove the repository
	 * @param currentRepo
	 * @param delete
	 * @throws IOException 
	 * @throws URISyntaxException 
	 */

	private void removeRepositoryAction(ProductRepository currentRepo, boolean delete) throws IOException, URISyntaxException {
		// A null repository is ignored, so removing something that was never loaded is a no-op.
		if ( currentRepo != null ) {
			// Any session token for the location is logged out before the repository is removed.
			if ( this.hasToken(currentRepo.getLocation()) ) {
				this.getSecurityComponent().getSdSecurityService().logout(currentRepo.getLocation());
			}			
			// The service removes the repository, with delete passed through, and only then is it
			// dropped from the command's registry. If the service throws, it stays registered.
			this.getRepoComponent().getProductRepositoryManagementServiceApi().remove( currentRepo, delete );
			this.removeRepo( currentRepo );		
		}
	}
	
}
