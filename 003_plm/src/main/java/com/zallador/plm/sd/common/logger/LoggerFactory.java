package com.zallador.plm.sd.common.logger;

/**
 * Hands out the {@link Logger} of a class.
 */
public class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		// Each call makes a new wrapper; the level still lives in the shared java.util.logging
		// logger of that name.
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}
