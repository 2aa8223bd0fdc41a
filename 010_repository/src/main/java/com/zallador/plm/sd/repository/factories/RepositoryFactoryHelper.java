/*
 * Shared loading logic for the two repository factories, typed by the repository interface. load
 * sets up a 400-unit progress monitor and builds the descriptor name from the callback's file
 * name. It then delegates to the callback's readFile and turns failures into ProvisionException
 * with code 1000 or 1002. readFile in turn calls getLocalFile. That method returns an existing
 * local repository file, or downloads a remote one into a temporary file through the platform's
 * Downloader.
 */
package com.zallador.plm.sd.repository.factories;

import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.utils.ProductRepositoryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.ProvisionException;

public class RepositoryFactoryHelper<T> {

	
	/**
	 * Callback supplied by the owning factory; all format-specific decisions go through it.
	 */
	private IRepositoryFactoryHelper<T> helper;

	public RepositoryFactoryHelper(IRepositoryFactoryHelper<T> helper){
		this.helper = helper;
	}
	
	protected File getLocalFile(URI uri, String strPlatform, IProgressMonitor mon)
			throws IOException, ProvisionException {
		URI uriMetadata;
		// SDC URIs use the compressed location, others the uncompressed one; this is the URI that
		// gets downloaded and that the local error message names.
		if (Utils.isSdcUri(uri))
			uriMetadata = helper.getActualLocation(uri, true);
		else
			uriMetadata = helper.getActualLocation(uri, false);

		File localFile = null;

		// Check if has to read from remote or from local
		if (ProductRepositoryUtils.isRepoLocal(uri)) {
			// Local repositories are probed compressed first, then uncompressed, and the first
			// existing file is returned.
			localFile = URIUtil.toFile(helper.getActualLocation(uri, true));
			if (localFile.exists())
				return localFile;

			localFile = URIUtil.toFile(helper.getActualLocation(uri, false));
			if (localFile.exists())
				return localFile;

			// If the code reaches this point the passed uri contains neither
			// the compressed nor the uncompressed repository file
			String strMessage = "Cannot read local file: " + uriMetadata;
			Status stat = new Status(IStatus.ERROR, helper.getType(), 1000, strMessage, null);
			throw new ProvisionException(stat);
		} 
		else {
			Downloader transport = Downloader.getInstance(strPlatform);

			// The suffix follows the remote name, .jar or .xml, and the repository file name is
			// the prefix; for metadata that gives sagMetadata plus a random part plus .xml.
			File fileTemp = uriMetadata.toString().endsWith(".jar")
					? File.createTempFile(helper.getRepositoryFileName(), ".jar")
					: File.createTempFile(helper.getRepositoryFileName(), ".xml");
			// Scheduled for deletion at JVM exit as a backstop; the factories also delete it after
			// reading.
			fileTemp.deleteOnExit();

			try (FileOutputStream fos = new FileOutputStream(fileTemp)) {
				// A non-OK status becomes a plain IOException, which load reports with code 1002.
				IStatus stat = transport.download(uriMetadata, 0, fos, mon);
				if (!stat.isOK()) {
					Utils.logWarn("Cannot download metadata repository. Status: " + stat.toString());
					throw new IOException(stat.getMessage());
				}
			}
			return fileTemp;
		}

	}

	public T load(URI uri, int iFlags, IProgressMonitor mon) throws ProvisionException {
		final SubMonitor sub = SubMonitor.convert(mon, "Loading Metadata repository: " + uri, 400);
		sub.setWorkRemaining(400);

		String strFileName = helper.getRepositoryFileName() + ".xml";
		// Checked up front so the catch blocks know whether to log; in create-repo mode errors are
		// thrown without logging, otherwise they are logged and then thrown.
		boolean booIsInCreateRepo = ProductRepositoryUtils.isInCreateRepo(uri);

		try {
			 return helper.readFile(uri, iFlags, sub, strFileName);
		} 
		catch (FileNotFoundException e) {
			String strMessage = "File not found in: " + uri;
			Status stat = new Status(IStatus.ERROR, helper.getType(), 1000, strMessage, e);

			ProvisionException provisionException = new ProvisionException(stat);
			provisionException.initCause(e);

			if (booIsInCreateRepo)
				throw provisionException;
			else {
				Utils.logException(e.getMessage(), e);
				throw provisionException;
			}

		} 
		catch (ProvisionException e) {
			// ProvisionExceptions, such as the missing-local-file error from getLocalFile, pass
			// through unchanged and unlogged, keeping their own status.
			throw e;
		} 
		catch (Exception e) {
			String strMessage = "Cannot read file: " + uri;
			Status stat = new Status(IStatus.ERROR, helper.getType(), 1002, strMessage, e);

			ProvisionException provisionException = new ProvisionException(stat);

			if (booIsInCreateRepo)
				throw provisionException;
			else {
				Utils.logException(e.getMessage(), e);
				throw provisionException;
			}

		} 
		finally {
			// The caller's monitor, when given, is finished on each exit path, success or failure.
			if (mon != null)
				mon.done();

			Utils.trace("ProductMetadataRepositoryFactory.load() FINISHED uri = " + uri);
		}
	}
	
	/*default*/ interface IRepositoryFactoryHelper<T> {
		public URI getActualLocation(URI uri, boolean isCompressed);
		
		public String getType();

		public String getRepositoryFileName();

		/**
		 * load calls this with a SubMonitor sized to 400 and the name getRepositoryFileName plus
		 * ".xml"; implementations fetch the file via getLocalFile.
		 */
		public T readFile(URI uri, int iFlags, SubMonitor sub, String strFileName)throws IOException,ProvisionException;
		
	}
}
