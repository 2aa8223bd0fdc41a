package com.zallador.plm.sd.common.monitor;

/**
 * Listener interface for changes in a file 
 *
 */
public interface IFileTailerListener {
	
	/**
	 * Handle changes on the file.
	 * 
	 * @param line the line added in the file.
	 */
	public void fileUpdated(String line);
	

}
