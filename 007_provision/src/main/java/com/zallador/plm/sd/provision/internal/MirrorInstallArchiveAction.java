package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.introspect.InstallerService;
import com.zallador.plm.sd.provision.BackupObject;
import com.zallador.plm.sd.provision.DeploymentOperation;
import com.zallador.plm.sd.provision.ProductProvisioningService;
import com.zallador.plm.sd.provision.ProvisioningAction;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.provision.ProvisioningFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryService;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.internal.ProductRepositoryImpl;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.osgi.framework.Version;

/**
 * Mirrors a prepared product repository into the target: it backs up the target's files, merges
 * the product IUs, unzips the build modules, writes their content files and copies the JARs, in
 * that order.
 */
public class MirrorInstallArchiveAction extends ProvisioningActionBase
{
	
	// ======================================================================
	// Static Variables
	//	
	private static Logger logger = LoggerFactory.getLogger(MirrorInstallArchiveAction.class);
	private final SimpleDateFormat dateFormatter =  new SimpleDateFormat("YYYYMMddHmmss");
	
	
	// ======================================================================
	// Instance Fields
	//
	
	File dirSource;		//Source directory this action gets information from.
	File m_dirTarget;	//Target directory that is the destination of this action
	ProductRepository preparedRepository;	//The prepared product repository this action gets information from.
	ProductRepository targetRepository; //The target product repository where this action stores the content of the source product repository.
	ProductRepositoryService m_prodSvc;
	ProductProvisioningService provSvc;
	InstallerService installerSrvc;
	DeploymentOperation op;
	MultiRootHelper multiRootHelper;
	
	// ======================================================================
	// Sub-Classes
	//
	static class BuildModuleTag implements Comparable<BuildModuleTag> {
		public String name = null;
		public String version;
		public String bmv;

		public BuildModuleTag()
		{
		}
		
		/** Compare this object to another.
		 * @return a negative integer, zero, or a positive integer as this object
		 * is less than, equal to, or greater than the specified object. 
		 * This use the OSGI version comparison.
		 */
		@Override
		public int compareTo(BuildModuleTag o)
		{
			// Version.parseVersion throws IllegalArgumentException when the converted string is
			// not a valid OSGi version, so comparing such a tag fails.
			Version thisVersion = getOsgiVersion();
			
			Version otherVersion = o.getOsgiVersion();
			
			return thisVersion.compareTo(otherVersion);
		}

		/** Equality is done by name only (BuildModule equality)
		 */
		public boolean equals(Object obj)
		{
			if(obj instanceof BuildModuleTag){
				BuildModuleTag other = (BuildModuleTag)obj;
				
				// Equality looks at the name only; a null name throws NullPointerException here.
				return name.equals(other.name);
			}
			return false;
		}
		
		public int hashCode()
		{
			return super.hashCode();
		}
		/** Convert this version of the BuildModule to an OSGI version.
		 * Use {@link StringUtils#convertVersionToOsgi(String)}
		 * @return the OSGI version.
		 */
		public Version getOsgiVersion()
		{
			//Here the version could be 10.0.r126496 which is not an OSGI version so since only the major, minor and at least a number is required we trim the rest.
			return Version.parseVersion(StringUtils.convertVersionToOsgi(version));
		}
		
	}
	
	/**
	 * Holds at most one tag per build module name.
	 */
	static class BMDiffList
	{
		List<MirrorInstallArchiveAction.BuildModuleTag> list = new ArrayList<MirrorInstallArchiveAction.BuildModuleTag>();
		
		public BMDiffList()
		{
		}
		
		public void add(BuildModuleTag toAdd)
		{
			BuildModuleTag toReplace = null;
			//If there is a tag of the same name in the list compare the version
			//Otherwise we add the BuildModule to the list.
			for (BuildModuleTag tag : list) {
				// For an existing tag with the same name, the lower OSGi version is kept: an equal
				// or lower existing tag wins and the new one is dropped, while a higher existing
				// tag is swapped for the new one.
				if(tag.name.equals(toAdd.name)){
					//Compare version, only add it if it is of interest.
					if(tag.compareTo(toAdd) <= 0){
						return;
					}else{
						//We replace it
						toReplace = tag;
						break;
					}
				}
			}
			if(toReplace != null){
				list.remove(toReplace);
			}
			list.add(toAdd);
		}

		public int size()
		{
			return list.size();
		}

