package com.zallador.plm.sd.repository.units;

/**
 * Size and digests of one build module archive.
 */
public interface IBuildModuleInfo {

	public String getName();

	public String getMd5();

	public String getSha256();

	public long getSize();
	
	public boolean isP2BuildModule();
	
	
	/**
	 * @return the compressed size of the build module
	 */
	public long getCompressedSize(); 

}
