package com.dorderix.platform.ot.logger.android.handler.impl.timber.common.filters;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.IFilter;

/**
 * Filter that allows all log events to be written to output without any restrictions
 */
public class NoFilter implements IFilter {

	/**
	 * Shared stateless instance. PriorityTree detects this type and skips the filter call
	 * entirely.
	 */
	public static final NoFilter INSTANCE = new NoFilter();

	@Override
	public boolean isLoggable(int priority, String tag) {
		return true;
	}

	@Override
	public boolean skipLog(int priority, String tag, String message, Throwable t) {
		return false;
	}
}
