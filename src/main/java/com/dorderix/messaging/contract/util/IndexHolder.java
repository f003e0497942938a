/*
 * A mutable, serializable int counter that starts at zero by default; holders can be passed by
 * reference so several callers share one running count.
 */
package com.dorderix.messaging.contract.util;

import java.io.Serializable;

public final class IndexHolder implements Serializable {
	private static final long serialVersionUID = 7189037525608975365L;
	private int mIndex;

	public IndexHolder() {
		this(0);
	}

	public IndexHolder(final int index) {
		mIndex = index;
	}

	public int value() {
		return mIndex;
	}

	public void increase() {
		++mIndex;
	}

	public void add(final int index) {
		mIndex += index;
	}
}
