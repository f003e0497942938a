/*
 * Searches the server for trailers that match a name in the background and hands the outcome to a
 * feedback sink on the UI thread under COM_TRAILERS. doInBackground returns the success flag,
 * which AsyncTask passes to onPostExecute. The retrieved trailers travel separately, in a field
 * set on the background thread.
 */
package com.pelrarel.ignition.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.RetrievedTrailers;
import com.pelrarel.ignition.http.request.TrailersRequest;
import com.pelrarel.ignition.http.response.TrailersResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.Locale;
import java.util.UUID;

public class RetrieveTrailersWorker extends AsyncTask<Void, Void, Boolean>
{
	private static final String LOG_TAG = "RetrieveTrailersWorker";
	
	public final static String COM_TRAILERS = "req_trailers";
	
	private final IFeedbackSink mFeedbackSink;
	/**
	 * Stays null if an exception is thrown before the response is wrapped, so the sink can receive
	 * null.
	 */
	private RetrievedTrailers mTrailers;
	private final String mName;
	private final PerformanceTimer mPerformanceTimer;
	
	public RetrieveTrailersWorker(IFeedbackSink iInspectVehicle, String name)
	{
		mFeedbackSink = iInspectVehicle;
		mName = name;
		mPerformanceTimer = new PerformanceTimer();
		mPerformanceTimer.start();
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		// Processing time
		String time = String.format(Locale.US, "doInBackground(): time to initialize %1$.6f seconds",
				mPerformanceTimer.getElapsedTimeAtThisPointFromStart());
		Logger.get().d(LOG_TAG, time);

		boolean success = false;
		try
		{
			Thread.sleep(100);
			
			DeviceSession deviceSession = DeviceSession.getInstance();
			TrailersRequest trailersRequest = new TrailersRequest(mName,
					UUID.randomUUID().toString(), 
					deviceSession.getCompanyId(), 
					deviceSession.getDeviceId(), 
					LoginApplication.getInstance().getDriverId(), 
					VehicleApplication.getLinkedVehicleSid());
			
			TrailersResponse trailersResponse = new TrailersResponse();
			boolean sent = trailersRequest.send(trailersResponse);
			
			// The response is wrapped whether or not the send worked, so even a failed request
			// gives the sink the search status, the list and the response status that the response
			// holds.
			mTrailers = new RetrievedTrailers(trailersResponse.getSearchStatus(), 
					trailersResponse.getTrailerInfoList(), 
					trailersResponse.getResponseStatus());
			
			// For example, a completed send with status 2 still returns false, while mTrailers
			// carries status 2 for the sink to inspect.
			if (sent && 0 == trailersResponse.getResponseStatus())
			{
				success = true;
			}
		}
		catch (Exception e)
		{
			Logger.get().e(LOG_TAG,  "doInBackground(): Exception", e);
		}
		
		return success;
	}

	@Override
	protected void onPostExecute(Boolean aBoolean)
	{
		super.onPostExecute(aBoolean);
		
		if(null != mFeedbackSink)
		{
			mFeedbackSink.processFeedback(IFeedbackSink.FT_COM, COM_TRAILERS, aBoolean, mTrailers);
		}
	}	
}
