package com.zallador.plm.sum.client.launcher.log;

import java.util.logging.Filter;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

/**
 * Lets every record through but hides the values of password arguments and properties, e.g. the
 * argument list "[-empowerPass, secret]" is logged as "[-empowerPass, ******]" and
 * "-Dhttp.proxyPassword=secret" as "-Dhttp.proxyPassword=******".
 */
public class LogMessageFilter implements Filter {

	/**
	 * The match is case-sensitive and the name needs a leading "-" or ".". The value runs up to
	 * the next comma, "]" or white space.
	 */
	private static final Pattern PASSWORD_VALUE = Pattern
			.compile("([-.](?:password|empowerPass|empowerPwd|proxyPassword)(?:, |=| ))([^,\\]\\s]+)");

	@Override
	public boolean isLoggable(LogRecord rec) {
		if (rec.getMessage() != null) {
			rec.setMessage(PASSWORD_VALUE.matcher(rec.getMessage()).replaceAll("$1******"));
		}
		// Never drops a record. The message is rewritten in place, so later handlers see the
		// masked text.
		return true;
	}
}
