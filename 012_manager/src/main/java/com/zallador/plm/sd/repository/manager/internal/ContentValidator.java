/*
 * Checks that a local repository's mirrored files match their recorded checksums. For each product
 * and language pack it verifies build-module zips in the BMs directory and jars in the jars
 * directory, then has the artifact repository download every p2 artifact of the repository's units
 * into a discarding stream and report the outcome. validateForSupportedPlatforms does this for the
 * repository's own platform, then loads a repository for each other supported platform through the
 * management service, validates it, and removes it from the managed collection again. Successful
 * file and descriptor checks are cached in two instance maps, so work already verified by this
 * instance is skipped while the expected checksum is unchanged. Child results are merged into
 * MultiStatus trees, and the public entry points wrap them in ValidationStatus.
 */
package com.zallador.plm.sd.repository.manager.internal;

import com.zallador.plm.sd.common.ChecksumValidator;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.ProductRepositoryDescriptor;
import com.zallador.plm.sd.repository.RepositoryException;
import com.zallador.plm.sd.repository.factories.ProductRepositoryFactory;
import com.zallador.plm.sd.repository.units.IBuildModuleInfo;
import com.zallador.plm.sd.repository.units.IJarInfo;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.status.ResultStatus;
import com.zallador.plm.sd.status.ValidationStatus;
import com.zallador.plm.status.IResultStatus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;

/**
 * This class is responsible for validation of mirrored content into repository:
 * <ul>
 * <li>Check if jars and product files checksums are correct</li>
 * <li>Check if p2 artifacts checksums are correct (by downloading each artifact and make appropriate checks)</li>
 * </ul>
 *
 */
public class ContentValidator
{
	/**
	 * validateInternal does not validate releases that Utils.isVersionLowerThan reports as lower
	 * than this version; it returns an OK status for them instead.
	 */
	private static final String FEATURE_VERSION_AVAILABILITY = "10.2.0";
	private static final String PLUGIN_ID = ContentValidator.class.getName();
	private static final String DOT_JAR = ".jar";
	/**
	 * Leading part of every build-module zip name built in validateBMs; the product's _BMV unit
	 * property and the module name follow it.
	 */
	protected static final String DUE_TO_HIST_PREFIX = "e2ei,11,";
	private static final String DOT_ZIP = ".zip";
	private static final Logger log = LoggerFactory.getLogger( ContentValidator.class );
	
	/**
	 * Formats the error that calculateChecksum reports for a file that does not exist; {0} is the
	 * file's path.
	 */
	private static final MessageFormat MISSING_FILE_MSG = new MessageFormat( "File {0} does not exist" );
	
	/**
	 * Loads one repository for each additional platform and takes it out of the managed collection
	 * again after validation.
	 */
	private ProductRepositoryManagementServiceApi repositoryManagerService;
	/**
	 * Files that passed verification, mapped to the checksum they were verified with (SHA-256 when
	 * given, otherwise MD5); the map lives as long as this instance and is shared by all its
	 * validations.
	 */
	Map<File, String> calculatedFiles = new HashMap<>();
	/**
	 * Artifact descriptors whose download check succeeded, mapped to the MD5 property they had at
	 * that time.
	 */
	Map<IArtifactDescriptor, String> calculatedDescriptors = new HashMap<>();
	
	public ContentValidator( ProductRepositoryManagementServiceApi repositoryManagerService )
	{
		this.repositoryManagerService = repositoryManagerService;
	}

