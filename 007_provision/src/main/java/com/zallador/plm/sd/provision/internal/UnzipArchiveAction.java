package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.FileUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.api.IFileModificationHelper;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.IOException;

/**
 *
 * Unzips a source archive into a given target File instance
 *
 */
public class UnzipArchiveAction extends ProvisioningActionBase {

	Logger logger = LoggerFactory.getLogger(UnzipArchiveAction.class);
	File source;
	File target;
	IFileModificationHelper fileHelper;

	/**
	 *
	 * @param source
	 *            the File instance of the source archive
	 * @param target
	 *            the File instance of the target
	 */
	public UnzipArchiveAction(File source, File target) {
		// Use this constructor when no file modification helper is needed; it passes null for the
		// helper.
		this(source, target, null);
	}

	/**
	 *
	 * @param source
	 *            the File instance of the source archive
	 * @param target
	 *            the File instance of the target
	 * @param fileHelper
	 *            optional helper used for the file modifications, may be null
	 */
	public UnzipArchiveAction(File source, File target, IFileModificationHelper fileHelper) {
		// Null source or target is rejected at construction, so doRun can use both without checks.
		Utils.notNull(source, "source");
		Utils.notNull(target, "target");

		this.source = source;
		this.target = target;
		this.fileHelper = fileHelper;
	}

	@Override
	protected void doRun() throws ProvisioningException {
		try {
			logger.debug("Unzipping " + source.getAbsolutePath() + " to " + target);
			FileUtils.unzip(source, target, fileHelper);
		} catch (IOException e) {
			throw new ProvisioningException(
					String.format("Failed to unzip %s to %s", source.getAbsolutePath(), target.getAbsolutePath()), e);
		}
	}

}
