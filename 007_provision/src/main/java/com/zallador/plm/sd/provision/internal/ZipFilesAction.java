package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;

import java.io.File;
import java.util.Set;

/**
 *
 * Zips a given set of files into a target archive
 *
 *
 */
public class ZipFilesAction extends ZipAction {

	Set<File> inputs;

	/**
	 *
	 * @param inputs
	 *            Set of Files which are being archived
	 * @param dstFile
	 *            the File instance of the target archive
	 */
	public ZipFilesAction(Set<File> inputs, File dstFile) {
		super(dstFile);
		// The set is stored as given and not copied, so later changes by the caller affect what is
		// archived.
		Utils.notNull(inputs, "inputs");

		this.inputs = inputs;
		Utils.trace("ZipFilesAction.collectInitialSources()" + "inputs = " + inputs + " dstFile = " + dstFile.getAbsolutePath());
	}

	@Override
	protected Set<File> collectInitialSources() {
		// Returns the caller's set itself, not a copy.
		return inputs;
	}

}
