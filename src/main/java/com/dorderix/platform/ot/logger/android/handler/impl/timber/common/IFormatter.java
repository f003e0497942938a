package com.dorderix.platform.ot.logger.android.handler.impl.timber.common;

/**
 * Interface for formatting logger output
 */
public interface IFormatter {
	/**
	 * Formats log message
	 * @param priority Log priority. See {@link android.util.Log} constants
	 * @param tag Tag
	 * @param message Log message
	 * @return Formatted log message
	 */
	String format(int priority, String tag, String message);
}
