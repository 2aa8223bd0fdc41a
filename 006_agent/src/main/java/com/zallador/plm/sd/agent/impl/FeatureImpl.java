/*
 * Holds a feature's name and version, normalising the id once at construction so getName returns
 * the group form without further work.
 */
package com.zallador.plm.sd.agent.impl;

import com.zallador.plm.sd.agent.unit.Feature;

public class FeatureImpl implements Feature {
	private String featureId;
	private String featureVersion;
	
	public FeatureImpl(String id, String version){
		// Plain feature ids are turned into their ".feature.group" form
		if (!id.endsWith(".group")) id += ".feature.group";
		this.featureId = id;
		this.featureVersion = version;
	}
	
	@Override
	public String getName() {
		return featureId;
	}

	@Override
	public String getVersion() {
		return featureVersion;
	}

	@Override
	public String toString() {
		return "FeatureImpl [featureId=" + featureId + ", featureVersion="
				+ featureVersion + "]";
	}
	
	

}
