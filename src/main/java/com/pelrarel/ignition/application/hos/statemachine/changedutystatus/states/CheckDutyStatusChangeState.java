/*
 * Logic step that decides where a requested duty status change goes next. It compares the
 * requested status with the previous status held in the machine's cached values, and equal values
 * end straight at Success. Otherwise it caches the driver session's last HOS results. It then
 * checks, in order, for a pending manual big reset, a co-driver leaving status 1 too early, and a
 * change to status 3 from any status but 2. That last case either fails with a logout-required
 * message or moves on to the on-duty-too-early check. Every other case moves on to the oilfield
 * check.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

public class CheckDutyStatusChangeState extends LogicState<ChangeDutyStatusStateMachine>
{

    public CheckDutyStatusChangeState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Checking duty status change");
    }

    @Override
    public TransitionData process()
    {
        int changeTo = getStateMachine().getCachedValues().getChangeDutyStatusData().getNewDutyStatus();
        int changeFrom = getStateMachine().getCachedValues().getPreviousDutyStatus();

        // When nothing changes, every check is skipped, including the big reset prompt.
        if (changeTo == changeFrom)
        {
            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
        }

        return checkDutyStatusChange(changeTo, changeFrom);
    }

    private TransitionData checkDutyStatusChange(int changeTo, int changeFrom)
    {
        boolean isPrimaryDriver = getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver();
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();

        // Later states, such as the oilfield check, read these results from the cached values. The
        // value may be null, and the checks below test for that before using it.
        getStateMachine().getCachedValues().setHosRulesResults(hosRulesResults);

        // Prompt for the missed big reset time if it is available.
        if (driverSession.getValidManualBigResetTime() != null)
        {
            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.PromptBigResetData());
        }
        // Only a co-driver leaving status 1 is checked here. When this branch is taken but the
        // inner test fails, control goes to the oilfield check and never reaches the status 3 test
        // in the else branch.
        if (!isPrimaryDriver && (changeTo != 1) && (changeFrom == 1))
        {
            if (hosRulesResults != null)
            {
                // Both conditions must hold. For example, a 3600-second segment against a
                // 7200-second sleeper minimum prompts when the moving-vehicle off-duty allowance
                // is positive, but not when that allowance is 0.
                if ((hosRulesResults.getSegmentSeconds() < hosRulesResults.getHosRules().getSbMinSleeperInMovingVehicleSeconds())
                        && (hosRulesResults.getHosRules().getMaxOffDutyInMovingVehicleSeconds() > 0))
                {
                    return new TransitionData<>(new ChangeDutyStatusTransitionEvent.PromptExitSleeperBerthTooEarlyData());
                }
            }
        }
        else
        {
            // Reached for the primary driver, or for a co-driver who is not leaving status 1. A
            // change to 3 from 2 skips this test and goes to the oilfield check.
            if (changeTo == 3 && changeFrom != 2)
            {
                if (detectLogoutRequired(hosRulesResults, isPrimaryDriver))
                {
                    // Ends the change through the machine's failure transition, carrying the
                    // logout-required string resource.
                    return getStateMachine().getFailure(R.string.hos_logout_required_msg);
                }
                else
                {
                    return new TransitionData<>(new ChangeDutyStatusTransitionEvent.DetectOnDutyTooEarlyData());
                }
            }
        }

        return new TransitionData<>(new ChangeDutyStatusTransitionEvent.CheckOilfieldData());
    }


    /**
     * Returns true only when all of these hold: the driver's log is missing or at status 0; the
     * rule defines a positive big reset; the primary or co-driver accumulated seconds have reached
     * that big reset; and no pre/post inspection window is open. For example, with a 122400-second
     * big reset, 122400 accumulated seconds qualify and 122399 do not.
     */
    private boolean detectLogoutRequired(HOSRulesResults rulesResults, boolean bIsPrimaryDriver)
    {
        boolean result = false;

        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        IDriverLog primaryDriverLog = driverLogManager.getDriverLog(bIsPrimaryDriver);

        if ((primaryDriverLog == null || primaryDriverLog.getCurrentDutyStatus() == 0)
                && rulesResults != null && rulesResults.getHosRules().getBigResetSeconds() > 0)
        {
            // The flag picks which counter the HOS processor reports; the log variable above also
            // follows the flag despite its name.
            int accumulated = bIsPrimaryDriver
                    ? HOSProcessor.getInstance().getDriverAccumulateSeconds()
                    : HOSProcessor.getInstance().getCoDriverAccumulateSeconds();

            if ((accumulated >= rulesResults.getHosRules().getBigResetSeconds()) && !InspectionState.getInstance().isBetweenPrePost())
            {
                result = true;
            }
        }

        return result;
    }
}
