package com.dorderix.platform.ot.logger.android.handler.impl.timber.common;

/**
 * Interface for filter logger events
 */
public interface IFilter {
	/**
	 * Decides, if all calls used for logging events should be filtered out when writing
	 * @param priority  Log priority. See {@link android.util.Log} constants
	 * @param tag       Tag of a log event
	 * @param message   Log message
	 * @param t         Throwable of a log event
	 * @return          True, if all calls used for logging events should be filtered out when writing, or false otherwise
	 */
	boolean skipLog(int priority, String tag, String message, Throwable t);

	/**
	 * Decides, if log message is loggable.
	 * @param priority  Log priority. See {@link android.util.Log} constants
	 * @param tag       Tag of a log event
	 * @return          True, if log message is loggable with specified parameters, or false otherwise
	 */
	boolean isLoggable(int priority, String tag);
}
