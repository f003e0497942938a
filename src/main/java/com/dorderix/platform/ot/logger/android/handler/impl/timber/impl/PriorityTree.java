/*
 * A Timber debug tree that lets events through two filters: a fixed minimum-priority filter built
 * from the constructor argument, and a replaceable filter that starts as the pass-all NoFilter.
 * Timber asks isLoggable before logging. Subclasses can reach the replaceable filter's decision
 * through skipLog.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.timber.impl;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.IFilter;
import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.filters.NoFilter;
import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.filters.PriorityFilter;

import timber.log.Timber;

@SuppressWarnings("unused")
public class PriorityTree extends Timber.DebugTree {

	private IFilter filter = NoFilter.INSTANCE;
	private final PriorityFilter priorityFilter;

	public PriorityTree(int minPriority) {
		this.priorityFilter = new PriorityFilter(minPriority);
	}

	public PriorityTree withFilter(IFilter filter) {
		this.filter = filter;
		return this;
	}

	@Override
	/* not for external usage, will be triggered only within Timber.*() calls when needed */
	public boolean isLoggable(String tag, int priority) {
		if (priorityFilter.isLoggable(priority, tag)) {
			// Timber passes the tag first, while the filters take the priority first. With a
			// minimum of 4, priority 3 is rejected before the custom filter is asked; a NoFilter
			// skips the second check.
			return filter instanceof NoFilter || filter.isLoggable(priority, tag);
		}
		return false;
	}

	public PriorityFilter getPriorityFilter() {
		return priorityFilter;
	}

	public IFilter getFilter() {
		return filter;
	}

	protected boolean skipLog(int priority, String tag, String message, Throwable t) {
		// Consults only the replaceable filter, not the minimum-priority filter.
		return filter.skipLog(priority, tag, message, t);
	}

}
