/*
 * On a forced logout, moves the departing driver's log out of its current duty status before the
 * session ends. process returns NotNecessary for a non-forced logout, and the machine's generic
 * failure when no driver log exists for the primary flag. Otherwise it branches on the current
 * duty status: it changes the status through the HOS duty status handler, stops yard move for the
 * primary driver, or ends oilfield wait for a co-driver. It then returns Success.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;

/**
 * Updates duty status if necessary on a forced logout.
 */
public class UpdatingDutyStatusOnForcedLogoutState extends LogicState<LogoutStateMachine> {

    private static final String LOG_TAG = "UpdatingDutyStatusOnForcedLogoutState";

    /**
     * Constructs a new {@link UpdatingDutyStatusOnForcedLogoutState}
     * @param machine A {@link LogoutStateMachine}
     * @param stateId An ID for the state
     */
    public UpdatingDutyStatusOnForcedLogoutState(LogoutStateMachine machine, int stateId) {
        super(machine, stateId, "Updating duty status if necessary on force logout");
    }

    @Override
    protected TransitionData process() {
        // Every non-forced logout leaves here, so nothing below changes duty status unless the
        // logout params carry the force flag.
        if (!getStateMachine().getLogoutParams().isForce()) {
            return new TransitionData(new LogoutTransitionEvent.NotNecessary());
        }

        boolean isPrimaryLogout = getStateMachine().getLogoutParams().isPrimary();
        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        IDriverLog driverLog = driverLogManager.getDriverLog(isPrimaryLogout);
        if (driverLog == null) {
            // A missing log is reported through the machine's shared failure transition rather
            // than a state-specific event.
            return getStateMachine().getGenericFailure();
        }
        int currentStatus = driverLog.getCurrentDutyStatus();
        if (currentStatus == 2) {
            // Switch from D to On
            HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(
                    driverLog, 3, DTDateTime.now(), null, 0, true);
            Logger.get().d(LOG_TAG, "Automatic switch from D to ON");
        }
        else if (currentStatus == 1) {
            // Switch from SB to OFF
            HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(
                    driverLog, 0, DTDateTime.now(), null, 0, true);
            Logger.get().d(LOG_TAG, "Automatic switch from SB to OFF");
        }
        else if (currentStatus == 0) {
            // With status 0 the branches split by driver: the primary driver has yard move
            // stopped, while a co-driver only has oilfield wait checked.
            if (isPrimaryLogout) {
                // Stop Yard Move
                YardMoveHandler.getInstance().stopYardMove(driverLog);
            }
            else {
                // If in OW, end the OW
                HOSRulesResults driverCoLoginHosRulesResults =
                        LoginApplication.getInstance().getDriverSession(isPrimaryLogout).getLastHOSResults();
                // Null last HOS results are treated as not being in oilfield wait, so no entry is
                // written.
                if (driverCoLoginHosRulesResults != null && driverCoLoginHosRulesResults.isOilfieldWaitOn()) {
                    IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
                    driverLogUtils.createOilfieldDriverLogEntry(
                            driverLog, 3, 1, null);
                    Logger.get().d(LOG_TAG, "Automatically ended oilfield wait");
                }
            }
        }

        // Any other duty status value falls through unchanged and still returns Success.
        return new TransitionData(new LogoutTransitionEvent.Success());
    }
}
