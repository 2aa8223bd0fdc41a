package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

/**
 *
 * Zips the contents of a folder into a target archive
 *
 *
 */
public class ZipFolderAction extends ZipAction{

	File srcDir;

	/**
	 *
	 * @param srcDir
	 *            the File instance of the source folder
	 * @param dstFile
	 *            the File instance of the target archive
	 */
	public ZipFolderAction(File srcDir, File dstFile) {
		super(dstFile);
		Utils.notNull(srcDir, "srcDir");
		
		this.srcDir = srcDir;		
	}

	@Override
	protected Set<File> collectInitialSources() {
		
		// The filter accepts every name, so this lists all direct children, files and folders
		// alike.
		File[] files = this.srcDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
		});
		// listFiles returns null if srcDir is not a readable directory; that null is passed on to
		// Utils.asSet as is.
		return Utils.asSet(files);
	}

}
