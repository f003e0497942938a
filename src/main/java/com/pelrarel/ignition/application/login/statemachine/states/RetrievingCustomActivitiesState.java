/*
 * Logic state in the login flow that downloads the driver's custom activities and reconciles them
 * with the local trip database, then moves on to route retrieval. The download runs only when
 * Miles Ahead integration is off, the driver is online and the trip app is enabled. Otherwise
 * route retrieval is skipped too, and the flow goes straight to the special driving conditions
 * check. saveRetrievedCustomActivities() physically replaces activities the server still sends and
 * hands stored ones it no longer sends to TripManager for logical deletion.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.RetrieveCustomActivitiesResponse;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class RetrievingCustomActivitiesState extends LogicState<LoginStateMachine> {

    private static final String LOG_TAG = RetrievingCustomActivitiesState.class.getSimpleName();

    public RetrievingCustomActivitiesState(LoginStateMachine stateMachine, int stateId) {
        super(stateMachine, stateId, "Retrieving custom activities if enabled");
    }

    @Override
    public TransitionData process() {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // Check current mode... if Miles Ahead or offline... Move on to special driving conditions
        if (!IgnitionGlobals.isMilesAheadIntegrationEnabled() && !IgnitionSession.getInstance().isOffline(cachedValues.isPrimaryDriver()) && Config.getInstance().getSettingModule().isTripAppEnabled()) {
            Container.getInstance().resolve(IPubSub.class).post(new IntegratedWorkflowFeedback(IgnitionApp.getStringByResId(R.string.trip_retrieve_custom_activities_content)));
            RetrieveCustomActivitiesResponse response = TripApplication.getInstance().sendRetrieveCustomActivitiesRequest(cachedValues.getDriver().getId());
            // Only status 0 saves the list. Any other status still moves on to RetrieveRoutes, so
            // a failed download does not stop login and leaves the stored activities as they were.
            if (response.getResponseStatus() == 0) {
                saveRetrievedCustomActivities(response.getCustomActivities());
            }
            return new TransitionData<>(new LoginTransitionEvent.RetrieveRoutes());
        }
        Logger.get().i(LOG_TAG, "Skipping activity and route retrieval - not enabled for current configuration");
        return new TransitionData<>(new LoginTransitionEvent.CheckForSpecialDrivingConditions());
    }

    /**
     * Worked example: stored SIDs {1,2,3} and received {2,4}. SID 2 moves to updatedSids and is
     * deleted, then 2 and 4 are saved. SIDs 1 and 3 stay in existingSids and are deleted logically
     * through TripManager.
     */
    private void saveRetrievedCustomActivities(List<CustomActivity> pCustomActivity) {
        TripDatabaseHelper databaseHelper = TripDatabaseHelper.getInstance();
        if (pCustomActivity != null && !pCustomActivity.isEmpty()) {
            List<Long> existingSids = databaseHelper.getAllCustomActivitySIDs();
            List<Long> updatedSids = new ArrayList<>();
            for (CustomActivity activity : pCustomActivity) {
                if (existingSids.contains(activity.getCustomActivitySID())) {
                    existingSids.remove(activity.getCustomActivitySID());
                    updatedSids.add(activity.getCustomActivitySID());
                }
            }
            // Received activities that already exist are deleted before the save, so saving the
            // full list does not leave two rows for one SID.
            databaseHelper.deleteCustomActivitiesBySIDs(updatedSids);
            databaseHelper.saveCustomActivities(pCustomActivity);

            TripManager.getInstance().deleteCustomActivitiesLogicallyBySIDs(existingSids);
        } else {
            // A null or empty list from the server removes every stored custom activity outright,
            // with no logical deletion.
            databaseHelper.deleteAllCustomActivities();
        }
    }
}
