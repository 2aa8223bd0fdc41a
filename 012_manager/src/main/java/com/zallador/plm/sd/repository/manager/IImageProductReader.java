package com.zallador.plm.sd.repository.manager;

import com.zallador.plm.sd.repository.units.Product;
import com.zallador.plm.sd.repository.units.ProductLP;

import java.util.List;
import java.util.Set;

/**
 * Interface to read information about the products in image file.
 *
 */
public interface IImageProductReader {

    /**
     * @return the list of all Products in the image file
     */
    List<Product> getAllProducts();
    
    /**
     * Returns the platform the image was built for.
     */
    String getImagePlatform();
    
    /**
     * Returns the version recorded for the image.
     */
    String getImageVersion();

    /**
     * @return the set of all Products in the image file
     */
    Set<Product> getProducts();

    /**
     * @return the set of all Language Packs in the image file
     */
    Set<ProductLP> getLanguagePacks();

    /**
     * @param product for which LPs needs to be listed
     * @return the set of all Language Packs for given products in the image file
     */
    Set<ProductLP> getLanguagePacks(Product product);

    /**
     * @param selectedProducts for which required products needs to be listed
     * @return the set of all required products for given products in the image file
     */
    Set<Product> collectRequiredProducts(Set<Product> selectedProducts);

	/**
	 * Returns the time of the last update to the image.
	 */
	long getLastUpdateTime();
}
