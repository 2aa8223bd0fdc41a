/*
 * Makes the resource jars of a set of units available in a destination folder, one file per jar,
 * named from the jar and the unit's _BMV property. A jar already present there is reused.
 * Otherwise it is copied from the jars folder of a local source repository or downloaded from a
 * URL derived from the remote location. Every jar that ends up present goes into the inherited
 * downloadedJars map under its name, and each failure becomes a child of the returned status.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.Downloader;
import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.ProductRepository;
import com.zallador.plm.sd.repository.utils.RepoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * An implementation of the {@link ProductJarsDownloader} class which gets the missing resource
 * jars one by one: copied from the jars folder of a local repository, or downloaded from the jars
 * folder of a remote one.
 */
public class LegacyProductJarsDownloader extends ProductJarsDownloader {

	private static final String PLUGIN_ID = LegacyProductJarsDownloader.class.getSimpleName();

	private Logger logger = LoggerFactory.getLogger(LegacyProductJarsDownloader.class);
	private ProductRepository sourceRepository;
	private Path dstDir;
	private List<IInstallableUnit> units;

	/**
	 * Takes the repository, destination and units from the builder as they are; none of them is
	 * checked for null.
	 */
	public LegacyProductJarsDownloader(ProductJarsDownloader.Builder builder) {
		this.sourceRepository = builder.repository;
		this.dstDir = builder.dstDirectory;
		this.units = builder.units;
	}

	@Override
	public IStatus downloadResourceJars() {
		List<IStatus> failed = new ArrayList<>();
		for (IInstallableUnit iu : units) {
			String bmvTag = iu.getProperty("_BMV"); //$NON-NLS-1$
			for (String jarName : getResourceJars(iu)) {
				File dstFile = new File(dstDir.toFile(), FileUtils.constructTempResourceFileName(jarName, bmvTag));
				if (!dstFile.exists()) {
					IStatus status = getJar(jarName + ".jar", bmvTag, dstFile);
					if (!status.isOK()) {
						logger.error("Cannot get resource jar {} of {}: {}", jarName, iu, status.getMessage());
						failed.add(status);
						// Skipping the put keeps failed jars out of downloadedJars.
						continue;
					}
				}
				downloadedJars.put(jarName, dstFile);
			}
		}
		if (failed.isEmpty()) {
			return new Status(IStatus.OK, PLUGIN_ID, "Resource jars are available in " + dstDir);
		}
		// MultiStatus takes the highest severity among the failed children.
		return new MultiStatus(PLUGIN_ID, 0, failed.toArray(new IStatus[0]), "Cannot get some resource jars", null);
	}

	private IStatus getJar(String jarFileName, String bmvTag, File dstFile) {
		// Created for both branches so the copy or the FileOutputStream has a parent folder; the
		// result is not checked.
		dstDir.toFile().mkdirs();
		URI location = sourceRepository.getLocation();
		try {
			if (RepoUtils.isRepoLocal(location)) {
				File srcFile = new File(sourceRepository.getJarsDir(), jarFileName);
				if (!srcFile.exists()) {
					return new Status(IStatus.ERROR, PLUGIN_ID, "Missing " + srcFile);
				}
				return FileUtils.copyFile(srcFile, dstFile) ? Status.OK_STATUS
						: new Status(IStatus.ERROR, PLUGIN_ID, "Cannot copy " + srcFile + " to " + dstFile);
			}
			String base = location.toString();
			int idx = base.indexOf("repository"); //$NON-NLS-1$
			// a repository on the download server keeps the jars with the build, not below itself
			base = RepoUtils.isSdcRepo(base) && idx >= 0 ? base.substring(0, idx) + "e2ei/11/" + bmvTag + "/jars/"
					: (base.endsWith("/") ? base : base + '/') + "jars/";
			IStatus status;
			// Opening the stream creates or truncates dstFile. The stream is closed before the
			// status is checked, so the delete below acts on a closed file.
			try (OutputStream out = new FileOutputStream(dstFile)) {
				status = Downloader.getInstance(sourceRepository.getPlatform()).download(URI.create(base + jarFileName),
						0, out, null);
			}
			if (!status.isOK()) {
				dstFile.delete();
			}
			return status;
		} catch (IOException e) {
			dstFile.delete();
			return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e);
		}
	}
}
