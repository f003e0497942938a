package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.http.response.RetrieveTripDetailByRouteIdResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The RetrieveTripByRouteIdFromHostWorker implements an AsyncTask that is used to 
 * retrieve individual,would be added route information from the host via web services.
 */


public class RetrieveTripByRouteIdFromHostWorker extends AsyncTask<Void, Void, RetrieveTripDetailByRouteIdResponse>  {
    
    //Feedback constant.
    public static final String RETRIEVE_TRIP_BY_ROUTEID_FEEDBACK = "com.pelrarel.ignition.application.trip.worker.RetrieveTripByRouteIdFromHostWorker";
	
	/** Reference to the feedback sink. */
    private IFeedbackSink mFeedback;
    
    // Route ID
    private String mRouteId;
    // Trip ID
    private String mTripId;
    // Driver ID
    private String mDriverId;
    // Login Application Instance
    private LoginApplication mLoginApp;
    
    /**
     * Constructor.
     * @param feedback The feedback sink.
     * @param routeId, The route Id for the retrieved trip
     * @param tripId, The trip Id for the retrieved trip
     */
    public RetrieveTripByRouteIdFromHostWorker(IFeedbackSink feedback, String routeId, String tripId){
    	mRouteId = routeId;
    	mTripId = tripId;
    	mFeedback = feedback;
    	// 65792 is the application ID used to look up the login application; if it is absent,
    	// mDriverId stays null and the request is sent without a driver ID.
    	mLoginApp = (LoginApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN));
    	if(mLoginApp != null)
    		mDriverId = mLoginApp.getDriverId();
    }
    
    /**
     * Execute the retrieval of Trip by route Id based on input params.
     * @see android.os.AsyncTask#doInBackground(Object[]).
     */
    @Override
    protected RetrieveTripDetailByRouteIdResponse doInBackground(Void... params) {
    	
    	TripApplication tripApp = TripApplication.getInstance();
    	RetrieveTripDetailByRouteIdResponse retrieveTripDetailByRouteIdResponse = tripApp.retrieveTripByRouteIdFromHost(mDriverId, mRouteId, mTripId);
        // Failed or null responses are returned unchanged, so onPostExecute can tell "no response"
        // (-2) apart from a host error status.
        if(retrieveTripDetailByRouteIdResponse == null || retrieveTripDetailByRouteIdResponse.getResponseStatus() != 0){
            return retrieveTripDetailByRouteIdResponse;
        }
        
    	List<ITripDetail> newTrip = new ArrayList<ITripDetail>();
        // The single trip is wrapped in a list because the custom-activity and unplanned-stop
        // helpers take route lists.
        newTrip.add(retrieveTripDetailByRouteIdResponse.getTripDetail());
        tripApp.retrieveCustomActivitiesForRoutes(mDriverId, newTrip);
        // reset sequence of routeStop (including plannedActivity/customActivity/autoArrivalCustomActivity)
        tripApp.resetRouteStopsSequence(retrieveTripDetailByRouteIdResponse.getTripDetail());
        TripManager.getInstance().setRoutesUnplannedStopsStatus(newTrip);
        // Caching the ITripDetail Object
    	saveTripToLocalDB(retrieveTripDetailByRouteIdResponse.getTripDetail());
    	return retrieveTripDetailByRouteIdResponse;
    }

    /**
     * Check result of Trip by Route Id Http call.
     * @see android.os.AsyncTask#onPostExecute(Object).
     */
    @Override
    protected void onPostExecute(RetrieveTripDetailByRouteIdResponse retrieveTripDetailByRouteIdResponse) {

        boolean success = false;
        
        // Without a feedback sink, nothing is reported, but the trip has already been saved by
        // doInBackground.
        if (mFeedback == null) {
            return;
        }

        int responseCode;
        if (retrieveTripDetailByRouteIdResponse == null) {
            responseCode = -2;
            mFeedback.processFeedback(6, RETRIEVE_TRIP_BY_ROUTEID_FEEDBACK, success, responseCode);
        } else if (retrieveTripDetailByRouteIdResponse.getResponseStatus() == 0) {
            // On success the feedback carries the trip detail, not the whole response.
            mFeedback.processFeedback(6, RETRIEVE_TRIP_BY_ROUTEID_FEEDBACK, true, retrieveTripDetailByRouteIdResponse.getTripDetail());
    	}
    	else {
            mFeedback.processFeedback(6, RETRIEVE_TRIP_BY_ROUTEID_FEEDBACK, success, retrieveTripDetailByRouteIdResponse.getResponseStatus());
        }
    }
    
    /**
     * Add the newly received route from the server to the local database.
     * @param newTrip The trip detail object to save to the database.
     */
    private void saveTripToLocalDB(TripDetail newTrip){
    	List<String> tripIDs = new ArrayList<String>();
		tripIDs.add(newTrip.getID());
    	TripDatabaseHelper dbHelper = TripDatabaseHelper.getInstance();
		// Deleting by ID first makes the save replace any existing copy of the trip.
		dbHelper.delete(tripIDs);
        newTrip.setDriverId(mDriverId);
        // mLoginApp is checked for null here, as in the constructor.
        if(mLoginApp != null)
            newTrip.setDriverName(mLoginApp.getDriverName());

        dbHelper.save(newTrip);
    }
	
}
