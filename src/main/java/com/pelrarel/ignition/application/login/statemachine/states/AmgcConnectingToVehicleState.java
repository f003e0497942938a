/*
 * Logic step of the login state machine that finishes connecting to a vehicle through an on-board
 * computer, using the connection result and intent stored in the machine's cached values. On
 * success it posts a progress message on the pub-sub bus and associates the vehicle at the scanned
 * Bluetooth address. It then sets up a DVIR pre-trip when that application is installed, marks the
 * association done in the cached values and, when video is permitted, fetches video settings
 * before returning a Success transition. Missing connection data or a failed connection result
 * returns the machine's generic failure instead.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import android.content.Intent;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettings;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.xrsmainlibs.R;

/**
 * Connects to the vehicle as a preliminary step when authenticating to a host through a connected OBC.
 */
public class AmgcConnectingToVehicleState extends LogicState<LoginStateMachine> {

    private static final String LOG_TAG = "AmgcConnectingToVehicleState";

    public AmgcConnectingToVehicleState(LoginStateMachine machine, int id ) {
        super( machine, id, "Connecting to Vehicle (AMGC)" );
    }

    @Override
    public TransitionData<?> process() {
        final LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        // Both the cached values and the stored connection intent must exist, because the intent
        // is the only source of the address used for association.
        if ((cachedValues != null) && (cachedValues.getObcConnectionData() != null)) {
            final Intent obcConnectionData = cachedValues.getObcConnectionData();
            final boolean obcConnectionResult = cachedValues.getObcConnectionResult();

            // A false connection result ends the step with the generic failure before any feedback
            // is posted or any association is attempted.
            if( !obcConnectionResult ) {
                Logger.get().e( LOG_TAG, "associateToVehicle(): finish connecting to authenticated Black Box failed" );
                return getStateMachine().getGenericFailure();
            } else {

                Container.getInstance().resolve( IPubSub.class )
                        .post( new IntegratedWorkflowFeedback( IgnitionApp.getStringByResId( R.string.vehicle_try_connecting_to_vehicle_msg ) ) );

                final String bleuthoothAddress = obcConnectionData.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
                // The timestamp adjustment comes before association, the same order the IVG
                // association step uses.
                NetTask.adjustLastEventSendTimeStamp(-1L);
                associateToVehicle(bleuthoothAddress, 1);
                // The flag is set only after associateToVehicle returns, and only on this success
                // path.
                getStateMachine().getCachedValues().setAmgcVehicleAssociationDone();
                ApplicationManager appManager = ApplicationManager.getInstance();
                // 1048576: camera viewing permission
                if (appManager.isAppPermitted(ApplicationID.APP_ID_VIDEO)){
                    RetrieveVideoSettings retrieveVideoSettings = new RetrieveVideoSettings(1);
                    retrieveVideoSettings.doOperation(null);
                }
                return new TransitionData<>(new LoginTransitionEvent.Success());
            }
        } else {
            return getStateMachine().getGenericFailure();
        }
    }

    /**
     * Associates the vehicle with association type 1 as a driver-login event, then asks DVIR to
     * set up a pre-trip. If getApplicationById returns null, the pre-trip step is skipped.
     */
    private void associateToVehicle(String bluetoothAddress, int assocType) {

        Logger.get().i( LOG_TAG, "associateToVehicle(): calling associateVehicle()" );
        VehicleApplication.getInstance().associateVehicle(
                bluetoothAddress,
                assocType,
                IVehicleAssociationEventData.EventSourceType.DriverLogin );

        // Make sure DVIR sets up a pre trip if the DVIR application (id 65537) is present.
        DvirApplication dvirApplication = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
        if (dvirApplication != null) {
            Logger.get().i( LOG_TAG, "associateToVehicle(): calling setupPreTrip()" );
            dvirApplication.setupPreTrip();
        }
    }
}
