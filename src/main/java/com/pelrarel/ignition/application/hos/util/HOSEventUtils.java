/*
 * Converts driver log data from the dorderix contract types into the HOS engine's event, rule,
 * date-time and time-offset types. getHosEvent walks the log entries in order and skips
 * dual-driver entries that are still awaiting approval. It sends each remaining entry, by its
 * event type code, to a private converter. Each converter checks the entry's interface, fills the
 * shared header through toHosEventHeader, then copies its own fields. getHosRule and
 * convertToEngineOffset are standalone field-by-field copies, the two DateTime helpers translate
 * between the utility and engine date types, and no state is kept between calls.
 */
package com.pelrarel.ignition.application.hos.util;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.engine.event.HOSEvent;
import com.pelrarel.ignition.common.engine.event.HOSEvtCoDriver;
import com.pelrarel.ignition.common.engine.event.HOSEvtDriverCycleChange;
import com.pelrarel.ignition.common.engine.event.HOSEvtDutyStatus;
import com.pelrarel.ignition.common.engine.event.HOSEvtHOSRules;
import com.pelrarel.ignition.common.engine.event.HOSEvtLogin;
import com.pelrarel.ignition.common.engine.event.HOSEvtPersonalConveyance;
import com.pelrarel.ignition.common.engine.event.HOSEvtRemark;
import com.pelrarel.ignition.common.engine.event.HOSEvtWorkTimeExt;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.ruleresult.HOSRule;
import com.pelrarel.ignition.common.engine.ruleresult.TimeOffsets;

import java.util.ArrayList;
import java.util.List;

