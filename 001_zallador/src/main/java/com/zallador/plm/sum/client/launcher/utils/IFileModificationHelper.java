/*
 * Declares operations to modify a file, supply per-file permission strings, combine filename
 * filters and name text files to leave unmodified.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Set;

public interface IFileModificationHelper {
	public void performModification(File src) throws Exception;
	public void setPermissionMapping(Map<File, String> permissionMapping);
	public FilenameFilter getFileFilter();
	public void addFileFilter(FilenameFilter filter);
	public Set<String> setTextFileNoModify(String... filenames);
}
