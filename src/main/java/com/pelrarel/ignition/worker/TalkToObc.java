/*
 * Base for a blocking exchange with the OBC, built as a template method. doOperation calls the
 * preparation hook and runs the subclass's talkToObc only when preparation returns true. The after
 * hook always runs in a finally block. Exceptions from preparation or from talkToObc are logged
 * and become a null result.
 */
package com.pelrarel.ignition.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;

import java.util.Locale;

public abstract class TalkToObc<T>
{
	private static final String LOG_TAG = "TalkToObc";
	private static final int MAX_WAIT_TIME = 1;
	
	private PerformanceTimer mPerformanceTimer = null;

	public TalkToObc()
	{
	}
	public T doOperation(IOnUpdateMessage onUpdate)
	{
		// Stays null when preparation returns false or when either step throws.
		T result = null; // Assume false
		if (mPerformanceTimer != null)
		{
			// Processing time
			String time = String.format(Locale.US, "doOperation(): time to initialize %1$.6f seconds",
										mPerformanceTimer.getElapsedTimeAtThisPointFromStart());
			Logger.get().d(LOG_TAG, time);
			// Start time
			mPerformanceTimer.start();
		}
		try
		{
			// Returns false if fails
			if (preparedTalkToObc(onUpdate))
			{
				result = talkToObc(onUpdate);
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG,  "doOperation(): Exception", e);
		}
		finally
		{
			afterTalkToObc(onUpdate);
		}
		if (mPerformanceTimer != null)
		{
			// Processing time
			String time = String.format(Locale.US, "doOperation(): Total processing time %1$.6f seconds",
										mPerformanceTimer.getElapsedTimeAtThisPointFromStart());
			Logger.get().d(LOG_TAG, time);
		}

		// Return result
		Logger.get().v(LOG_TAG, String.format(Locale.US, "doOperation(): end - returning %1$b", result));
		return result;
	}
	
	/**
	 * By default, pauses Bluetooth, waits one second and always allows the talk; a subclass may
	 * override this to refuse it.
	 */
	protected boolean preparedTalkToObc(IOnUpdateMessage onUpdate)
	{
		// Pause bluetooth to ensure updates are allowed to complete
		IgnitionGlobals.pauseBluetooth(0, 180);
		GenUtils.pause(1000);

		return true;
	}
	
	protected abstract T talkToObc(IOnUpdateMessage onUpdate);

	protected void afterTalkToObc(IOnUpdateMessage onUpdate)
	{
		IgnitionGlobals.downloadAllDataNow();
	}

}
