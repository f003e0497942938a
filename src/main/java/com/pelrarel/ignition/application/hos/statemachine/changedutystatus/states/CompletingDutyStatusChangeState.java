/*
 * Applies the driver's chosen duty status through the HOS processor, then picks the next
 * transition event. process reads the driver flag, previous status and new status from the cached
 * values and selects the new status at the current time. It then compares the log's current status
 * with the session's selected status to set the session's duty-status-changing flag. When they
 * match, a helper may divert to a personal conveyance or yard move switch. If nothing diverts, the
 * result is LogCertificationRequired for the first status 3 of the day and Success otherwise.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.StatusCorrectionMonitor;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.ManualDutyStatusStopObcWorker;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DriverSession;

public class CompletingDutyStatusChangeState extends LogicState<ChangeDutyStatusStateMachine>
{
    private static final String LOG_TAG = CompletingDutyStatusChangeState.class.getSimpleName();

    public CompletingDutyStatusChangeState(ChangeDutyStatusStateMachine stateMachine, int id)
    {
        super(stateMachine, id, "Completing duty status change");
    }

    @Override
    public TransitionData process()
    {
        ChangeDutyStatusStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();

        boolean isPrimaryDriver = cachedValues.getChangeDutyStatusData().isPrimaryDriver();
        int previousStatus = cachedValues.getPreviousDutyStatus();
        int newStatus = cachedValues.getChangeDutyStatusData().getNewDutyStatus();

        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        IDriverLog driverLog = driverLogManager.getDriverLog(isPrimaryDriver);

        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        HOSProcessor hosProcessor = HOSProcessor.getInstance();

        // One timestamp feeds both the first-of-day check and selectDutyStatus, so both see the
        // same instant.
        DTDateTime changeDutyStatusTime = DTDateTime.now();

        boolean requiresLogCertification = false;

        // Only status 3 can require certification. A status 3 that isFirstDutyStatusOfDay accepts
        // sets the flag, while a later status 3 that day, or any other status, leaves it false.
        if (newStatus == 3 && HOSApplication.getInstance().isFirstDutyStatusOfDay(isPrimaryDriver, changeDutyStatusTime, newStatus))
        {
            requiresLogCertification = true;
        }

        // The cached flag is written on every pass, so a true value from an earlier pass is
        // overwritten.
        cachedValues.setIsFirstOnDutyOfDay(requiresLogCertification);

        // Update duty status
        Logger.get().v(LOG_TAG, String.format("CompletingDutyStatusChangeState: begin - dutyStatus=%1$s, changeDutyStatusTime=%2$s",
                DutyStatus.getSymbol(newStatus), changeDutyStatusTime.toUniversalString()));

        // The status is selected before the log is compared with the session below.
        hosProcessor.selectDutyStatus(newStatus, changeDutyStatusTime, false, isPrimaryDriver);

        // A missing log counts as status 0 and always keeps logout disabled.
        int logDutyStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;
        // When the log is null the condition short-circuits to true, so the else branch, whose
        // helper dereferences driverLog, only runs with a non-null log.
        if (driverLog == null || logDutyStatus != driverSession.getSelectedDutyStatus())
        {
            // The log does not reflect the selected duty status yet; keep logout disabled.
            driverSession.setDutyStatusChanging(true);
            Logger.get().d(LOG_TAG, "CompletingDutyStatusChangeState: disable logout");
        }
        else
        {
            // Fully carry out duty status changing transactions.
            driverSession.setDutyStatusChanging(false);
            // A non-null result ends process here and skips the stop worker, the handler enabling
            // and the certification result.
            TransitionData transitionData = processQuickSwitchSpecialDrivingCondition(newStatus, driverLog, driverLogManager);
            if (transitionData != null)
            {
                return transitionData;
            }
            Logger.get().d(LOG_TAG, "CompletingDutyStatusChangeState: enable logout");
        }

        // The stop worker runs when the previous status was 2 or the correction monitor is active,
        // but only if the linked OBC has a device id. For example, a previous status of 2 with an
        // empty device id starts no worker.
        if ((previousStatus == 2 || StatusCorrectionMonitor.getInstance().isMonitorActive()) && StringUtils.hasContent(VehicleApplication.getLinkedObc().getObcDeviceId()))
        {
            new ManualDutyStatusStopObcWorker(null).execute();
        }

        // This tests the log's status read earlier, not newStatus; a null log gave 0, so this
        // block then never runs.
        if (logDutyStatus == 2)
        {
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            hosProcessor.getDutyStatusHandler().setEnabled(driverSession.getDriverId(), true);

            if (linkedObc.isEldVehicle())
            {
                if (hosProcessor.isFirstAutoOnDutyPrompted())
                {
                    // This is reached only for an ELD vehicle after the first automatic on-duty
                    // prompt.
                    hosProcessor.manualDutyStatusChange(newStatus);
                    // If the else branch above already ran, this is a second call of the helper in
                    // one pass. Its first call may already have cleared a pending condition.
                    // driverLog is non-null here because logDutyStatus is 2.
                    TransitionData transitionData = processQuickSwitchSpecialDrivingCondition(newStatus, driverLog, driverLogManager);
                    if (transitionData != null)
                    {
                        return transitionData;
                    }
                }
            }
        }

        // This is reached only if no special driving condition switch returned first.
        if (requiresLogCertification)
        {
            return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.LogCertificationRequiredData());
        }
        else
        {
            return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.Success());
        }
    }

    /**
     * Returns a switch event or null so that process continues; only new statuses 0 and 3 do
     * anything. For 0, a pending type 1 yields StartPersonalConveyanceSwitch, a pending type 2 is
     * cleared, and with nothing pending an active personal conveyance is stopped. Status 3 mirrors
     * this for yard move with the types swapped. driverLog must be non-null for statuses 0 and 3.
     */
    private TransitionData processQuickSwitchSpecialDrivingCondition(int newStatus, IDriverLog driverLog, IDriverLogManager driverLogManager)
    {
        HOSApplication hosApplication = HOSApplication.getInstance();
        SpecialDrivingCondition pendingSPD = hosApplication.getPendingSpecialDrivingCondition();
        if (newStatus == 0)
        {
            // The check uses a time one second past now and runs even when a pending condition
            // decides the result.
            boolean isPersonalConveyance = driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now().getDateOffsetBySeconds(1L));
            if (pendingSPD != null && pendingSPD.getType() == 1)
            {
                return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.StartPersonalConveyanceSwitchData());
            }
            else if (pendingSPD != null && pendingSPD.getType() == 2)
            {
                hosApplication.setPendingSpecialDrivingCondition(null);
            }
            else if (isPersonalConveyance)
            {
                // Stopping uses the manager's no-argument log rather than the driverLog parameter.
                PersonalConveyanceHandler.getInstance().stopPersonalConveyance(driverLogManager.getDriverLog());
            }
        }
        else if (newStatus == 3)
        {
            boolean isYardMove = driverLog.checkLatestYardMoveStatus(DTDateTime.now().getDateOffsetBySeconds(1L));
            if (pendingSPD != null && pendingSPD.getType() == 2)
            {
                return new TransitionData<ChangeDutyStatusTransitionEvent>(new ChangeDutyStatusTransitionEvent.StartYardMoveSwitchData());
            }
            else if (pendingSPD != null && pendingSPD.getType() == 1)
            {
                hosApplication.setPendingSpecialDrivingCondition(null);
            }
            else if (isYardMove)
            {
                // As in the personal conveyance branch, the stop goes to the manager's no-argument
                // log.
                YardMoveHandler.getInstance().stopYardMove(driverLogManager.getDriverLog());
            }
        }
        return null;
    }
    
}
