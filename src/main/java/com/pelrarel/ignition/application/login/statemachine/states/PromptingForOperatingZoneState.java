package com.pelrarel.ignition.application.login.statemachine.states;

import android.os.Bundle;

import com.dorderix.busevents.contract.application.DriverLoginStateChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;

import java.util.Locale;

/**
 * ZoneSignEvent prompting to find out what zone the driver is currently on.
 */

public class PromptingForOperatingZoneState extends WorkflowStepState<LoginStateMachine>
{
    private String LOG_TAG = PromptingForOperatingZoneState.class.getSimpleName();

    public PromptingForOperatingZoneState(LoginStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Prompting for operating zone");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        Logger.get().v(LOG_TAG, String.format(Locale.US, "process(): PromptingForOperatingZoneState - mIsPrimaryDriver: %1$b", cachedValues.isPrimaryDriver()));

        HOSApplication hosApplication = HOSApplication.getInstance();
        // Check to see if operating zone need to be asked for the main driver.
        if(cachedValues.isPrimaryDriver())
        {
            // A prompt is needed only when the log has no valid operating zone; an existing zone
            // goes straight on to completing login.
            if(cachedValues.getDriverLogManager().getDriverLog().getLastOperatingZoneByTime(null) == OperatingZone.INVALID_OPERATING_ZONE)
            {
                // Only the US is supported, don't prompt for an operating zone, go ahead and set to US.
                if(hosApplication.isOnlyUSARulesEnabled(cachedValues.isPrimaryDriver()))
                {
                    hosApplication.setDefaultUSOperatingZone();
                    setPubSubEvents(cachedValues);
                    return new TransitionData<>(new LoginTransitionEvent.CompleteLogin());
                }
                // Not only US rules are enabled so go ahead and prompt for an operating zone.
                else
                {
                    // Returning null keeps the state here and shows the operating zone activity
                    // from getStepInfo.
                    return null;
                }
            }
            else
            {
                // An operating zone already exists for the main driver.
                setPubSubEvents(cachedValues);
                return new TransitionData<>(new LoginTransitionEvent.CompleteLogin());
            }
        }
        // Prompt for an operating zone for the co-driver.
        else
        {
            // The co-driver branch does the same as the primary one but reads the co-driver log
            // and ends with CompleteCodriverLogin.
            if(cachedValues.getDriverLogManager().getCoDriverLog().getLastOperatingZoneByTime(null) == OperatingZone.INVALID_OPERATING_ZONE)
            {
                // Only the US is supported, don't prompt for an operating zone, go ahead and set to US.
                if(hosApplication.isOnlyUSARulesEnabled(cachedValues.isPrimaryDriver()))
                {
                    hosApplication.setDefaultUSOperatingZone();
                    setPubSubEvents(cachedValues);
                    return new TransitionData<>(new LoginTransitionEvent.CompleteCodriverLogin());
                }
                // Not only US rules are enabled so go ahead and prompt for an operating zone.
                else
                {
                    return null;
                }
            }
            else
            {
                // An operating zone already exists for the co driver.
                setPubSubEvents(cachedValues);
                return new TransitionData<>(new LoginTransitionEvent.CompleteCodriverLogin());
            }
        }
    }

    @Override
    public WorkflowStepInfo getStepInfo()
    {
        WorkflowActivityInfo activityInfo = new WorkflowActivityInfo("com.dorderix.api.action.WORKFLOW_OPERATING_ZONE", 0);
        Bundle bundle = new Bundle();
        // Send in arguments here.
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // The activity uses this flag to choose which driver's zone to set.
        bundle.putBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER", cachedValues.isPrimaryDriver());

        // Send in some configs.
        bundle.putBoolean("com.pelrarel.ignition.HOS.CanNot_Cancel", true);
        bundle.putBoolean("com.pelrarel.ignition.HOS.AllRules", true);
        bundle.putInt("com.pelrarel.ignition.HOS.requestType", 7);

        activityInfo.setArgs(bundle);
        return activityInfo;
    }

    @Override
    public WorkflowStepInfo.WorkflowStepType getType()
    {
        return WorkflowStepInfo.WorkflowStepType.Activity;
    }

    private void setPubSubEvents(LoginStateMachine.CachedValues cachedValues)
    {
        // Posted on every path that skips the prompt, so listeners learn the login state changed
        // even when no zone was asked for.
        Container.getInstance().resolve(IPubSub.class).post(new DriverLoginStateChanged(cachedValues.getDriver().getId(), 14, true, 0));
    }
}
