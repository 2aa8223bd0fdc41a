/*
 * Metadata counterpart of the artifact factory. p2 calls create for new repositories and load for
 * existing ones. load goes through RepositoryFactoryHelper, which calls back readFile,
 * getActualLocation, getType and getRepositoryFileName. readFile locates or downloads the
 * repository file, pulls out the named XML descriptor and parses it with ProductMetaRepositoryIO.
 * Temporary downloads are deleted once reading ends.
 */
package com.zallador.plm.sd.repository.factories;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.internal.ProductMetaRepositoryIO;
import com.zallador.plm.sd.repository.internal.ProductMetadataRepository;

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
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.spi.MetadataRepositoryFactory;

public class ProductMetadataRepositoryFactory extends MetadataRepositoryFactory 
	implements RepositoryFactoryHelper.IRepositoryFactoryHelper<IMetadataRepository>{
	private RepositoryFactoryHelper<IMetadataRepository> helper = new RepositoryFactoryHelper<>(this);
	
	public ProductMetadataRepositoryFactory() {
		super();
	}

	public IMetadataRepository create(URI location, String name, String type, Map<String, String> properties)
			throws ProvisionException {
		// Only the type id that getType also returns yields a repository; any other type returns
		// null, and a null type throws NullPointerException.
		if (type.equals("com.zallador.plm.sd.repository.productMetadataRepository"))
			return new ProductMetadataRepository(getAgent(), location, name, properties);

		return null;
	}

	public IMetadataRepository load(URI uri, int iFlags, IProgressMonitor mon) throws ProvisionException {
		return helper.load(uri, iFlags, mon);
	}

	@Override
	public IMetadataRepository readFile(URI uri, int iFlags, SubMonitor sub, String strFileName)
			throws IOException, ProvisionException {
		// Declared outside the try so the finally block can close whatever was opened;
		// descriptorStream stays null if findXmlFile throws.
		InputStream in = null, descriptorStream = null;
		// Getting the file takes 200 ticks of the monitor; locating and parsing the descriptor
		// take 100 each.
		File file = helper.getLocalFile(uri, Utils.getPlatformStringFromHash(iFlags),sub.newChild(200));

		in = new BufferedInputStream(new FileInputStream(file));
		try {
			descriptorStream = Utils.findXmlFile(file, strFileName, in, uri, sub.newChild(100));

			ProductMetaRepositoryIO metaRepoIO = new ProductMetaRepositoryIO(getAgent());
			// The reader's result is cast to IMetadataRepository; unlike the artifact factory, no
			// platform is set on it.
			IMetadataRepository repo = (IMetadataRepository) metaRepoIO.read(uri, descriptorStream, sub.newChild(100));

			return repo;
		} 
		finally {
			// The descriptor stream closes before the underlying file stream, and both close
			// before the file is deleted.
			FileUtils.safeClose(descriptorStream);
			FileUtils.safeClose(in);
			// Downloaded copies of remote repositories are temporary
			if (!"file".equals(uri.getScheme())) {
				boolean deleted = file.delete();
				if (!deleted)
					Utils.trace(
							"ProductMetadataRepositoryFactory.load() cannot delete file:" + file.getAbsolutePath());
			}
		}
	}

	public URI getActualLocation(URI uri, boolean isCompressed) {
		return ProductMetadataRepository.getActualLocation(uri, isCompressed);
	}

	public String getType() {
		return "com.zallador.plm.sd.repository.productMetadataRepository";
	}

	public String getRepositoryFileName() {
		return "sagMetadata";
	}

}
