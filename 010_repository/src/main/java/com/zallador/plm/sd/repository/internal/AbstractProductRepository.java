package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.TeePipeOutputStream;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.status.ResultStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

@SuppressWarnings("nls")
public abstract class AbstractProductRepository implements ProductRepository {
	private static Logger logger = LoggerFactory.getLogger(AbstractProductRepository.class);

	protected ProductRepositoryDescriptorImpl descriptor;
	protected String name;
	protected URI location;
	protected boolean isLocal;
	protected boolean isLoaded;
	protected IMetadataRepositoryManager metadataRepoManager;
	protected IArtifactRepositoryManager artifactRepoManager;
	protected IProvisioningAgentProvider agentProvider;
	protected IProvisioningAgent theAgent;
	protected IMetadataRepository metadataRepository;
	protected IArtifactRepository artifactRepository;

	/**
	 * 
	 * @param dstRepository
	 *            destination product repository
	 * @param product
	 *            product
	 * @param key
	 *            key of the ProductArtifact
	 * @param mon
	 * @return Status. In case of success the user object contains the list of
	 *         IUs provided by the downloaded jar. In case of Error user
	 *         OK/Info/Warning in user object there is no ius
	 * @throws ProvisionException
	 */
	protected ResultStatus<Collection<String>> mirrorProductFeatureJar(ProductRepository dstRepository, Product product,
			IArtifactKey key, IProgressMonitor mon) throws ProvisionException {
		// Only the first descriptor is used to open the destination stream. If none exists, a
		// WARNING is returned and nothing is written.
		IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(key);
		if (arrArtifactDescriptors.length > 0 && arrArtifactDescriptors[0] != null) {
			ArtifactDescriptor desc = new ArtifactDescriptor(arrArtifactDescriptors[0]);
			OutputStream outputStream = dstRepository.getArtifactRepository().getOutputStream(desc);
			return mirrorProductFeatureJar(outputStream, product, key, mon);
		} else {
			return new ResultStatus<Collection<String>>(IStatus.WARNING, getPluginId(),
					String.format("Not found artifact descriptors for '%s'", key));
		}
	}

	/**
	 * 
	 * @param dstStream
	 * @param product
	 * @param key
	 * @param mon
	 * @return Status. In case of success the user object contains the IUs
	 *         provided by the downloaded jar. In case of Error user
	 *         OK/Info/Warning in user object there is no ius. In case of Errors
	 *         error status is returned
	 * @throws ProvisionException
	 */
	protected ResultStatus<Collection<String>> mirrorProductFeatureJar(OutputStream dstStream, Product product,
			IArtifactKey key, IProgressMonitor mon) throws ProvisionException {
		final Collection<String> providedFeatures = new HashSet<String>();
		String artifactId = key.getId();
		String version = key.getVersion().toString();
		IArtifactDescriptor[] arrArtifactDescriptors = artifactRepository.getArtifactDescriptors(key);
		if (arrArtifactDescriptors.length > 0 && arrArtifactDescriptors[0] != null) {
			ResultStatus<Collection<String>> status = null;
			ArtifactDescriptor desc = new ArtifactDescriptor(arrArtifactDescriptors[0]);
			// The tee writes the download to the destination and to a pipe at the same time, so
			// feature.xml is parsed while the jar streams in. The pipe thread must be started
			// before getArtifact, or writes to the pipe would have no reader.
			try (TeePipeOutputStream teeOut = new TeePipeOutputStream(dstStream);) {
				Thread th = startParsingFeatureXmlThread(artifactId, version, providedFeatures,
						teeOut.getSecondStream());
				IStatus stat = artifactRepository.getArtifact(desc, teeOut, mon);
				if (stat.isOK()) {
					// Wait for the parser so providedFeatures is complete before it is put into
					// the status.
					th.join();
				} else {
					// On a failed download the parser thread is interrupted rather than joined,
					// and providedFeatures may be partial or empty.
					th.interrupt();
					String errMsg = new StringBuilder("Cannot download feature jar for iu: ").append(product.getInternalId())
							.append(" Artifact Id:").append(artifactId).append(" Version: ").append(version).append(" Reason: ")
							.append(stat).toString();
					logger.error("mirrorProductFeatureJar(): " + errMsg);
					status = new ResultStatus<Collection<String>>(stat);
				}
			} catch (IOException ioe) {
				Utils.logException("Cannot parse feature jar for " + product.getInternalId(), ioe);
				status = new ResultStatus<Collection<String>>(IStatus.ERROR,
						"Cannot parse feature jar for " + product.getInternalId());
			} catch (InterruptedException ie) {
				// An interrupt while joining leaves status null, so an OK status is still returned
				// with whatever IUs were collected.
				Utils.logException("Exception while interrupting thread", ie);
			}
			if (status == null) {
				status = new ResultStatus<Collection<String>>(IStatus.OK,
						"Successfully downloaded feature jar for " + product.getInternalId());
			}
			// The user object is set on every path, including errors, so callers always get a
			// non-null collection.
			status.setUserObject(providedFeatures);
			return status;
		} else {
			return new ResultStatus<Collection<String>>(IStatus.WARNING, getPluginId(),
					String.format("Not found artifact descriptors for '%s:%s'", artifactId, version));
		}
	}

