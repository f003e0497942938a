/*
 * Fetches the last inspection for a tractor or a trailer from the server in the background and
 * hands it to a feedback sink on the UI thread. doInBackground picks the unit to look up and sends
 * the request only when the session is online. It stores the message and a success flag in fields
 * that onPostExecute then reports under COM_PREV_INSP. Every failure path leaves mSuccess false
 * and the message null.
 */
package com.pelrarel.ignition.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.http.collector.SyncLastInspectionMessage;
import com.pelrarel.ignition.http.request.LastInspectionRequest;
import com.pelrarel.ignition.http.response.LastInspectionResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.IgnitionSession;

import java.util.Locale;
import java.util.UUID;

public class RetrieveInspectionWorker extends AsyncTask<Void, Void, Void>
{
	private static final String LOG_TAG = "RetrieveInspectionWorker";
	
	public final static String COM_PREV_INSP = "req_prev_insp";
	
	private final IFeedbackSink mFeedbackSink;
	private final String mBtAddress;
	private final ITrailer mTrailer;
	private final PerformanceTimer mPerformanceTimer;
	private SyncLastInspectionMessage mLastInspectionMessage;
	private boolean mSuccess;
	
	public RetrieveInspectionWorker(IFeedbackSink feedbackSink, String btAddress, ITrailer trailer)
	{
		mFeedbackSink = feedbackSink;
		mBtAddress = btAddress;
		mTrailer = trailer;
		mSuccess = false;
		mPerformanceTimer = new PerformanceTimer();
		mPerformanceTimer.start();
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			// Processing time
			String time = String.format(Locale.US, "doInBackground(): time to initialize %1$.6f seconds",
					mPerformanceTimer.getElapsedTimeAtThisPointFromStart());
			Logger.get().d(LOG_TAG, time);

			Thread.sleep(100);
			
			String type;
			String id = null;
			
			// A Bluetooth address takes precedence: when both an address and a trailer are given,
			// the tractor name for the address is looked up and the trailer is ignored.
			if (StringUtils.hasContent(mBtAddress))
			{
				type = "vehicle";
				id = Fleet.getInstance().getTractorName(mBtAddress); 
			}
			else if (null != mTrailer)
			{
				type = "trailer";
				id = mTrailer.getName();
			}
			else
			{
				// With neither an address nor a trailer, nothing is sent, but onPostExecute still
				// runs and reports failure with no message.
				return null;
			}
			
			boolean offline = IgnitionSession.getInstance().isOffline(true);
			
			// An empty tractor name or an offline session also skips the request, so the result
			// stays a failure.
			if (StringUtils.hasContent(type) && StringUtils.hasContent(id) && !offline)
			{
				LastInspectionResponse lastInspectionResponse;
				LastInspectionRequest lastInspectionRequest;
				
				DeviceSession deviceSession = DeviceSession.getInstance();
				
				lastInspectionRequest = new LastInspectionRequest(type, id, UUID.randomUUID().toString(), 
						deviceSession.getCompanyId(), deviceSession.getDeviceId(), 
						LoginApplication.getInstance().getDriverId(), 
						VehicleApplication.getLinkedVehicleSid());
				lastInspectionResponse = new LastInspectionResponse();
				
				if (lastInspectionRequest.send(lastInspectionResponse))
				{
					// Success needs both a completed send and a response status of 0; any other
					// status is reported as failure.
					if (0 == lastInspectionResponse.getResponseStatus())
					{
						mLastInspectionMessage = lastInspectionResponse.getLastInspectionMessage();
						mSuccess = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including an interrupted sleep, is logged and becomes a failure
			// report instead of ending the task.
			Logger.get().e(LOG_TAG,  "doInBackground(): Exception", e);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);
		
		if(null != mFeedbackSink)
		{
			mFeedbackSink.processFeedback(IFeedbackSink.FT_COM, COM_PREV_INSP, mSuccess, mLastInspectionMessage);
		}
	}
}
