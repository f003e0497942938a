/*
 * Logic state that computes HOS rule results for the logging-in driver's log and passes them on.
 * It first resets the cached previous-off-duty-adjusted flag, then sets it from the log. It stores
 * the fresh results on the driver session, runs small-reset handling, and returns a
 * DetectOilFieldData carrying the log, the session and the results. A missing log or a failed
 * calculation gives the generic failure.
 */
package com.pelrarel.ignition.application.login.statemachine.states;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.DetectOilFieldData;
import com.pelrarel.ignition.session.DriverSession;

/**
 * This class is the state for checking on duty too early.
 */
public class CheckingOnDutyTooEarlyState extends LogicState<LoginStateMachine>
{
    public CheckingOnDutyTooEarlyState(LoginStateMachine machine, int id)
    {
        super(machine, id, "Checking on duty too early");
    }

    @Override
    public TransitionData process()
    {
        LoginStateMachine.CachedValues cachedValues = getStateMachine().getCachedValues();
        // Reset before the null check, so a failure path leaves the flag false rather than a value
        // from an earlier pass.
        cachedValues.setPreviousOffDutyWasAdjusted(false);
        IDriverLog loginDriverLog = cachedValues.getDriverLogManager().getDriverLog(cachedValues.isPrimaryDriver());
        DriverSession driverSession = cachedValues.getLoginApplication().getDriverSession(cachedValues.isPrimaryDriver());

        if (loginDriverLog != null)
        {
            cachedValues.setPreviousOffDutyWasAdjusted(loginDriverLog.checkPreviousDutyStatusOfTypeWasAdjusted(0));
            HOSRulesResults hosRulesResults = getStateMachine().calculateHosRuleResults(loginDriverLog);
            if (hosRulesResults == null)
            {
                // Something went wrong
                return getStateMachine().getGenericFailure();
            }

            // Stored on the session before returning, so later states that read getLastHOSResults
            // see these results.
            driverSession.setLastHOSResults(hosRulesResults);

            HOSProcessor.getInstance().getDutyStatusHandler().checkSmallResetHandling(loginDriverLog);
            return new TransitionData<>(new DetectOilFieldData(loginDriverLog,driverSession,hosRulesResults));
        }
        else
        {
            // Something went wrong
            return getStateMachine().getGenericFailure();
        }
    }
}
