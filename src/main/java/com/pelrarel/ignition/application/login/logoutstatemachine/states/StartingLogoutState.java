package com.pelrarel.ignition.application.login.logoutstatemachine.states;

import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

/**
 * Begins and prepares logout process.
 */
public class StartingLogoutState extends LogicState<LogoutStateMachine> {

    /**
     * Constructs a new {@link StartingLogoutState}
     * @param machine A {@link LogoutStateMachine}
     * @param stateId An id for the state
     */
    public StartingLogoutState(LogoutStateMachine machine, int stateId) {
        super(machine, stateId, "Starting logout process");
    }

    @Override
    public TransitionData process() {
        LoginApplication loginApplication = LoginApplication.getInstance();
        // The check runs before any session changes, so a moving vehicle leaves the logout flags
        // and session untouched.
        if (VehicleApplication.getInstance().isInMotion()) {
            return new TransitionData(new LogoutTransitionEvent.InMotion());
        }

        // Reconcile one more time
        VehicleApplication.getInstance().reconcileVehicleAssociationRecord(IVehicleAssociationEventData.EventSourceType.DriverLogout);

        // The in-progress flag is set before the session logout begins, so code that reads it sees
        // the logout during these calls.
        loginApplication.setIsLogoutInProgress(true);
        loginApplication.beginSessionLogout(getStateMachine().getLogoutParams().isPrimary());
        loginApplication.refreshAuthentication();

        // Use the old logout process unless the OBC is associated to the driver and is an ELD vehicle
        if (!VehicleApplication.getLinkedObc().isAssociatedToDriver() || !VehicleApplication.getLinkedObc().isEldVehicle()) {
            // 65552 is the HOS application id
            if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_HOS)) {
                return new TransitionData(new LogoutTransitionEvent.CertifyLogs());
            }
            else {
                return new TransitionData(new LogoutTransitionEvent.RelayUpgrade());
            }
        }
        else {
            // This cached flag is read by later states, such as SettingDriverOffDutyIfExemptState,
            // to pick between the old and ELD flows.
            getStateMachine().getCachedValues().setUseEldLogoutProcess(true);
            return new TransitionData(new LogoutTransitionEvent.PromptEndSpecialDrivingCondition());
        }
    }
}
