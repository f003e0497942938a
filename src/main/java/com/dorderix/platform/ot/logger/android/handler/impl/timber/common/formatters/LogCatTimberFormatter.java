/*
 * Formats each log line as a millisecond timestamp, a priority prefix joined directly to the tag,
 * then the message, ending in a newline. One shared instance holds the prefix table, which the
 * private constructor fills once and which is only read after that.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.timber.common.formatters;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.IFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton shortcut to minimize logging call size without overloading costs on fixing params
 * within each Timber.XXX call.
 */
public class LogCatTimberFormatter implements IFormatter {

	private static final String SEP = " ";

	public static final LogCatTimberFormatter INSTANCE = new LogCatTimberFormatter();

	/**
	 * Keyed by android.util.Log priority constants, with one four-character prefix for each of the
	 * six standard levels.
	 */
	private final HashMap<Integer, String> prioPrefixes = new HashMap<>();

	private LogCatTimberFormatter() {
		prioPrefixes.put(Log.VERBOSE,   "VER/");
		prioPrefixes.put(Log.DEBUG,     "DEB/");
		prioPrefixes.put(Log.INFO,      "INF/");
		prioPrefixes.put(Log.WARN,      "WAR/");
		prioPrefixes.put(Log.ERROR,     "ERR/");
		prioPrefixes.put(Log.ASSERT,    "WTF/");
	}

	@Override
	public String format(int prio, String tag, String message) {
		String prefix = prioPrefixes.get(prio);
		// A priority outside the six mapped constants, such as 0, gets an empty prefix instead of
		// the text "null".
		if (prefix == null) {
			prefix = "";
		}

		final Date logDate = new Date();

		// A new formatter is created on every call and uses the device's default time zone, so the
		// stamp is the time of formatting; DEBUG with tag "Net" and message "ok" gives "<stamp>
		// DEB/Net ok\n".
		@SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(logDate);

		return date + SEP + prefix + (tag == null ? "" : tag) + SEP + message + '\n';
	}
}
