package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.UpdateActivityResult;

/**
 * The UpdateActivityInfoWorker implements an AsyncTask that is used to 
 * send actual activity information to the host via Web Services.
 */
public class UpdateActivityInfoWorker extends AsyncTask<Void, Void, UpdateActivityResult>  {
	
	//Feedback constant.
    public static final String UPDATE_ACTIVITY_FOR_ACTUAL_SID_FEEDBACK = "com.pelrarel.ignition.application.trip.worker.UpdateActivityForActualSIDWorker.UPDATE_ACTIVITY_FOR_ACTUAL_SID_FEEDBACK";

	 /** Reference to the feedback sink. */
     private IFeedbackSink mFeedback;
     
     /** The ID of the Trip to be updated. */
     private String mTripId;
     
     /** The ID of the stop to be updated. */
     private String mStopUUID;
     
     /** Whether the Activity to be updated is a planned one. */
     private boolean mIsPlannedActivity;
     
     /** The ID of the Activity to be updated. */
     private String mActivityId;
     
     /** Whether the default text is sent. */
     private boolean mIsSendDefault;
     
     
     public UpdateActivityInfoWorker(IFeedbackSink feedback, String tripId,  String stopUUID, boolean isPlannedActivity, String activityId, boolean isSendDefaultText){
    	 mFeedback = feedback;
    	 mTripId = tripId;
    	 mStopUUID = stopUUID;
    	 mIsPlannedActivity = isPlannedActivity;
    	 mActivityId = activityId;
    	 mIsSendDefault = isSendDefaultText;
     }
     
     /**
      * Execute the updateRouteActivityInfo call.
      * @see android.os.AsyncTask#doInBackground(Object[]).
      */
     @Override
     protected UpdateActivityResult doInBackground(Void... params) {
    	 TripApplication tripApplication = TripApplication.getInstance();
    	 return tripApplication.updateRouteActivityInfo(LoginApplication.getInstance().getDriverId(), mTripId, mStopUUID, mIsPlannedActivity, mActivityId, mIsSendDefault);
     }
     
     /**
      * Check result of updateRouteActivityInfo call.
      * @see android.os.AsyncTask#onPostExecute(Object).
      */
     @Override
     protected void onPostExecute(UpdateActivityResult response) {
         super.onPostExecute(response);

         if (mFeedback != null) {
             // Response code -1 is treated as success along with isSuccess; the response is passed
             // to the sink either way.
             if (response.getResponseCode() == -1 || response.isSuccess()){
            	 mFeedback.processFeedback(6, UPDATE_ACTIVITY_FOR_ACTUAL_SID_FEEDBACK, true, response);
             } else {
            	 mFeedback.processFeedback(6, UPDATE_ACTIVITY_FOR_ACTUAL_SID_FEEDBACK, false, response);
              }
         }
     }
 }