		public List<BuildModuleTag> asList()
		{
			return list;
		}
	}

	
	// ======================================================================
	// Constructors
	//
	
	public MirrorInstallArchiveAction(ProductRepository preparedRepository, ProductRepository targetRepository, ProductProvisioningService provSvc,
			ProductRepositoryService prodSvc, InstallerService installer )
	{
		Utils.notNull(preparedRepository, "preparedRepository");
		Utils.notNull(targetRepository, "targetRepository");
		Utils.notNull(prodSvc, "prodSvc");
		Utils.notNull(provSvc, "provSvc");
		Utils.notNull(installer, "installer");

		this.preparedRepository = preparedRepository;
		this.targetRepository = targetRepository;
		m_dirTarget = targetRepository.getFileLocation();
		dirSource = preparedRepository.getFileLocation();
		try {
			// If canonicalization fails the original path is kept and the error is only logged.
			m_dirTarget = m_dirTarget.getCanonicalFile();
		} catch (IOException e) {
			Utils.logException("MirrorInstallArchiveAction " + e.getMessage(), e);
		}

		this.m_prodSvc = prodSvc;
		this.provSvc = provSvc;
		this.installerSrvc = installer;

	}
	

	// ======================================================================
	// Methods
	//
	protected DeploymentOperation initOperation() throws ProvisioningException {
		ProvisioningFactory factory = provSvc.getProvisioningFactory();
		// The name only has seconds resolution, so two operations started within the same second
		// get the same name.
		String currentDate = dateFormatter.format(new Date());
		File installDir = new File(m_dirTarget, "install");
		return factory.createDeploymentOperation("deployment_" + currentDate, installDir, getSession());
	}

	protected void doRun() throws ProvisioningException
	{
		// Called outside the try, so if creating the operation fails the exception propagates, no
		// result is assigned and there is no operation to close.
		op = initOperation();
		
		logger.trace("doRun()");
		logger.trace("Source Directory = " + dirSource.getAbsolutePath());
		logger.trace("Target Dircetory = " + m_dirTarget.getAbsolutePath());
		
		IStatus status = null;
		try
		{
	        op.logEvent("started");
	        // Read before deployIUs, so this holds only the prepared repository's products; the
	        // target's products are read again after the merge.
	        List<IInstallableUnit> prodIUs = preparedRepository.getAllProducts();
	        // Built before the merge, so it sees the target's products as they were before this
	        // run.
	        multiRootHelper = new MultiRootHelper(this.installerSrvc.getInstallerAccess().getInstallDir(), targetRepository.getAllProducts(), preparedRepository.getAllProducts());
	        //Step 0 - Backup things that we need.
	        backupJars();
	        // All backups are taken before deployIUs writes anything, so the saved files reflect
	        // the target as it was before the merge.
	        backupModules();
	        backupProducts();
	        backupRootMetadata();
	        
	        //Step 1 - install the product (IUs)
	        op.logEvent("IUs");
	        deployIUs(preparedRepository,targetRepository, op);
			//Step 2 installation of IUs is completed
	        
	       
	        //Variables to hold the tags of interest.
	        //dstTags is not really required but we use it to see which build modules are clobbered
			List<BuildModuleTag> dstTags = tagProductBuildModules(targetRepository.getAllProducts());
			List<BuildModuleTag> srcTags = tagProductBuildModules(prodIUs);

			//Build modules of the target repository that are to be replaced
			BMDiffList toReplace = new BMDiffList();
			//Build modules that are to be added
			BMDiffList toAdd = new BMDiffList();
			// toAdd.add sits inside the inner loop, so source tags are only collected when the
			// target has at least one tag; BMDiffList folds repeated names into one entry.
			for (BuildModuleTag srcTag : srcTags) {
				for (BuildModuleTag dstTag : dstTags) {
					//Only analyze things when the name matches, i.e. we are looking at the same build module
					if(srcTag.name.equals(dstTag.name)){
						//The destination build module is to be replaced
						toReplace.add(dstTag);
					}
					toAdd.add(srcTag);
				}
			}
			//Log how many build modules will be replaced
			op.logComment(String.format("%d build modules are to be replaced", toReplace.size()));
			//Log how many build modules will be added to the environment
			op.logComment(String.format("%d build modules are to be added", toAdd.size()));
			
	        op.logEvent("build modules");
			//Step 2b build modules content deployment
			deployBuildModules(prodIUs, preparedRepository,targetRepository, op);
			
			//Save the multiRoot Root IDs into the Target Repository
			if (targetRepository instanceof ProductRepositoryImpl) {
				// The changed flag is only set by storeBmContentFile, so this must follow
				// deployBuildModules; it is saved only for ProductRepositoryImpl targets.
				if (multiRootHelper.isChanged()) {
					((ProductRepositoryImpl) targetRepository).saveMetaRepo();
				}
			}

			//Step 3 - installation of the JARs
			
			op.logEvent("JARs");
			deployJars(preparedRepository,targetRepository);
			
			
			op.logEvent("completed");
			status = Status.OK_STATUS;
		}
		catch(Exception e){
			// Any failure in the steps above becomes an ERROR status instead of being thrown, so
			// callers must read the assigned result.
			status = new Status(IStatus.ERROR,  "com.zallador.plm.sd.provision", String.format("failed to mirror source product repo from %s",dirSource.toURI()),e);
			Utils.logException(e.getMessage(),e);
		} finally{
			assignResult(status);
			try {
				// A failure to close is only warned about and does not change the status already
				// assigned.
				op.close();
			} catch (IOException e) {
				Utils.warn(e.toString());
			}
		}
		logger.trace("doRun()" + "FINISHED");
	}

