/*
 * Declares read access to parsed installer properties: a set of product strings, a product id
 * mapping, single values by key, and the whole Properties object.
 */
package com.zallador.plm.sd.repository.manager;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface IInstallerProductPropertyParser {

    Set<String> getAllProducts();

    Map<String, String> getProductIdCanonicalMapping();
    
    String getProperty(String key);
    
    Properties getProperties();

}