	public ValidationStatus validateForSupportedPlatforms ( ProductRepository r, IProgressMonitor monitor )
	{
		Set<String> platforms = r.getSupportedPlatforms();
		MultiStatus result = new MultiStatus( PLUGIN_ID, 0, "", null );
		// Removes the current platform from the set returned by the repository, so the loop below
		// visits only the other platforms; the current one is validated on its own before the
		// loop.
		platforms.remove( r.getPlatform() );
		SubMonitor subMonitor = SubMonitor.convert( monitor == null ? new NullProgressMonitor() : monitor, 100 );

		// With the current platform removed, getSubMonitorRatio takes its first branch. For three
		// other platforms it returns [1, 90, 3, 3]: the current platform gets 1 of the 100 ticks,
		// the first other platform 90, and each further one 3. With no other platform it returns
		// [0].
		int[] workedDivision = getSubMonitorRatio( platforms, r.getPlatform() );
		result.merge( validateInternal( r, subMonitor.split( workedDivision[0] ) ) );
    	// Counts platforms from 1, so each platform uses the array slot after the one spent on the
    	// current platform.
    	int i = 0;
		for ( String platform : platforms ) {
    		i = i + 1;
    		ProductRepositoryDescriptor descriptor = r.getDescriptor();
    		ProductRepository productRepository = null;
    		try 
    		{
    			// Same location and name as the original repository but with the loop's platform,
    			// so each platform's repository is loaded separately.
    			ProductRepositoryDescriptor newDescriptor = ProductRepositoryFactory.newProductRepositoryDescriptor( descriptor.getLocation(), descriptor.getName(), platform ); 
    			productRepository = repositoryManagerService.loadRepository( newDescriptor );
    			result.merge( validateInternal( productRepository, subMonitor.split( workedDivision[i] ) ) );
    		}
    		catch ( IOException | URISyntaxException | RepositoryException e )
			{
    			// A failure to load or validate one platform becomes an ERROR child, and the loop
    			// goes on with the next platform.
    			log.error("Cannot load repository {} for platform {}", descriptor.getLocation(), platform);
    			result.add( new Status( IStatus.ERROR, PLUGIN_ID, 
    					String.format( "Repository %s for platform %s can't be validated. Reason %s", descriptor.getLocation(), platform, e.toString()  ) ) );
			}
    		finally
    		{
    			// Runs whether validation succeeded or failed. Passing false takes the loaded
    			// repository out of the managed collection without deleting its metadata and
    			// artifact repositories.
    			if ( productRepository != null )
    			{
    				repositoryManagerService.remove( productRepository, false );
    			}
    		}
    	}
		return new ValidationStatus( result );
	}
	
	/**
	 * Validates only the repository's own platform, with no progress reporting.
	 */
	public IResultStatus validate( ProductRepository r  )
	{
		return new ValidationStatus( validateInternal( r , new NullProgressMonitor() ) );
	}
	
	/**
	 * Reads all products which should be in the given repository and checks if jars, bms and the p2 content are in the repository
	 *
	 * @param repository
	 * @param monitor
	 *            Progress monitor for al the process. (not for particular install)
	 * @return IStatus result
	 */
	IStatus validateInternal( ProductRepository repository, IProgressMonitor monitor )
	{
		log.info( "### Repository content validation. Location: {} platform {} ###", repository.getLocation(), repository.getPlatform() );
		
		// Remote repositories, releases below 10.2.0 and platforms the repository does not list as
		// supported all return an OK status; they differ from a passed check only in the message.
		if ( !repository.isLocal() )
		{
			return new Status( IStatus.OK, PLUGIN_ID, "This is a remote repository." );
		}
		
		String release = repository.getRelease();
		if ( Utils.isVersionLowerThan( release, FEATURE_VERSION_AVAILABILITY ) )
		{
			return new Status( IStatus.OK, PLUGIN_ID,
					"Repository validation is available for >= 10.2 releases. Current release is: " + release );
		}
		if ( !repository.getSupportedPlatforms().contains( repository.getPlatform() ))
		{
			return new Status( IStatus.OK, PLUGIN_ID, "Skip validation for current platform as it is not supported in repository" );
		}

		// Language packs are added to the set returned by getProducts, so they are checked the
		// same way as products.
		Set<Product> products = repository.getProducts();
		products.addAll( repository.getLanguagePacks() );
		
		File bmsDir = null, jarsDir = null;
		// Returned as is when the BMs or jars directory is null or missing, or when its URL is
		// malformed.
		IStatus problematicStatus = new Status( IStatus.ERROR, PLUGIN_ID, "Problem with accessing BMs or jars directory!" );

		try 
		{
			bmsDir = repository.getBmsDir();
			jarsDir = repository.getJarsDir();
			
			if ( FileUtils.isNullOrDoesntExist( bmsDir ) || FileUtils.isNullOrDoesntExist( jarsDir ))
			{
				return problematicStatus;
			}
		} 
		catch ( MalformedURLException e ) 
		{
			log.error( "Cannot find BMs or jars directory! " + e.getMessage() );
			return problematicStatus;
		}
			
		MultiStatus result = new MultiStatus( PLUGIN_ID, 0, "", null );

		// One tick per product; the p2 check after the loop reports no work of its own.
		SubMonitor subMonitor = SubMonitor.convert( monitor, products.size() );
		subMonitor.setTaskName( String.format( "Validate %s for platform %s", repository.getName(), repository.getPlatform() ) );

		for ( Product product : products )
		{
			// Regular and resource jars are merged into one set, so a jar listed in both is
			// checked once, as far as IJarInfo equality allows.
			Set<IJarInfo> jars = new HashSet<IJarInfo>();
			jars.addAll( product.getJarInfos() );
			jars.addAll( product.getResourceJarInfos() );
	
			// addAll copies the children of the returned MultiStatus, so each file check appears
			// directly under result.
			result.addAll( validateBMs( bmsDir, product ) );
			result.addAll( validateJars( jarsDir, jars ) );

			subMonitor.worked( 1 );
		}
		
		// Runs once for the whole repository after all products are checked, because it reads
		// every unit of the repository.
		result.addAll( validateP2Content( repository ) );
		return result;
	}

