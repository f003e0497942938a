/*
 * Recomputes hours-of-service violations and deferral remarks over a window of log days ending at
 * an output time, and compares them with the entries already stored in the driver log. calculate
 * feeds the log's engine entries to an HOSCalc and calls doCalculation at day boundaries, just
 * before each duty status change, at work time extension entries and at the end. doCalculation
 * collects violations into mCalculatedViolations, while the engine's onCanadianDeferralViolation
 * callback adds remarks to mCalculatedRemarks. The collected results are sorted, deduplicated and
 * matched against stored ones by timestamp and type, then returned as entries to add, stored
 * entries not reproduced, violation end events and rest break and on-duty flags. calculate resets
 * and fills instance fields, so calls on one instance must not overlap.
 */
package com.dorderix.hos.logdayscalc;

import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.hos.R;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HosCalculationForLogPeriod implements iHOSCalcEvents{
    /**
     * Orders violations by timestamp, then type; a result of 0 is the identity used both to drop
     * duplicates and to match calculated violations against stored ones, so rule id plays no part.
     * Example: two violations at the same second with types 3 and 5 sort type 3 first, while two
     * with the same time and type compare equal even if their rule ids differ.
     */
    private static final Comparator<IViolationDriverLogEntry> VIOLATION_COMPARATOR = new Comparator<IViolationDriverLogEntry>() {
        @Override
        public int compare(IViolationDriverLogEntry newEntry, IViolationDriverLogEntry driverLogEntry) {
            DTDateTime newViolationTime = newEntry.getTimestamp();
            DTDateTime existingViolationTime = driverLogEntry.getTimestamp();
            int result;
            if(newViolationTime.isLess(existingViolationTime)) {
                result =  -1;
            } else if(newViolationTime.isGreater(existingViolationTime)) {
                result =  1;
            } else {
                result = Integer.compare(newEntry.getType(), driverLogEntry.getType());
            }
            return result;
        }
    };

    /**
     * Orders remarks by timestamp, then remark type, then subtype; remarks equal on all three
     * count as the same remark, so the remark text is never compared.
     */
    private static final Comparator<IRemarkDriverLogEntry> REMARK_COMPARATOR = new Comparator<IRemarkDriverLogEntry>() {
        @Override
        public int compare(IRemarkDriverLogEntry first, IRemarkDriverLogEntry second) {
            DTDateTime firstTimestamp = first.getTimestamp();
            DTDateTime secondTimestamp = second.getTimestamp();
            int result;
            if(firstTimestamp.isLess(secondTimestamp)) {
                result = -1;
            } else if (firstTimestamp.isGreater(secondTimestamp)) {
                result = 1;
            } else {
                result = Integer.compare(first.getRemarkType(), second.getRemarkType());
                if (result == 0) {
                    result = Integer.compare(first.getRemarkSubType(), second.getRemarkSubType());
                }
            }

            return result;
        }
    };

    private final IDriverLog mDriverLog;
    private final ModHOSRules mModHosRules;
    /**
     * Passed unchanged to getHosEngineCalcEntries to choose which entries the engine receives.
     */
    private final int mCalculationDataToUse;
    /**
     * Day start hour used for every day boundary computed in this class.
     */
    private final int mDayStartHour;
    /**
     * Engine input for the current run; buildViolationEndEvents also scans it, so it relies on
     * calculate having filled it first.
     */
    private List<IDriverLogEntry> mHosCalculationEntries;
    /**
     * Replaced at each rule change entry and set to null after a run, so doCalculation only works
     * during calculate.
     */
    private HOSCalc mHosCalc;
    private final IDriverLogEntryFactory mDriverLogEntryFactory;
    private final boolean mSBWillPair;
    /**
     * Filled by onCanadianDeferralViolation during one calculate run.
     */
    private List<IRemarkDriverLogEntry> mCalculatedRemarks;
    private final Context mApplicationContext;
    /**
     * Set by doCalculation when possible violation 2 is reported; reset at the start of each run.
     */
    private boolean mLongOnDutyExceeded;
    /**
     * Set with mMinRestBreakPeriodSeconds when possible violation 10 is reported; the seconds
     * value comes from the last calculation that reported it.
     */
    private boolean mNeededRestBreakNotTaken;
    private int mMinRestBreakPeriodSeconds;
    private List<IViolationDriverLogEntry> mCalculatedViolations;
    /**
     * Rule id stamped on each new violation; it follows the latest rule change entry seen while
     * replaying.
     */
    private int mRuleId;

    /**
     * Resolves the entry factory and Context from the container, reads the day start hour from the
     * log, and takes the sleeper berth pairing setting from the driver found by the log's driver
     * id; when no driver is found the setting is false.
     */
    public HosCalculationForLogPeriod(IDriverLog driverLog, ModHOSRules modHOSRules, int ruleId,
                                      int calculationDataToUse) {
        IPortableIoC container = Container.getInstance();
        mDriverLogEntryFactory = container.resolve(IDriverLogEntryFactory.class);
        mApplicationContext = container.resolve(Context.class);
        mDriverLog = driverLog;
        mModHosRules = modHOSRules;
        mCalculationDataToUse = calculationDataToUse;
        mDayStartHour = driverLog.getDayStartHour();
        String driverId = driverLog.getDriverId();
        Driver driver = LoginApplication.getInstance().getDriverById(driverId);
        mSBWillPair = (driver != null) && driver.getSBWillPair();
    }

    /**
     * Same setup as the first constructor, except the sleeper berth pairing setting comes from the
     * caller.
     */
    public HosCalculationForLogPeriod(IDriverLog driverLog, ModHOSRules modHOSRules, int ruleId,
                                      int calculationDataToUse, boolean sbWillPair) {
        IPortableIoC container = Container.getInstance();
        mDriverLogEntryFactory = container.resolve(IDriverLogEntryFactory.class);
        mApplicationContext = container.resolve(Context.class);
        mDriverLog = driverLog;
        mModHosRules = modHOSRules;
        mCalculationDataToUse = calculationDataToUse;
        mDayStartHour = driverLog.getDayStartHour();
        String driverId = driverLog.getDriverId();
        LoginApplication.getInstance().getDriverById(driverId);
        mSBWillPair = sbWillPair;
    }

    public IHosCalculationChangeResult calculate(DTDateTime outputTimestamp){
        mLongOnDutyExceeded = false;
        mNeededRestBreakNotTaken = false;
        mMinRestBreakPeriodSeconds = 0;

        // The window starts logDisplayDays day starts before outputTimestamp, using the last
        // rule's display days or 7 when that rule id resolves to no rule.
        int hosRuleId = mDriverLog.getLastHosRuleId();
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(hosRuleId);
        int logDisplayDays = hosRule != null ? hosRule.getLogDisplayDays() : 7;
        DTDateTime time7DayBefore = DTUtils.getDayStartInUtc(outputTimestamp, -logDisplayDays, mDayStartHour);

        // Each stored entry is paired with a false flag that matching later sets to true when a
        // calculated entry equals it.
        List<IDriverLogEntry> existingViolations = mDriverLog.getDriverLogEntriesBetweenTimes(48, time7DayBefore, outputTimestamp);
        List<Tuple<IViolationDriverLogEntry, Boolean>> existingNotShortHaulViolations = new ArrayList<>();
        for (IDriverLogEntry violation : existingViolations) {
            existingNotShortHaulViolations.add(new Tuple<>((IViolationDriverLogEntry) violation, false));
        }
        mCalculatedViolations = new ArrayList<>();

        List<IDriverLogEntry> existingRemarks = mDriverLog.getDriverLogEntriesBetweenTimes(45, time7DayBefore, outputTimestamp);
        List<Tuple<IRemarkDriverLogEntry, Boolean>> matchedExistingRemarks = new ArrayList<>();
        for (IDriverLogEntry remark : existingRemarks) {
            // Only the invalid deferral remarks (type 10) come from the calculation.
            if (((IRemarkDriverLogEntry) remark).getRemarkType() == 10) {
                matchedExistingRemarks.add(new Tuple<>((IRemarkDriverLogEntry) remark, false));
            }
        }
        mCalculatedRemarks = new ArrayList<>();

        // Copied into a new list so the engine and buildViolationEndEvents read a list owned by
        // this run.
        List<IDriverLogEntry> hosCalculationEvents = mDriverLog.getHosEngineCalcEntries(outputTimestamp, mCalculationDataToUse);
        mHosCalculationEntries = new ArrayList<>();
        mHosCalculationEntries.addAll(hosCalculationEvents);

        // The engine starts with the rule in force at the window start, which can differ from the
        // last rule used for the display days above.
        mRuleId = mDriverLog.getLastHosRuleIdByTime(time7DayBefore);
        IHosRule hosRuleToUsed = mModHosRules.getRule(mRuleId);
        mHosCalc = new HOSCalc(hosRuleToUsed);
        mHosCalc.addHOSCalcEvents(this);

        DTDateTime lastEventTime = null;
        for(IDriverLogEntry hosEvent : mHosCalculationEntries){
            // Rule changes are applied whether or not they fall inside the window; the listener is
            // removed from the old engine first so it stops reporting into this object.
            if(hosEvent instanceof IRuleChangeDriverLogEntry){
                mHosCalc.removeHOSCalcEvents(this);
                mRuleId = ((IRuleChangeDriverLogEntry) hosEvent).getNewRuleId();
                IHosRule newHosRuleToUsed = mModHosRules.getRule(mRuleId);
                mHosCalc = new HOSCalc(newHosRuleToUsed);
                mHosCalc.addHOSCalcEvents(this);
            }

            DTDateTime eventTime = hosEvent.getTimestamp();
            // Only entries inside the window trigger calculations, although the engine always
            // receives the whole entry list.
            if(eventTime != null && eventTime.isGreaterEq(time7DayBefore) && eventTime.isLessEq(outputTimestamp)){
                if(hosEvent instanceof IDutyStatusDriverLogEntry){
                    DTDateTime eventDayStart = DTUtils.getDayStartInUtc(eventTime, mDayStartHour);
                    // Runs a calculation at every day start between the previous duty status and
                    // this one. Example: previous status on day 1 and this one on day 3 gives
                    // calculations at the starts of day 2 and day 3.
                    if(lastEventTime != null){
                        DTDateTime lastEventDayStart = DTUtils.getDayStartInUtc(lastEventTime, mDayStartHour);

                        while(lastEventDayStart.isLess(eventDayStart)){
                            lastEventDayStart = DTUtils.getDayStartInUtc(lastEventDayStart, 1, mDayStartHour);
                            doCalculation(lastEventDayStart);
                        }
                    }

                    // Calculating one second before the change captures the state while the
                    // previous status still applies.
                    DTDateTime oneSecondAgo = eventTime.getDateOffsetBySeconds(-1L);
                    doCalculation(oneSecondAgo);
                    lastEventTime = eventTime;
                }
                if(hosEvent instanceof IWorkTimeExtDriverLogEntry){
                    // Clearing drops every violation collected so far, so violations from before
                    // the latest extension are kept only if later calculations report them again.
                    mCalculatedViolations.clear();
                    doCalculation(eventTime);
                }
            }
        }

        // Final calculation at the output time, after which the listener is detached and the
        // engine released.
        doCalculation(outputTimestamp);
        mHosCalc.removeHOSCalcEvents(this);
        mHosCalc = null;

        // Sorting must come first because removeRepeatedViolations only compares neighbours.
        Collections.sort(mCalculatedViolations, VIOLATION_COMPARATOR);
        removeRepeatedViolations(mCalculatedViolations);
        // Calculated violations that equal a stored one are dropped and the stored one is flagged;
        // the rest are kept only when their rule id resolves to a rule that is not short haul.
        List<IViolationDriverLogEntry> violationsToAdd = getViolationsToAddAndMarkMatchedInExisting(mCalculatedViolations, existingNotShortHaulViolations);
        violationsToAdd = ListUtils.filter(violationsToAdd, new IFunction1<IViolationDriverLogEntry, Boolean>() {
            @Override
            public Boolean call(IViolationDriverLogEntry violationDriverLogEntry) {
                IHosRule hosRule = Config.getInstance().getHosRules().getRule(violationDriverLogEntry.getRuleId());
                return hosRule != null && !hosRule.isShortHaulRule();
            }
        });

        Collections.sort(violationsToAdd, VIOLATION_COMPARATOR);

        // Stored violations that no calculation reproduced, returned through clone().
        List<IViolationDriverLogEntry> notMatchedExistingViolations = new ArrayList<>();
        for (Tuple<IViolationDriverLogEntry, Boolean> existingHosViolation : existingNotShortHaulViolations) {
            if(!existingHosViolation.getSecond()) {
                notMatchedExistingViolations.add((IViolationDriverLogEntry) ((IDriverLogEntry) existingHosViolation.getFirst()).clone());
            }
        }
        Collections.sort(notMatchedExistingViolations, VIOLATION_COMPARATOR);

        Collections.sort(mCalculatedRemarks, REMARK_COMPARATOR);
        removeRepeatedRemarks(mCalculatedRemarks);
        // Same matching for remarks, against the stored type 10 remarks only.
        List<IRemarkDriverLogEntry> remarksToAdd = getRemarksToAddAndMarkMatchedInExisting(mCalculatedRemarks, matchedExistingRemarks);
        Collections.sort(remarksToAdd, REMARK_COMPARATOR);

        List<IRemarkDriverLogEntry> notMatchedExistingRemarks = new ArrayList<>();
        for (Tuple<IRemarkDriverLogEntry, Boolean> matchedExistingRemark : matchedExistingRemarks) {
            if(!matchedExistingRemark.getSecond()){
                notMatchedExistingRemarks.add((IRemarkDriverLogEntry) ((IDriverLogEntry) matchedExistingRemark.getFirst()).clone());
            }
        }

        Collections.sort(notMatchedExistingRemarks, REMARK_COMPARATOR);
        // End events are built only for violations that are new in this run.
        List<IViolationEndDriverLogEntry> violationEndEvents = buildViolationEndEvents(violationsToAdd);

        HosCalculationChangeResult hosCalculationChangeResult =
                new HosCalculationChangeResult(violationsToAdd,
                        violationEndEvents,
                        notMatchedExistingViolations,
                        remarksToAdd,
                        notMatchedExistingRemarks,
                        mLongOnDutyExceeded,
                        mNeededRestBreakNotTaken,
                        mMinRestBreakPeriodSeconds);

        return hosCalculationChangeResult;
    }

    /**
     * For each violation with a timestamp, scans the engine entries in list order for the first
     * duty status strictly later than it whose status is not 2, and creates one end event for it;
     * a violation with no such later status gets no end event.
     */
    private List<IViolationEndDriverLogEntry> buildViolationEndEvents(List<IViolationDriverLogEntry> violationsToAdd) {
        List<IViolationEndDriverLogEntry> violationEndsToAdd = new ArrayList<>();
        for (IViolationDriverLogEntry violation : violationsToAdd) {
            DTDateTime violationTime = violation.getTimestamp();
            if(violationTime != null){
                for(IDriverLogEntry hosEvent : mHosCalculationEntries){
                    DTDateTime eventTime = hosEvent.getTimestamp();
                    // isLessEq negated means an entry at exactly the violation time is skipped.
                    if(eventTime != null && hosEvent instanceof IDutyStatusDriverLogEntry && !eventTime.isLessEq(violationTime)){
                        IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) hosEvent;
                        // a violation ends at the first later duty status that is not driving
                        if(dutyStatus.getDutyStatus() != 2){
                            IViolationEndDriverLogEntry violationEnd =
                                    mDriverLogEntryFactory.createViolationEndDriverLogEntry(violationTime,
                                            violation.getType(), violation.getRuleId(),
                                            mDriverLog.getDriverId(),
                                            dutyStatus);
                            violationEndsToAdd.add(violationEnd);
                            break;
                        }
                    }
                }
            }
        }

        return violationEndsToAdd;
    }

    /**
     * Every stored entry equal to a calculated one is flagged, not only the first, so duplicate
     * stored entries all count as matched; calculated entries with no match are returned in input
     * order.
     */
    private List<IViolationDriverLogEntry> getViolationsToAddAndMarkMatchedInExisting(List<IViolationDriverLogEntry> calculated, List<Tuple<IViolationDriverLogEntry, Boolean>> existing) {
        List<IViolationDriverLogEntry> violationsToAdd = new ArrayList<>();
        for (IViolationDriverLogEntry newViolation : calculated) {
            boolean found = false;
            for (Tuple<IViolationDriverLogEntry, Boolean> ruleEntryPair : existing) {
                IViolationDriverLogEntry existingViolation = ruleEntryPair.getFirst();

                if(VIOLATION_COMPARATOR.compare(existingViolation, newViolation) == 0) {
                    found = true;
                    ruleEntryPair.setSecond(true);
                }
            }

            if(!found) {
                violationsToAdd.add(newViolation);
            }
        }

        return violationsToAdd;
    }

    /**
     * Works like the violation matcher, using REMARK_COMPARATOR equality.
     */
    private List<IRemarkDriverLogEntry> getRemarksToAddAndMarkMatchedInExisting(List<IRemarkDriverLogEntry> calculated,
                                                                                List<Tuple<IRemarkDriverLogEntry, Boolean>> existing) {
        List<IRemarkDriverLogEntry> remarksToAdd = new ArrayList<>();
        for (IRemarkDriverLogEntry calculatedRemark : calculated) {
            boolean found = false;

            for (Tuple<IRemarkDriverLogEntry, Boolean> existingRemark : existing) {
                IRemarkDriverLogEntry existingRemarkEntry = existingRemark.getFirst();

                if (REMARK_COMPARATOR.compare(existingRemarkEntry, calculatedRemark) == 0) {
                    found = true;
                    existingRemark.setSecond(true);
                }
            }

            if(!found) {
                remarksToAdd.add(calculatedRemark);
            }
        }

        return remarksToAdd;
    }

    /**
     * Walks from the end so removing index i never shifts entries still to be visited; index 0 has
     * no predecessor and is skipped. Example: [X at 10:00 type 3, X at 10:00 type 3, Y] removes
     * index 1 and leaves two entries.
     */
    private void removeRepeatedViolations(List<IViolationDriverLogEntry> sortedViolations) {
        for (int i = sortedViolations.size() - 1; i >= 0 ; i--) {
            if(i <= 0) {
                continue;
            }
            IViolationDriverLogEntry current = sortedViolations.get(i);
            IViolationDriverLogEntry previous = sortedViolations.get(i - 1);
            if(VIOLATION_COMPARATOR.compare(current, previous) == 0) {
                sortedViolations.remove(i);
            }
        }
    }

    /**
     * Same backward neighbour removal as for violations; the list must already be sorted with
     * REMARK_COMPARATOR.
     */
    private void removeRepeatedRemarks(List<IRemarkDriverLogEntry> sortedRemarks) {
        for (int i = sortedRemarks.size() - 1; i >= 0 ; i--) {
            if (i <= 0) {
                continue;
            }

            IRemarkDriverLogEntry current = sortedRemarks.get(i);
            IRemarkDriverLogEntry previous = sortedRemarks.get(i - 1);

            if (REMARK_COMPARATOR.compare(current, previous) == 0) {
                sortedRemarks.remove(i);
            }
        }
    }

    /**
     * Runs the engine up to time over all engine entries, using the log's unique rules from the
     * earliest entry onward; a null result adds nothing.
     */
    private void doCalculation(DTDateTime time){
        DTDateTime earliestLogEntry = IDriverLog.getEarliestDt(mHosCalculationEntries);
        HOSRulesResults isViolating = mHosCalc.calculate(mDriverLog.getUniqueHosRules(earliestLogEntry, null),
                mHosCalculationEntries, time,
                DTUtils.getTimeOffsets(), mDayStartHour, mSBWillPair, true);
        if(isViolating != null){

            if(isViolating.getViolations().hasPossibleViolations()){
                HOSViolations possibleViolations = isViolating.getViolations();

                // Once set, both flags stay true for the rest of the run even if later
                // calculations no longer report these possible violations.
                if(possibleViolations.hasPossibleViolation(10)){
                    mNeededRestBreakNotTaken = true;
                    mMinRestBreakPeriodSeconds = isViolating.getHosRules().getMinBreakPeriodSeconds();
                }

                if (possibleViolations.hasPossibleViolation(2)) {
                    mLongOnDutyExceeded = true;
                }
            }

            HOSViolations violations = isViolating.getViolations();
            List<Integer> violationTypes = violations.getViolationTypes();
            // Every reported violation time becomes a new entry stamped with the current mRuleId;
            // successive calls report the same violations again, which the sort and
            // removeRepeatedViolations later collapse.
            for (int violationType : violationTypes) {
                List<DTDateTime> timeIntervals = violations.getViolationTimes(violationType);

                if(timeIntervals != null){
                    for (DTDateTime violationTime : timeIntervals) {
                        IViolationDriverLogEntry violation =
                                mDriverLogEntryFactory.createViolationDriverLogEntry(violationTime, mRuleId, violationType, mDriverLog.getDriverId());
                        mCalculatedViolations.add(violation);
                    }
                }
            }
        }
    }

    /**
     * Reset events from the engine are not used by this calculation.
     */
    @Override
    public void onNewBigResetEvent(HOSCalc calc, DTDateTime time) {}

    @Override
    public void onBigResetsEvent(HOSCalc calc, ArrayList<DTDateTime> resets) {}

    @Override
    public void onShiftResetEvent(HOSCalc calc, DTDateTime resetTime) {}

    /**
     * Engine callback fired during doCalculation: maps deferral violation codes 11 to 14 to a
     * message and remark subtype and adds a type 10 remark at the given time. Any other code still
     * adds a remark, with subtype 0 and no message looked up.
     */
    @Override
    public void onCanadianDeferralViolation(HOSCalc calc, DTDateTime time, int violation) {
        int remarkSubType = 0;
        int messageId = -1;

        switch (violation) {
            case 11:
                messageId = R.string.hos_violation_name_can_deferral_cancel_day2_total_drive;
                remarkSubType = 112;
                break;

            case 12:
                messageId = R.string.hos_violation_name_can_deferral_cancel_day2_total_offduty;
                remarkSubType = 113;
                break;

            case 13:
                messageId = R.string.hos_violation_name_can_deferral_cancel_day1_offduty;
                remarkSubType = 110;
                break;

            case 14:
                messageId = R.string.hos_violation_name_can_deferral_cancel_day2_offduty;
                remarkSubType = 111;
                break;
        }

        String remark = messageId >= 0 ? mApplicationContext.getString(messageId) : "";
        IRemarkDriverLogEntry remarkEntry = mDriverLogEntryFactory.createRemarkDriverLogEntryTypeDetail(time,
                10, remarkSubType, remark, mDriverLog.getDriverId());
        // Added to the list of the current run; calculate later sorts, deduplicates and matches it
        // against the stored remarks.
        mCalculatedRemarks.add(remarkEntry);
    }

}
