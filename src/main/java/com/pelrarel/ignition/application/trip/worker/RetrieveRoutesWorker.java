package com.pelrarel.ignition.application.trip.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.http.response.RetrieveRoutesResponse;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The RetrieveRoutesWorker implements an AsyncTask that is used to retrieve 
 * the most up-to-date route information from the host via web services.
 */

public class RetrieveRoutesWorker extends AsyncTask<Void, Void, RetrieveRoutesResponse> {

    /** Feedback constants. */
    public static final String FEEDBACK_RETRIEVE_ROUTES = "com.pelrarel.ignition.application.trip.worker.RetrieveRoutesWorker.FEEDBACK_RETRIEVE_ROUTES";

    /** Log tag */
    private static final String LOG_TAG = "RetrieveRoutesWorker";

    /** The driver ID. */
    private String mDriverID;

    /** The vehicle ID. */
    private String mVehicleId;

    /** Reference to the feedback sink. */
    private IFeedbackSink mFeedback;

    /** Boolean used to determine if the task was executed successfully. */
    private boolean mSuccess;

    /** Performance timer. */
    private final PerformanceTimer mPerformanceTimer;

    /**
     * Constructor.
     * @param driverID The ID of the logged-in driver.
     * @param vehicleId the ID of vehicle.
     * @param feedback The feedback sink.
     */
    public RetrieveRoutesWorker(String driverID, String vehicleId, IFeedbackSink feedback){
        mDriverID = driverID;
        mVehicleId = vehicleId;
        mFeedback = feedback;
        mSuccess = false;

        // Create and start performance timer.
        mPerformanceTimer = new PerformanceTimer();
        // The timer starts at construction, so the logged initialization time covers the delay
        // between creating the worker and running it.
        mPerformanceTimer.start();
    }

    /** 
     * When an AsyncTask is executed, the task goes through 4 steps.
     * 1. onPreExecute()  invoked on the UI thread before the task is executed.
     * 2. doInBackground(Params...)  invoked on the backgound thread immediately after onPreExecute() finishes executing.
     * 3. onProgressUpdate(Progress...)  invoked on the UI thread after a call to publishProgress.
     * 4. onPostExecute(Result)  invoked on the UI thread after the background computation finishes.
     * 
     * The clean up from previous executed Routes workers waits for a successful retrieval, in
     * onPostExecute, so a failed one keeps the stored routes.
     *
     * @see android.os.AsyncTask#onPreExecute
     */
    @Override
    protected void onPreExecute() {
    };

    /**
     * Execute the retrieve routes call.
     * @see android.os.AsyncTask#doInBackground(Object[]).
     */
    @Override
    protected RetrieveRoutesResponse doInBackground(Void...params) {
        RetrieveRoutesResponse retrieveRoutesResponse = null;
        try
        {
            String initTime = String.format(Locale.US, "doInBackground(): time to initialize %1$.6f seconds", mPerformanceTimer.getElapsedTimeAtThisPointFromStart());
            ILog log = Logger.get();
            log.d(LOG_TAG, initTime);
            // Pauses the background thread for 100 ms before the offline check and the request.
            Thread.sleep(100);
            final Driver driver = LoginApplication.getInstance().getDriverById(mDriverID);
            // An offline session returns null without contacting the host, and mSuccess stays
            // false, so the feedback reports failure with a null response.
            if (IgnitionSession.getInstance().isOffline(driver.isPrimaryDriver()))
            {
                return retrieveRoutesResponse;
            }

            Logger.get().d(LOG_TAG, "doInBackground(): sending retrieve routes request");

            TripApplication tripApp = TripApplication.getInstance();
            // call for all routes of vehicle or selected driver
            retrieveRoutesResponse = tripApp.sendRetrieveRoutesRequest(mDriverID, mVehicleId);
            // A null response or any non-zero status leaves mSuccess false and returns null, so
            // onPostExecute receives no response to inspect.
            if(retrieveRoutesResponse == null || retrieveRoutesResponse.getResponseStatus() != 0){
                return null;
            }
            // If successful, retrieve all the activities for the routes.
            tripApp.retrieveCustomActivitiesForRoutes(mDriverID, retrieveRoutesResponse.getRoutes());
            // mSuccess is set only after custom activities are fetched; if that fetch throws, the
            // catch returns null with mSuccess still false.
            mSuccess = true;
            return retrieveRoutesResponse;
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "doInBackground(): Exception", ex);
        }

        return null;
    }

    /**
     * Check result of retrieve routes call.
     * @see android.os.AsyncTask#onPostExecute(Object).
     */
    @Override
    protected void onPostExecute(RetrieveRoutesResponse response) {
        // Stored routes are replaced and unplanned-stop status is set only when mSuccess is true,
        // and this runs on the UI thread.
        super.onPostExecute(response);

        // If successful, overwrite existing routes with new routes.
        if(mSuccess) {
            // Stored planned and inactive routes are purged only for a driver-level request with no
            // vehicle ID, and only once the host has answered; vehicle requests keep local routes.
            if(StringUtils.isEmpty(mVehicleId)) {
                deletePlannedAndInActiveRoutes();
            }
            cleanUpExistingRoutes(response.getRoutes());
            TripManager.getInstance().setRoutesUnplannedStopsStatus(response.getRoutes());
            Logger.get().d(LOG_TAG, "onPostExecute(): successfully retrieved routes");
        }

        if (mFeedback != null) {
            // Feedback carries the response object on both success and failure; on failure it is
            // null.
            mFeedback.processFeedback(6, FEEDBACK_RETRIEVE_ROUTES, mSuccess, response);
        }
    }

    /**
     * Delete existing routes before replacing with the newly received list of routes.
     * @param trips The trip items to be deleted from the database
     */
    private void cleanUpExistingRoutes(List<ITripDetail> trips) {

        // For each route, do some clean up of existing activities.
        if(trips != null && trips.size() > 0) {
            // Collects the IDs of the received routes so their stored copies are deleted before
            // the new data is used.
            List<String> tripIDs = new ArrayList<String>();
            for (ITripDetail trip : trips){
                tripIDs.add(trip.getID());
            }
			
            TripDatabaseHelper.getInstance().delete(tripIDs); 
        }
    }
    /**
     * Delete existing planned and inactive trips before replacing with the newly received list of routes.
     */
    private void deletePlannedAndInActiveRoutes() {

        TripDatabaseHelper dbHelper = TripDatabaseHelper.getInstance();
        List<ITripDetail> tripList = dbHelper.getRoutesByDriverId(mDriverID);

        // An empty list returns early and skips a delete call with no IDs.
        if (tripList.isEmpty()) {
            return;
        }

        List<String> _toBeDeletedTripIdList = new ArrayList<String>();
        for (ITripDetail trip : tripList)
        {
            // case 1: planned trips
            if (trip.isPlannedTrip()) {
                _toBeDeletedTripIdList.add(trip.getID());
                // case 2: inactive trips
            } else if (!trip.isActive()) {
                _toBeDeletedTripIdList.add(trip.getID());
            }
        }
        dbHelper.delete(_toBeDeletedTripIdList);
    }
}