public class HOSEventUtils {
    /** Convert module HOSRule to engine rule
     */
    public static HOSRule getHosRule(IHosRule rule) {
        // rule must not be null, because its getters are called with no check and nothing is
        // validated or range-checked on the way across.
        HOSRule engineRule = new HOSRule();
        // Each setter receives the matching getter's value unchanged, but several names differ
        // between the two sides. These include the allow-big-reset-decline flag, the total sleeper
        // time, the Canadian* getters feeding the Can* setters, and isOilfieldRule feeding
        // setOilActive. A new rule field therefore has to be wired on both sides by hand.
        engineRule.setRuleId(rule.getRuleId());
        engineRule.setRuleName(rule.getRuleName());
        engineRule.setRuleAbbreviation(rule.getRuleAbbreviation());
        engineRule.setCalcId(rule.getCalcId());
        engineRule.setLongOnDutyTimeFrame(rule.getLongOnDutyTimeFrame());
        engineRule.setMaxTotalLongOnDuty(rule.getMaxTotalLongOnDuty());
        engineRule.setMaxTotalDrive(rule.getMaxTotalDrive());
        engineRule.setMaxShortOnDuty(rule.getMaxShortOnDuty());
        engineRule.setSmallReset(rule.getSmallReset());
        engineRule.setBigReset(rule.getBigReset());
        engineRule.setAllowedBigResetDecline(rule.isAllowBigResetDecline());
        engineRule.setAllowBreakOnDuty(rule.isAllowBreakOnDuty());
        engineRule.setNewLongOnDuty(rule.isNewLongOnDuty());
        engineRule.setShortOnDutyCumulative(rule.isShortOnDutyCumulative());
        engineRule.setBigResetMinPeriod(rule.getBigResetMinPeriod());
        engineRule.setBigResetInclusiveStartHour(rule.getBigResetInclusiveStartHour());
        engineRule.setBigResetInclusiveEndHour(rule.getBigResetInclusiveEndHour());
        engineRule.setBigResetInclusiveCount(rule.getBigResetInclusiveCount());
        engineRule.setMinBreakPeriod(rule.getMinBreakPeriod());
        engineRule.setMaxTimeBeforeBreakRequired(rule.getMaxTimeBeforeBreakRequired());
        engineRule.setMaxOffDutyInMovingVehicle(rule.getMaxOffDutyInMovingVehicle());
        engineRule.setAdverseConditions(rule.getAdverseConditions());
        engineRule.setBigDay(rule.getBigDay());
        engineRule.setBigDayPrevDays(rule.getBigDayPrevDays());
        engineRule.setAdverseConditionExtendsOnDuty(rule.isAdverseConditionExtendsOnDuty());
        engineRule.setCountOnlyDriveTowardsTimeBeforeBreak(rule.isCountOnlyDriveTowardsTimeBeforeBreak());
        engineRule.setSbActive(rule.isSbActive());
        engineRule.setSbMinimalBreakPeriodLength(rule.getSbMinimalBreakPeriodLength());
        engineRule.setSbLongerSleeperPeriodLength(rule.getSbLongerSleeperPeriodLength());
        engineRule.setSbShorterSleeperPeriodLength(rule.getSbShorterSleeperPeriodLength());
        engineRule.setSbTotalBreakTimeRequired(rule.getSbTotalBreakTimeRequired());
        engineRule.setSbTotalSleeperTimeRequired(rule.getSbTotalSleeperRequired());
        engineRule.setSbShortOnDutyHoursAdd(rule.getSbShortOnDutyHoursAdd());
        engineRule.setSbJumpBackToFirstBreak(rule.isSbJumpBackToFirstBreak());
        engineRule.setSbExcludeBreakFromShortOnDuty(rule.isSbExcludeBreakFromShortOnDuty());
        engineRule.setSbMinSleeperInMovingVehicle(rule.getSbMinSleeperInMovingVehicle());
        engineRule.setSbMinimalBreakPeriodLengthForCoDriver(rule.getSbMinimalBreakPeriodLengthForCoDriver());
        engineRule.setSbTotalSleeperTimeRequiredForCoDriver(rule.getSbTotalSleeperTimeRequiredForCoDriver());
        engineRule.setCanDayStartHour(rule.getCanadianDayStartHour());
        engineRule.setCanMaxDailyDriveTime(rule.getCanadianMaxDailyDrive());
        engineRule.setCanMaxDailyOnDutyTime(rule.getCanadianMaxDailyOnDuty());
        engineRule.setCanMaxAccumulatedWorkTime(rule.getCanadianMaxAccumulatedWork());
        engineRule.setCanMinDailyOffDuty(rule.getCanadianMinDailyOffDuty());
        engineRule.setCanMinDailyOffDutyChunk(rule.getCanadianMinDailyOffDutyChunk());
        engineRule.setCanMinOffDutyBlockSize(rule.getCanadianMinOffDutyBlockSize());
        engineRule.setCanMinReqConsecBreakTimeCount(rule.getCanadianMinReqConsecBreakTimeCount());
        engineRule.setCanMinReqConsecBreakTime(rule.getCanadianMinReqConsecBreakTime());
        engineRule.setCanMinReqConsecBreakTimeFrame(rule.getCanadianMinReqConsecBreakTimeFrame());
        engineRule.setCanCycleNo(rule.getCanadianCycleNo());
        engineRule.setCanMaxExtraCumulOnDuty(rule.getCanadianMaxExtraCumulOnDuty());
        engineRule.setCanMinExtraCumulOffDuty(rule.getCanadianMinExtraCumulOffDuty());
        engineRule.setCanAddSmallResetAfterDays(rule.getCanadianAddSmallResetAfterDays());
        engineRule.setCanSmallResetHoursAdd(rule.getCanadianSmallResetHoursAdd());
        engineRule.setCanAllowDeferral(rule.getCanadianAllowDeferral());
        engineRule.setOilActive(rule.isOilfieldRule());
        engineRule.setOilDaysRequiredForReset(rule.getOilDaysRequiredForReset());
        engineRule.setOilBigReset(rule.getOilBigReset());
        return engineRule;
    }

