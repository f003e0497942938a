/*
 * Logic step of the login state machine that associates the driver with the vehicle behind the
 * built-in linked OBC. It checks for cached connection data, looks up the tractor in the fleet by
 * the OBC device id and rejects it unless it is available to the driver. It then posts a wait
 * message, reads the Bluetooth address from the cached intent and associates the vehicle as a
 * driver-login event. DVIR pre-trip setup and video settings retrieval follow when those
 * applications are present or permitted, and the step ends in Success, while every failed check
 * returns the machine's generic failure.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.busevents.contract.application.IntegratedWorkflowFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettings;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.xrsmainlibs.R;

/**
 * Associates to the in-dash vehicle gateway as a preliminary step to logging in.
 */
public class AssociateIvgState
        extends LogicState<LoginStateMachine> {

    private static final String LOG_TAG = "AssociateIvgState";

    public AssociateIvgState( LoginStateMachine machine, int id ) {
        super( machine, id, "Associating driver to Vehicle (IVG)" );
    }

    @Override
    public TransitionData<?> process() {
        final LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        // Returning here keeps the later getObcConnectionData().getStringExtra call from running
        // on missing data.
        if ((cachedValues == null) || (cachedValues.getObcConnectionData() == null)) {
            return getStateMachine().getGenericFailure();
        }

        final LinkedObc builtInObc = VehicleApplication.getLinkedObc();
        // Look up the tractor by the OBC device id
        final Tractor tractor = Fleet.getInstance().getTractorByAddress( builtInObc.getObcDeviceId() );

        // A device id with no matching tractor and a tractor not available to the driver are both
        // logged and rejected the same way, before any feedback is posted.
        if ((tractor == null) || !tractor.isAvailableToDriver()) {
            Logger.get().i( LOG_TAG, String.format( "process(): Unavailable vehicle for driver %1$s with device %2$s", cachedValues.getDriver().getId(), builtInObc.getObcDeviceId()) );
            return getStateMachine().getGenericFailure();
        }

        Container.getInstance().resolve( IPubSub.class )
                .post( new IntegratedWorkflowFeedback( IgnitionApp.getStringByResId( R.string.wait_message ) ) );

        final String bleuthoothAddress = cachedValues.getObcConnectionData().getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
        // An address that StringUtils reports as empty fails the step, after the wait message has
        // already been posted.
        if ( StringUtils.isEmpty( bleuthoothAddress ) ) {
            return getStateMachine().getGenericFailure();
        }

        NetTask.adjustLastEventSendTimeStamp(-1L);
        Logger.get().i( LOG_TAG, "process(): calling associateVehicle()" );
        // Association type 1 and the DriverLogin source match what AmgcConnectingToVehicleState
        // passes, but unlike that step, this one sets no association-done flag in the cached
        // values.
        VehicleApplication.getInstance().associateVehicle(
                bleuthoothAddress,
                1,
                IVehicleAssociationEventData.EventSourceType.DriverLogin);

        // Make sure DVIR sets up a pre trip if the DVIR application (id 65537) is present.
        final ApplicationManager manager = ApplicationManager.getInstance();
        final DvirApplication dvirApplication= (DvirApplication) manager.getApplicationById(
                ApplicationID.APP_ID_DVIR);

        if (dvirApplication != null) {
            Logger.get().i( LOG_TAG, "process(): calling setupPreTrip()" );
            dvirApplication.setupPreTrip();
        }

        // 1048576: camera viewing permission
        if (manager.isAppPermitted(ApplicationID.APP_ID_VIDEO)){
            RetrieveVideoSettings retrieveVideoSettings = new RetrieveVideoSettings(1);
            retrieveVideoSettings.doOperation(null);
        }

        return new TransitionData<>(new LoginTransitionEvent.Success());

    }
}