	protected void backupModules() throws ProvisioningException
	{
		backupFiles("bms", "contents", BackupObject.BackupTypeEnum.BM_CONTENT_FILES);
	}
	
	protected void backupJars() throws ProvisioningException
	{
		backupFiles("jars", "jar", BackupObject.BackupTypeEnum.JAR_FILES);
	}

	protected void backupProducts() throws ProvisioningException
	{
		backupFiles("products", "prop", BackupObject.BackupTypeEnum.PRODUCT_PROP_FILES);
	}
	
	protected void backupFiles(String filesFolderName, String filesExt, BackupObject.BackupTypeEnum bte) throws ProvisioningException
	{
		op.logEvent("Backup " + filesFolderName +" files");
		// Resolves to <target>/install/<folder>. If the folder is missing, SimpleFileVisitor
		// rethrows the failure, which aborts the whole run.
		Path locationPath = m_dirTarget.toPath().resolve("install").resolve(filesFolderName);
		// Matches by file name suffix, e.g. "jar" matches "*.jar" and "contents" matches
		// "*.contents".
		ExtensionFileVisitor visitor = new ExtensionFileVisitor(filesExt);
		try {
			Files.walkFileTree(locationPath, visitor);
		} catch (IOException e) {
			String location = locationPath.toString();
			logger.warn("Cannot walk location " + location);
			op.logComment(String.format("Cannot backup directory %s", location));
			throw new ProvisioningException(String.format("Cannot backup %s directory", location), e);
		}
		
		op.backup(new BackupObject(visitor.getFoundFiles(), bte));
	}

	protected void backupRootMetadata() throws ProvisioningException
	{
		op.logEvent("Backup Root Metadata");
		File[] toBackup = new File[]{
				new File(m_dirTarget, "sagMetadata.xml"),
				new File(m_dirTarget, "sagProducts.xml") };
		// Both files are listed whether or not they exist.
		op.backup(new BackupObject(Utils.asSet(toBackup), BackupObject.BackupTypeEnum.P2_METADATA_FILES));
	}