	/**
	 * Return artifact key of the feature jar of given productid and version
	 * 
	 * @param product
	 *            product
	 * @param mon
	 * @return ResultStatus can be OK or ERROR and user object could be null or
	 *         feature artifact key
	 */
	protected ResultStatus<IArtifactKey> getArtifactKeyFeatureJar(Product product, IProgressMonitor mon) {
		IInstallableUnit propIu = product.getUnit();
		String id = propIu.getId();
		Version version = propIu.getVersion();
		// Matches feature artifacts only, by the exact id and version of the product's unit.
		String strExpr = "classifier ~= /org.eclipse.update.feature/ && id == $0 && version == $1";
		IQuery<IArtifactKey> query = QueryUtil.createMatchQuery(IArtifactKey.class, strExpr, //$NON-NLS-1$
				new Object[] { id, version });
		IQueryResult<IArtifactKey> queryResultArtifacts = artifactRepository.query(query, mon);
		ResultStatus<IArtifactKey> status;
		if (queryResultArtifacts.isEmpty()) {
			status = new ResultStatus<IArtifactKey>(IStatus.ERROR,
					"Feature artifact of propIu: " + propIu + " not found.");
		} else {
			status = new ResultStatus<IArtifactKey>(IStatus.OK, String.format("Feature jar for '%s:%s' is downloaded",
					product.getInternalId(), product.getInternalVersion()));
			// If several keys match, the first one from the iterator is used.
			status.setUserObject(queryResultArtifacts.iterator().next());
		}
		return status;
	}

	/**
	 * This method creates and starts listening thread on the product feature jar
	 * to wait for feature.xml to be downloaded and parsed
	 * 
	 * @param artifactId
	 *            Symbolic ID of the Feature
	 * @param strVersion
	 *            Version of the Feature
	 * @param providedIus
	 *            collection of IU Ids that will be filled from the parsing
	 *            thread
	 * @param secondStream
	 *            The output stream to push content that should be picked up for
	 *            parsing
	 * @return Thread
	 */
	protected Thread startParsingFeatureXmlThread(final String artifactId, final String strVersion,
			final Collection<String> providedIus, PipedOutputStream secondStream) {
		logger.trace("startParsingFeatureXmlThread()");
		// The pipe is connected here, before the thread starts, so the reader exists when the tee
		// begins writing. On failure this returns null, and the caller's th.join() would then
		// throw a NullPointerException.
		final PipedInputStream in;
		try {
			in = new PipedInputStream(secondStream);
		} catch (IOException e) {
			Utils.logException(e.getMessage(), e, logger);
			return null;
		}
		Thread th = new Thread() {
			@Override
			public void run() {
				// This runs on the parser thread and adds to a plain HashSet. The caller should
				// read it only after join().
				providedIus.addAll(
						Utils.getFeatureIusForPropIu(artifactId, strVersion, in));
				logger.trace("Features found: " + providedIus);
			}
		};
		th.start();
		return th;
	}

	protected String getPluginId() {
		return "com.zallador.plm.sd.platform.repository";
	}
}
