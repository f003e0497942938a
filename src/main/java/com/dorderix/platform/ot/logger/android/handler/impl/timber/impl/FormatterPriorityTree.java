/*
 * Extends the priority-gated Timber tree so that each message goes through a replaceable formatter
 * before the parent's output step. The formatter defaults to the LogCat-style one, and
 * withFormatter swaps it and returns the tree for chaining.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.timber.impl;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.IFormatter;
import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.formatters.LogCatTimberFormatter;

public class FormatterPriorityTree extends PriorityTree {

	private IFormatter formatter;

	public FormatterPriorityTree(int minPriority) {
		super(minPriority);
		// The default comes from an overridable method, so a subclass can change it by overriding
		// getDefaultFormatter, which runs during construction.
		formatter = getDefaultFormatter();
	}

	public FormatterPriorityTree withFormatter(IFormatter formatter) {
		this.formatter = formatter;
		return this;
	}

	protected String format(int prio, String tag, String message) {
		return formatter.format(prio, tag, message);
	}

	protected IFormatter getDefaultFormatter() { return LogCatTimberFormatter.INSTANCE; }

	@Override
	protected void log(int prio, String tag, String message, Throwable t) {
		// Only the message is rewritten; priority, tag and throwable pass through unchanged.
		super.log(prio, tag, format(prio, tag, message), t);
	}
}