	protected List<BuildModuleTag> tagProductBuildModules(List<IInstallableUnit> prodIUs){
		List<BuildModuleTag> tags = new ArrayList<BuildModuleTag>();
		
		for (IInstallableUnit prodIU : prodIUs) {
			String childrenProp = prodIU.getProperty("children");
			String bmv = prodIU.getProperty("_BMV");
			// A product IU without a "children" property throws NullPointerException here.
			// Components without a bms property are skipped.
			String[] children = childrenProp.split(",");
			for(String child : children){
				//e.g. comps/WmFoundation/bms = wmfoundation,artemis_base,artemis_api
				String bmsStr = prodIU.getProperty("comps/"+child+"/bms");
				if(bmsStr == null) {
					continue;
				}
				String[] bms = bmsStr.split(",");
				for (String bm : bms) {
					//e.g. comps/WmFoundation/bms/artemis_base/version
					String key = "comps/"+child+"/bms/"+bm+"/version";
					// The version is null when the key is absent; such a tag fails later when its
					// version is compared.
					String val = prodIU.getProperty(key);
					BuildModuleTag tag = new BuildModuleTag();
					tag.bmv = bmv;
					tag.name = bm;
					tag.version = val;
					tags.add(tag);
				}
			}
		}
		
		return tags;
	}
	/**
	 * Merges the products of the source repository into the target repository.
	 */
	protected void deployIUs(ProductRepository source, ProductRepository repoTarget, DeploymentOperation op) throws ProvisioningException
	{		
		//Deploy all products from the prepared repository to the target repository
		Set<ProductRepository> sources = new HashSet<>();
		sources.add(source);
		try {
			Collection<Product> lstProducts = source.getProducts(new NullProgressMonitor());
			String strTargetOs = installerSrvc.getCurrentOSPlatformString();
			IStatus status = m_prodSvc.mergeProducts(sources, lstProducts, repoTarget, strTargetOs, new NullProgressMonitor());
			// The status is dumped before it is checked, so failures are logged in full.
			Utils.dumpStatus(status);
			List<IInstallableUnit> lstAllProducts = repoTarget.getAllProducts();
			logger.debug("Products in target repository: {}", lstAllProducts);
			// isOK is true only for OK severity, so a warning status also fails the mirror.
			if(!status.isOK()){
				throw new ProvisioningException("Mirroring of the products has failed: "+Utils.dumpStatusToString(status));
			}
		} catch (ProvisionException e) {
			throw new ProvisioningException("Mirroring of the products has failed: ",e);
		}
	}

	/**
	 * Deploys build modules
	 */
	protected void deployBuildModules(List<IInstallableUnit> lstProductIUs, ProductRepository repoSrc, ProductRepository repoTarget, DeploymentOperation op) throws Exception
	{
		logger.trace("deployBuildModules() ENTER");
		logger.debug("Products in prepared repository: {} repoSrc = {} repoTarget = {}", lstProductIUs, repoSrc.getLocation(), repoTarget.getLocation());

		String strBmOS = installerSrvc.getCurrentOSPlatformString();
		
		// Only the current OS platform is requested.
		Set<String> hsRequestedPlatforms = new HashSet<String>();
		hsRequestedPlatforms.add(strBmOS);

		File dirSrcBms = new File(dirSource,"bms");
		
		//We store what build modules we have worked.
		Set<String> hsBmsWorked = new HashSet<String>();
		
		//Loop through all Products and deploy each one's buildModules
		for (IInstallableUnit iu : lstProductIUs) {
			logger.debug("Deploying build modules for {}", iu);
			op.logOperation("DEPLOY_BM - " + iu.getId(),
						new String[]{"id","version"},
						new Object[]{iu.getId(), iu.getVersion()});
					
			String strP2BmList;
			//
			//contiene la lista de todos los modulos de p2 de un producto en el formato: sagide,117,128474,13,sagide_p2
			
			Map<String,String> productOsLPBMS = new HashMap<String, String>();
			Map<String,String> productOsBms = new HashMap<String, String>();
			
			//If it's a language pack IUs then populate the file with Language Pack build modules
			String iuFlags = iu.getProperty("flags");
			// A language pack product deploys only its LP build modules and a regular product only
			// its regular ones, never both.
			if(iuFlags!=null && iuFlags.contains("LanguagePackType")){
				productOsLPBMS	= repoSrc.listProductLPBMS(iu,hsRequestedPlatforms,true, repoSrc);
			}else{
				//otherwise populate the file with the regular build modules
				productOsBms	= ProductRepositoryUtils.listProductBms(iu,hsRequestedPlatforms,true);
			}
			strP2BmList = iu.getProperty("p2_bm_list");
			if(strP2BmList == null){
				// An empty list splits to a single empty entry, which is skipped below.
				strP2BmList = "";
			}
			String strInstallDir = iu.getProperty("installDir");
			File dirTarget = m_dirTarget ;
			// installDir is relative to the target root; a missing or blank value deploys into the
			// root itself.
			if(strInstallDir!= null && !strInstallDir.trim().isEmpty()){
				dirTarget = new File(m_dirTarget, strInstallDir); // for instance: install/platform_manager
			}
			
			logger.debug("OS -> build modules: " + productOsBms);
			if(!productOsLPBMS.isEmpty()){
				logger.debug("OS -> LP build modules: " + productOsLPBMS);
			}
			if(!strP2BmList.isEmpty()){
				logger.debug("P2 build modules: " + strP2BmList);
			}

			for (String strComaSepBmList : productOsBms.values()) {
				//Unzip the Buildmodule and put it's content to the corresponding folder if it has not already been processed.
				unzipBmListAndContent(repoSrc, dirSrcBms, iu, strComaSepBmList, hsBmsWorked, repoTarget, dirTarget);
			}
			for (String strComaSepBmList : productOsLPBMS.values()) {
				unzipBmListAndContent(repoSrc, dirSrcBms, iu, strComaSepBmList, hsBmsWorked, repoTarget, dirTarget);
			}
			
			//Prepare to store the content.
			String[] p2BmList = strP2BmList.split(",");
			String currentOSPlatform = this.installerSrvc.getCurrentOSPlatformString();
			Product product = repoSrc.getProductFromIU(iu, currentOSPlatform);
			Map<String, String> hmBmContents = product.getP2ContentsModules();
			
			//Store the content files of all p2 build modules.
			for(String strBm : p2BmList){
				if(strBm.isEmpty()) continue;
				
				String multiRootNo = this.multiRootHelper.getMultiRootNo(product);
				storeBmContentFile(strBm, repoTarget, hmBmContents, multiRootNo);
			}
		}
		logger.debug("deployBuildModules() for OS: " + strBmOS);
	}

