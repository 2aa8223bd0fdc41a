/*
 * Narrows ProductSelectionApiImpl to ProductLP products. The constructor accepts only a ProductLP,
 * which is what lets getProductLP cast the inherited product.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.provision.api.ProductLPSelection;
import com.zallador.plm.sd.repository.units.ProductLP;

public class ProductLPSelectionApiImpl extends ProductSelectionApiImpl implements ProductLPSelection {

    public ProductLPSelectionApiImpl (ProductLP product, boolean isLocal, boolean isSelected) {
        super (product, isLocal, isSelected);
    }

    @Override
    public ProductLP getProductLP() {
        return (ProductLP) m_product;
    }
}
