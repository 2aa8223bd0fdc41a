package com.zallador.plm.sum.client.launcher.utils;

/**
 * Unchecked error of the component cache. Cache problems are not fatal: callers log them and
 * fall back to downloading the component.
 */
public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheException(String msg) {
		super(msg);
	}

	public CacheException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * @return whether the running operation must fail instead of falling back to the source
	 */
	public boolean shouldFail() {
		// Always false here, so this exception never aborts the operation. A subclass can override
		// it to fail instead.
		return false;
	}
}
