/*
 * A Runnable that holds an input stream to work on, plus an IOException slot that callers can read
 * back.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamRunnable extends Runnable 
{
	public void setInputStream(InputStream is);
	public InputStream getInputStream();
	public void setIOException(IOException ioe);
	public IOException getIOException();
}
