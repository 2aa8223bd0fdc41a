/*
 * Turns each log record into one line: its time as year/month/day and 24-hour clock in the default
 * locale, two spaces, the level name, a space, the raw message, and a newline.
 */
package com.zallador.plm.sum.client.launcher.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log records as "date  level message".
 */
public class LogFormatter extends Formatter {
    
    /**
     * Date format for log messages.
     */
    public static final String LOG_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    @Override
    public String format(LogRecord rec) {
        StringBuilder buf = new StringBuilder(1000);
        // getMessage returns the unformatted text, so placeholders such as {0} are not filled from
        // the record's parameters.
        final String inputLine =
            calcDate(rec.getMillis()) + "  " + rec.getLevel() + " " + rec.getMessage() + '\n';
        buf.append(inputLine);
        return buf.toString();
    }

    private String calcDate(long millisecs) {
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat from being shared
        // between handlers.
        SimpleDateFormat date_format = new SimpleDateFormat(LOG_DATE_FORMAT, Locale.getDefault());
        Date resultdate = new Date(millisecs);
        return date_format.format(resultdate);
    }
}
