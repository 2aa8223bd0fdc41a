/*
 * Removes build-module content files from install/bms under the installation directory for a set
 * of products. doRun asks each product for its build modules on the target OS. deleteBuildModules
 * then walks the bms tree once per module with BM_Content_Finder and deletes the first file whose
 * name matches. Missing module lists, missing files and I/O errors are only logged, so the action
 * still reports OK after a partial deletion.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.BMTargetOsId;
import com.zallador.plm.sd.common.PlatformId;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Actions to delete build module content files from installation directory.
 *
 */
public class DeleteBMContentsAction extends ProvisioningActionBase {

    private Collection<Product> products;
    private PlatformId platform;
    private Path buildModulesDir;
    
    private static Logger logger = LoggerFactory.getLogger(DeleteBMContentsAction.class);
    
    public DeleteBMContentsAction(File installDir, Collection<Product> products, PlatformId platform )
    {
        Utils.notNull(installDir, "installDir");
        Utils.notNull(products, "products");
        Utils.notNull(platform, "platform");

        // Copied, so later changes to the caller's collection do not change what gets deleted.
        this.products = new ArrayList<Product>(products);
        this.platform = platform;
        // Resolved once; every module search walks this directory and all its subdirectories.
        buildModulesDir = installDir.toPath().resolve("install").resolve("bms"); 
    }
    
    /**
     * Runs the DeleteBMContentsAction.
      * 
     * Search for build modules to be deleted and delete them 
     * from install directory.
     */
    @Override
    protected void doRun() throws ProvisioningException 
    {
        for (Product product : this.products) 
        {
            Set<String> productBMs = product.getBuildModules(BMTargetOsId.convertOS(platform));
            
            // A null set means the product has no module list for this OS; it is skipped with a
            // warning rather than failing the run.
            if ( productBMs == null) {
                logger.warn("Cannot find build modules for product " + product.getInternalId());
                continue;
            }
            
            this.deleteBuildModules(productBMs);
        }
        
        this.assignResult(new Status(IStatus.OK,
                "com.zallador.plm.sd.repository", "Sucessfully deleted build module content files"));
    }
    
    /**
     * Delete each build module file from install directory.
     * 
     * @param buildModules List of build modules to be deleted.
     */
    private void deleteBuildModules(Set<String> buildModules) 
    {
        for (String buildModule : buildModules) 
        {
            // A new finder is created for each module, because a finder keeps the first match it
            // saw.
            BM_Content_Finder bmFinder = new BM_Content_Finder(buildModule);
            try 
            {
                // The walk stops at the first match, so only one content file per module is
                // deleted even if several match; a missing bms directory surfaces as an
                // IOException that is logged below.
                Files.walkFileTree(buildModulesDir, bmFinder);

                Path contentFile = bmFinder.getFile();
                if (contentFile == null) 
                {
                    logger.warn("Cannot find content file for build module " + buildModule);
                    continue;
                }
                
                // Returns false if the file disappeared after the walk found it.
                boolean isDeleted = Files.deleteIfExists(contentFile);
                if ( ! isDeleted) 
                {
                    logger.warn("Cannot delete file " + contentFile.toString() );
                }
            }
            catch (IOException e1) 
            {
                logger.warn("Error while searching/delete build module content file " + buildModule + 
                        " Reason: " + e1.getMessage(), e1);
            }
        }
    }

    /**
     * Auxiliary class used to match build module content file name. 
     *
     */
    static class BM_Content_Finder extends SimpleFileVisitor<Path> 
    {
        /**
         * Holds the first matching file, or stays null when the walk finds none.
         */
        private Path file;
        private PathMatcher matcher;

        BM_Content_Finder( String bmName ) 
        {
            // The regex must match the whole file name: the module name, an optional #, any
            // digits, then any one character and contents; for module abc, both abc.contents and
            // abc#12.contents match.
            matcher = FileSystems.getDefault().getPathMatcher("regex:" + String.format("%s#?\\d{0,}.contents",bmName)); 
        }

        @Override
        public FileVisitResult visitFile( Path file, BasicFileAttributes attrs )
        {
            // Only the file name is tested, not its directory, so a match in any subdirectory
            // counts.
            if (matcher.matches( file.getFileName() ))
            {
                this.file = file;
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }
        
        public Path getFile() 
        {
            return this.file;
        }
    }
    
}
