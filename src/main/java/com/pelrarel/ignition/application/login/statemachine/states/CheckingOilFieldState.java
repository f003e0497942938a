/*
 * Logic state that acts on the DetectOilFieldData held by the state machine's detect-oil-field
 * transition event, the same data type CheckingOnDutyTooEarlyState returns. If all its parts and
 * the HOS application are present, it first records an oilfield end entry when oilfield wait was
 * on. It then chooses between the short-haul prompt and the duty-status-change check. Every other
 * path returns the state machine's generic failure.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.DetectOilFieldData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;

public class CheckingOilFieldState extends LogicState<LoginStateMachine> {

    private static final String LOG_TAG = CheckingOilFieldState.class.getSimpleName();

    public CheckingOilFieldState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Checking oil field wait");
    }

    @Override
    public TransitionData process()
    {
        DetectOilFieldData dOFData = getStateMachine().getDetectOilFieldTransitionEvent().getEvent();
        HOSApplication hosApplication = HOSApplication.getInstance();
        // A null in any of these (the event data, its HOS results, driver log or driver session,
        // or the HOS instance) skips straight to the generic failure at the end.
        if (dOFData != null && dOFData.getHosRulesResults() != null
                && dOFData.getDriverLog() != null
                && dOFData.getDriverSession() != null
                && hosApplication != null)
        {
            LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
            HOSRulesResults hosRulesResults = dOFData.getHosRulesResults();
            IDriverLog loginDriverLog = dOFData.getDriverLog();
            DriverSession driverSession = dOFData.getDriverSession();

            // Add oilfield zone end entry if oilfield wait was already on when logged in
            if (hosRulesResults.isOilfieldWaitOn())
            {
                // The entry goes into the log carried by the event, and the numeric arguments are
                // passed to the driver log utilities unchanged.
                cachedValues.getDriverLogUtils().createOilfieldDriverLogEntry(
                        loginDriverLog, 3, 1, null);
                Logger.get().d(LOG_TAG, "detectOilfield(): created oilfield end driver log entry");
            }

            // Check if Short Haul Prompt should be displayed after ON Duty event
            if (Config.getInstance().getHosModule(cachedValues.getDriver().getId()).promptShortHaulWhenOnDuty()
                    && hosApplication.checkWhetherShortHaulAllowedAfterOnDuty(
                    cachedValues.isPrimaryDriver(), driverSession.getLastHOSResults(), loginDriverLog))
            {
                return new TransitionData<>(new LoginTransitionEvent.ShortHaulPrompt());
            }

            // Auto-disable of Short Haul
            else if (getStateMachine().checkAutoDisableShortHaul(loginDriverLog, driverSession, hosApplication))
            {
                return new TransitionData<>(new LoginTransitionEvent.CheckDutyStatusChange());
            }

            return getStateMachine().getGenericFailure();
        }

        // Something went wrong
        return getStateMachine().getGenericFailure();
    }
}
