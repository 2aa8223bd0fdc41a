/*
 * Plugs a product artifact repository type into Equinox p2. Loading is handed to the shared
 * RepositoryFactoryHelper, which calls back into this class for the type id, the descriptor file
 * name, the location mapping and the actual parse in readFile. readFile decodes a platform from
 * the flags and obtains a local copy of the repository file. It then extracts the XML descriptor,
 * parses it with ProductArtifactRepositoryIO and sets the platform on the result. Copies taken
 * from non-file URIs are deleted afterwards.
 */
package com.zallador.plm.sd.repository.factories;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.ProductArtifactRepository;
import com.zallador.plm.sd.repository.internal.ProductArtifactRepositoryIO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactRepositoryFactory;

public class ProductArtifactRepositoryFactory extends ArtifactRepositoryFactory 
	implements RepositoryFactoryHelper.IRepositoryFactoryHelper<IArtifactRepository>{
	/**
	 * The helper is built with this factory as its callback, so load, getLocalFile and the error
	 * mapping live there while this class supplies the format-specific parts.
	 */
	private RepositoryFactoryHelper<IArtifactRepository> repoHelper = new RepositoryFactoryHelper<>(this);
	
	@Override
	public IArtifactRepository load(URI uri, int iFlags, IProgressMonitor mon) throws ProvisionException {
		return repoHelper.load(uri, iFlags, mon);
	}

	@Override
	public IArtifactRepository create(URI uri, String strName, String strType, Map<String, String> mapProperties) {
		Utils.trace("ProductArtifactRepositoryFactory.create(" + uri + " , " + strName + " , " + strType + " , "
				+ mapProperties);

		IArtifactRepository repo = new ProductArtifactRepository(getAgent(), strName, uri, mapProperties);
		return repo;
	}

	@Override
	public URI getActualLocation(URI uri, boolean isCompressed) {
		return ProductArtifactRepository.getActualLocation(uri, isCompressed);
	}

	@Override
	public String getType() {
		return "com.zallador.plm.sd.repository.productArtifactRepository";
	}

	@Override
	public String getRepositoryFileName() {
		return "sagProducts";
	}

	@Override
	public IArtifactRepository readFile(URI uri, int iFlags, SubMonitor sub, String strFileName)
			throws IOException, ProvisionException {
		// Here iFlags carries an encoded platform rather than plain p2 load flags; the decoded
		// string picks the downloader and is stamped on the repository.
		String _requestedPlatform = Utils.getPlatformStringFromHash(iFlags);

		// Fetching the file takes 300 ticks of the monitor; locating and parsing the descriptor
		// take 100 each.
		File file = repoHelper.getLocalFile(uri, _requestedPlatform, sub.newChild(300));

		// Resources close in reverse order, descriptor stream first, before the finally block
		// deletes the temporary file.
		try (FileInputStream fis = new FileInputStream(file);
			 InputStream in = new BufferedInputStream(fis);
			 InputStream descriptorStream = Utils.findXmlFile(file, strFileName, in, uri, sub.newChild(100));)
		{
			ProductArtifactRepository repo = null;

			ProductArtifactRepositoryIO productArtifactRepoIO = new ProductArtifactRepositoryIO(getAgent());
			repo = productArtifactRepoIO.read(uri, descriptorStream, _requestedPlatform,
					sub.newChild(100));
			repo.setPlatform(_requestedPlatform);

			return repo;
		} 
		finally {
			// Downloaded copies of remote repositories are temporary
			if (!"file".equals(uri.getScheme())) {
				// A failed delete is only traced; the helper also registered downloaded files with
				// deleteOnExit, so they go when the JVM exits.
				boolean deleted = file.delete();
				if (!deleted)
					Utils.trace("ProductArtifactRepositoryFactory.getLocalFile() cannot delete file:"
							+ file.getAbsolutePath());
			}
		}

	}

}
