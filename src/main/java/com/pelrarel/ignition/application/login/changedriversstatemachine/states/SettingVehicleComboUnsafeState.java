/*
 * Runs as one step of the change-driver state machine: it discards any pending trailer
 * inspections, writes an inspection entry marked unsafe into the co-driver's log when a co-driver
 * log exists, and then clears the inspection-done state. Position, state code and odometer for
 * that entry come from the validated AVL data when present. Otherwise they fall back to an invalid
 * state code, a null location and a zero odometer. The step always hands back a Success event once
 * this work returns.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;

/**
 * When drivers are changed, set vehicle combination as unsafe
 */

public class SettingVehicleComboUnsafeState extends LogicState<ChangeDriverStateMachine>
{
    public SettingVehicleComboUnsafeState(ChangeDriverStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Setting vehicle combination as unsafe");
    }

    @Override
    public TransitionData process()
    {
        // Runs synchronously; there is no failure event, so an exception thrown by the work below
        // propagates out of process instead of producing a transition.
        processVehicleCombinationUnsafe();

        return new TransitionData(new ChangeDriverTransitionEvent.Success());
    }

    /**
     * Adds an unsafe inspection entry to the co-driver's log and clears the inspection state
     */
    private void processVehicleCombinationUnsafe()
    {
        IPortableIoC container = Container.getInstance();
        IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
        IDriverLogUtils driverLogUtils = container.resolve(IDriverLogUtils.class);
        InspectionState inspectionState = InspectionState.getInstance();
        LoginApplication application = LoginApplication.getInstance();

        // Trailers are removed only while inspections are still pending; otherwise the trailer
        // list is left as it is.
        if (inspectionState.hasPendingTrailerInspections())
        {
            inspectionState.removeAllTrailers();
        }

        // With no co-driver, no entry is written, but the inspection-done state below is still
        // cleared.
        IDriverLog coDriverLog = driverLogManager.getCoDriverLog();
        if (coDriverLog != null)
        {
            LinkedObc obc = VehicleApplication.getLinkedObc();
            int lastHOSruleId = coDriverLog.getLastHosRuleId();
            application.getDriverById(coDriverLog.getDriverId());
            AvlData avlData = IgnitionGlobals.getValidatedAvl();
            // These defaults are what the entry gets when AVL data is missing; for example, a null
            // AVL gives an invalid state code, no location and an odometer of 0.
            int stateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
            float odometer = 0F;
            GpsLocation gpsLocation = null;
            if (avlData != null)
            {
                // The state code and location are taken only from a valid GPS fix, while the
                // odometer is read whenever AVL data exists. With AVL but no fix, the entry
                // carries the real odometer and the invalid state code.
                if (avlData.hasValidGps())
                {
                    stateCode = avlData.getStateCode();
                    gpsLocation = new GpsLocation(avlData.getLatitude(), avlData.getLongitude(), stateCode);
                }
                odometer = avlData.getOdometer();
            }
            Config config = Config.getInstance();

            // if there is no last HOS rule ID, use the default rule
            int hosruleId = lastHOSruleId >= 0 ? lastHOSruleId : HOSApplication.getDefaultHOSRule(coDriverLog, stateCode);

            // create unsafe entry
            driverLogUtils.createInspectionDriverLogEntry(coDriverLog, DTDateTime.now(), 0, 1, true, obc.getObcDeviceId(), null,
                    config.getDvirModule().isTrailerInventory(), hosruleId, "", 0, "", odometer, "",
                    stateCode, gpsLocation, false, 0, false);
        }
        // clear inspection done regardless of coDriverLog being null
        inspectionState.clearInspectionDone();
    }
}