    /** Convert drivers log entries to HosEvent list; returns null for an empty list
     */
    public static List<HOSEvent> getHosEvent(List<IDriverLogEntry> logEntries) {
        // The result keeps the input order of the entries that survive. Skipped entries and
        // entries that map to no event are left out, so the list can be shorter than the input.
        List<HOSEvent> hos10Events = new ArrayList<>();
        // logEntries itself must not be null, since size() is read first. An empty input gives
        // null, while a non-empty input whose entries are all dropped gives an empty list, so
        // callers must handle both.
        if (logEntries.size() == 0)
            return null;

        for (IDriverLogEntry logEntry : logEntries) {
            // Only entries implementing IDualDriverApproval are checked. An entry awaiting
            // approval whose transaction id has no content is still converted, because both
            // conditions must hold to skip it.
            if (logEntry instanceof IDualDriverApproval) {
                IDualDriverApproval driverApproval = (IDualDriverApproval)logEntry;
                // skip entries that are still waiting for dual driver approval
                if (StringUtils.hasContent(driverApproval.getDdaTransactionId()) && driverApproval.isAwaitingApproval()) {
                    continue;
                }
            }
            HOSEvent hosEvent = null;
            // Dispatch on the raw type code: 41 duty status, 40 login, 46 rule change, 105 cycle
            // change, 49 personal conveyance, 43 co-driver, 45 remark, 47 work time extension.
            switch (logEntry.getEventType()) {
                case 41:
                    hosEvent = toHosEvtDutyStatus(logEntry);
                    break;

                case 40:
                    hosEvent = toHosEvtLogin(logEntry);
                    break;

                case 46:
                    hosEvent = toHosEvtHosRules(logEntry);
                    break;

                case 105:
                    hosEvent = toHosEvtDriverCycleChange(logEntry);
                    break;

                case 49:
                    hosEvent = toHosEvtPersonalConveyance(logEntry);
                    break;

                case 43:
                    hosEvent = toHosEvtCoDriver(logEntry);
                    break;

                case 45:
                    hosEvent = toHosEvtRemark(logEntry);
                    break;

                case 47:
                    hosEvent = toHosEvtWorkTimeExt(logEntry);
                    break;

                // Any other type code produces no event and the entry is dropped.
                default:
                    break;
            }

            // A converter returns null when the entry does not implement the interface its type
            // code implies. Such an entry is dropped here instead of failing on a cast.
            if (hosEvent != null)
                hos10Events.add(hosEvent);
        }

        return hos10Events;
    }

    /**
     * Copies the six calendar fields one to one, with no time zone or offset adjustment.
     * hosTimeStamp must not be null.
     */
    public static DTDateTime toDTDateTime(DateTime hosTimeStamp) {
        return new DTDateTime(hosTimeStamp.getYear(), hosTimeStamp.getMonth(), hosTimeStamp.getDay(), hosTimeStamp.getHour(), hosTimeStamp.getMinute(), hosTimeStamp.getSecond());
    }

    /**
     * Inverse of toDTDateTime, also used by convertToEngineOffset. Only year through second reach
     * the engine DateTime constructor, and dtDateTime must not be null.
     */
    public static DateTime fromDTDateTime(DTDateTime dtDateTime) {
        return new DateTime(dtDateTime.getYear(), dtDateTime.getMonth(), dtDateTime.getDay(), dtDateTime.getHour(), dtDateTime.getMinute(), dtDateTime.getSecond());
    }

    /** Convert driver log entry to HOSEvtLogin
     */
    private static HOSEvtLogin toHosEvtLogin(IDriverLogEntry item) {
        // The instanceof guard lets getHosEvent drop a mismatched entry instead of throwing. Like
        // every converter here, the entry must also implement IDriverLogEntryLocation, or the
        // casts in the header and state code steps throw ClassCastException.
        if (!(item instanceof ILoginLogoutDriverLogEntry))
            return null;
        HOSEvtLogin loginEvent = new HOSEvtLogin();
        ILoginLogoutDriverLogEntry loginLogoutItem = (ILoginLogoutDriverLogEntry) item;
        HOSEventUtils.toHosEventHeader(item, loginEvent);
        // Narrowing casts keep only the low bits. A duration of 40000 becomes -25536 as a short,
        // and a platform type of 300 becomes 44 as a byte. The float odometer keeps about seven
        // significant digits, so a large reading can be rounded.
        loginEvent.setDuration((short) loginLogoutItem.getDuration());
        loginEvent.setIsCodriver(loginLogoutItem.isCoDriver());
        loginEvent.setOdometer((float) loginLogoutItem.getOdometer());
        loginEvent.setOSInfo(loginLogoutItem.getOsInfo());
        loginEvent.setPlatformType((byte) loginLogoutItem.getPlatformType());
        loginEvent.setPrimaryDriver(loginLogoutItem.getDriverId());
        loginEvent.setRecordVersion(loginLogoutItem.getRecordVersion());
        loginEvent.setStateCode(((IDriverLogEntryLocation)loginLogoutItem).getStateCode());

        if (loginLogoutItem.getAction() == 1) // 1-login, otherwise logout
            loginEvent.setAction(HOSEvtLogin.LoginAction.LOGIN);
        else
            loginEvent.setAction(HOSEvtLogin.LoginAction.LOGOUT);
        return loginEvent;
    }

