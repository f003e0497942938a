/*
 * Validates a requested duty-status change at the start of the change-duty-status state machine
 * and picks the next transition. It first caches the incoming request and the session's current
 * status in the machine's CachedValues, where the personal conveyance and yard move switch states
 * later read them. It then gathers the driver log, session, linked OBC and motion state. Requests
 * that break motion, special-condition or OBC readiness rules get a localized failure from the
 * machine. Otherwise it branches on the requested status to stop an active special condition,
 * start a special-condition switch, ask for vehicle confirmation, or continue to the generic
 * duty-status check.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

public class StartingDutyStatusChangeState extends LogicState<ChangeDutyStatusStateMachine>
{

    public StartingDutyStatusChangeState(
            ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Starting duty status change");
    }

    @Override
    public TransitionData process()
    {
        HOSApplication hosApplication = HOSApplication.getInstance();
        ChangeDutyStatusStateMachine stateMachine = getStateMachine();
        ChangeDutyStatusStateMachine.CachedValues cachedValues = stateMachine
                .getCachedValues();
        ChangeDutyStatusTransitionEvent.ChangeDutyStatusData eventData = stateMachine
                .getChangeDutyStatusTransitionEvent().getEvent();
        // Stored before any check so that later states, which read the request from CachedValues
        // instead of the transition event, work on this same data.
        cachedValues.setChangeDutyStatusData(eventData);
        IDriverLogManager driverLocManager = Container.getInstance().resolve(
                IDriverLogManager.class);
        boolean isPrimaryDriver = eventData.isPrimaryDriver();
        DriverSession driverSession = LoginApplication.getInstance()
                .getDriverSession(isPrimaryDriver);
        int eventDutyStatus = eventData.getNewDutyStatus();
        int eventSpecialDrivingCondition = eventData
                .getNewSpecialDrivingCondition();
        IDriverLog localDriverLog = driverLocManager
                .getDriverLog(isPrimaryDriver);
        // Both in-progress checks use a time one second past now and are false for a co-driver or
        // when no log exists, so only the primary driver's personal conveyance or yard move is
        // ever stopped or re-registered below.
        boolean pcInProgress = localDriverLog != null
                && isPrimaryDriver
                && localDriverLog.checkLatestPersonalConveyanceStatus(DTDateTime
                        .now().getDateOffsetBySeconds(1L));
        boolean yardMoveInProgress = localDriverLog != null
                && isPrimaryDriver
                && localDriverLog.checkLatestYardMoveStatus(DTDateTime.now()
                        .getDateOffsetBySeconds(1L));
        Driver driver = driverSession.getDriver();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        // The OBC counts as ready only when it is associated to the driver, connected, and
        // SystemState reports OBC state 1; obcSupportsPcAndYm also needs a known, non-exempt
        // primary driver on an ELD vehicle and gates the status 2 branch.
        boolean isObcReady = linkedObc.isAssociatedToDriver()
                && linkedObc.isConnected()
                && SystemState.getObcState() == 1;
        boolean obcSupportsPcAndYm = driver != null && !driver.isEldExempt()
                && driver.isPrimaryDriver() && linkedObc.isEldVehicle()
                && isObcReady;
        // Motion blocks a change for the primary driver only; a co-driver's request passes this
        // check even while the vehicle moves.
        if (VehicleApplication.getInstance().isInMotion()
                && isPrimaryDriver == true)
        {
            return getStateMachine()
                    .getFailure(R.string.hos_duty_status_vehicle_in_motion);
        }
        else
        {
            // A nonzero special condition is refused for a co-driver; the enable checks for
            // conditions 1 and 2 are skipped when the session has no driver, and OBC readiness is
            // then required for any nonzero value, with every value other than 1 reporting the
            // yard move message.
            if (eventSpecialDrivingCondition != 0)
            {
                if (!isPrimaryDriver)
                {
                    return getStateMachine().getFailure(
                            R.string.hos_special_condition_invalid_for_codriver);
                }
                else if (eventSpecialDrivingCondition == 1
                            && driver != null
                            && !driver.isPersonalConveyanceEnabled())
                {
                    return getStateMachine().getFailure(
                            R.string.hos_personal_conveyance_not_enabled);
                }
                else if (eventSpecialDrivingCondition == 2
                            && driver != null
                            && !driver.isYardMoveEnabled())
                {
                    return getStateMachine().getFailure(
                            R.string.hos_yard_move_not_enabled);
                }
                else if (!isObcReady)
                {
                    if (eventSpecialDrivingCondition == 1)
                    {
                        return getStateMachine().getFailure(
                                R.string.hos_begin_personal_conveyance_must_have_rtlink);
                    }
                    else
                    {
                        return getStateMachine().getFailure(
                                R.string.hos_begin_yard_move_must_have_rtlink);
                    }
                }
            }

        }


        // Read before any change is applied, so it is the status the driver holds now; the switch
        // states compare it with their own target status to decide whether OBC checks are needed.
        int previousDutyStatus = LoginApplication.getInstance()
                .getDriverSession(isPrimaryDriver).getSelectedDutyStatus();

        cachedValues.setPreviousDutyStatus(previousDutyStatus);

        // Re-registers an already active special condition as pending with the new comments; if
        // both were somehow active, the personal conveyance one wins because it is set second.
        if (yardMoveInProgress)
        {
            hosApplication.setPendingSpecialDrivingCondition(new SpecialDrivingCondition(
                    2, eventData
                            .getFirstComment(), eventData.getSecondComment()));
        }
        if (pcInProgress)
        {
            hosApplication.setPendingSpecialDrivingCondition(
                    new SpecialDrivingCondition(
                            1,
                            eventData.getFirstComment(),
                            eventData.getSecondComment()));
        }

        // Only one combination is rejected here: a nonzero status while personal conveyance is
        // active and the last operating zone was Canadian, e.g. status 1 during PC in Canada fails
        // but status 0 goes on; localDriverLog is read only after pcInProgress is true, which
        // already means it is non-null.
        if (eventDutyStatus == 0
            || !pcInProgress
            || !localDriverLog.isLastOperatingZoneCanadian())
        {
            switch (eventDutyStatus)
            {
                // Condition 2 starts a yard move, ending personal conveyance first; condition 0
                // ends an active yard move and succeeds at once, otherwise stores the comments on
                // the session and moves to the generic check.
                case 3:
                {
                    if (eventSpecialDrivingCondition == 2)
                    {
                        if (pcInProgress)
                        {
                            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(
                                    localDriverLog);
                        }
                        return new TransitionData<>(
                                new ChangeDutyStatusTransitionEvent.StartYardMoveSwitchData());
                    }
                    else if (eventSpecialDrivingCondition == 0)
                    {
                        if (yardMoveInProgress)
                        {
                            YardMoveHandler.getInstance().stopYardMove(localDriverLog);
                            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
                        }
                        else
                        {
                            driverSession.setDutyStatusCommentOne(eventData.getFirstComment());
                            driverSession.setDutyStatusCommentTwo(eventData.getSecondComment());
                            return new TransitionData<>(
                                    new ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData());
                        }
                    }
                    else
                    {
                        return getStateMachine()
                                .getFailure(
                                        R.string.hos_invalid_special_condition_for_duty_status);
                    }
                }
                // Special condition is not examined here; an OBC not associated with the driver
                // leads to vehicle confirmation when one is linked and to a failure when none is.
                case 1:
                {
                    if (!HOSApplication.canChangeToSB(driverSession))
                    {
                        return getStateMachine()
                                .getFailure(
                                        R.string.hos_status_disabled_linked_vehicle_has_no_berth);
                    }
                    else if (previousDutyStatus == 2)
                    {
                        return getStateMachine()
                                .getFailure(
                                        R.string.hos_status_disabled_to_sb_from_d);
                    }
                    else if (!linkedObc.isAssociatedToDriver())
                    {
                        if (!linkedObc.hasLinkedObc())
                        {
                            return getStateMachine()
                                    .getFailure(
                                            R.string.hos_status_change_warning_sb_must_perform_per_inspection);
                        }
                        else
                        {
                            return new TransitionData<>(
                                    new ChangeDutyStatusTransitionEvent.SleeperBerthVehicleConfirmationData());
                        }
                    }
                    else
                    {
                        driverSession.setDutyStatusCommentOne(eventData.getFirstComment());
                        driverSession.setDutyStatusCommentTwo(eventData.getSecondComment());
                        return new TransitionData<>(
                                new ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData());
                    }
                }
                // Mirrors the status 3 branch with the roles swapped: condition 1 starts personal
                // conveyance, ending a yard move first, and condition 0 ends active personal
                // conveyance or goes to the generic check with the comments saved.
                case 0:
                {
                    if (eventSpecialDrivingCondition == 1)
                    {
                        if (yardMoveInProgress)
                        {
                            YardMoveHandler.getInstance().stopYardMove(localDriverLog);
                        }
                        return new TransitionData<>(new ChangeDutyStatusTransitionEvent.StartPersonalConveyanceSwitchData());
                    }
                    else if (eventSpecialDrivingCondition == 0)
                    {
                        if (pcInProgress)
                        {
                            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(
                                    localDriverLog);
                            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
                        }
                        else
                        {
                            driverSession.setDutyStatusCommentOne(eventData.getFirstComment());
                            driverSession.setDutyStatusCommentTwo(eventData.getSecondComment());
                            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData());
                        }
                    }
                    else
                    {
                        return getStateMachine()
                                .getFailure(
                                        R.string.hos_invalid_special_condition_for_duty_status);
                    }
                }
                // Unlike the other success paths, this one does not copy the request's comments
                // onto the session before the generic check.
                case 2:
                {
                    if (!obcSupportsPcAndYm)
                    {
                        return getStateMachine().getFailure(
                                R.string.hos_status_disabled_to_d);
                    }
                    else if (!isEngineOn())
                    {
                        return getStateMachine()
                                .getFailure(
                                        R.string.hos_status_disabled_to_d_must_be_powered_on);
                    }
                    else
                    {
                        return new TransitionData<>(
                                new ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData());
                    }
                }
                default:
                {
                    return getStateMachine().getFailure(
                            R.string.hos_duty_status_invalid);
                }
            }
        }
        else
        {
            return getStateMachine().getFailure(
                    R.string.hos_status_disabled_to_on_or_sb_while_pc_in_canada);
        }
    }

    /**
     * Engine state comes from the HOS application here, while the yard move switch state reads
     * EngineState directly.
     */
    private boolean isEngineOn()
    {
        return HOSApplication.getInstance().isEngineOn();
    }
}
