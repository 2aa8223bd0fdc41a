package com.zallador.plm.sd.provision.api;

import com.zallador.plm.sd.repository.units.Product;

/**
 * Selections are Comparable so they can populate the sorted sets returned by getSortedByGroup.
 */
public interface ProductSelection extends Comparable<ProductSelection> {
    /**
     * Retrieves the Product object of thi produxt candidate.
     * @return
     */
    Product getProduct();

    /**
     * True if the product is marked for selection.
     * @return
     */
    boolean isSelected();

    /**
     * True if the product is a local product.
     */
    boolean isLocal();
}
