package com.zallador.plm.sd.repository.internal.data;

import com.zallador.plm.sd.repository.units.IBuildModuleInfo;

/**
 * Size and digests of one build module, as listed in the product unit properties
 * {@code comps/<child>/bms/<build module>/...}; a p2 build module also has the name of the folder
 * its p2 repository is kept in.
 */
public class BuildModuleInfo implements IBuildModuleInfo {

	private final String name;
	private final long size;
	private final long compressedSize;
	private final String md5;
	private final String sha256;
	private final boolean isP2BuildModule;
	private final String p2DirName;

	/**
	 * The parameters come in a different order from the fields: sha256 is last here, after
	 * isP2BuildModule and p2DirName, but comes right after md5 in the other constructor.
	 * Positional arguments are easy to swap.
	 */
	public BuildModuleInfo(String name, long size, long compressedSize, String md5, boolean isP2BuildModule,
			String p2DirName, String sha256) {
		this.name = name;
		this.size = size;
		this.compressedSize = compressedSize;
		this.md5 = md5;
		this.sha256 = sha256;
		this.isP2BuildModule = isP2BuildModule;
		this.p2DirName = p2DirName;
	}

	public BuildModuleInfo(String name, long size, long compressedSize, String md5, String sha256,
			boolean isP2BuildModule) {
		// There is no folder name in this form, so getP2DirName returns null even when
		// isP2BuildModule is true.
		this(name, size, compressedSize, md5, isP2BuildModule, null, sha256);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getMd5() {
		return md5;
	}

	@Override
	public String getSha256() {
		return sha256;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getCompressedSize() {
		return compressedSize;
	}

	@Override
	public boolean isP2BuildModule() {
		return isP2BuildModule;
	}

	/**
	 * @return the folder of a p2 build module, {@code <build module>_<unit version>}, or null
	 */
	public String getP2DirName() {
		return p2DirName;
	}
}
