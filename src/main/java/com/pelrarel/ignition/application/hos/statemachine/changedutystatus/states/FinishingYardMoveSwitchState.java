/*
 * Starts yard move after checks that each return a failure transition when they do not pass. The
 * checks need AVL data with a serial number, read through the worker if the OBC is disconnected or
 * no validated AVL exists, and an engine state of 2. When both geofence settings are on, the
 * vehicle must also be inside an active geofence site. process waits on a SingleSubject that
 * processFeedback resolves with the data or with an error. Any error is treated as missing AVL.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.engine.EngineState;
import com.pelrarel.ignition.application.vehicle.worker.ReadAVLDataWorker;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.subjects.SingleSubject;

public class FinishingYardMoveSwitchState extends LogicState implements IFeedbackSink {

    private static final String LOG_TAG = FinishingYardMoveSwitchState.class.getSimpleName();
    /**
     * Holds one value or one error. It is recreated for each read and stays null when no read was
     * needed.
     */
    private SingleSubject<AvlData> mRetrievingAvl;

    public FinishingYardMoveSwitchState(ChangeDutyStatusStateMachine stateMachine, int id) {
        super(stateMachine, id, "Finishing switch to Yard Move");
    }

    @Override
    public TransitionData process() {
        Logger.get().z(LOG_TAG, "process(): Starting Finishing switch to Yard Move state processing");

        // Log the Yard Move configuration
        HOSModule hosModule = Config.getInstance().getHosModule();
        Logger.get().d(LOG_TAG, "process(): Yard Move enabled (YMGF): " + hosModule.isYmgfEnabled() + ", Restrict to geofence: " + hosModule.getRestrictYardMoveToGeofence()); 

        // Retrieve AVL data, linked OBC and driver log
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog();

        // Log resource availability
        Logger.get().z(LOG_TAG, "process(): Resources retrieved - AVL: " + (avlData != null ? "present" : "null") + ", LinkedObc: " + (linkedObc.isConnected() ? "connected" : "disconnected") + ", DriverLog: " + (driverLog != null ? "present" : "null"));

        // Check AVL data availability and connection state
        if (!linkedObc.isConnected() || avlData == null) {
            Logger.get().i(LOG_TAG, "process(): AVL data missing or OBC not connected. Attempting to retrieve AVL data...");
            mRetrievingAvl = SingleSubject.create();
            
            // Read AVL data and wait for the feedback
            ReadAVLDataWorker readAVLDataWorker = new ReadAVLDataWorker(this, true);
            Logger.get().d(LOG_TAG, "process(): Starting ReadAVLDataWorker");
            readAVLDataWorker.execute();
            try {
                // Waits until processFeedback calls onSuccess or onError. An error is rethrown and
                // caught below.
                avlData = mRetrievingAvl.blockingGet();
                Logger.get().d(LOG_TAG, "process(): Received AVL data from worker: " + (avlData != null ? "present" : "null"));
            } catch (Exception exception) {
                // Handle exceptions from the AVL retrieval process
                Logger.get().e(LOG_TAG, "process(): Exception while retrieving AVL data", exception);
                // A failed read ends in the same failure transition as absent data.
                avlData = null;
            }
        }

        // Verify AVL data is present and has a serial number
        if (avlData == null || StringUtils.isEmpty(avlData.getSerialNo())) {
            Logger.get().w(LOG_TAG, "process(): Invalid or missing AVL data - cannot start Yard Move");
            return getStateMachine().getFailure(R.string.hos_begin_yard_move_must_have_rtlink);
        }

        // Check if vehicle engine is powered on
        int engineState = EngineState.getInstance().getCurrentState();
        Logger.get().d(LOG_TAG, "process(): Current engine state: " + engineState);

        // Only state 2 passes; any other value fails before the geofence check runs.
        if (engineState != 2) {
            Logger.get().w(LOG_TAG, "process(): Engine is not running (state: " + engineState + ") - cannot start Yard Move");
            return getStateMachine().getFailure(R.string.hos_yard_move_must_be_powered_on);
        }

        // Check if Yard Move is restricted to geofence areas
        if (hosModule.isYmgfEnabled() && hosModule.getRestrictYardMoveToGeofence()) {
            // Only this failure clears the pending special driving condition; the AVL and engine
            // failures leave it set.
            if (!GeoFenceHandler.getInstance().isInGeoFenceSiteActive()) {
                Logger.get().w(LOG_TAG, "process(): Yard Move is restricted to geofence but vehicle is not in active geofence");
                
                // Reset pending special driving condition
                HOSApplication.getInstance().setPendingSpecialDrivingCondition(null);
                
                // Return geofence restriction message
                return getStateMachine().getFailure(R.string.hos_yard_move_restricted_to_geofences);
            }
        }

        // All validations passed - start Yard Move
        Logger.get().i(LOG_TAG, "process(): YMGF validations passed. Starting Yard Move...");
        
        try {
            // An exception here is logged and swallowed, so the state still returns Success.
            YardMoveHandler.getInstance().startYardMove(driverLog, avlData, "");
            Logger.get().i(LOG_TAG, "process(): Yard Move successfully started");
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "process(): Exception occurred while starting Yard Move", e);
        }

        return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.Success());
    }

    @Override
    public int processFeedback(int feedbackType, String feedbackText, boolean success, Object messageData) {
        // Receive AVL data from the ReadAVLDataWorker
        if (feedbackType == 6 && feedbackText.equals("com_AVL_data_read")) {
            // A payload that is not AvlData is replaced by an empty AvlData, which is still
            // forwarded when success is true.
            AvlData avlData = new AvlData();
            if (messageData instanceof AvlData) {
                avlData = (AvlData) messageData;
            } else {
                Logger.get().w(LOG_TAG, "processFeedback(): Object received is not an AvlData instance. Type: " + 
                         (messageData != null ? messageData.getClass().getSimpleName() : "null"));
            }

            // Pass AVL data to waiting subject
            if (mRetrievingAvl != null && !mRetrievingAvl.hasValue() && !mRetrievingAvl.hasThrowable()) {
                // This is reached only while a read is pending and unresolved. Feedback arriving
                // after the subject holds a value or error, or when no read started, is ignored.
                if (success) {
                    // Forward AVL data to the waiting subject
                    mRetrievingAvl.onSuccess(avlData);
                    Logger.get().z(LOG_TAG, "processFeedback(): AVL data validated. Serial No: " + 
                             (avlData.getSerialNo() != null ? avlData.getSerialNo() : "null") + 
                             ". AVL data forwarded and subject completed");
                } else {
                    // Handle AVL data retrieval failure
                    mRetrievingAvl.onError(new IllegalStateException("AVL data read feedback indicated failure"));
                    Logger.get().w(LOG_TAG, "processFeedback(): AVL read failed. message=" + feedbackText + ", type=" + feedbackType);
                }
            }
        }
        return 0;
    }
}
