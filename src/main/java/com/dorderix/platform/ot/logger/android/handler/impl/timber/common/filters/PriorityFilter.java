/*
 * Filters log events by a minimum priority fixed at construction, using android.util.Log priority
 * values; skipLog and isLoggable always give opposite answers.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.timber.common.filters;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.IFilter;

/**
 * Log filter by minimal priority
 */
public class PriorityFilter implements IFilter {
	private final int minPriority;

	public PriorityFilter(int minPriority) {
		this.minPriority = minPriority;
	}

	@Override
	public boolean skipLog(int priority, String tag, String message, Throwable t) {
		// Strict less-than: with a minimum of 4, an event at priority 4 is kept and one at 3 is
		// skipped.
		return priority < minPriority;
	}

	@Override
	public boolean isLoggable(int priority, String tag) {
		return priority >= minPriority;
	}

	public int getMinPriority() {
		return minPriority;
	}

}