	private void unzipBmListAndContent(ProductRepository repoSrc, File dirSrcBms,
			IInstallableUnit iu, String strBmList, Set<String> hsBmsWorked,
			ProductRepository repoTarget, File dirTarget) throws IOException, RepositoryException, MalformedURLException, ProvisioningException
	{
		if(strBmList == null) return;
		strBmList = strBmList.trim();
		if(strBmList.isEmpty()) return;
		
		//Unzip all requested build modules.
        for(String strBm : strBmList.split(",")){
        	if(strBm.isEmpty()) continue;
        	//Unzip a single build module and deploy it's contents
        	unzipBmAndContent(repoSrc, dirSrcBms, iu,
					strBm, hsBmsWorked,
					repoTarget, dirTarget);
        }
	}

	private void unzipBmAndContent(ProductRepository repoSrc, File dirSrcBms,
			IInstallableUnit iu, String strBm, Set<String> hsBmsWorked,
			ProductRepository repoTarget, File dirTarget) throws IOException, RepositoryException, MalformedURLException, ProvisioningException
	{
		logger.trace("unzipBmAndContent() ENTER");
		//We do not unzip something we already did
		String strBMV = iu.getProperty("_BMV");
		// The zip name embeds the product's _BMV, e.g. _BMV "X" and module "abc" give
		// "e2ei,11,X,abc.zip". The same module under a different _BMV is therefore processed
		// again.
		String strFullBm = "e2ei,11," + strBMV + ','+ strBm + ".zip";
		// An already worked module also skips the content file store below.
		if(hsBmsWorked.contains(strFullBm)){
			return;
		}
		File fileSrcBmZip = new File(dirSrcBms, strFullBm);
		
        logger.info("Deploying {} to {}", fileSrcBmZip.getName(), dirTarget);
        
        // for filtering out the comment block from the contents list
		FilenameFilter fileNameFilter = (File dir, String strName) -> {
			// is the current file the comment block?
			boolean blFileIsCommentBlock = "___comment_block".equals(strName);

			// allow only those files that are not the comment block
			return !(blFileIsCommentBlock);
		};
		
		Product product = repoSrc.getProductFromIU(iu, this.installerSrvc.getCurrentOSPlatformString());
		
		Map<String, String> productContentFile = product.getP2ContentsModules();
		
		IFileModificationHelper fileHelper = this.provSvc.getFileModificationHelper();
		fileHelper.addFileFilter(fileNameFilter); // filter out the comment block from the outputstream
		fileHelper.setCommentBlock(productContentFile.get(strBm), dirTarget);
		// set modify_file property
		Set<String> wrong = fileHelper.setTextFileNoModify(product.getTextNoModifyProp());
		if(!wrong.isEmpty()){ //entries that could not be parsed only produce a warning
			logger.warn(String.format("Cannot parse 'textFileNoModify' property for product '%s'. Not parsed: '%s'", product.getInternalId(),wrong.toString()));
		}
        // unzip the build module into the target directory
        ProvisioningAction unzipAction = provSvc.getProvisioningFactory().createUnzipAction(fileSrcBmZip, dirTarget, fileHelper);
		getSession().run(unzipAction,  null); //No monitor
        
		//Store the content file of the build module.
		String multiRootNo = this.multiRootHelper.getMultiRootNo(product);
		storeBmContentFile(strBm, repoTarget, productContentFile, multiRootNo);
		
		//This build module has been worked.
		hsBmsWorked.add(strFullBm);
	}

