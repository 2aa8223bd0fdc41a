package com.zallador.plm.sd.provision;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Allow categorization of backup objects based on the type. Different types of
 * objects will be put in different archive.
 */
public class BackupObject {

    private Set<File> inputFiles;
    private BackupType bckType;

    /**
     * Contructs backup object providing input files and backup type (
     * {@link BackupObject.BackupTypeEnum}).
     * 
     * @param files
     *            the files to back up
     * @param t
     *            the backup type
     */
    public BackupObject(Set<File> files, BackupType t) {
        // The set is copied, so later changes to the caller's set do not alter what gets backed
        // up.
        inputFiles = new HashSet<File>(files);
        bckType = t;
    }

    /**
     * Returns backup files.
     * 
     * @return Set<File> inputFiles
     */
    public Set<File> getInputFiles() {
        // A fresh copy is returned each time, so callers cannot modify the stored set.
        return new HashSet<File>(inputFiles);
    }

    /**
     * Returns backup type.
     * 
     * @return BackupType bckType
     */
    public BackupType getType() {
        return bckType;
    }

    /**
     * Defines possible values of backup type. Backup type is characterized by
     * originalLocation( relative path to backup root), archiveName and
     * deleteContent flag. If deleteContent is set to <code>true</code> after
     * content of object'ss archive content has been deployed ,root of
     * originalLocation will be deleted with all sub-directories( if it still
     * exists).
     */
    public enum BackupTypeEnum implements BackupType {

        /**
         * Each archive name is paired with a path relative to the backup root; the two-argument
         * constructor sets deleteContent to true.
         */
        JAR_FILES("jars", "install" + File.separator + "jars"), 
        PRODUCT_PROP_FILES("product_props", "install" + File.separator + "products"), 
        BM_CONTENT_FILES("bm_content", "install" + File.separator + "bms"), 
        /**
         * An empty location names the backup root itself, and deleteContent is false, so that root
         * is never removed after a restore.
         */
        P2_METADATA_FILES("p2Metadata", "", false);

        private String archiveName;
        private String originalLocation;
        private boolean deleteContent;

        private BackupTypeEnum(String archiveName, String orgLocation) {
            this(archiveName, orgLocation, true);
        }

        private BackupTypeEnum(String archiveName, String orgLocation, boolean deleteContent) {
            this.archiveName = archiveName;
            this.originalLocation = orgLocation;
            this.deleteContent = deleteContent;
        }

        @Override
        public String getArchiveName() {
            return archiveName;
        }

        @Override
        public String getOriginalDirectory() {
            return originalLocation;
        }

        @Override
        public boolean deleteContent() {
            return deleteContent;
        }
    }

}