    private static HOSEvtCoDriver toHosEvtCoDriver(IDriverLogEntry item) {
        if (!(item instanceof ICoDriverDriverLogEntry))
            return null;

        HOSEvtCoDriver codriverEvent = new HOSEvtCoDriver();
        ICoDriverDriverLogEntry codriverLogEntry = (ICoDriverDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(item, codriverEvent);
        codriverEvent.setCoDid(codriverLogEntry.getCoDid());
        // The type flag is narrowed to a byte, so a value above 127 wraps to a negative number;
        // for example, 200 becomes -56.
        codriverEvent.setTypeFlag((byte) codriverLogEntry.getTypeFlag());
        codriverEvent.setComment(codriverLogEntry.getComment());
        codriverEvent.setStateCode(((IDriverLogEntryLocation)codriverLogEntry).getStateCode());
        codriverEvent.setEventUUID("");

        return codriverEvent;
    }

    private static HOSEvtDutyStatus toHosEvtDutyStatus(IDriverLogEntry item) {
        if (!(item instanceof IDutyStatusDriverLogEntry))
            return null;

        HOSEvtDutyStatus dutyStatusEvent = new HOSEvtDutyStatus();
        IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(dutyStatus, dutyStatusEvent);
        // Duty status and mode are narrowed to bytes, and the value from getDutyTimeOffset is
        // stored as the event's tofs.
        dutyStatusEvent.setDutyStatus((byte) dutyStatus.getDutyStatus());
        dutyStatusEvent.setMode((byte) dutyStatus.getMode());
        dutyStatusEvent.setOdometer(dutyStatus.getOdometer());
        dutyStatusEvent.setTofs(dutyStatus.getDutyTimeOffset());
        // Manual location and state code are read through the location view of the same entry, so
        // this converter also depends on IDriverLogEntryLocation.
        dutyStatusEvent.setManualLocation(((IDriverLogEntryLocation)dutyStatus).getManualLocation());
        dutyStatusEvent.setStateCode(((IDriverLogEntryLocation)dutyStatus).getStateCode());

        return dutyStatusEvent;
    }

    private static HOSEvtHOSRules toHosEvtHosRules(IDriverLogEntry item) {
        if (!(item instanceof IRuleChangeDriverLogEntry))
            return null;

        HOSEvtHOSRules hosRuleEvent = new HOSEvtHOSRules();
        IRuleChangeDriverLogEntry hosRuleLogEntry = (IRuleChangeDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(hosRuleLogEntry, hosRuleEvent);
        // Both the new and the previous rule id are carried, so the event records both sides of
        // the change.
        hosRuleEvent.setNewRuleID(hosRuleLogEntry.getNewRuleId());
        hosRuleEvent.setPreRuleID(hosRuleLogEntry.getPreRuleId());
        hosRuleEvent.setStateCode(((IDriverLogEntryLocation)hosRuleLogEntry).getStateCode());

        return hosRuleEvent;
    }

    private static HOSEvtDriverCycleChange toHosEvtDriverCycleChange(IDriverLogEntry item) {
        if (!(item instanceof ICycleChangeDriverLogEntry))
            return null;

        HOSEvtDriverCycleChange cycleChangeEvent = new HOSEvtDriverCycleChange();
        ICycleChangeDriverLogEntry cycleChangeLogEntry = (ICycleChangeDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(cycleChangeLogEntry, cycleChangeEvent);
        // Odometer, engine hours and vehicle id are passed through unchanged. Only the new cycle
        // id is narrowed, to a byte.
        cycleChangeEvent.setOdometer(cycleChangeLogEntry.getOdometer());
        cycleChangeEvent.setEngineHours(cycleChangeLogEntry.getEngineHours());
        cycleChangeEvent.setVehicleId(cycleChangeLogEntry.getEldVehicleId());
        cycleChangeEvent.setNewCycleUsedId((byte) cycleChangeLogEntry.getNewCycleUsedId());
        cycleChangeEvent.setCycleChangeComment(cycleChangeLogEntry.getCycleChangeComment());

        return cycleChangeEvent;
    }

    private static HOSEvtPersonalConveyance toHosEvtPersonalConveyance(IDriverLogEntry item) {
        if (!(item instanceof IPersonalConveyanceDriverLogEntry))
            return null;

        HOSEvtPersonalConveyance personalConveyanceEvent = new HOSEvtPersonalConveyance();
        IPersonalConveyanceDriverLogEntry personalConveyanceLogEntry = (IPersonalConveyanceDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(personalConveyanceLogEntry, personalConveyanceEvent);
        // The begin/end flag is narrowed to a byte and passed through without interpretation;
        // values above 127 wrap.
        personalConveyanceEvent.setBeginEndFlag((byte) personalConveyanceLogEntry.getBeginEndFlag());
        personalConveyanceEvent.setOdometer(personalConveyanceLogEntry.getOdometer());
        personalConveyanceEvent.setStateCode(((IDriverLogEntryLocation)personalConveyanceLogEntry).getStateCode());

        return personalConveyanceEvent;
    }

    private static HOSEvtRemark toHosEvtRemark(IDriverLogEntry item) {
        if (!(item instanceof IRemarkDriverLogEntry))
            return null;

        HOSEvtRemark remarkEvent = new HOSEvtRemark();
        IRemarkDriverLogEntry remarkLogEntry = (IRemarkDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(remarkLogEntry, remarkEvent);
        remarkEvent.setType(remarkLogEntry.getRemarkType());
        remarkEvent.setSubType(remarkLogEntry.getRemarkSubType());
        remarkEvent.setText(remarkLogEntry.getText());
        remarkEvent.setStateCode(((IDriverLogEntryLocation)remarkLogEntry).getStateCode());

        return remarkEvent;
    }

    private static HOSEvtWorkTimeExt toHosEvtWorkTimeExt(IDriverLogEntry item) {
        if (!(item instanceof IWorkTimeExtDriverLogEntry))
            return null;

        HOSEvtWorkTimeExt workTimeExtEvent = new HOSEvtWorkTimeExt();
        IWorkTimeExtDriverLogEntry workTimeExtLogEntry = (IWorkTimeExtDriverLogEntry)item;
        HOSEventUtils.toHosEventHeader(workTimeExtLogEntry, workTimeExtEvent);
        workTimeExtEvent.setType(workTimeExtLogEntry.getType());
        workTimeExtEvent.setDetail(workTimeExtLogEntry.getDetail());
        workTimeExtEvent.setStateCode(((IDriverLogEntryLocation)workTimeExtLogEntry).getStateCode());

        return workTimeExtEvent;
    }

    /** Copy the common header fields of a log entry into the event
     */
    private static void toHosEventHeader(IDriverLogEntry item, HOSEvent headerEvent) {
        // The type code is copied unchanged, so the event keeps the same code that getHosEvent
        // dispatched on.
        headerEvent.setEventType(item.getEventType());
        // Latitude and longitude need the entry to implement IDriverLogEntryLocation. Every
        // converter calls this method, so every converted entry must implement that interface.
        headerEvent.setLat(((IDriverLogEntryLocation)item).getLat());
        headerEvent.setLon(((IDriverLogEntryLocation)item).getLon());
        headerEvent.setRecordVersion(item.getRecordVersion());
        headerEvent.setSerialNumber(item.getSerialNumber());

        DTDateTime timestamp = item.getTimestamp();
        // A null timestamp leaves the event's timestamp unset instead of failing. Otherwise the
        // DateTime is built from the same six fields that fromDTDateTime uses.
        if (timestamp != null)
            headerEvent.setTimeStemp(new DateTime(timestamp.getYear(), timestamp.getMonth(), timestamp.getDay(),
                    timestamp.getHour(), timestamp.getMinute(), timestamp.getSecond()));
    }

    /** Convert utility time offsets to engine time offsets
     */
    public static TimeOffsets convertToEngineOffset(com.dorderix.utility.datetime.TimeOffsets timeOffsets) {
        // timeOffsets and both of its DST boundary dates must be non-null, since fromDTDateTime
        // reads their fields. The standard and DST offsets are passed across without any
        // conversion.
        TimeOffsets engineOffsets = new TimeOffsets();
        engineOffsets.setDstOffset(timeOffsets.getDstOffset());
        engineOffsets.setEndOfDst(HOSEventUtils.fromDTDateTime(timeOffsets.getEndOfDst()));
        engineOffsets.setStartOfDst(HOSEventUtils.fromDTDateTime(timeOffsets.getStartOfDst()));
        engineOffsets.setStdOffset(timeOffsets.getStdOffset());
        return engineOffsets;
    }
}
