package com.pelrarel.ignition.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IOnUpdateMessage;

/**
 * Runs a TalkToObc operation in the background, passing it the IOnUpdateMessage that
 * receives updates for the UI.
 *
 * @param <T> - The result type of the TalkToObc operation
 */
public abstract class TalkToObcWorker<T> extends AsyncTask<Void, String, T>
{
	/**
	 * Subclasses must set mTalkToObc; when it is null the task returns null without doing
	 * anything.
	 */
	private static final String LOG_TAG = "TalkToObcWorker";
	// Output from the worker that is displayed to the users
	public static final String UPDATE_SCREEN_MESSAGE = "com.pelrarel.ignition.application.ota.worker.TalkToObcWorker.UPDATE_SCREEN_MESSAGE";

	protected TalkToObc<T> mTalkToObc = null;
	/**
	 * May stay null, in which case the operation runs without UI updates.
	 */
	protected IOnUpdateMessage mOnUpdateMessage = null;

	/**
	 * @inheritDoc
	 */
	@Override
	protected T doInBackground(Void... unused)
	{
		if (mTalkToObc != null)
		{
			return mTalkToObc.doOperation(mOnUpdateMessage);
		}
		else
		{
			return null;
		}
	}
}
