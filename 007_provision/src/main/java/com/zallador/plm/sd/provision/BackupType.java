package com.zallador.plm.sd.provision;

/**
 * Categorizes backup objects - backed up objects are put in archives and
 * restored from archives.
 * 
 * The backup type dictates what is the name of the archive where objects should
 * be put and restored from, how where to restore objects and how to deal with
 * empty directory after restore is performed ( verify if flag deleteContent).
 */
public interface BackupType {

    /**
     * Gets archive name where object should be stored.
     * 
     * @return String archiveName
     */
    public String getArchiveName();

    /**
     * Gets relative location where object orignally are ( useful to restore
     * them to correct location).
     * 
     * @return String originalLocation
     */
    public String getOriginalDirectory();

    /**
     * Gets flag indicating that if object has to delete eventually empty
     * original directory after restore and all its subdirectories.
     * 
     * @return boolean deleteContent
     */
    public boolean deleteContent();
}