	/**
	 * Returns one child status per non-p2 build module; a product with no modules gives an OK
	 * status with no children.
	 */
	public IStatus validateBMs( File bmsDir, Product product )
	{
		MultiStatus statuses = new MultiStatus(PLUGIN_ID, IStatus.OK, "", null);
		Set<IBuildModuleInfo> buildModuleInfos = product.getBuildModuleInfos();
		for (IBuildModuleInfo bmi : buildModuleInfos)
		{
			// p2 build modules are checked by validateP2Content through the artifact repository,
			// not as a zip in the BMs directory.
			if ( bmi.isP2BuildModule() ) {
				log.info("Skip " + bmi.getName() + " as it is a p2 build module and will be validated later.");
				continue;
			}

			// For a _BMV value "3" and a module "core", the file name is e2ei,11,3,core.zip.
			String localFileName =  DUE_TO_HIST_PREFIX + product.getUnit().getProperty("_BMV") + "," + bmi.getName()
					+ DOT_ZIP;
			File localFile = new File(bmsDir, localFileName);

			statuses.add( calculateChecksum(localFile, bmi.getSha256(), bmi.getMd5() ) );
		}
		return statuses;
	}

	public IStatus validateJars( File jarsDir, Set<IJarInfo> jarInfos )
	{
		MultiStatus statuses = new MultiStatus(PLUGIN_ID, IStatus.OK, "", null);

		for (IJarInfo jarInfo : jarInfos)
		{
			// A jar named "core" is looked up as core.jar directly inside the jars directory.
			File localFile = new File(jarsDir, jarInfo.getJarName() + DOT_JAR);
			statuses.add( calculateChecksum(localFile, jarInfo.getSHA256(), jarInfo.getMD5() ) );
		}
		return statuses;
	}

	/**
	 * Returns a summary OK status when every descriptor passes; otherwise it returns a MultiStatus
	 * that holds only the failed checks.
	 */
	public IStatus validateP2Content( ProductRepository repository  )
	{
		IArtifactRepository artifactRepository = repository.getArtifactRepository();
		MultiStatus statuses = new MultiStatus(PLUGIN_ID, IStatus.OK, "", null);

		// The keys are collected into a set, so an artifact shared by several units is checked
		// once.
		Set<IArtifactKey> artifactKeys = repository.getAllUnits().stream()
				.flatMap( iiu -> iiu.getArtifacts().stream() ).collect(Collectors.toSet() );
		
		for (IArtifactKey key : artifactKeys)
		{
			for ( IArtifactDescriptor desc : artifactRepository.getArtifactDescriptors(key) )
			{
				IStatus result = calculateDescriptorChecksum( desc, key, artifactRepository );
				if ( !result.isOK() )
				{
					statuses.add( result );
				}
			}
		}
		return statuses.isOK() ? new ResultStatus( IStatus.OK, "P2 repositories are validated successfully." ) : statuses;
	}

