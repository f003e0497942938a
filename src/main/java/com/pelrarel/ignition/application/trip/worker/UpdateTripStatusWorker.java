package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.http.response.HttpResponse;

/**
 * The UpdateTripStatusWorker implements an AsyncTask that is used to send the 
 * trip status information of the asset to the host via web services.
 */
public class UpdateTripStatusWorker extends AsyncTask<Void, Void, HttpResponse>  {
    
    /** Feedback constants. */
    public static final String UPDATE_TRIP_STATUS_QUEUED_FEEDBACK      = "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_QUEUED_FEEDBACK";
    public static final String UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK = "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK";
    public static final String UPDATE_TRIP_STATUS_COMPLETE_FEEDBACK    = "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_COMPLETE_FEEDBACK";
    public static final String UPDATE_TRIP_STATUS_SUSPEND_FEEDBACK     = "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_SUSPEND_FEEDBACK";
    public static final String UPDATE_TRIP_STATUS_REJECT_FEEDBACK      = "UpdateTripStatusWorker.UPDATE_TRIP_STATUS_REJECT_FEEDBACK";
    
    /** Trip SID (serial number). */
    private long mTripSid;
    
    /** The new asset trip status to be updated to the host. */
    private byte mTripStatus;
    
    /** Flag is Planned Trip */
    private boolean mIsPlannedTrip;
    
    /** Original trip status */
    private byte mOriginalTripStatus;
    
    /** Reference to the feedback sink. */
    private final IFeedbackSink mFeedback;
    
    /** The HostTripStatus to manage the commands. */
    private final HostTripStatus mHostTripStatus = new HostTripStatus();
    
    /**
     * Constructor.
     * @param tripSid Trip SID.
     * @param tripStatus trip status to be set to the host.
     * @param plannedTrip flag is planned trip 
     * @param originalTripStatus  original trip status 
     * @param feedback The feedback sink.
     */
    public UpdateTripStatusWorker(long tripSid, 
                                  byte tripStatus, 
                                  boolean plannedTrip, 
                                  byte originalTripStatus,
                                  IFeedbackSink feedback){
        mTripSid = tripSid;
        mTripStatus = tripStatus;
        mFeedback = feedback;
        mIsPlannedTrip = plannedTrip;
        mOriginalTripStatus = originalTripStatus;
    }

    /**
     * Execute the update asset status call.
     * @see android.os.AsyncTask#doInBackground(Object[]).
     */
    @Override
    protected HttpResponse doInBackground(Void... params) {
        // The HTTP call runs in HostTripStatus.update on the background thread; the response is
        // read back from it afterwards.
        mHostTripStatus.update(mTripSid, mTripStatus, mIsPlannedTrip, mOriginalTripStatus);
        return mHostTripStatus.getHttpResponse();
    }
    
    /**
     * Check result of update asset status call.
     * @see android.os.AsyncTask#onPostExecute(Object).
     */
    @Override
    protected void onPostExecute(HttpResponse response) {
        // Send the task feedback matching the requested trip status.
        if(mTripStatus == 2) {
            mFeedback.processFeedback(6, UPDATE_TRIP_STATUS_QUEUED_FEEDBACK, true, response);
        } else if (mTripStatus == 3) {
            mFeedback.processFeedback(6, UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK, true, response);
        } else if (mTripStatus == 6) {
            mFeedback.processFeedback(6, UPDATE_TRIP_STATUS_COMPLETE_FEEDBACK, true, response);
        } else if (mTripStatus == 5) {
            mFeedback.processFeedback(6, UPDATE_TRIP_STATUS_SUSPEND_FEEDBACK, true, response);
        } else if (mTripStatus == 4) {
            mFeedback.processFeedback(6, UPDATE_TRIP_STATUS_REJECT_FEEDBACK, true, response);
        }
    }
}
