package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.http.response.RetrieveSpecifiedCustomActivitiesResponse;

import java.util.List;

/**
 * The RetrieveSpecifiedCustomActivitiesWorker implements an AsyncTask that is used to 
 * retrieve custom activities from the host via web services.
 */

public class RetrieveSpecifiedCustomActivitiesWorker extends AsyncTask<Void, Void, RetrieveSpecifiedCustomActivitiesResponse> {

    /** Feedback constants. */
    public static final String FEEDBACK_RETRIEVE_SPECIFIED_CUSTOM_ACTIVITIES = "com.pelrarel.ignition.application.trip.worker.RetrieveSpecifiedCustomActivitiesWorker.FEEDBACK_RETRIEVE_SPECIFIED_CUSTOM_ACTIVITIES";
    
    /** The driver ID. */
    private String mDriverID;
    
    /** The SIDs of the custom activities. */
    private List<Long> mCustomActivitySIDs;
        
    /** Reference to the feedback sink. */
    private IFeedbackSink mFeedback;
    
    /**
     * Constructor.
     * @param driverID The ID of the logged-in driver.
     * @param customActivitySID The SIDs of the custom activities.
     * @param feedback The feedback sink.
     */
    public RetrieveSpecifiedCustomActivitiesWorker(String driverID, 
                                                   List<Long> customActivitySID,
                                                   IFeedbackSink feedback){
        mDriverID = driverID;
        mCustomActivitySIDs = customActivitySID;
        mFeedback = feedback;
    }

    /**
     * Execute the retrieve specified custom activities call.
     * @see android.os.AsyncTask#doInBackground(Object[]).
     */
    @Override
    protected RetrieveSpecifiedCustomActivitiesResponse doInBackground(Void... params) {
        
        // Makes up to 3 attempts and stops at the first status 0; after three failures the last
        // failed response is returned.
        RetrieveSpecifiedCustomActivitiesResponse response = null;
        
        // Try up to three times until the host responds successfully.
        for(int count = 0; count < 3; count++){
            response = TripApplication.getInstance().sendRetrieveSpecifiedCustomActivitiesRequest(mDriverID, mCustomActivitySIDs);
            // The response is dereferenced without a null check, so the request call must not
            // return null.
            if(response.getResponseStatus() == 0){
                break;
            }
        }
        
        return response;
    }

    /**
     * Check result of retrieve custom activities call.
     * @see android.os.AsyncTask#onPostExecute(Object).
     */
    @Override
    protected void onPostExecute(RetrieveSpecifiedCustomActivitiesResponse response) {
        // Custom activities are saved only on status 0, but feedback is always sent with success
        // true, so callers must check the response status themselves.
        if (response.getResponseStatus() == 0) {
            List<CustomActivity> activities = response.getCustomActivities();
            TripDatabaseHelper.getInstance().saveCustomActivities(activities);
        }
    
        if (mFeedback != null) {
            mFeedback.processFeedback(6, FEEDBACK_RETRIEVE_SPECIFIED_CUSTOM_ACTIVITIES, true, response);
        }
    }
}
