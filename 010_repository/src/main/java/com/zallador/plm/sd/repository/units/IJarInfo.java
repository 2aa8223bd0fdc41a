/*
 * Describes one jar by name, version, size, timestamp, type, and MD5 and SHA-256 digest strings.
 */
package com.zallador.plm.sd.repository.units;

public interface IJarInfo {

	public String getJarName();

	public long getSize();

	public String getMD5();

	public String getSHA256();

	public String getJarVersion();

	public long getTimestamp();

	public String getType();

}
