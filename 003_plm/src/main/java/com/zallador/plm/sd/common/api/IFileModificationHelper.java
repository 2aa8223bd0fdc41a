package com.zallador.plm.sd.common.api;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * <p>Public interface to be referenced to all classes performing the modifications over a file. This interface
 * offers the possibility to register own implementations to modify the file if needed.
 * </p>
 */
public interface IFileModificationHelper {

  /**
   * This method is called to perform the file modification.
   *
   * @param file - the {@link File} to be modified
   * @throws IOException
   */
  public void performModification(File file) throws IOException;

  /**
   * Set the permissions to be set for each {@link File}.
   *
   * @param permissionMapping
   */
  public void setPermissionMapping(Map<File, String> permissionMapping);

  /**
   * Return the registered {@link FilenameFilter}.
   *
   * @return the registered filter
   */
  public FilenameFilter getFileFilter();

  /**
   * Adds a {@link FilenameFilter}.
   *
   * @param fileFilter - the {@link FilenameFilter} to be applied
   */
  public void addFileFilter(FilenameFilter fileFilter);

  /**
   * Sets the comment block holding the permission mapping of the files.
   *
   * @param commentBlock - the provided comment/permission mapping
   * @param targetDir - the directory where a file pattern is matched against.
   */
  public void setCommentBlock(String commentBlock, File targetDir);

  /**
   * This method offers the possibility to set regular expressions which should be skipped from line ending
   * modification (eg: SPM, XSL, etc). The wildcard transformation is handled by implementation.
   * @param regexp - the {@link String} regexp to be ignored
   * @return - a {@link Set} with expressions that cannot be interpreted.
   */
  public Set<String> setTextFileNoModify(String... regexp);

  /**
   * The default keeps the source name unchanged as the destination name.
   */
  public default String getDestinationName(String file) {
    return file;
  }

  /**
   * Setter to specify text file extensions to modify eventually line break.
   * @param extensions
   */
  public default void setTextExtensions(String... extensions) {

  }

}
