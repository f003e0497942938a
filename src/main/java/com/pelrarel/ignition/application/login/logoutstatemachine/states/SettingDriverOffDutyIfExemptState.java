/*
 * Sets an ELD-exempt driver's log to off duty during logout, then picks the next logout step.
 * process resolves the driver log manager from the container and looks up both the log and the
 * driver by the primary flag in the logout params. It changes duty status through the HOS duty
 * status handler when needed and returns either PromptForDutyStatusChange or RelayUpgrade.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;

/**
 * If driver is exempt to ELD and is not in off duty, will change duty status to off duty.
 */
public class SettingDriverOffDutyIfExemptState extends LogicState<LogoutStateMachine> {

    /**
     * Constructs a new {@link SettingDriverOffDutyIfExemptState}
     * @param machine A {@link LogoutStateMachine}
     * @param stateId An id for the state
     */
    public SettingDriverOffDutyIfExemptState(LogoutStateMachine machine, int stateId) {
        super(machine, stateId, "Setting driver off duty if ELD exempt");
    }

    @Override
    public TransitionData process() {

        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        boolean isPrimary = getStateMachine().getLogoutParams().isPrimary();
        IDriverLog driverLog = driverLogManager.getDriverLog(isPrimary);

        // Duty status 0 is off duty
        if (LoginApplication.getInstance().getDriver(isPrimary).isEldExempt() && driverLog.getCurrentDutyStatus() != 0) {
            // This runs only when the driver is exempt and not already in status 0, so an exempt
            // driver who is already off duty gets no duplicate duty status event.
            HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(
                    driverLog, 0, DTDateTime.now(), null, 0, true);
        }

        // The duty status prompt is considered only on the old logout path. When
        // StartingLogoutState has marked the ELD logout process in the cached values, this state
        // always goes to RelayUpgrade.
        if (!getStateMachine().getCachedValues().useEldLogoutProcess()) {
            HOSApplication hosApp = (HOSApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_HOS);
            // If the HOS application is not registered, the lookup gives null and the state falls
            // through to RelayUpgrade instead of prompting.
            if (hosApp != null) {
                if(hosApp.shouldPromptForDutyStatusChangeOnLogout(isPrimary)){
                    return new TransitionData(new LogoutTransitionEvent.PromptForDutyStatusChange());
                }
            }
        }
        return new TransitionData(new LogoutTransitionEvent.RelayUpgrade());
    }

}
