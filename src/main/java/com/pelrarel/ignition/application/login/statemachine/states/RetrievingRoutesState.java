/*
 * Login workflow step that requests the cached driver's routes for the cached vehicle name and
 * turns the result into the next login event. It logs how long the HTTP exchange and the
 * processing take. When the request was sent and returned status 0, a non-primary driver without
 * multiple-trip permission is sent to the special driving conditions check if there is an active
 * trip or a queued trip that is not suspended. Every other successful case gets Success. An unsent
 * request, a non-zero status or any exception ends in SynchronizationFailure. getStepInfo()
 * describes the activity that shows route retrieval, passing the driver id.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.logger.contract.ILog;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.request.RetrieveRoutesRequest;
import com.pelrarel.ignition.http.response.RetrieveRoutesResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class RetrievingRoutesState extends WorkflowStepState<LoginStateMachine> {

    private static final String LOG_TAG = RetrievingRoutesState.class.getSimpleName();

    public RetrievingRoutesState(LoginStateMachine stateMachine, int stateId) {
        super(stateMachine, stateId, "Retrieving routes");
    }

    @Override
    public TransitionData process() {
        // Progress feedback is posted on the pub/sub bus before the blocking request, so the
        // workflow UI can show what is happening.
        Container.getInstance().resolve(IPubSub.class).post(new IntegratedWorkflowFeedback(IgnitionApp.getStringByResId(R.string.trip_retrieve_route_content)));

        final String driverId = getStateMachine().getCachedValues().getDriver().getId();
        String vehicleName = getStateMachine().getCachedValues().getVehicleName();

        ILog log = Logger.get();
        String tag = LOG_TAG;
        log.i(tag, String.format(Locale.US, "%1$s: Retrieving route details for driver %2$s", getName(), getStateMachine().getCachedValues().getDriver().getId()));
        try {
            PerformanceTimer timer = new PerformanceTimer();
            timer.start();
            Logger.get().i(tag, "RetrievingTripState(): sending Retrieving route Request");
            DeviceSession deviceSession = DeviceSession.getInstance();
            // Each call builds the request with a fresh random UUID, plus the session's company
            // and device ids and the linked vehicle SID.
            RetrieveRoutesRequest request = new RetrieveRoutesRequest(driverId, vehicleName, UUID.randomUUID().toString(), deviceSession.getCompanyId(), deviceSession.getDeviceId(), VehicleApplication.getLinkedVehicleSid());
            RetrieveRoutesResponse response = new RetrieveRoutesResponse();
            // send() fills the response object. Both the returned flag and the response status are
            // checked below, because either one alone can mark a failure.
            boolean sent = request.send(response);
            int responseStatus = response.getResponseStatus();
            Logger.get().i(tag, String.format(Locale.US, "RetrievingTripState(): Http response received in %1$.6f seconds, response code: %2$d", timer.getElapsedTimeAtThisPointFromStart(), responseStatus));
            // Restarting the timer here makes the later log line measure only the response
            // processing, not the HTTP round trip.
            timer.start();
            if (sent && response.getResponseStatus() == 0) {
                // if we are not primary driver, and multiple assignments are not enabled
                if (!getStateMachine().getCachedValues().isPrimaryDriver() && !Config.getInstance().getTripModule().isAllowMultipleTrips()) {
                    List<ITripDetail> queuedTrips = TripApplication.getInstance().getQueuedTrips();
                    // Starts true, so a null or empty queue counts as all suspended. For example,
                    // statuses [5, 5] keep it true, while [5, 2] set it false at the second trip
                    // and stop the scan.
                    boolean allSuspended = true;
                    if (queuedTrips != null) {
                        Iterator<ITripDetail> iterator = queuedTrips.iterator();
                        while (true) {
                            if (!iterator.hasNext()) {
                                // all are suspended, checking if roadie has active trip
                                break;
                            } else {
                                // The loop stops at the first trip whose status is not 5; the rest
                                // of the queue is not inspected.
                                if (iterator.next().getStatus() != 5) { // Suspended
                                    allSuspended = false;
                                    break;
                                }
                            }
                        }
                    }
                    // if there is an active trip or a queued trip that is not suspended, move on to special driving conditions
                    if (TripApplication.getInstance().getActiveTrip() != null || !allSuspended) {
                        // TODO: is active trip always primary, maybe fail if secondary had active trip
                        Logger.get().d(LOG_TAG, "No active trips or one of queued trips is not suspended");
                        return new TransitionData<>(new LoginTransitionEvent.CheckForSpecialDrivingConditions());
                    }
                }

                Logger.get().i(LOG_TAG, String.format(Locale.US, "mRetrievingTripState(): processed response in %1$.6f seconds", timer.getElapsedTimeAtThisPointFromStart()));
                return new TransitionData<>(new LoginTransitionEvent.Success());
            }
        } catch (Exception e) {
            // An exception is logged and then falls through to the same SynchronizationFailure as
            // an unsent request or a non-zero status.
            Logger.get().e(tag, "mRetrievingTripState(): Exception", e);
        }
        Logger.get().e(tag, getName() + ": error retrieving route details");
        return new TransitionData<>(new LoginTransitionEvent.SynchronizationFailure());
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType() {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    @Override
    public WorkflowStepInfo getStepInfo() {
        // When no driver is cached, the bundle carries a null driver id instead of throwing.
        Driver driver = getStateMachine().getCachedValues().getDriver();
        Bundle bundle = new Bundle();
        bundle.putString("com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.intent_data_driver_id", driver != null ? driver.getId() : null);
        WorkflowActivityInfo info = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_RETRIEVE_ROUTES", 0);
        info.setArgs(bundle);
        return info;
    }
}
