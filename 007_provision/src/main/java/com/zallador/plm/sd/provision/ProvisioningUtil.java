/*
 * Wraps Eclipse p2 repository work for the provisioning layer, with no state of its own. It
 * fetches the artifact or metadata repository manager from a p2 agent and uses it to load or
 * create repositories at an endpoint's URI, rethrowing p2 ProvisionException as
 * ProvisioningException. It copies artifacts from one or several source repositories into a
 * destination repository, or streams a single artifact from a local file or a downloader. It also
 * builds a p2 agent for a directory, reads profile and install-root system properties, removes
 * product and sandbox repositories from the known list, and decides from product properties
 * whether a profile should be created.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.agent.ProvisioningAgent;
import com.zallador.plm.sd.common.ArtifactDownloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.status.ResultStatus;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.equinox.internal.provisional.p2.repository.IStateful;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

public class ProvisioningUtil {
	private static final String FILE = "file";
	public final static String  PLUGIN_FEATURE_NAME = "ManagementFeature1";
    public final static String BUNDLE_POOL_PROPERTY = "com.zallador.install.p2BundlePool";

    public final static String AGENT_DIR_PROPERTY = "com.zallador.install.p2AgentDir";
    public final static String PROFILE_NAME_PROPERTY = "sd.profile.name";
    public final static String PROFILE_ECLIPSE_ID = "eclipse.p2.profile";
    public final static String INSTALL_ROOT_PROPERTY = "com.zallador.install.root";
	private static final String SAG_METADATA_JAR = "sagMetadata.jar";
	private static final String SAG_METADATA_XML = "sagMetadata.xml";
	

	
    /**
     * An action counts as failed exactly when it reports a non-null last error.
     */
    public static boolean failed(ProvisioningAction action) {
        return (action.lastError() != null);
    }
    
    public static void notNull(Object val, String name) {
        Utils.notNull(val, name);
    }
    
    /**
     * Both arguments are checked before the manager service is fetched, so a null agent or
     * endpoint gives IllegalArgumentException rather than a wrapped p2 error.
     */
    public IArtifactRepository loadArtifactRepository(IProvisioningAgent agent, ProvisioningEndpoint target, IProgressMonitor monitor) throws ProvisioningException {
        if (agent == null)
            throw new IllegalArgumentException("agent cannot be null");
        if (target == null)
            throw new IllegalArgumentException("m_repoTargetProductRepo cannot be null");
            IArtifactRepositoryManager artiManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            
            try {
            	
                return artiManager.loadRepository(target.toURI(), monitor);
            } catch (ProvisionException e) {
                throw new ProvisioningException(e);
            }
    }
    
    /**
     * Cancellation through the monitor is wrapped too, so callers see a cancelled load as a
     * checked ProvisioningException and not as an unchecked exception.
     */
    public IMetadataRepository loadMetadataRepository(IProvisioningAgent agent, ProvisioningEndpoint target, IProgressMonitor monitor) throws ProvisioningException {
        if (agent == null)
            throw new IllegalArgumentException("agent cannot be null");
        if (target == null)
            throw new IllegalArgumentException("m_repoTargetProductRepo cannot be null");
            IMetadataRepositoryManager metaManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            
            try {
            	URI uri = target.toURI();
            	Utils.trace("ProvisioningUtil.loadMetadataRepository()"+"uri = " + uri );
                return metaManager.loadRepository(uri, monitor);
            } catch (ProvisionException e) {
                throw new ProvisioningException(e);
            } catch (OperationCanceledException e) {
            	throw new ProvisioningException(e);
			}
     }

	/**
	 * Uses the simple artifact repository type; the five-argument overload below does the work.
	 */
	public IArtifactRepository createArtifactRepository(IProvisioningAgent agent, ProvisioningEndpoint target,
			String name, Map<String, String> properties, IProgressMonitor monitor) throws ProvisioningException {
		return createArtifactRepository(agent, target, name, IArtifactRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties, monitor);
    }
    
    /**
     * Creates the repository at the endpoint URI with the given type and properties; a p2 failure
     * is wrapped unchanged in ProvisioningException.
     */
    public IArtifactRepository createArtifactRepository(IProvisioningAgent agent, ProvisioningEndpoint target, String name, String type,
			Map<String, String> properties, IProgressMonitor monitor) throws ProvisioningException {
        if (agent == null)
            throw new IllegalArgumentException("agent cannot be null");
        if (target == null)
            throw new IllegalArgumentException("m_repoTargetProductRepo cannot be null");
            IArtifactRepositoryManager artiManager = (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            
            try {
                return artiManager.createRepository(target.toURI(), name, type, properties);
            } catch (ProvisionException e) {
                throw new ProvisioningException(e);
            }
    }
    
    /**
     * Uses the simple metadata repository type and delegates to the typed overload.
     */
    public IMetadataRepository createMetadataRepository(IProvisioningAgent agent, ProvisioningEndpoint target, String name,
            Map<String, String> properties, IProgressMonitor monitor) throws ProvisioningException {
        return createMetadataRepository(agent, target, name, IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, properties, monitor);
    }

    /**
     * Unlike the other helpers, the wrapped errors here carry the target URI in their message, for
     * both a p2 failure and a cancellation.
     */
    public IMetadataRepository createMetadataRepository(IProvisioningAgent agent, ProvisioningEndpoint target, String name, String type,
			Map<String, String> properties, IProgressMonitor monitor) throws ProvisioningException {
        if (agent == null)
            throw new IllegalArgumentException("agent cannot be null");
        if (target == null)
            throw new IllegalArgumentException("m_repoTargetProductRepo cannot be null");
            IMetadataRepositoryManager metaManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            
            try {
                return metaManager.createRepository(target.toURI(), name, type, properties);
            } catch (ProvisionException e) {
                throw new ProvisioningException("failed to create repo at " + target.toURI(), e);
            } catch (OperationCanceledException e) {
            	throw new ProvisioningException("failed to create repo at " + target.toURI(), e);
			}
     }

	/**
	 * Copies one artifact into the destination unless the destination already holds its key. In
	 * that case nothing is transferred and the destination's first descriptor for the key is
	 * returned, or null if it lists none. Otherwise the artifact is streamed into the destination
	 * and a copy of the given descriptor is returned. An ERROR status from the source is thrown as
	 * ProvisionException.
	 */
	public static IArtifactDescriptor downloadArtifactFromRepo(IArtifactDescriptor descriptor,
			IArtifactRepository srcRepo, IArtifactRepository destArtifactRepo, IProgressMonitor mon) throws ProvisionException {
		// A copy is built so the destination's output stream is opened on a descriptor this method
		// owns, and that copy is what a successful transfer returns.
		ArtifactDescriptor desc = new ArtifactDescriptor(descriptor); 
        // now get the output stream we will dump the data to
		OutputStream outputStream = null;
		try {
			IArtifactKey artifactKey = descriptor.getArtifactKey();
			Utils.trace("ProvisioningUtil.downloadArtifactFromRepo()" + artifactKey.getId() + " " + artifactKey.getVersion() + " " + artifactKey.getClassifier());
            // The check is by artifact key, so an existing artifact with the same id, version and
            // classifier is reused whatever its other descriptor properties.
            final boolean booContains = destArtifactRepo.contains(artifactKey);
        	Utils.trace("ProvisioningUtil.downloadArtifactFromRepo()"+ booContains);
			if (booContains) {
            	final IArtifactDescriptor[] arrArtifactDescriptors = destArtifactRepo.getArtifactDescriptors(artifactKey);
                if ( (arrArtifactDescriptors != null) && (arrArtifactDescriptors.length != 0) ) {
                	return arrArtifactDescriptors[0];
                }
            	return null;
            } else {
    			// The destination opens a stream bound to the new descriptor, and the source
    			// writes the artifact bytes into it.
    			outputStream = destArtifactRepo.getOutputStream(desc);
    			IStatus status = srcRepo.getArtifact(desc, outputStream, mon);
    			if (status != null && status.matches(IStatus.ERROR)) {
    				// The error status is recorded on a stateful stream before it is closed in the
    				// finally block, so the destination repository learns the transfer failed.
    				if (outputStream instanceof IStateful) {
    					((IStateful) outputStream).setStatus(status);
    				}
    				throw new ProvisionException(status);
    			}
            }
		}
		finally {
            // The stream is closed on every path that opened it. An IOException on close is only
            // logged, so it never hides an earlier ProvisionException.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                	Utils.logException("CopySPMPluginsAction.ArtifactDescriptor.downloadArtifact(): IOException", e);

                }
            }	
		}
		return desc;	
	}
	/**
	 * Tries the sources in iteration order and copies from the first one that contains the
	 * descriptor. If none does, or the collection is empty, nothing is transferred and a fresh
	 * copy of the descriptor is returned.
	 */
	public static IArtifactDescriptor downloadArtifactFromRepo(IArtifactDescriptor descriptor,
			Collection<IArtifactRepository> srcRepo, IArtifactRepository destArtifactRepo, IProgressMonitor mon) throws ProvisionException {
		ArtifactDescriptor desc = new ArtifactDescriptor(descriptor); 
		
		for (IArtifactRepository iArtifactRepository : srcRepo) {

			if(iArtifactRepository.contains(descriptor) )
			{
				return downloadArtifactFromRepo(descriptor,iArtifactRepository, destArtifactRepo, mon);
			}	
		}

		return desc;	
	}
	/**
	 * Writes one artifact into a caller-owned stream and reports the outcome as a status rather
	 * than throwing. A file-scheme location is copied straight from disk, and any other scheme
	 * goes through the downloader. Only the file input stream is closed here; the output stream is
	 * left open for the caller.
	 */
	protected IStatus downloadArtifact(IArtifactDescriptor descriptor, URI uriLocation,  ArtifactDownloader downloader, OutputStream ous, IProgressMonitor monitor) {

		Utils.trace("ProductArtifactRepository.downloadArtifact() descriptor = " + descriptor + " , uriLocation = " + uriLocation);
		// The download size is only passed to the downloader, with 0 when the property is absent.
		// It is parsed outside the try block, so a non-numeric value throws NumberFormatException
		// to the caller.
		String strSize = descriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
		int size = 0;
		if (strSize != null) {
			size = Integer.parseInt(strSize);
		}
		Utils.trace("ProductArtifactRepository.downloadArtifact() Calling  downloading: " + descriptor
				+ "\r\n uriLocation = " + uriLocation);

		if (isLocal(uriLocation)) {
			FileInputStream fis = null;

			try {
				File file = new File(uriLocation);
				// A missing local file gives an ERROR status instead of an exception, which
				// matches how copy failures below are reported.
				if (!file.exists()) {
					return new ResultStatus(IStatus.ERROR, "com.zallador.plm.sd.repository", "File is missing: " + uriLocation);
				}
				fis = new FileInputStream(file);

				FileUtils.copyStreamToStream(fis, ous);
				ous.flush();
				Utils.trace("ProductArtifactRepository.downloadArtifact()"+"File copied " + uriLocation);
				return new ResultStatus(IStatus.OK, "com.zallador.plm.sd.repository", "File is downloaded: " + uriLocation);
			} catch (Exception e) {
				Utils.logException(e.getMessage(), e);
				return new ResultStatus(IStatus.ERROR, "com.zallador.plm.sd.repository",
						"CANNOT DOWNLOAD: " + uriLocation, e);
			} finally {
				FileUtils.safeClose(fis);
			}

		} else {
			 Utils.trace("ProductArtifactRepository.downloadArtifact()"+ "Calling  getTransport().download");
			return downloader.download(uriLocation, size, ous, monitor);
		}
	}
	/**
	 * Compares the scheme case-insensitively, so "FILE:/x" counts as local. A URI with no scheme
	 * has a null scheme, which equalsIgnoreCase rejects, so it counts as not local.
	 */
	public static boolean isLocal(URI location) {
		final String scheme = location.getScheme();
		if (FILE
                .equalsIgnoreCase(scheme)) {
			return true;
		}
		return false;
	}
    /**
     * The agent directory comes from the bundle context property unless ignoreProperty is set;
     * only when that yields null is the dir argument used. For example, with ignoreProperty true
     * and dir "/opt/agent", the agent is created at that directory's file URI. If both are null,
     * ProvisioningException names the missing property.
     */
    public static IProvisioningAgent getAgent(String dir, boolean ignoreProperty, ProvisioningAgent provisioningAgent   ) throws ProvisioningException {
        IProvisioningAgentProvider agentProvider = provisioningAgent.getP2AgentProvider();
        String agentDir = null;
        try {
            if (!ignoreProperty)
                agentDir = Utils.getBundleContext(ProvisioningUtil.class).getProperty(AGENT_DIR_PROPERTY);
            if (agentDir == null) {
                // fall back on the agent folder provided
                if (dir == null)
                    throw new ProvisioningException(String.format("Missing value for context property \"%s\"", AGENT_DIR_PROPERTY));
                agentDir = dir;
            }
            return agentProvider.createAgent(new File(agentDir).toURI());
        } catch (ProvisionException e) {
            throw new ProvisioningException("failed to retreive agent for dir: " + agentDir, e);
        }
    }




    
	
    /**
     * With fatal set, an unset profile property becomes a ProvisioningException; otherwise null is
     * returned.
     */
    public static String getCurrentProfileName(boolean fatal) throws ProvisioningException {
        String val = getCurrentProfileName();
        if (val == null && fatal)
            throw new ProvisioningException(String.format("Failed to obtain the name of the current profile (specified by the '%s' runtime var)",
                    PROFILE_NAME_PROPERTY));
        return val;
    }

    /**
     * Null when the JVM was started without this system property, as for the two getters below.
     */
    public static String getCurrentProfileName() {
        return System.getProperty(PROFILE_NAME_PROPERTY);
    }
    
    public static String getCurrentProfileEclipseId() {
        return System.getProperty(PROFILE_ECLIPSE_ID);
    }
    
    public static String getInstallRoot() {
        return System.getProperty(INSTALL_ROOT_PROPERTY);
    }

    /**
     * Walks every repository known to the metadata manager. Each one that is an SDC sandbox, an
     * SDC repository, or a local product repository is removed from the manager and added to the
     * output list. Any file-scheme repository whose directory no longer exists is also added to
     * the list, but it is not removed from the manager.
     */
    public static void cleanProductRepos(IMetadataRepositoryManager metaManager, IArtifactRepositoryManager artiManager, List<URI> lstDisabledReposUris) {
    	Utils.notNull(metaManager, "metaManager");
    	Utils.notNull(lstDisabledReposUris, "lstDisabledReposUris");
    	final URI arruriKnownRepositories[] = metaManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);

    	for (URI uri : arruriKnownRepositories) {
			final String strUri = uri.toString();
			Utils.trace("ProvisioningUtil.cleanProductRepos()" + "uri = " + strUri);
			if ( (Utils.isUriSdcSandbox(strUri)) || (Utils.isUriSdcRepo(strUri)) || isProductRepo(strUri)) {
				// The repository is set enabled before it is removed from the manager, and its URI
				// is then recorded in the caller's list.
				metaManager.setEnabled(uri, true);
				metaManager.removeRepository(uri);
				lstDisabledReposUris.add(uri);
			}
			final String strScheme = uri.getScheme();
			// This test is case-sensitive, unlike isLocal, so only a lowercase "file" scheme is
			// checked for a missing directory.
			if (FILE.equals(strScheme)){
				final File dir = new File(uri);
				if (!dir.exists()){
					lstDisabledReposUris.add(uri);
				}
			}
		}

    }

	/**
	 * A file URI counts as a product repository when its directory holds sagMetadata.xml or
	 * sagMetadata.jar, with names matched case-insensitively. Any other scheme returns false, as
	 * does a missing path or one that is not a directory, because list then returns null. A string
	 * that cannot be parsed as a URI is logged and returns true.
	 */
	public static boolean isProductRepo(String strUri) {
		Utils.trace("ProvisioningUtil.isProductRepo()" + "strUri = " + strUri);
		try {
			final URI uri = new URI(strUri);
			final String strScheme = uri.getScheme();
			if (!FILE.equals(strScheme)){
				return false;
			}
			final File dirRepo = new File(uri);
			final String[] arrFiles = dirRepo.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return SAG_METADATA_XML.equalsIgnoreCase(name) || SAG_METADATA_JAR.equalsIgnoreCase(name);
				}
			});
			return (arrFiles != null) ? (arrFiles.length > 0) : false;
		}
		catch (URISyntaxException e) {
			Utils.logException(e.getMessage(), e);
		}
		return true;
	}
	
	/**
	 * Only the first product in iteration order decides the result; an empty collection returns
	 * false.
	 */
	public static boolean isCreateProfile(Collection<Product> toInstall) {
		Iterator iterator = toInstall.iterator();
		if (iterator.hasNext()) {
			Product prod = (Product) iterator.next();
			 return isCreateProfile(prod);
			
		}
		return false;
		
	}
    
    /**
     * Returns true only when the feature property is absent or blank and osgiProfileNames holds
     * non-blank text. For example, a blank feature value with osgiProfileNames "default" gives
     * true, while any non-blank feature value gives false.
     */
    public static boolean isCreateProfile(Product install) {
        // we support two modes - create profile with feature specified or create profile and
        // optionally install features at this time
    	String strSpmPluginFeatures = install.getProperty(PLUGIN_FEATURE_NAME);
    	if ( (strSpmPluginFeatures == null) || strSpmPluginFeatures.trim().isEmpty()) {
    		String strTargetProfileName = install.getProperty("osgiProfileNames");
    		return (strTargetProfileName != null) ? !strTargetProfileName.trim().isEmpty() : false;
    	}
    	return false;
    }

    public static boolean isAnyWindows() {
        return DistManUtils.isAnyWindows();
    }
	
}