	private void storeBmContentFile(String strBm, ProductRepository repoTarget,
			Map<String, String> hmBmContents, String multiRootNo)
			throws MalformedURLException
	{
		logger.debug(String.format("Processing build module content file '%s'", strBm));
		String strContents = hmBmContents.get(strBm);
		// A module without a content entry still gets an empty content file.
		if(strContents == null){
			strContents ="";
		}
		//Store the contents in the target repository's bms folder
		File strTargetBmsDir  = repoTarget.getBmsDir();
		// With a multi-root number the file is named "<bm>#<no>.contents", e.g. "abc" with root
		// "2" gives "abc#2.contents". The flag set here makes doRun save the meta repository.
		if(StringUtils.isNotNullAndEmpty(multiRootNo)){
			strBm = strBm.concat("#".concat(multiRootNo));
			multiRootHelper.setChanges(true);
		}
		storeStringToFile(strContents,strTargetBmsDir.getAbsolutePath() + File.separator + strBm + ".contents");
	}

	
	public static void storeStringToFile(String strOutput, String strOutFilename)
	{
		// Overwrites any existing file. Write errors are only logged, so a failed store does not
		// fail the deployment.
		try (	FileWriter fw = new FileWriter(strOutFilename);
				PrintWriter objOut = new PrintWriter(fw))
		{
			objOut.print(strOutput);
		} catch (IOException e) {
			Utils.logException("Exception when storing file:" + strOutFilename, e);
		}
	}


	/** Handles the deployment of JARs
	 */
	protected void deployJars(ProductRepository repoSrcProd, ProductRepository repoTargetProd) throws ProvisioningException
	{
		//Deploy all JARs from the standard location listed by the prepared repository to the target repository location.
		try {
			File dirSrcJars = repoSrcProd.getJarsDir();
			File dirTargetJars = repoTargetProd.getJarsDir();
			File[] arrSrcFiles  = dirSrcJars.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read; an empty
			// directory returns an empty array and nothing is copied.
			if(arrSrcFiles == null){
				Utils.warn("Source Dir : "+ dirSrcJars.getAbsolutePath() + " is empty");
				return;
			}
			
			for (File fileSrc : arrSrcFiles) {
				String strFilename = fileSrc.getName();
				// Only names ending in ".jar" are copied; anything else in the directory is
				// ignored.
				if(strFilename.endsWith(".jar"))
				{
					File fileLocalJar = new File(dirTargetJars, strFilename);
					
					String absolutePath = fileLocalJar.getAbsolutePath();
					if(!fileLocalJar.exists()){
						logger.info("Deploying {}", absolutePath);
						FileUtils.copyFile(fileSrc, fileLocalJar);
						continue;
					}
					// An existing target JAR is overwritten only when the source is newer;
					// otherwise the target copy is kept.
					if(ProductRepositoryUtils.isJarFileNewer(null, null, fileLocalJar, fileSrc)){
						logger.info("Deploying newer version of {}", absolutePath);
						FileUtils.copyFile(fileSrc, fileLocalJar);
						continue;
					}
				}
			}
		} catch (MalformedURLException e) {
			Utils.logException(e.getMessage(),e);
			throw new ProvisioningException(e.getMessage(),e);
		}
	}
	
	static class ExtensionFileVisitor extends SimpleFileVisitor<Path> {
		/** Found Files  */
		private Set<File> foundJars = new HashSet<>();
		private String ext;
		
		public ExtensionFileVisitor(String extension) {
			// Lets callers pass the extension with or without the leading dot.
			ext = extension.startsWith(".") ? extension : '.' + extension; 
		}
		
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
			if (file.toString().endsWith(ext) && attr.isRegularFile()) {
				foundJars.add(file.toFile());
			}
			return FileVisitResult.CONTINUE;
		}
		
		/** Retrieve a copy of the files found.
		 * @return the files collected during visit. 
		 */
		public Set<File> getFoundFiles() {
			// Returns a copy, so later visits do not change a set already handed out.
			return new HashSet<>(foundJars);
		}
		
	}

	@Override
	public Optional<DeploymentOperation> getDeploymentOperation() {
		// Empty until doRun has created the operation.
		return Optional.ofNullable(op);
	}
}
