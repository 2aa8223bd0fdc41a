/*
 * Deletes product properties files from install/products, one per product, each named from the
 * internal id without the property IU suffix, plus .prop. Files that are absent or cannot be
 * deleted are logged and skipped, and the run still assigns an OK status. If the products
 * directory does not exist, nothing is done and no result is assigned.
 */
package com.zallador.plm.sd.provision;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;
import com.zallador.plm.sd.repository.units.Product;
import com.wm.distman.install.ProvisioningException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Deletes product properties files from installation directory.
 *
 */
public class DeleteProductPropsAction extends ProvisioningActionBase {

    private Path installDir;
    private Collection<Product> products;
    private static Logger logger = LoggerFactory.getLogger(DeleteProductPropsAction.class);
    
    public DeleteProductPropsAction(File installDir, Collection<Product> products) {
        Utils.notNull(installDir, "installDir");
        Utils.notNull(products, "products");
        
        this.installDir = installDir.toPath();
        // Held in a HashSet, so duplicate products collapse to a single delete attempt.
        this.products = products != null ? new HashSet<Product>(products) : products;
      
    }

    @Override
    protected void doRun() throws ProvisioningException {
        Path productPropsDir = installDir.resolve("install").resolve("products"); 
        // This early return also skips assignResult, so no status is set in this case.
        if ( ! Files.exists( productPropsDir) ) return;
        for (Product productToRemove : products) 
        {      
            String propFileName = StringUtils.removePropIUSuffix(productToRemove.getInternalId());
            Path propFile = productPropsDir.resolve( String.format( "%s.%s",propFileName, "prop" ));
            // Checked separately from deleteIfExists so that an absent file is logged as missing
            // rather than as a failed delete.
            if ( ! Files.exists( propFile)) 
            {
                logger.warn("Missing property file " + propFile.toString() + " for product " + productToRemove.getInternalId());
                continue;
            }
            try 
            {
                // Can still return false if the file disappears after the existence check.
                boolean isDeleted = Files.deleteIfExists( propFile);
                if ( ! isDeleted) 
                {
                    logger.warn("Cannot delete file " + propFile.toString() );
                }
            } catch (IOException e) 
            {
                logger.warn("Cannot delete file " + propFile.toString() + "Reason: " +
                        e.getMessage(), e);
            }
        }
        this.assignResult(new Status(IStatus.OK,
                "com.zallador.plm.sd.repository", "Sucessfully deleted property files"));
    }
}
