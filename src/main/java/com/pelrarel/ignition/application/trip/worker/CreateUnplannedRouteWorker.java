/*
 * Sends a create-unplanned-route request for one route ID on a background thread, then reports the
 * outcome to the feedback sink on the UI thread. doInBackground returns whatever TripApplication
 * gives back, and onPostExecute turns it into exactly one feedback call, always under channel 6
 * and the same key.
 */
package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.http.response.CreateUnplannedRouteResponse;

public class CreateUnplannedRouteWorker extends AsyncTask<Void, Void, CreateUnplannedRouteResponse>  {

    //Feedback constant.
    public static final String CREATE_UNPLANNED_TRIP_FEEDBACK = "com.pelrarel.ignition.application.trip.worker.CREATE_UNPLANNED_TRIP_FEEDBACK";

    /** RouteId */
    private String mRouteId;

    /** Reference to the feedback sink. */
    private IFeedbackSink mFeedback;

    public CreateUnplannedRouteWorker(String routeId, IFeedbackSink feedback) {
        mRouteId = routeId;
        mFeedback = feedback;
    }

    @Override
    protected CreateUnplannedRouteResponse doInBackground(Void... params) {
        TripApplication tripApp = TripApplication.getInstance();
        return tripApp.sendCreatUnplannedRouteRequest(mRouteId);
    }

    @Override
    protected void onPostExecute(CreateUnplannedRouteResponse response) {
        // A null response is reported as a failure with code -2. Status 0 passes the whole
        // response as success. Any other status is a failure whose payload is that status, so a
        // status of 3 gives processFeedback(6, key, false, 3).
        if(response == null) {
            mFeedback.processFeedback(6, CREATE_UNPLANNED_TRIP_FEEDBACK, false, -2);
        } else if (response.getResponseStatus() == 0) {
            mFeedback.processFeedback(6, CREATE_UNPLANNED_TRIP_FEEDBACK, true, response);
        } else {
            mFeedback.processFeedback(6, CREATE_UNPLANNED_TRIP_FEEDBACK, false, response.getResponseStatus());
        }
    }

}
