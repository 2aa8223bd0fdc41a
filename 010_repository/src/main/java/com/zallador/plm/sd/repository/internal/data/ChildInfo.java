package com.zallador.plm.sd.repository.internal.data;

import java.util.Set;

/**
 * One child (component) of a product unit: its name, the platform in its name and its build
 * modules.
 */
public class ChildInfo {

	private final String name;
	private final String platform;
	private final Set<BuildModuleInfo> buildModules;

	/**
	 * The set is stored as given, not copied. Later changes made by the caller show through
	 * getBuildModules.
	 */
	public ChildInfo(String name, String platform, Set<BuildModuleInfo> buildModules) {
		this.name = name;
		this.platform = platform;
		this.buildModules = buildModules;
	}

	public String getName() {
		return name;
	}

	public String getPlatform() {
		return platform;
	}

	public Set<BuildModuleInfo> getBuildModules() {
		return buildModules;
	}
}
