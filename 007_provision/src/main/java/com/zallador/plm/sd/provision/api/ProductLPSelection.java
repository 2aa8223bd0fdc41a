package com.zallador.plm.sd.provision.api;

import com.zallador.plm.sd.repository.units.ProductLP;

/**
 * A selection whose product is a language pack; getProductLP exposes the language pack view of the
 * same candidate.
 */
public interface ProductLPSelection extends ProductSelection 
{
    /**
     * Retrieves the ProductLP  object of this feature.
     * @return
     */
    ProductLP getProductLP();
}
