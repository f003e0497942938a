/*
 * Logic step that recomputes the driver's HOS results and then decides whether to offer a short
 * haul change. process resolves the driver log manager and keeps it in a field. It lets the HOS
 * application detect a rule change for the requested status, then runs an HOS calculation whose
 * results go to both the driver session and the machine's cached values. The state registers
 * itself as the calculation's event listener, and only the new big reset callback acts; that
 * callback uses the manager field set by process. An eligible driver gets the short haul prompt;
 * otherwise the step reports Success.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.Workflow.LogicState;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;

public class CheckingIfShortHaulChangeAllowedState extends LogicState<ChangeDutyStatusStateMachine> implements iHOSCalcEvents
{
    /**
     * Assigned in process before the calculation is built. onNewBigResetEvent dereferences it, so
     * that callback depends on process having run first.
     */
    private IDriverLogManager mDriverLogManager;

    public CheckingIfShortHaulChangeAllowedState(ChangeDutyStatusStateMachine stateMachine, int stateId)
    {
        super(stateMachine, stateId, "Checking if the driver is eligible for short haul");
    }

    @Override
    public TransitionData process()
    {
        ChangeDutyStatusTransitionEvent.ChangeDutyStatusData changeDutyStatusData = getStateMachine().getCachedValues().getChangeDutyStatusData();

        HOSApplication hosApplication = HOSApplication.getInstance();
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

        // Without the manager or the HOS application nothing can be calculated, so the change ends
        // in the machine's generic failure. A missing driver log below ends the same way.
        if (mDriverLogManager == null || hosApplication == null)
            return getStateMachine().getGenericFailure();

        IDriverLog driverLog = mDriverLogManager.getDriverLog(changeDutyStatusData.isPrimaryDriver());
        if (driverLog == null)
            return getStateMachine().getGenericFailure();

        // Rule detection for the requested status comes before the results are recomputed and
        // before the short haul eligibility test.
        hosApplication.detectChangeRule(driverLog, changeDutyStatusData.isPrimaryDriver(), changeDutyStatusData.getNewDutyStatus());

        calculateHOSRuleResults(driverLog, changeDutyStatusData.isPrimaryDriver());

        // Check if the driver is eligible for short haul.
        if (hosApplication.isEligibleForShortHaul(changeDutyStatusData.isPrimaryDriver(), changeDutyStatusData.getNewDutyStatus()))
        {
            return new TransitionData<>(new ChangeDutyStatusTransitionEvent.PromptShortHaulChangeData());
        }

        return new TransitionData<>(new ChangeDutyStatusTransitionEvent.Success());
    }

    /**
     * Builds an HOSCalc for the log's last rule id and registers this state for its events. It
     * gathers the calculation entries up to now and calculates over the log's unique rules from
     * the earliest entry's time to now, using the session's active start of day.
     */
    private void calculateHOSRuleResults(IDriverLog driverLog, boolean isPrimaryDriver)
    {
        final DTDateTime nowTime = DTDateTime.now();
        int curRuleId = driverLog.getLastHosRuleId();
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(curRuleId);
        HOSCalc hosCalc = new HOSCalc(hosRule);
        hosCalc.addHOSCalcEvents(this);
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        Driver driver = driverSession.getDriver();
        // Defaults to false, so a session with no driver calculates as if the driver's SB pairing
        // flag were off.
        boolean sbWillPair = false;

        if (driver != null)
        {
            sbWillPair = driver.getSBWillPair();
        }

        List<IDriverLogEntry> entries = driverLog.getHosEngineCalcEntries(nowTime, 2);
        // Taken from the same entries passed to calculate, so the rule window and the entries
        // cover the same span.
        DTDateTime earliestDt = IDriverLog.getEarliestDt(entries);

        HOSRulesResults hosResults = hosCalc.calculate(driverLog.getUniqueHosRules(earliestDt, nowTime), entries, nowTime, DTUtils.getTimeOffsets(), driverSession.getActiveStartOfDay(), sbWillPair, false);
        // A null result leaves the session's previous results and the cached values unchanged.
        if (hosResults != null)
        {
            driverSession.setLastHOSResults(hosResults);
            getStateMachine().getCachedValues().setHosRulesResults(hosResults);
        }
    }

    /**
     * Shift reset events cause no action in this state.
     */
    @Override
    public void onShiftResetEvent(HOSCalc hosCalc, DTDateTime dtDateTime)
    {

    }

    /**
     * When the driver's HOS module auto-selects big resets, a remark entry with type detail 4 is
     * written at the reset time. Otherwise the time becomes the session's manual big reset, but
     * only if none is set yet, so the first reported reset is kept. In both cases the session's
     * active start of day is then re-detected. Nothing happens when the log is missing.
     */
    @Override
    public void onNewBigResetEvent(HOSCalc hosCalc, DTDateTime bigResetTime)
    {
        boolean isPrimaryDriver = getStateMachine().getCachedValues().getChangeDutyStatusData().isPrimaryDriver();
        IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
        IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimaryDriver);
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        if (driverLog != null)
        {
            if (Config.getInstance().getHosModule(driverLog.getDriverId()).getAutoBigResetSelection())
            {
                driverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, bigResetTime, 4, "");
            }
            else if (driverSession.getManualBigResetTime() == null)
            {
                driverSession.setManualBigResetTime(bigResetTime);
            }

            HOSApplication.getInstance().detectNewActiveStartOfDay(driverSession);
        }
    }

    /**
     * Lists of big resets cause no action here.
     */
    @Override
    public void onBigResetsEvent(HOSCalc hosCalc, ArrayList<DTDateTime> arrayList)
    {

    }

    /**
     * Canadian deferral violations cause no action here.
     */
    @Override
    public void onCanadianDeferralViolation(HOSCalc hosCalc, DTDateTime violationDt, int violationType)
    {

    }
}