	/**
	 * This method leverages provisioning service to verify checksums of artifacts inside the artifact repository.
	 * Descriptors which were already verified are not downloaded again.
	 * 
	 * @param descriptor
	 * @param key
	 * @param artifactRepository
	 * @return
	 */
	IStatus calculateDescriptorChecksum( IArtifactDescriptor descriptor, IArtifactKey key, IArtifactRepository artifactRepository  )
	{
		if ( descriptor == null )
		{
			return new Status( IStatus.ERROR, PLUGIN_ID, "Artifact with key: " + key + " was not found!" );
		}

		IStatus result;
		// A cached entry counts only while it is non-empty and equal to the descriptor's current
		// MD5 property. A descriptor without that property is therefore downloaded on every call.
		String checksum = calculatedDescriptors.get(descriptor);
		String descriptorMd5 = descriptor.getProperty(IArtifactDescriptor.ARTIFACT_MD5);
		if (StringUtils.isNotNullAndEmpty(checksum) && checksum.equals(descriptorMd5)) {
			result = Status.OK_STATUS;
		}
		else
		{
			// The artifact content is discarded, only the status of the download check is of interest
			result = artifactRepository.getArtifact(descriptor, new OutputStream() {
				@Override
				public void write(int b) throws IOException {
				}
			}, null);
			// The descriptor is cached only when the download check succeeded.
			if ( result.isOK() )
			{
				calculatedDescriptors.put(descriptor, descriptorMd5);
			}
		}
		return result;
	}
	
	/**
	 * Just trying to calculate checksums of particular file. For quick speeding up and reducing number of re-calculations
	 * of identical jar and product files, let's check of such file was already verified.
	 * 
	 * @param file
	 * @param sha256
	 * @param md5
	 * @return
	 */
	IStatus calculateChecksum( File file, String sha256, String md5 )
	{
		IStatus result;
		// The cache is consulted only after the file is confirmed to exist, so a file deleted
		// since an earlier check is still reported as missing.
		String checksum = calculatedFiles.get(file);
       
		if ( !file.exists() )
		{
			result = new Status( IStatus.ERROR, PLUGIN_ID, MISSING_FILE_MSG.format( new Object[] { file.toString() } ) );
		}
		else if ( StringUtils.isNotNullAndEmpty(checksum) && ( checksum.equals( sha256 ) || checksum.equals( md5 ) ) )
		{
			// A cached checksum that matches either expected value skips recomputation. For
			// example, a jar first verified with SHA-256 "abc" passes here whenever it is checked
			// again with sha256 "abc".
			result = Status.OK_STATUS;
		}
		else
		{
			// Full verification runs when the file is not cached, or when its cached checksum
			// matches neither expected value.
			result = ChecksumValidator.verifyFileChecksum(file, sha256, md5);
			// Cached as SHA-256 when there is one, otherwise MD5; the cache is written only when
			// verification succeeded.
			if ( result.isOK() )
			{
				calculatedFiles.put( file, sha256 != null ? sha256 : md5 );
			}
		}
		return result;
	}
	
	/**
	 * get the proper device for SubMonitor related operations
	 * @param platforms
	 * @param platform
	 * @return
	 * 		The array with values which identifies ration how the monitor should be split depending on the repository platform
	 */
	int[] getSubMonitorRatio ( Set<String> platforms, String platform )
	{
    	// One slot for the current platform plus one per other platform. The loop fills the slots
    	// only when platforms is non-empty, so an empty set gives [0].
    	int[] workedDivision = new int[platforms.size() + 1];
    	
    	for ( int i = 0; i < platforms.size(); i++ )
    	{
    		// When platform is not in the set, slot 0 gets 1, the first other platform gets 90,
    		// and each later slot gets 10 divided by the set size.
    		if ( i == 0 && !platforms.contains( platform ) )
    		{
    			workedDivision[0] = 1;
    			workedDivision[i+1] = 90;
    		}
    		else if ( i == 0 && platforms.contains( platform ) )
    		{
    			// When platform is in the set, slot 0 gets 90 and every following slot gets 10 /
    			// size by integer division. Two platforms give [90, 5, 5], three give [90, 3, 3,
    			// 3], and more than ten give 0 to each slot.
    			workedDivision[i] = 90;
    			workedDivision[i+1] = 10/platforms.size();
    		}
    		else
    			workedDivision[i+1] = 10/platforms.size();
    	}
		return workedDivision;
	}

}
