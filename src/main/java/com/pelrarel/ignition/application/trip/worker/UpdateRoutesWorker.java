package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.RouteSIDStatus;
import com.pelrarel.ignition.http.response.UpdateRoutesStatusResponse;

import java.util.List;

/**
 * The UpdateRoutesWorker implements an AsyncTask that is used to send the 
 *  status of a list of routes and their respective corresponding trip SIDs (Serial Numbers) to the host via web services.
 */

public class UpdateRoutesWorker extends AsyncTask<Void, Void, UpdateRoutesStatusResponse>  {
    
	//Feedback constant.
    public static final String FEEDBACK_UPDATE_ROUTES_STATUS = "com.pelrarel.ignition.application.trip.worker.UpdateRoutesStatusWorker.FEEDBACK_UPDATE_ROUTES_STATUS";
    
    /** The driver ID. */
    private String mDriverID;
    
    /** Reference to the feedback sink. */
    private IFeedbackSink mFeedback;
    
    /** Serial Numbers for the trips */
    private long mRelaySerialNumber;
    
    /** Statuses to send to the host for each route */
    List<RouteSIDStatus> mRouteSIDStatusList;
	
	/**
     * Constructor.
     * @param driverID The ID of the logged-in driver.
     * @param feedback The feedback sink.
     */
    public UpdateRoutesWorker(String driverID, long relaySerialNumber, List<RouteSIDStatus> routeStatusList, IFeedbackSink feedback){
    	mDriverID = driverID;
    	mRelaySerialNumber = relaySerialNumber;
    	mRouteSIDStatusList = routeStatusList;
        mFeedback = feedback;
    }
	
    /**
     * Execute the updateRoutesStatus call.
     * @see android.os.AsyncTask#doInBackground(Object[]).
     */
    @Override
    protected UpdateRoutesStatusResponse doInBackground(Void... params) {
    	TripApplication tripApp = TripApplication.getInstance();
        return tripApp.sendUpdateRoutesStatusRequest(mDriverID, mRelaySerialNumber, mRouteSIDStatusList);
    }
    
    /**
     * Check result of updateRoutesStatus call.
     * @see android.os.AsyncTask#onPostExecute(Object).
     */
    @Override
    protected void onPostExecute(UpdateRoutesStatusResponse response) {
        
        // The response is dereferenced without a null check, so the request must return a non-null
        // response.
        if(response.getResponseStatus() == 0){
        	if (mFeedback != null) { 				
		        mFeedback.processFeedback(6, FEEDBACK_UPDATE_ROUTES_STATUS, true, response);
			}
        } else if(response.getResponseStatus() == -2) {
           	if (mFeedback != null) {
        		mFeedback.processFeedback(6, FEEDBACK_UPDATE_ROUTES_STATUS, false, -2);
            }
        } else {
           	if (mFeedback != null) {
           		mFeedback.processFeedback(6, FEEDBACK_UPDATE_ROUTES_STATUS, false, response.getResponseStatus());
            }
        }
    }
}
