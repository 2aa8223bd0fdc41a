/*
 * Abstract base that implements every abstract IFileModificationHelper method as a no-op, so a
 * subclass overrides only what it needs; the interface defaults are inherited unchanged.
 */
package com.zallador.plm.sd.common.api;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractAdapterFileFilter implements IFileModificationHelper {

  @Override
  public void performModification(File file) throws IOException {

  }

  @Override
  public void setPermissionMapping(Map<File, String> permissionMapping) {

  }

  @Override
  public FilenameFilter getFileFilter() {

    // Callers must handle null, since no filter is ever stored here.
    return null;
  }

  @Override
  public void addFileFilter(FilenameFilter fileFilter) {


  }

  @Override
  public void setCommentBlock(String commentBlock, File targetDir) {

  }

  @Override
  public Set<String> setTextFileNoModify(String... regexp) {

    // An empty set reports no expression as unusable; the arguments are ignored.
    return new HashSet<String>();
  }

}
