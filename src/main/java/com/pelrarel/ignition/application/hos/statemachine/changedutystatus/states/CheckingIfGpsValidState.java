/*
 * Logic step that makes sure a location is available for the duty status change. Changes to status
 * 2 skip the check. Otherwise, when no validated geolocation is held globally, the step uses the
 * cached mobile GPS fix if that fix is valid at the current time, and asks for a manual location
 * if it is not.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;

public class CheckingIfGpsValidState extends LogicState<ChangeDutyStatusStateMachine>
{
    public CheckingIfGpsValidState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Checking if app has a valid location");
    }

    @Override
    public TransitionData process()
    {
        int newDutyStatus = getStateMachine().getCachedValues().getChangeDutyStatusData().getNewDutyStatus();

        // A location is not needed when changing to duty status 2.
        if (newDutyStatus != 2)
        {
            // Has location been previously fixed?
            if (IgnitionGlobals.getValidGeoLocation() == null)
            {
                // Use the cached mobile gps location for the duty status change.
                if (MobileGPSRequestManager.getInstance().isGpsLocationValid(DTDateTime.now()))
                {
                    // Stores the cached fix on the HOS application for the manual duty status
                    // event, then falls through to Success.
                    HOSApplication.setManualDutyStatusEventMobileGpsLocation(MobileGPSRequestManager.getInstance().getCachedGpsLocation());
                }
                else
                {
                    // Neither source gives a usable location, so the workflow must get one from
                    // the driver before it continues.
                    return new TransitionData<>(new ChangeDutyStatusTransitionEvent.ManualLocationRequiredData());
                }
            }
        }

        // Reached for status 2, when a global location already exists, or after the mobile fix was
        // stored.
        return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
    }
}
