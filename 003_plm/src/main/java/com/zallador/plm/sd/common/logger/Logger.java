package com.zallador.plm.sd.common.logger;

import java.util.logging.Level;

/**
 * Logger of the provisioning side, backed by java.util.logging.
 * Messages may hold <code>{}</code> placeholders; a Throwable given as the last argument is logged as the cause.
 * The log level ("trace", "debug", "info", "warn", "error") acts on the whole run.
 */
public class Logger {

	/**
	 * Parallel to LEVELS and ordered from finest to most severe; getLogLevel depends on that
	 * order.
	 */
	private static final String[] LEVEL_NAMES = {"trace", "debug", "info", "warn", "error"};
	private static final Level[] LEVELS = {Level.FINEST, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE};

	private final java.util.logging.Logger delegate;

	Logger(java.util.logging.Logger delegate) {
		this.delegate = delegate;
	}

	public void trace(String msg, Object... args) {
		log(Level.FINEST, msg, args);
	}

	/**
	 * Logs the message as it is, without placeholders, at trace level.
	 */
	public void traceString(String msg) {
		// Braces in msg stay as they are, and no cause is attached.
		delegate.log(Level.FINEST, msg);
	}

	public void debug(String msg, Object... args) {
		log(Level.FINE, msg, args);
	}

	public void info(String msg, Object... args) {
		log(Level.INFO, msg, args);
	}

	public void warn(String msg, Object... args) {
		log(Level.WARNING, msg, args);
	}

	public void error(String msg, Object... args) {
		log(Level.SEVERE, msg, args);
	}

	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	public boolean isTraceEnabled() {
		return delegate.isLoggable(Level.FINEST);
	}

	/**
	 * @return the name of the level the run logs at
	 */
	public String getLogLevel() {
		Level level = root().getLevel();
		for (int i = 0; i < LEVELS.length; i++) {
			// Takes the first name whose level is at or above the root level. E.g. CONFIG (700)
			// gives "info" (800); a level above SEVERE falls back to "error".
			if (level.intValue() <= LEVELS[i].intValue()) {
				return LEVEL_NAMES[i];
			}
		}
		return LEVEL_NAMES[LEVEL_NAMES.length - 1];
	}

	/**
	 * Sets the level of the whole run.
	 * @param logLevel one of trace, debug, info, warn, error
	 */
	public void setLogLevel(String logLevel) {
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equalsIgnoreCase(logLevel)) {
				root().setLevel(LEVELS[i]);
				// A handler also drops records below its own level, so it gets the same level as
				// the root.
				for (java.util.logging.Handler handler : root().getHandlers()) {
					handler.setLevel(LEVELS[i]);
				}
				return;
			}
		}
		// Names are matched ignoring case; an unknown name leaves the level as it was.
		throw new IllegalArgumentException("Unknown log level: " + logLevel);
	}

	private static java.util.logging.Logger root() {
		return java.util.logging.Logger.getLogger("");
	}

	private void log(Level level, String msg, Object... args) {
		// Skips formatting for records that would be dropped anyway.
		if (!delegate.isLoggable(level)) {
			return;
		}
		Throwable cause = null;
		int count = args == null ? 0 : args.length;
		// Only a Throwable in last place becomes the cause; anywhere else it is formatted as text.
		if (count > 0 && args[count - 1] instanceof Throwable) {
			cause = (Throwable) args[--count];
		}
		StringBuilder text = new StringBuilder();
		int from = 0;
		int arg = 0;
		// A null msg is logged as "null".
		String message = String.valueOf(msg);
		// Placeholders beyond the arguments stay literal, e.g. ("a {} b {}", 1) gives "a 1 b {}".
		// Extra arguments are appended after a space, e.g. ("x={}", 1, 2) gives "x=1 2".
		for (int at = message.indexOf("{}"); at >= 0 && arg < count; at = message.indexOf("{}", from)) {
			text.append(message, from, at).append(args[arg++]);
			from = at + 2;
		}
		text.append(message.substring(from));
		for (; arg < count; arg++) {
			text.append(' ').append(args[arg]);
		}
		delegate.log(level, text.toString(), cause);
	}
}
