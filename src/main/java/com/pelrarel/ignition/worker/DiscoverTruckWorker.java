/*
 * Wraps a non-demo DiscoverTruck in an AsyncTask: the scan runs in doInBackground, and the
 * feedback sink is told on the UI thread when it ends.
 */
package com.pelrarel.ignition.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;

/**
 * The DiscoverTruckWorker scans for vehicles.
 */
public class DiscoverTruckWorker extends AsyncTask<Boolean, Void, Void>
{
	private static final String LOG_TAG = "DiscoverTruckWorker";

	public static final String COM_DISCOVER_TRUCK = "com.pelrarel.ignition.Worker.discoverTruck";
	public static final String COM_SCAN_TRUCK_DEMO = "com.pelrarel.ignition.Worker.discoverTruckDemo";
	
	private final DiscoverTruck mDiscoverTruck;	
	private final IFeedbackSink mFeedback;
	
	public DiscoverTruckWorker(IFeedbackSink feedback)
	{
		mFeedback = feedback;
		mDiscoverTruck = new DiscoverTruck(false);
	}

	@Override
	protected Void doInBackground(Boolean... params)
	{
		// No update listener is passed, and the Boolean params are ignored.
		mDiscoverTruck.doOperation(null);
		return null;
	}

	@Override
	public void onCancelled()
	{
		// Runs after the task is cancelled and stops a discovery still in progress; AsyncTask then
		// skips onPostExecute, so the sink gets no completion report.
		mDiscoverTruck.cancel();
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		if (mDiscoverTruck.isDemo() == false)
		{
			mFeedback.processFeedback(IFeedbackSink.FT_COM, COM_DISCOVER_TRUCK, true, null);
		}
		else
		{
			mFeedback.processFeedback(IFeedbackSink.FT_COM, COM_SCAN_TRUCK_DEMO, true, null);
		}
	}
}
