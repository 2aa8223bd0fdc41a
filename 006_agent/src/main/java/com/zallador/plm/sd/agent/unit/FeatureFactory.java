/*
 * Creates Feature objects backed by FeatureImpl, which adds the group suffix to ids.
 */
package com.zallador.plm.sd.agent.unit;

import com.zallador.plm.sd.agent.impl.FeatureImpl;

public final class FeatureFactory {

    private FeatureFactory() {
    }
    
    public static Feature createFeature(String id, String version){
    	return new FeatureImpl(id ,version);
    }
    
    /**
     * The returned feature has a null version.
     */
    public static Feature createFeature(String id){
    	return createFeature(id, null);
    }

}
